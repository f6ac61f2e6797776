package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalConcept;

/**
 * Concepts shared by the data classes.
 */
public class DataConstants {
    public static final BiologicalConcept CONCEPT_PROTEIN = BiologicalConcept.getConcept("Protein");

    private DataConstants() {
    }
}
