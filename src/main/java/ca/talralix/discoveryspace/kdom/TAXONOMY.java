package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;

/**
 * NCBI taxonomy entries, keyed by their numeric taxon id.
 */
public class TAXONOMY extends ROOT {
    /**
     * Cloned so that the Integer type below leaves the inherited accession field untouched.
     */
    public static final BiologicalField FIELD_ACCESSION = (BiologicalField) ROOT.FIELD_ACCESSION.clone();
    static {
        FIELD_ACCESSION.setFieldDataType(Integer.class);
    }

    public TAXONOMY() {
    }

    public TAXONOMY(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }

    public String identity() {
        return "Taxonomy";
    }
}
