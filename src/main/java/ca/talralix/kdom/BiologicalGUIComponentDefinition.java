/*
 * Hands out one shared definition per id: createSummaryDefinition looks the id up in a static map
 * under the map's lock and makes and registers a new instance only when none is there, so every
 * call with the same id returns the same object.
 */
package ca.talralix.kdom;

import java.util.HashMap;
import java.util.Map;

/**
 * Names a kind of GUI component a container can render (summary, property, bar graph ...). One
 * shared instance per id, so definitions may be compared with ==.
 */
public final class BiologicalGUIComponentDefinition {

    /**
     * Declared before the constants below because static initializers run in text order; placed
     * after them, the map would still be null when they call createSummaryDefinition.
     */
    private static final Map DEFINITIONS = new HashMap();

    public static final BiologicalGUIComponentDefinition DEFAULT_SUMMARY =
        createSummaryDefinition("Summary", "The default summary of the data.");
    public static final BiologicalGUIComponentDefinition DEFAULT_PROPERTY =
        createSummaryDefinition("Property", "The default rendering of a property.");

    private final String id;
    private final String description;

    private BiologicalGUIComponentDefinition(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public static BiologicalGUIComponentDefinition createSummaryDefinition(String id, String description) {
        synchronized (DEFINITIONS) {
            // On a repeated id the description passed is ignored, so
            // createSummaryDefinition("Summary", "other") returns DEFAULT_SUMMARY with its first
            // description.
            BiologicalGUIComponentDefinition d = (BiologicalGUIComponentDefinition) DEFINITIONS.get(id);
            if (d == null) {
                d = new BiologicalGUIComponentDefinition(id, description);
                DEFINITIONS.put(id, d);
            }
            return d;
        }
    }

    public String getDefinitionID() {
        return id;
    }

    public String getDefinitionDescription() {
        return description;
    }

    public String toString() {
        return id;
    }
}
