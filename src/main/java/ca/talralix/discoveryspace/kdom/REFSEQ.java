package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;

/**
 * RefSeq entries, keyed by their numeric id; the species classes (HUMAN_REFSEQ, ...) hold the records.
 */
public class REFSEQ extends Gene {
    /**
     * Cloned so that the Integer type below leaves the inherited accession field untouched.
     */
    public static final BiologicalField FIELD_ACCESSION = (BiologicalField) ROOT.FIELD_ACCESSION.clone();
    static {
        FIELD_ACCESSION.setFieldDataType(Integer.class);
        BiologicalData.registerDataAsBranch(REFSEQ.class);
    }

    public REFSEQ() {
    }

    public REFSEQ(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }

    public String identity() {
        return "RefSeq";
    }
}
