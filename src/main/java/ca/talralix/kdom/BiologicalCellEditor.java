/*
 * Hands out one shared JTextField as the cell editor for tables over a BiologicalDataSet. A key
 * press starts editing, and so does a double click. The field is filled from the row's datum when
 * the column is a BiologicalColumn, and the text it holds when editing stops is the edited value.
 */
package ca.talralix.kdom;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * Text editor for the editable columns of a BiologicalDataSet (see setColumnEditable); field cells
 * start from the row datum's property.
 */
public class BiologicalCellEditor extends AbstractCellEditor implements TableCellEditor {

    private final BiologicalDataSet _set;
    private final JTextField _field = new JTextField();

    public BiologicalCellEditor(BiologicalDataSet set) {
        _set = set;
    }

    public boolean isCellEditable(EventObject e) {
        // Any event that is not a mouse event starts editing, and so does a null event, since null
        // is not a MouseEvent. A single click only selects the cell.
        return !(e instanceof MouseEvent) || ((MouseEvent) e).getClickCount() >= 2;
    }

    public Object getCellEditorValue() {
        return _field.getText();
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                                                 int row, int column) {
        TableColumn tc = table.getColumnModel().getColumn(column);
        // For a computed column, the value the table passed is dropped, and the cell value is
        // worked out again from the datum at this row of the set.
        if (tc instanceof BiologicalColumn)
            value = ((BiologicalColumn) tc).getCellValue((BiologicalData) _set.get(row));
        // Null and BLANK_ENTRY both open an empty field. A collection opens as its elements joined
        // by ", ".
        _field.setText(value == null || value == BiologicalContainer.BLANK_ENTRY ? ""
                : BiologicalCellRenderer.text(value));
        return _field;
    }
}
