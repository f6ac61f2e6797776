package ca.talralix.kdom;

/**
 * The same entity in another database.
 */
public class EquivalentLink extends BiologicalLink {

    public EquivalentLink(BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target)
        throws BiologicalDuplicateException {
        super(def, requestor, target);
    }

    public EquivalentLink(BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target,
                    BiologicalPropertyValue[] required) throws BiologicalDuplicateException {
        super(def, requestor, target, required);
    }

    public EquivalentLink(BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target,
                    BiologicalPropertyValue[] required, boolean suppressChecks) throws BiologicalDuplicateException {
        super(def, requestor, target, required, suppressChecks);
    }

    public String identity() {
        return "Equivalent";
    }

    public String getVerb() {
        return "is the same as";
    }
}
