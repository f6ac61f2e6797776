/*
 * Drives the tag expression viewer by handing its tables' drop targets drop events that carry a
 * Transferable directly, with no drag session. The test sets up the SAGE schema, transport,
 * project and a plug-in manager first. It then loads two libraries from tag files, drops them,
 * then drops a tag. It paints the results table until the lookup thread has filled in both counts.
 * Last, it checks that the viewer's lookup thread survives a move of its internal frame to another
 * desktop and ends once the frame is closed.
 */
package ca.talralix.discoveryspace.sage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.talralix.discoveryspace.ApplicationPreferences;
import ca.talralix.discoveryspace.ApplicationProject;
import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.discoveryspace.DISCOVERYspace;
import ca.talralix.discoveryspace.PluginManager;
import ca.talralix.discoveryspace.gui.DataViewerWidget;
import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.discoveryspace.sage.kdom.ShortTag;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDragAndDrop.BiologicalTransferable;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The tag expression viewer as a user fills it: a set of two libraries dropped on its library
 * table, then a tag dropped on its results table, whose cells fill in with each library's count.
 */
public class TagExpressionViewerTest {

    /** A drop of t as the drop target's listener gets it. */
    static class Drop extends DropTargetDropEvent {
        /**
         * The dropped Transferable, returned in place of one from a drag session.
         */
        private final Transferable t;

        /**
         * A copy drop at (1, 1), with copy as both the drop action and the source actions.
         */
        Drop(DropTarget target, Transferable t) {
            super(target.getDropTargetContext(), new Point(1, 1), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY);
            this.t = t;
        }

        public Transferable getTransferable() { return t; }
        public DataFlavor[] getCurrentDataFlavors() { return t.getTransferDataFlavors(); }
        public List getCurrentDataFlavorsAsList() { return Arrays.asList(t.getTransferDataFlavors()); }
        public boolean isDataFlavorSupported(DataFlavor f) { return t.isDataFlavorSupported(f); }
        /**
         * Accepting, rejecting and completing do nothing, since there is no drag operation to
         * report to.
         */
        public void acceptDrop(int action) {}
        public void rejectDrop() {}
        public void dropComplete(boolean success) {}
    }

    /**
     * Reads a private field declared on TagExpressionViewerWidget by reflection.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = TagExpressionViewerWidget.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Writes the tag file and loads it, which also lists the library in SAGE.LIBRARIES.
     */
    private static Library library(SAGE sage, File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return sage.loadLibraryFile(f);
    }

    @Test
    public void droppedLibrariesAndTagShowTheTagCounts() throws Exception {
        // putSchema is private, so the schema is loaded by reflection as at start-up.
        Method putSchema = ApplicationPreferences.class.getDeclaredMethod("putSchema", new Class[] {InputStream.class});
        putSchema.setAccessible(true);
        putSchema.invoke(null, new Object[] {SAGE.class.getResourceAsStream("/SAGE.xml")});
        final SAGE sage = SAGE.instance();
        BiologicalBrain.setNervousSystem(sage.getNervousSystemPluginNervousSystem(), Library.class);
        File project = Files.createTempDirectory("tev-project").toFile();
        ApplicationResources.put(ApplicationResources.APPLICATION_PROJECT, ApplicationProject.instance("tev", "", "", project));
        // the program's plug-in manager, whose class loader the viewer takes its icons from
        Field pm = DISCOVERYspace.class.getDeclaredField("PLUGIN_MANAGER");
        pm.setAccessible(true);
        // A manager is installed only if none is set, so one set earlier in the same JVM is kept.
        if (pm.get(null) == null) pm.set(null, new PluginManager(BiologicalBrain.getBrainClassLoader()));
        File dir = Files.createTempDirectory("tev-files").toFile();
        final Library a = library(sage, dir, "tevA.txt", "ACGTACGTAA\t4\nTTTTTTTTTT\t2\n");
        final Library b = library(sage, dir, "tevB.txt", "ACGTACGTAA\t1\nCCCCCCCCCC\t3\n");

        final TagExpressionViewerWidget[] viewer = new TagExpressionViewerWidget[1];
        // The widget is built on the event thread; the one-element array carries it out of the
        // Runnable.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                viewer[0] = new TagExpressionViewerWidget();
            }
        });
        final JTable libraries = ((DataViewerWidget) field(viewer[0], "widget__libraries")).getTable();
        final JTable results = ((DataViewerWidget) field(viewer[0], "widget__expression")).getTable();
        // The widget's set of libraries chosen for the results table, checked after the drop.
        final BiologicalDataSet chosen = (BiologicalDataSet) field(viewer[0], "_expression_libraries");

        // a set of both libraries (it also offers the flavour of its class) dropped on the library table
        final BiologicalDataSet set = new BiologicalDataSet(Library.class, false);
        set.add(a);
        set.add(b);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The drop target's drop is called directly on the event thread with a Drop
                // carrying the set.
                libraries.getDropTarget().drop(new Drop(libraries.getDropTarget(), new BiologicalTransferable(set)));
            }
        });
        assertTrue(chosen.contains(a));
        assertTrue(chosen.contains(b));

        // one tag dropped on the results table, then its cells painted, which looks the counts up
        final BiologicalData tag = BiologicalData.instance(ShortTag.class, "ACGTACGTAA");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // A single tag dropped on the results table adds a column headed with its
                // sequence.
                results.getDropTarget().drop(new Drop(results.getDropTarget(), new BiologicalTransferable(tag)));
            }
        });
        int column = -1;
        // Searches the columns for the one headed with the tag's sequence; column stays -1 if none
        // matches.
        for (int i = 0; i < results.getColumnCount(); i++)
            if ("ACGTACGTAA".equals(results.getColumnModel().getColumn(i).getHeaderValue()))
                column = i;
        assertTrue(column >= 0);
        final int tagColumn = column;
        Object countA = null;
        Object countB = null;
        // Up to 100 rounds, each painting the table into an offscreen image and then waiting 50
        // ms, until both cells hold Numbers. Math.max keeps the image at least 1 by 1, since
        // BufferedImage rejects a zero size.
        for (int tries = 0; tries < 100 && !(countA instanceof Number && countB instanceof Number); tries++) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    results.setSize(results.getPreferredSize());
                    results.paint(new BufferedImage(Math.max(1, results.getWidth()), Math.max(1, results.getHeight()), BufferedImage.TYPE_INT_RGB).getGraphics());
                }
            });
            Thread.sleep(50);
            // A library's row in the results table is its index in the chosen set.
            countA = results.getValueAt(chosen.indexOf(a), tagColumn);
            countB = results.getValueAt(chosen.indexOf(b), tagColumn);
        }
        // The counts come from the files: 4 in tevA and 1 in tevB.
        assertEquals(4, ((Number) countA).intValue());
        assertEquals(1, ((Number) countB).intValue());

        // its window moved to another desktop keeps the lookups running; closed, it ends them
        Thread worker = (Thread) field(viewer[0], "_queue_thread");
        final JFrame main = new JFrame();
        final JInternalFrame window = new JInternalFrame("Tag Expression Viewer", true, true);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JDesktopPane first = new JDesktopPane();
                JDesktopPane second = new JDesktopPane();
                main.getContentPane().setLayout(new java.awt.GridLayout(1, 2));
                main.getContentPane().add(first);
                main.getContentPane().add(second);
                window.getContentPane().add(viewer[0]);
                first.add(window);
                window.pack();
                window.show();
                main.setSize(600, 300);
                main.setVisible(true);
                // The frame is moved to the second desktop within the same event-thread task that
                // showed it.
                first.remove(window);
                second.add(window);
            }
        });
        // Waits up to 1 s; the thread must still be running after the move.
        worker.join(1000);
        assertTrue(worker.isAlive());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The frame is closable, so the default close action closes it.
                window.doDefaultCloseAction();
                main.dispose();
            }
        });
        // Within 5 s of the close the lookup thread must have ended.
        worker.join(5000);
        assertTrue(!worker.isAlive());
    }
}
