/*
 * Mouse RefSeq records under the REFSEQ branch; the accession passes unchanged through REFSEQ,
 * Gene and ROOT.
 */
package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalDuplicateException;

public class MOUSE_REFSEQ extends REFSEQ {
    public MOUSE_REFSEQ() {
    }

    public MOUSE_REFSEQ(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }

    public String identity() {
        return "Mouse RefSeq";
    }
}
