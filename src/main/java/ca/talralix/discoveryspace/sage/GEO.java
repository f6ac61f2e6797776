/*
 * Connects GEO SAGE libraries to the application. It adds a menu command that opens a
 * library-definition window, and supplies a nervous system that fills datasets and answers
 * property and link requests by downloading text pages from the GEO query service at geoRoot().
 * populateSet reads the bundled platform list, fetches each platform page and creates a GEOLibrary
 * for each listed sample. Later property requests load a library's metadata, and link requests
 * load its tags or its taxonomy. Tag counts are downloaded per library into a static cache, which
 * a watcher thread empties after a period without downloads.
 */
package ca.talralix.discoveryspace.sage;

import ca.talralix.discoveryspace.ApplicationInternalFrame;
import ca.talralix.discoveryspace.ApplicationNervousSystemPlugin;
import ca.talralix.discoveryspace.ApplicationPlugin;
import ca.talralix.discoveryspace.ApplicationPreferences;
import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.discoveryspace.DISCOVERYspace;
import ca.talralix.discoveryspace.sage.kdom.DatabaseLibrary;
import ca.talralix.discoveryspace.sage.kdom.GEOLibrary;
import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.discoveryspace.sage.kdom.Tag;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalContainer;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDomain;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalLink;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalNervousSystem;
import ca.talralix.kdom.BiologicalPropertyValue;
import ca.talralix.kdom.InitializationAction;
import ca.talralix.kdom.UnsupportedNervousSystemOperationException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

/**
 * Reads SAGE library data from the GEO server.
 */
public class GEO implements ApplicationNervousSystemPlugin, Library.TagCountFactory {

    /**
     * Logs under the SAGE class's name, so this plugin's messages follow that logger's level and
     * handlers.
     */
    private static final Logger logger = Logger.getLogger(SAGE.class.getName());

    private static ApplicationInternalFrame SAGE_CONTROL_PANEL = null;

    /** Plugin identifier for preferences, etc */
    protected static final String IDENTIFIER = "GEO_PLUGIN";

    /** Location where GEO can be accessed */
    public static final String PREFERENCE_GEO_ROOT = "http://www.ncbi.nih.gov/geo/";

    /** The GEO address in use: the plug-in's setting GEO_ROOT (GEO.xml), whose default is PREFERENCE_GEO_ROOT. */
    static String geoRoot() { return ApplicationPreferences.get(IDENTIFIER, "GEO_ROOT").toString(); }

    /** Plugin version information */
    private static final ApplicationPlugin.Version VERSION = new ApplicationPlugin.Version("plugins/ca.talralix.sage_plugin.jar");

    /** Menu Options */
    public static final String DEFINE_LIBRARY = "Define a GEO Library";

    /** GEO icon */
    private static ImageIcon ICON_GEO =
            (ImageIcon)ApplicationResources.getImage(DISCOVERYspace.getApplicationPluginManager()
                .getPluginClassLoader().getResource("icons/geo.gif").toString());
    
    /**
     * Serves both menu clicks and sendCommand, and acts only on DEFINE_LIBRARY by opening an
     * internal frame that holds a DefineGEOLibraryWidget.
     */
    private ActionListener AL = new ActionListener() { public void actionPerformed(ActionEvent e) {
        System.err.println("Clicked : "+e.getActionCommand());
        if (e.getActionCommand().equals(DEFINE_LIBRARY)) {
            ApplicationInternalFrame frame =
                    ApplicationInternalFrame.instance(DEFINE_LIBRARY, false, "GEO SAGE Libraries", true, true, true, false);
            frame.getContentPane().add(new DefineGEOLibraryWidget(), BorderLayout.CENTER);
            frame.pack();
            // Keeps the packed width but fixes the height at 300 pixels.
            frame.setSize((int)frame.getSize().getWidth(),300);
            frame.show();
        }
    }};

    /** Parses the taxonomy groups */
    private static final Pattern TAXONOMY_REGEX = Pattern.compile("(\\d+)\" alt=\"Click to go to Taxonomy Browser\\.\"");

    /** Actual Biological Nervous System */
    private BiologicalNervousSystem NERVOUS_SYSTEM = new MyBiologicalNervousSystem() {
        // Reports data as available for every class it is asked about.
        protected boolean checkDataAvailable(Class c) { return true; }

        // Creates a set of data_class when none is passed. With thread true the set is returned at
        // once and a background thread fills it, so callers see libraries arrive later and receive
        // load errors through reportError rather than as an exception.
        public BiologicalDataSet populateSet(BiologicalDataSet set, Class data_class, InitializationAction action, boolean thread, boolean commit_results_to_brain) throws Exception {
                if (set == null) set = new BiologicalDataSet(data_class);
                if (thread) {
                    logger.finer("Loading libraries from GEO web site in separate thread");
                    // The anonymous thread needs an unchanging reference, and set may have been
                    // reassigned above.
                    final BiologicalDataSet constSet = set;
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                getAllGEOLibraries(constSet, commit_results_to_brain);
                                logger.finer("All GEO libs loaded successfully.");
                            } catch (IOException ex) {
                                logger.fine("Exception thrown when loading GEO libs");
                                ex.printStackTrace();
                                ApplicationResources.reportError(ex);
                            }
                        }
                    };
                    t.start();
                } else {
                    logger.finer("Loading GEO libraries in the current thread");
                    getAllGEOLibraries(set, commit_results_to_brain);
                }
                return set;
        }

        // Fetches the library's brief page and links the library to a TAXONOMY data object for the
        // first taxonomy id found. The link is marked complete whether or not an id matched.
        private void getGEOTaxonomy(GEOLibrary lib) throws IOException {
            // Get taxonomy information online and store as link in this object
            URL url = new URL(geoRoot() + "query/acc.cgi?acc=" + lib.getProperty(DatabaseLibrary.FIELD_IDENTIFIER).toString() + "&view=full&form=brief");
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Parse the file for interesting bits
                Matcher matcher = TAXONOMY_REGEX.matcher(line);
                if (matcher.find()) {
                    // For example, a line containing 9606" alt="Click to go to Taxonomy Browser."
                    // gives taxID 9606.
                    Integer taxID = new Integer(matcher.group(1));
                    BiologicalData data = BiologicalData.instance(BiologicalBrain.getClassInstance("ca.talralix.discoveryspace.kdom.TAXONOMY"), taxID);
                    BiologicalLink.instance(GEOLibrary.LINK_TAXONOMY, lib, data);
                    // Only the first match is used; the rest of the page is not read.
                    break;
                }
            }
            } finally {
                reader.close();
            }
            lib.markLinkAsComplete(Library.LINK_TAXONOMY);
        }

        // Reads the sample's text page. With get_tags false it uses the quick view and takes
        // metadata only; with get_tags true it uses the full view, whose TAG/COUNT rows become
        // LINK_TAG links carrying their counts. A successful read is followed by a separate
        // taxonomy download.
        private void loadGEOLibrary(GEOLibrary lib, boolean get_tags) throws IOException {
            logger.fine("LOAD WEB GEO LIBRARY CALLED!!");
            URL url = new URL(geoRoot()+"query/acc.cgi?acc="+
                    lib.getProperty(DatabaseLibrary.FIELD_IDENTIFIER).toString() + "&view=" + (get_tags ? "full" : "quick") + "&form=text" );
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            try {
            String line = null;

            // Takes one prefix character, then key = value; for example, "!Sample_title = Brain"
            // gives key Sample_title and value Brain.
            Pattern metaPattern = Pattern.compile("^.(\\w+) = (.*)$");

            boolean inTagData = false;
            // Read once before the loop; the cast expects the library to hold a Boolean here.
            boolean singletons_masked = ((Boolean)lib.getProperty(Library.FIELD_SINGLETONS_MASKED)).booleanValue();

            Tag tag = null;
            while ((line = reader.readLine()) != null) {
                // The sample header line carries no metadata, so it is dropped before matching.
                if (line.startsWith("^SAMPLE=")) {
                    continue;
                }

                // Metadata lines have the form "!key = value"
                Matcher matcher = metaPattern.matcher(line);
                if (matcher.find()) {
                    String id = matcher.group(1);
                    String val = matcher.group(2);
                    if (id.equals("Sample_status")) {
                        lib.setProperty(GEOLibrary.STATUS, val, true);
                    } else if (id.equals("Sample_title")) {
                        lib.setProperty(GEOLibrary.FIELD_DESCRIPTION, val, true);
                    } else if (id.equals("Sample_type")) {
                        // The comparison ignores case: "sage" maps to SAGE, "longsage" maps to
                        // LongSAGE, and any other type gets the blank entry.
                        if (val.compareToIgnoreCase("sage")==0) {
                            lib.setProperty(GEOLibrary.FIELD_PROTOCOL, "SAGE", true);
                        } else if (val.compareToIgnoreCase("longsage")==0) {
                            lib.setProperty(GEOLibrary.FIELD_PROTOCOL, "LongSAGE", true);
                        } else {
                            lib.setProperty(GEOLibrary.FIELD_PROTOCOL, BiologicalContainer.BLANK_ENTRY, true);
                        }
                    } else if (id.equals("Sample_organism")) {
                        // not stored
                    } else if (id.equals("Sample_target_source")) {
                        lib.setProperty(GEOLibrary.TARGET, val, true);
                    } else if (id.equals("Sample_tag_count")) {
                        // When singletons are masked, the published total would include tags this
                        // library drops, so it is not stored. A tag load recalculates the total
                        // from the kept tags.
                        if (lib.getProperty(Library.FIELD_SINGLETONS_MASKED).equals(Boolean.TRUE)) continue;
                        Integer count = Integer.valueOf(val);
                        lib.setProperty(Library.FIELD_TOTAL_TAGS, count, true);
                    } else if (id.equals("Sample_description")) {
                        // not stored
                    } else if (id.equals("Sample_keyword")) {
                        lib.setProperty(GEOLibrary.KEYWORDS, val, true);
                    } else if (id.equals("Sample_pubmed_id")) {
                        // not stored
                    } else if (id.equals("Sample_submission_date")) {
                        lib.setProperty(GEOLibrary.SUBMISSION_DATE, val, true);
                    } else if (id.equals("Sample_submitter_name")) {
                        lib.setProperty(GEOLibrary.SUBMITTER_NAME, val, true);
                    } else if (id.equals("Sample_series_id")) {
                        lib.setProperty(GEOLibrary.SERIES, val, true);
                    } else if (id.equals("Sample_platform_id")) {
                        lib.setProperty(GEOLibrary.PLATFORM, val, true);
                    }
                } else { // check for empty fields
                    // On every line that is not metadata, including tag rows, each field still
                    // unset is given the blank entry, so later lookups find a value.
                    BiologicalField[] fields = (BiologicalField[])lib.getAllFields();
                    for (int i=0;i<fields.length;i++) {
                        if (!lib.hasProperty(fields[i])) lib.setProperty(fields[i], BiologicalContainer.BLANK_ENTRY);
                    }

                    // Otherwise we have variable declarations or tags
                    if (line.startsWith("TAG\tCOUNT")) {
                        inTagData = true;
                        continue;
                    } else if (!get_tags) {
                        // In the quick view, the first line that is neither metadata nor the table
                        // header ends the read.
                        break;
                    }

                    String[] chunks = line.split("\\t");
                    // Rows with fewer than two tab-separated columns are logged and skipped.
                    if (chunks.length < 2) {
                        logger.warning("Ignoring invalid line: '"+line+"'");
                        continue;
                    } else if (chunks[0].length() == 10) { // shortsage
                        // Each tag class is loaded by name on first use and then reused from a
                        // static field.
                        tag = (Tag)BiologicalData.instance(shortTagClass == null ? (shortTagClass = loadClass("ca.talralix.discoveryspace.sage.kdom.ShortTag")) : shortTagClass, chunks[0]);
                    } else if (chunks[0].length() == 17) { // long sage
                        tag = (Tag)BiologicalData.instance(longTagClass == null ? (longTagClass = loadClass("ca.talralix.discoveryspace.sage.kdom.LongTag")) : longTagClass, chunks[0]);
                    } else {
                        throw new RuntimeException();
                    }
                    int count = Integer.parseInt(chunks[1]);
                    // With masking on, a row with count 1 gets no link; for example,
                    // "ACGTACGTAC\t1" is dropped but "ACGTACGTAC\t2" is linked.
                    if (count == 1 && singletons_masked) continue;
                    BiologicalLink.instance(Library.LINK_TAG, lib, tag, new BiologicalPropertyValue[] { BiologicalPropertyValue.instance(Library.TagLink.FIELD_COUNT, Integer.valueOf(chunks[1]) ) });
                }
            }
            if (get_tags) {
                // The protocol follows the length of the last row's sequence and overrides what
                // Sample_type set.
                if (tag != null && tag.getProperty(Tag.FIELD_SEQUENCE).toString().length()==10) lib.setProperty(Library.FIELD_PROTOCOL, "SAGE", true);
                if (tag != null && tag.getProperty(Tag.FIELD_SEQUENCE).toString().length()==17) lib.setProperty(Library.FIELD_PROTOCOL, "LongSAGE", true);
                lib.markLinkAsComplete(Library.LINK_TAG);
                // A masked library's total is that of the tags it keeps.
                if (singletons_masked) lib.recalculateTotalTags();
            }
            } finally {
                reader.close();
            }
            getGEOTaxonomy(lib);
        }

        // Reads platform ids from the bundled geo_platform.dat, taking the first
        // whitespace-separated word of each line and skipping lines that start with # or //. For
        // each platform it fetches the full text page and turns each matching sample line into a
        // GEOLibrary added to set.
        private BiologicalDataSet getAllGEOLibraries(BiologicalDataSet set, boolean commit_to_brain) throws IOException {
            logger.fine("Loading GEO Libraries from the Web.");
            // A line "!Platform_sample_id = ABC1" yields the id ABC1.
            Pattern pattern = Pattern.compile("^.Platform_sample_id = (\\w+)$");

            URL platformResource = DISCOVERYspace.getApplicationPluginManager().getPluginClassLoader().getResource("geo_platform.dat");
            InputStream stream = platformResource == null ? null : platformResource.openStream();
            // Without the resource, a warning is shown and the set is returned unchanged.
            if (stream == null) {
                ApplicationResources.reportWarning("No GEO platform information available.");
                return set;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            try {
            String line = null;

            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) continue;
                else if (line.startsWith("//")) continue;

                // The first word of the line is the platform identifier
                String[] chunks = line.split("\\s+");
                if (chunks.length == 0) continue;
                String platformID = chunks[0];

                URL url = new URL(geoRoot() + "query/acc.cgi?acc=" + platformID + "&view=full&form=text");
                // The inner loop reuses the line variable; the outer loop reads its next line
                // afresh, so nothing carries over between them.
                BufferedReader libReader = new BufferedReader(new InputStreamReader(url.openStream()));
                try {

                // Collect every sample listed for this platform
                while ((line = libReader.readLine()) != null) {
                    Matcher matcher = pattern.matcher(line);
                    if (!matcher.find()) continue;

                    String id = matcher.group(1);
                    GEOLibrary library = null;
                    // When committing, the id constructor throws BiologicalDuplicateException for
                    // an id already known, and that sample is skipped. Otherwise an unnamed
                    // library is created and only its identifier is set.
                    if (commit_to_brain) {
                        try {
                            library = new GEOLibrary(id);
                            library.setProperty(Library.FIELD_IDENTIFIER, id);
                        } catch (BiologicalDuplicateException ex) {
                            continue;
                        }
                    } else {
                        library = new GEOLibrary();
                        library.setProperty(Library.FIELD_IDENTIFIER, id);
                    }
                    // The list of tags to ignore starts out blank.
                    library.setProperty(GEOLibrary.FIELD_TAGS_TO_IGNORE, BiologicalData.BLANK_ENTRY);
                    // Only the identifier and the ignore list are set here; the other fields are
                    // filled on demand by requestInformation.
                    set.add(library);
                }
                } finally {
                    libReader.close();
                }
            }

            } finally {
                reader.close();
            }
            return set;
        }

        // Loads metadata from the quick view for a GEOLibrary's description or protocol, or its
        // total tags when singletons are not masked, and also for the target field. The masked
        // total is left to the tag load. Any other request throws
        // UnsupportedNervousSystemOperationException.
        public Object requestInformation(BiologicalContainer requestor, BiologicalField field) throws Exception {
            if ((requestor instanceof GEOLibrary &&
                    (field.equals(GEOLibrary.FIELD_DESCRIPTION) ||
                    ((field.equals(GEOLibrary.FIELD_TOTAL_TAGS)) && requestor.getProperty(GEOLibrary.FIELD_SINGLETONS_MASKED).equals(Boolean.FALSE)) ||
                    (field.equals(GEOLibrary.FIELD_PROTOCOL)))) || (field.equals(GEOLibrary.TARGET))) {
                System.err.println("REQUESTING = "+requestor.getIdentifier().toString()+" | "+field.getFieldID());
                // One load fills every metadata field at once and also fetches the taxonomy, so
                // the returned property is the value just stored.
                loadGEOLibrary((GEOLibrary)requestor, false);
                return requestor.getProperty(field);
            } else throw new UnsupportedNervousSystemOperationException("Can't retrieve property '"+field.getFieldID()+"'");
        }

        // A tag link triggers the full-view load, which also brings the taxonomy. A taxonomy link
        // fetches only the taxonomy. Any other link or data type throws.
        public boolean createConnection(BiologicalData data, BiologicalLinkDefinition def) throws UnsupportedNervousSystemOperationException, Exception {
            if ((data instanceof GEOLibrary) && def.equivalentTo(Library.LINK_TAG)) {
                loadGEOLibrary((GEOLibrary)data, true);
                return true;
            } else if ((data instanceof GEOLibrary) && def.equivalentTo(Library.LINK_TAXONOMY)) {
                getGEOTaxonomy((GEOLibrary)data);
                return true;
            } else throw new UnsupportedNervousSystemOperationException();
        }

        // Global information and field restrictions are not offered by this system.
        public Object requestGlobalInformation(Class data_class, String key) throws Exception {
            throw new UnsupportedNervousSystemOperationException();
        }

        public Collection requestFieldRestrictions(BiologicalField field) throws Exception {
            throw new UnsupportedNervousSystemOperationException();
        }
    };

    // Runs a menu command as if its menu item had been clicked
    public void sendCommand(String cmd) { AL.actionPerformed(new ActionEvent(this, 1001, cmd)); }

    /**
     * Creates a new instance of GEO
     */
    public GEO() {
        // activate the 'SAGE' domain, required for GEO classes
        BiologicalDomain.activateDomain("SAGE");
    }

    /**
     * Nothing to set up here; the constructor has already activated the domain.
     */
    public void initializePlugin() {
    }

    public ApplicationPlugin.Version getPluginVersion() { return VERSION; }

    public String getPluginAuthour() { return VERSION.getAuthor(); }

    public String getPluginIdentifier() { return IDENTIFIER; }

    public String getPluginName() { return "GEO SAGE Plugin"; }

    /**
     * Returns null after a warning when the help set cannot be built.
     */
    public HelpSet getPluginHelpSet() {
        try {
            return new HelpSet(DISCOVERYspace.getApplicationPluginManager().getPluginClassLoader(),
                    DISCOVERYspace.getApplicationPluginManager().getPluginClassLoader().getResource("help/GEO.hs"));
        } catch (HelpSetException ex) {
            ApplicationResources.reportWarning(ex);
        }
        return null;
    }

    /**
     * Builds a single menu item under Tools, SAGE, GEO with mnemonic L, the GEO icon and the
     * shared AL listener.
     */
    public ApplicationPlugin.PluggableMenuItem[] getPluginMenuItems() {
        String[] menu = { "Tools", "SAGE", "GEO" };
        ApplicationPlugin.PluggableMenuItem[] items = {
            new ApplicationPlugin.PluggableMenuItem(menu, DEFINE_LIBRARY,KeyEvent.VK_L)
        };
        ((JMenuItem)items[0].getJMenuItem()).setIcon(ICON_GEO);
        ((JMenuItem)items[0].getJMenuItem()).addActionListener(AL);
        return items;
    }

    public ImageIcon getPluginIcon() { return ICON_GEO; }

    public JComponent getPluginStatusBar() { return null; }

    public JToolBar getPluginToolBar() { return null; }

    /**
     * GEOLibrary is the only class this nervous system serves.
     */
    public String[] getNervousSystemPluginSupportedClasses() {
        return new String[] { "ca.talralix.discoveryspace.sage.kdom.GEOLibrary" };
    }

    public BiologicalNervousSystem getNervousSystemPluginNervousSystem() {
        return NERVOUS_SYSTEM;
    }

    // Cache of the tag counts of each GEO library retrieved so far, keyed by
    // library; cleared by the cache watcher after TIME_TO_CLEAR ms without use.
    private static final HashMap TAG_COUNT_CACHE = new HashMap();

    private static boolean WATCHER_KILL = false;
    /**
     * 15000 ms, so 15 seconds without a download before the cache is cleared.
     */
    private static final int TIME_TO_CLEAR = 15000; // 15s;

    /**
     * Polls at minimum priority, sleeping about 250 ms per loop. Once more than TIME_TO_CLEAR ms
     * have passed since the last reset, it empties the cache, requests garbage collection and
     * ends. For example, a reset at 0 s followed by no downloads clears the cache at roughly 15.0
     * to 15.25 s.
     */
    private static class CacheWatcher extends Thread {
        /**
         * Volatile because reset writes it from the caller's thread while run reads it on the
         * watcher thread.
         */
        volatile long lastTime = System.currentTimeMillis();
        public void run() {
            lastTime = System.currentTimeMillis();
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            while (!WATCHER_KILL) {
                long t = System.currentTimeMillis();
                if (t - lastTime > TIME_TO_CLEAR) {
                    logger.info("Clearing GEO tag count cache from inactivity.");
                    synchronized (TAG_COUNT_CACHE) { TAG_COUNT_CACHE.clear(); }
                    Runtime.getRuntime().gc();
                    break;
                } else {
                    Thread.currentThread().yield();
                    try { Thread.currentThread().sleep(250); } catch (InterruptedException ex) { }
                }
            }
        }
        public void reset() {
            lastTime = System.currentTimeMillis();
        }
    }
    /**
     * This first watcher is never started; getTagCount replaces it with a new, started watcher
     * when the current one is not alive.
     */
    private static CacheWatcher CACHE_WATCHER = new CacheWatcher();

    /**
     * Returns the count of the given tag in a GEO library, downloading and
     * caching the library's tag counts when they are not cached yet.
     */
    public synchronized int getTagCount(Library library, Tag t) throws Exception {
        // Only GEOLibrary is handled; any other library falls through to the exception at the end.
        if (library instanceof GEOLibrary) {

            Map map;
            // Cache entries are keyed by the library object and map each tag sequence to its raw
            // count.
            synchronized (TAG_COUNT_CACHE) { map = (Map)TAG_COUNT_CACHE.get(library); }
            if (map!=null) {
                Integer count = (Integer)map.get(t.getProperty(Tag.FIELD_SEQUENCE));
                // A tag absent from a cached library counts as 0, and so does a masked singleton.
                if (count == null || (count.intValue() == 1 && library.getProperty(Library.FIELD_SINGLETONS_MASKED).equals(Boolean.TRUE))) return 0;
                else return count.intValue();
            }

            // No cached counts for this library, so the full page is downloaded and every row is
            // stored.
            map = new HashMap();
            // Download the library's tag counts
            URL url = new URL(geoRoot() + "query/acc.cgi?acc=" + library.getProperty(DatabaseLibrary.FIELD_IDENTIFIER).toString() + "&view=" + "full" + "&form=text");

            // Stays 0 when the requested tag does not appear in the table.
            int answer = 0;
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            try {
                String line = null;
                Pattern pattern = Pattern.compile("^.(\\w+) = (.*)$");
                boolean inTagData = false;
                boolean singletons_masked = ((Boolean)library.getProperty(Library.FIELD_SINGLETONS_MASKED)).booleanValue();
                while ((line = reader.readLine()) != null) {
                    // Rows before the TAG/COUNT header are ignored, and the end marker stops the
                    // read.
                    if (line.startsWith("TAG\tCOUNT")) {
                        inTagData = true;
                        continue;
                    } else if (!inTagData) continue;
                    if (line.startsWith("!sample_table_end")) break; // the table's end marker
                    String[] chunks = line.split("\\t");
                    if (chunks.length < 2) {
                        throw new RuntimeException();
                    }
                    String tag = chunks[0];
                    int count = Integer.parseInt(chunks[1]);
                    // Counts are cached unmasked; masking is applied when a count is read back
                    // from the cache.
                    map.put(tag, new Integer(count));
                    // The requested tag is matched ignoring case against each row's sequence.
                    if (tag.compareToIgnoreCase(t.getProperty(Tag.FIELD_SEQUENCE).toString())==0) {
                        if (count == 1 && singletons_masked) answer = 0;
                        else answer = count;
                    }
                }
            } finally {
                // Closed on every path, including a short row's exception.
                reader.close();
            }
            synchronized (TAG_COUNT_CACHE) { TAG_COUNT_CACHE.put(library, map); }
            // A filled cache starts a new watcher when none runs (a watcher ends after clearing).
            if (!CACHE_WATCHER.isAlive()) (CACHE_WATCHER = new CacheWatcher()).start();

            // Only downloads restart the countdown; cache hits above return without resetting it.
            CACHE_WATCHER.reset();
            return answer;
        }
        // Any library type other than GEOLibrary is refused.
        throw new UnsupportedOperationException("Tag count factory not implemented for this type of library '"+library.getClass().getName()+"'");
    }

    /**
     * Returns the stored total; the cast expects an Integer in FIELD_TOTAL_TAGS.
     */
    public int getTotalTagCount(Library library) {
        return ((Integer)library.getProperty(Library.FIELD_TOTAL_TAGS)).intValue();
    }

    /**
     * Sends tag-count calls to the enclosing GEO, so the nervous system and the plugin share one
     * static cache.
     */
    private abstract class MyBiologicalNervousSystem extends BiologicalNervousSystem implements Library.TagCountFactory {
        /** Grabs the tag count for a GEO library. */
        public int getTagCount(Library library, Tag t) throws Exception { return GEO.this.getTagCount(library, t); }

        public int getTotalTagCount(Library library) throws Exception { return GEO.this.getTotalTagCount(library); }
    }

    /**
     * Tag classes resolved lazily by loadClass when loadGEOLibrary first needs them.
     */
    static Class shortTagClass;
    static Class longTagClass;

    /**
     * Turns a missing class into NoClassDefFoundError, keeping the ClassNotFoundException as its
     * cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
