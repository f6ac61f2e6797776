package ca.talralix.discoveryspace.go;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

// Due to the sorting done, this class is not thread safe

public class GOTableModel extends AbstractTableModel implements Cloneable {
	/**
	 * Not synchronized itself: several public methods lock on this, but sortBy, clear and the
	 * table-model methods do not.
	 */
	private static final Logger logger = Logger.getLogger(GOTableModel.class.getName());

	private String LINE_SEPARATOR = System.getProperty("line.separator");

	private ArrayList al;
	private int[] selected;

	private GOColumnModel colMod;
	private String label;
	private String message;

	private int sortedBy = -1;
	private boolean reversed;

	public GOTableModel(String labl, GOColumnModel cm) {
		label = labl;
		colMod = cm;
		selected = new int[0];
		al = new ArrayList();
	}

	private GOTableModel(ArrayList al, int[] selected, GOColumnModel colMod, String label, String message, int sortedBy, boolean reversed) {
		this.al = al;
		this.selected = selected;
		this.colMod = colMod;
		this.label = label;
		this.message = message;
		this.sortedBy = sortedBy;
		this.reversed = reversed;
	}

	public void updateTable(JTable table) {
		table.setModel(this);

		// apply the column model's preferred widths while keeping each column's min/max limits
		for(int i = 0; i < colMod.getColumnCount(); i++) {
			TableColumn tc = table.getColumnModel().getColumn(i);
			int max = tc.getMaxWidth();
			int min = tc.getMinWidth();
			tc.setMaxWidth(colMod.getPreferredWidth(i));
			tc.setMinWidth(colMod.getPreferredWidth(i));
			tc.setPreferredWidth(colMod.getPreferredWidth(i));
			tc.setMaxWidth(max);
			tc.setMinWidth(min);
			// add the listener to the table column
			PropertyChangeListener[] pls = tc.getPropertyChangeListeners();
			for(int j = 0; j < pls.length; j++) {
				if(pls[j] instanceof GOColumnModel) {
					tc.removePropertyChangeListener(pls[j]);
				}
			}
			tc.addPropertyChangeListener(colMod);
		}

		// Each stored index is added as its own one-row interval, adding to the table's current
		// selection.
		int[] selected = getSelectedIndices();
		if(null != selected) {
			for(int i = 0; i < selected.length; i++) {
				table.addRowSelectionInterval(selected[i], selected[i]);
			}
		}

		logger.fine("Table updated: ");
	}

	public String getLabel() { return label; }

	public Class getRowClass() {
		return colMod.getRowClass();
	}

	public int sortedByColumn() { return sortedBy; }

	public boolean reversed() { return reversed; }

	/**
	 * Sort the rows by the given column in ascending order; sorting by the same
	 * column again reverses the order.
	 */
	public void sortBy(int index) {
		// store up the selected values before sorting otherwise
		// selected= indices could be wrong...
		Vector vector = new Vector();
		for(int i = 0; i < selected.length; i++) {
			vector.add(al.get(selected[i]));
		}

		// A different column sorts ascending and clears the reversed flag. Repeating the current
		// column only reverses the list.
		if(index != sortedBy) {
			// new sort
			Comparator c = new RowModelComparator(index);
			Collections.sort(al, c);
			sortedBy = index;
			reversed = false;
		} else {
			// same sort, flip order
			Collections.reverse(al);

			if(reversed) {
				reversed = false;
			} else {
				reversed = true;
			}
		}

		// now that the list is sorted, reselect the selected values and make the selected 
		// equal to the right indicies
		int counter = 0;
		for(int i = 0; i < al.size(); i++) {
			Object o = al.get(i);
			if(vector.contains(o)) {
				selected[counter] = i;
				counter++;
			}
		}
	}

	public static class RowModelComparator implements Comparator {
		private int index;

		public RowModelComparator(int idx) {
			index = idx;
		}

		public int compare(Object object,Object object1){
			RowModel rm1 = (RowModel) object;
			RowModel rm2 = (RowModel) object1;
			// this one is the value to be used for the sorting
			Object o1 = rm1.getValueAt(index);
			Object o2 = rm2.getValueAt(index);

			// Two Strings compare case-insensitively. Other Comparables use compareTo. A
			// Comparable sorts before a non-comparable, and two non-comparables count as equal.
			if(o1 instanceof String && o2 instanceof String) {
				// Strings are compared ignoring case
				String str = (String) o1;
				return str.compareToIgnoreCase((String) o2);
			} else if(o1 instanceof Comparable && o2 instanceof Comparable) {
				Comparable c = (Comparable) o1;
				return c.compareTo(o2);
			} else {
				if(o1 instanceof Comparable) {
					return -1;
				} else if(o2 instanceof Comparable) {
					return 1;
				}
				return 0;
			}
		}
	}

	public synchronized boolean contains(Object o) {
		return al.contains(o);
	}

	/** WARNING: unlike most other methods, this method is not synchronized. */
	public void clear() {
		al.clear();
		selected = new int[0];
	}

	/**
	 * Perform a check to make sure the object added is of the row class
	 * of the column model, and if so add it to the list
	 */
	public synchronized void add(Object o) {
		// if the object is not of the right subclass of RowModel then don't allow it in the column model
		if(!colMod.getRowClass().isAssignableFrom(o.getClass())) {
			throw new ClassCastException("Object is of class " + o.getClass().getName() + " not of class " +
				colMod.getRowClass().getName() + " as required by ColumnModel " + colMod.getClass());
		}

		// Rows equal to one already present are silently dropped.
		if(!al.contains(o)) {
			al.add(o);
		}
	}

	public synchronized void add(Object[] os) {
		for(int i = 0; i < os.length; i++) {
			add(os[i]);
		}
	}

	public synchronized void remove(Object o) {
		int idx = al.indexOf(o);
		al.remove(o);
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

	public synchronized Object[] getAllContents() {
		return al.toArray();
	}

	public synchronized Object[] getSelectedContents() {
		ArrayList arl = new ArrayList();
		for(int i = 0; i < selected.length; i++) {
			arl.add(al.get(selected[i]));
		}
		return arl.toArray();
	}

	public synchronized int[] getSelectedIndices() {
		// This returns the stored array itself. sortBy rewrites it in place, so callers holding it
		// see the new indices.
		return selected;
	}
	
	public synchronized boolean hasSelected() {
		if(0 < selected.length) {
			return true;
		}
		
		return false;
	}

	public synchronized Object[] getRowsAt(int[] indices) {
		Vector vec = new Vector();
		for(int i = 0; i < indices.length; i++) {
			vec.add(al.get(indices[i]));
		}
		return vec.toArray();
	}

	public synchronized int size() {
		return al.size();
	}

	public synchronized void setSelectedIndices(int[] is) {
		if(null == is) {
			throw new NullPointerException();
		}
		// The array is kept by reference, not copied.
		selected = is;
	}

	public synchronized void selectAll() {
		// Selects every row, for example size 3 gives {0, 1, 2}.
		selected = new int[al.size()];
		for(int i = 0; i < selected.length; i++) {
			selected[i] = i;
		}
	}

	public synchronized void deselectAll() {
		selected = new int[0];
	}

	public String toExportFormat() {
		StringBuffer strBuf = new StringBuffer();

		// Only selected rows are exported. Every line, the last one included, ends with the
		// platform line separator.
		Object[] os = getSelectedContents();
		for(int i = 0; i < os.length; i++) {
			RowModel rm = (RowModel) os[i];
			strBuf.append(rm.toExportFormat());
			strBuf.append(LINE_SEPARATOR);
		}

		return strBuf.toString();
	}

	/**
	 * The copy gets a new label, the same column model and the same rows. It starts with no
	 * selection, no message and default sort state.
	 */
	public GOTableModel clone(String l) {
		GOTableModel nb = new GOTableModel(l, colMod);

		Object[] os = getAllContents();
		for(int i = 0; i < os.length; i++) {
			nb.add(os[i]);
		}

		return nb;
	}

	public Object clone() {
		// Shallow copy: the list and the selection array are new, but the row objects and the
		// column model are shared.
		ArrayList nal = (ArrayList) al.clone();
		int[] nsel = new int[selected.length];
		System.arraycopy(selected, 0, nsel, 0, selected.length);

		return new GOTableModel(nal, nsel, colMod, label, message, sortedBy, reversed);
	}

	/** Methods from AbstractTableModel **/
	public int getRowCount() {
		return al.size();
	}

	public int getColumnCount() {
		return colMod.getColumnCount();
	}

	public Object getValueAt(int row, int column) {
		// Every stored row must implement RowModel.
		RowModel rm = (RowModel) al.get(row);
		return rm.getValueAt(column);
	}

	public Class getColumnClass(int columnIndex) {
		return colMod.getColumnClass(columnIndex);
	}

	public String getColumnName(int column) {
		return colMod.getColumnName(column);
	}

	public String getMessage() { return message; }

	public void setMessage(String m) { message = m; }
}
