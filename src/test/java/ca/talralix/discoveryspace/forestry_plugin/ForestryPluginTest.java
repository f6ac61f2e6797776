package ca.talralix.discoveryspace.forestry_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.talralix.discoveryspace.DISCOVERYspace;
import ca.talralix.discoveryspace.PluginManager;
import ca.talralix.discoveryspace.forestry_plugin.kdom.ForestryData;
import ca.talralix.discoveryspace.kdom.SWISSPROT;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalContainer;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalNervousSystem;

import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Forestry plug-in's transport against the local sample database (db/start-databases.sh):
 * loading ESTs through its query dialog and linking them to Swiss-Prot and back.
 */
public class ForestryPluginTest {

    /** What the test "user" does in the query dialog. */
    interface Answer {
        void fill(QueryFrame qf);
    }

    private static BiologicalNervousSystem transport;

    /** As at start-up: the plug-in is found in a plug-in directory with its schema, registered and initialised. */
    @BeforeClass
    public static void loadPlugin() throws Exception {
        File dir = Files.createTempDirectory("forestry-plugin").toFile();
        File pkg = new File(dir, "ca/talralix/discoveryspace/forestry_plugin");
        pkg.mkdirs();
        copy(ForestryPlugin.class.getResourceAsStream("ForestryPlugin.class"), new File(pkg, "ForestryPlugin.class"));
        copy(ForestryPlugin.class.getResourceAsStream("/ForestryPlugin.xml"), new File(dir, "ForestryPlugin.xml"));

        PluginManager manager = new PluginManager(BiologicalBrain.getBrainClassLoader());
        // the program's static plug-in manager, which the plug-in asks for its class loader
        Field f = DISCOVERYspace.class.getDeclaredField("PLUGIN_MANAGER");
        f.setAccessible(true);
        f.set(null, manager);
        assertTrue(manager.registerClasses(dir.getCanonicalFile()));
        manager.loadPlugins();

        ForestryPlugin plugin = (ForestryPlugin) manager.getPlugin("FORESTRY_PLUGIN");
        transport = plugin.getNervousSystemPluginNervousSystem();
        BiologicalBrain.setNervousSystem(transport, ForestryData.class);
        plugin.initializePlugin();
    }

    private static void copy(InputStream in, File to) throws Exception {
        Files.copy(in, to.toPath());
        in.close();
    }

    /** Runs the transport's populateSet while another thread answers its query dialog. */
    private static BiologicalDataSet query(final Answer answer) throws Exception {
        Thread user = new Thread() {
            public void run() {
                try {
                    final QueryFrame qf = waitForDialog();
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            answer.fill(qf);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        user.start();
        BiologicalDataSet set = BiologicalBrain.getNervousSystem(ForestryData.class).populateSet(ForestryData.class, null, true);
        user.join(10000);
        return set;
    }

    private static QueryFrame waitForDialog() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Window[] windows = Window.getWindows();
            for (int j = 0; j < windows.length; j++)
                if (windows[j] instanceof QueryFrame && windows[j].isShowing())
                    return (QueryFrame) windows[j];
            Thread.sleep(50);
        }
        throw new IllegalStateException("The query dialog did not open");
    }

    /** The ESTs in the set once its background query has delivered count of them, in set order. */
    private static List rows(BiologicalDataSet set, int count) throws InterruptedException {
        for (int i = 0; i < 200 && set.size() < count; i++)
            Thread.sleep(50);
        Thread.sleep(300); // no more than count arrive
        List rows = new ArrayList();
        for (Iterator it = set.iterator(); it.hasNext();)
            rows.add(it.next());
        return rows;
    }

    /** The accessions of the ESTs, sorted (an EST present twice is listed twice). */
    private static String accessions(Collection data) {
        List names = new ArrayList();
        for (Iterator it = data.iterator(); it.hasNext();)
            names.add(((BiologicalData) it.next()).getProperty(ForestryData.FIELD_ACCESSION).toString());
        Collections.sort(names);
        return names.toString();
    }

    /** Description and e-value constraints are AND'd; each EST comes with its hit, e-value and score. */
    @Test
    public void loadsESTsMatchingTheQuery() throws Exception {
        BiologicalDataSet set = query(new Answer() {
            public void fill(QueryFrame qf) {
                qf.jTextFieldDesc.setText("chloro");
                qf.jTextFieldEval.setText("1e-10");
                qf.jButtonOK.doClick();
            }
        });
        List rows = rows(set, 4);
        assertEquals("[WS0101_A01, WS0101_A02, WS0101_B05, WS0103_G04]", accessions(rows));
        BiologicalData b05 = null;
        for (int i = 0; i < rows.size(); i++)
            if ("WS0101_B05".equals(((BiologicalData) rows.get(i)).getProperty(ForestryData.FIELD_ACCESSION)))
                b05 = (BiologicalData) rows.get(i);
        assertEquals("sp|P04778|CB21_ARATH Chlorophyll a-b binding protein 1, chloroplastic",
                     b05.getProperty(ForestryData.FIELD_DESCRIPTION));
        assertEquals(Double.valueOf(1e-80), b05.getProperty(ForestryData.FIELD_EVALUE));
        assertEquals(Double.valueOf(298), b05.getProperty(ForestryData.FIELD_SCORE));
    }

    /** "Exact" matches the whole accession in any letter case; the score is a minimum. */
    @Test
    public void exactAccessionAndMinimumScore() throws Exception {
        BiologicalDataSet set = query(new Answer() {
            public void fill(QueryFrame qf) {
                qf.jTextFieldAccession.setText("ws0101_a0");
                qf.jTextFieldScore.setText("100");
                qf.jButtonOK.doClick();
            }
        });
        assertEquals("[WS0101_A01]", accessions(rows(set, 1)));

        set = query(new Answer() {
            public void fill(QueryFrame qf) {
                qf.jTextFieldAccession.setText("ws0101_a02");
                qf.jCheckBoxAccession.setSelected(true);
                qf.jButtonOK.doClick();
            }
        });
        assertEquals("[WS0101_A02]", accessions(rows(set, 1)));
    }

    /** Cancel runs no query: the set stays empty, and no search fails or reports an error. */
    @Test
    public void cancelledQueryLoadsNothing() throws Exception {
        final List failures = new ArrayList();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                failures.add(e);
            }
        });
        BiologicalDataSet set;
        try {
            set = query(new Answer() {
                public void fill(QueryFrame qf) {
                    qf.jTextFieldDesc.setText("chloro");
                    qf.jButtonCancel.doClick();
                }
            });
            Thread.sleep(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("[]", failures.toString());
        assertEquals(0, set.size());
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++)
            assertTrue("no dialog left open", !(windows[i] instanceof JDialog && windows[i].isShowing()));
    }

    /**
     * The Swiss-Prot link of an EST leads to the entry whose accession its hit names; from that
     * entry the same link leads back to every EST hitting it, each once (the loaded EST itself).
     */
    @Test
    public void linksESTToSwissProtAndBack() throws Exception {
        BiologicalDataSet set = query(new Answer() {
            public void fill(QueryFrame qf) {
                qf.jTextFieldAccession.setText("WS0101_A01");
                qf.jCheckBoxAccession.setSelected(true);
                qf.jButtonOK.doClick();
            }
        });
        BiologicalData est = (BiologicalData) rows(set, 1).get(0);

        Collection entries = est.getInteractionDataList(ForestryData.LINK_SWISSPROT);
        assertEquals(1, entries.size());
        BiologicalData entry = (BiologicalData) entries.iterator().next();
        assertTrue(entry instanceof SWISSPROT);
        assertEquals("P10795", entry.getProperty(SWISSPROT.FIELD_ACCESSION));

        Collection back = entry.getInteractionDataList(ForestryData.LINK_SWISSPROT);
        assertEquals("[WS0101_A01, WS0101_A02]", accessions(back));
        assertTrue(back.contains(est));
    }

    /** An EST reached through a link is filled from the database by its name; a name it lacks is blank. */
    @Test
    public void linkedESTFetchesItsHitAndAnUnknownOneIsBlank() throws Exception {
        BiologicalData entry = BiologicalData.instance(SWISSPROT.class, "Q42547");
        Collection ests = entry.getInteractionDataList(ForestryData.LINK_SWISSPROT);
        assertEquals("[WS0102_D03, WS0104_B10]", accessions(ests));
        BiologicalData est = BiologicalData.instance(ForestryData.class, "WS0104_B10");
        assertTrue(ests.contains(est));
        assertEquals("sp|Q42547|CATA3_ARATH Catalase-3", est.getProperty(ForestryData.FIELD_DESCRIPTION));
        assertEquals(Double.valueOf(0.008), est.getProperty(ForestryData.FIELD_EVALUE));
        assertEquals(Double.valueOf(36.6), est.getProperty(ForestryData.FIELD_SCORE));
        BiologicalData unknown = BiologicalData.instance(ForestryData.class, "WS9999_Z99");
        assertSame(BiologicalContainer.BLANK_ENTRY, unknown.getProperty(ForestryData.FIELD_SCORE));
    }
}
