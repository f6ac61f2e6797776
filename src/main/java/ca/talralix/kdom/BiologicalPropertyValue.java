package ca.talralix.kdom;

/**
 * An immutable (field, value) pair, e.g. the required values handed to a link constructor.
 */
public final class BiologicalPropertyValue {

    private final BiologicalField field;
    private final Object value;

    private BiologicalPropertyValue(BiologicalField field, Object value) {
        this.field = field;
        this.value = value;
    }

    public static BiologicalPropertyValue instance(BiologicalField field, Object value) {
        return new BiologicalPropertyValue(field, value);
    }

    BiologicalField getField() {
        return field;
    }

    Object getValue() {
        return value;
    }
}
