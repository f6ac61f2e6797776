/*
 * Offers a Gene Ontology browser as a plug-in. initializePlugin builds one MySQL object from the
 * plug-in's stored preferences and loads its driver. The Tools menu item opens an internal frame
 * holding a GOWidget over a GOStore and a GOLinkerImpl, and both of these share that one object.
 * The database field starts null and only initializePlugin sets it, so that call has to come
 * before the menu item is used. The other methods report identity and version, return null for the
 * icon, status bar and tool bar, and load an optional help set.
 */
package ca.talralix.discoveryspace.go;

import ca.talralix.database.ConnectionSettings;
import ca.talralix.database.MySQL;
import ca.talralix.discoveryspace.ApplicationInternalFrame;
import ca.talralix.discoveryspace.ApplicationPlugin;
import ca.talralix.discoveryspace.ApplicationPreferences;
import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.discoveryspace.DISCOVERYspace;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

/**
 * The Gene Ontology plug-in: its menu item opens a Gene Ontology browser (GOWidget) over the GO
 * database named in the plug-in's settings (schema GOPlugin.xml).
 */
public class GOPlugin implements ApplicationPlugin {

    /**
     * One logger, named after this class and public so the rest of the plug-in can share it.
     */
    public static final Logger logger = Logger.getLogger(GOPlugin.class.getName());

    /**
     * The plug-in identifier, which is also the preference section that the database settings are
     * read from.
     */
    protected static final String IDENTIFIER = "GO_PLUGIN";

    public static final String OPEN_BROWSER_LABEL = "Gene Ontology Browser";

    private static final ApplicationPlugin.Version VERSION = new ApplicationPlugin.Version("plugins/ca.talralix.go_plugin.jar");

    private MySQL database = null;

    /**
     * Reads the database settings; the browser opens connections from them as it needs them.
     */
    public void initializePlugin() {
        database = new MySQL();
        // Host, database name, user and password come from the preferences under IDENTIFIER, and
        // the port is always 3306. No connection is opened here; the MySQL object opens
        // connections only when they are requested.
        database.setConnectionSettings(new ConnectionSettings(
            ApplicationPreferences.get(IDENTIFIER, "DBHOST").toString(), 3306,
            ApplicationPreferences.get(IDENTIFIER, "DBNAME").toString(),
            ApplicationPreferences.get(IDENTIFIER, "USERNAME").toString(),
            ApplicationPreferences.get(IDENTIFIER, "PASSWORD").toString()));
        try {
            database.initialize();
        }
        catch (SQLException ex) {
            // A driver that cannot be loaded is only reported; the settings stay in place and the
            // plug-in stays loaded.
            ApplicationResources.reportWarning(ex);
        }
    }

    private ActionListener AL = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Each click adds a new GOWidget, with its own GOStore and GOLinkerImpl, to the frame
            // returned for "GO_BROWSER"; DISPOSE_ON_CLOSE releases the frame when it is closed.
            ApplicationInternalFrame frame = ApplicationInternalFrame.instance("GO_BROWSER", true, OPEN_BROWSER_LABEL, true, true, false, false);
            frame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(new GOWidget(new GOStore(database), new GOLinkerImpl(database)));
            frame.pack();
            frame.show();
        }
    };

    public ApplicationPlugin.PluggableMenuItem[] getPluginMenuItems() {
        // The item goes under a Tools menu and gets the listener attached here, so each call
        // returns a fresh item wired to the same action.
        ApplicationPlugin.PluggableMenuItem item = new ApplicationPlugin.PluggableMenuItem(new String[] {"Tools"}, OPEN_BROWSER_LABEL);
        ((JMenuItem) item.getJMenuItem()).addActionListener(AL);
        return new ApplicationPlugin.PluggableMenuItem[] {item};
    }

    public String getPluginIdentifier() {
        return IDENTIFIER;
    }

    public String getPluginName() {
        return "Gene Ontology Plugin";
    }

    public ApplicationPlugin.Version getPluginVersion() {
        return VERSION;
    }

    public String getPluginAuthour() {
        return VERSION.getAuthor();
    }

    public ImageIcon getPluginIcon() {
        return null;
    }

    public JComponent getPluginStatusBar() {
        return null;
    }

    public JToolBar getPluginToolBar() {
        return null;
    }

    public HelpSet getPluginHelpSet() {
        ClassLoader loader = DISCOVERYspace.getApplicationPluginManager().getPluginClassLoader();
        // The help set is found through the plug-in manager's class loader. A missing resource
        // returns null; a HelpSetException is logged as a warning and also ends in null.
        URL url = loader.getResource("help/GOPlugin.hs");
        if (null != url) {
            try {
                return new HelpSet(loader, url);
            }
            catch (HelpSetException ex) {
                logger.warning("Error when loading HelpSet for the GO plugin: " + ex.getMessage());
            }
        }
        return null;
    }
}
