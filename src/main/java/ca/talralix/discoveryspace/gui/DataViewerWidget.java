/*
 * Shows a BiologicalDataSet as a KDOMTable in a scroll pane, under a tool bar whose copy, cut and
 * paste buttons call the table's operations. With menus on, a Columns menu adds field columns,
 * link columns and path columns; path columns are built in a LinkPathCreatorWidget or
 * PathCreationWidget dialog. Every addition goes through addColumn, which refuses a column whose
 * identifier is already present. For new link and path columns, fill then runs a step for each row
 * on a background thread and repaints the table after each row. getFields, the non-hidden fields
 * of a class, is also used by DataSearchWidget.
 */
package ca.talralix.discoveryspace.gui;

import ca.talralix.discoveryspace.ApplicationDialog;
import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalSetColumn;
import ca.talralix.kdom.BiologicalPath;
import ca.talralix.kdom.BiologicalPathColumn;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

/**
 * A KDOMTable over a BiologicalDataSet in a scroll pane, under a tool bar. With menus the tool bar
 * offers a "Columns" menu to add field, link and path columns, and the table offers "Copy ...
 * selection to new window".
 */
public class DataViewerWidget extends JPanel {

    private final KDOMTable _table;
    private final JScrollPane _scrollPane;
    private final JToolBar _toolBar = new JToolBar();
    /**
     * Read once from the set at construction; the column menus, dummy data and path dialogs all
     * work from it.
     */
    private final Class _dataClass;

    JMenuItem jMenuItem__allFields = new JMenuItem("All Fields");
    JMenuItem jMenuItem__allLinks = new JMenuItem("All Links");

    public DataViewerWidget(BiologicalDataSet set, boolean menus) {
        this(set, KDOMTable.CAPABILITY_DEFAULT, menus);
    }

    /**
     * @param capabilities the KDOMTable capabilities (KDOMTable.CAPABILITY_DRAG, CAPABILITY_DROP)
     * @param menus whether the column menus and the copy popup are offered
     */
    public DataViewerWidget(BiologicalDataSet set, int capabilities, boolean menus) {
        super(new BorderLayout());
        _dataClass = set.getDataClass();
        _table = new KDOMTable(set, capabilities);
        _scrollPane = new JScrollPane(_table);
        // The scroll pane's empty area takes drops too, so an empty table can be filled.
        if ((capabilities & KDOMTable.CAPABILITY_DROP) != 0) _table.addDropTarget(_scrollPane);
        _toolBar.setFloatable(false);
        // The two "All" items are wired even without menus but appear only in the Columns menu;
        // addAllFields and addAllLinks remain callable directly.
        jMenuItem__allFields.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addAllFields();
            }
        });
        jMenuItem__allLinks.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addAllLinks();
            }
        });
        if (menus) {
            JMenuBar bar = new JMenuBar();
            bar.add(createColumnMenu());
            _toolBar.add(bar);
            _toolBar.addSeparator();
            // Turning on the table's popup here ties the copy-selection popup to the menus flag.
            _table.isShowingPopup = true;
        }
        _toolBar.add(button("ICON_GENERAL_COPY16", "Copy", new ActionListener() {
            public void actionPerformed(ActionEvent e) { _table.copyOperation(); }
        }));
        _toolBar.add(button("ICON_GENERAL_CUT16", "Cut", new ActionListener() {
            public void actionPerformed(ActionEvent e) { _table.cutOperation(); }
        }));
        _toolBar.add(button("ICON_GENERAL_PASTE16", "Paste", new ActionListener() {
            public void actionPerformed(ActionEvent e) { _table.pasteOperation(); }
        }));
        add(_toolBar, BorderLayout.NORTH);
        add(_scrollPane, BorderLayout.CENTER);
    }

    public KDOMTable getTable() {
        return _table;
    }

    public JToolBar getToolBar() {
        return _toolBar;
    }

    public JScrollPane getScrollPane() {
        return _scrollPane;
    }

    private static JButton button(String icon, String tip, ActionListener al) {
        // The resource is cast to Icon; a null resource gives a button with no icon, identified
        // only by its tool tip.
        JButton b = new JButton((Icon) ApplicationResources.get(icon));
        b.setToolTipText(tip);
        b.addActionListener(al);
        return b;
    }

    private JMenu createColumnMenu() {
        JMenu menu = new JMenu("Columns");
        // Link definitions are read from a dummy datum of the class, so building the menu needs no
        // row of the set.
        BiologicalData dummy = BiologicalData.getDummyData(_dataClass);

        menu.add(jMenuItem__allFields);
        JMenu fields = new JMenu("Field");
        BiologicalField[] all = getFields(_dataClass);
        for (int i = 0; i < all.length; i++) {
            final BiologicalField field = all[i];
            JMenuItem item = new JMenuItem(field.getFieldName());
            item.setToolTipText(field.getFieldDescription());
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Each click creates a fresh column; addColumn keeps it only if no column with
                    // the same identifier is shown.
                    addColumn(field.createColumn());
                }
            });
            fields.add(item);
        }
        // A class with no visible fields gets a disabled Field submenu instead of an empty one.
        fields.setEnabled(all.length > 0);
        menu.add(fields);
        menu.addSeparator();

        // The link menu tree is built afresh for this class: LNode keeps one shared tree.
        menu.add(jMenuItem__allLinks);
        JMenu links = new JMenu("Link");
        BiologicalLinkDefinition[] defs = dummy.getLinkableDefinitions();
        LNode.clear();
        for (int i = 0; i < defs.length; i++) LNode.instance(defs[i], _dataClass);
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                LNode.LinkMenuItem item = (LNode.LinkMenuItem) e.getSource();
                // Each LinkMenuItem carries its own definition and GUI component definition, so
                // one listener serves every link item.
                addLinkColumns(new BiologicalLinkDefinition[] {item.DEFINITION}, item.GUI);
            }
        };
        // The tree is walked from the BiologicalData root after every definition has been
        // registered above. Children whose generate returns null are left out of the menu.
        Iterator iter = LNode.instance(BiologicalData.class).getChildren().iterator();
        while (iter.hasNext()) {
            JMenuItem item = ((LNode) iter.next()).generate(_dataClass, al);
            if (item != null) links.add(item);
        }
        links.setEnabled(defs.length > 0);
        menu.add(links);
        menu.addSeparator();

        JMenuItem path = new JMenuItem("Path...");
        path.setToolTipText("Follow a chain of links: right-click the classes in turn");
        path.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                LinkPathCreatorWidget w = new LinkPathCreatorWidget(_dataClass);
                // The path is added only on OK, and addPathColumn ignores a null path.
                if (ApplicationDialog.instance("Create Path", new JScrollPane(w), ApplicationDialog.BUTTONS_OK_CANCEL, false) == ApplicationDialog.OK_OPTION)
                    addPathColumn(w.getPath());
            }
        });
        JMenuItem graph = new JMenuItem("Path Graph...");
        graph.setToolTipText("Follow a chain of links in a self-arranging graph: right-click the classes in turn");
        graph.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PathCreationWidget w = new PathCreationWidget(_dataClass);
                int result = ApplicationDialog.instance("Create Path", new JScrollPane(w), ApplicationDialog.BUTTONS_OK_CANCEL, false);
                // stop runs whichever button closed the dialog, once ApplicationDialog.instance
                // returns and before the path is read.
                w.stop();
                if (result == ApplicationDialog.OK_OPTION) addPathColumn(w.getPath());
            }
        });
        // Both path items need a concrete class and at least one link definition; for an abstract
        // class they stay disabled.
        boolean concrete = (_dataClass.getModifiers() & Modifier.ABSTRACT) == 0;
        path.setEnabled(concrete && defs.length > 0);
        graph.setEnabled(concrete && defs.length > 0);
        menu.add(path);
        menu.add(graph);
        return menu;
    }

    /**
     * Adds a column for every visible field of the data class not shown yet.
     */
    void addAllFields() {
        BiologicalField[] all = getFields(_dataClass);
        for (int i = 0; i < all.length; i++) addColumn(all[i].createColumn());
    }

    /**
     * The fields of the class that are not hidden.
     */
    static BiologicalField[] getFields(Class dataClass) {
        // Works from a dummy datum and needs no data set. A class whose fields are all hidden
        // gives an empty array.
        Object[] all = BiologicalData.getDummyData(dataClass).getAllFields();
        ArrayList list = new ArrayList();
        for (int i = 0; i < all.length; i++) {
            if (!((BiologicalField) all[i]).isHidden()) list.add(all[i]);
        }
        return (BiologicalField[]) list.toArray(new BiologicalField[list.size()]);
    }

    /**
     * Adds a column for every link definition of the data class not shown yet.
     */
    void addAllLinks() {
        // Every link column added this way uses the DEFAULT_SUMMARY GUI component definition.
        addLinkColumns(BiologicalData.getDummyData(_dataClass).getLinkableDefinitions(), BiologicalGUIComponentDefinition.DEFAULT_SUMMARY);
    }

    /**
     * Adds the columns not shown yet; their links are then made for every row, off the event
     * thread, through the data's transport.
     */
    private void addLinkColumns(BiologicalLinkDefinition[] defs, BiologicalGUIComponentDefinition gui) {
        final ArrayList added = new ArrayList();
        for (int i = 0; i < defs.length; i++) {
            // The cast requires each definition's column to be a BiologicalSetColumn. The GUI
            // definition is set before addColumn, so a column that is shown already carries it.
            TableColumn column = defs[i].createColumn(_dataClass);
            ((BiologicalSetColumn) column).setGUIComponentDefinition(gui);
            // Only definitions whose column was newly added are linked below; definitions already
            // shown are not linked again.
            if (addColumn(column)) added.add(defs[i]);
        }
        // When every column was already present, no thread is started.
        if (added.isEmpty()) return;
        fill(new Step() {
            public void run(BiologicalData data) {
                // Each row links every added definition in turn: three rows and two definitions
                // give six link calls and three repaints.
                for (int i = 0; i < added.size(); i++) data.link((BiologicalLinkDefinition) added.get(i));
            }
        });
    }

    void addPathColumn(final BiologicalPath path) {
        if (path == null || !addColumn(new BiologicalPathColumn(path, _dataClass))) return;
        fill(new Step() {
            public void run(BiologicalData data) {
                // The returned list is not used; the call is made for its effect on the row before
                // the repaint that follows.
                data.getInteractionDataList(path);
            }
        });
    }

    /**
     * Adds the column unless a column of the same definition is shown; false if it was not added.
     */
    private boolean addColumn(TableColumn column) {
        Enumeration e = _table.getColumnModel().getColumns();
        while (e.hasMoreElements()) {
            // Columns are matched by identifier equality, not by object identity, so an equal
            // column built afresh counts as already shown.
            if (((TableColumn) e.nextElement()).getIdentifier().equals(column.getIdentifier())) return false;
        }
        _table.addColumn(column);
        return true;
    }

    private interface Step {
        void run(BiologicalData data);
    }

    /**
     * Runs the step for every row datum on a low-priority thread and repaints the table after each.
     */
    private void fill(final Step step) {
        // The row array is taken on the calling thread before the worker starts; the pass visits
        // just these rows.
        final Object[] rows = ((BiologicalDataSet) _table.getModel()).toArray();
        Thread t = new Thread() {
            public void run() {
                // A RuntimeException from any row stops the whole pass; it is reported through
                // ApplicationResources, and later rows are not filled.
                try {
                    for (int i = 0; i < rows.length; i++) {
                        step.run((BiologicalData) rows[i]);
                        // The steps run off the event thread, while each repaint is posted back to
                        // it with invokeLater.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() { _table.repaint(); }
                        });
                    }
                } catch (RuntimeException x) {
                    ApplicationResources.reportError(x);
                }
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
}
