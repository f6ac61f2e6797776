/*
 * Shows the libraries in SAGE.LIBRARIES as a table and the comparisons in SAGE.COMPARISONS as a
 * list, stacked in a vertical split pane, and lets the user load, save, remove and view them from
 * right-click popup menus. Every menu item sends its action command to the single listener AL,
 * which picks a branch by that string. Long-running branches snapshot the selection, call
 * setWait(true), and do their work on a new thread whose finally block calls setWait(false) and
 * refreshes the views. A library counts as loaded when its LINK_TAG interaction is initialized,
 * and a comparison counts as loaded when SAGE.COMPARISONS_DATA holds it as a key. The renderers
 * and the popup menus' show overrides read those same two tests.
 */
package ca.talralix.discoveryspace.sage;

import ca.talralix.discoveryspace.ApplicationInternalFrame;
import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.discoveryspace.gui.DataViewerWidget;
import ca.talralix.discoveryspace.gui.KDOMList;
import ca.talralix.discoveryspace.sage.kdom.ExpressionComparison;
import ca.talralix.discoveryspace.sage.kdom.GSCLibrary;
import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.discoveryspace.sage.kdom.LibraryComparison;
import ca.talralix.discoveryspace.sage.venntable.VennTable;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.util.EventBlocker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
*
* This class provides the GUI frontend for viewing, loading,
* saving and removing libraries and library comparisons.
*
*/
public class ViewLibrariesWidget extends JPanel {
    
    /**
    * Logger for this class
    */
    private static final Logger logger = Logger.getLogger(ViewLibrariesWidget.class.getName());
    
    /**
     * One checkbox instance paints every cell of the Loaded column; the renderer resets its state
     * on each call, so no cell keeps state of its own.
     */
    private JCheckBox jCheckBox__loaded = new JCheckBox();

    /**
     * Both views stay null until init builds them, so the listeners and renderers depend on the
     * constructor having run init first.
     */
    private DataViewerWidget libraries_widget = null;
    private KDOMList comparison_widget = null;
    /**
     * Assigned in init only after the mouse listeners that use them are attached; those listeners
     * read the field at click time, so the order works.
     */
    private JPopupMenu jPopupMenu__libraries;
    private JPopupMenu jPopupMenu__comparisons;    
    /**
     * Icons are looked up once, when the fields are initialized, through ApplicationResources or
     * SAGE.getIcon.
     */
    private JMenuItem jMenuItem__save = new JMenuItem("Save Selected Libraries", (Icon)ApplicationResources.get("ICON_GENERAL_SAVE16"));
    private JMenuItem jMenuItem__load = new JMenuItem("Load Selected Libraries", (Icon)ApplicationResources.get("ICON_GENERAL_OPEN16"));
    /**
     * The label reads "View Tags", but init gives this item the action command SHOWTAGS, which AL
     * matches.
     */
    private JMenuItem jMenuItem__venn = new JMenuItem("View Tags", SAGE.getIcon("Multi-Library Set Manipulations"));
    private JMenuItem jMenuItem__rem = new JMenuItem("Remove Selected Libraries", (Icon)ApplicationResources.get("ICON_GENERAL_REMOVE16"));
    private JMenuItem jMenuItem__csave = new JMenuItem("Save Selected Comparison", (Icon)ApplicationResources.get("ICON_GENERAL_SAVE16"));
    private JMenuItem jMenuItem__cload = new JMenuItem("Load Selected Comparison", (Icon)ApplicationResources.get("ICON_GENERAL_OPEN16"));
    /**
     * For these comparison items the action command set in init is the same string as the label,
     * and AL compares against that exact text.
     */
    private JMenuItem jMenuItem__2d = new JMenuItem("2D Expression Profile", SAGE.getIcon("2D Expression Profile"));
    private JMenuItem jMenuItem__multi = new JMenuItem("Multi-Library Set Manipulations", SAGE.getIcon("Multi-Library Set Manipulations"));
    private JMenuItem jMenuItem__venndiagram = new JMenuItem("Venn Diagram for 2 Sets of Libraries", SAGE.getIcon("Venn Diagram for 2 Sets of Libraries"));
    private JMenuItem jMenuItem__info = new JMenuItem("View Comparison Details", SAGE.getIcon("View Comparison Details"));
    private JMenuItem jMenuItem__remove = new JMenuItem("Remove Selected Comparison", (Icon)ApplicationResources.get("ICON_GENERAL_REMOVE16"));

    /**
    * ActionListener for any actions taken by the user through
    * the interface.
    */
    private ActionListener AL = new ActionListener() {
        // Dispatches on the action command string. Each branch must match the command assigned in
        // init exactly, or a click does nothing.
        public void actionPerformed(ActionEvent e) {
            // SHOWTAGS collects the selected Library objects on the event thread before starting
            // the worker, so the worker uses this snapshot even if the selection changes later.
            if(e.getActionCommand().equals("SHOWTAGS")) {
                // check to make sure user has actually made a selection
                if(libraries_widget.getTable().getSelectedRowCount() == 0)
                    return;
                        
                // Declared final so the anonymous Thread below can capture it.
                final ArrayList list = new ArrayList();
                int[] selected = libraries_widget.getTable().getSelectedRows();
                
                // populate Collection with Library objects
                for(int i=0; i<selected.length; i++) {
                    // The table model is cast to BiologicalDataSet, and its get(int) gives the
                    // Library for each selected row index.
                    Library library = (Library)((BiologicalDataSet)libraries_widget.getTable().getModel()).get(selected[i]);
                    list.add(library);
                }
                
                // The wait state is switched on before the worker starts. The worker's finally
                // block switches it off even if loading or building the VennTable throws.
                setWait(true);
                
                new Thread() {
                    public void run() {
                        try {  
                            // set to array to pass to loadLibrary()
                            Library[] libs = (Library[])list.toArray(new Library[list.size()]);
                            logger.fine("Number of libraries selected for loading: "+libs.length);
                            
                            // The libraries are loaded first, so each one has tag data, linked or
                            // read from disk, before the VennTable iterates over them.
                            loadLibrary(libs);
                            
                            VennTable venn = new VennTable(list.iterator());
                            // The frame key joins "VENN_" with the list's text; two libraries A
                            // and B give "VENN_[A, B]". A new frame is built here rather than
                            // fetched through instance().
                            ApplicationInternalFrame frame = new ApplicationInternalFrame("VENN_"+list.toString(), false, "Venn Table", true, true, true, true);
                            frame.getContentPane().add(venn);
                            frame.pack();
                            // The packed height is kept and the width is fixed at 585 pixels.
                            frame.setSize(new Dimension(585,frame.getHeight()));
                            frame.show();                    
                            
                        } finally {
                            setWait(false);
                            
                            // Firing the data change makes the Loaded column re-query LINK_TAG for
                            // every row, so newly loaded libraries show as checked.
                            SAGE.LIBRARIES.fireTableDataChanged();
                            libraries_widget.getTable().repaint();
                            comparison_widget.repaint();
                        }
                    }
                }.start();
            }
            else if(e.getActionCommand().equals("LOAD")) {
                // Unlike SAVE, LOAD reads the selected rows inside the worker thread, so it uses
                // the selection as it stands when the thread runs.
                logger.fine("Load library selected.");
                
                // check to make sure that an action should be performed
                if(libraries_widget.getTable().getSelectedRowCount() == 0)
                    return;
                
                setWait(true);
                
                new Thread() {
                    public void run() {
                        try {
                            // create an array to hold selected libraries
                            int[] rows = libraries_widget.getTable().getSelectedRows();
                            Library[] libs = new Library[rows.length];
                            
                            // add the selected libraries to the array
                            for(int i=0; i<rows.length; i++) {
                                libs[i] = (Library)((BiologicalDataSet)libraries_widget.getTable().getModel()).get(rows[i]);
                            }
                            
                            logger.fine("Number of libraries selected for loading: "+libs.length);
                            
                            loadLibrary(libs);
                            
                        } finally {
                            // Runs whether or not loadLibrary throws, so the cursor and event
                            // blocking are always restored.
                            setWait(false);
                            
                            SAGE.LIBRARIES.fireTableDataChanged();
                            libraries_widget.getTable().repaint();
                            comparison_widget.repaint();
                        }
                    }
                }.start();
            }
            else if(e.getActionCommand().equals("SAVE")) {
                // SAVE reads the selection on the event thread; the libs array is then captured by
                // the worker below.
                logger.fine("Save Library selected");
                
                // check to make sure an action should be performed
                if(libraries_widget.getTable().getSelectedRowCount() == 0)
                    return;
                        
                // create array to hold selected libraries
                int[] rows = libraries_widget.getTable().getSelectedRows();
                Library[] libs = new Library[rows.length];
                
                // add selected libraries to array
                for(int i=0; i<rows.length; i++) {
                    libs[i] = (Library)((BiologicalDataSet)libraries_widget.getTable().getModel()).get(rows[i]);
                }
                
                // Work order inside the worker: loadLibrary first, so every library's tag data is
                // in memory, then each library not already on disk is saved.
                setWait(true);
                
                new Thread() {
                    public void run() {
                        try {
                            // make sure libraries are loaded
                            loadLibrary(libs);
                            
                            // save libraries
                            for(int i=0; i<libs.length; i++) {
                                logger.fine("Attempting to save library: "+libs[i].toString());
                                
                                // An IOException while saving one library is logged and reported,
                                // and the loop goes on with the remaining libraries.
                                if(isOnDisk(libs[i]))
                                    logger.fine("Library already saved. Not saving");
                                else {  
                                    try {
                                        SAGE.instance().saveLibraryToDisk(libs[i]);
                                    } catch(IOException ex) {
                                        logger.severe(ex.getMessage());
                                        ApplicationResources.reportError("Library could not be saved to disk.");
                                    }     
                                }
                            }
                        } finally {
                            // No data-change event is fired here. The repaint is enough, because
                            // the OnDisk renderer calls isOnDisk again each time a cell is
                            // painted.
                            setWait(false);
                            
                            libraries_widget.getTable().repaint();
                            comparison_widget.repaint();
                        }
                    }
                }.start();
            }
            else if(e.getActionCommand().equals("REMOVE")) {
                // REMOVE asks for confirmation on the event thread before any worker starts,
                // because removing libraries can also remove comparisons.
                logger.finer("Remove library selected");
                
                // check to make sure an action should be performed
                if(libraries_widget.getTable().getSelectedRowCount() == 0)
                    return;
                        
                // create list of libraries to be removed
                int[] rows = libraries_widget.getTable().getSelectedRows();
                // Final so the worker can append the dependent comparisons to it and remove
                // everything in one loop.
                final ArrayList libList = new ArrayList();
                
                for(int i=0; i<rows.length; i++) {
                    libList.add((Library)((BiologicalDataSet)libraries_widget.getTable().getModel()).get(rows[i]));
                }
                
                // check to see whether any of the libraries are
                // being referenced by an object in SAGE.COMPARISONS
                final Collection compColl = SAGE.instance().getLibraryDependencies(libList);
                // Finds the comparisons that depend on the selected libraries. An empty result
                // skips the dialog and goes straight to removal.
                logger.fine("Dependencies on libraries "+libList+ ": "+compColl);
                
                // notify the users of the potential removal of LibraryComparisons
                if(!compColl.isEmpty()) {
                    // The dialog lists the dependent comparisons by their text form.
                    int result = JOptionPane.showConfirmDialog(ViewLibrariesWidget.this, "The Libraries selected for removal are used\nby one or more Library Comparsions:\n\n"+compColl+"\n\nIf you continue these Library Comparisons\nwill also be removed.\n\nDo you wish to continue?", "Library dependencies detected", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    // Any answer other than YES, including closing the dialog, returns before
                    // setWait(true), so there is no wait state to undo.
                    if(result != JOptionPane.YES_OPTION) {
                        logger.fine("Selected don't delete libraries because of dependencies");
                        return;
                    }
                }
                
                setWait(true);
                
                new Thread() {
                    public void run() {
                        try {
                            // delete libraries through SAGE instance
                            //   and update their views
                            libList.addAll(compColl);
                            
                            // The comparisons were appended after the libraries, so the loop
                            // removes the selected libraries first and then each dependent
                            // comparison.
                            Iterator it = libList.iterator();
                            BiologicalData bd;
                            
                            while(it.hasNext()) {
                                bd = (BiologicalData)it.next();
                                logger.finer("Removing Object: "+bd.getIdentifier().toString()+" : "+bd.hashCode());
                                // Each removal has its own try, so a failure on one object prints
                                // its stack trace and the loop goes on with the rest.
                                try {
                                    SAGE.instance().removeObject(bd);
                                } catch(Exception e) {   
                                    e.printStackTrace();
                                }
                                // This message is logged even when removeObject threw for this
                                // object.
                                logger.finer("Object removed: "+bd.getIdentifier().toString()+" : "+bd.hashCode());
                            }
                        } finally {
                            setWait(false);
                            
                            // Both models fire, since the removal can shrink the library table and
                            // the comparison list alike.
                            SAGE.LIBRARIES.fireTableDataChanged();
                            SAGE.COMPARISONS.fireTableDataChanged();
                            libraries_widget.repaint();
                            comparison_widget.repaint();
                        }
                    }
                }.start();
            }
            else if(e.getActionCommand().equals("LOAD_COMPARISON")) {
                // Loads the expression data of the single selected comparison and records it in
                // SAGE.COMPARISONS_DATA, which is what marks the comparison as loaded everywhere
                // else.
                logger.finer("Load comparison selected");
                
                // Returns before setWait(true), so an empty selection leaves the wait state
                // untouched.
                if (comparison_widget.getSelectionModel().isSelectionEmpty())
                    return;
                
                setWait(true);
                
                new Thread() {
                    public void run() {
                        try
                        {
                            // get selected comparison from selection model of widget
                            LibraryComparison comparison = (LibraryComparison)comparison_widget.getSelectedValue();
                            
                            // create an expression comparison to be loaded
                            BiologicalDataSet ec = new BiologicalDataSet(ExpressionComparison.class, false);
                            
                            // load those Library objects as necessary
                            Iterator iter = comparison.getInteractionData(LibraryComparison.LINK_LIBRARY);
                            // Each library linked through LINK_LIBRARY is prepared much as
                            // loadLibrary does it. The difference: if the disk load fails, the
                            // library is linked to LINK_TAG instead and nothing is reported.
                            Library lib;
                            
                            // Libraries whose LINK_TAG interaction is already initialized are
                            // skipped; the others are read from disk or, failing that, linked.
                            while(iter.hasNext()) {
                                lib = (Library)iter.next();
        
                                // make sure Library Objects are linked to LINK_TAG interaction
                                if(lib.isInteractionInitialized(Library.LINK_TAG))
                                    continue;
                                
                                // check if it has been saved to disk; if it has, load it
                                if(isOnDisk(lib)) {
                                    // When an IOException occurs here, the library is linked to
                                    // LINK_TAG instead.
                                    try {                    
                                        SAGE.instance().loadDatabaseLibraryFromDisk(lib);
                                    }
                                    catch(IOException ex) {
                                        // could not be loaded, attach to LINK_TAG
                                        lib.link(Library.LINK_TAG);
                                    }
                                }
                                else {
                                    // has not been saved, attach to LINK_TAG
                                    lib.link(Library.LINK_TAG);
                                }
                            }
                            
                            // use loadExpressionComparison method to get
                            // an ExpressionComparison from values stored
                            // in the LibraryComparison
                            SAGE.instance().loadExpressionComparison(ec, comparison);
                            
                            // store loaded ExpressionComparison object in 
                            // HashTable to track whether or not a LibraryComparison
                            // has loaded ExpressionComparison Object associated with it
                            SAGE.COMPARISONS_DATA.put(comparison, ec);
                            
                            // These repaints are inside the try block, so after a failure the
                            // views are not repainted here.
                            libraries_widget.getTable().repaint();
                            comparison_widget.repaint();
                        } catch(Exception ex) {
                            // Any failure is rethrown as a RuntimeException on the worker thread.
                            // COMPARISONS_DATA.put is then skipped, so the comparison stays not
                            // loaded, and the finally block still clears the wait state.
                            throw new RuntimeException(ex);
                        } finally {
                            setWait(false);
                        }
                    }
                }.start();
            }
            else if(e.getActionCommand().equals("SAVE_COMPARISON")) {
                // get selected LibraryComparison object to save
                LibraryComparison comparison = (LibraryComparison)comparison_widget.getSelectedValue();        
                // Saving a comparison runs on the event thread, without a worker or wait cursor.
                // The popup enables this item only for a comparison that is loaded and not yet on
                // disk.
                try {
                    // call saveComparisonToDisk method from SAGE instance to write object to disk
                    SAGE.instance().saveComparisonToDisk(comparison);
                } catch(IOException ex) {
                    // The IOException is passed to reportError, and the repaints below still run.
                    ApplicationResources.reportError(ex);
                }
                
                // The repaint lets the comparison renderer call isObjectOnDisk again and show the
                // save icon.
                libraries_widget.getTable().repaint();
                comparison_widget.repaint();
            }
            else if(e.getActionCommand().equals("2D Expression Profile")) {
                // get LibraryComparison object selected
                LibraryComparison comparison = (LibraryComparison)comparison_widget.getSelectedValue();
                
                // get loaded ExpressionComparison object to be used for table
                BiologicalDataSet ec = (BiologicalDataSet)SAGE.COMPARISONS_DATA.get(comparison);
                // A comparison with no loaded data throws on the event thread. The popup disables
                // this item unless COMPARISONS_DATA contains the comparison.
                if(null == ec)
                    throw new RuntimeException();
                
                // The frame is fetched by the key "CONTOUR_" plus the comparison's text. Its
                // content pane is cleared before the new widget is added, so only the newest
                // ContourViewWidget is shown.
                ApplicationInternalFrame frame = ApplicationInternalFrame.instance("CONTOUR_"+comparison.toString(), false, "Expression Comparison", true, true, true, true);    
                // The title comes from the comparison's FIELD_NAME property through toString.
                frame.setTitle(comparison.getProperty(LibraryComparison.FIELD_NAME).toString());
                
                // clear any previous contents
                frame.getContentPane().removeAll();
                
                // initialize a ContourViewWidget for the ExpressionComparison object
                frame.getContentPane().add(new ContourViewWidget(ec, comparison));
                // pack sizes the frame to the widget's preferred size.
                frame.pack();
                frame.show();
            }
            else if(e.getActionCommand().equals("3D Expression Profile")) {
                // get LibraryComparison object selected
                LibraryComparison comparison = (LibraryComparison)comparison_widget.getSelectedValue();
                
                // get loaded ExpressionComparison object to be used for table
                BiologicalDataSet ec = (BiologicalDataSet)SAGE.COMPARISONS_DATA.get(comparison);
                
                // If the 3D view classes cannot be linked at run time, a NoClassDefFoundError is
                // thrown. It is caught here and shown as a message instead of escaping the
                // listener.
                try{        
                    ThreeDimensionalViewWidget widget = new ThreeDimensionalViewWidget(comparison, ec);    
                    ApplicationInternalFrame frame = ApplicationInternalFrame.instance(comparison.toString(), false, "3D Expression Profile", true, true, true, true);
                    frame.getContentPane().add(widget);
                    // The frame is given a fixed 400 by 400 size instead of being packed.
                    frame.setSize(400,400);
                    frame.show();
                } catch(java.lang.NoClassDefFoundError ex) {
                    JOptionPane.showMessageDialog(ViewLibrariesWidget.this, "Java3D is required to use the 3D expression viewer.\nJava3D is not currently active on your system.\n", "Java3D Not Found", JOptionPane.ERROR_MESSAGE);
                }
            }
            else if(e.getActionCommand().equals("Multi-Library Set Manipulations")) {
                // get LibraryComparison object selected
                LibraryComparison comparison = (LibraryComparison)comparison_widget.getSelectedValue();
                
                // get loaded ExpressionComparison object to be used for table
                BiologicalDataSet ec = (BiologicalDataSet)SAGE.instance().COMPARISONS_DATA.get(comparison);
                // The ExpressionComparison is only checked for presence here; the VennTable below
                // is built from the LibraryComparison itself.
                if(null == ec)
                    throw new RuntimeException();
                
                // Uses the same "VENN_" key prefix as the SHOWTAGS frames, followed by the
                // comparison's text.
                ApplicationInternalFrame frame = ApplicationInternalFrame.instance("VENN_"+comparison.toString(), false, "Venn Table", true, true, true, true);
                
                // clear any previous contents
                frame.getContentPane().removeAll();
                
                // initialize a VennTable for the ExpressionComparison object
                frame.getContentPane().add(new VennTable(comparison));
                frame.pack();
                frame.show();
            }
            else if(e.getActionCommand().equals("Venn Diagram for 2 Sets of Libraries")) {
                //  the selected LibraryComparison object
                LibraryComparison comparison = (LibraryComparison)comparison_widget.getSelectedValue();
                
                // This branch does not consult COMPARISONS_DATA. The popup enables the item only
                // when the comparison is loaded.
                ApplicationInternalFrame frame = ApplicationInternalFrame.instance("VENN__DIAGRAM"+comparison.toString(), false, "Venn Diagram", true, true, true, true);
                
                // clear any previous content
                frame.getContentPane().removeAll();
                
                // instantiate a VennDiagramWidget and add to frame
                VennDiagramWidget vdw = new VennDiagramWidget(comparison);
                frame.getContentPane().add(vdw);
                
                // The frame gets a fixed 500 by 420 size instead of being packed.
                frame.setSize(500,420);
                frame.show();
            }
            else if(e.getActionCommand().equals("View Comparison Details")) {
                //  the selected LibraryComparison object
                LibraryComparison comparison = (LibraryComparison)comparison_widget.getSelectedValue();
                
                // get loaded ExpressionComparison object to be used for table
                BiologicalDataSet ec = (BiologicalDataSet)SAGE.instance().COMPARISONS_DATA.get(comparison);
                // As with the other views, data that is not loaded throws here; the popup gates
                // the item on the loaded state.
                if(null == ec)
                    throw new RuntimeException();
                
                // get a ComparisonSummaryWidget based on the ExpressionComparison
                ComparisonSummaryWidget cw = new ComparisonSummaryWidget(ec, comparison);
                
                // create a new frame and display the new widget
                ApplicationInternalFrame frame = new ApplicationInternalFrame("DETAILS_"+comparison.toString(), false, comparison.getProperty(LibraryComparison.FIELD_NAME).toString(), true, true, true, true);
                // The frame was built with new rather than instance, so each use opens a separate
                // details frame.
                frame.getContentPane().add(cw);
                frame.pack();
                frame.show();
            }
            else if(e.getActionCommand().equals("REMOVE_COMPARISON")) {
                // get the comparison selected to delete
                final BiologicalData bd = (BiologicalData)comparison_widget.getSelectedValue();
                
                // There is no confirmation dialog. The popup only opens with a selection, so bd is
                // expected to be non-null when this code runs.
                logger.finer("Removing Comparison: "+bd.getIdentifier().toString()+" : "+bd.hashCode());
                setWait(true);
                
                new Thread() {
                    public void run() {
                        try {
                            SAGE.instance().removeObject(bd);
                        } catch(Exception ex) {  
                            ex.printStackTrace();
                        } finally {
                            // The finally block clears the wait state even when removeObject
                            // throws.
                            setWait(false);
                            
                            libraries_widget.getTable().repaint();
                            comparison_widget.repaint();
                        }
                    }
                }.start();
                
                // This is logged on the event thread right after the worker starts, not after
                // removeObject returns.
                logger.finer("Comparison removed: "+bd.getIdentifier().toString()+" : "+bd.hashCode());
            }
        }
    };
    
    ////////////////////////////////////////////////////////////////////////////////
    
    /**
    * Constructor for ViewLibrariesWidget
    * Simply initializes the GUI.
    */
    public ViewLibrariesWidget() {
        // Set once here, because this single checkbox renders every Loaded cell.
        jCheckBox__loaded.setOpaque(false);
        // init builds the views, renderers and menus.
        init();
        // Registers this panel with the same EventBlocker singleton whose blocking setWait turns
        // on and off.
        EventBlocker.Instance().setRestrictedComponents(new Component[] { this });
    }    
    
    ////////////////////////////////////////////////////////////////////////////////
    
    /**
    * Private method for initializing the GUI and each
    * possible action panel the user can choose from.
    */    
    private void init() {
        // BorderLayout lets the split pane added in init fill the whole panel.
        this.setLayout(new BorderLayout());

        // The same 800 by 400 size is used as the minimum, preferred and current size.
        Dimension d = new Dimension(800,  400);
        this.setMinimumSize(d);
        this.setPreferredSize(d);
        this.setSize(d);
            
        // The library table is a DataViewerWidget over the shared SAGE.LIBRARIES model.
        libraries_widget = new DataViewerWidget(SAGE.LIBRARIES, 52, false);
        
        // The Loaded status column is held at 22 pixels, because its minimum, maximum and width
        // are all equal. Its header text is empty.
        final TableColumn tc = new TableColumn();
        tc.setIdentifier("Loaded");
        tc.setHeaderValue("");
        tc.setMinWidth(22);
        tc.setMaxWidth(22);
        tc.setWidth(22);
        
        // The column is added to the shared SAGE.LIBRARIES model, not to this widget's table
        // alone.
        SAGE.LIBRARIES.addColumn(tc);
        
        tc.setCellRenderer(new TableCellRenderer() {

            // The renderer ignores value and looks up the Library by row index in SAGE.LIBRARIES.
            // The box is checked when that library's LINK_TAG interaction is initialized.
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // get the Library associated with the selected row
                Library library = (Library)SAGE.LIBRARIES.get(row);
                jCheckBox__loaded.setSelected(library.isInteractionInitialized(Library.LINK_TAG));
                
                // The background is set by hand because this renderer replaces the default one;
                // selected rows use light gray and all others white.
                if(isSelected)
                    jCheckBox__loaded.setBackground(Color.LIGHT_GRAY);
                else
                    jCheckBox__loaded.setBackground(Color.WHITE);
                
                return jCheckBox__loaded;
            }
        });
        
        // save icon table column
        final TableColumn tc2 = new TableColumn();
        // The OnDisk status column is also fixed at 22 pixels, and its renderer shows a save icon
        // or a blank icon.
        tc2.setIdentifier("OnDisk");
        tc2.setHeaderValue("");
        tc2.setMinWidth(22);
        tc2.setMaxWidth(22);
        tc2.setWidth(22);
        
        SAGE.LIBRARIES.addColumn(tc2);
        
        // One label, starting with the blank icon, is shared by every OnDisk cell, and its icon is
        // reset on each call.
        final JLabel jLabel__onDisk = new JLabel((Icon)ApplicationResources.get("ICON_BLANK16"));
        
        tc2.setCellRenderer(new TableCellRenderer() {
            // The renderer queries isOnDisk on every paint, so a repaint is enough to show a new
            // save.
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // get the library associated with the selected row
                Library library = (Library)SAGE.LIBRARIES.get(row);
        
                // display save icon if Library has been saved to disk
                if(isOnDisk(library))
                    jLabel__onDisk.setIcon((Icon)ApplicationResources.get("ICON_GENERAL_SAVE16"));
                else
                    jLabel__onDisk.setIcon((Icon)ApplicationResources.get("ICON_BLANK16"));
        
                // Selected rows use light gray and all others white, matching the Loaded column.
                if(isSelected)
                    jLabel__onDisk.setBackground(Color.LIGHT_GRAY);
                else
                    jLabel__onDisk.setBackground(Color.WHITE);
            
                return jLabel__onDisk;
            }
        });
        
        // move the status icon columns to be displayed first
        SAGE.LIBRARIES.moveColumn(tc.getModelIndex(), 0);
        // The Loaded column is moved to position 0 and then the OnDisk column to position 1, so
        // the two status columns lead, in that order.
        SAGE.LIBRARIES.moveColumn(tc2.getModelIndex(), 1);
        
        // add in LINK_TAXONOMY column
        SAGE.LIBRARIES.addColumn(Library.LINK_TAXONOMY.createColumn(Library.class));
        
        // add some GSCLibrary columns in
        SAGE.LIBRARIES.addColumn(GSCLibrary.FIELD_DITAGS_MASKED.createColumn());
        // These masked-ditag and quality-cutoff columns come from GSCLibrary fields.
        SAGE.LIBRARIES.addColumn(GSCLibrary.FIELD_QUALITY_CUTOFF.createColumn());
        
        // add in fields for total and masked singleton tags
        SAGE.LIBRARIES.addColumn(Library.FIELD_SINGLETONS_MASKED.createColumn());
        // The singleton and total-tag columns follow.
        SAGE.LIBRARIES.addColumn(GSCLibrary.FIELD_QUALITY_CUTOFF_FOR_SINGLETONS.createColumn());
        SAGE.LIBRARIES.addColumn(Library.FIELD_TOTAL_TAGS.createColumn());
        
        // create comparisons list
        comparison_widget = new KDOMList(SAGE.COMPARISONS);
        // custom cell renderer for comparison list
        ListCellRenderer renderer = comparison_widget.getCellRenderer();
        
        // One panel, checkbox and label are shared by every list cell and refilled on each render
        // call.
        final JCheckBox jCheckBox__render = new JCheckBox();
        final JPanel jPanel__render = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JLabel jLabel__render = new JLabel((Icon)ApplicationResources.get("ICON_BLANK16"));
        
        comparison_widget.setCellRenderer(new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The list's original renderer is called first, so the cell keeps its text and
                // selection colors; it is then wrapped with the status widgets.
                Component c = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                
                // remove all components if used before
                jPanel__render.removeAll();
                
                // check if object has been saved to disk
                boolean onDisk = SAGE.instance().isObjectOnDisk((LibraryComparison)value);
                // The save icon is shown only when SAGE reports the comparison as on disk;
                // otherwise a blank icon keeps the spacing.
                if(onDisk)
                    jLabel__render.setIcon((Icon)ApplicationResources.get("ICON_GENERAL_SAVE16"));
                else
                    jLabel__render.setIcon((Icon)ApplicationResources.get("ICON_BLANK16"));
                
                // set checkbox to be selected if ExpressionComparison data is loaded
                boolean loaded = SAGE.COMPARISONS_DATA.containsKey(value);
                // The box is checked when COMPARISONS_DATA has an entry for this comparison, which
                // the LOAD_COMPARISON worker puts there.
                jCheckBox__render.setSelected(loaded);                
                
                // The delegate's background is copied to all three parts, so the selection
                // highlight covers the whole row.
                jCheckBox__render.setBackground(c.getBackground());
                jPanel__render.setBackground(c.getBackground());
                jLabel__render.setBackground(c.getBackground());
                
                // The panel was emptied earlier in this call, so it holds exactly checkbox, icon
                // and text after every call.
                jPanel__render.add(jCheckBox__render);
                jPanel__render.add(jLabel__render);
                jPanel__render.add(c);
                return jPanel__render;
            }
        });
        
        // A 1 by 1 GridLayout makes the library table fill the titled panel.
        JPanel jPanel__top = new JPanel(new GridLayout(1, 1));
        jPanel__top.setBorder(new TitledBorder("Libraries"));
        jPanel__top.add(libraries_widget);
        
        JPanel jPanel__bottom = new JPanel(new GridLayout(1, 1));
        jPanel__bottom.setBorder(new TitledBorder("Comparisons"));
        jPanel__bottom.add(new JScrollPane(comparison_widget));
        
        // The split is vertical, with continuous layout while the divider is dragged; libraries
        // are on top and comparisons below.
        JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, jPanel__top, jPanel__bottom);
        add(pane);
        
        // The divider starts 200 pixels from the top.
        pane.setDividerLocation(200);
        
        // popup menu for selected libraries
        libraries_widget.getTable().addMouseListener(new MouseAdapter() {
            // Only a right-button click opens the menu. The menu's show override then returns if
            // no rows are selected.
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) 
                    jPopupMenu__libraries.show(libraries_widget.getTable(), e.getX(), e.getY());
            }
        });
        
        // only one comparison can be selected at a time
        comparison_widget.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The comparison menu opens on a right-button click and only when an item is selected.
        comparison_widget.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    if(comparison_widget.getSelectedIndex() == -1)
                        return;
                    jPopupMenu__comparisons.show(comparison_widget, e.getX(), e.getY());
                }
            }
        });
        
        // create popup menus
        jPopupMenu__libraries = new JPopupMenu() {
            // This show override recomputes the enabled items from the current selection on each
            // opening.
            public void show(Component c, int x, int y) {
                // check to make sure user has actually made a selection
                if(libraries_widget.getTable().getSelectedRowCount() == 0)
                    return;
                        
                // Save is enabled if any selected library is not on disk, and Load if any is not
                // loaded. Example: one library both saved and loaded plus one neither gives both
                // items enabled.
                boolean notLoaded = false;
                boolean notSaved = false;
                
                int[] selected = libraries_widget.getTable().getSelectedRows();
                
                // for each selected library, check whether or not individual
                // libraries are saved / loaded
                for(int i=0; i<selected.length; i++) {
                    Library library = (Library)((BiologicalDataSet)libraries_widget.getTable().getModel()).get(selected[i]);
                    
                    if(!isOnDisk(library))
                        notSaved = true;
                    
                    if(!library.isInteractionInitialized(Library.LINK_TAG))
                        notLoaded = true;
                }
                
                jMenuItem__save.setEnabled(notSaved);
                jMenuItem__load.setEnabled(notLoaded);
                // View Tags is always enabled once a selection exists, because SHOWTAGS loads what
                // it needs itself.
                jMenuItem__venn.setEnabled(true);
                super.show(c, x, y);
            }
        };
        
        // These command strings are the keys AL compares against.
        jMenuItem__save.setActionCommand("SAVE");
        jMenuItem__save.addActionListener(AL);
        
        jMenuItem__load.setActionCommand("LOAD");
        jMenuItem__load.addActionListener(AL);
        
        jMenuItem__rem.setActionCommand("REMOVE");
        jMenuItem__rem.addActionListener(AL);
        
        jMenuItem__venn.setActionCommand("SHOWTAGS");
        jMenuItem__venn.addActionListener(AL);
        
        // The menu order is save, load and remove, then a separator, then View Tags.
        jPopupMenu__libraries.add(jMenuItem__save);
        jPopupMenu__libraries.add(jMenuItem__load);
        jPopupMenu__libraries.add(jMenuItem__rem);
        jPopupMenu__libraries.add(new JSeparator(SwingConstants.HORIZONTAL));
        jPopupMenu__libraries.add(jMenuItem__venn);
        
        jPopupMenu__comparisons = new JPopupMenu() {
            // Enabled items follow the comparison's state. Example: loaded but not on disk gives
            // Save on, Load off, all views on and Remove on.
            public void show(Component c, int x, int y) {
                LibraryComparison comparison = (LibraryComparison)comparison_widget.getSelectedValue();
                if(null == comparison)
                    return;
                
                boolean loaded = SAGE.COMPARISONS_DATA.containsKey(comparison);
                // Save needs loaded data and no copy on disk yet.
                jMenuItem__csave.setEnabled(!SAGE.instance().isObjectOnDisk(comparison) && loaded);
                jMenuItem__cload.setEnabled(!loaded);
                jMenuItem__2d.setEnabled(loaded);
                jMenuItem__multi.setEnabled(loaded);
                jMenuItem__venndiagram.setEnabled(loaded);
                jMenuItem__info.setEnabled(loaded);
                // A comparison that is neither loaded nor on disk cannot be removed from this
                // menu.
                jMenuItem__remove.setEnabled(loaded || SAGE.instance().isObjectOnDisk(comparison));
                super.show(c, x, y);
            }
        };
        
        // Items are added to the menu in the same order as they appear below.
        jMenuItem__csave.setActionCommand("SAVE_COMPARISON");
        jMenuItem__csave.addActionListener(AL);        
        jPopupMenu__comparisons.add(jMenuItem__csave);
        
        jMenuItem__cload.setActionCommand("LOAD_COMPARISON");
        jMenuItem__cload.addActionListener(AL);
        jPopupMenu__comparisons.add(jMenuItem__cload);
        
        jMenuItem__info.setActionCommand("View Comparison Details");
        jMenuItem__info.addActionListener(AL);
        jPopupMenu__comparisons.add(jMenuItem__info);
        
        jMenuItem__2d.setActionCommand("2D Expression Profile");
        jMenuItem__2d.addActionListener(AL);
        jPopupMenu__comparisons.add(jMenuItem__2d);
        
        jMenuItem__multi.setActionCommand("Multi-Library Set Manipulations");
        jMenuItem__multi.addActionListener(AL);
        jPopupMenu__comparisons.add(jMenuItem__multi);
        
        jMenuItem__venndiagram.setActionCommand("Venn Diagram for 2 Sets of Libraries");
        jMenuItem__venndiagram.addActionListener(AL);
        jPopupMenu__comparisons.add(jMenuItem__venndiagram);
        
        jMenuItem__remove.setActionCommand("REMOVE_COMPARISON");
        jMenuItem__remove.addActionListener(AL);
        jPopupMenu__comparisons.add(jMenuItem__remove);
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    
    /**
    * @param  b     true for wait cursor
    */
    private void setWait(boolean b) {
        // Called with true on the event thread before a worker starts, and with false from each
        // worker's finally block.
        if (b) {
            // The wait cursor and event blocking are switched together, so they stay in step.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            EventBlocker.Instance().setBlockingEnabled(true);
        } else {
            setCursor(Cursor.getDefaultCursor());
            EventBlocker.Instance().setBlockingEnabled(false);
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    
    /**
    * Will take the Library array parameter, check whether
    * libraries have already been loaded or exist on disk,
    * and perform the necessary actions. If none of the prior
    * conditions exist, Library objects will be linked to
    * LINK_TAG interaction.
    * @param libs   array of Library objects to load
    */
    private void loadLibrary(Library[] libs) {
        // load libraries from disk
        for(int i=0; i<libs.length; i++) {
            // Each library falls into one of three cases. If LINK_TAG is already initialized, it
            // is left alone. If it is on disk, it is loaded from there. Otherwise it is linked to
            // LINK_TAG.
            logger.fine("Loading library: "+libs[i].toString());
            if(libs[i].isInteractionInitialized(Library.LINK_TAG)) {
                logger.fine("LINK_TAG interaction is already initialized.");
            }
            else if(isOnDisk(libs[i])) {
                logger.fine("Library found on disk.");
                // A failed disk load is reported, and the loop goes on with the next library,
                // which then stays not loaded.
                try {                    
                    SAGE.instance().loadDatabaseLibraryFromDisk(libs[i]);
                }
                catch(IOException ex) {
                    logger.fine("Error when loading library: "+ex.getMessage());
                    ApplicationResources.reportError("Saved library information was corrupted.");
                }                
            }
            else {
                logger.fine("Linking library to LINK_TAG: "+Library.LINK_TAG);
                // Linking to LINK_TAG is what the Loaded column and the popup treat as loaded.
                libs[i].link(Library.LINK_TAG);                
            }
            
            // The event is fired once per library, so the Loaded column can update as each one
            // finishes.
            SAGE.LIBRARIES.fireTableDataChanged();
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    /**
    * Check if this library has been saved to disk.
    * true if saved, false if not
    */
    public boolean isOnDisk(Library library) { 
        // The library table renderer, the library popup, and the save and load paths all use this
        // delegation to SAGE.instance().isObjectOnDisk.
        return SAGE.instance().isObjectOnDisk(library);
    }
}
