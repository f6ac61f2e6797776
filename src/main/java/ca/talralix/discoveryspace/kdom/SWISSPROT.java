/*
 * Swiss-Prot records of the ROOT domain; like INTERPRO they report only the protein concept, where
 * ROOT reports none.
 */
package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalConcept;
import ca.talralix.kdom.BiologicalDuplicateException;

public class SWISSPROT extends ROOT {
    public SWISSPROT() {
    }

    public SWISSPROT(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }

    public String identity() {
        return "Swiss-Prot";
    }

    public BiologicalConcept[] getConcepts() {
        return new BiologicalConcept[] { DataConstants.CONCEPT_PROTEIN };
    }
}
