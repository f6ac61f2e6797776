/*
 * WormBase records under the Gene branch; the accession passes through Gene to ROOT.
 */
package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalDuplicateException;

public class WORMBASE extends Gene {
    public WORMBASE() {
    }

    public WORMBASE(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }

    public String identity() {
        return "WormBase";
    }
}
