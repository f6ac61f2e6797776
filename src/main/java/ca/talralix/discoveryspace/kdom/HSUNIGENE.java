/*
 * Human UniGene records under the UNIGENE branch; the accession passes unchanged through UNIGENE,
 * Gene and ROOT.
 */
package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalDuplicateException;

public class HSUNIGENE extends UNIGENE {
    public HSUNIGENE() {
    }

    public HSUNIGENE(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }

    public String identity() {
        return "Homo sapiens UniGene";
    }
}
