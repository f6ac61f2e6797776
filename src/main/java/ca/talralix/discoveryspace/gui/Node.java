/*
 * Builds a menu tree of data classes and their datasources, and runs a search when a datasource
 * item is chosen. Nodes live in a static registry keyed by data class. instance() links each new
 * node under the node of its nearest non-hidden superclass, creating parent nodes on the way.
 * generate() turns the tree into nested menus and attaches the shared listener AL to datasource
 * items. AL gets search actions from a dialog, or from getTestDatum for the "TEST_DATA" command,
 * builds a data set and shows it in a viewer frame.
 */
package ca.talralix.discoveryspace.gui;

import ca.talralix.discoveryspace.ApplicationDialog;
import ca.talralix.discoveryspace.ApplicationInternalFrame;
import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.kdom.BiologicalAction;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalContainer;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDatasource;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.InitializationAction;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class Node {
	/**
	 * Registry from data class to its node. Both constructors put themselves here, so instance()
	 * returns the same node for a class until clear() empties the map.
	 */
	private static final Map INSTANCES = new HashMap();
        /**
         * Null for nodes created from a class alone; instance(BiologicalDatasource) fills it in
         * later if the class gets a datasource.
         */
        public BiologicalDatasource DATASOURCE;
        public Class DATACLASS;
        /**
         * Direct child nodes in the order they were linked; instance() links each new node to its
         * parent once.
         */
        public ArrayList CHILDREN = new ArrayList();

        /**
         * Shared by every datasource menu item. It ignores events whose source is not a
         * DatasourceMenuItem, because it reads the datasource from that item.
         */
        private static final ActionListener AL = new ActionListener() {
                public void actionPerformed(final ActionEvent e){
                        if (!(e.getSource() instanceof DatasourceMenuItem)) return;
                        BiologicalDatasource source = ((DatasourceMenuItem) e.getSource()).DATASOURCE;
                        // dialog result codes: 0 = OK, 2 = cancelled
                        int result = 2;
                        // In the test path this is the widget that gets filled in; the normal path
                        // builds a fresh one for the dialog.
                        DataSearchWidget widget = new DataSearchWidget(source);
			DataViewerWidget dataViewerWidget = null;
			
			final String actionCmd = e.getActionCommand();
			boolean testingData = false;
                        // The "TEST_DATA" command skips the dialog. If no test datum is found,
                        // result stays 2 and no search runs.
                        if (actionCmd != null && actionCmd.equals("TEST_DATA")) {
				testingData = true;
				String testDatum = Node.getTestDatum(source.getDataClass());
                                if (testDatum != null && testDatum.length() > 0){
                                        widget.jTextField__value.setText(testDatum);
					widget.jCheckBox__allFields.setSelected(true);
                                        result = ApplicationDialog.OK_OPTION;
                                }
                        } else {
				widget = new DataSearchWidget(source);
				result = ApplicationDialog.instance("Search " + source.getName(), widget , ApplicationDialog.BUTTONS_OK_CANCEL,  true);
			}
                        
                        if (result == ApplicationDialog.OK_OPTION) {
                                try {
                                        BiologicalDataSet set = null;
                                        // With all fields selected, the widget gives several
                                        // actions. The first call creates the set, and each later
                                        // call passes the current set in and keeps the returned
                                        // set.
                                        if (widget.selectedAllFields()) {
						BiologicalAction [] actions = widget.getAllActions();
						if (actions.length > 0){
							set = BiologicalBrain.getNervousSystem(source.getDataClass()).populateSet(
									source.getDataClass(),
									(InitializationAction) actions[0] , true); 
							for (int i = 1; i < actions.length; i++){ 
								set = BiologicalBrain.getNervousSystem(source.getDataClass()).populateSet(
									set,
									source.getDataClass(),
									(InitializationAction) actions[i] , true); 
							}
						} else {
							// No actions gives an empty set of the datasource's class, which is
							// still shown.
							set = new BiologicalDataSet(source.getDataClass());
						}
						final ApplicationInternalFrame frame = ApplicationInternalFrame.instance(
                                                        "DATA_VIEWER",
                                                        true,
                                                        BiologicalData.identity(source.getDataClass()),
                                                        true, true, true, true);
                                                frame.getContentPane().setLayout(new GridLayout(1,1));
                                                dataViewerWidget = new DataViewerWidget(set, true);
                                                frame.getContentPane().add(dataViewerWidget);
                                                frame.setSize(300,300);
						// Only the first action's description goes into the title.
						if (actions.length > 0)
							frame.setTitle(frame.getTitle() + " - " + actions[0].textSearchDescription(true));

                                                frame.show();
					} else { // searching for one predicate (Action)
                                                // Single-predicate search: one prepared action fills
                                                // the set directly.
                                                BiologicalAction action = widget.getPreparedAction();

						set = BiologicalBrain.getNervousSystem(source.getDataClass()).populateSet(
									source.getDataClass(),
									(InitializationAction) action , true); 
						
						final ApplicationInternalFrame frame = ApplicationInternalFrame.instance(
                                                                "DATA_VIEWER",
                                                                true,
                                                                BiologicalData.identity(source.getDataClass()),
                                                                true, true, true, true);
                                                frame.getContentPane().setLayout(new GridLayout(1,1));
                                                dataViewerWidget = new DataViewerWidget(set, true);
                                                frame.getContentPane().add(dataViewerWidget);
						frame.setSize(300,300);
                                                ((BiologicalField) action.getProperty("FIELD")).getFieldName();
                                                frame.setTitle(frame.getTitle() + " - " + action.textSearchDescription(false));
                                                frame.show();
                                        }
					

					// Both branches above assign dataViewerWidget, so it is set by the time this
					// runs.
					if (testingData){
						// execute some action listeners to test the viewer's functionality
						ActionListener [] als = dataViewerWidget.jMenuItem__allLinks.getActionListeners();
						if (als.length > 0){
							als[0].actionPerformed(new ActionEvent(dataViewerWidget.jMenuItem__allLinks,
										ActionEvent.ACTION_FIRST, dataViewerWidget.jMenuItem__allLinks.getActionCommand()));
						}
						als = dataViewerWidget.jMenuItem__allFields.getActionListeners();
						if (als.length > 0){
							als[0].actionPerformed(new ActionEvent(dataViewerWidget.jMenuItem__allFields,
										ActionEvent.ACTION_FIRST, dataViewerWidget.jMenuItem__allFields.getActionCommand()));
						}
					}
                                } catch (Exception ex) {
                                        // Any failure, including a ClassCastException from a
                                        // non-initialization action, is reported here; a frame may
                                        // already be on screen.
                                        ApplicationResources.reportError(ex);
                                }
                        }
                }
        };
	/**
	 * Loaded lazily by classForName on first use and then reused by the constructors and both
	 * instance() methods.
	 */
	static Class biologicalDataClass;

        /**
         * Registers under the source's data class, replacing any node already stored for it.
         */
        private Node(BiologicalDatasource source){
                DATASOURCE = source;
                DATACLASS = source.getDataClass();
                INSTANCES.put(source.getDataClass(), this);
        }

        /**
         * Accepts only BiologicalData or its subclasses; anything else throws
         * IllegalArgumentException.
         */
        private Node(Class dataclass){
                if ((biologicalDataClass == null ? biologicalDataClass = classForName("ca.talralix.kdom.BiologicalData")
                                : biologicalDataClass).
						isAssignableFrom(dataclass))
                {
                        DATASOURCE = null;
                        DATACLASS = dataclass;
                        INSTANCES.put(dataclass, this);
                } else throw new IllegalArgumentException();
        }

        /**
         * Example: if A extends hidden class H, and H extends B, a BiologicalData subclass, then a
         * node for A is created. H is skipped, and B's node is fetched or created through
         * instance(Class), which recurses the same way, and A is added under it. The walk stops at
         * the first visible superclass outside the BiologicalData hierarchy, so that node is a
         * root.
         */
        public static final Node instance(BiologicalDatasource source){
                Node n = (Node) INSTANCES.get(source.getDataClass());
                if (n == null) {
                        n = new Node(source);
                        Class c = source.getDataClass().getSuperclass();
                        while(BiologicalContainer.isHidden(c))
                               c = c.getSuperclass(); 
                        if ((biologicalDataClass == null ? biologicalDataClass = classForName("ca.talralix.kdom.BiologicalData")
                                        : biologicalDataClass)
                                .isAssignableFrom(c)){
                                Node node = (Node) INSTANCES.get(c);
                                if (node == null){
					// A parent node in the data hierarchy must be added
					node = instance(c);
                                }
                                node.addChild(n);
                        }
                        return n;
                }
                else if (n.DATASOURCE == null)
                        n.DATASOURCE = source;
                return n;
        }
        
	/**
	 * Same parent walk as the datasource version, but the node carries no datasource.
	 */
	public static final Node instance(Class dataclass){
                Node n = (Node) INSTANCES.get(dataclass);
                if (n == null){
                        n = new Node(dataclass);
                        Class c = dataclass.getSuperclass();
                        while(BiologicalContainer.isHidden(c))
                               c = c.getSuperclass(); 
                        if ((biologicalDataClass == null ? biologicalDataClass = classForName("ca.talralix.kdom.BiologicalData")
                                        : biologicalDataClass)
                                .isAssignableFrom(c)){
                                Node node = (Node) INSTANCES.get(c);
                                if (node == null){
					// A parent node in the data hierarchy must be added
					node = instance(c);
                                }
                                node.addChild(n);
                        }
                        return n;
                }
                else {
                        return n;
                }
        }

        public void addChild(Node n){
                CHILDREN.add(n);
        }
                 
        public Collection getChildren() {
                // Shallow copy, so callers can change the returned list without touching CHILDREN.
                return (Collection) CHILDREN.clone();
        }

	/**
	 * Lists direct children first, then the descendants of each child in turn. The node itself is
	 * never included.
	 */
	public Collection getAllChildren(){
		ArrayList list = new ArrayList();
		list.addAll(CHILDREN);
		Iterator iter = CHILDREN.iterator();
		while(iter.hasNext()){
			list.addAll(((Node) iter.next()).getAllChildren());
		}
		return list;
	}

	/**
	 * Matches by reference among descendants only, so a match on this node itself is not found.
	 */
	public Node find(BiologicalDatasource source){
		Iterator iter = getAllChildren().iterator();
		while(iter.hasNext()){
			Node n  = (Node) iter.next();
			if (n.DATASOURCE != null && n.DATASOURCE == source)
				return n;
		}
		return null;
	}
	
	public Node find(Class dataclass){
		Iterator iter  = getAllChildren().iterator();
		while(iter.hasNext()){
			Node n = (Node) iter.next();
			if (n.DATACLASS == dataclass)
				return n;
		}
		return null;
	}

	/**
	 * Only the registry is emptied. Existing nodes keep their children, and later instance() calls
	 * build new, unlinked nodes.
	 */
	public static final void clear(){
		INSTANCES.clear();
	}

        /**
         * A datasource node without children becomes one clickable item. With children it becomes
         * a submenu whose first item searches its own datasource, followed by its children's
         * menus. A class-only node becomes a submenu named by its dummy data's identity. Children
         * that return null are skipped, so branches with nothing to show drop out.
         */
        public JMenuItem generate(){
                if (this.DATASOURCE != null)
                {
                        if (CHILDREN.size() == 0){
                                JMenuItem jMenuItem = new DatasourceMenuItem(this.DATASOURCE);
                                jMenuItem.addActionListener(AL);
                                return jMenuItem;
                        }
                        else {
                                JMenu jMenu = new JMenu(this.DATASOURCE.getName());
                                jMenu.setToolTipText(this.DATASOURCE.getDescription());
                                jMenu.setIcon(this.DATASOURCE.getSmallIcon());
                                JMenuItem jMenuItem  = new DatasourceMenuItem(this.DATASOURCE);
				boolean hasKeywordSearch = false;
				// The node's own search item is enabled only when its dummy data offers a
				// "KEYWORD_SEARCH" action; otherwise it is disabled and gets no listener.
				BiologicalAction [] actions = BiologicalData.getDummyData(this.DATASOURCE.getDataClass()).getActions();
				for (int k = 0; k < actions.length; k++){
					if (actions[k].getActionID().equals("KEYWORD_SEARCH")){
						hasKeywordSearch = true;
						break;
					}
				}
				if (!hasKeywordSearch)
					jMenuItem.setEnabled(false);
				else
					jMenuItem.addActionListener(AL);
                                jMenu.add(jMenuItem);
                                Iterator iter = CHILDREN.iterator();
                                while(iter.hasNext()){
                                        JMenuItem nextItem  = ((Node)iter.next()).generate();
                                        if (nextItem != null) jMenu.add(nextItem);
                                }
                                return jMenu;
                        }
                        
                }
                else 
                {
                        if (CHILDREN.size() == 0){
                                // A childless class-only node is shown only if its class is a
                                // leaf, and then as an empty submenu.
                                if (!BiologicalData.isLeaf(DATACLASS))
                                        return null;
                        }
                        BiologicalData data = BiologicalData.getDummyData(DATACLASS);
                        JMenu jMenu = new JMenu(data.identity());
                        jMenu.setIcon((Icon) data.getResource("RESOURCE_ICON16"));
                        Iterator iter = CHILDREN.iterator();
                        while(iter.hasNext()){
                                JMenuItem nextItem  = ((Node)iter.next()).generate();
                                if (nextItem != null) jMenu.add(nextItem);
                        }
                        return jMenu;
                }
        }
        
        /**
         * Carries its datasource so AL can tell which source to search.
         */
        private static final class DatasourceMenuItem extends JMenuItem {
                public BiologicalDatasource DATASOURCE;
                public DatasourceMenuItem(BiologicalDatasource source){
                        super(source.getName(), source.getSmallIcon());
                        this.setToolTipText(source.getDescription());
                        DATASOURCE = source;
                }
        }

	/**
	 * Derives the resource from the simple class name: a class x.y.Gene gives "sql/Gene.sql". It
	 * returns the trimmed line that follows the first line starting with "[TEST_DATUM]". It
	 * returns null when the resource is missing, the marker is absent or on the last line, or
	 * reading fails.
	 */
	public static String getTestDatum(Class data_class){
		String testDatum = null;
		String filename;
		int idx = data_class.getName().lastIndexOf(".");
		filename = data_class.getName();
		if (idx >= 0){
			filename = filename.substring(idx + 1, filename.length());
		}
		filename = filename + ".sql";
		try {
			InputStream stream = data_class.getClassLoader().getResourceAsStream("sql/" + filename);

			if (stream == null){
				System.err.println("SQL resource not found for test datum of class '" +
						data_class.getName() + "'");
				return testDatum;
			} else {
			System.err.println("Found SQL resource for class '" +
					data_class.getName() + "'");
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			try {
			String line = null;
			
			while((line = reader.readLine()) != null){
				if (line.startsWith("[TEST_DATUM]")){
					if ((line = reader.readLine()) != null)
						testDatum = line.trim();
					System.err.println("Found test datum for class '" +
							data_class.getName() + "', datum = '" + testDatum + "'");
					break;
				}
			}
			} finally {
			// The finally block closes the reader and stream even when reading throws.
			reader.close();
			stream.close();
			}
		} catch (IOException ex){
			ex.printStackTrace();
		}
		return testDatum;
	}

        /**
         * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers in the
         * static registry code need no catch block.
         */
        static Class classForName(String className){
                try { return Class.forName(className); }
                catch(ClassNotFoundException e){
                        throw new NoClassDefFoundError(e.getMessage());
                }
        }
}
