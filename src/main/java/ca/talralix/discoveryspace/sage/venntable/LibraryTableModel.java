/*
 * Backs a four-column Swing table with one row per Library: an editable selection value, the
 * identifier, the total tag count and the description. Libraries load on a background thread into
 * an insertion-ordered map from library to selection, and the row array is rebuilt from the map's
 * keys. A one-second timer, started when a zero count is read, re-reports the count column once no
 * count is zero. Sorting reorders only the row array, and selections stay keyed by library.
 */
package ca.talralix.discoveryspace.sage.venntable;

import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.discoveryspace.sage.kdom.LibraryComparison;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

class LibraryTableModel extends AbstractTableModel {
	
    public static final int COL_SELECTION = 0;
    public static final int COL_LIBRARY = 1;
    public static final int COL_COUNT = 2;
    public static final int COL_DESCRIPTION = 3;

    /**
     * Column types, in the order of the COL_ constants.
     */
    private final Class[] _columnClasses = { Object.class, 
					     String.class, 
					     Number.class, 
					     String.class };
    private final String[] _columnNames = { "Selection", "Library", "Count", "Description" };
    private final Object _defaultSelection;
    /**
     * A library added again keeps its place in this order but is reset to the default selection.
     */
    private final Map _lib2selection = new LinkedHashMap();
    /**
     * Null until the first background load finishes, and the table shows no rows until then.
     */
    private Library[] _libraries;
  

    public LibraryTableModel(final Iterator libraries, final Object defaultSelection) { 
	_defaultSelection = defaultSelection;
	addLibraries(libraries, true);
    }

    public int getColumnCount() {
	return _columnNames.length; 
    }
    
    /**
     * Counted from the row array, which the loader replaces whole, so the count always matches the
     * rows that getValueAt reads.
     */
    public int getRowCount() {
	return _libraries == null ? 0 : _libraries.length;
    }

    public String getColumnName(int col) {
	return _columnNames[ col ];
    }

    public boolean isCellEditable(int row, int col) {
	return (col == COL_SELECTION); 
    }

    public Class getColumnClass(int col) {
	return _columnClasses[ col ];
    }

    public void setValueAt(Object value, int row, int col) {
	// Stored by library, not by row, so the choice follows its library when sortByCol reorders
	// rows.
	_lib2selection.put( _libraries[row], value );
	fireTableCellUpdated(row, col);
    }

    /**
     * While any count is still zero it returns and stays running; once all are non-zero it
     * repaints every count cell and stops.
     */
    private final Timer timer = new Timer(1000, new ActionListener() {
	    public void actionPerformed(final ActionEvent e) {
		final int rowsCount = getRowCount();
		for (int i = 0; i < rowsCount; i++) {
		    Integer count = (Integer)getValueAt(i, COL_COUNT);
		    if(0 == count.intValue()) {
			//don't notify if some counts are zero
			return;
		    }
		}
		
		for (int i = 0; i < rowsCount; i++) {
		    fireTableCellUpdated(i, COL_COUNT);
		}
		
		timer.stop();
	    }
	});

    public Object getValueAt(int row, int col) {
	switch (col) {
	case COL_SELECTION: return _lib2selection.get( _libraries[row] );
	case COL_LIBRARY: return _libraries[row].getProperty( Library.FIELD_IDENTIFIER );
	case COL_COUNT: {
	    Object num = _libraries[row].getProperty( Library.FIELD_TOTAL_TAGS );
	    // A zero count starts that poller, so this cell is redrawn once every count is non-zero.
	    if (0 == ((Integer)num).intValue()) {
		timer.start();
	    }
	    return num;
	}
	// The leading space is common to all descriptions, so it does not change their sort order.
	case COL_DESCRIPTION: return (new StringBuffer()).append( " " ).append( _libraries[row].getProperty( Library.FIELD_DESCRIPTION ) ).toString();
	}
	return null;
    }

    public void addLibrary(final Library lib, final boolean append) {
	addLibraries(new BiologicalDataSet(new BiologicalData[] { lib }, false), append);
    }

    public void addLibraries(final BiologicalDataSet libSet, final boolean append) {
	addLibraries(libSet.iterator(), append);
    }

    public void addLibraries(final LibraryComparison libComp, final boolean append) {
	addLibraries(libComp.getInteractionData( LibraryComparison.LINK_LIBRARY ), append);
    }
    
    /**
     * With append false, existing rows are cleared first and the whole table is reported changed.
     * Appended rows are numbered after the existing ones: with 3 rows and 2 added, rows 3 to 4
     * are reported. No event fires when nothing is appended.
     */
    public void addLibraries(final Iterator libraries, final boolean append) {
	// Callers return before the rows exist; holding the model's lock lets only one load change the
	// map and array at a time.
	new Thread() {
	    public void run() {
		setPriority(Thread.MIN_PRIORITY);
		synchronized( LibraryTableModel.this ) {
		    if( !append ) {
			_lib2selection.clear();
		    }
		    // Read after any clear, so a replacing load starts at row 0.
		    int firstRow = _lib2selection.size();
		    int lastRow = firstRow - 1;
		    while (libraries.hasNext()) {
			Library library = (Library)libraries.next();
			_lib2selection.put(library, _defaultSelection);
			lastRow++;
		    }
		    // Rebuilt from the map once all new libraries are in, so row order follows insertion
		    // order.
		    _libraries = (Library[]) _lib2selection.keySet().toArray(new Library[0]);
		    if( !append ) {
			fireTableDataChanged();
		    } else if( firstRow <= lastRow ) {
			fireTableRowsInserted( firstRow, lastRow );
		    }
		}
	    }
	}.start();
    }

    protected void setAllSelectionsTo(final Object option) {
	Iterator libs = _lib2selection.keySet().iterator();
	while (libs.hasNext()) {
	    _lib2selection.put( libs.next(), option );
	}
	fireTableRowsUpdated(0, _lib2selection.size() - 1  );
    }

    protected Library[] getLibraries() {
	return _libraries;
    }

    protected Object getSelection(final Library lib) {
	return _lib2selection.get( lib );
    }

    protected Object getSelection(final int row) {
	return getSelection( getLibrary(row) );
    }

    protected Library getLibrary(final int row) {
	return _libraries[row];
    }

    protected void sortByCol(final int col) {
	switch( col ) {
	case COL_LIBRARY: {
	    Arrays.sort( _libraries );
	} break;
	// Each row's cell value becomes the key of a pair whose value is its library, and sorting the
	// pairs ascending gives the new row order. Arrays.sort on objects is stable, so counts 5, 2, 5
	// on rows A, B, C give B, A, C.
	case COL_COUNT:
	case COL_DESCRIPTION: {
	    final int rowCount = getRowCount();
	    final Key_Value[] key_libs = new Key_Value[rowCount];
	    for (int i = 0; i < rowCount; i++) {
		key_libs[i] = new Key_Value( (Comparable)getValueAt(i, col), _libraries[i]);
	    }
	    Arrays.sort( key_libs );
	    for (int i = 0; i < rowCount; i++) {
		_libraries[i] = (Library)key_libs[i].value;
	    }
	} break;
	// Other columns leave the rows unchanged and fire no event.
	default: return;
	}
        
	fireTableDataChanged();
    }

}
