package ca.talralix.kdom;

/**
 * An action that fills a data set: the search "FIELD = VALUE" a nervous system runs in
 * populateSet. A null field means every field.
 */
public class InitializationAction extends BiologicalAction {

    public static final String FIELD = "FIELD";
    public static final String VALUE = "VALUE";

    public InitializationAction(String actionID, BiologicalField field, Object value) {
        super(actionID);
        setProperty(FIELD, field);
        setProperty(VALUE, value);
    }
}
