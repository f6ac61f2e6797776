package ca.talralix.kdom;

/**
 * A link definition declared by a Glue link class between two data classes it does not own. Its
 * link class is the declaring Glue class; parent and target are named.
 */
public class GlueLinkDefinition extends BiologicalLinkDefinition {

    GlueLinkDefinition(String parentClassName, String targetClassName, String description) {
        super(null, parentClassName, targetClassName, description);
    }

    /**
     * Note the arguments: the parent data class (not a link class), the target data class and a
     * description that tells apart definitions joining the same two classes.
     */
    public static BiologicalLinkDefinition createDefinition(String parentClassName, String targetClassName,
                                                            String description) {
        return new GlueLinkDefinition(parentClassName, targetClassName, description);
    }
}
