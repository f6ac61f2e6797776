/*
 * Disease records of the ROOT domain; ROOT supplies their accession key, blank annotation and
 * searches.
 */
package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalDuplicateException;

public class Disease extends ROOT {
    public Disease() {
    }

    public Disease(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }

    public String identity() {
        return "Disease";
    }
}
