package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;

/**
 * UniGene clusters, keyed by their numeric cluster id. The records belong to the species classes, whose simple names start with the species prefix (HSUNIGENE, ...).
 */
public class UNIGENE extends Gene {
    /**
     * Cloned so that the Integer type below leaves the inherited accession field untouched.
     */
    public static final BiologicalField FIELD_ACCESSION = (BiologicalField) ROOT.FIELD_ACCESSION.clone();
    static {
        FIELD_ACCESSION.setFieldDataType(Integer.class);
        BiologicalData.registerDataAsBranch(UNIGENE.class);
    }

    public UNIGENE() {
    }

    public UNIGENE(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }

    public String identity() {
        return "UniGene";
    }
}
