/*
 * A BiologicalLink that only forwards its constructor arguments to the superclass and gives
 * "Hierarchy" as its kind through identity(). It has three constructors: a plain one, one that
 * adds required property values, and one that also forwards a suppressChecks flag.
 */
package ca.talralix.kdom;

/**
 * Containment: the parent holds the target (library and its tags, comparison and its libraries).
 */
public class HierarchyLink extends BiologicalLink {

    public HierarchyLink(BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target)
        throws BiologicalDuplicateException {
        super(def, requestor, target);
    }

    public HierarchyLink(BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target,
                    BiologicalPropertyValue[] required) throws BiologicalDuplicateException {
        super(def, requestor, target, required);
    }

    public HierarchyLink(BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target,
                    BiologicalPropertyValue[] required, boolean suppressChecks) throws BiologicalDuplicateException {
        // The suppressChecks flag is handed on unchanged; this class does not read it.
        super(def, requestor, target, required, suppressChecks);
    }

    public String identity() {
        return "Hierarchy";
    }
}
