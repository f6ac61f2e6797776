/*
 * A BiologicalLink whose constructors pass their arguments straight to the superclass, and whose
 * identity() gives "Equivalent" as the name of its link kind.
 */
package ca.talralix.kdom;

/**
 * The same entity in another database.
 */
public class EquivalentLink extends BiologicalLink {

    /**
     * BiologicalDuplicateException comes only from the superclass constructor.
     */
    public EquivalentLink(BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target)
        throws BiologicalDuplicateException {
        super(def, requestor, target);
    }

    public EquivalentLink(BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target,
                    BiologicalPropertyValue[] required) throws BiologicalDuplicateException {
        super(def, requestor, target, required);
    }

    public String identity() {
        return "Equivalent";
    }
}
