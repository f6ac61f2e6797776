package ca.talralix.discoveryspace.go;

import ca.talralix.database.ConnectionSettings;
import ca.talralix.database.Database;
import ca.talralix.database.MySQL;
import ca.talralix.discoveryspace.ApplicationPreferences;
import ca.talralix.discoveryspace.DISCOVERYspace;
import ca.talralix.discoveryspace.PluginManager;
import ca.talralix.kdom.BiologicalBrain;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * The sample GO database (db/start-databases.sh), reached as at start-up: the GO plug-in is found
 * in a plug-in directory with its schema, and its settings name the database. Done once per JVM,
 * as a schema can be put only once.
 */
final class SampleDatabase {

    private static PluginManager manager;
    private static MySQL database;

    private SampleDatabase() {
    }

    static synchronized PluginManager manager() throws Exception {
        if (null == manager) {
            File dir = Files.createTempDirectory("go-plugin").toFile();
            File pkg = new File(dir, "ca/talralix/discoveryspace/go");
            pkg.mkdirs();
            copy(GOPlugin.class.getResourceAsStream("GOPlugin.class"), new File(pkg, "GOPlugin.class"));
            copy(GOPlugin.class.getResourceAsStream("/GOPlugin.xml"), new File(dir, "GOPlugin.xml"));
            manager = new PluginManager(BiologicalBrain.getBrainClassLoader());
            // the program's plug-in manager, which the plug-in asks for its class loader
            Field f = DISCOVERYspace.class.getDeclaredField("PLUGIN_MANAGER");
            f.setAccessible(true);
            if (null == f.get(null)) {
                f.set(null, manager);
            }
            manager.registerClasses(dir.getCanonicalFile());
            manager.loadPlugins();
        }
        return manager;
    }

    /** A database built from the GO plug-in's settings, as GOPlugin.initializePlugin builds it. */
    static synchronized Database get() throws Exception {
        if (null == database) {
            manager();
            database = new MySQL();
            database.setConnectionSettings(new ConnectionSettings(
                ApplicationPreferences.get("GO_PLUGIN", "DBHOST").toString(), 3306,
                ApplicationPreferences.get("GO_PLUGIN", "DBNAME").toString(),
                ApplicationPreferences.get("GO_PLUGIN", "USERNAME").toString(),
                ApplicationPreferences.get("GO_PLUGIN", "PASSWORD").toString()));
            database.initialize();
        }
        return database;
    }

    private static void copy(InputStream in, File to) throws Exception {
        Files.copy(in, to.toPath());
        in.close();
    }
}
