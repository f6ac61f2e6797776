package ca.talralix.discoveryspace.util;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalField;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Copy, Cut and Paste of a table's selection through the system clipboard as tab-separated text
 * (one line per row), as spreadsheets exchange it. Ctrl+C, Ctrl+X and Ctrl+V on the table run the
 * commands "Copy", "Cut" and "Paste". Without column selection the whole selected rows are copied
 * and pasting starts at the first column.
 */
public class ExcelAdapter implements ActionListener {

    private final JTable _table;

    public ExcelAdapter(JTable table) {
        _table = table;
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        table.registerKeyboardAction(this, "Copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, mask),
                                     JComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, "Cut", KeyStroke.getKeyStroke(KeyEvent.VK_X, mask),
                                     JComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, "Paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, mask),
                                     JComponent.WHEN_FOCUSED);
    }

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if ("Copy".equals(command)) {
            copy(false);
        } else if ("Cut".equals(command)) {
            copy(true);
        } else if ("Paste".equals(command)) {
            paste();
        }
    }

    private int[] selectedColumns() {
        if (_table.getColumnSelectionAllowed())
            return _table.getSelectedColumns();
        int[] all = new int[_table.getColumnCount()];
        for (int i = 0; i < all.length; i++)
            all[i] = i;
        return all;
    }

    /** Puts the selected cells on the clipboard; a cut then empties the editable ones. */
    private void copy(boolean cut) {
        int[] rows = _table.getSelectedRows();
        int[] cols = selectedColumns();
        if (rows.length == 0 || cols.length == 0)
            return;
        StringBuffer text = new StringBuffer();
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < cols.length; c++) {
                Object value = _table.getValueAt(rows[r], cols[c]);
                // a KDOM set answers a field column's cell with the field: copy the datum's value
                if (value instanceof BiologicalField && _table.getModel() instanceof BiologicalDataSet)
                    value = ((BiologicalData) ((BiologicalDataSet) _table.getModel()).get(rows[r]))
                        .getProperty((BiologicalField) value);
                if (c > 0)
                    text.append('\t');
                text.append(value == null ? "" : value.toString());
            }
            text.append('\n');
        }
        StringSelection selection = new StringSelection(text.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
        if (cut) {
            for (int r = 0; r < rows.length; r++)
                for (int c = 0; c < cols.length; c++)
                    if (_table.isCellEditable(rows[r], cols[c]))
                        _table.setValueAt(null, rows[r], cols[c]);
        }
    }

    /**
     * Writes the clipboard's lines and tab-separated fields into the table from the first selected
     * cell on; cells outside the table or not editable are skipped.
     */
    private void paste() {
        int[] rows = _table.getSelectedRows();
        if (rows.length == 0)
            return;
        int[] cols = _table.getColumnSelectionAllowed() ? _table.getSelectedColumns() : new int[] { 0 };
        if (cols.length == 0)
            return;
        String text;
        try {
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            text = (String) cb.getData(DataFlavor.stringFlavor);
        } catch (Exception x) {
            // nothing textual on the clipboard
            return;
        }
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            int row = rows[0] + i;
            if (row >= _table.getRowCount())
                break;
            String[] fields = lines[i].split("\t", -1);
            for (int j = 0; j < fields.length; j++) {
                int col = cols[0] + j;
                if (col < _table.getColumnCount() && _table.isCellEditable(row, col))
                    _table.setValueAt(fields[j], row, col);
            }
        }
    }
}
