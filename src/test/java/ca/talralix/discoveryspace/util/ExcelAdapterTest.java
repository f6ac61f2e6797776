package ca.talralix.discoveryspace.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;

import javax.swing.JTable;

import org.junit.Test;

public class ExcelAdapterTest {

    private static void run(ExcelAdapter a, JTable t, String command) {
        a.actionPerformed(new ActionEvent(t, 0, command));
    }

    /**
     * Copy puts the selected rows on the clipboard as tab-separated lines; Paste writes them back
     * from the first selected row on; Cut empties the cells it copied.
     */
    @Test
    public void copyCutAndPasteThroughTheClipboard() throws Exception {
        JTable t = new JTable(new Object[][] { { "a", "1" }, { "b", "2" }, { null, null }, { null, null } },
                              new Object[] { "Name", "Count" });
        ExcelAdapter a = new ExcelAdapter(t);

        t.setRowSelectionInterval(0, 1);
        run(a, t, "Copy");
        assertEquals("a\t1\nb\t2\n",
                     Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        t.setRowSelectionInterval(2, 2);
        run(a, t, "Paste");
        assertEquals("a", t.getValueAt(2, 0));
        assertEquals("2", t.getValueAt(3, 1));

        t.setRowSelectionInterval(0, 0);
        run(a, t, "Cut");
        assertNull(t.getValueAt(0, 0));
        assertEquals("a\t1\n",
                     Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }
}
