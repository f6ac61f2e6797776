package ca.talralix.discoveryspace.gui;

import ca.talralix.util.ExceptionViewer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * The lines of a delimited text file as a table, one row per line. Rows can be disabled (not
 * imported); lines starting with the comment indicator are disabled when scanned. Columns are
 * named by their number (1 = first) unless renamed with setColumnName.
 */
class InputTableModel extends AbstractTableModel {

    private final ArrayList _lines = new ArrayList();
    private final ArrayList _rows = new ArrayList();
    private final Set _disabled = new HashSet();
    private final Map _names = new HashMap();
    private int _columnCount = 0;

    /**
     * Reads the file, splits its lines at the deliminator and disables its comment lines. A file
     * that cannot be read leaves the table empty and is reported.
     */
    public void openFile(File file, char deliminator, String commentIndicator) {
        _lines.clear();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = reader.readLine()) != null) _lines.add(line);
            } finally {
                reader.close();
            }
        } catch (IOException x) {
            _lines.clear();
            ExceptionViewer.showErrorDialog(x);
        }
        scanDisabledRows(commentIndicator);
        tokenize(deliminator);
    }

    /**
     * Splits every line again at the given deliminator.
     */
    public void tokenize(char deliminator) {
        _rows.clear();
        _columnCount = 0;
        for (int i = 0; i < _lines.size(); i++) {
            ArrayList cells = new ArrayList();
            String line = (String) _lines.get(i);
            int start = 0;
            int end;
            while ((end = line.indexOf(deliminator, start)) >= 0) {
                cells.add(line.substring(start, end));
                start = end + 1;
            }
            cells.add(line.substring(start));
            _rows.add(cells.toArray(new String[cells.size()]));
            _columnCount = Math.max(_columnCount, cells.size());
        }
        fireTableStructureChanged();
    }

    /**
     * Disables exactly the lines starting with the indicator (rows toggled by hand are reset).
     */
    public void rescanDisabledRows(String commentIndicator) {
        scanDisabledRows(commentIndicator);
        fireTableDataChanged();
    }

    private void scanDisabledRows(String commentIndicator) {
        _disabled.clear();
        if (commentIndicator == null || commentIndicator.length() == 0) return;
        for (int i = 0; i < _lines.size(); i++) {
            if (((String) _lines.get(i)).startsWith(commentIndicator)) _disabled.add(new Integer(i));
        }
    }

    /**
     * Names column number col (1 = first); a null name gives the column back its number.
     */
    public void setColumnName(int col, String name) {
        if (name == null) _names.remove(new Integer(col));
        else _names.put(new Integer(col), name);
        fireTableStructureChanged();
    }

    public int getLineCount() {
        return _lines.size();
    }

    /**
     * The trimmed text at column number col (1 = first) of the row, or null when the row is
     * disabled or the cell is empty or missing.
     */
    public Object getEnabledValueAt(int row, int col) {
        if (isDisabledRow(row)) return null;
        Object value = getValueAt(row, col - 1);
        if (value == null) return null;
        String s = value.toString().trim();
        return s.length() == 0 ? null : s;
    }

    public void clear() {
        _lines.clear();
        _rows.clear();
        _disabled.clear();
        _columnCount = 0;
        fireTableStructureChanged();
    }

    public void toggleRow(int row) {
        if (row < 0 || row >= _lines.size()) return;
        Integer key = new Integer(row);
        if (!_disabled.remove(key)) _disabled.add(key);
        fireTableRowsUpdated(row, row);
    }

    public boolean isDisabledRow(int row) {
        return _disabled.contains(new Integer(row));
    }

    public int getRowCount() {
        return _rows.size();
    }

    public int getColumnCount() {
        return _columnCount;
    }

    public String getColumnName(int column) {
        String name = (String) _names.get(new Integer(column + 1));
        return name == null ? String.valueOf(column + 1) : name;
    }

    /**
     * Null outside the table or where a line has fewer cells than the widest line.
     */
    public Object getValueAt(int row, int column) {
        if (row < 0 || row >= _rows.size() || column < 0) return null;
        String[] cells = (String[]) _rows.get(row);
        return column < cells.length ? cells[column] : null;
    }

    /**
     * The row numbers (1 = first line) for a row header beside the table; it follows the table's
     * changes.
     */
    class RowHeaderModel implements ListModel {
        private final EventListenerList _listeners = new EventListenerList();

        RowHeaderModel() {
            addTableModelListener(new TableModelListener() {
                public void tableChanged(TableModelEvent e) {
                    ListDataEvent le = new ListDataEvent(RowHeaderModel.this, ListDataEvent.CONTENTS_CHANGED, 0, Math.max(0, getSize() - 1));
                    Object[] l = _listeners.getListenerList();
                    for (int i = l.length - 1; i >= 0; i -= 2) ((ListDataListener) l[i]).contentsChanged(le);
                }
            });
        }

        public int getSize() {
            return getLineCount();
        }

        public Object getElementAt(int index) {
            return String.valueOf(index + 1);
        }

        public void addListDataListener(ListDataListener l) {
            _listeners.add(ListDataListener.class, l);
        }

        public void removeListDataListener(ListDataListener l) {
            _listeners.remove(ListDataListener.class, l);
        }
    }
}
