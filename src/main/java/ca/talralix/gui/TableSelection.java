/*
 * Static helpers over a JTable's row and column selection; when columns are selectable too,
 * selecting a row also selects every column, and selecting a column selects every row, so the
 * whole line shows selected.
 */
package ca.talralix.gui;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Selection helpers for tables. In a table with cell selection (rows and columns both
 * selectable), selecting a row selects all its cells and selecting a column all of its cells.
 */
public class TableSelection {

    private TableSelection() {}

    public static void selectAll(JTable t) {
        t.selectAll();
    }

    public static void deselectAll(JTable t) {
        t.clearSelection();
    }

    /** Selects the rows that are not selected and deselects those that are. */
    public static void toggleSelection(JTable t) {
        ListSelectionModel m = t.getSelectionModel();
        int rows = t.getRowCount();
        // Marking the model as adjusting lets listeners treat the clear and the re-adds as one
        // change, which ends at the setValueIsAdjusting(false) below.
        m.setValueIsAdjusting(true);
        // The states are copied first because clearSelection would lose them; with three rows and
        // only row 1 selected, rows 0 and 2 end up selected.
        boolean[] selected = new boolean[rows];
        for (int r = 0; r < rows; r++)
            selected[r] = m.isSelectedIndex(r);
        m.clearSelection();
        for (int r = 0; r < rows; r++)
            if (!selected[r])
                m.addSelectionInterval(r, r);
        // Columns are widened only when some row remains selected, so inverting a fully selected
        // table leaves nothing selected.
        if (!m.isSelectionEmpty() && t.getColumnSelectionAllowed() && t.getColumnCount() > 0)
            t.setColumnSelectionInterval(0, t.getColumnCount() - 1);
        m.setValueIsAdjusting(false);
    }

    public static void setRowSelection(JTable t, int row, boolean selected) {
        if (selected) {
            t.addRowSelectionInterval(row, row);
            if (t.getColumnSelectionAllowed() && t.getColumnCount() > 0)
                t.setColumnSelectionInterval(0, t.getColumnCount() - 1);
        } else {
            t.removeRowSelectionInterval(row, row);
        }
    }

    public static void addRowSelection(JTable t, int row) {
        setRowSelection(t, row, true);
    }

    public static void setColumnSelection(JTable t, int column, boolean selected) {
        if (selected) {
            t.addColumnSelectionInterval(column, column);
            if (t.getRowSelectionAllowed() && t.getColumnSelectionAllowed() && t.getRowCount() > 0)
                t.setRowSelectionInterval(0, t.getRowCount() - 1);
        } else {
            t.removeColumnSelectionInterval(column, column);
        }
    }

    public static void addColumnSelection(JTable t, int column) {
        setColumnSelection(t, column, true);
    }

    public static void toggleColumnSelection(JTable t, int column) {
        // The column's current state is read from the column model's selection model and then
        // inverted.
        setColumnSelection(t, column, !t.getColumnModel().getSelectionModel().isSelectedIndex(column));
    }
}
