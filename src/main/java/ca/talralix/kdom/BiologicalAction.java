package ca.talralix.kdom;

import java.util.HashMap;
import java.util.Map;

/**
 * An action a data class offers (returned by getActions()), identified by an action id such as
 * "KEYWORD_SEARCH" and carrying named properties (e.g. "FIELD", the searched field).
 */
public class BiologicalAction {

    private final String actionID;
    private final Map properties = new HashMap();

    public BiologicalAction(String actionID) {
        this.actionID = actionID;
    }

    public String getActionID() {
        return actionID;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * Describes the search this action runs; allFields describes it as a search of every field.
     */
    public String textSearchDescription(boolean allFields) {
        Object value = getProperty(InitializationAction.VALUE);
        Object field = getProperty(InitializationAction.FIELD);
        if (allFields || !(field instanceof BiologicalField))
            return "all fields = " + value;
        return ((BiologicalField) field).getFieldName() + " = " + value;
    }
}
