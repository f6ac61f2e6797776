/*
 * A BiologicalLink that only forwards its constructor arguments to the superclass and gives
 * "Related" as its kind through identity(). Its constructors match the three forms the superclass
 * accepts, the widest of which takes the required values and a suppressChecks flag.
 */
package ca.talralix.kdom;

/**
 * Association of two data (taxonomy, perturbations, truncation).
 */
public class RelatedLink extends BiologicalLink {

    public RelatedLink(BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target)
        throws BiologicalDuplicateException {
        super(def, requestor, target);
    }

    public RelatedLink(BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target,
                    BiologicalPropertyValue[] required) throws BiologicalDuplicateException {
        super(def, requestor, target, required);
    }

    public RelatedLink(BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target,
                    BiologicalPropertyValue[] required, boolean suppressChecks) throws BiologicalDuplicateException {
        super(def, requestor, target, required, suppressChecks);
    }

    public String identity() {
        return "Related";
    }
}
