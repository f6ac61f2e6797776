package ca.talralix.kdom;

/**
 * Column showing one field (property) of every row datum. Created by BiologicalField.createColumn().
 */
public class BiologicalFieldColumn extends BiologicalColumn {

    private final BiologicalField _field;

    public BiologicalFieldColumn(BiologicalField field) {
        super(field, field.getFieldName());
        _field = field;
    }

    /** The field shown. */
    public BiologicalField getParent() {
        return _field;
    }

    /** True when the field has a URL template, so a double-click opens the datum's page. */
    public boolean isColumnURL() {
        return _field.getURL() != null;
    }

    Object getDefinition() {
        return _field;
    }

    Object getCellValue(BiologicalData data) {
        return data.getProperty(_field);
    }
}
