package ca.talralix.kdom;

/**
 * A chain of link definitions followed one after the other (e.g. Library -> Tag -> gene).
 */
public class BiologicalPath {

    private final BiologicalLinkDefinition[] path;

    /**
     * Decision: the path keeps its own copies of the definitions, so restrictions added to the
     * definitions of a path (KDOMTable's path columns) filter that path only and not every use of
     * the declared definition.
     */
    public BiologicalPath(BiologicalLinkDefinition[] path) {
        this.path = new BiologicalLinkDefinition[path.length];
        for (int i = 0; i < path.length; i++)
            this.path[i] = path[i].copy();
    }

    /** The path's definitions (the live array). */
    public BiologicalLinkDefinition[] getPath() {
        return path;
    }

    /** The class reached from sourceClass at the end of the path. */
    public Class getTargetDataClass(Class sourceClass) {
        Class c = sourceClass;
        for (int i = 0; i < path.length && c != null; i++)
            c = path[i].getLinkedClass(c);
        return c;
    }
}
