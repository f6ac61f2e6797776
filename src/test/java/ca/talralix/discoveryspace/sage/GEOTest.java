/*
 * Tests the GEO plug-in's transport against a local HTTP server launched as a separate Java
 * process, covering sample lists, quick and full views, taxonomy, tag counts and the
 * library-defining widget built on them. The one-time setup starts the server and reads the
 * loopback root URL it prints first. It then installs a PluginManager into DISCOVERYspace by
 * reflection, loads the GEO plug-in from a temporary class directory, points the GEO_ROOT
 * preference at the server and registers the transport for GEOLibrary. Every test reads through
 * that shared static transport. Widget tests swap APPLICATION_PROJECT for a temporary project,
 * restore it in a finally block, and empty SAGE.LIBRARIES so later tests start with no defined
 * libraries.
 */
package ca.talralix.discoveryspace.sage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import ca.talralix.discoveryspace.ApplicationDialog;
import ca.talralix.discoveryspace.ApplicationPreferences;
import ca.talralix.discoveryspace.ApplicationProject;
import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.discoveryspace.DISCOVERYspace;
import ca.talralix.discoveryspace.PluginManager;
import ca.talralix.discoveryspace.kdom.TAXONOMY;
import ca.talralix.discoveryspace.sage.kdom.GEOLibrary;
import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.discoveryspace.sage.kdom.LongTag;
import ca.talralix.discoveryspace.sage.kdom.ShortTag;
import ca.talralix.discoveryspace.sage.kdom.Tag;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalLink;
import ca.talralix.kdom.BiologicalNervousSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GEO's transport reading GEO records (platform sample lists, sample quick and full views, the
 * taxonomy page) from the stand-in GEO server of stubs/geo-server, started here on a free loopback
 * port, with the plug-in's setting GEO_ROOT pointing at it.
 */
public class GEOTest {

    /**
     * The server's child process, kept so stopServer can destroy it after all tests have run.
     */
    private static Process server;
    /**
     * The GEO transport shared by all tests; it is taken only after GEO_ROOT points at the local
     * server, so its requests go there.
     */
    private static BiologicalNervousSystem transport;

    @BeforeClass
    public static void startServerAndPlugin() throws Exception {
        // Runs GeoServer.java directly with the same JRE's java launcher (single-file source
        // mode). Port argument 0 leaves the choice of a free port to the server, and the data
        // directory supplies its records. Error output is inherited so server failures appear in
        // the test log.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                    "stubs/geo-server/GeoServer.java", "0", "stubs/geo-server/data")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The server's first stdout line is taken as its root URL; readLine blocks until that line
        // is printed, and gives null if the process ends without output, which the assertion
        // reports.
        String root = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue("stand-in GEO server on loopback: " + root, root != null && root.startsWith("http://127.0.0.1:"));

        // as at start-up: the plug-in is found with its schema GEO.xml and its transport registered
        File dir = Files.createTempDirectory("geo-plugin").toFile();
        // The package directories mirror ca.talralix.discoveryspace.sage, so the copied GEO.class
        // sits where a class directory layout expects it.
        File pkg = new File(dir, "ca/talralix/discoveryspace/sage");
        pkg.mkdirs();
        copy(GEO.class.getResourceAsStream("GEO.class"), new File(pkg, "GEO.class"));
        // The schema goes beside the package tree's root, next to the class tree, as the plug-in
        // is found at start-up.
        copy(GEO.class.getResourceAsStream("/GEO.xml"), new File(dir, "GEO.xml"));
        PluginManager manager = new PluginManager(BiologicalBrain.getBrainClassLoader());
        // The plug-in manager is written into DISCOVERYspace's private static PLUGIN_MANAGER field
        // by reflection, so code that reads that field gets this manager.
        Field f = DISCOVERYspace.class.getDeclaredField("PLUGIN_MANAGER");
        f.setAccessible(true);
        f.set(null, manager);
        // Classes must be registered from the directory before loadPlugins is called; the
        // canonical path avoids symbolic links in the temporary directory's path.
        assertTrue(manager.registerClasses(dir.getCanonicalFile()));
        manager.loadPlugins();

        // The plug-in is looked up by its id GEO_PLUGIN. The assertion first checks that the
        // GEO_ROOT preference defaults to GEO.PREFERENCE_GEO_ROOT, before the next line overwrites
        // it with the local root.
        GEO geo = (GEO) manager.getPlugin("GEO_PLUGIN");
        assertEquals(GEO.PREFERENCE_GEO_ROOT, ApplicationPreferences.get("GEO_PLUGIN", "GEO_ROOT"));
        ApplicationPreferences.put("GEO_PLUGIN", "GEO_ROOT", root);
        transport = geo.getNervousSystemPluginNervousSystem();
        // Registers the transport for GEOLibrary, so BiologicalBrain.getNervousSystem on a GEO
        // library returns this same object, as tagCountsOfALibrary relies on.
        BiologicalBrain.setNervousSystem(transport, GEOLibrary.class);
    }

    @AfterClass
    public static void stopServer() {
        // server is null if ProcessBuilder.start threw during setup, so there is then nothing to
        // stop.
        if (server != null)
            server.destroy();
    }

    /**
     * Files.copy throws if the target already exists; each run copies into a freshly created
     * temporary directory, so no target exists yet.
     */
    private static void copy(InputStream in, File to) throws Exception {
        Files.copy(in, to.toPath());
        in.close();
    }

    /**
     * Linear search of the set by identifier. A missing id throws AssertionError, so the test
     * fails naming the sample instead of failing later on a null.
     */
    private static GEOLibrary library(BiologicalDataSet set, String id) {
        for (Iterator it = set.iterator(); it.hasNext();) {
            // The cast assumes every member of the set is a GEOLibrary, as populateSet was asked
            // for that class.
            GEOLibrary lib = (GEOLibrary) it.next();
            if (id.equals(lib.getProperty(Library.FIELD_IDENTIFIER)))
                return lib;
        }
        throw new AssertionError(id + " not listed");
    }

    /** Sequence -> count of the library's tag links. */
    private static String tags(Library lib) {
        // A TreeMap sorts keys by sequence, so toString gives a stable order, e.g.
        // "{CACCTAATTG(S)=1, CCCATCGTCC(S)=8, ...}" for GSM90003.
        TreeMap counts = new TreeMap();
        for (Iterator it = lib.getInteractions(Library.LINK_TAG); it.hasNext();) {
            BiologicalLink link = (BiologicalLink) it.next();
            Tag tag = (Tag) link.getTarget();
            // The key is the sequence plus (L), (S) or (?) by tag class, so a test sees whether a
            // 17 bp tag became a LongTag. A second link with the same sequence and class would
            // overwrite the first one's count.
            counts.put(tag.getProperty(Tag.FIELD_SEQUENCE) + (tag instanceof LongTag ? "(L)" : tag instanceof ShortTag ? "(S)" : "(?)"),
                       link.getProperty(Library.TagLink.FIELD_COUNT));
        }
        return counts.toString();
    }

    /**
     * The libraries are the samples of the platforms in geo_platform.dat; asking a library's target
     * reads its quick view (title, protocol, tag count) and then its taxonomy page.
     */
    @Test
    public void listsLibrariesWithQuickViewAndTaxonomy() throws Exception {
        // With a null third argument the set receives the samples of all listed platforms, as the
        // identifier check below shows.
        BiologicalDataSet set = transport.populateSet(new BiologicalDataSet(GEOLibrary.class, false), GEOLibrary.class, null, false, false);
        StringBuffer ids = new StringBuffer();
        for (Iterator it = set.iterator(); it.hasNext();)
            ids.append(((BiologicalData) it.next()).getProperty(Library.FIELD_IDENTIFIER)).append(' ');
        // Each identifier is followed by a space, hence the trailing space in the expected string.
        assertEquals("GSM90001 GSM90002 GSM90003 GSM90011 GSM90012 ", ids.toString());

        GEOLibrary liver = library(set, "GSM90002");
        // Reading TARGET is what fetches the quick view, per the test's description; the
        // description, protocol and total asserted next come from that same read.
        assertEquals("liver", liver.getProperty(GEOLibrary.TARGET));
        assertEquals("Liver, normal", liver.getProperty(Library.FIELD_DESCRIPTION));
        assertEquals("SAGE", liver.getProperty(Library.FIELD_PROTOCOL));
        assertEquals(Integer.valueOf(31), liver.getProperty(Library.FIELD_TOTAL_TAGS));
        assertEquals("GPL4", liver.getProperty(GEOLibrary.PLATFORM));
        // The taxonomy link is filled from the taxonomy page; exactly one taxon is expected, with
        // accession 9606.
        Iterator taxa = liver.getInteractionData(Library.LINK_TAXONOMY);
        assertEquals(Integer.valueOf(9606), ((BiologicalData) taxa.next()).getProperty(TAXONOMY.FIELD_ACCESSION));
        assertTrue("one taxonomy", !taxa.hasNext());
    }

    /** The full view gives the tags with their counts: 10 bp as ShortTag, 17 bp as LongTag (LongSAGE). */
    @Test
    public void fullViewGivesTagsAndCounts() throws Exception {
        BiologicalDataSet set = transport.populateSet(new BiologicalDataSet(GEOLibrary.class, false), GEOLibrary.class, null, false, false);
        GEOLibrary colon = library(set, "GSM90003");
        // GSM90003 has only 10 bp tags, so every key carries (S).
        assertEquals("{CACCTAATTG(S)=1, CCCATCGTCC(S)=8, GCCGTGTCCG(S)=6, TGATTTCACT(S)=11, TTGGGGTTTC(S)=1}", tags(colon));

        GEOLibrary cerebellum = library(set, "GSM90012");
        // A 17 bp library gives only LongTag entries, and its protocol reads LongSAGE rather than
        // SAGE.
        assertEquals("{CATAATACTGTAGGAAG(L)=3, CCTGTAATCCCAGCTAC(L)=1, GAGCCTCCTCTCAGGCA(L)=10, GCTTTTCCTTGGAGCCC(L)=2}", tags(cerebellum));
        assertEquals("LongSAGE", cerebellum.getProperty(Library.FIELD_PROTOCOL));
    }

    /** The tag expression viewer's counts: a tag's count in a library, 0 for a tag it lacks. */
    @Test
    public void tagCountsOfALibrary() throws Exception {
        BiologicalDataSet set = transport.populateSet(new BiologicalDataSet(GEOLibrary.class, false), GEOLibrary.class, null, false, false);
        GEOLibrary brain = library(set, "GSM90001");
        // The factory is found through BiologicalBrain for the library, which gives the transport
        // registered in setup.
        Library.TagCountFactory counts = (Library.TagCountFactory) BiologicalBrain.getNervousSystem(brain);
        assertEquals(12, counts.getTagCount(brain, (Tag) BiologicalData.instance(ShortTag.class, "CCCATCGTCC")));
        // A tag the library lacks gives 0 rather than an error.
        assertEquals(0, counts.getTagCount(brain, (Tag) BiologicalData.instance(ShortTag.class, "TTCATACACC")));
        // Reads TARGET, which fetches the quick view with its tag count before the total of 31 is
        // asked for.
        brain.getProperty(GEOLibrary.TARGET);
        assertEquals(31, counts.getTotalTagCount(brain));
    }

    /** Counts still come after the idle tag-count cache has been cleared (its watcher ends then). */
    @Test
    public void tagCountsAfterTheIdleCacheIsCleared() throws Exception {
        BiologicalDataSet set = transport.populateSet(new BiologicalDataSet(GEOLibrary.class, false), GEOLibrary.class, null, false, false);
        GEOLibrary liver = library(set, "GSM90002");
        // The transport is cast directly; it is the same object getNervousSystem returns for GEO
        // libraries.
        Library.TagCountFactory counts = (Library.TagCountFactory) transport;
        Tag tag = (Tag) BiologicalData.instance(ShortTag.class, "TTCATACACC");
        // This first count downloads the library's tags and fills TAG_COUNT_CACHE.
        assertEquals(15, counts.getTagCount(liver, tag));
        // The private static cache is reached by reflection so the test can see when it empties.
        Field f = GEO.class.getDeclaredField("TAG_COUNT_CACHE");
        f.setAccessible(true);
        Map cache = (Map) f.get(null);
        // Polls up to 250 times at 100 ms, about 25 s, more than the 15 s idle limit in the
        // message below, and stops as soon as the cache is empty.
        for (int i = 0; i < 250 && !cache.isEmpty(); i++)
            Thread.sleep(100);
        assertTrue("cache cleared after 15 s without downloads", cache.isEmpty());
        // With the cache cleared, the same count of 15 must come from a fresh download.
        assertEquals(15, counts.getTagCount(liver, tag));
    }

    /**
     * Add defines copies of the chosen listed libraries, with their taxonomy, in the SAGE
     * libraries: also those listed from the project's GEO cache (seeded from geoCache.default.xml).
     */
    @Test
    public void addDefinesChosenLibrariesWithTaxonomy() throws Exception {
        File dir = Files.createTempDirectory("geo-project").toFile();
        // The current project is saved here and restored in the finally block, so later tests see
        // it again.
        Object project = ApplicationResources.get("APPLICATION_PROJECT");
        ApplicationResources.put("APPLICATION_PROJECT", ApplicationProject.instance("geo", "test", "", dir));
        // The assertion on the next line relies on the cache file already existing in the project
        // directory once the constructor returns.
        final DefineGEOLibraryWidget widget = new DefineGEOLibraryWidget(); // shows "Loading" until the cache is read
        assertTrue("cache copied into the project", new File(dir, "geoCache.xml").isFile());
        final JTable table = (JTable) field(widget, "jTable__db");
        // Three rows are the libraries listed in the cache seeded from geoCache.default.xml.
        assertEquals(3, table.getRowCount());
        final JButton add = (JButton) field(widget, "jButton__add");
        // The clicks run later on the event thread because Add opens a modal dialog. Running them
        // with invokeAndWait would block this thread until the dialog closed, and the loop below
        // could never press OK.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                table.setRowSelectionInterval(0, 0); // GSM90001, Homo sapiens
                table.addRowSelectionInterval(2, 2); // GSM90011, Mus musculus
                add.doClick(); // modal "Library Options"
            }
        });
        // Polls up to 100 times at 100 ms, pressing OK on the current application dialog each
        // round, until both chosen libraries are defined.
        for (int i = 0; i < 100 && SAGE.LIBRARIES.size() < 2; i++) {
            Thread.sleep(100);
            ApplicationDialog.okButton__Click();
        }
        try {
            // Each defined library is listed with its taxonomy accession: 9606 for GSM90001 and
            // 10090 for GSM90011.
            assertEquals("GSM90001 9606 GSM90011 10090 ", defined(table));
        } finally {
            ApplicationResources.put("APPLICATION_PROJECT", project);
            // Iterates over a copy, because removing from SAGE.LIBRARIES while iterating it
            // directly would disturb the iterator.
            for (Iterator it = new ArrayList(SAGE.LIBRARIES).iterator(); it.hasNext();) {
                BiologicalData lib = (BiologicalData) it.next();
                SAGE.LIBRARIES.remove(lib);
                lib.disengage();
            }
        }
    }

    /** An unreadable library cache is reported, and the loading dialog still closes. */
    @Test(timeout = 60000)
    public void unreadableCacheIsReportedAndLoadingEnds() throws Exception {
        File dir = Files.createTempDirectory("geo-project").toFile();
        // The cache holds only an unclosed "<set>" element, so reading it as XML fails.
        Files.write(new File(dir, "geoCache.xml").toPath(), "<set>".getBytes());
        Object project = ApplicationResources.get("APPLICATION_PROJECT");
        ApplicationResources.put("APPLICATION_PROJECT", ApplicationProject.instance("geo", "test", "", dir));
        // A watcher thread checks every 100 ms for a showing dialog titled "Error", disposes it
        // and then ends. It never ends otherwise, so the join below proves the error was reported,
        // and the 60 s timeout bounds the test if no error is shown.
        Thread closer = new Thread() {
            public void run() {
                for (boolean closed = false; !closed; ) {
                    java.awt.Window[] windows = java.awt.Window.getWindows();
                    for (int w = 0; w < windows.length; w++)
                        if (windows[w].isShowing() && windows[w] instanceof javax.swing.JDialog
                            && "Error".equals(((javax.swing.JDialog) windows[w]).getTitle())) {
                            windows[w].dispose();
                            closed = true;
                        }
                    // An interrupt ends the watcher without closing anything.
                    try { Thread.sleep(100); } catch (InterruptedException ex) { return; }
                }
            }
        };
        closer.start();
        try {
            DefineGEOLibraryWidget widget = new DefineGEOLibraryWidget();
            // With the cache unreadable, the table is left with no rows.
            assertEquals(0, ((JTable) field(widget, "jTable__db")).getRowCount());
            closer.join();
        } finally {
            ApplicationResources.put("APPLICATION_PROJECT", project);
        }
    }

    /**
     * With "Mask Singletons" ticked, the defined library's total and tag counts leave out singletons,
     * on the download and on later reads from the cache, while other tags keep their counts.
     */
    @Test
    public void addWithMaskSingletonsCountsSingletonsAsZero() throws Exception {
        Object project = ApplicationResources.get("APPLICATION_PROJECT");
        ApplicationResources.put("APPLICATION_PROJECT", ApplicationProject.instance("geo", "test", "", Files.createTempDirectory("geo-project").toFile()));
        final DefineGEOLibraryWidget widget = new DefineGEOLibraryWidget();
        final JTable table = (JTable) field(widget, "jTable__db");
        final JButton add = (JButton) field(widget, "jButton__add");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                table.setRowSelectionInterval(0, 0); // GSM90001
                add.doClick(); // modal "Library Options"
            }
        });
        // Each round searches every window for the Mask Singletons check box and ticks it before
        // pressing OK, so the Library Options dialog is confirmed with masking on, whenever it
        // appears.
        for (int i = 0; i < 100 && SAGE.LIBRARIES.size() < 1; i++) {
            Thread.sleep(100);
            java.awt.Window[] windows = java.awt.Window.getWindows();
            for (int w = 0; w < windows.length; w++)
                tickMaskSingletons(windows[w]);
            ApplicationDialog.okButton__Click();
        }
        try {
            // The only library defined by this test, since earlier widget tests empty
            // SAGE.LIBRARIES in their finally blocks.
            GEOLibrary lib = (GEOLibrary) SAGE.LIBRARIES.get(0);
            assertEquals(Boolean.TRUE, lib.getProperty(Library.FIELD_SINGLETONS_MASKED));
            assertEquals(Integer.valueOf(29), lib.getProperty(Library.FIELD_TOTAL_TAGS)); // 31 listed, less two singletons
            Library.TagCountFactory counts = (Library.TagCountFactory) BiologicalBrain.getNervousSystem(lib);
            Tag singleton = (Tag) BiologicalData.instance(ShortTag.class, "AGGTCAGGAG");
            assertEquals(0, counts.getTagCount(lib, singleton)); // download
            // A tag counted more than once keeps its count of 12 under masking.
            assertEquals(12, counts.getTagCount(lib, (Tag) BiologicalData.instance(ShortTag.class, "CCCATCGTCC")));
            assertEquals(0, counts.getTagCount(lib, singleton)); // cache hit
        } finally {
            ApplicationResources.put("APPLICATION_PROJECT", project);
            for (Iterator it = new ArrayList(SAGE.LIBRARIES).iterator(); it.hasNext();) {
                BiologicalData lib = (BiologicalData) it.next();
                SAGE.LIBRARIES.remove(lib);
                lib.disengage();
            }
        }
    }

    /**
     * Walks the component tree depth first and ticks the check box labelled "Mask Singletons". A
     * matching check box is not descended into, since the first branch wins even though a
     * JCheckBox is also a Container.
     */
    private static void tickMaskSingletons(java.awt.Component c) {
        if (c instanceof javax.swing.JCheckBox && "Mask Singletons".equals(((javax.swing.JCheckBox) c).getText()))
            ((javax.swing.JCheckBox) c).setSelected(true);
        else if (c instanceof java.awt.Container)
            for (int i = 0; i < ((java.awt.Container) c).getComponentCount(); i++)
                tickMaskSingletons(((java.awt.Container) c).getComponent(i));
    }

    /** Identifier and taxonomy id of each defined library, checking it is a copy of the listed one. */
    private static String defined(JTable table) {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = SAGE.LIBRARIES.iterator(); it.hasNext();) {
            GEOLibrary lib = (GEOLibrary) it.next();
            // For each table row whose column 1 holds the same identifier, the defined library
            // must be a different object from the listed one in the table's model, which is the
            // BiologicalDataSet of listed libraries.
            for (int row = 0; row < table.getRowCount(); row++)
                if (lib.getProperty(Library.FIELD_IDENTIFIER).equals(table.getValueAt(row, 1)))
                    assertNotSame(lib, ((BiologicalDataSet) table.getModel()).get(row));
            sb.append(lib.getProperty(Library.FIELD_IDENTIFIER)).append(' ');
            // Each taxonomy accession follows the identifier, e.g. "GSM90001 9606 ".
            for (Iterator t = lib.getInteractionData(Library.LINK_TAXONOMY); t.hasNext();)
                sb.append(((BiologicalData) t.next()).getProperty(TAXONOMY.FIELD_ACCESSION)).append(' ');
        }
        return sb.toString();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so the field must be
        // declared there and not inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
