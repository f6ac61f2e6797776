/*
 * Label that sums up a JTable as HTML text: the title with the row count, then the number of
 * selected rows and, when column selection is allowed, the number of selected columns. It listens
 * to the table's model, row selection and column selection from construction on, and rebuilds the
 * whole text on each event.
 */
package ca.talralix.discoveryspace.sage.venntable;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class TableStatusbar extends JLabel {

    private final JTable _jTable;
    private final String _title;
    
    public TableStatusbar(final JTable jTable, final String title) {
        _jTable = jTable;
        _title = title;

        // Listeners attach to the model and selection models the table has now, and any event from
        // them rebuilds the text.
        _jTable.getModel().addTableModelListener(new TableModelListener() {

            public void tableChanged(final TableModelEvent ae) {
                update();
            }
        });
        _jTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(final ListSelectionEvent e) {
                update();
            }
        });
        // Only column selection changes matter here; adding, moving, removing or resizing columns
        // leaves the text unchanged.
        _jTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {

            public void columnAdded(final TableColumnModelEvent e) {
            }

            public void columnRemoved(final TableColumnModelEvent e) {
            }

            public void columnMoved(final TableColumnModelEvent e) {
            }

            public void columnMarginChanged(final ChangeEvent e) {
            }

            public void columnSelectionChanged(final ListSelectionEvent e) {
                update();
            }
        });
        // Fills the label before any event arrives.
        update();
    }

    public void update() {
        final int count = _jTable.getRowCount();
        final int selectedRows = _jTable.getSelectedRowCount();
        final int selectedCols = _jTable.getSelectedColumnCount();

        final String countText = (new StringBuffer())
                .append("<html>")
                .append(_title)
                .append(": <b>")
                .append(count)
                .append("</b>").toString();
        // The product is zero when either count is zero, which leaves a single space. With 3 rows
        // and 2 columns selected and column selection allowed, the text ends "Selected: <b>3</b> x
        // <b>2</b>"; without column selection it ends "Selected: <b>3</b>".
        final String selectedText = 
                (selectedRows * selectedCols == 0) ? " " : 
                ((new StringBuffer()).append(" &nbsp; Selected: <b>")
                                               .append(selectedRows)
                                               .append(_jTable.getColumnSelectionAllowed() ? 
                                                        ((new StringBuffer()).append("</b> x <b>")
                                                                             .append(selectedCols)
                                                                             .append("</b>")).toString() : "</b>")).toString();

        setText((new StringBuffer()).append(countText)
                                    .append(selectedText)
                                    .toString());
    }
}
