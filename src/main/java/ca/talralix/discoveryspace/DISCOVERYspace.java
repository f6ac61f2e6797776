/*
 * Starts the desktop application and sets up everything it needs before showing the main window.
 * `main` turns `--name=value` and `--flag` arguments into `ARGS`, then builds `DISCOVERYspace`.
 * The constructor runs startup in a fixed order: splash dialog, look and feel, home directory,
 * `BiologicalBrain` class registration and cache, `PluginManager` scan and cache, preferences,
 * nervous-system registration per data class, plugin initialization, merged help, and finally the
 * `ApplicationFrame`. Before `main` runs, static initializers read the version and redirect
 * `System.out` and `System.err` into the log frame. The static desktop helpers and `exit` work on
 * `MAIN_FRAME`, which is only set at the end of the constructor.
 */
package ca.talralix.discoveryspace;

import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalNervousSystem;
import ca.talralix.kdom.BiologicalWebSupport;
import ca.talralix.kdom.GlobalProperties;
import ca.talralix.util.JarInfo;
import ca.talralix.util.SystemProperties;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * The main class of the DISCOVERYspace application.
 * @see ApplicationPreferences
 * @see ApplicationResources
 */
public class DISCOVERYspace {

    /**
     * Shared logger for the whole application. Most startup detail is logged at fine level.
     */
    public static final Logger logger =
        Logger.getLogger(DISCOVERYspace.class.getName());

    /**
     * Read from the jar through `JarInfo` in the block below. It falls back to "3" when the read
     * returns null or throws `IOException`. Besides the startup log, it also forms part of the
     * brain cache code.
     */
    public static final String VERSION_LABEL;
    public static final String DATE_LABEL;

    static {
        // Locals collect the results so each final static is assigned exactly once, after the try,
        // whether or not the jar read succeeded.
        String version = null;
        String date    = null;
        try {
            JarInfo ji = new JarInfo("ca.talralix.discoveryspace.jar");
            version = ji.getVersion();
            date    = ji.getDate("MMMM dd, yyyy");
        } catch (IOException x) {};
        // A missing version becomes "3" and a missing date becomes an empty label, so both fields
        // are never null.
        VERSION_LABEL = (version == null ? "3" : version );
        DATE_LABEL    = (date    == null ? "" : date );
    }

    private static final boolean PACK_FRAME = false;

    //////////////////////////////////////////////////////////////////////////
    // STATIC APPLICATION REFERENCES
    //////////////////////////////////////////////////////////////////////////

    private static ApplicationFrame MAIN_FRAME = null;
    /**
     * Set in the constructor after the KDOM stage. Until then `getApplicationPluginManager`
     * returns null.
     */
    private static PluginManager PLUGIN_MANAGER = null;

    //////////////////////////////////////////////////////////////////////////
    // ERROR CODES
    //////////////////////////////////////////////////////////////////////////

    public static final int ERR_RESOURCE_NOT_FOUND = 100;

    /**
     * Both streams are created in the static block below and become the process-wide `System.out`
     * and `System.err`.
     */
    public static LogOutputStream logOutputStream = null;
    public static PrintStream logPrintStream = null;

    //////////////////////////////////////////////////////////////////////////
    // APPLICATION ENVIRONMENTAL SETTINGS
    //////////////////////////////////////////////////////////////////////////


    static ApplicationLogFrame logFrame = new ApplicationLogFrame();

    /**
     * Becomes true only when the argument `--test-all-links` is given with a value equal to "yes",
     * ignoring case.
     */
    public static boolean enableTestingMenuItems = false;

    // this is inelegant, but we need to make sure we are capturing
    // all the startup messages
    static {
        // Printed before the redirection below, so this line still reaches the original error
        // stream.
        System.err.println("Redirecting output to Application Log");
        // Static initializers run in textual order, so `logFrame` already exists here. Because
        // this runs during class initialization, before `main`, every message from `main` onward
        // lands in the log frame.
        logFrame.show();
        logOutputStream = new LogOutputStream(logFrame);
        logPrintStream  = new PrintStream(logOutputStream);
        try {
            // The original error stream is stored before it is replaced, so the log frame keeps a
            // route to the real console.
            ApplicationLogFrame.origStdErr = System.err;
            System.setErr(logPrintStream);
            System.setOut(logPrintStream);
        } catch (Exception ex) {
            // If replacing the streams fails, the trace goes to the log stream, which is still
            // usable.
            ex.printStackTrace(logPrintStream);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // APPLICATION COMMAND LINE SETTINGS
    //////////////////////////////////////////////////////////////////////////

    private static final HashMap ARGS = new HashMap();
    /**
     * Splits `--key=value` at the first '=', because the first group is reluctant and the `$`
     * anchor makes the second take the rest. For example, `--test-all-links=yes` gives
     * "test-all-links" and "yes", and `--a=b=c` gives "a" and "b=c".
     */
    private static final Pattern ARG_REGEX = Pattern.compile("^--(.*?)\\=(.*?)$");

    ////////////////////////////////////////////////////////////////////////////
    // APPLICATION CONSTRUCTOR
    ////////////////////////////////////////////////////////////////////////////

    public DISCOVERYspace() {

        logger.info(
                   "Running DISCOVERYspace version "+
                   VERSION_LABEL+
                    ", "+DATE_LABEL);

        String os   = System.getProperty("os.name");
        String vers = System.getProperty("os.version");

        logger.info("OS:"+os+" "+vers);
        logger.info("Time: "+new java.util.Date(System.currentTimeMillis()).toString());

        logger.fine("System properties are: "+System.getProperties().toString());

        // Final so the anonymous thread and the plugin listener below can reach it.
        final ApplicationStartupDialog dialog = new ApplicationStartupDialog();

        // keep this thread at low, intentionally
        // show startup dialog ...
        new Thread() {
            public void run() {
                // The splash dialog is shown from its own minimum-priority thread while the
                // constructor continues startup on the calling thread.
                this.setPriority(Thread.MIN_PRIORITY);
                dialog.setVisible(true);
            }
        }.start();

        // pause here until the startup dialog has actually done its setVisible() thing
        while ( ! dialog.isShowing() ) {
            // Yields until the dialog is really on screen, so the following `setMessage` calls
            // update a visible dialog.
            Thread.currentThread().yield();
        }

        //////////////////////////////////////////////////////////////////////////
        // LOOK AND FEEL
        //////////////////////////////////////////////////////////////////////////

        setLookAndFeel();

        //////////////////////////////////////////////////////////////////////////
        // APPLICATION ENVIRONMENTAL SETUP
        //////////////////////////////////////////////////////////////////////////

        File home_dir = new File(SystemProperties.USER_HOME + File.separatorChar + "discoveryspace" + File.separatorChar);

        // `getCanonicalPath` can throw `IOException`; here it only affects the log message, so
        // startup continues.
        try {
            logger.fine("HOME DIRECTORY IS "+home_dir.getCanonicalPath());
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // The result of `mkdir` is not checked, so an existing directory is fine. Only a
        // `SecurityException` stops startup, with exit status 1.
        try {
            // create application home dir
            home_dir.mkdir();
        } catch (SecurityException ex) {
            JOptionPane.showMessageDialog(null,
                                          "Could not obtain permission to create application directory:\n" +
                                          SystemProperties.USER_HOME + File.separatorChar + "discoveryspace\n\n" +
                                          "Consult your System Administrator.", "Error Creating Directory", JOptionPane.ERROR_MESSAGE);
            System.exit(1); //bail
        }

        //////////////////////////////////////////////////////////////////////////
        // PLUGIN AND DATA SETUP
        //////////////////////////////////////////////////////////////////////////

        try {

            dialog.setMessage("Preparing KDOM ...");

            // REGISTER BIOLOGICAL DATA
            BiologicalBrain.addIgnoreFileMask(".svn");
            // Relative paths resolve against the working directory. Locations are registered in
            // order: neighbouring development folders, the local kdomgsc jar, the user's plugins
            // folder, then `./plugins`. An `IOException` from `getCanonicalFile` jumps to the
            // outer catch and skips all remaining KDOM and plugin setup.
            BiologicalBrain.registerClasses( new File("../kdomgsc/etc").getCanonicalFile());
            BiologicalBrain.registerClasses( new File("../kdomgsc/classes").getCanonicalFile());
            BiologicalBrain.registerClasses( new File("../sage_plugin/etc").getCanonicalFile());
            BiologicalBrain.registerClasses( new File("../sage_plugin/classes").getCanonicalFile());
            BiologicalBrain.registerClasses( new File("../cmost_plugin/etc").getCanonicalFile());
            BiologicalBrain.registerClasses( new File("../cmost_plugin/classes").getCanonicalFile());
            BiologicalBrain.registerClasses( new File("../crypto_plugin/etc").getCanonicalFile());
            BiologicalBrain.registerClasses( new File("../crypto_plugin/classes").getCanonicalFile());
            BiologicalBrain.registerClasses( new File("./ca.talralix.kdomgsc.jar").getCanonicalFile());
            BiologicalBrain.registerClasses( new File(SystemProperties.USER_HOME +
                                                      File.separatorChar + "discoveryspace" +
                                                      File.separatorChar+"plugins").getCanonicalFile());

            BiologicalBrain.registerClasses( new File("./plugins").getCanonicalFile());

            // We have registered all the classes required for Kdom to initialize.
            // Set up what to cache and how ...
            File brain_file = new File(home_dir + File.separator + "brainCache.xml");
            // The cache lives in the home directory created above as `brainCache.xml`.
            logger.fine("Brain_Cache_File: "+brain_file.getCanonicalPath());

            // For example, version "3" with the jar at /opt/ds gives the code
            // "3-/opt/ds/ca.talralix.kdomgsc.jar". Moving the jar or changing the version yields a
            // different code.
            String version_code = VERSION_LABEL+"-"+(new File("./ca.talralix.kdomgsc.jar").getCanonicalPath()); //ties the cache to the version and jar location
            logger.fine("BRAIN CACHE CODE: "+version_code);

            // With `--force-initialization`, the brain is rebuilt and saved unconditionally. A
            // failed save is only reported as a warning, and startup continues.
            if (ARGS.containsKey("force-initialization")) {
                dialog.setMessage("Initializing KDOM from scratch ...");
                logger.fine("Initializing KDOM from scratch ...FORCE INITIALIZATION");
                BiologicalBrain.initialize();
                try {
                    dialog.setMessage("Saving KDOM cache ...");
                    logger.fine("SAVING KDOM CACHE(1)");
                    BiologicalBrain.saveCache(brain_file, version_code);
                    logger.fine("SAVING CACHE SAVED(1)");
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                    ApplicationResources.reportWarning(new Exception("Could not cache the semantic web.", ex2));
                }
            } else {
                // try and load from cache
                try {
                    dialog.setMessage("Loading KDOM cache ...");
                    logger.fine("LOOKING FOR BRAIN CACHE FILE IN: "+brain_file.getCanonicalPath());
                    // A missing cache is turned into an exception so it takes the same rebuild
                    // path as any other load failure.
                    if (!brain_file.exists()) throw new FileNotFoundException("KDOM Brain cache does not exist: "+brain_file.getCanonicalPath());
                    // With `--ignore-changes`, `loadCache` receives true instead of the version
                    // code. Otherwise the cache is checked against `version_code`.
                    if (ARGS.containsKey("ignore-changes")) {
                        BiologicalBrain.loadCache(brain_file,
                                                  ARGS.containsKey("ignore-changes") ? true : false);
                    } else {
                        BiologicalBrain.loadCache(brain_file, version_code);
                    }
                } catch (Exception ex) {
                    // Any load failure leads to a full rebuild, a save, and then process exit with
                    // status 0, so startup never continues past this point in that case. A failed
                    // save exits with status 1.
                    logger.fine("ENCOUNTERED ERROR WHEN LOADING BRAIN CACHE: "+ex.getMessage());
                    ex.printStackTrace();

                    // The splash is hidden and the thread spins until it is gone before the modal
                    // notice opens with the dialog as its parent.
                    dialog.hide();
                    dialog.setVisible(false);
                    while (dialog.isShowing()) Thread.currentThread().yield();

                    JOptionPane.showMessageDialog(
                                                 dialog,
                                                 "DISCOVERYspace needs to initialize internal\n" +
                                                 "data structures. This procedure is only\n" +
                                                 "required after initial installation and\n" +
                                                 "when additional plugins are installed.\n\n" +
                                                 "The procedure may take a few minutes.\n\n" +
                                                 "The application will exit after this procedure\n" +
                                                 "and you will be required to restart.\n\n" +
                                                 "Click OK to proceed.","DISCOVERYspace Initialization",JOptionPane.PLAIN_MESSAGE);
                    // The splash is shown again so progress messages are visible during the
                    // rebuild.
                    dialog.show();
                    dialog.setMessage("Initializing KDOM from scratch ...");
                    BiologicalBrain.initialize();
                    try {
                        dialog.setMessage("Saving KDOM cache ...");
                        logger.fine("SAVING KDOM CACHE(2)");
                        BiologicalBrain.saveCache(brain_file, version_code);
                        logger.fine("SAVING CACHE SAVED(2)");
                    } catch (IOException ex2) {
                        ApplicationResources.reportWarning(new Exception("Could not cache the semantic web.", ex2));
                        System.exit(1); //bail
                    }

                    dialog.hide();
                    dialog.setVisible(false);
                    while (dialog.isShowing()) Thread.currentThread().yield();

                    JOptionPane.showMessageDialog(dialog, "Procedure complete.\n\nPlease restart DISCOVERYspace.", "Complete", JOptionPane.PLAIN_MESSAGE);

                    // the user has to restart the application after initialization
                    System.exit(0);
                }

            }

            //
            // LOAD PLUGIN CLASSES AND INITIALIZE
            //

            dialog.setMessage("Scanning for plugins ...");
            // Using the brain class loader lets plugin classes see the classes registered with
            // `BiologicalBrain` above.
            PLUGIN_MANAGER = new PluginManager(BiologicalBrain.getBrainClassLoader());
            ApplicationResources.put("APPLICATION_PLUGIN_MANAGER",PLUGIN_MANAGER);
            // Added before any `registerClasses` or load call, so every plugin reported under
            // `PROPERTY_PLUGIN_ADDED` during loading updates the splash text and its plugin list.
            // The event's new value must be an `ApplicationPlugin`.
            PLUGIN_MANAGER.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    if (e.getPropertyName().equals(
                                                  "PROPERTY_PLUGIN_ADDED")) {
                        dialog.setMessage("Found " + ((ApplicationPlugin)e.getNewValue()).getPluginName() + ".");
                        dialog.addPlugin((ApplicationPlugin)e.getNewValue());
                    }
                }
            });

            PLUGIN_MANAGER.addIgnoreFileMask(".svn");
            // Plugin search locations. Unlike the others, `./plugins` on the last call is passed
            // without `getCanonicalFile`.
            PLUGIN_MANAGER.registerClasses( new File("./etc/plugins").getCanonicalFile());
            PLUGIN_MANAGER.registerClasses( new File("./classes/ca/talralix/discoveryspace/plugins").getCanonicalFile());
            PLUGIN_MANAGER.registerClasses( new File("../sage_plugin/etc").getCanonicalFile());
            PLUGIN_MANAGER.registerClasses( new File("../sage_plugin/classes").getCanonicalFile());
            PLUGIN_MANAGER.registerClasses( new File("../cmost_plugin/etc").getCanonicalFile());
            PLUGIN_MANAGER.registerClasses( new File("../cmost_plugin/classes").getCanonicalFile());
            PLUGIN_MANAGER.registerClasses( new File("../sage_clustering_plugin/etc").getCanonicalFile());
            PLUGIN_MANAGER.registerClasses( new File("../sage_clustering_plugin/classes").getCanonicalFile());
            PLUGIN_MANAGER.registerClasses( new File("../crypto_plugin/etc").getCanonicalFile());
            PLUGIN_MANAGER.registerClasses( new File("../crypto_plugin/classes").getCanonicalFile());

            PLUGIN_MANAGER.registerClasses( new File(SystemProperties.USER_HOME +
                                                      File.separatorChar + "discoveryspace" +
                                                      File.separatorChar+"plugins").getCanonicalFile());

            PLUGIN_MANAGER.registerClasses( new File("./plugins"));

            // load cached plugin data
            if (ARGS.containsKey("force-initialization")) {
                dialog.setMessage("Initializing plugins from scratch ...");
                PLUGIN_MANAGER.loadPlugins();
                try {
                    dialog.setMessage("Saving plugin cache ...");
                    PLUGIN_MANAGER.saveCache(new File(SystemProperties.USER_HOME +
                                                      File.separatorChar + "discoveryspace" +
                                                      File.separatorChar + "pluginCache.xml"));
                } catch (IOException ex2) {
                    ApplicationResources.reportWarning(new Exception("Could not cache the plugin setup.", ex2));
                }
            } else {
                // Only an `IllegalStateException` from `loadCache` triggers a rebuild. Any other
                // exception reaches the outer catch, and the rest of this block is skipped.
                try {
                    dialog.setMessage("Loading plugin cache ...");
                    PLUGIN_MANAGER.loadCache(new File(SystemProperties.USER_HOME +
                                                      File.separatorChar + "discoveryspace" +
                                                      File.separatorChar + "pluginCache.xml"));
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                    // try to load the plugins from scratch rather than from the cache data
                    dialog.setMessage("Initializing plugins from scratch ...");
                    PLUGIN_MANAGER.loadPlugins();
                    try {
                        dialog.setMessage("Saving plugin cache ...");
                        PLUGIN_MANAGER.saveCache(new File(SystemProperties.USER_HOME +
                                                          File.separatorChar + "discoveryspace" +
                                                          File.separatorChar + "pluginCache.xml"));
                    } catch (IOException ex2) {
                        ApplicationResources.reportWarning(new Exception("Could not cache the plugin setup.", ex2));
                    }
                }
            }



            // The stored value is compared with `compareToIgnoreCase`, so "yes", "YES" and "Yes"
            // all enable the testing menu items.
            if (ARGS.containsKey("test-all-links")) {
                String val = (String)ARGS.get("test-all-links");
                if (val.compareToIgnoreCase("yes")==0) enableTestingMenuItems = true;
            }

        } catch (Exception ex) {
            // Covers everything from the KDOM stage through the argument check. The trace is
            // printed and startup carries on with font and web setup.
            ex.printStackTrace();
        }

        // A 10-point version of the default label font, shared through `GlobalProperties` under
        // `DEFAULT_FONT`.
        Font f = new javax.swing.JLabel().getFont().deriveFont(10F);
        GlobalProperties.put("DEFAULT_FONT", f);

        dialog.setMessage("Adding web support ...");
        // URLs requested through `BiologicalBrain` open in the system browser via
        // `BrowserLauncher`. A failure becomes a warning instead of propagating to the caller.
        BiologicalBrain.setWebSupport(new BiologicalWebSupport() {
            public void openURL(String url) {
                try {
                    BrowserLauncher.openURL(url);
                } catch (Exception ex) {
                    ApplicationResources.reportWarning(ex);
                }
            }
        });

        //////////////////////////////////////////////////////////////////////////
        // IMPORTANT PREFERENCES UPDATES AND DATA STRUCTURE INITIALIZATIONS
        //////////////////////////////////////////////////////////////////////////

        dialog.setMessage("Loading settings ...");

        // Reads the same `SETTINGS` file that the frame listener below writes. A read failure is
        // printed and startup continues.
        try {
            ApplicationPreferences.load(new File(SystemProperties.USER_HOME +
                                                 File.separatorChar + "discoveryspace" +
                                                 File.separatorChar + "SETTINGS"));
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        //////////////////////////////////////////////////////////////////////////
        // DISCOVERY OF NERVOUS SYSTEM PLUGINS AND REGISTRATION
        //////////////////////////////////////////////////////////////////////////

        dialog.setMessage("Evaluating data transport implementations ...");

        // Collects one nervous system per supported data class. `TreeMap.put` replaces the value
        // for a key the comparator treats as equal, so when two plugins claim the same class, the
        // one later in the plugin array wins.
        ApplicationPlugin[] plugins = PLUGIN_MANAGER.getAllPlugins();
        TreeMap priority = new TreeMap(ApplicationNervousSystemPlugin.CLASS_COMPARATOR);
        // gather whichever plugins support transports ...
        for (int i = 0; i < plugins.length; i++) {
            if (plugins[i] instanceof ApplicationNervousSystemPlugin) {
                logger.fine(plugins[i].toString()+" is an ApplicationNervousSystemPlugin");
                String[] supported_classes = ( (ApplicationNervousSystemPlugin) plugins[i]).getNervousSystemPluginSupportedClasses();
                if (supported_classes != null) {
                    for (int j = 0; j < supported_classes.length; j++) {
                        Class c = null;
                        try {
                            // Loaded through the brain class loader with initialize set to false,
                            // so static initializers do not run yet. A class that cannot be found
                            // is logged and skipped.
                            c = Class.forName(supported_classes[j], false, BiologicalBrain.getBrainClassLoader());
                            logger.fine("Class "+c.getName()+" is a supported.");
                            // Requested once per supported class, so a plugin listing three
                            // classes is asked three times and registers its result for each
                            // class.
                            BiologicalNervousSystem ns =
                                ( (ApplicationNervousSystemPlugin) plugins[i]).getNervousSystemPluginNervousSystem();
                            System.err.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+
                            ((ApplicationNervousSystemPlugin)plugins[i]).getPluginIdentifier()+" - "+ns);
                            priority.put(c, ns);
                        } catch (ClassNotFoundException ex) {
                            logger.fine("Class not found "+ex.getMessage());
                        }
                    }
                } else {
                    // A transport plugin that returns a null class list is reported as an error
                    // and contributes no registrations.
                    ApplicationResources.reportError("Data transport plugin '"+
                                                     plugins[i].getPluginName()+"' has no supported data class specified.");
                }
            }
        }

        // since the TreeMap will order them use that order to register
        Iterator iter = priority.keySet().iterator();
        // Registration follows the comparator's key order, one `setNervousSystem` call per class.
        while (iter.hasNext()) {
            Class c = (Class) iter.next();
            BiologicalNervousSystem ns = (BiologicalNervousSystem) priority.get(c);
            System.err.println("Registering "+ns+" for "+c.getName());
            BiologicalBrain.setNervousSystem(ns, c);
        }

        dialog.setMessage("Final initialization of plugins ...");
        // Runs after transports are registered and preferences are loaded, in the order
        // `getAllPlugins` returns.
        for (int i = 0; i < plugins.length; i++) {
            plugins[i].initializePlugin();
        }

        //////////////////////////////////////////////////////////////////////////
        // HELPSET INITIALIZATION
        //////////////////////////////////////////////////////////////////////////

        dialog.setMessage("Preparing help system ...");
        // The main help set comes from the `URL_HELP` preference, loaded through the plugin class
        // loader. Each plugin's non-null help set gets the plugin identifier as its home ID and is
        // merged in. On either caught exception, `APPLICATION_HELPSET` and
        // `APPLICATION_HELPBROKER` are not stored.
        try {
            HelpSet helpset = new HelpSet(PLUGIN_MANAGER.getPluginClassLoader(),
                                          ( (URL) ApplicationPreferences.get("URL_HELP")));
            // merge the help sets of all plugins
            for (int i = 0; i < plugins.length; i++) {
                HelpSet hs = plugins[i].getPluginHelpSet();
                if (hs != null) {
                    hs.setHomeID(plugins[i].getPluginIdentifier());
                    helpset.add(hs);
                }
            }

            ApplicationResources.put("APPLICATION_HELPSET", helpset);
            ApplicationResources.put("APPLICATION_HELPBROKER", helpset.createHelpBroker());
        } catch (HelpSetException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ApplicationResources.reportWarning(ex);
        }

        //////////////////////////////////////////////////////////////////////////
        // APPLICATION UI FRAME INSTANTIATION
        //////////////////////////////////////////////////////////////////////////

        dialog.setMessage("Initialization complete.");
        // After `stop`, the dialog is polled every 250 ms while `isPaused` reports true, and it is
        // disposed only once that ends.
        dialog.stop();

        // wait until the startup dialog is done before disposing it
        while (dialog.isPaused()) {
            try {
                Thread.currentThread().sleep(250);
            } catch (InterruptedException ex) {}
        }
        dialog.dispose();

        // Called before the frame is built, so its settings are in place for the window.
        ApplicationPreferences.touch(); // touch, so we get a fresh SETTINGS file.
        ApplicationFrame jFrame = new ApplicationFrame();
        // The size and position preferences must hold `Integer` values; they are cast and unboxed
        // directly.
        jFrame.setSize( ((Integer) ApplicationPreferences.get("DESKTOP_WIDTH")).intValue(),
                        ((Integer) ApplicationPreferences.get("DESKTOP_HEIGHT")).intValue());
        jFrame.setLocation( ((Integer) ApplicationPreferences.get("DESKTOP_LOCATION_X")).intValue(),
                            ((Integer) ApplicationPreferences.get("DESKTOP_LOCATION_Y")).intValue());
        jFrame.refreshDesktopImage();

        // Every move or resize stores the new bounds and rewrites `SETTINGS` immediately. Save
        // errors are silently ignored, so the window keeps working.
        jFrame.addComponentListener(new java.awt.event.ComponentAdapter() {

            // Same path that `ApplicationPreferences.load` reads during startup.
            private File SETTINGS = new File(SystemProperties.USER_HOME +
                                             File.separatorChar + "discoveryspace" +
                                             File.separatorChar + "SETTINGS");

            public void componentHidden(java.awt.event.ComponentEvent e) {}
            public void componentMoved(java.awt.event.ComponentEvent e) {
                ApplicationPreferences.put("DESKTOP_LOCATION_X", new Integer( (int) e.getComponent().getLocation().getX()));
                ApplicationPreferences.put("DESKTOP_LOCATION_Y", new Integer( (int) e.getComponent().getLocation().getY()));
                try {
                    ApplicationPreferences.save(this.SETTINGS);
                } catch (java.io.IOException ex) {
                }
            }
            public void componentResized(java.awt.event.ComponentEvent e) {
                ApplicationPreferences.put("DESKTOP_WIDTH", new Integer(e.getComponent().getWidth()));
                ApplicationPreferences.put("DESKTOP_HEIGHT", new Integer(e.getComponent().getHeight()));
                try {
                    ApplicationPreferences.save(this.SETTINGS);
                } catch (java.io.IOException ex) {
                }
            }

            public void componentShown(java.awt.event.ComponentEvent e) {}
        });
        jFrame.setVisible(true);

        // Assigned only after the frame is visible. Until then `MAIN_FRAME` is null, so the
        // desktop helpers and `getApplicationFrame` depend on the constructor having finished.
        MAIN_FRAME = jFrame;
        jFrame.toFront();

    }

    /**
     * Applies the platform look and feel. On failure a warning is logged and the current look and
     * feel stays.
     */
    private void setLookAndFeel() {
        // setLookAndFeel, if possible
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex3) {
            logger.warning("Trouble loading System LookAndFeel(2): "+ex3.getMessage());
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // APPLICATION MAIN METHOD
    /////////////////////////////////////////////////////////////////////////////

    public static void main(String [] args) throws Exception {
        logger.fine("DISCOVERYspace starting up..");

        // Any argument without a leading `--` prints help and exits with status 0, even after
        // earlier arguments were parsed. An argument without '=' is stored under its name minus
        // the dashes, mapped to `Boolean.TRUE`. For example, `--force-initialization` becomes the
        // key "force-initialization", which the constructor tests only with `containsKey`.
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) {
                showHelp();
                System.exit(0);
            }
            System.err.println("args["+i+"] = "+args[i]);
            Matcher matcher = ARG_REGEX.matcher(args[i]);
            if (matcher.find()) {
                ARGS.put(matcher.group(1), matcher.group(2));
            } else {
                ARGS.put(args[i].substring(2, args[i].length()), Boolean.TRUE);
            }
        }

        try {
            // All startup runs in this constructor. An exception that escapes it is handed to
            // `ApplicationResources.reportError`.
            new DISCOVERYspace();
        } catch (Exception ex) {
            ApplicationResources.reportError(ex);
        }
    }

    /**
     * Shows the help text to the console.
     */
    private static final void showHelp() {
        // Printed with `System.out`, which the static block has already redirected to the log
        // stream.
        String helpString = "DISCOVERYspace\n"
            + "--------------\n\n"
            + "--force-initialization" + "  " + "Forces reinitialization of KDOM and plugins.\n"
            + "--test-all-links=yes"   + "    " + "Tests all data sources links and fields.\n";
        // show the help
        System.out.print(helpString);
    }

    /////////////////////////////////////////////////////////////////////////////
    // INTERNAL FRAME MANAGEMENT METHODS
    /////////////////////////////////////////////////////////////////////////////

    protected static void addInternalFrame(JInternalFrame frame) {
        // Always targets whichever desktop the main frame currently reports as current.
        MAIN_FRAME.getCurrentDesktop().add(frame);
    }

    public static void toCurrentDesktop(JInternalFrame frame) {
        // Throws `IllegalArgumentException` through `findInternalFrameDesktop` when the frame is
        // on no desktop. It does nothing when the frame is already on the current desktop.
        moveInternalFrame(frame, findInternalFrameDesktop(frame), getCurrentDesktop());
    }

    public static JDesktopPane getCurrentDesktop() {
        return MAIN_FRAME.getCurrentDesktop();
    }


    public static JDesktopPane[] getAllDesktops() {
        return MAIN_FRAME.getAllDesktops();
    }

    public static int getDesktopCount() {
        return MAIN_FRAME.getAllDesktops().length;
    }

    /**
     * A linear scan over all desktops, relying on `getIndexOf` returning -1 for a frame the pane
     * does not hold. The first pane containing the frame is returned.
     */
    public static JDesktopPane findInternalFrameDesktop(JInternalFrame frame) {
        JDesktopPane[] panes = MAIN_FRAME.getAllDesktops();
        for (int i=0; i<panes.length; i++) {
            if (panes[i].getIndexOf(frame)>-1) return panes[i];
        }
        throw new IllegalArgumentException("The specified internal frame is not located on any desktop.");
    }

    public static void moveInternalFrame(JInternalFrame frame, JDesktopPane src, JDesktopPane dest) {
        // Moving to the same pane is a no-op, which also keeps the frame from being removed and
        // re-added.
        if (src == dest) return;
        // The location is saved before removal and restored after `add`, so the frame keeps the
        // same coordinates on the new pane.
        java.awt.Point loc = frame.getLocation();
        src.remove(frame);
        dest.add(frame);
        frame.setLocation(loc);
        // Only the source pane is repainted, and only when it is on screen as the current desktop,
        // to clear the area the frame left.
        if (src==getCurrentDesktop()) {
            src.repaint();
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // STATIC APPLICATION REFERENCE METHODS
    /////////////////////////////////////////////////////////////////////////////

    public static JFrame getApplicationFrame() { return MAIN_FRAME; }
    /**
     * Returns null until the constructor has created the plugin manager.
     */
    public static PluginManager getApplicationPluginManager() { return PLUGIN_MANAGER; }

    /////////////////////////////////////////////////////////////////////////////
    // APPLICATION EXIT
    /////////////////////////////////////////////////////////////////////////////

    static void exit() {
        // Only a yes answer quits. The app then disposes the frame, polls every 250 ms until it is
        // no longer showing, and exits with status 0. Any other answer leaves the application
        // running.
        int result = JOptionPane.showConfirmDialog(getApplicationFrame(),
                                                   "Are you sure you want to quit?",
                                                   "Confirm Exit",
                                                   JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            getApplicationFrame().dispose();
            while (getApplicationFrame().isShowing()) {
                try { Thread.currentThread().sleep(250); } catch (InterruptedException ex) {}
            }
            System.exit(0);
        }
    }

}
