/*
 * Tests the SAGE plug-in with small tab-separated tag files written to a temporary directory. The
 * one-time setup loads SAGE.xml into the preferences through the private putSchema method, takes
 * SAGE.instance(), registers its transport for Library and installs a temporary project as
 * APPLICATION_PROJECT. The tests share the static SAGE.LIBRARIES and SAGE.COMPARISONS lists and
 * the one project directory. Each writes tag files under its own names, so saved libraries do not
 * collide whatever order JUnit runs them in.
 */
package ca.talralix.discoveryspace.sage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import ca.talralix.discoveryspace.ApplicationPreferences;
import ca.talralix.discoveryspace.ApplicationProject;
import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.discoveryspace.sage.kdom.ExpressionComparison;
import ca.talralix.discoveryspace.sage.kdom.FileLibrary;
import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.discoveryspace.sage.kdom.LibraryComparison;
import ca.talralix.discoveryspace.sage.kdom.ShortTag;
import ca.talralix.discoveryspace.sage.kdom.Tag;
import ca.talralix.expression.sage.Statistics;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SAGE plug-in over two small tag files in a temporary project: loading library files, the
 * tag counts its transport gives, saving and reading back a library, and grouping a comparison's
 * tags into expression profiles.
 */
public class SAGETest {

    /**
     * The plug-in instance shared by all tests, set once in setUp.
     */
    private static SAGE sage;
    /**
     * The project directory; saved libraries land in its SAGE subdirectory.
     */
    private static File project;
    /**
     * Directory holding the tag files the tests write.
     */
    private static File files;

    @BeforeClass
    public static void setUp() throws Exception {
        // as at start-up: the plug-in's schema, its transport and a project
        Method putSchema = ApplicationPreferences.class.getDeclaredMethod("putSchema", new Class[] {InputStream.class});
        putSchema.setAccessible(true);
        putSchema.invoke(null, new Object[] {SAGE.class.getResourceAsStream("/SAGE.xml")});
        sage = SAGE.instance();
        // Registers the plug-in's transport for Library, so getNervousSystem on any loaded library
        // gives the TagCountFactory used by the tests.
        BiologicalBrain.setNervousSystem(sage.getNervousSystemPluginNervousSystem(), Library.class);
        project = Files.createTempDirectory("sage-project").toFile();
        ApplicationResources.put(ApplicationResources.APPLICATION_PROJECT, ApplicationProject.instance("test", "", "", project));
        files = Files.createTempDirectory("sage-files").toFile();
    }

    /**
     * Writes text to a file of that name in the tag-file directory, replacing any earlier file
     * with the same name, and returns the file.
     */
    private static File tagFile(String name, String text) throws Exception {
        File f = new File(files, name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    private static Tag tag(String sequence) {
        return (Tag) BiologicalData.instance(ShortTag.class, sequence);
    }

    @Test
    public void tagFileLibraryAnswersTagCountsFromItsFile() throws Exception {
        // Lines are sequence, tab, count. The '#' line, the blank line and the "// end" line add
        // nothing, as the total 6 = 4 + 2 shows.
        Library lib = sage.loadLibraryFile(tagFile("brain.txt", "# my tags\nACGTACGTAA\t4\n\nTTTTTTTTTT\t2\n// end\n"));
        assertTrue(lib instanceof FileLibrary);
        assertTrue(SAGE.LIBRARIES.contains(lib));
        // Loading does not build tag links; counts are answered from the file on demand.
        assertFalse(lib.isInteractionInitialized(Library.LINK_TAG));

        Library.TagCountFactory counts = (Library.TagCountFactory) BiologicalBrain.getNervousSystem(lib);
        assertEquals(4, counts.getTagCount(lib, tag("ACGTACGTAA")));
        assertEquals(0, counts.getTagCount(lib, tag("CCCCCCCCCC")));
        assertEquals(6, counts.getTotalTagCount(lib));
    }

    @Test
    public void savedLibraryIsReadBackFromTheProject() throws Exception {
        Library lib = sage.loadLibraryFile(tagFile("liver.txt", "GGGGGGGGGG\t7\nACGTACGTAC\t1\n"));
        // The tag links are built before saving, unlike the load in the test above, which leaves
        // them uninitialized.
        lib.link(Library.LINK_TAG);
        assertFalse(sage.isObjectOnDisk(lib));
        sage.saveLibraryToDisk(lib);
        assertTrue(sage.isObjectOnDisk(lib));
        // The library is saved as SAGE/<identifier>.lib under the project, the identifier being
        // the file name without .txt.
        File saved = new File(new File(project, "SAGE"), "liver.lib");
        BufferedReader r = new BufferedReader(new FileReader(saved));
        // The saved file starts with the version line Library.VERSION_TAG_2.
        assertEquals(Library.VERSION_TAG_2, r.readLine());
        r.close();

        // a new session: the saved library comes back without its tags, which load from the project
        SAGE.LIBRARIES.remove(lib);
        sage.loadSavedObjects();
        Library back = null;
        for (int i = 0; i < SAGE.LIBRARIES.size(); i++)
            if ("liver".equals(((Library) SAGE.LIBRARIES.get(i)).getProperty(Library.FIELD_IDENTIFIER)))
                back = (Library) SAGE.LIBRARIES.get(i);
        assertNotSame(lib, back);
        assertTrue(back instanceof FileLibrary);
        assertFalse(back.isInteractionInitialized(Library.LINK_TAG));
        Library.TagCountFactory counts = (Library.TagCountFactory) BiologicalBrain.getNervousSystem(back);
        assertEquals(7, counts.getTagCount(back, tag("GGGGGGGGGG")));
        // Total 8 = 7 + 1 from the saved liver file.
        assertEquals(8, counts.getTotalTagCount(back));

        // removeObject both drops the library from SAGE.LIBRARIES and deletes its saved file.
        sage.removeObject(back);
        assertFalse(SAGE.LIBRARIES.contains(back));
        assertFalse(saved.exists());
    }

    @Test
    public void comparisonGroupsTagsByPooledCounts() throws Exception {
        // x totals 7 (3 + 3 + 1) and y totals 8 (1 + 1 + 1 + 5); these pooled totals are checked
        // below.
        Library x = sage.loadLibraryFile(tagFile("x.txt", "AAAAAAAAAA\t3\nGGGGGGGGGG\t3\nCCCCCCCCCC\t1\n"));
        Library y = sage.loadLibraryFile(tagFile("y.txt", "AAAAAAAAAA\t1\nGGGGGGGGGG\t1\nCCCCCCCCCC\t1\nTTTTTTTTTT\t5\n"));
        x.link(Library.LINK_TAG);
        y.link(Library.LINK_TAG);
        // The two-dimensional array gives the library groups per axis, x first and then y.
        LibraryComparison comparison = (LibraryComparison) BiologicalData.instance(LibraryComparison.class, new Library[][] {{x}, {y}});
        SAGE.COMPARISONS.add(comparison);
        // The comparison counts as a dependency of y, as it uses y on one axis.
        assertEquals(Collections.singletonList(comparison), sage.getLibraryDependencies(Collections.singletonList(y)));
        // a second comparison keeps the free name that it was engaged under
        LibraryComparison other = (LibraryComparison) BiologicalData.instance(LibraryComparison.class, new Library[][] {{y}, {x}});
        assertFalse(other.getProperty(LibraryComparison.FIELD_NAME).equals(comparison.getProperty(LibraryComparison.FIELD_NAME)));

        BiologicalDataSet ec = new BiologicalDataSet(ExpressionComparison.class, false);
        sage.loadExpressionComparison(ec, comparison);

        // profiles (3,1): AAAAAAAAAA and GGGGGGGGGG; (1,1): CCCCCCCCCC; (0,5): TTTTTTTTTT
        Map degeneracy = new HashMap();
        for (Iterator it = ec.iterator(); it.hasNext();) {
            ExpressionComparison e = (ExpressionComparison) it.next();
            // The data points are the tag's counts on x and on y; the key "x,y" collects each
            // profile's degeneracy, the number of tags sharing it.
            Integer[] p = (Integer[]) e.getProperty(ExpressionComparison.FIELD_DATAPOINTS);
            degeneracy.put(p[0] + "," + p[1], e.getProperty(ExpressionComparison.FIELD_DEGENERACY));
            assertEquals(7, ((Integer[]) e.getProperty(ExpressionComparison.FIELD_DATAPOINTS_COUNT))[0].intValue());
            assertEquals(8, ((Integer[]) e.getProperty(ExpressionComparison.FIELD_DATAPOINTS_COUNT))[1].intValue());
            // The p-value must equal Audic-Claverie's value for the profile's counts and the
            // totals 7 and 8, to within 1e-12.
            assertEquals(Statistics.calculateAlpha(p[0].intValue(), p[1].intValue(), 7, 8, Statistics.AUDIC_CLAVERIE),
                         ((Double) e.getProperty(ExpressionComparison.FIELD_P)).doubleValue(), 1e-12);
        }
        Map expected = new HashMap();
        expected.put("3,1", new Integer(2));
        expected.put("1,1", new Integer(1));
        expected.put("0,5", new Integer(1));
        assertEquals(expected, degeneracy);

        // The set carries the test's alpha and name, the pooled totals and the largest count per
        // axis: max_x 3 from (3,1) and max_y 5 from (0,5).
        assertEquals(new Double(0.05), ec.getProperty("alpha"));
        assertEquals(new Integer(7), ec.getProperty("total_x"));
        assertEquals(new Integer(8), ec.getProperty("total_y"));
        assertEquals(new Integer(3), ec.getProperty("max_x"));
        assertEquals(new Integer(5), ec.getProperty("max_y"));
        assertEquals("Audic-Claverie", ec.getProperty("stat_test"));
    }

    /**
     * Reads a private field declared on ComparisonCreatorWidget by reflection.
     */
    private static Object creatorField(ComparisonCreatorWidget w, String name) throws Exception {
        java.lang.reflect.Field f = ComparisonCreatorWidget.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(w);
    }

    @Test
    public void creatorMakesAComparisonOfTheChosenGroupsUnderAFreeName() throws Exception {
        final Library x = sage.loadLibraryFile(tagFile("creatorX.txt", "AAAAAAAAAA\t1\n"));
        final Library y = sage.loadLibraryFile(tagFile("creatorY.txt", "AAAAAAAAAA\t2\n"));
        final java.util.List ready = new java.util.ArrayList();
        // Each property change's new value is recorded; the last one tells whether the comparison
        // can be created.
        final ComparisonCreatorWidget creator = new ComparisonCreatorWidget(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent e) {
                ready.add(e.getNewValue());
            }
        });
        ((javax.swing.JTextField) creatorField(creator, "jTextField__comparison")).setText("creator test");
        ca.talralix.discoveryspace.gui.KDOMTable table = (ca.talralix.discoveryspace.gui.KDOMTable) creatorField(creator, "jTable__libraries");
        // as the user: a row of the available libraries, then the Add button of an axis
        BiologicalDataSet available = (BiologicalDataSet) table.getModel();
        // The row of a library is its index in the table's model, the BiologicalDataSet of
        // available libraries.
        table.setRowSelectionInterval(available.indexOf(x), available.indexOf(x));
        ((javax.swing.JButton) creatorField(creator, "jButton__x_add")).doClick();
        // With only the x axis filled the last reported value is FALSE; filling y makes it TRUE.
        assertEquals(Boolean.FALSE, ready.get(ready.size() - 1));
        table.setRowSelectionInterval(available.indexOf(y), available.indexOf(y));
        ((javax.swing.JButton) creatorField(creator, "jButton__y_add")).doClick();
        assertEquals(Boolean.TRUE, ready.get(ready.size() - 1));

        LibraryComparison first = creator.createComparison();
        // A second comparison from the same state finds the name taken and is numbered.
        LibraryComparison second = creator.createComparison();
        assertEquals("creator test", first.getProperty(LibraryComparison.FIELD_NAME));
        // a name already taken gets a number (LibraryComparison.setProperty)
        assertEquals("creator test 2", second.getProperty(LibraryComparison.FIELD_NAME));
        for (Iterator it = first.getInteractions(LibraryComparison.LINK_LIBRARY); it.hasNext();) {
            ca.talralix.kdom.BiologicalLink link = (ca.talralix.kdom.BiologicalLink) it.next();
            // getData(first) gives the link's other end; the link to x must carry axis "x", and
            // every other link axis "y".
            assertEquals(link.getData(first) == x ? "x" : "y", link.getProperty(LibraryComparison.LibraryLink.FIELD_AXIS));
        }
        assertEquals(2, first.getInteractionDataList(LibraryComparison.LINK_LIBRARY).size());
    }

    @Test
    public void comparisonExportsGeneLinkerGoldLogFrequencies() throws Exception {
        // as the contour view's Export: the format chosen by its name, then headers and table
        Library x = sage.loadLibraryFile(tagFile("glgX.txt", "AAAAAAAAAA\t3\nCCCCCCCCCC\t1\n"));
        Library y = sage.loadLibraryFile(tagFile("glgY.txt", "AAAAAAAAAA\t2\n"));
        x.link(Library.LINK_TAG);
        y.link(Library.LINK_TAG);
        LibraryComparison comparison = (LibraryComparison) BiologicalData.instance(LibraryComparison.class, new Library[][] {{x}, {y}});
        // The first listed format name is the one creating the GeneLinker Gold format, whose
        // extension is glg.
        BiologicalData.ExportFormat glg = comparison.createExportFormat(comparison.getExportFormatNames()[0]);
        assertEquals("glg", glg.getFileExtension());
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The information is extracted before headers and table are written, the order the contour
        // view's Export uses.
        glg.extractInformation(comparison);
        glg.exportHeaders(out);
        glg.exportTable(out);

        // \R splits on any line break, so the check does not depend on the platform's line
        // separator.
        String[] lines = out.toString().split("\\R");
        // The header is a tab followed by each library's identifier.
        assertEquals("\tglgX\tglgY", lines[0]);
        Map rows = new HashMap();
        for (int i = 1; i < lines.length; i++)
            rows.put(lines[i].substring(0, lines[i].indexOf('\t')), lines[i]);
        // Each value is the log of the tag's count over its library's total: x totals 4 (3 + 1)
        // and y totals 2, so AAAAAAAAAA gives log(3/4) and log(2/2) = 0.
        assertEquals("AAAAAAAAAA\t" + Math.log(3 / 4.0) + "\t" + Math.log(2 / 2.0), rows.get("AAAAAAAAAA"));
        // a tag a library lacks counts as 1 there, so that its log stays finite
        assertEquals("CCCCCCCCCC\t" + Math.log(1 / 4.0) + "\t" + Math.log(1 / 2.0), rows.get("CCCCCCCCCC"));
        // One header line plus one row per tag in either library.
        assertEquals(3, lines.length);
    }

    @Test
    public void savedComparisonIsReadBackWithItsLibraries() throws Exception {
        Library x = sage.loadLibraryFile(tagFile("kidney.txt", "AAAAAAAAAA\t2\n"));
        Library y = sage.loadLibraryFile(tagFile("lung.txt", "AAAAAAAAAA\t5\n"));
        LibraryComparison comparison = (LibraryComparison) BiologicalData.instance(LibraryComparison.class, new Library[][] {{x}, {y}});
        // The name is set while the comparison is disengaged, and it is engaged again under that
        // name.
        comparison.disengage();
        comparison.setProperty(LibraryComparison.FIELD_NAME, "kidney vs lung", true);
        comparison.engage();
        SAGE.COMPARISONS.add(comparison);
        // saving the comparison saves its libraries too
        sage.saveComparisonToDisk(comparison);
        assertTrue(sage.isObjectOnDisk(comparison));
        // Saving the comparison saves library x with it, as this check shows.
        assertTrue(sage.isObjectOnDisk(x));

        // a new session
        SAGE.COMPARISONS.remove(comparison);
        comparison.disengage();
        SAGE.LIBRARIES.remove(x);
        SAGE.LIBRARIES.remove(y);
        sage.loadSavedObjects();
        LibraryComparison back = null;
        for (int i = 0; i < SAGE.COMPARISONS.size(); i++)
            if ("kidney vs lung".equals(((LibraryComparison) SAGE.COMPARISONS.get(i)).getProperty(LibraryComparison.FIELD_NAME)))
                back = (LibraryComparison) SAGE.COMPARISONS.get(i);
        assertNotSame(comparison, back);
        sage.loadSavedObjects(); // the project opened again: the comparison is listed once
        int listed = 0;
        for (int i = 0; i < SAGE.COMPARISONS.size(); i++)
            if (((LibraryComparison) SAGE.COMPARISONS.get(i)).getProperty(LibraryComparison.FIELD_NAME).toString().startsWith("kidney vs lung"))
                listed++;
        assertEquals(1, listed);
        BiologicalDataSet ec = new BiologicalDataSet(ExpressionComparison.class, false);
        // Tag links are built for each read-back library before the expression comparison is
        // loaded from them.
        for (Iterator it = back.getInteractionData(LibraryComparison.LINK_LIBRARY); it.hasNext();)
            ((Library) it.next()).link(Library.LINK_TAG);
        sage.loadExpressionComparison(ec, back);
        // Both files hold only AAAAAAAAAA, so there is one profile, (2,5).
        assertEquals(1, ec.size());
        Integer[] p = (Integer[]) ((ExpressionComparison) ec.get(0)).getProperty(ExpressionComparison.FIELD_DATAPOINTS);
        assertEquals(2, p[0].intValue());
        assertEquals(5, p[1].intValue());
    }
}
