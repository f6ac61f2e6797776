/*
 * Shows how the tags of two groups of libraries overlap, as a Venn diagram with a table of figures
 * below it. Each group is a BiologicalDataSet of Library objects, and listeners on both sets
 * recompute the two tag sets whenever libraries are added, removed or changed, but refresh only
 * the group labels on other table events. updateVennDiagram links each library to its tags, fills
 * the shared fields _tagSet1 and _tagSet2, and passes both sizes and the size of their
 * intersection to the diagram. Those same sets are read again when a region of the diagram is
 * dragged out, which yields a new data set of the tags in that region. A toolbar button saves the
 * diagram, the table or both as a JPEG.
 */
package ca.talralix.discoveryspace.sage;

import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.discoveryspace.sage.venntable.ToolbarButton;
import ca.talralix.gui.SwingWorker;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDragAndDrop;
import ca.talralix.util.ComponentCapture;
import ca.talralix.util.ExceptionViewer;
import ca.talralix.util.FileChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;

class VennDiagramPanel extends JPanel {

    /**
     * Property key under which each library set stores its display name; it is read here for the
     * diagram labels and written by the group name fields.
     */
    public final static String LIB_GROUP_NAME = "libGroupName";

    private final VennDiagram _vennDiagram = new VennDiagram();
    private final BiologicalDataSet _libs1;
    private final BiologicalDataSet _libs2;
    private final JTable _jTable;
    /**
     * Union of the tags of every library in group 1. Being a set, a tag shared by several
     * libraries of the group counts once. It is rebuilt by updateVennDiagram and read by drag
     * transfers.
     */
    private final Set _tagSet1 = new HashSet();
    private final Set _tagSet2 = new HashSet();

    /**
     * Creates a new instance of VennDiagramPanel
     */
    public VennDiagramPanel(BiologicalDataSet libs1, BiologicalDataSet libs2) {
        _libs1 = libs1;
        _libs2 = libs2;

        // Deletions change the tag counts, so they trigger a full recount; any other table event,
        // such as a group rename, only needs the labels refreshed.
        TableModelListener tableModelListener =
                new TableModelListener() {
            public void tableChanged(final TableModelEvent e) {
                if (e.getType() == TableModelEvent.DELETE) {
                    updateVennDiagram();
                } else {
                    updateVennDiagramNames();
                }
            }
        };
        _libs1.addTableModelListener(tableModelListener);
        _libs2.addTableModelListener(tableModelListener);

        // Any change to which libraries a set holds recounts the tags.
        ListDataListener listDataListener =
                new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                updateVennDiagram();
            }

            public void intervalRemoved(ListDataEvent e) {
                updateVennDiagram();
            }

            public void contentsChanged(ListDataEvent e) {
                updateVennDiagram();
            }
        };
        _libs1.addListDataListener(listDataListener);
        _libs2.addListDataListener(listDataListener);

        // Labels start from the group names already stored on the sets.
        updateVennDiagramNames();

        _vennDiagram.setBackground(Color.WHITE);
        // Dragging from the diagram goes through DragSource below, which exports the tags of the
        // region under the drag origin.
        BiologicalDragAndDrop.makeComponentDraggable(
                _vennDiagram, new DragSource());

        // The table is backed by the diagram's own info model rather than a separate one.
        _jTable = new JTable(_vennDiagram.getVennInfoTableModel());
        _jTable.setBackground(_vennDiagram.getBackground());
        _jTable.setCellSelectionEnabled(true);
        _jTable.getColumnModel().setColumnMargin(5);
        TableColumnModel columnModel = _jTable.getColumnModel();
        // The first column gets 90 pixels and every other column gets 70.
        columnModel.getColumn(0).setPreferredWidth(90);
        for (int i = 1; i < columnModel.getColumnCount(); i++) {
            columnModel.getColumn(i).setPreferredWidth(70);
        }

        final JPanel jPanel = new JPanel();
        jPanel.setBackground(_vennDiagram.getBackground());
        jPanel.setLayout(new GridBagLayout());
        // Row 0: the diagram takes all spare width and height (weights 1.0, fill BOTH).
        jPanel.add(_vennDiagram,
                new GridBagConstraints(
                0, 0,
                1, 1,
                1.0, 1.0,
                GridBagConstraints.SOUTH,
                GridBagConstraints.BOTH,
                new Insets(9, 9, 9, 9),
                0, 0));
        // Row 1: the table keeps its preferred size (weighty 0, fill NONE) and sits at the top of
        // its cell, under the diagram.
        jPanel.add(_jTable,
                new GridBagConstraints(
                0, 1,
                1, 1,
                1.0, 0.0,
                GridBagConstraints.NORTH,
                GridBagConstraints.NONE,
                new Insets(9, 9, 9, 9),
                0, 0));

        // Clicking on empty panel space or on the diagram clears any table cell selection and
        // moves focus to the panel.
        MouseListener clearSelection = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                _jTable.clearSelection();
                jPanel.grabFocus();
            }
        };
        jPanel.addMouseListener(clearSelection);
        _vennDiagram.addMouseListener(clearSelection);

        // Initial counts are computed once the listeners are in place and the diagram exists.
        updateVennDiagram();

        setLayout(new BorderLayout());
        add(createToolBar(), BorderLayout.NORTH);
        add(new JScrollPane(jPanel), BorderLayout.CENTER);
    }

    final void updateVennDiagramNames() {
        _vennDiagram.setName1((String) _libs1.getProperty(LIB_GROUP_NAME));
        _vennDiagram.setName2((String) _libs2.getProperty(LIB_GROUP_NAME));
    }

    /**
     * Rebuilds both tag sets from scratch and pushes three counts to the diagram. Example: group 1
     * tags {a, b, c} and group 2 tags {b, c, d} give counts 3 and 3, with 2 in common. Clearing
     * first matters, because otherwise tags from libraries since removed would stay counted.
     */
    final void updateVennDiagram() {
        // Calculate for set 1.
        _tagSet1.clear();
        final int n = _libs1.getSize();
        for (int i = 0; i < n; i++) {
            // Link the tags onto the library.
            Library lib = loadLibrary((Library) _libs1.getElementAt(i));

            // Collect the list of tags.
            _tagSet1.addAll(lib.getInteractionDataList(Library.LINK_TAG));
        }

        // Calculate for set 2.
        _tagSet2.clear();
        final int n1 = _libs2.getSize();
        for (int i = 0; i < n1; i++) {
            // Link the tags onto the library.
            Library lib = loadLibrary((Library) _libs2.getElementAt(i));

            // Collect list of tags.
            _tagSet2.addAll(lib.getInteractionDataList(Library.LINK_TAG));
        }

        final int tagSeqCount1 = _tagSet1.size();
        final int tagSeqCount2 = _tagSet2.size();

        // The intersection is taken on a copy so _tagSet1 itself stays whole for later drags.
        final Set tags = new HashSet(_tagSet1);
        tags.retainAll(_tagSet2);
        final int tagSeqsInCommon = tags.size();

        _vennDiagram.setValues(tagSeqCount1, tagSeqCount2, tagSeqsInCommon);
    }

    /**
     * Links a library to its tags so that getInteractionDataList(LINK_TAG) can return them; a null
     * library is handed back as null. Because it is synchronized on the panel, no two calls
     * through this method link at once.
     */
    private synchronized Library loadLibrary(Library lib) {
        if (lib == null) {
            return null;
        }

        lib.link(Library.LINK_TAG);

        return lib;
    }

    /**
     * Builds a toolbar with one capture button. On each click it asks for a JPEG file and for the
     * part to capture, then saves that component's image.
     */
    private JToolBar createToolBar() {
        final JButton jButtonCapture = new ToolbarButton("toolbarButtonGraphics/media/Movie16.gif");
        jButtonCapture.setToolTipText("Capture Graph To Image");
        jButtonCapture.addActionListener(
                new ActionListener() {
            // Set by the radio button actions to the component to capture. It lives as long as the
            // listener but is reset to the whole panel on every click.
            Component __toBeCaptured = null;

            public void actionPerformed(ActionEvent e) {
                JRadioButton jRadioButtonVenn = new JRadioButton(
                        new AbstractAction("Venn Diagram") {
                    public void actionPerformed(ActionEvent e) {
                        __toBeCaptured = VennDiagramPanel.this._vennDiagram;
                    }
                });

                JRadioButton jRadioButtonTable = new JRadioButton(
                        new AbstractAction("Information Table") {
                    public void actionPerformed(ActionEvent e) {
                        __toBeCaptured = VennDiagramPanel.this._jTable;
                    }
                });

                JRadioButton jRadioButtonBoth = new JRadioButton(
                        new AbstractAction("Both") {
                    public void actionPerformed(ActionEvent e) {
                        __toBeCaptured = VennDiagramPanel.this;
                    }
                });
                // Preselects Both and, by running its action, sets the capture target to this
                // whole panel, so a user who picks nothing captures diagram and table together.
                jRadioButtonBoth.doClick();

                ButtonGroup accessoryButtonGroup = new ButtonGroup();
                accessoryButtonGroup.add(jRadioButtonVenn);
                accessoryButtonGroup.add(jRadioButtonTable);
                accessoryButtonGroup.add(jRadioButtonBoth);

                Box accessory = Box.createVerticalBox();
                accessory.add(jRadioButtonVenn);
                accessory.add(jRadioButtonTable);
                accessory.add(jRadioButtonBoth);

                // The radio buttons ride along as the chooser's accessory, so the choice is made
                // inside the save dialog. A null file means the dialog was cancelled, and nothing
                // is saved.
                File file = FileChooser.getFileForSaving(VennDiagramPanel.this, "jpg", "JPEG Image", null, accessory);
                if (file == null) {
                    return;
                }

                try {
                    ComponentCapture.saveComponentImage(file, __toBeCaptured);
                } catch (IOException ex) {
                    // A failed write is reported in an error dialog instead of leaving the event
                    // handler as an exception.
                    ExceptionViewer.showErrorDialog(ex, VennDiagramPanel.this);
                }
            }
        });

        JToolBar jToolBar = new JToolBar();
        jToolBar.setFloatable(false);
        jToolBar.addSeparator();
        jToolBar.add(jButtonCapture);

        return jToolBar;
    }

    /**
     * Every drag callback is a no-op; only the allowed actions and the transfer object matter.
     */
    private class DragSource implements BiologicalDragAndDrop.BiologicalDragSource {

        public void dragEnter(DragSourceDragEvent dsde) {
        }

        public void dragOver(DragSourceDragEvent dsde) {
        }

        public void dropActionChanged(DragSourceDragEvent dsde) {
        }

        public void dragExit(DragSourceEvent dse) {
        }

        public void dragDropEnd(DragSourceDropEvent dsde) {
        }

        public int getValidDragActions() {
            return DnDConstants.ACTION_COPY_OR_MOVE;
        }

        public BiologicalDragAndDrop.BiologicalTransferable getTransferObject(final DragGestureEvent e) {
            // The exported set holds Tag objects; the class is looked up once and cached in
            // tagClass.
            final BiologicalDataSet bioDataSet = new BiologicalDataSet((tagClass == null) ? (tagClass = classForName("ca.talralix.discoveryspace.sage.kdom.Tag")) : tagClass, false);
            // The subset code says which region lies under the drag start.
            final int subset = _vennDiagram.getSubsetAtPoint(e.getDragOrigin());

            // The dragged data set is filled in the background once the tags are collected.
            SwingWorker worker =
                    new SwingWorker() {
                public Object construct() {
                    // Capacity starts at the larger set size. Example with {a, b, c} and {b, c,
                    // d}: code 1 yields {a}, 4 yields {b, c}, 6 yields {b, c, d} and 7 yields {a,
                    // b, c, d}. Any code not listed leaves the set empty.
                    Set tags = new HashSet(Math.max(_tagSet1.size(), _tagSet2.size()));
                    switch (subset) {
                        case 1:
                            // Only in group 1.
                            tags.addAll(_tagSet1);
                            tags.removeAll(_tagSet2);
                            break;
                        case 2:
                            // Only in group 2.
                            tags.addAll(_tagSet2);
                            tags.removeAll(_tagSet1);
                            break;
                        case 4:
                            // In both groups.
                            tags.addAll(_tagSet1);
                            tags.retainAll(_tagSet2);
                            break;
                        case 5:
                            // All of group 1.
                            tags.addAll(_tagSet1);
                            break;
                        case 6:
                            // All of group 2.
                            tags.addAll(_tagSet2);
                            break;
                        case 7:
                            // Either group.
                            tags.addAll(_tagSet1);
                            tags.addAll(_tagSet2);
                            break;
                        default:
                    }

                    return tags;
                }

                public void finished() {
                    Set tags = (Set) get();
                    bioDataSet.addAll(tags);
                }
            };
            worker.start();

            // The transferable wraps the data set before it is filled, and receivers see the tags
            // only once finished adds them.
            return new BiologicalDragAndDrop.BiologicalTransferable(bioDataSet);
        }
    }

    static Class tagClass;

    /**
     * Loads a class by name and turns a missing class into a NoClassDefFoundError that keeps the
     * original exception as its cause.
     */
    static Class classForName(String paramString) {
        try {
            return Class.forName(paramString);
        } catch (ClassNotFoundException localClassNotFoundException) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(localClassNotFoundException);
        }
    }
}
