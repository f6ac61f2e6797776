/*
 * Drives a visible GOWidget the way a user does. A Robot drags four Swiss-Prot entries from a
 * draggable label onto the widget, and the test waits for the imported rows. It then picks a
 * function in the combo box, waits for the term table, and sorts, selects, toggles and copies rows
 * to the system clipboard. The widget's table, labels, combo box and scroll pane are read as
 * fields. Swing work runs on the event thread through invokeAndWait, and the frame is disposed in
 * finally. The test needs a screen and the sample database.
 */
package ca.talralix.discoveryspace.go;

import static org.junit.Assert.assertEquals;

import ca.talralix.discoveryspace.kdom.SWISSPROT;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDragAndDrop;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.event.InputEvent;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The browser as the user meets it: records dragged from another window and dropped on it are
 * imported, a function chosen in its combo box replaces the table, and rows can be selected,
 * sorted and copied.
 */
public class GOWidgetTest {

    /** Hands out the sample Swiss-Prot entries when dragged from, as a data viewer does. */
    static class Source implements BiologicalDragAndDrop.BiologicalDragSource {
        public void dragEnter(DragSourceDragEvent e) {}
        public void dragOver(DragSourceDragEvent e) {}
        public void dropActionChanged(DragSourceDragEvent e) {}
        public void dragExit(DragSourceEvent e) {}
        public void dragDropEnd(DragSourceDropEvent e) {}
        public int getValidDragActions() {
            return DnDConstants.ACTION_COPY_OR_MOVE;
        }
        /**
         * A new transferable is built for each drag gesture with the same four entries, which is
         * why four rows are expected after the drop.
         */
        public BiologicalDragAndDrop.BiologicalTransferable getTransferObject(DragGestureEvent e) {
            return new BiologicalDragAndDrop.BiologicalTransferable(new BiologicalDataSet(new BiologicalData[] {
                BiologicalData.instance(SWISSPROT.class, "P10795"), BiologicalData.instance(SWISSPROT.class, "P04778"),
                BiologicalData.instance(SWISSPROT.class, "P25851"), BiologicalData.instance(SWISSPROT.class, "P52410")}));
        }
    }

    private static JTable table(GOWidget w) {
        return w.table;
    }

    /**
     * Polls every 25 ms, up to 400 times (about 10 s), until the label shows the wanted title and
     * the function box is enabled again. The label is then asserted, so a timeout fails showing
     * the label's actual text.
     */
    private static void waitForRows(final GOWidget w, String label) throws Exception {
        for (int i = 0; i < 400 && !(label.equals(w.currentLabel.getText()) && w.functionBox.isEnabled()); i++) {
            Thread.sleep(25);
        }
        assertEquals(label, w.currentLabel.getText());
        // The empty invokeAndWait returns only after events already queued on the event thread
        // have run, so table updates posted along with the label change are done before the caller
        // reads the table.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    @Test
    public void importsDroppedRecordsAndRunsFunctions() throws Exception {
        final GOWidget[] w = new GOWidget[1];
        final JLabel[] source = new JLabel[1];
        final JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Store and linker share the one sample database. getDatabase turns its checked
                // exception into an unchecked one, since run cannot throw it.
                w[0] = new GOWidget(new GOStore(getDatabase()), new GOLinkerImpl(getDatabase()));
                source[0] = new JLabel("Swiss-Prot entries");
                BiologicalDragAndDrop.makeComponentDraggable(source[0], new Source());
                frame[0] = new JFrame("GO browser test");
                frame[0].getContentPane().add(source[0], BorderLayout.NORTH);
                frame[0].getContentPane().add(w[0], BorderLayout.CENTER);
                frame[0].pack();
                frame[0].setLocation(0, 0);
                frame[0].setVisible(true);
            }
        });
        try {
            GOWidget widget = w[0];
            assertEquals("Drop records on window to start browsing GO", widget.messageLabel.getText());

            // Robot moves the real mouse, so the frame must be shown at (0,0) and left uncovered.
            // waitForIdle lets showing finish before screen positions are read.
            Robot robot = new Robot();
            robot.setAutoDelay(20);
            robot.waitForIdle();
            Point from = source[0].getLocationOnScreen();
            Point to = widget.jScrollPane1.getLocationOnScreen();
            robot.mouseMove(from.x + 20, from.y + 5);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            // The drag goes in 20 steps from 20,5 inside the label to 200,100 inside the scroll
            // pane; step 10, for example, is halfway. The intermediate moves let the drag gesture
            // be recognised, and let the drop target see the pointer over it before the release.
            for (int i = 1; i <= 20; i++) {
                robot.mouseMove(from.x + 20 + (to.x + 200 - from.x - 20) * i / 20, from.y + 5 + (to.y + 100 - from.y - 5) * i / 20);
            }
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);

            waitForRows(widget, "Set of imported records");
            assertEquals(4, table(widget).getRowCount());
            assertEquals("4 records imported. 4 records now in set", widget.messageLabel.getText());
            // All imported rows end up selected, and the function chosen next works on the
            // selected records.
            assertEquals(4, table(widget).getSelectedRowCount());

            // choose a function in the combo box
            final JComboBox box = widget.functionBox;
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Items are compared by their toString text. If none matches, nothing is
                    // selected, and waitForRows then times out.
                    for (int i = 0; i < box.getItemCount(); i++) {
                        if ("Show terms with direct associations".equals(box.getItemAt(i).toString())) {
                            box.setSelectedIndex(i);
                        }
                    }
                }
            });
            waitForRows(widget, "Terms directly associated with the selected records");
            assertEquals(7, table(widget).getRowCount());
            assertEquals("Total %", table(widget).getColumnName(6));

            // sort by name, select the first row, toggle, copy
            final JTable t = table(widget);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // A click 5 px into the header of column 1, the name column, sorts the rows by
                    // name, so "chlorophyll binding" comes before "chloroplast".
                    t.getTableHeader().dispatchEvent(new java.awt.event.MouseEvent(t.getTableHeader(),
                        java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        t.getTableHeader().getHeaderRect(1).x + 5, 5, 1, false));
                    t.setRowSelectionInterval(0, 0);
                    // Toggling inverts the selection: with 1 of 7 rows selected, 6 end up
                    // selected. The copy action then puts those 6 rows on the clipboard.
                    GOWidget.toggleSelection(t);
                    t.getActionMap().get("copy").actionPerformed(null);
                }
            });
            assertEquals("chlorophyll binding", t.getValueAt(0, 1));
            assertEquals("chloroplast", t.getValueAt(1, 1));
            assertEquals(6, t.getSelectedRowCount());
            String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            assertEquals(6, copied.split(System.getProperty("line.separator")).length);
            // Rows are copied as tab-separated cells. Row 0 was deselected by the toggle, so the
            // first copied line is row 1, chloroplast.
            assertEquals("GO:0009507\tchloroplast\tcellular_component\t3\t75.0\t75.0", copied.split(System.getProperty("line.separator"))[0]);
        }
        finally {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    frame[0].dispose();
                }
            });
        }
    }

    /**
     * Called inside event-thread Runnables, which cannot throw checked exceptions, so any failure
     * is rethrown unchecked.
     */
    private static ca.talralix.database.Database getDatabase() {
        try {
            return SampleDatabase.get();
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
