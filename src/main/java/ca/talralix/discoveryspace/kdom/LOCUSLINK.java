/*
 * LocusLink records under the Gene branch; the accession passes unchanged through Gene to ROOT.
 */
package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalDuplicateException;

public class LOCUSLINK extends Gene {
    public LOCUSLINK() {
    }

    public LOCUSLINK(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }

    public String identity() {
        return "LocusLink";
    }
}
