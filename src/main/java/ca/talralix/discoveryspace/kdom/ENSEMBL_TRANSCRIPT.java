/*
 * Groups the species transcript classes beneath the Ensembl gene type and gives the group its own
 * display name.
 */
package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;

/**
 * Ensembl transcripts ("ENST..."); the records belong to the species classes
 * (ENSEMBL_HUMAN_TRANSCRIPT, ...).
 */
public class ENSEMBL_TRANSCRIPT extends ENSEMBL {
    static {
        // A subclass initializes this class first, so the branch is registered before any species
        // transcript is made.
        BiologicalData.registerDataAsBranch(ENSEMBL_TRANSCRIPT.class);
    }

    public ENSEMBL_TRANSCRIPT() {
    }

    public ENSEMBL_TRANSCRIPT(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }

    public String identity() {
        return "Ensembl Transcript";
    }
}
