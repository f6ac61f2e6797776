/*
 * Human Ensembl transcript records under the ENSEMBL_TRANSCRIPT branch; the accession passes
 * unchanged through ENSEMBL_TRANSCRIPT, ENSEMBL and Gene to ROOT.
 */
package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalDuplicateException;

public class ENSEMBL_HUMAN_TRANSCRIPT extends ENSEMBL_TRANSCRIPT {
    public ENSEMBL_HUMAN_TRANSCRIPT() {
    }

    public ENSEMBL_HUMAN_TRANSCRIPT(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }

    public String identity() {
        return "Ensembl Human Transcript";
    }
}
