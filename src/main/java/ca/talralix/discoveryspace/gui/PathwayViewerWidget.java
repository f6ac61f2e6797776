/*
 * Builds a panel that shows a pathway image and, when the pathway has link definitions, a tabbed
 * set of linked-data tables beside it in a split pane. The constructor accepts only instances of
 * the ImagePathway class loaded through the brain class loader, then init lays out the view. Each
 * tab's table is built the first time that tab is selected and is filled by a background thread;
 * _sets caches one DataViewerWidget per definition. Only the selected tab's table carries the
 * shared selection listener, which copies its selected rows onto the pathway panel as highlighted
 * targets.
 */
package ca.talralix.discoveryspace.gui;

import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalLinkDefinition;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A complex widget that combines the PathwayPanel and the DataViewer into one GUI.
 */
public class PathwayViewerWidget extends JPanel {
    /**
     * Default java.util.logging.Logger object
     */
    public static final Logger logger = Logger.getLogger(PathwayViewerWidget.class.getName());

    private BiologicalData _pathway;
    private ImagePathwayPanel jPanel__pathway;
    private JTabbedPane jTabbedPane__data;

    /**
     * Maps each BiologicalLinkDefinition to the DataViewerWidget built for its tab; an entry
     * exists only after that tab has been selected once, and clearListeners walks its values.
     */
    private HashMap _sets = new HashMap(0, 1.0f);
    private JScrollPane jScrollPane;
    
    /**
     * Constructs a new Widget given the pathway definition and data.
     */
    public PathwayViewerWidget( BiologicalData pathway ) {
        super(new BorderLayout());
        logger.fine("Constructing PathwayViewerWidget");
        //this will throw an UnsupportedOperationException if invalid datatype is passed.
        try {
            // Loading with initialize set to false only resolves the class for the type check; a
            // missing class and a pathway not assignable to it both end in
            // UnsupportedOperationException, so no widget is built.
            Class c = Class.forName("ca.talralix.discoveryspace.kdom.ImagePathway", false, BiologicalBrain.getBrainClassLoader());
            if(!c.isAssignableFrom(pathway.getClass()) ) {
            throw new UnsupportedOperationException();
        }
        } catch(ClassNotFoundException ex) {
            throw new UnsupportedOperationException();
        }
        
        // Assigned before init because init and the listeners it registers all read _pathway.
        _pathway = pathway;
        init();
    }

    private void init() {
        jPanel__pathway = new ImagePathwayPanel(_pathway);

        BiologicalLinkDefinition[] defs = _pathway.getLinkableDefinitions();
        // With no link definitions only the scrolled pathway image is shown, and no tabs, tables
        // or data threads are created.
        if( defs.length == 0 ) {
            logger.fine("No link definitions found for this pathway");
            //don't have to construct/load any data...
            jScrollPane = new JScrollPane(jPanel__pathway);
            setPreferredSize(jPanel__pathway.getSize());
            add(jScrollPane);
        } else {
            logger.fine(new StringBuffer().append(defs.length).append(" link definitions found for this pathway").toString());
            
            jTabbedPane__data = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
            
            // Registered before the tabs are added so that tab selection during setup already
            // reaches it.
            jTabbedPane__data.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Detach the shared listener from every cached table first, so only the newly
                    // selected table drives the pathway highlights.
                    clearListeners();
                    jPanel__pathway.clearSelectedTargets();
                    
                    int idx = jTabbedPane__data.getSelectedIndex();
                    // Tabs were added in the order of getLinkableDefinitions, so the tab index
                    // picks the definition at the same position.
                    final BiologicalLinkDefinition def = _pathway.getLinkableDefinitions()[idx];
                    
                    Object o = _sets.get(def);
                    // First visit to this tab: create an empty data set and its viewer, place the
                    // viewer in the tab's BlankPanel and cache it in _sets before any data
                    // arrives.
                    if( o == null ) {
                        final BiologicalDataSet set = new BiologicalDataSet( def.getLinkedClass(_pathway.getClass()), false );
                        DataViewerWidget w = new DataViewerWidget(set, false);
                        ((BlankPanel)jTabbedPane__data.getComponentAt(idx)).add(w);
                        
                        o = w;
                        _sets.put(def, o);
                        
                        // Linking and collecting interaction data run on a low-priority thread, so
                        // the viewer appears at once and rows are added to the set as the iterator
                        // yields them.
                        new Thread() {
                            public void run() {
                                setPriority(Thread.MIN_PRIORITY);
                                //actually populate the data...
                                _pathway.link(def);
                                //collect the data...
                                Iterator iter = _pathway.getInteractionData(def);
                                while(iter.hasNext()) {
                                    set.add(iter.next());
                                }
                            }
                        }.start();
                    } 

                    // Whether new or cached, the viewer gets the listener and its current row
                    // selection is copied to the pathway panel, so returning to a tab restores its
                    // highlights.
                    final DataViewerWidget widget = (DataViewerWidget)o;
                    widget.getTable().getSelectionModel().addListSelectionListener( SELECTION_LISTENER);
                    
                    //set up the selection as reported in the BiologicalDataSet model...
                    BiologicalDataSet set = (BiologicalDataSet)widget.getTable().getModel();
                    int[] selected_rows = widget.getTable().getSelectedRows();
                    for(int i=0;i<selected_rows.length;i++) {
                        jPanel__pathway.addSelectedTarget((BiologicalData)set.get(selected_rows[i]));
                    }
                    
                }           
            });
            
            // Each tab is labelled from a dummy instance of the linked class: its identity as
            // title, RESOURCE_ICON16 as icon and DESCRIPTION as tooltip.
            for( int i=0;i<defs.length;i++ ) {
                BiologicalData dummy = BiologicalData.getDummyData(defs[i].getLinkedClass(_pathway.getClass()));
                jTabbedPane__data.addTab(dummy.identity(), (Icon)dummy.getResource("RESOURCE_ICON16") , 
                    new BlankPanel(), (String)dummy.getResource("DESCRIPTION"));
            }
            jTabbedPane__data.setSelectedIndex(0);
            
            jScrollPane = new JScrollPane(jPanel__pathway);
            jScrollPane.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
            final JSplitPane jSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, jScrollPane, jTabbedPane__data );
            // A proportional divider needs a sized split pane, so the first resize puts it in the
            // middle and the listener then removes itself, leaving later moves to the user.
            jSplitPane.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    jSplitPane.setDividerLocation( 0.5 );
                    jSplitPane.removeComponentListener(this);
                }
            });

            add(jSplitPane);
        }
    }
    
    /**
     * One shared instance so it can be removed by identity in clearListeners; it finds the viewer
     * as the first child of the selected tab's BlankPanel and replaces the highlights with that
     * table's selected rows.
     */
    private ListSelectionListener SELECTION_LISTENER = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            jPanel__pathway.clearSelectedTargets();
                    
            int idx = jTabbedPane__data.getSelectedIndex();
            DataViewerWidget widget = (DataViewerWidget)((BlankPanel)jTabbedPane__data.getComponentAt(idx)).getComponent(0);
            BiologicalDataSet set = (BiologicalDataSet)widget.getTable().getModel();
            int[] selected = widget.getTable().getSelectedRows();
            for(int i=0;i<selected.length;i++) 
                jPanel__pathway.addSelectedTarget((BiologicalData)set.get(selected[i]));
        
            // Revalidate the panel and repaint the scroll pane so the new highlights show.
            jPanel__pathway.revalidate();
            jScrollPane.repaint();
        }
    };
    
    /**
     * Removes the shared listener from every table created so far; tabs never visited have no
     * entry and need nothing.
     */
    private void clearListeners() {
        synchronized(_sets) {
            Iterator iter = _sets.values().iterator();
            while(iter.hasNext()) {
                DataViewerWidget widget = (DataViewerWidget)iter.next();
                widget.getTable().getSelectionModel().removeListSelectionListener(SELECTION_LISTENER);
            }
        }
    }
    
    /**
     * Tab content holder whose 1x1 GridLayout makes the single DataViewerWidget added to it fill
     * the tab.
     */
    private static class BlankPanel extends JPanel {
        public BlankPanel() {
            setLayout(new GridLayout(1,1));
        }
    }
    
    
}
