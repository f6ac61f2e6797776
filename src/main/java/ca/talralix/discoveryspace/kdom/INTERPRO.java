/*
 * InterPro records of the ROOT domain that, unlike plain ROOT records, report the protein concept.
 */
package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalConcept;
import ca.talralix.kdom.BiologicalDuplicateException;

/**
 * InterPro entries; the accession is the full "IPRnnnnnn" text.
 */
public class INTERPRO extends ROOT {
    public INTERPRO() {
    }

    public INTERPRO(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }

    public String identity() {
        return "InterPro";
    }

    /**
     * A new one-element array is built on each call, so changing a result leaves later results
     * untouched.
     */
    public BiologicalConcept[] getConcepts() {
        return new BiologicalConcept[] { DataConstants.CONCEPT_PROTEIN };
    }
}
