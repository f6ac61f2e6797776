/*
 * Builds the full comparison view, with two library lists stacked on the left and the Venn diagram
 * panel on the right. The constructors differ only in where the two library sets come from: new
 * empty sets, the libraries of a LibraryComparison split by axis, or sets passed in. initGUI then
 * wires the same two sets into the name fields, the list viewers and the diagram panel. Because of
 * this, edits in a list or a name field reach the diagram through the sets' listeners.
 */
package ca.talralix.discoveryspace.sage;

import ca.talralix.discoveryspace.gui.DataViewerWidget;
import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.discoveryspace.sage.kdom.LibraryComparison;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalLink;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class VennDiagramWidget extends JPanel {

    /**
     * Creates a new instance of VennDiagramWidget
     */
    public VennDiagramWidget() {
        // Both groups start empty; the Library class is looked up once and cached in libraryClass.
        initGUI(
                new BiologicalDataSet((libraryClass == null) ? (libraryClass = classForName("ca.talralix.discoveryspace.sage.kdom.Library")) : libraryClass),
                new BiologicalDataSet((libraryClass == null) ? (libraryClass = classForName("ca.talralix.discoveryspace.sage.kdom.Library")) : libraryClass));
    }

    /**
     * Creates a new instance of VennDiagramWidget
     */
    public VennDiagramWidget(LibraryComparison libComp) {
        final BiologicalDataSet libs1 = new BiologicalDataSet((libraryClass == null) ? (libraryClass = classForName("ca.talralix.discoveryspace.sage.kdom.Library")) : libraryClass);
        final BiologicalDataSet libs2 = new BiologicalDataSet((libraryClass == null) ? (libraryClass = classForName("ca.talralix.discoveryspace.sage.kdom.Library")) : libraryClass);

        // Each library link whose axis property reads "x" goes to group 1, and every other axis
        // value goes to group 2.
        for (Iterator libLinks = libComp.getInteractions(LibraryComparison.LINK_LIBRARY); libLinks.hasNext();) {
            BiologicalLink libLink = (BiologicalLink) libLinks.next();
            Library lib = (Library) libLink.getData(libComp);
            if (libLink.getProperty(LibraryComparison.LibraryLink.FIELD_AXIS).toString().equals("x")) {
                libs1.add(lib);
            } else {
                libs2.add(lib);
            }
        }

        initGUI(libs1, libs2);
    }

    public VennDiagramWidget(BiologicalDataSet libs1, BiologicalDataSet libs2) {
        initGUI(libs1, libs2);
    }

    private void initGUI(final BiologicalDataSet libs1, final BiologicalDataSet libs2) {
        // The name fields are made first because their constructors store the group names on the
        // sets, which the panel's constructor then reads for its labels.
        final NameField nameFieldGroup1 = new NameField("Group A", libs1);
        final NameField nameFieldGroup2 = new NameField("Group B", libs2);

        final VennDiagramPanel vennDiagramPanel = new VennDiagramPanel(libs1, libs2);

        final DataViewerWidget libraries1 = new DataViewerWidget(libs1, true);
        // Glue pushes each name field to the right end of its viewer's toolbar.
        libraries1.getToolBar().add(Box.createHorizontalGlue());
        libraries1.getToolBar().add(nameFieldGroup1);

        final DataViewerWidget libraries2 = new DataViewerWidget(libs2, true);
        libraries2.getToolBar().add(Box.createHorizontalGlue());
        libraries2.getToolBar().add(nameFieldGroup2);

        JSplitPane jSplitPane_libs = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        jSplitPane_libs.setTopComponent(libraries1);
        jSplitPane_libs.setBottomComponent(libraries2);
        jSplitPane_libs.setOneTouchExpandable(true);
        jSplitPane_libs.setDividerSize(10);
        // Each library list gets half of the left side and takes half of any resize.
        jSplitPane_libs.setDividerLocation((double) 0.5);
        jSplitPane_libs.setResizeWeight(0.5);

        JSplitPane jSplitPane_all = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        jSplitPane_all.setLeftComponent(jSplitPane_libs);
        jSplitPane_all.setRightComponent(vennDiagramPanel);
        jSplitPane_all.setOneTouchExpandable(true);
        jSplitPane_all.setDividerSize(10);
        // The library lists take 30% of the width at first and 30% of any later resize; the
        // diagram gets the rest.
        jSplitPane_all.setDividerLocation((double) 0.3);
        jSplitPane_all.setResizeWeight(0.3);

        this.setLayout(new GridLayout());
        this.add(jSplitPane_all);
    }

    /**
     * Text field that edits a group's display name and writes each edit back to its set under
     * LIB_GROUP_NAME.
     */
    static class NameField extends JTextField {

        public NameField(final String text, final BiologicalDataSet libs) {
            // Seeds the set's name before any edit, so the label is right from the start.
            libs.setProperty(VennDiagramPanel.LIB_GROUP_NAME, text);
            setText(text);
            setColumns(7);

            getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    update();
                }

                public void removeUpdate(DocumentEvent e) {
                    update();
                }

                public void changedUpdate(DocumentEvent e) {
                    update();
                }

                private void update() {
                    // This is deferred so the group name is set outside the document notification.
                    // The resulting table event is not a DELETE, so the panel only refreshes its
                    // labels.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            libs.setProperty(VennDiagramPanel.LIB_GROUP_NAME, NameField.this.getText());
                            libs.fireTableDataChanged();
                        }
                    });
                }
            });
        }

        /**
         * Minimum and maximum are pinned to the preferred size, 7 columns wide, so toolbar glue
         * can neither stretch nor squash the field.
         */
        public Dimension getMinimumSize() {
            return super.getPreferredSize();
        }

        public Dimension getMaximumSize() {
            return super.getPreferredSize();
        }
    }

    /**
     * Opens the widget with two empty groups in a 500 by 500 window that exits the program when
     * closed.
     */
    public static void main(String[] args) {
        final VennDiagramWidget vennDiagramWidget = new VennDiagramWidget();

        final JFrame f = new JFrame();
        f.getContentPane().add(vennDiagramWidget);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setLocation(100, 100);
        f.setSize(500, 500);
        f.show();
    }

    static Class libraryClass;

    /**
     * Loads a class by name; a missing class surfaces as NoClassDefFoundError with the original
     * exception as its cause.
     */
    static Class classForName(String paramString) {
        try {
            return Class.forName(paramString);
        } catch (ClassNotFoundException localClassNotFoundException) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(localClassNotFoundException);
        }
    }
}
