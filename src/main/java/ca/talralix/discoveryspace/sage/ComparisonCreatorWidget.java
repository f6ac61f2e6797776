/*
 * Swing panel that lets the user sort libraries from a table into an X group and a Y group and
 * then build a LibraryComparison from them. Table selection enables the add buttons, list
 * selection enables the remove buttons, and the buttons move libraries into or out of the two
 * lists. Whenever either list changes, readiness (both groups non-empty) is re-evaluated, and only
 * changes of state are sent to the listener given at construction as "READY" property events.
 * createComparison reads the lists and the three text fields, then engages the comparison,
 * renaming it until no duplicate is reported.
 */
package ca.talralix.discoveryspace.sage;

import ca.talralix.discoveryspace.gui.KDOMList;
import ca.talralix.discoveryspace.gui.KDOMTable;
import ca.talralix.discoveryspace.sage.kdom.DatabaseLibrary;
import ca.talralix.discoveryspace.sage.kdom.GSCLibrary;
import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.discoveryspace.sage.kdom.LibraryComparison;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDuplicateException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A widget for creating comparisons out of a list of libraries.
 *
 */

public class ComparisonCreatorWidget extends JPanel {
    /**
     * The set of libraries in the X group
     */
    private BiologicalDataSet _libraries_x = new BiologicalDataSet(Library.class);

    /**
     * The set of libraries in the Y group
     */
    private BiologicalDataSet _libraries_y = new BiologicalDataSet(Library.class);


    /**
     * A GUI-list of the X libraries
     */
    private KDOMList list__x;

    /**
     * A GUI-list of the Y libraries
     */
    private KDOMList list__y;

    private BiologicalDataSet _libraries = new BiologicalDataSet(Library.class);
    private KDOMTable jTable__libraries = null;
    private JButton jButton__x_add = new JButton("Add");
    private JButton jButton__x_remove = new JButton("Remove");
    private JButton jButton__y_add = new JButton("Add");
    private JButton jButton__y_remove = new JButton("Remove");
    private JTextField jTextField__x = new JTextField("Group 1");
    private JTextField jTextField__y = new JTextField("Group 2");
    private JTextField jTextField__comparison = new JTextField("My Comparison");

    /**
     * Called during construction, so a null listener makes the constructor throw a
     * NullPointerException.
     */
    private PropertyChangeListener _okReadyListener;

    public ComparisonCreatorWidget(PropertyChangeListener okReadyListener) {
	_okReadyListener = okReadyListener;
	init();
	// Field initializers run before this body, so _ready is true here and this call always sends
	// one TRUE to FALSE event, telling the listener the widget starts out not ready.
	notifyNotReady();
    }
  
    private void init() {

	// create the table of available libraries
	jTable__libraries = new KDOMTable((BiologicalDataSet)SAGE.LIBRARIES.clone());
	jTable__libraries.addColumn(GSCLibrary.FIELD_TISSUE.createColumn());
	jTable__libraries.addColumn(Library.LINK_TAXONOMY.createColumn(Library.class));
	jTable__libraries.addColumn(DatabaseLibrary.FIELD_QUALITY_CUTOFF.createColumn());
	jTable__libraries.addColumn(Library.FIELD_SINGLETONS_MASKED.createColumn());
	jTable__libraries.addColumn(DatabaseLibrary.FIELD_DITAGS_MASKED.createColumn());
	jTable__libraries.addColumn(Library.FIELD_TAGS_TO_IGNORE.createColumn());

	// list__x and list__y are assigned further down, but this listener reads them only when it
	// fires after a selection change.
	jTable__libraries.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
		    if (jTable__libraries.getSelectedRowCount() == 0) {
			jButton__x_add.setEnabled(false);
			jButton__y_add.setEnabled(false);
		    } else {
			// make sure this library is not already in a group
			BiologicalData selected_data = ((BiologicalData)((BiologicalDataSet)jTable__libraries.getModel()).get(jTable__libraries.getSelectedRow()));
			// check the X and Y lists
			boolean free = !list__x.contains(selected_data) && !list__y.contains(selected_data);
			// The duplicate check looks only at getSelectedRow, the lowest selected row, and one
			// flag drives both buttons; so if library A is already in X, selecting only A disables
			// adding to either group.
			jButton__x_add.setEnabled(free);
			jButton__y_add.setEnabled(free);
		    }
		}
	    });


	list__x = new KDOMList(_libraries_x);
	list__y = new KDOMList(_libraries_y);

        // Single selection means getSelectedValue in each remove handler names exactly the one
        // item to remove.
        list__x.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	list__y.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	// set up selection listeners
	list__x.addListSelectionListener(new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
		    if (list__x.getSelectedValue() != null) {
			jButton__x_remove.setEnabled(true);
		    } else {
			jButton__x_remove.setEnabled(false);
		    }
		}
	    });
	list__y.addListSelectionListener(new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
		    if (list__y.getSelectedValue() != null) {
			jButton__y_remove.setEnabled(true);
		    } else {
			jButton__y_remove.setEnabled(false);
		    }
		}
	    });
	// Field initializers have already run, so LIST_DATA_LISTENER is non-null here; the listener
	// keeps readiness current even when the lists change without a button press.
	list__x.getModel().addListDataListener(LIST_DATA_LISTENER);
	list__y.getModel().addListDataListener(LIST_DATA_LISTENER);

	jButton__x_add.addActionListener
	    (new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			// Every selected row is added, not just the one checked by the table selection
			// listener.
			int[] sel_rows = jTable__libraries.getSelectedRows();
			for (int i = 0; i < sel_rows.length; i++) {
			    list__x.addItem(jTable__libraries.getBiologicalData(sel_rows[i]));
			}
			// Clearing a non-empty selection fires the table selection listener with no rows
			// selected, which disables both add buttons until the user selects again.
			jTable__libraries.getSelectionModel().clearSelection();
			// If the list data listener has already reported this change, the _ready guard turns
			// this call into a no-op.
			if (list__x.getModel().getSize() > 0 && list__y.getModel().getSize() > 0) {
			    notifyReady();
			} else {
			    notifyNotReady();
			}
		    }
		}
	     );
	jButton__y_add.addActionListener
	    (new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			int[] sel_rows = jTable__libraries.getSelectedRows();
			for (int i = 0; i < sel_rows.length; i++) {
			    list__y.addItem(jTable__libraries.getBiologicalData(sel_rows[i]));
			}
			jTable__libraries.getSelectionModel().clearSelection();
			if (list__x.getModel().getSize() > 0 && list__y.getModel().getSize() > 0) {
			    notifyReady();
			} else {
			    notifyNotReady();
			}
		    }
		}
	     );
	jButton__x_remove.addActionListener
	    (new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			list__x.removeItem((BiologicalData)list__x.getSelectedValue());
			if (list__x.getModel().getSize() > 0 && list__y.getModel().getSize() > 0) {
			    notifyReady();
			} else {
			    notifyNotReady();
			}
			// The list is repainted after the removal so the removed item no longer shows.
			list__x.repaint();
		    }
		}
	     );
	jButton__y_remove.addActionListener
	    (new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			list__y.removeItem((BiologicalData)list__y.getSelectedValue());
			if (list__x.getModel().getSize() > 0 && list__y.getModel().getSize() > 0) {
			    notifyReady();
			} else {
			    notifyNotReady();
			}
			list__y.repaint();
		    }
		}
	     );

	// Two equal rows: the X and Y group editors on top and the table of available libraries below,
	// with the comparison name field above both.
	JPanel jPanel__main = new JPanel(new GridLayout(2,1));

	JPanel jPanel__axis = new JPanel(new GridLayout(1,2));
	jPanel__axis.setBorder(new TitledBorder("Expression Profile"));
	{
	    JPanel jPanel__x = new JPanel(new BorderLayout());
	    jPanel__x.setBorder(new TitledBorder("X Axis"));
	    jPanel__x.add(jTextField__x, BorderLayout.NORTH);
	    jPanel__x.add(new JScrollPane(list__x), BorderLayout.CENTER);
	    JPanel jPanel__xbuttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	    // Add and remove buttons start disabled and are enabled only by the selection listeners.
	    jButton__x_add.setEnabled(false);
	    jButton__x_remove.setEnabled(false);
	    jPanel__xbuttons.add(jButton__x_add);
	    jPanel__xbuttons.add(jButton__x_remove);
	    jPanel__x.add(jPanel__xbuttons, BorderLayout.SOUTH);
	
	    JPanel jPanel__y = new JPanel(new BorderLayout());
	    jPanel__y.setBorder(new TitledBorder("Y Axis"));
	    jPanel__y.add(jTextField__y, BorderLayout.NORTH);
	    jPanel__y.add(new JScrollPane(list__y), BorderLayout.CENTER);
	    JPanel jPanel__ybuttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	    jButton__y_add.setEnabled(false);
	    jButton__y_remove.setEnabled(false);
	    jPanel__ybuttons.add(jButton__y_add);
	    jPanel__ybuttons.add(jButton__y_remove);
	    jPanel__y.add(jPanel__ybuttons, BorderLayout.SOUTH);
	
	    jPanel__axis.add(jPanel__x);
	    jPanel__axis.add(jPanel__y);
	}

	JPanel jPanel__libraries = new JPanel(new GridLayout(1,1));
	jPanel__libraries.setBorder(new TitledBorder("Available Libraries"));
	{
	    jPanel__libraries.add(new JScrollPane(jTable__libraries));
	}

	jPanel__main.add(jPanel__axis);
	jPanel__main.add(jPanel__libraries);

	setLayout(new BorderLayout());
	add(jPanel__main, BorderLayout.CENTER);
	add(jTextField__comparison, BorderLayout.NORTH);
    }      

    /**
     * Both notify methods send an event only when this flag changes, so the listener sees
     * alternating FALSE and TRUE events and never two in a row with the same value.
     */
    private boolean _ready = true;

    /**
     * Example: adding to X while Y is empty calls notifyNotReady with _ready already false, so
     * nothing is sent; the first addition to Y then flips the flag and sends FALSE to TRUE.
     */
    private void notifyReady() {
	if (_ready) {
	    return;
	}
	_ready = true;
	_okReadyListener.propertyChange(new PropertyChangeEvent(this, "READY", Boolean.FALSE, Boolean.TRUE));
    }

    private void notifyNotReady() {
	if (!_ready) {
	    return;
	}
	_ready = false;
	_okReadyListener.propertyChange(new PropertyChangeEvent(this, "READY", Boolean.TRUE, Boolean.FALSE));
    }

    /**
     * Single point for the readiness rule, called from every list data event.
     */
    private void notifyIfReady() {
	// can only be OK if both groups are non-empty
	if (list__x.getModel().getSize() > 0 && list__y.getModel().getSize() > 0) {
	    notifyReady();
	} else {
	    notifyNotReady();
	}
    }    

    /**
     * Declared after init but initialized before the constructor body runs, so it exists when init
     * registers it.
     */
    private ListDataListener LIST_DATA_LISTENER = new ListDataListener() {
	    public void intervalAdded(ListDataEvent e) {
		notifyIfReady();
	    }
	    public void intervalRemoved(ListDataEvent e) {
		notifyIfReady();
	    }
	    public void contentsChanged(ListDataEvent e) {
		notifyIfReady();
	    }
	};


    /**
     * Returns null when either group is empty; otherwise the returned comparison is already
     * engaged under a name that was not reported as a duplicate.
     */
    public LibraryComparison createComparison() {
   	int numx = list__x.getModel().getSize();
	int numy = list__y.getModel().getSize();
	if (numx == 0 || numy == 0) {
	    return null;
	}

	// Row 0 holds the X libraries and row 1 the Y libraries, in list order, and the array is
	// passed in that layout to BiologicalData.instance.
	Library[][] libs = new Library[][] {
	    new Library[numx], new Library[numy]};
	for (int i = 0; i < numx; i++) {
	    // The cast relies on the lists holding only Library items, as their data sets are created
	    // for Library.class.
	    libs[0][i] = (Library)list__x.getModel().getElementAt(i);
	}
	for (int i = 0; i < numy; i++) {
	    libs[1][i] = (Library)list__y.getModel().getElementAt(i);
	}

	LibraryComparison lc = (LibraryComparison)BiologicalData.instance(LibraryComparison.class, libs);
	// Properties are set while disengaged; engage below is where a name clash is reported through
	// BiologicalDuplicateException.
	lc.disengage();
	lc.setProperty(LibraryComparison.FIELD_NAME, jTextField__comparison.getText(), true);
	// The description is filled with the same text as the name.
	lc.setProperty(LibraryComparison.FIELD_DESCRIPTION, jTextField__comparison.getText(), true);
	lc.setProperty(LibraryComparison.FIELD_NAME_X, jTextField__x.getText(), true);
	lc.setProperty(LibraryComparison.FIELD_NAME_Y, jTextField__y.getText(), true);

	// append a counter to the name until it no longer clashes with an existing comparison
	int count = 1;
	// The counter is appended to the text field value, not to the previous candidate: "My
	// Comparison" clashing gives "My Comparison 1", and if that clashes too, "My Comparison 2".
	while (true) {
	    try {
		lc.engage();
		break;
	    } catch (BiologicalDuplicateException e) {
		lc.setProperty(LibraryComparison.FIELD_NAME, jTextField__comparison.getText() + " " + count++, true);
	    }
	}
	// Done only after engage succeeds, so the link is marked on the engaged comparison.
	lc.markLinkAsComplete(LibraryComparison.LINK_LIBRARY);

	return lc;
    }
}
