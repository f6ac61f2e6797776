/*
 * Ensembl records under the Gene branch; each constructor passes the accession through Gene to
 * ROOT.
 */
package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalDuplicateException;

public class ENSEMBL extends Gene {
    public ENSEMBL() {
    }

    public ENSEMBL(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }

    public String identity() {
        return "Ensembl";
    }
}
