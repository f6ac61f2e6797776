/*
 * Human RefSeq records under the REFSEQ branch; the accession passes unchanged through REFSEQ,
 * Gene and ROOT.
 */
package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalDuplicateException;

public class HUMAN_REFSEQ extends REFSEQ {
    public HUMAN_REFSEQ() {
    }

    public HUMAN_REFSEQ(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }

    public String identity() {
        return "Human RefSeq";
    }
}
