/*
 * MGC records under the Gene branch; the accession passes through Gene to ROOT.
 */
package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalDuplicateException;

public class MGC extends Gene {
    public MGC() {
    }

    public MGC(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }

    public String identity() {
        return "MGC";
    }
}
