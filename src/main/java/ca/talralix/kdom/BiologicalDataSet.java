package ca.talralix.kdom;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An ordered collection of BiologicalData of one class that is at once the table model, the
 * column model and the list model of the views showing it. Columns are field, link (set) and path
 * columns, whose cells come from each row datum, and plain TableColumns, whose cells are stored
 * here per row datum. The model index of every column is its position in the column model.
 * Events are delivered on the event dispatch thread (sets are filled from worker threads).
 */
public class BiologicalDataSet extends AbstractTableModel
    implements TableColumnModel, ListModel, Collection, Cloneable {

    private Class _dataClass;
    private boolean _unique;
    private ArrayList _data = new ArrayList();
    private Columns _columns = new Columns();
    /** TableColumn -> (row datum -> value) for plain columns. */
    private HashMap _cells = new HashMap();
    private HashSet _editable = new HashSet();
    private HashMap _properties = new HashMap();

    /** A set of data of dataClass that holds each datum once. */
    public BiologicalDataSet(Class dataClass) {
        this(dataClass, true);
    }

    /**
     * @param unique true: a datum already in the set is not added again; false: the set may hold
     *               duplicates (see distill()).
     */
    public BiologicalDataSet(Class dataClass, boolean unique) {
        _dataClass = dataClass;
        _unique = unique;
        addDefaultColumns();
    }

    public BiologicalDataSet(BiologicalData[] data) {
        this(data, true);
    }

    /** A set of the given data; its class is the most specific class common to them. */
    public BiologicalDataSet(BiologicalData[] data, boolean unique) {
        this(commonClass(data), unique);
        for (int i = 0; i < data.length; i++)
            add(data[i]);
    }

    /** Rebuilds a set written by exportXML. */
    public BiologicalDataSet(Element element) {
        this(BiologicalBrain.getKDOMClass(element.getAttribute("class")),
             !"false".equals(element.getAttribute("unique")));
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element)
                add(BiologicalData.importXML((Element) n));
        }
    }

    private static Class commonClass(BiologicalData[] data) {
        if (data.length == 0)
            return data.getClass().getComponentType();
        Class c = data[0].getClass();
        for (int i = 1; i < data.length; i++) {
            while (!c.isInstance(data[i]))
                c = c.getSuperclass();
        }
        return c;
    }

    /** One column per displayed, not hidden field of the data class. */
    private void addDefaultColumns() {
        BiologicalField[] fields = ClassSchema.of(_dataClass).getAllFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].isDisplayed() && !fields[i].isHidden())
                addColumn(fields[i].createColumn());
        }
    }

    public Class getDataClass() {
        return _dataClass;
    }

    // ---------------------------------------------------------------- events

    private void fire(final TableModelEvent te, final ListDataEvent le) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    fire(te, le);
                }
            });
            return;
        }
        fireTableChanged(te);
        Object[] l = listenerList.getListenerList();
        for (int i = l.length - 2; i >= 0; i -= 2) {
            if (l[i] == ListDataListener.class) {
                ListDataListener d = (ListDataListener) l[i + 1];
                if (le.getType() == ListDataEvent.INTERVAL_ADDED)
                    d.intervalAdded(le);
                else if (le.getType() == ListDataEvent.INTERVAL_REMOVED)
                    d.intervalRemoved(le);
                else
                    d.contentsChanged(le);
            }
        }
    }

    private void fireInserted(int row) {
        fire(new TableModelEvent(this, row, row, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT),
             new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, row, row));
    }

    private void fireDeleted(int row) {
        fire(new TableModelEvent(this, row, row, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE),
             new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, row, row));
    }

    private void fireAllChanged() {
        fire(new TableModelEvent(this),
             new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, Math.max(0, size() - 1)));
    }

    // ---------------------------------------------------------------- collection

    public synchronized int size() {
        return _data.size();
    }

    public synchronized boolean isEmpty() {
        return _data.isEmpty();
    }

    public synchronized boolean contains(Object o) {
        return _data.contains(o);
    }

    public synchronized Object get(int index) {
        return _data.get(index);
    }

    public synchronized int indexOf(Object o) {
        return _data.indexOf(o);
    }

    /** Appends o unless the set is unique and holds it already. */
    public boolean add(Object o) {
        int row;
        synchronized (this) {
            if (_unique && _data.contains(o))
                return false;
            _data.add(o);
            row = _data.size() - 1;
        }
        fireInserted(row);
        return true;
    }

    public boolean remove(Object o) {
        synchronized (this) {
            int row = _data.indexOf(o);
            if (row < 0)
                return false;
            removeRow(row);
        }
        return true;
    }

    private synchronized void removeRow(int row) {
        Object o = _data.remove(row);
        if (!_data.contains(o)) {
            for (Iterator i = _cells.values().iterator(); i.hasNext(); )
                ((Map) i.next()).remove(o);
        }
        fireDeleted(row);
    }

    /** Removes the given rows. */
    public synchronized void removeAll(int[] rows) {
        int[] r = (int[]) rows.clone();
        java.util.Arrays.sort(r);
        for (int i = r.length - 1; i >= 0; i--) {
            if (i == r.length - 1 || r[i] != r[i + 1])
                removeRow(r[i]);
        }
    }

    /** Live iterator: data added meanwhile are met, remove() removes the row. */
    public Iterator iterator() {
        return new Iterator() {
            int next = 0;
            int last = -1;

            public boolean hasNext() {
                return next < size();
            }

            public Object next() {
                synchronized (BiologicalDataSet.this) {
                    if (next >= _data.size())
                        throw new NoSuchElementException();
                    last = next;
                    return _data.get(next++);
                }
            }

            public void remove() {
                if (last < 0)
                    throw new IllegalStateException();
                removeRow(last);
                next = last;
                last = -1;
            }
        };
    }

    public synchronized Object[] toArray() {
        return _data.toArray();
    }

    public synchronized Object[] toArray(Object[] a) {
        return _data.toArray(a);
    }

    public synchronized boolean containsAll(Collection c) {
        return _data.containsAll(c);
    }

    public boolean addAll(Collection c) {
        boolean changed = false;
        for (Iterator i = new ArrayList(c).iterator(); i.hasNext(); )
            changed |= add(i.next());
        return changed;
    }

    public synchronized boolean removeAll(Collection c) {
        return removeIf(new HashSet(c), true);
    }

    public synchronized boolean retainAll(Collection c) {
        return removeIf(new HashSet(c), false);
    }

    private boolean removeIf(Set s, boolean member) {
        boolean changed = false;
        for (int i = _data.size() - 1; i >= 0; i--) {
            if (s.contains(_data.get(i)) == member) {
                removeRow(i);
                changed = true;
            }
        }
        return changed;
    }

    public synchronized void clear() {
        _data.clear();
        _cells.clear();
        fireAllChanged();
    }

    /** Combine: adds the data of set not in this set. */
    public synchronized void union(BiologicalDataSet set) {
        Object[] a = set.toArray();
        for (int i = 0; i < a.length; i++) {
            if (!_data.contains(a[i]))
                add(a[i]);
        }
    }

    /** Isolate common data: keeps only the data also in set. */
    public synchronized void intersect(BiologicalDataSet set) {
        retainAll(java.util.Arrays.asList(set.toArray()));
    }

    /** Remove common data: removes the data that are in set. */
    public synchronized void minus(BiologicalDataSet set) {
        removeAll(java.util.Arrays.asList(set.toArray()));
    }

    /** Removes repeated entries, keeping the first of each. */
    public synchronized void distill() {
        HashSet seen = new HashSet();
        for (int i = 0; i < _data.size(); i++) {
            if (!seen.add(_data.get(i)))
                removeRow(i--);
        }
    }

    // ---------------------------------------------------------------- set properties

    public synchronized Object getProperty(String key) {
        return _properties.get(key);
    }

    public synchronized void setProperty(String key, Object value) {
        _properties.put(key, value);
    }

    // ---------------------------------------------------------------- list model

    public int getSize() {
        return size();
    }

    public Object getElementAt(int index) {
        return get(index);
    }

    public void addListDataListener(ListDataListener l) {
        listenerList.add(ListDataListener.class, l);
    }

    public void removeListDataListener(ListDataListener l) {
        listenerList.remove(ListDataListener.class, l);
    }

    // ---------------------------------------------------------------- table model

    public int getRowCount() {
        return size();
    }

    public int getColumnCount() {
        return _columns.getColumnCount();
    }

    public String getColumnName(int column) {
        Object h = getColumn(column).getHeaderValue();
        return h == null ? "" : h.toString();
    }

    /**
     * For a field, link or path column: its definition (a BiologicalField, BiologicalLinkDefinition
     * or BiologicalPath) that the row datum resolves; for a plain column: the stored value, or
     * BLANK_ENTRY when none was set.
     */
    public Object getValueAt(int row, int column) {
        TableColumn tc = getColumn(column);
        if (tc instanceof BiologicalColumn)
            return ((BiologicalColumn) tc).getDefinition();
        return cell(tc, get(row));
    }

    private synchronized Object cell(TableColumn tc, Object data) {
        Map m = (Map) _cells.get(tc);
        Object v = m == null ? null : m.get(data);
        return v == null ? BiologicalContainer.BLANK_ENTRY : v;
    }

    public void setValueAt(Object value, int row, int column) {
        setValueAt(value, get(row), column);
    }

    /**
     * Stores the value of a plain column for the row holding rowData; for an editable field
     * column it sets the datum's property.
     */
    public void setValueAt(Object value, Object rowData, int column) {
        TableColumn tc = getColumn(column);
        if (tc instanceof BiologicalColumn) {
            if (tc instanceof BiologicalFieldColumn && isColumnEditable(tc))
                ((BiologicalData) rowData).setProperty(((BiologicalFieldColumn) tc).getParent(), value);
            else
                return;
        } else {
            synchronized (this) {
                Map m = (Map) _cells.get(tc);
                if (m == null)
                    _cells.put(tc, m = new HashMap());
                m.put(rowData, value);
            }
        }
        int row = indexOf(rowData);
        if (row >= 0)
            fire(new TableModelEvent(this, row, row, column),
                 new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, row, row));
    }

    public synchronized void setColumnEditable(TableColumn column, boolean editable) {
        if (editable)
            _editable.add(column);
        else
            _editable.remove(column);
    }

    private synchronized boolean isColumnEditable(TableColumn column) {
        return _editable.contains(column);
    }

    public boolean isCellEditable(int row, int column) {
        return isColumnEditable(getColumn(column));
    }

    // ---------------------------------------------------------------- sorting

    /** Orders blanks (null, BLANK_ENTRY) last, numbers by value, alike comparables naturally, the rest by text. */
    private static int compareValues(Object a, Object b) {
        boolean ba = a == null || a == BiologicalContainer.BLANK_ENTRY;
        boolean bb = b == null || b == BiologicalContainer.BLANK_ENTRY;
        if (ba || bb)
            return ba == bb ? 0 : (ba ? 1 : -1);
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            try {
                return ((Comparable) a).compareTo(b);
            } catch (ClassCastException ex) {
                // fall through to text
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static final Comparator VALUE_ORDER = new Comparator() {
        public int compare(Object a, Object b) {
            return compareValues(a, b);
        }
    };

    private Object sortKey(TableColumn tc, BiologicalData data) {
        if (!(tc instanceof BiologicalColumn))
            return cell(tc, data);
        Object v = ((BiologicalColumn) tc).getCellValue(data);
        if (!(v instanceof Collection))
            return v;
        Collection c = (Collection) v;
        byte mode = tc instanceof BiologicalSetColumn ? ((BiologicalSetColumn) tc).getSortMode()
            : ((BiologicalPathColumn) tc).getSortMode();
        if (mode == 2)
            return new Integer(c.size());
        return c.isEmpty() ? null : Collections.min(c, VALUE_ORDER);
    }

    /**
     * Reorders the set by the values of a column (link and path columns by their sort mode:
     * 1 linked data, 2 number of linked data); blanks go last.
     */
    public void sortByColumn(int column, final boolean ascending) {
        TableColumn tc = getColumn(column);
        synchronized (this) {
            final Object[][] rows = new Object[_data.size()][];
            for (int i = 0; i < rows.length; i++) {
                Object d = _data.get(i);
                rows[i] = new Object[] {d, sortKey(tc, (BiologicalData) d)};
            }
            java.util.Arrays.sort(rows, new Comparator() {
                public int compare(Object x, Object y) {
                    Object a = ((Object[]) x)[1], b = ((Object[]) y)[1];
                    boolean ba = a == null || a == BiologicalContainer.BLANK_ENTRY;
                    boolean bb = b == null || b == BiologicalContainer.BLANK_ENTRY;
                    int c = compareValues(a, b);
                    return ascending || ba || bb ? c : -c;
                }
            });
            for (int i = 0; i < rows.length; i++)
                _data.set(i, rows[i][0]);
        }
        fireAllChanged();
    }

    // ---------------------------------------------------------------- column model

    /** The column model proper; events are re-sourced to the set and model indices kept equal to positions. */
    private class Columns extends DefaultTableColumnModel {
        boolean has(TableColumn c) {
            return tableColumns.contains(c);
        }

        private void renumber() {
            for (int i = 0; i < tableColumns.size(); i++)
                ((TableColumn) tableColumns.get(i)).setModelIndex(i);
        }

        protected void fireColumnAdded(TableColumnModelEvent e) {
            renumber();
            super.fireColumnAdded(new TableColumnModelEvent(BiologicalDataSet.this, e.getFromIndex(), e.getToIndex()));
        }

        protected void fireColumnRemoved(TableColumnModelEvent e) {
            renumber();
            super.fireColumnRemoved(new TableColumnModelEvent(BiologicalDataSet.this, e.getFromIndex(), e.getToIndex()));
        }

        protected void fireColumnMoved(TableColumnModelEvent e) {
            renumber();
            super.fireColumnMoved(new TableColumnModelEvent(BiologicalDataSet.this, e.getFromIndex(), e.getToIndex()));
        }
    }

    public void addColumn(TableColumn column) {
        _columns.addColumn(column);
    }

    public void removeColumn(TableColumn column) {
        if (_columns.has(column)) {
            _columns.removeColumn(column);
            synchronized (this) {
                _cells.remove(column);
                _editable.remove(column);
            }
        }
    }

    public void moveColumn(int columnIndex, int newIndex) {
        _columns.moveColumn(columnIndex, newIndex);
    }

    public void setColumnMargin(int newMargin) {
        _columns.setColumnMargin(newMargin);
    }

    public Enumeration getColumns() {
        return _columns.getColumns();
    }

    public int getColumnIndex(Object columnIdentifier) {
        return _columns.getColumnIndex(columnIdentifier);
    }

    public TableColumn getColumn(int columnIndex) {
        return _columns.getColumn(columnIndex);
    }

    public int getColumnMargin() {
        return _columns.getColumnMargin();
    }

    public int getColumnIndexAtX(int xPosition) {
        return _columns.getColumnIndexAtX(xPosition);
    }

    public int getTotalColumnWidth() {
        return _columns.getTotalColumnWidth();
    }

    public void setColumnSelectionAllowed(boolean flag) {
        _columns.setColumnSelectionAllowed(flag);
    }

    public boolean getColumnSelectionAllowed() {
        return _columns.getColumnSelectionAllowed();
    }

    public int[] getSelectedColumns() {
        return _columns.getSelectedColumns();
    }

    public int getSelectedColumnCount() {
        return _columns.getSelectedColumnCount();
    }

    public void setSelectionModel(ListSelectionModel newModel) {
        _columns.setSelectionModel(newModel);
    }

    public ListSelectionModel getSelectionModel() {
        return _columns.getSelectionModel();
    }

    public void addColumnModelListener(TableColumnModelListener x) {
        _columns.addColumnModelListener(x);
    }

    public void removeColumnModelListener(TableColumnModelListener x) {
        _columns.removeColumnModelListener(x);
    }

    // ---------------------------------------------------------------- clone

    /**
     * A set of the same data and properties, with its own listeners and only the default columns
     * of its data class, as a new set has. Decision: every caller (ComparisonCreatorWidget:81,
     * TagExpressionViewerWidget:257) clones the shared SAGE.LIBRARIES to add its own columns, so
     * the columns other screens added to the original (View Libraries' Loaded/OnDisk cells and
     * field columns) are not copied: they would repeat the caller's columns or read other rows.
     */
    public synchronized Object clone() {
        BiologicalDataSet s;
        try {
            s = (BiologicalDataSet) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
        s.listenerList = new EventListenerList();
        s._data = new ArrayList(_data);
        s._properties = new HashMap(_properties);
        s._cells = new HashMap();
        s._editable = new HashSet();
        s._columns = s.new Columns();
        s._columns.setColumnMargin(_columns.getColumnMargin());
        s._columns.setColumnSelectionAllowed(_columns.getColumnSelectionAllowed());
        s.addDefaultColumns();
        return s;
    }

    // ---------------------------------------------------------------- export

    /**
     * Writes the set in an export format of its data class: a row format takes in the first
     * datum, writes its headers, then one row per datum; a table format takes in every datum, then
     * writes headers and table.
     * The stream is flushed and closed.
     */
    public void exportDataSet(OutputStream out, String formatName) throws IOException {
        BiologicalData.ExportFormat format = BiologicalData.getDummyData(_dataClass).createExportFormat(formatName);
        if (format == null)
            throw new IOException("No export format \"" + formatName + "\" for " + _dataClass.getName());
        Object[] data = toArray();
        try {
            if (format.isRowBased()) {
                // row formats take their headers from the first row (see Tag.GeneLinkerGoldFormat)
                if (data.length > 0)
                    format.extractInformation((BiologicalData) data[0]);
                format.exportHeaders(out);
                for (int i = 0; i < data.length; i++)
                    format.exportRow(out, (BiologicalData) data[i]);
            } else {
                for (int i = 0; i < data.length; i++)
                    format.extractInformation((BiologicalData) data[i]);
                format.exportHeaders(out);
                format.exportTable(out);
            }
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * The set as an XML element: its data class and one child per datum (with the given links),
     * read back by BiologicalDataSet(Element).
     */
    public Element exportXML(Document doc, BiologicalLinkDefinition[] linksToInclude) {
        Element e = doc.createElement("BiologicalDataSet");
        e.setAttribute("class", _dataClass.getName());
        e.setAttribute("unique", String.valueOf(_unique));
        Object[] data = toArray();
        for (int i = 0; i < data.length; i++)
            e.appendChild(((BiologicalData) data[i]).exportXML(doc, linksToInclude));
        return e;
    }
}
