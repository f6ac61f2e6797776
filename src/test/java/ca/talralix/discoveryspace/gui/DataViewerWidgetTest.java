/*
 * Tests three ways a DataViewerWidget gains a column: the All Links menu item, a path built in
 * LinkPathCreatorWidget, and a display picked in the Link menu. ScreensTransport counts
 * connections and calls made on the event thread. The tests compare those counters before and
 * after, so they can wait for link data and check that it was fetched off the event thread.
 * CountLink and Sample give the third test a link class with a summary definition of its own.
 */
package ca.talralix.discoveryspace.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalPath;
import ca.talralix.kdom.BiologicalPathColumn;
import ca.talralix.kdom.BiologicalSetColumn;
import ca.talralix.kdom.RelatedLink;

import java.awt.Component;
import java.awt.Container;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import org.junit.Test;

public class DataViewerWidgetTest {

    /**
     * Builds a two-row probe set keyed by the two names. The transport is registered before the
     * probes are created.
     */
    private static BiologicalDataSet probes(String a, String b) {
        ScreensTransport.register();
        BiologicalDataSet set = new BiologicalDataSet(ScreensProbe.class);
        set.add(BiologicalData.instance(ScreensProbe.class, a));
        set.add(BiologicalData.instance(ScreensProbe.class, b));
        return set;
    }

    private static TableColumn lastColumn(DataViewerWidget viewer) {
        // A newly added column is appended at the end, so the last column is the one the action
        // just added.
        return viewer.getTable().getColumnModel().getColumn(viewer.getTable().getColumnCount() - 1);
    }

    /** "All Links" adds the link column; the transport makes its links for every row, off the event thread. */
    @Test
    public void allLinksAddsALinkColumnFilledThroughTheTransport() throws Exception {
        BiologicalDataSet set = probes("V1", "V2");
        final DataViewerWidget viewer = new DataViewerWidget(set, true);
        // Both counters are read first because other tests in the same JVM use the same transport.
        // Only the change is checked.
        int before = ScreensTransport.INSTANCE.connections;
        int onEventThread = ScreensTransport.INSTANCE.onEventThread;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                viewer.jMenuItem__allLinks.doClick();
            }
        });
        // One connection per row, so baseline plus 2 for the two probes.
        assertTrue(ScreensTransport.INSTANCE.waitForConnections(before + 2));

        assertSame(ScreensProbe.LINK_TARGET, ((BiologicalSetColumn) lastColumn(viewer)).getLinkDefinition());
        // The linked target's key is the probe's key plus "-t": V2 gives V2-t.
        assertEquals(Arrays.asList(new Object[] {BiologicalData.instance(ScreensTarget.class, "V2-t")}),
            new ArrayList(((BiologicalData) set.get(1)).getInteractionDataList(ScreensProbe.LINK_TARGET)));
        // An unchanged counter shows that no transport call ran on the event thread during the
        // fill.
        assertEquals(onEventThread, ScreensTransport.INSTANCE.onEventThread);
    }

    /** Right-clicking the linked class in the path builder gives a path; the viewer shows it as a column. */
    @Test
    public void pathBuilderMakesAPathColumn() throws Exception {
        LinkPathCreatorWidget builder = new LinkPathCreatorWidget(ScreensProbe.class);
        builder.setSize(400, 400);
        // Sizing and painting onto an off-screen image places the nodes before the click is
        // dispatched.
        builder.paint(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB).createGraphics());
        // the start node stands at (200,200); its one linked class 75 px to the right
        builder.dispatchEvent(new MouseEvent(builder, MouseEvent.MOUSE_CLICKED, 0, 0, 280, 204, 1, false, MouseEvent.BUTTON3));
        BiologicalPath path = null;
        // getPath is polled every 50 ms, up to 100 times (about 5 s), since the path may not be
        // set yet when dispatchEvent returns.
        for (int i = 0; i < 100 && (path = builder.getPath()) == null; i++) Thread.sleep(50);
        assertNotNull(path);
        assertEquals(1, path.getPath().length);
        // equivalentTo is used, not identity: the path's step only has to match the
        // probe-to-target link.
        assertTrue(path.getPath()[0].equivalentTo(ScreensProbe.LINK_TARGET));

        BiologicalDataSet set = probes("P1", "P2");
        DataViewerWidget viewer = new DataViewerWidget(set, true);
        int before = ScreensTransport.INSTANCE.connections;
        viewer.addPathColumn(path);
        // Again one connection per probe. addPathColumn is called here off the event thread.
        assertTrue(ScreensTransport.INSTANCE.waitForConnections(before + 2));
        assertSame(path, ((BiologicalPathColumn) lastColumn(viewer)).getPathDefinition());
        // The one-step path gives the same targets as the direct link, so P1 gives P1-t.
        assertEquals(Arrays.asList(new Object[] {BiologicalData.instance(ScreensTarget.class, "P1-t")}),
            new ArrayList(((BiologicalData) set.get(0)).getInteractionDataList(path)));
    }

    /** A link that can draw itself as its count besides the default summary. */
    public static class CountLink extends RelatedLink {
        /**
         * Created once and compared by identity in getDataSummaryComponent.
         */
        public static final BiologicalGUIComponentDefinition GUI_COUNT =
            BiologicalGUIComponentDefinition.createSummaryDefinition("Count", "The link drawn as a count.");

        public CountLink(BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target)
            throws BiologicalDuplicateException {
            super(def, requestor, target);
        }

        public Component getDataSummaryComponent(BiologicalGUIComponentDefinition d) {
            // Any other definition, the default summary included, draws "summary". This lets the
            // test tell which display the column uses.
            return new JLabel(d == GUI_COUNT ? "count" : "summary");
        }
    }

    public static class Sample extends KDOMTableTest.Named {
        /**
         * The link class and the target class are given by name, nested classes in binary form
         * with $.
         */
        public static final BiologicalLinkDefinition LINK_COUNT = BiologicalLinkDefinition.createDefinition(
            "ca.talralix.discoveryspace.gui.DataViewerWidgetTest$CountLink", "ca.talralix.discoveryspace.gui.KDOMTableTest$Protein");

        public Sample() {
        }

        public Sample(Object key) throws BiologicalDuplicateException {
            super(key);
        }

        public String identity() {
            return "Test Sample";
        }
    }

    /**
     * Depth-first search of a menu tree. It returns the first JMenuItem whose text matches, or
     * null.
     */
    private static JMenuItem find(MenuElement e, String text) {
        if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) return (JMenuItem) e;
        MenuElement[] sub = e.getSubElements();
        for (int i = 0; i < sub.length; i++) {
            JMenuItem found = find(sub[i], text);
            if (found != null) return found;
        }
        return null;
    }

    /** A display picked in the Link menu (the link class's own GUI definition) draws that column's cells. */
    @Test
    public void linkMenuDisplayChoiceDrawsTheColumn() throws Exception {
        Sample s = (Sample) BiologicalData.instance(Sample.class, "S1");
        new CountLink(Sample.LINK_COUNT, s, BiologicalData.instance(KDOMTableTest.Protein.class, "P9"));
        // The link is made and marked complete before the viewer is built, so row S1 already holds
        // P9 when the column is added.
        s.markLinkAsComplete(Sample.LINK_COUNT);
        BiologicalDataSet set = new BiologicalDataSet(Sample.class);
        set.add(s);
        final DataViewerWidget viewer = new DataViewerWidget(set, true);
        // The toolbar's first component is searched as a menu tree for the "Count" entry that the
        // link class's GUI definition adds.
        final JMenuItem count = find((MenuElement) viewer.getToolBar().getComponent(0), "Count");
        assertNotNull(count);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                count.doClick();
                KDOMTable t = viewer.getTable();
                int last = t.getColumnCount() - 1;
                assertSame(Sample.LINK_COUNT, ((BiologicalSetColumn) lastColumn(viewer)).getLinkDefinition());
                // The rendered cell holds two labels: the linked key and the chosen display's
                // output. Here that output is "count", not "summary".
                Container c = (Container) t.prepareRenderer(t.getCellRenderer(0, last), 0, last);
                assertEquals("P9", ((JLabel) c.getComponent(0)).getText());
                assertEquals("count", ((JLabel) c.getComponent(1)).getText());
            }
        });
    }
}
