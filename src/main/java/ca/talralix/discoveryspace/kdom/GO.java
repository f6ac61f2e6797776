/*
 * Gene Ontology records of the ROOT domain; they report no concepts, since ROOT's getConcepts
 * returns none.
 */
package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalDuplicateException;

public class GO extends ROOT {
    public GO() {
    }

    public GO(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }

    public String identity() {
        return "Gene Ontology";
    }
}
