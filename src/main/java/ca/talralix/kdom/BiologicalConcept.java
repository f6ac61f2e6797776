/*
 * Interns concepts by name: getConcept returns the single instance kept for each name, creating it
 * on first request, so concepts can be compared with ==.
 */
package ca.talralix.kdom;

import java.util.HashMap;
import java.util.Map;

/**
 * A biological concept (e.g. "protein", "SAGE"); one shared instance per name.
 */
public final class BiologicalConcept {

    private static final Map CONCEPTS = new HashMap();

    private final String name;

    private BiologicalConcept(String name) {
        this.name = name;
    }

    public static BiologicalConcept getConcept(String name) {
        // The lock makes the lookup and the insert one step, so two threads asking for a new name
        // get the same instance.
        synchronized (CONCEPTS) {
            BiologicalConcept c = (BiologicalConcept) CONCEPTS.get(name);
            if (c == null) {
                c = new BiologicalConcept(name);
                CONCEPTS.put(name, c);
            }
            return c;
        }
    }

    public String toString() {
        return name;
    }
}
