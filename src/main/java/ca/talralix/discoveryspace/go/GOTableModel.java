/*
 * Holds the rows of a Swing table, with the display order in a list and a matching hash set that
 * rejects duplicates by equals and hashCode. Rows must be instances of the column model's row
 * class and are read as RowModel values, one per column. The selection is kept as indices into the
 * list: sortBy reorders the list and remaps those indices, remove shifts them, and updateTable
 * installs the model on a JTable, applies column widths and restores the selection there. The
 * model changes its contents without firing table events.
 */
package ca.talralix.discoveryspace.go;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Sortable, cloneable Table Model
 */
public class GOTableModel extends AbstractTableModel implements Cloneable {
    
    private static final Logger logger = Logger.getLogger(GOTableModel.class.getName());
    
    /**
     * Ends each row written by toExportFormat.
     */
    private String LINE_SEPARATOR = System.getProperty("line.separator");
    
    /**
     * al gives the row order and hs mirrors it for duplicate checks and contains; every mutator
     * updates both together.
     */
    private ArrayList al;
    private HashSet hs;
    /**
     * Indices into al; setSelectedIndices refuses null, and the constructors and clear always set
     * an array.
     */
    private int[] selected;
    private GOColumnModel colMod;
    private String label;
    private String message; //optional message argument for this TableModel
    /**
     * -1 means not sorted yet; reversed tells whether the current order is the reverse of the
     * column's ascending sort.
     */
    private int sortedBy;
    private boolean reversed;
    
    
    public GOTableModel(String labl, GOColumnModel cm) {
        label = labl;
        colMod = cm;
        sortedBy = -1;
        selected = new int[0];
        al = new ArrayList();
        hs = new HashSet();
    }
    
    /**
     * Used by clone(); hs is rebuilt from the given list so the two stay in step.
     */
    private GOTableModel(ArrayList al, int[] selected, GOColumnModel colMod, String label, String message, int sortedBy, boolean reversed) {
        this.al = al;
        hs = new HashSet();
        hs.addAll(al);
        this.selected = selected;
        this.colMod = colMod;
        this.label = label;
        this.message = message;
        this.sortedBy = sortedBy;
        this.reversed = reversed;
    }

    /**
     * Update preferred widths of columns of a JTable according to those specified
     * by this TableModel's ColumnModel
     * @see GOColumnModel
     */
    public void updateTable(JTable table) {
        // Setting the model first lets the JTable build its columns from this model, so the column
        // lookups below can be found by index.
        table.setModel(this);
        for (int i = 0; i < colMod.getColumnCount(); i++) {
            TableColumn tc = table.getColumnModel().getColumn(i);
            
            // The limits are pinned to the preferred width while it is set, and the saved minimum
            // and maximum are put back afterwards.
            int max = tc.getMaxWidth();
            int min = tc.getMinWidth();
            tc.setMaxWidth(colMod.getPreferredWidth(i));
            tc.setMinWidth(colMod.getPreferredWidth(i));
            tc.setPreferredWidth(colMod.getPreferredWidth(i));
            tc.setMaxWidth(max);
            tc.setMinWidth(min);
            
            //remove the old column listeners, then add a new one
            PropertyChangeListener[] pls = tc.getPropertyChangeListeners();
            // Drops any GOColumnModel listener left by an earlier call, so repeated updates don't
            // register the column model more than once.
            for (int j = 0; j < pls.length; j++) {
                if (pls[j] instanceof GOColumnModel)
                    tc.removePropertyChangeListener(pls[j]);
            }
            tc.addPropertyChangeListener(colMod);
        }
        
        //restore the selected rows in the table
        int[] selected = getSelectedIndices();
        if (null != selected) {
            for (int i = 0; i < selected.length; i++) {
                // Each saved index is added as a one-row interval on top of whatever the table
                // already had selected.
                table.addRowSelectionInterval(selected[i], selected[i]);
            }
        }

        logger.fine("Table updated: ");
    }
    
    public String getLabel() {
        return label;
    }
    
    public Class getRowClass() {
        return colMod.getRowClass();
    }
    
    public int sortedByColumn() {
        return sortedBy;
    }
    
    public boolean reversed() {
        return reversed;
    }
    
    /**
     * The selected row objects are captured before reordering so the selection can follow them.
     * Choosing the current column again reverses the order instead of re-sorting. sortedBy starts
     * at -1 (no column), so a first call sorts by any column.
     */
    public void sortBy(int index) {
        Vector vector = new Vector();
        for (int i = 0; i < selected.length; i++) {
            vector.add(al.get(selected[i]));
        }
        
        if (index != sortedBy) {
            Comparator c = new RowModelComparator(index);
            Collections.sort(al, c);
            
            sortedBy = index;
            reversed = false;
        } else {
            // Repeated calls on one column toggle the order: sortBy(2) twice leaves reversed true,
            // and a third call sets it back to false.
            Collections.reverse(al);
            if (reversed) {
                reversed = false;
            } else {
                reversed = true;
            }
        }

        // Rewrites the selection in the new order, ascending. Because rows are unique, the count
        // again matches selected.length, and matching uses equals, which is type plus id for
        // ObjectPeer.
        int counter = 0;
        for (int i = 0; i < al.size(); i++ ) {
            Object o = al.get(i);
            if (vector.contains(o)) {
                selected[counter] = i;
                counter++;
            }
        }
    }
    
    public synchronized boolean contains(Object o) {
        return hs.contains(o);
    }
    
    /**
     * The selection is emptied, but sortedBy and reversed keep their values.
     */
    public void clear() {
        al.clear();
        hs.clear();
        selected = new int[0];
    }
    
    public synchronized void add(Object o) {
        // A row of the wrong class throws ClassCastException, and a null row throws
        // NullPointerException from getClass.
        if (!colMod.getRowClass().isAssignableFrom(o.getClass()) ) {
            throw new ClassCastException("Object is of class "+o.getClass().getName()+" not of class "
            +colMod.getRowClass().getName()+" as required by ColumnModel "+colMod.getClass());
        }
        
        // A row already held, equal by equals and hashCode, is logged and dropped rather than
        // added twice.
        if (!hs.contains(o)) {
            al.add(o);
            hs.add(o);
        } else {
            logger.warning("Set already contains '"+o+"' hashcode("+o.hashCode()+")");
        }
    }
    
    public synchronized void add(Object[] os) {
        for (int i=0; i<os.length; i++) {
            // Rows go in one at a time, so a bad element throws after the earlier ones were
            // already added.
            add(os[i]);
        }
    }
    
    public synchronized void addAll(List l) {
        Iterator it = l.iterator();
        while (it.hasNext()) add(it.next());
    }
    
    public synchronized void remove(Object o) {
        // The index is taken before removal so the selection can be fixed: selected {1,3,5} after
        // removing row 3 becomes {1,4}, since the removed row's entry is dropped and later entries
        // move down one.
        int idx = al.indexOf(o);
        al.remove(o);
        hs.remove(o);
        if (idx < 0) return;
        int[] nsel = new int[selected.length];
        int n = 0;
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] == idx) continue;
            nsel[n++] = selected[i] > idx ? selected[i] - 1 : selected[i];
        }
        selected = new int[n];
        System.arraycopy(nsel, 0, selected, 0, n);
    }
    
    /** Return an array of all objects in this model */
    public synchronized Object[] getAllContents() {
        return al.toArray();
    }
    
    /** Return an array of only those objects that are selected */
    public synchronized Object[] getSelectedContents() {
        ArrayList arl = new ArrayList();
        // An index past the end of the list throws IndexOutOfBoundsException from ArrayList.get.
        for (int i=0; i<selected.length; i++) arl.add(al.get(selected[i]));
        return arl.toArray();
    }
    
    public synchronized int[] getSelectedIndices() {
        // Returns the internal array itself, so a caller's changes alter the model's selection.
        return selected;
    }
    
    public synchronized boolean hasSelected() {
        if (0 < selected.length) return true;
        return false;
    }
    
    public synchronized Object[] getRowsAt(int[] indices) {
        Vector vec = new Vector();
        for (int i = 0; i < indices.length; i++) {
            vec.add(al.get(indices[i]));
        }
        return vec.toArray();
    }
    
    public synchronized int size() {
        return al.size();
    }
    
    public synchronized void setSelectedIndices(int[] indices) {
        if (null == indices) throw new NullPointerException();
        // The array is stored as given, with no range check against the row count.
        selected = indices;
    }
    
    public synchronized void selectAll() {
        // Selects every row, giving indices 0 to size-1.
        selected = new int[al.size()];
        for (int i=0; i<selected.length; i++) {
            selected[i] = i;
        }
    }
    
    public synchronized void deselectAll() {
        selected = new int[0];
    }
    
    /**
     * Return the selected rows of the TableModel as a String instance, one row per line,
     * which is easily exported and parsed by importing applications.
     */
    public String toExportFormat() {
        StringBuffer strBuf = new StringBuffer();
        Object[] os = getSelectedContents();
        for (int i=0; i<os.length; i++) {
            // Only selected rows are exported, each cast to RowModel.
            RowModel rm = (RowModel)os[i];
            strBuf.append(rm.toExportFormat());
            strBuf.append(LINE_SEPARATOR);
        }
        return strBuf.toString();
    }
    
    public GOTableModel clone(String l) {
        // The copy gets the new label and shares the column model, and rows pass through add
        // again; selection, message and sort state are not carried over.
        GOTableModel copy = new GOTableModel(l, colMod);
        
        Object[] os = getAllContents();
        for (int i = 0; i < os.length; i++) copy.add(os[i]);
        return copy;
    }
    
    public Object clone() {
        // The list copy is shallow, so both models hold the same row objects; the selection array
        // is copied, and the column model is shared.
        ArrayList nal = (ArrayList)al.clone();
        int[] nsel = new int[selected.length];
        System.arraycopy(selected, 0, nsel, 0, selected.length);
        return new GOTableModel(nal, nsel, colMod, label, message, sortedBy, reversed);
    }
    
    public int getRowCount() {
        return al.size();
    }
    
    public int getColumnCount() {
        return colMod.getColumnCount();
    }
    
    public Object getValueAt(int row, int column) {
        RowModel rm = (RowModel)al.get(row);
        return rm.getValueAt(column);
    }
    
    public Class getColumnClass(int columnIndex) {
        return colMod.getColumnClass(columnIndex);
    }
    
    public String getColumnName(int column) {
        return colMod.getColumnName(column);
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String msg) {
        message = msg;
    }
    
    /**
     * Comparator for sorting instances of RowModel according to a given column
     */
    public static class RowModelComparator implements Comparator {
        /**
         * Column whose values are compared.
         */
        private int index;
        
        public RowModelComparator(int idx) {
            index = idx;
        }
        
        /**
         * Two Strings compare ignoring case, so "abc" sorts before "ABD". Other Comparables use
         * compareTo, which throws ClassCastException for unlike types such as a String and an
         * Integer. Values that are not Comparable, null among them, sort after Comparable ones and
         * tie with each other.
         */
        public int compare(Object object, Object object1) {
            RowModel rm1 = (RowModel)object;
            RowModel rm2 = (RowModel)object1;
            
            Object o1 = rm1.getValueAt(index);
            Object o2 = rm2.getValueAt(index);
            
            if (o1 instanceof String && o2 instanceof String) {
                String str = (String)o1;
                return str.compareToIgnoreCase((String)o2);
            } else if (o1 instanceof Comparable && o2 instanceof Comparable) {
                Comparable comparable = (Comparable)o1;
                return comparable.compareTo(o2);
            } else if (o1 instanceof Comparable) {
                return -1;
            } else if (o2 instanceof Comparable) {
                return 1;
            } else {
                return 0;
            }
        }
    }
    
}
