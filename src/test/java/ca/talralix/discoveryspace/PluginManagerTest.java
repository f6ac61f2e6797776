/*
 * Tests plug-in loading, version ordering and transport class ordering. One test builds a plug-in
 * directory in a temporary folder, with a class file placed under its package path and an XML
 * schema beside it. It runs the manager as at startup and checks that exactly one plug-in is
 * found, instantiated, and has its schema default stored in the preferences. The other two tests
 * check pure value logic with no files involved.
 */
package ca.talralix.discoveryspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginManagerTest {
    /**
     * JUnit creates a new folder before each test and deletes it afterwards, so copied files never
     * carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * As at startup: a plug-in directory is registered and scanned; a class implementing
     * ApplicationNervousSystemPlugin is found from its class file, its schema is read and it is
     * instantiated.
     */
    @Test
    public void findsTransportPluginInPluginDirectory() throws Exception {
        File dir = tmp.newFolder("plugins");
        File pkg = new File(dir, "ca/talralix/discoveryspace");
        pkg.mkdirs();
        // The class file comes from the test classpath and must sit under the directory path of
        // its package to be found by name.
        InputStream in = getClass().getResourceAsStream("PluginManagerTestTransport.class");
        Files.copy(in, new File(pkg, "PluginManagerTestTransport.class").toPath());
        in.close();
        // The schema's id and setting id are the two keys used in the preferences check below.
        FileWriter schema = new FileWriter(new File(dir, "PluginManagerTestTransport.xml"));
        schema.write("<schema id=\"TEST_TRANSPORT_PLUGIN\"><settings><section name=\"Server\">"
                     + "<setting id=\"DBHOST\" name=\"Host\"><class name=\"java.lang.String\"/><default>127.0.0.1</default></setting>"
                     + "</section></settings></schema>");
        schema.close();

        PluginManager manager = new PluginManager(getClass().getClassLoader());
        manager.addIgnoreFileMask(".svn");
        // The canonical path is passed, and true from the call means registration succeeded.
        assertTrue(manager.registerClasses(dir.getCanonicalFile()));
        // Loading comes after registering, since it works from the registered classes.
        manager.loadPlugins();

        ApplicationPlugin[] plugins = manager.getAllPlugins();
        assertEquals(1, plugins.length);
        assertTrue(plugins[0] instanceof ApplicationNervousSystemPlugin);
        assertEquals("TEST_TRANSPORT_PLUGIN", plugins[0].getPluginIdentifier());
        assertEquals("127.0.0.1", ApplicationPreferences.get("TEST_TRANSPORT_PLUGIN", "DBHOST"));
    }

    /** A newer release has the larger version number, whatever its later parts. */
    @Test
    public void versionNumbersFollowTheReleaseOrder() {
        assertTrue(new ApplicationPlugin.Version(null, null, null, "2.0.0").getVersionNumber()
                   > new ApplicationPlugin.Version(null, null, null, "1.9.9").getVersionNumber());
        // As a decimal, 1.10 would be 1.1 and rank below 1.99; the second part must be compared as
        // the whole number 10 against 9.
        assertTrue(new ApplicationPlugin.Version(null, null, null, "1.10").getVersionNumber()
                   > new ApplicationPlugin.Version(null, null, null, "1.9.9b").getVersionNumber());
    }

    /** Transports are registered superclass first, so the more specific class is registered last. */
    @Test
    public void classComparatorPutsSuperclassesFirst() {
        // The map holds all four keys only if the comparator never returns 0 for two distinct
        // classes. Sibling classes JLabel and JPanel come out in name order.
        java.util.TreeMap map = new java.util.TreeMap(ApplicationNervousSystemPlugin.CLASS_COMPARATOR);
        map.put(javax.swing.JPanel.class, "");
        map.put(java.awt.Container.class, "");
        map.put(javax.swing.JComponent.class, "");
        map.put(javax.swing.JLabel.class, "");
        assertEquals("[class java.awt.Container, class javax.swing.JComponent, class javax.swing.JLabel, class javax.swing.JPanel]",
                     map.keySet().toString());
    }
}
