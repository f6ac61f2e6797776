/*
 * Builds a small Gene and Protein model on TestData and shows two genes with a link column in a
 * KDOMTable in a visible frame. The test checks the rendered cells, sorting by header clicks, and
 * a dropped set merged through the drop menu. gene makes each gene with a length and an optional
 * protein link, and text reads what the renderer shows. clickHeader and drop stand in for user
 * input. Table work runs on the event thread, and the finally block clears any open popup and
 * disposes of the frame. drop is public and used by other tests.
 */
package ca.talralix.discoveryspace.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDragAndDrop;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalLink;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.TestData;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.Test;

/**
 * A KDOMTable over a set of small test data: field and link columns, sorting by a header click,
 * and a dropped set combined into the table's set through the drop menu.
 */
public class KDOMTableTest {

    /** Test data: a name (the key); the class-level answers are those of the framework's test data. */
    public abstract static class Named extends TestData {
        /**
         * Inherited by Gene and Protein. For genes it gives the Name column, which the table shows
         * first.
         */
        public static final BiologicalField FIELD_NAME =
            BiologicalField.createField(true, "Name", String.class, "Name", true);

        public Named() {
        }

        public Named(Object key) throws BiologicalDuplicateException {
            super(key);
        }
    }

    public static class Gene extends Named {
        public static final BiologicalField FIELD_LENGTH =
            BiologicalField.createField("Length", Integer.class, "Gene length", true);
        /**
         * The link uses RelatedLink and targets Protein, named in binary form with $.
         */
        public static final BiologicalLinkDefinition LINK_PROTEIN = BiologicalLinkDefinition.createDefinition(
            "ca.talralix.kdom.RelatedLink", "ca.talralix.discoveryspace.gui.KDOMTableTest$Protein");

        public Gene() {
        }

        public Gene(Object key) throws BiologicalDuplicateException {
            super(key);
        }

        public String identity() {
            return "Test Gene";
        }
    }

    public static class Protein extends Named {
        public Protein() {
        }

        public Protein(Object key) throws BiologicalDuplicateException {
            super(key);
        }

        public String identity() {
            return "Test Protein";
        }
    }

    private static Gene gene(String name, int length, Protein p) {
        // The result is cast to Gene, since instance returns the general data type.
        Gene g = (Gene) BiologicalData.instance(Gene.class, name);
        g.setProperty(Gene.FIELD_LENGTH, Integer.valueOf(length));
        // A gene without a protein gets no link but is still marked complete, so gC's link cell
        // later renders as an empty string.
        if (p != null)
            BiologicalLink.instance(Gene.LINK_PROTEIN, g, p);
        g.markLinkAsComplete(Gene.LINK_PROTEIN);
        return g;
    }

    private static String text(KDOMTable t, int row, int column) {
        // prepareRenderer returns the renderer set up for that cell, so its text is what the user
        // sees. The cast expects a JLabel renderer.
        Component c = t.prepareRenderer(t.getCellRenderer(row, column), row, column);
        return ((JLabel) c).getText();
    }

    private static void clickHeader(JTableHeader h, int column) {
        Rectangle r = h.getHeaderRect(column);
        // One left click at the centre of the column's header rectangle.
        h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                                       r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
    }

    /** Drops the transferable on the drop target at the point, as a user's copy drop would. */
    public static void drop(DropTarget dt, Point p, final Transferable tr) {
        // The event is subclassed so a drop works with no real drag session behind it. The
        // transferable and its flavor list come from tr, and accept, reject and complete do
        // nothing.
        dt.drop(new DropTargetDropEvent(dt.getDropTargetContext(), p,
                                        DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE) {
            public Transferable getTransferable() {
                return tr;
            }

            public List getCurrentDataFlavorsAsList() {
                return Arrays.asList(tr.getTransferDataFlavors());
            }

            public void acceptDrop(int action) {
            }

            public void rejectDrop() {
            }

            public void dropComplete(boolean success) {
            }
        });
    }

    @Test
    public void tableShowsSortsAndCombinesADroppedSet() throws Exception {
        final Protein p1 = (Protein) BiologicalData.instance(Protein.class, "P1");
        final Protein p2 = (Protein) BiologicalData.instance(Protein.class, "P2");
        // a links to P2 and b to P1, so sorting on the link column puts b before a.
        final Gene a = gene("gA", 300, p2);
        final Gene b = gene("gB", 100, p1);
        final Gene c = gene("gC", 200, null);

        final BiologicalDataSet set = new BiologicalDataSet(Gene.class);
        set.add(a);
        set.add(b);
        // The link column is added to the set before the table is built, giving three columns: two
        // fields, then the link.
        set.addColumn(Gene.LINK_PROTEIN.createColumn(Gene.class));

        final KDOMTable[] table = new KDOMTable[1];
        final JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                table[0] = new KDOMTable(set);
                frame[0] = new JFrame();
                frame[0].getContentPane().add(new JScrollPane(table[0]));
                frame[0].setSize(500, 300);
                frame[0].setVisible(true);
            }
        });
        final KDOMTable t = table[0];
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // columns: the two displayed fields, then the link
                    assertEquals(3, t.getColumnCount());
                    assertEquals("Name", t.getColumnName(0));
                    assertEquals("Length", t.getColumnName(1));
                    assertEquals("gA", text(t, 0, 0));
                    assertEquals("300", text(t, 0, 1));
                    assertEquals("P2", text(t, 0, 2));
                    assertEquals("P1", text(t, 1, 2));

                    // a click on the Length header sorts ascending, a second one descending
                    clickHeader(t.getTableHeader(), 1);
                    // The sort reorders the set itself, not only the view, as set.toArray shows.
                    assertEquals(Arrays.asList(new Object[] {b, a}), Arrays.asList(set.toArray()));
                    assertEquals("100", text(t, 0, 1));
                    clickHeader(t.getTableHeader(), 1);
                    assertEquals(Arrays.asList(new Object[] {a, b}), Arrays.asList(set.toArray()));
                    // the link column sorts by the linked data
                    clickHeader(t.getTableHeader(), 2);
                    // By linked data P1 comes before P2, so b comes before a.
                    assertEquals(Arrays.asList(new Object[] {b, a}), Arrays.asList(set.toArray()));
                }
            });

            // a set {c, a} dropped on the Name column opens the data menu; "Combine All Data"
            final BiologicalDataSet dropped = new BiologicalDataSet(new BiologicalData[] {c, a}, false);
            // The transferable wraps the dropped set as a drag from another window would.
            final Transferable tr = new BiologicalDragAndDrop.BiologicalTransferable(dropped);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    Rectangle cell = t.getCellRect(0, 0, true);
                    // Dropped 5 px inside cell (0,0), the Name column of the first row.
                    drop(t.getDropTarget(), new Point(cell.x + 5, cell.y + 5), tr);
                    // The popup opened by the drop is the first element of the selected menu path,
                    // so it must be open by the time drop returns.
                    MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
                    assertTrue(path.length > 0 && path[0] instanceof JPopupMenu);
                    JMenuItem combine = null;
                    Component[] items = ((JPopupMenu) path[0]).getComponents();
                    for (int i = 0; i < items.length; i++) {
                        if (items[i] instanceof JMenuItem && "Combine All Data".equals(((JMenuItem) items[i]).getText()))
                            combine = (JMenuItem) items[i];
                    }
                    assertNotNull(combine);
                    combine.doClick();
                }
            });
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // a, already in the set, is not added again. c is appended after the current
                    // order b, a.
                    assertEquals(Arrays.asList(new Object[] {b, a, c}), Arrays.asList(set.toArray()));
                    assertEquals(3, t.getRowCount());
                    assertEquals("gC", text(t, 2, 0));
                    // c has no protein, so its link cell is empty.
                    assertEquals("", text(t, 2, 2));
                }
            });
        } finally {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Closes the drop popup before the frame goes, so no selected menu path is
                    // left for later tests.
                    MenuSelectionManager.defaultManager().clearSelectedPath();
                    frame[0].dispose();
                }
            });
        }
    }
}
