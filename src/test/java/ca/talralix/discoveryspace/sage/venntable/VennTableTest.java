/*
 * Tests the Venn table of a two-library comparison. setUp registers the SAGE schema and nervous
 * system, installs a temporary project, writes two tab-separated tag-count files, loads them as
 * libraries, links their tags and builds the LibraryComparison that both tests share. One test
 * drives LibraryTableModel through a hand-made iterator that blocks partway, to see when rows are
 * counted and what event a replacement fires. The other builds the VennTable, finds its TagPanel,
 * checks the values of each display mode, then clicks Save on the event thread, fills the file
 * chooser and reads back the CSV.
 */
package ca.talralix.discoveryspace.sage.venntable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.talralix.discoveryspace.ApplicationPreferences;
import ca.talralix.discoveryspace.ApplicationProject;
import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.discoveryspace.sage.SAGE;
import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.discoveryspace.sage.kdom.LibraryComparison;
import ca.talralix.expression.sage.Statistics;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Venn table of a comparison of two small libraries, as "Multi-Library Set Manipulations"
 * opens it: its display modes and its CSV file. A holds GAGAGAGAGA 4 and GAGAGAGAGC 1 (5 tags),
 * B holds GAGAGAGAGA 2 and GAGAGAGAGG 6 (8 tags); A, the first column, is the reference.
 */
public class VennTableTest {

    /**
     * Built once in setUp and shared by both tests.
     */
    private static LibraryComparison comparison;
    /**
     * Temporary directory that holds the two tag files and the saved CSV.
     */
    private static File dir;

    @BeforeClass
    public static void setUp() throws Exception {
        Method putSchema = ApplicationPreferences.class.getDeclaredMethod("putSchema", new Class[] {InputStream.class});
        putSchema.setAccessible(true);
        putSchema.invoke(null, new Object[] {SAGE.class.getResourceAsStream("/SAGE.xml")});
        SAGE sage = SAGE.instance();
        BiologicalBrain.setNervousSystem(sage.getNervousSystemPluginNervousSystem(), Library.class);
        // The project is put before any library is loaded, with its own temporary directory.
        ApplicationResources.put(ApplicationResources.APPLICATION_PROJECT,
                ApplicationProject.instance("venn", "", "", Files.createTempDirectory("venn-project").toFile()));
        dir = Files.createTempDirectory("venn-files").toFile();
        // Each line of the file is a tag, a tab, then its count.
        Library a = sage.loadLibraryFile(tagFile("vennA.txt", "GAGAGAGAGA\t4\nGAGAGAGAGC\t1\n"));
        Library b = sage.loadLibraryFile(tagFile("vennB.txt", "GAGAGAGAGA\t2\nGAGAGAGAGG\t6\n"));
        // The tags are linked here, before the comparison is built from the libraries.
        a.link(Library.LINK_TAG);
        b.link(Library.LINK_TAG);
        // Each inner array becomes one column, so a is column 0 (vennA) and b is column 1 (vennB).
        comparison = (LibraryComparison) BiologicalData.instance(LibraryComparison.class, new Library[][] {{a}, {b}});
    }

    private static File tagFile(String name, String text) throws Exception {
        File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /**
     * A pre-order, depth-first walk: a match is added before its own descendants are searched, so
     * get(0) is the first match in tree order.
     */
    private static List find(Container c, Class kind) {
        List found = new ArrayList();
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (kind.isInstance(children[i]))
                found.add(children[i]);
            if (children[i] instanceof Container)
                found.addAll(find((Container) children[i], kind));
        }
        return found;
    }

    private static int row(TagTableModel m, String tag) {
        for (int r = 0; r < m.getRowCount(); r++)
            if (m.getRowName(r).equals(tag))
                return r;
        // A missing tag fails the test with that tag as the message.
        throw new AssertionError(tag);
    }

    private static double value(TagTableModel m, String tag, int col) {
        // Only use this on cells that hold a Double. The reference column in Ratio mode is null,
        // so that cell is read through getValueAt directly.
        return ((Double) m.getValueAt(row(m, tag), col)).doubleValue();
    }

    private static TagTableModel.Mode mode(TagTableModel m, String name) {
        TagTableModel.Mode[] modes = m.getModes();
        for (int i = 0; i < modes.length; i++)
            if (modes[i].getName().equals(name)) {
                // The mode's log setting is switched off, so the expected plain numbers below
                // apply.
                modes[i].setLogMode(false);
                return modes[i];
            }
        throw new AssertionError(name);
    }

    /**
     * The library list counts a library once its row can be read, and libraries that replace the
     * listed ones change the whole table.
     */
    @Test
    public void libraryRowsAreCountedWhenReadableAndAReplacementChangesTheTable() throws Exception {
        final List libs = new ArrayList();
        for (Iterator it = comparison.getInteractionData(LibraryComparison.LINK_LIBRARY); it.hasNext();)
            libs.add(it.next());
        // The latch stalls hasNext once the first library has been handed out. This catches the
        // model after it has taken a library but before it has built that library's row.
        final CountDownLatch release = new CountDownLatch(1);
        LibraryTableModel m = new LibraryTableModel(new Iterator() {
            int next = 0;
            public boolean hasNext() {
                if (next == 1)
                    try { release.await(); } catch (InterruptedException ex) {}
                return next < libs.size();
            }
            public Object next() { return libs.get(next++); }
            public void remove() {}
        }, LibraryPanel.INCLUDE);
        // Polls for up to 5 s (100 × 50 ms) until the model has a selection for the first library,
        // meaning it has taken it.
        for (int wait = 0; m.getSelection((Library) libs.get(0)) == null && wait < 100; wait++)
            Thread.sleep(50);
        assertEquals(0, m.getRowCount()); // the first library is taken, its row not yet built
        // Lets hasNext return so the second library can be read.
        release.countDown();
        for (int wait = 0; m.getRowCount() < 2 && wait < 100; wait++)
            Thread.sleep(50);
        assertEquals(2, m.getRowCount());

        final List events = new ArrayList();
        m.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                events.add(e);
            }
        });
        // Adding library B with false replaces the listed libraries: the row count falls from 2 to
        // 1.
        m.addLibrary((Library) libs.get(1), false);
        for (int wait = 0; events.isEmpty() && wait < 100; wait++)
            Thread.sleep(50);
        assertEquals(1, m.getRowCount());
        TableModelEvent e = (TableModelEvent) events.get(0);
        assertEquals(TableModelEvent.UPDATE, e.getType());
        // A last row of Integer.MAX_VALUE with type UPDATE is Swing's whole-table change event,
        // the one fireTableDataChanged sends.
        assertEquals(Integer.MAX_VALUE, e.getLastRow());
    }

    @Test
    public void modesAndCsvFileGiveTheValuesOfTheTags() throws Exception {
        VennTable venn = new VennTable(comparison);
        final TagPanel panel = (TagPanel) find(venn, TagPanel.class).get(0);
        final TagTableModel m = panel.getTagTableModel();
        // Rows are filled in the background. Polls for up to 10 s until all three distinct tags of
        // A and B are present.
        for (int wait = 0; m.getRowCount() < 3 && wait < 100; wait++)
            Thread.sleep(100);
        assertEquals(3, m.getRowCount());
        assertEquals("vennA", m.getColumnName(0));
        assertEquals("vennB", m.getColumnName(1));

        assertEquals(4, value(m, "GAGAGAGAGA", 0), 0);
        assertEquals(6, value(m, "GAGAGAGAGG", 1), 0);
        // A tag missing from a library shows NaN in Count mode.
        assertTrue(Double.isNaN(value(m, "GAGAGAGAGG", 0)));

        m.setMode(mode(m, "Frequency"));
        // Frequency is count over library total: 4/5 = 0.8 and 6/8 = 0.75.
        assertEquals(0.8, value(m, "GAGAGAGAGA", 0), 1e-12);
        assertEquals(0.75, value(m, "GAGAGAGAGG", 1), 1e-12);

        // B against the reference A: frequency times A's total over A's count (0.5 for none)
        m.setMode(mode(m, "Ratio"));
        // The reference column itself has no ratio.
        assertNull(m.getValueAt(0, 0));
        // Worked example: 2/8 × 5 / 4 = 0.3125.
        assertEquals(0.3125, value(m, "GAGAGAGAGA", 1), 1e-12);
        // Worked example: A has none, so 6/8 × 5 / 0.5 = 7.5.
        assertEquals(7.5, value(m, "GAGAGAGAGG", 1), 1e-12);

        m.setMode(mode(m, "P Value"));
        // The arguments are passed as B's count, A's count, B's total, A's total. For GAGAGAGAGG,
        // A's count is 0.
        assertEquals(Statistics.calculateAlpha(2, 4, 8, 5, Statistics.AUDIC_CLAVERIE), value(m, "GAGAGAGAGA", 1), 1e-12);
        assertEquals(Statistics.calculateAlpha(6, 0, 8, 5, Statistics.AUDIC_CLAVERIE), value(m, "GAGAGAGAGG", 1), 1e-12);

        // Save, with sums and the reference column, through the save dialog
        m.setMode(mode(m, "Count"));
        final JFrame frame = new JFrame();
        frame.getContentPane().add(venn);
        frame.pack();
        final File csv = new File(dir, "venn.csv");
        try {
            // The frame is shown and Save is found by its tooltip and clicked on the event thread.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    frame.setVisible(true);
                    List buttons = find(panel, AbstractButton.class);
                    for (int i = 0; i < buttons.size(); i++)
                        if ("Save".equals(((AbstractButton) buttons.get(i)).getToolTipText()))
                            ((AbstractButton) buttons.get(i)).doClick();
                }
            });
            JFileChooser chooser = null;
            // Polls for up to about 10 s across every showing window for one that contains a
            // JFileChooser.
            for (int wait = 0; chooser == null && wait < 100; wait++) {
                Thread.sleep(100);
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++)
                    if (windows[i].isShowing() && !find(windows[i], JFileChooser.class).isEmpty())
                        chooser = (JFileChooser) find(windows[i], JFileChooser.class).get(0);
            }
            final JFileChooser fc = chooser;
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // The Sums checkbox is looked for in the chooser's accessory if it has one,
                    // and otherwise in the whole chooser.
                    List boxes = find(fc.getAccessory() == null ? fc : (Container) fc.getAccessory(), JCheckBox.class);
                    for (int i = 0; i < boxes.size(); i++)
                        if (((JCheckBox) boxes.get(i)).getText().startsWith("Sums"))
                            ((JCheckBox) boxes.get(i)).setSelected(true);
                    fc.setSelectedFile(csv);
                    // Approves the dialog as the chooser's approve button would.
                    fc.approveSelection();
                }
            });
            // A file over 60 bytes is taken as written past its header. The extra pause lets the
            // last lines land before the file is read.
            for (int wait = 0; !(csv.exists() && csv.length() > 60) && wait < 100; wait++)
                Thread.sleep(100);
            Thread.sleep(300);
        } finally {
            // Disposes the frame even if a wait or a click failed.
            frame.dispose();
        }
        List lines = Files.readAllLines(csv.toPath());
        // The header has two empty cells, then the library names in column order.
        assertEquals(",,vennA,vennB", lines.get(0));
        // The Sum row holds each library's total: 4+1 = 5 and 2+6 = 8.
        assertEquals(",Sum,5,8", lines.get(1));
        // Each tag row is the tag, its total over both libraries (4+2 = 6), then the count in each
        // library, left empty where the tag is absent.
        assertTrue(lines.toString(), lines.contains("GAGAGAGAGA,6,4,2"));
        assertTrue(lines.toString(), lines.contains("GAGAGAGAGC,1,1,"));
        assertTrue(lines.toString(), lines.contains("GAGAGAGAGG,6,,6"));
    }
}
