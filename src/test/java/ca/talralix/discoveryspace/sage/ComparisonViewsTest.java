/*
 * Loads the SAGE schema, routes library requests to the SAGE plugin's nervous system and sets a
 * temporary project. It then loads two four-tag libraries from temporary files, links their tags,
 * compares them, and loads the expression comparison into a shared set, all once for every test.
 * Each test builds one view from that shared state. The contour view is read through a subclass
 * that exposes its plot datasets and pixel mapping, and is driven both by selection calls and by a
 * dragged mouse box. The summary's plain text is matched, and the Venn diagram's table and hit
 * testing are checked.
 */
package ca.talralix.discoveryspace.sage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.talralix.discoveryspace.ApplicationPreferences;
import ca.talralix.discoveryspace.ApplicationProject;
import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.discoveryspace.sage.kdom.ExpressionComparison;
import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.discoveryspace.sage.kdom.LibraryComparison;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The views of a comparison of two small libraries (contour view, summary, Venn diagram), built
 * as ViewLibrariesWidget builds them from the comparison and its loaded expression profiles.
 * Profiles: (20,0) and (0,20) differ, (5,5) and twice (1,1) do not; both libraries hold 27 tags.
 */
public class ComparisonViewsTest {

    /**
     * Filled once in setUp and shared by every test.
     */
    private static LibraryComparison comparison;
    private static BiologicalDataSet ec;

    @BeforeClass
    public static void setUp() throws Exception {
        // putSchema is not public, so it is reached by reflection and invoked statically with a
        // null receiver; the schema is read from /SAGE.xml on the classpath.
        Method putSchema = ApplicationPreferences.class.getDeclaredMethod("putSchema", new Class[] {InputStream.class});
        putSchema.setAccessible(true);
        putSchema.invoke(null, new Object[] {SAGE.class.getResourceAsStream("/SAGE.xml")});
        SAGE sage = SAGE.instance();
        BiologicalBrain.setNervousSystem(sage.getNervousSystemPluginNervousSystem(), Library.class);
        File project = Files.createTempDirectory("views-project").toFile();
        ApplicationResources.put(ApplicationResources.APPLICATION_PROJECT, ApplicationProject.instance("views", "", "", project));
        File dir = Files.createTempDirectory("views-files").toFile();

        // Each line is a ten-letter tag, a tab and a count. The libraries share the G (5), T (1)
        // and AA (1) tags and differ only in their 20-count tag, ending A in X and C in Y. That
        // gives 20+5+1+1 = 27 tags per library and five distinct tags in all.
        Library x = sage.loadLibraryFile(tagFile(dir, "viewsX.txt", "CCCCCCCCCA\t20\nCCCCCCCCCG\t5\nCCCCCCCCCT\t1\nCCCCCCCCAA\t1\n"));
        Library y = sage.loadLibraryFile(tagFile(dir, "viewsY.txt", "CCCCCCCCCC\t20\nCCCCCCCCCG\t5\nCCCCCCCCCT\t1\nCCCCCCCCAA\t1\n"));
        x.link(Library.LINK_TAG);
        y.link(Library.LINK_TAG);
        // The comparison is keyed by a two-group array, with X alone in the first group and Y in
        // the second.
        comparison = (LibraryComparison) BiologicalData.instance(LibraryComparison.class, new Library[][] {{x}, {y}});
        ec = new BiologicalDataSet(ExpressionComparison.class, false);
        sage.loadExpressionComparison(ec, comparison);
    }

    /**
     * FileWriter uses the platform's default charset, which is enough for these ASCII tags.
     */
    private static File tagFile(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /** Gives the test the plot's datasets. */
    static class Probe extends ContourView {
        Probe() {
            super(ec, comparison);
        }

        /** The dataset's points as "x,y" of the values (log axes: 10 to the stored value). */
        Set points(int dataset) {
            // Rounding to one decimal absorbs floating error in 10^x: a stored log10(20) ≈ 1.30103
            // gives 19.99…, and Math.round(199.99…)/10.0 gives 20.0.
            Set s = new HashSet();
            Vector v = (Vector) _points.elementAt(dataset);
            for (int i = 0; i < v.size(); i++) {
                ptolemy.plot.PlotPoint p = (ptolemy.plot.PlotPoint) v.elementAt(i);
                s.add(Math.round(Math.pow(10, p.x) * 10) / 10.0 + "," + Math.round(Math.pow(10, p.y) * 10) / 10.0);
            }
            return s;
        }

        int size(int dataset) {
            // _points holds one Vector per dataset, indexed by dataset number.
            return ((Vector) _points.elementAt(dataset)).size();
        }

        /** The pixel of a value pair as last drawn. */
        Point pixel(double x, double y) {
            // Inverts the plot's log mapping: x is measured from the upper-left x by the log
            // distance from _xMin times the scale, and y is flipped because pixel rows grow
            // downwards from the lower-right y. It is meaningful only after a paint has set these
            // fields.
            return new Point((int) Math.round(_ulx + (Math.log10(x) - _xMin) * _xscale),
                             (int) Math.round(_lry - (Math.log10(y) - _yMin) * _yscale));
        }
    }

    /**
     * A HashSet makes the comparisons with points() independent of order.
     */
    private static Set set(String[] items) {
        Set s = new HashSet();
        for (int i = 0; i < items.length; i++)
            s.add(items[i]);
        return s;
    }

    @Test
    public void contourViewSplitsSignificantPointsAndSelectsUpregulated() {
        Probe view = new Probe();
        // zero counts stand at 0.5 on the log axes
        assertEquals(set(new String[] {"20.0,0.5", "0.5,20.0"}), view.points(2));
        // Dataset 2 holds the two significant tags and dataset 1 the rest. The two (1,1) tags, T
        // and AA, collapse into one set entry, and dataset 0, the selection, starts empty.
        assertEquals(set(new String[] {"5.0,5.0", "1.0,1.0"}), view.points(1));
        assertEquals(0, view.size(0));
        for (int d = 3; d < 6; d++)
            assertTrue("contour " + d, view.size(d) > 10);
        // Five distinct tags across both libraries: A, C, G, T and AA.
        assertEquals(5, view.getTotalTagCount());

        StringWriter format = new StringWriter();
        view.writeFormat(new PrintWriter(format, true));
        // writeFormat names the contour datasets by confidence, 3 as 99.9% and 5 as 95%.
        assertTrue(format.toString(), format.toString().indexOf("<dataset index=\"3\" name=\"99.9%\"/>") >= 0);
        assertTrue(format.toString(), format.toString().indexOf("<dataset index=\"5\" name=\"95%\"/>") >= 0);

        // Up-regulated is the tag at zero in X and 20 in Y; the selected tags are copied into
        // dataset 0.
        view.selectUpregulated();
        assertEquals(set(new String[] {"0.5,20.0"}), view.points(0));
        assertEquals(1, view.getSelectedTagCount());
        view.selectInsignificant();
        // 1 + 3: selectInsignificant adds G, T and AA to the tag already selected instead of
        // replacing it.
        assertEquals(4, view.getSelectedTagCount());
        // The selection is cleared so that dataset 0 afterwards holds only the down-regulated tag.
        view.deselectAll();
        view.selectDownregulated();
        assertEquals(set(new String[] {"20.0,0.5"}), view.points(0));
        assertTrue(view.isAnyPointSelected());
        view.selectAll();
        assertEquals(set(new String[] {"20.0,0.5", "0.5,20.0", "5.0,5.0", "1.0,1.0"}), view.points(0));
    }

    @Test
    public void draggingABoxSelectsThePointsInside() throws Exception {
        // Dragging down to the right and up to the left must select the same tags.
        dragBox(false);
        dragBox(true);
    }

    /** Drags from the upper left corner to the lower right one, or back when upwards. */
    private void dragBox(final boolean upwards) throws Exception {
        // A fresh view per drag, so the two directions never share a selection.
        final Probe view = new Probe();
        final JFrame frame = new JFrame();
        // Showing the frame, painting and dispatching events all run on the event thread; the
        // paint sets the scale fields that pixel reads.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame.getContentPane().add(view);
                frame.setSize(600, 500);
                frame.setVisible(true);
                view.paint(view.getGraphics());
                // a box over the lower left part: (1,1) and (5,5) but not the far points
                Point from = view.pixel(0.7, 7), to = view.pixel(7, 0.7);
                // Swapping the corners makes the drag run from lower right to upper left.
                if (upwards) {
                    Point corner = from;
                    from = to;
                    to = corner;
                }
                // Events are dispatched straight to the view in press, drag, release order, so its
                // mouse listeners see a complete drag.
                view.dispatchEvent(mouse(view, MouseEvent.MOUSE_PRESSED, from));
                view.dispatchEvent(mouse(view, MouseEvent.MOUSE_DRAGGED, to));
                view.dispatchEvent(mouse(view, MouseEvent.MOUSE_RELEASED, to));
            }
        });
        try {
            assertEquals(set(new String[] {"5.0,5.0", "1.0,1.0"}), view.points(0));
            // G at (5,5) plus T and AA both at (1,1) make three tags. The box spans 0.7 to 7 on
            // both axes, which leaves out the 20-count and 0.5 points.
            assertEquals(3, view.getSelectedTagCount());
        } finally {
            // The frame is disposed even when an assertion fails.
            frame.dispose();
        }
    }

    private static MouseEvent mouse(Component c, int id, Point p) {
        // Sets both the extended BUTTON1_DOWN_MASK and the older BUTTON1_MASK, with a click count
        // of 1 and no popup trigger.
        return new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON1_MASK,
                p.x, p.y, 1, false, MouseEvent.BUTTON1);
    }

    @Test
    public void summaryCountsAbundanceClassesAndExpression() {
        ComparisonSummaryWidget.Summary summary = new ComparisonSummaryWidget.Summary(ec, comparison,
                AudicClaverieContours.getDefaultContourValues());
        // Strips HTML tags and &nbsp; entities, then collapses whitespace, so the summary can be
        // matched as plain words.
        String text = summary.getSummaryText().replaceAll("<[^>]*>", " ").replaceAll("&nbsp;", " ").replaceAll("\\s+", " ");
        // X: 1, 1 (twice the 1-class), 5, 20; Y the same
        String abundance = "Interval 1 2-4 5-9 10-99 100-999 1000+ Total Tag 2 0 1 1 0 0 4 Total 2 0 5 20 0 0 27";
        // split with limit -1 yields one more piece than there are matches, so this counts
        // occurrences. The expected 2 is one abundance row per library: the two 1-count tags give
        // Tag 2 and Total 2, the 5 falls in 5-9, and the 20 falls in 10-99, for 4 tags and 27 in
        // all.
        assertEquals(text, 2, text.split(java.util.regex.Pattern.quote(abundance), -1).length - 1);
        // At every confidence level, one tag is up and one is down out of five, 20% each and 40%
        // together.
        assertTrue(text, text.indexOf("99.9% 99% 95% Up Regulated 1 20% 1 20% 1 20% Down Regulated 1 20% 1 20% 1 20% Total 2 40% 2 40% 2 40%") >= 0);
        // The other three tags, 60%, fall below 95%.
        assertTrue(text, text.indexOf("Below 95% Total 3 60%") >= 0);
    }

    /** Components of a kind in a container, depth first. */
    private static List find(Container c, Class kind) {
        List found = new ArrayList();
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (kind.isInstance(children[i]))
                found.add(children[i]);
            // Every Container is searched as well, including one that matched, so the whole Swing
            // tree under c is walked.
            if (children[i] instanceof Container)
                found.addAll(find((Container) children[i], kind));
        }
        return found;
    }

    @Test
    public void vennDiagramCountsTheTagsOfTheTwoGroups() {
        VennDiagramWidget widget = new VennDiagramWidget(comparison);
        VennDiagram venn = (VennDiagram) find(widget, VennDiagram.class).get(0);
        TableModel info = venn.getVennInfoTableModel();
        boolean shown = false;
        // The info model must be the model of some table inside the widget, not merely held by the
        // diagram.
        for (Iterator i = find(widget, JTable.class).iterator(); i.hasNext();)
            shown |= ((JTable) i.next()).getModel() == info;
        assertTrue(shown);
        assertEquals("Group A", info.getValueAt(0, 1));
        assertEquals("Group B", info.getValueAt(0, 2));
        // The expected numbers follow from the libraries: four distinct tags in each, one tag
        // found only in X, three tags shared, and five in all.
        assertEquals(new Integer(4), info.getValueAt(1, 1));
        assertEquals(new Integer(4), info.getValueAt(1, 2));
        assertEquals(new Integer(1), info.getValueAt(2, 1));
        assertEquals(new Integer(3), info.getValueAt(3, 2));
        assertEquals(new Integer(5), info.getValueAt(5, 1));
    }

    @Test
    public void vennDiagramNamesTheSubsetUnderAPoint() {
        VennDiagram venn = new VennDiagram();
        venn.setName1("brain");
        venn.setName2("liver");
        venn.setValues(40, 30, 10);
        venn.setSize(320, 240);
        // along the middle line: outside, A only, both, B only, outside
        List codes = new ArrayList();
        // Walks the middle row from left to right and records only changes of code, so each run of
        // pixels becomes one entry.
        for (int x = 0; x < 320; x++) {
            Integer code = new Integer(venn.getSubsetAtPoint(new Point(x, 120)));
            if (codes.isEmpty() || !codes.get(codes.size() - 1).equals(code))
                codes.add(code);
        }
        assertEquals("[0, 1, 4, 2, 0]", codes.toString());
        // the names above the circles give a whole group, the union count below gives both
        double[] sumX = new double[8], sumY = new double[8];
        int[] n = new int[8];
        // Samples every second pixel and sums positions per code, so the averages below locate
        // each region's centre.
        for (int x = 0; x < 320; x += 2)
            for (int y = 0; y < 240; y += 2) {
                int code = venn.getSubsetAtPoint(new Point(x, y));
                sumX[code] += x;
                sumY[code] += y;
                n[code]++;
            }
        assertTrue(n[5] > 0 && n[6] > 0 && n[7] > 0);
        // Code 3 never occurs anywhere in the panel.
        assertEquals(0, n[3]);
        // Group A's name lies left of group B's name, and both lie above the centre of the
        // overlap, while the union count lies below it.
        assertTrue(sumX[5] / n[5] < sumX[6] / n[6]);
        assertTrue(sumY[5] / n[5] < sumY[4] / n[4]);
        assertTrue(sumY[7] / n[7] > sumY[4] / n[4]);
        assertEquals(0, venn.getSubsetAtPoint(new Point(0, 0)));
    }
}
