package ca.talralix.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JTable;

import org.junit.Test;

public class TableSelectionTest {

    /**
     * In the Venn tag table (cell selection), selecting a row selects all of its cells, a column
     * all of its cells, and toggling inverts the selected rows.
     */
    @Test
    public void rowsAndColumnsSelectWholeInCellSelection() {
        JTable t = new JTable(4, 3);
        t.setColumnSelectionAllowed(true);

        TableSelection.addRowSelection(t, 1);
        TableSelection.addRowSelection(t, 3);
        assertTrue(t.isCellSelected(1, 0) && t.isCellSelected(1, 2) && t.isCellSelected(3, 1));
        assertFalse(t.isCellSelected(0, 0));

        TableSelection.toggleSelection(t);
        assertArrayEquals(new int[] { 0, 2 }, t.getSelectedRows());

        TableSelection.deselectAll(t);
        TableSelection.setColumnSelection(t, 2, true);
        assertTrue(t.isCellSelected(0, 2) && t.isCellSelected(3, 2));
        assertFalse(t.isCellSelected(0, 1));
        TableSelection.toggleColumnSelection(t, 2);
        assertFalse(t.isCellSelected(0, 2));
    }
}
