/*
 * Imports ScreensProbe keys from small temporary files through ImporterWidget. One test switches a
 * row off and calls startImport directly. The other clicks the Import button and waits for the
 * progress dialog to close. An ImportListener reports completion through a CountDownLatch, and the
 * test thread waits up to ten seconds for importDone. The two find helpers search the component
 * tree depth first and are also used by other GUI tests.
 */
package ca.talralix.discoveryspace.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImporterWidgetTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The comment line and a row clicked off in the row header are not imported. */
    @Test
    public void importsTheEnabledRowsOfATabDelimitedFile() throws Exception {
        ScreensTransport.register();
        File file = folder.newFile("probes.txt");
        FileWriter out = new FileWriter(file);
        // A "#" comment line, then three rows with the key in column 1 and a label after a tab.
        out.write("# probes exported\nI1\tfirst\nI2\tsecond\nI3\tthird\n");
        out.close();

        // The key is in column 1, cells are tab-separated and "#" starts comment lines.
        ImporterWidget importer = new ImporterWidget(file, ScreensProbe.class, 1, '\t', "#");
        InputTable table = (InputTable) find(importer, InputTable.class);
        assertEquals("Name", table.getColumnName(0));
        // Row 2 is the I2 row, which is why only I1 and I3 are expected.
        table.getInputTableModel().toggleRow(2);

        final BiologicalDataSet[] imported = new BiologicalDataSet[1];
        final CountDownLatch done = new CountDownLatch(1);
        importer.startImport(new ImporterWidget.ImportListener() {
            public void importDone(BiologicalDataSet set) {
                imported[0] = set;
                done.countDown();
            }
            public void importCancelled() {}
        });
        // await returns false on timeout, so a stuck import fails the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertEquals(ScreensProbe.class, imported[0].getDataClass());
        // Compared as sets, so the order of the imported rows does not matter.
        assertEquals(new HashSet(Arrays.asList(new Object[] {
            BiologicalData.instance(ScreensProbe.class, "I1"), BiologicalData.instance(ScreensProbe.class, "I3")})),
            new HashSet(imported[0]));
    }

    /**
     * The Import button imports the chosen column (2, comma-separated, "//" comments) and its
     * progress dialog closes when the import is done.
     */
    @Test
    public void importButtonImportsTheChosenColumnAndClosesItsProgressDialog() throws Exception {
        ScreensTransport.register();
        File file = folder.newFile("probes.csv");
        FileWriter out = new FileWriter(file);
        out.write("// probes exported\nx,C1\ny,C2\n");
        out.close();

        // The key is in column 2, cells are comma-separated and "//" starts comment lines.
        ImporterWidget importer = new ImporterWidget(file, ScreensProbe.class, 2, ',', "//");
        InputTable table = (InputTable) find(importer, InputTable.class);
        // The column with no field is headed by its number. The key column takes the field's name.
        assertEquals("1", table.getColumnName(0));
        assertEquals("Name", table.getColumnName(1));

        final BiologicalDataSet[] imported = new BiologicalDataSet[1];
        final CountDownLatch done = new CountDownLatch(1);
        importer.addImportListener(new ImporterWidget.ImportListener() {
            public void importDone(BiologicalDataSet set) {
                imported[0] = set;
                done.countDown();
            }
            public void importCancelled() {}
        });
        // The button is found by its text anywhere in the importer's component tree.
        final JButton button = (JButton) find(importer, "Import");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(new HashSet(Arrays.asList(new Object[] {
            BiologicalData.instance(ScreensProbe.class, "C1"), BiologicalData.instance(ScreensProbe.class, "C2")})),
            new HashSet(imported[0]));
        // the dialog is hidden by a listener called after the one above
        boolean shown = true;
        // Polls up to 100 times at 50 ms (about 5 s). On each pass shown is reset, then ORed over
        // every JDialog titled "Import Progress", so it stays true while any of them is visible.
        for (int n = 0; n < 100 && shown; n++) {
            Thread.sleep(50);
            shown = false;
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                if (windows[i] instanceof JDialog && "Import Progress".equals(((JDialog) windows[i]).getTitle()))
                    shown |= windows[i].isVisible();
            }
        }
        assertFalse(shown);
        // the dialog's listener went with it; the test's own stays
        assertEquals(1, importer.getImportListeners().length);
    }

    /**
     * Depth first, in component order. A container is checked before its children, and null is
     * returned if no button has that text.
     */
    static Component find(Container c, String buttonText) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            if (child instanceof JButton && buttonText.equals(((JButton) child).getText())) return child;
            if (child instanceof Container) {
                Component found = find((Container) child, buttonText);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns the first component of the given type in depth-first order, or null. A matching
     * container is returned before its children are searched.
     */
    static Component find(Container c, Class type) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            if (type.isInstance(child)) return child;
            if (child instanceof Container) {
                Component found = find((Container) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
