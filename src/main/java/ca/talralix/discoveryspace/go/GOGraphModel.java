package ca.talralix.discoveryspace.go;

/**
 * The two percentages (0 to 100) a term score draws as bars: direct associations and all
 * relations.
 */
public class GOGraphModel {

    private int associationCount;
    private int relationCount;

    public GOGraphModel(int assoc, int total) {
        associationCount = assoc;
        relationCount = total;
    }

    public int getAssociationCount() {
        return associationCount;
    }

    public int getRelationCount() {
        return relationCount;
    }
}
