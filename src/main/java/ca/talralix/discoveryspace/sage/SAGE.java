package ca.talralix.discoveryspace.sage;

import ca.talralix.discoveryspace.ApplicationInternalFrame;
import ca.talralix.discoveryspace.ApplicationNervousSystemPlugin;
import ca.talralix.discoveryspace.ApplicationPlugin;
import ca.talralix.discoveryspace.ApplicationPreferences;
import ca.talralix.discoveryspace.ApplicationProject;
import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.discoveryspace.DISCOVERYspace;
import ca.talralix.discoveryspace.sage.kdom.ExpressionComparison;
import ca.talralix.discoveryspace.sage.kdom.FileLibrary;
import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.discoveryspace.sage.kdom.LibraryComparison;
import ca.talralix.discoveryspace.sage.kdom.LongTag;
import ca.talralix.discoveryspace.sage.kdom.ShortTag;
import ca.talralix.discoveryspace.sage.kdom.Tag;
import ca.talralix.discoveryspace.sage.venntable.VennTable;
import ca.talralix.expression.sage.Statistics;
import ca.talralix.kdom.BiologicalContainer;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDomain;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalLink;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalNervousSystem;
import ca.talralix.kdom.HierarchyLink;
import ca.talralix.kdom.InitializationAction;
import ca.talralix.kdom.UnsupportedNervousSystemOperationException;
import ca.talralix.util.FileChooser;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * The SAGE plug-in: holds the SAGE libraries and library comparisons of the session, saves them in
 * the project's directory (sub-directory SAGE), supplies the transport of the library classes and
 * puts the SAGE screens under Tools > SAGE.
 */
public class SAGE implements ApplicationNervousSystemPlugin {

    protected static final String IDENTIFIER = "SAGE_PLUGIN";

    private static final ApplicationPlugin.Version VERSION = new ApplicationPlugin.Version("plugins/ca.talralix.sage_plugin.jar");

    /** The libraries of the session. */
    public static final BiologicalDataSet LIBRARIES = new BiologicalDataSet(Library.class);

    /** The library comparisons of the session. */
    public static final BiologicalDataSet COMPARISONS = new BiologicalDataSet(LibraryComparison.class);

    /** LibraryComparison -> its loaded set of ExpressionComparison data. */
    public static final Map COMPARISONS_DATA = Collections.synchronizedMap(new HashMap());

    /** Menu commands (Tools > SAGE). */
    public static final String VIEW_LIBRARIES = "View Libraries and Comparisons";
    public static final String LOAD_LIBRARY_FILE = "Load Library Files...";
    public static final String CREATE_COMPARISON = "Create Library Comparison...";
    public static final String TAG_EXPRESSION_VIEWER = "Tag Expression Viewer";
    public static final String MULTI_LIBRARY = "Multi-Library Set Manipulations";

    /** Sub-directory of the project directory holding saved libraries (.lib) and comparisons (.cmp). */
    private static final String DIRECTORY = "SAGE";

    private static final Map ICONS = new HashMap();

    static {
        ICONS.put("View Comparison Details", ApplicationResources.getImage("toolbarButtonGraphics/general/Information16.gif"));
    }

    private static SAGE INSTANCE = null;

    public SAGE() {
        BiologicalDomain.activateDomain("SAGE");
        INSTANCE = this;
    }

    /** The plug-in instance (the one the plug-in manager made, or a new one). */
    public static synchronized SAGE instance() {
        if (INSTANCE == null)
            new SAGE();
        return INSTANCE;
    }

    /** The icon of a SAGE command; a blank 16x16 icon for commands without one. */
    public static Icon getIcon(String cmd) {
        Icon icon = (Icon) ICONS.get(cmd);
        return icon != null ? icon : ApplicationResources.createBlankIcon(16, 16);
    }

    // ------------------------------------------------------------------ menu

    private final ActionListener AL = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            String cmd = e.getActionCommand();
            try {
                if (VIEW_LIBRARIES.equals(cmd)) {
                    ApplicationInternalFrame frame = getFrame("SAGE_LIBRARIES", VIEW_LIBRARIES);
                    if (frame.getContentPane().getComponentCount() == 0) {
                        // one manager for the session: its widget adds its columns to LIBRARIES
                        frame.setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
                        showFrame(frame, new ViewLibrariesWidget());
                    }
                    frame.show();
                } else if (LOAD_LIBRARY_FILE.equals(cmd)) {
                    FileChooser chooser = new FileChooser();
                    if (chooser.showOpenDialogs(DISCOVERYspace.getCurrentDesktop(), true) == null)
                        return;
                    File[] files = chooser.getSelectedFiles();
                    for (int i = 0; i < files.length; i++)
                        loadLibraryFile(files[i]);
                } else if (CREATE_COMPARISON.equals(cmd)) {
                    createComparison();
                } else if (TAG_EXPRESSION_VIEWER.equals(cmd)) {
                    ApplicationInternalFrame frame = getFrame("SAGE_TAG_EXPRESSION", TAG_EXPRESSION_VIEWER);
                    if (frame.getContentPane().getComponentCount() == 0)
                        showFrame(frame, new TagExpressionViewerWidget());
                    frame.show();
                } else if (MULTI_LIBRARY.equals(cmd)) {
                    ApplicationInternalFrame frame = new ApplicationInternalFrame("VENN_" + System.currentTimeMillis(), false, "Venn Table", true, true, true, true);
                    frame.getContentPane().add(new VennTable(LIBRARIES));
                    frame.pack();
                    frame.show();
                }
            } catch (Exception ex) {
                ApplicationResources.reportError(ex);
            }
        }
    };

    /** The frame of that id: the open one, or a new empty one. */
    private static ApplicationInternalFrame getFrame(String id, String title) {
        return ApplicationInternalFrame.instance(id, false, title, true, true, true, true);
    }

    private static void showFrame(ApplicationInternalFrame frame, JComponent widget) {
        frame.getContentPane().add(widget, BorderLayout.CENTER);
        frame.pack();
    }

    /** Runs a menu command as if its menu item had been clicked. */
    public void sendCommand(String cmd) {
        AL.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd));
    }

    /**
     * Shows the comparison creator in a dialog whose OK button follows the creator's READY events;
     * OK adds the new comparison to COMPARISONS.
     */
    private void createComparison() {
        final JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(DISCOVERYspace.getCurrentDesktop()), CREATE_COMPARISON, true);
        final JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        final ComparisonCreatorWidget creator = new ComparisonCreatorWidget(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                ok.setEnabled(Boolean.TRUE.equals(evt.getNewValue()));
            }
        });
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                LibraryComparison comparison = creator.createComparison();
                if (comparison != null)
                    COMPARISONS.add(comparison);
                dialog.dispose();
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        dialog.getContentPane().add(creator, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(DISCOVERYspace.getCurrentDesktop());
        dialog.setVisible(true);
    }

    // ------------------------------------------------------------------ library files

    /**
     * Brings a library file into LIBRARIES: a SAGE library file (as saveLibraryToDisk writes it)
     * through Library.loadLibrary with its tags, or a plain tag file (sequence TAB count per line)
     * as a FileLibrary whose tags are read from the file when asked for. A library already in
     * LIBRARIES (same class and identifier) is not loaded twice.
     *
     * @return the library in LIBRARIES
     */
    public Library loadLibraryFile(File file) throws IOException {
        Library library;
        boolean libraryFile = Library.VERSION_TAG_2.equals(readFirstLine(file));
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            if (libraryFile) {
                library = Library.loadLibrary(reader);
            } else if (FileLibrary.verifyLibraryFile(file)) {
                String name = file.getName();
                if (name.lastIndexOf('.') > 0)
                    name = name.substring(0, name.lastIndexOf('.'));
                library = new FileLibrary();
                library.setProperty(Library.FIELD_IDENTIFIER, name);
                library.setProperty(Library.FIELD_DESCRIPTION, file.getName());
                library.setProperty(FileLibrary.FIELD_FILENAME, file.getAbsolutePath());
            } else {
                throw new IOException("'" + file + "' is not a SAGE library file.");
            }
        } finally {
            reader.close();
        }
        Library known = findLibrary(library.getClass(), library.getProperty(Library.FIELD_IDENTIFIER));
        if (known != null) {
            ApplicationResources.reportWarning("The library '" + known.getProperty(Library.FIELD_IDENTIFIER) + "' is loaded already.");
            return known;
        }
        // a SAGE library file carries its tags
        if (libraryFile)
            readTags(library, file);
        LIBRARIES.add(library);
        return library;
    }

    private static String readFirstLine(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }

    /** Links the library to the tags of a file: a SAGE library file or a plain tag file. */
    private static void readTags(Library library, File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            if (Library.VERSION_TAG_2.equals(readFirstLine(file)))
                library.loadTagData(reader);
            else {
                // a plain tag file may hold the comment and blank lines FileLibrary.verifyLibraryFile allows
                StringBuffer tags = new StringBuffer();
                for (String line; (line = reader.readLine()) != null;)
                    if (!line.startsWith("#") && !line.startsWith("//") && !line.equals(""))
                        tags.append(line).append('\n');
                library.deserializeTags(new BufferedReader(new StringReader(tags.toString())));
            }
        } finally {
            reader.close();
        }
    }

    private static Library findLibrary(Class c, Object identifier) {
        synchronized (LIBRARIES) {
            for (int i = 0; i < LIBRARIES.size(); i++) {
                Library l = (Library) LIBRARIES.get(i);
                if (l.getClass() == c && l.getProperty(Library.FIELD_IDENTIFIER).equals(identifier))
                    return l;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ the project directory

    /** The SAGE directory of the current project (made when missing). */
    private static File getDirectory() throws IOException {
        ApplicationProject project = (ApplicationProject) ApplicationResources.get(ApplicationResources.APPLICATION_PROJECT);
        Object dir = project.get(ApplicationProject.PROJECT_DATADIRECTORY);
        File f = new File(dir instanceof File ? (File) dir : new File(dir.toString()), DIRECTORY);
        if (!f.isDirectory() && !f.mkdirs())
            throw new IOException("Could not make the directory '" + f + "'.");
        return f;
    }

    private static String fileName(Object name, String extension) {
        return name.toString().replaceAll("[^A-Za-z0-9._-]", "_") + extension;
    }

    private static File getFile(BiologicalData data) throws IOException {
        if (data instanceof Library)
            return new File(getDirectory(), fileName(data.getProperty(Library.FIELD_IDENTIFIER), ".lib"));
        if (data instanceof LibraryComparison)
            return new File(getDirectory(), fileName(data.getProperty(LibraryComparison.FIELD_NAME), ".cmp"));
        throw new IllegalArgumentException("SAGE saves libraries and library comparisons only, not " + data.identity());
    }

    /** True when the library or comparison is saved in the project's directory. */
    public boolean isObjectOnDisk(BiologicalData data) {
        try {
            return getFile(data).isFile();
        } catch (IOException ex) {
            return false;
        }
    }

    /** Writes the library with its tags (the format Library.loadLibrary reads). */
    public void saveLibraryToDisk(Library library) throws IOException {
        PrintWriter writer = new PrintWriter(new FileWriter(getFile(library)));
        try {
            library.serialize(writer);
        } finally {
            writer.close();
        }
        if (writer.checkError())
            throw new IOException("Could not write the library '" + library + "'.");
    }

    /** Links the library to the tags saved with it. */
    public void loadDatabaseLibraryFromDisk(Library library) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(getFile(library)));
        try {
            library.loadTagData(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * Saves the comparison (its name, description, axis names and the identifiers of its X and Y
     * libraries); its libraries not saved yet are saved with it.
     */
    public void saveComparisonToDisk(LibraryComparison comparison) throws IOException {
        Properties p = new Properties();
        p.setProperty("name", comparison.getProperty(LibraryComparison.FIELD_NAME).toString());
        p.setProperty("description", String.valueOf(comparison.getProperty(LibraryComparison.FIELD_DESCRIPTION)));
        p.setProperty("name_x", String.valueOf(comparison.getProperty(LibraryComparison.FIELD_NAME_X)));
        p.setProperty("name_y", String.valueOf(comparison.getProperty(LibraryComparison.FIELD_NAME_Y)));
        Library[][] axes = getAxes(comparison);
        for (int a = 0; a < 2; a++)
            for (int i = 0; i < axes[a].length; i++) {
                if (!isObjectOnDisk(axes[a][i])) {
                    ensureTagsLoaded(axes[a][i]);
                    saveLibraryToDisk(axes[a][i]);
                }
                p.setProperty((a == 0 ? "x." : "y.") + i, axes[a][i].getProperty(Library.FIELD_IDENTIFIER).toString());
            }
        FileOutputStream out = new FileOutputStream(getFile(comparison));
        try {
            p.store(out, "SAGE library comparison");
        } finally {
            out.close();
        }
    }

    /**
     * Removes a library or comparison from the session and from the project's directory.
     */
    public void removeObject(BiologicalData data) throws Exception {
        File f = getFile(data);
        if (data instanceof Library) {
            LIBRARIES.remove(data);
        } else {
            COMPARISONS.remove(data);
            COMPARISONS_DATA.remove(data);
        }
        data.disengage();
        if (f.exists() && !f.delete())
            throw new IOException("Could not delete '" + f + "'.");
    }

    /** The comparisons of COMPARISONS that use any of the libraries. */
    public Collection getLibraryDependencies(Collection libraries) {
        List result = new ArrayList();
        synchronized (COMPARISONS) {
            for (int i = 0; i < COMPARISONS.size(); i++) {
                LibraryComparison comparison = (LibraryComparison) COMPARISONS.get(i);
                for (Iterator it = comparison.getInteractionData(LibraryComparison.LINK_LIBRARY); it.hasNext();)
                    if (libraries.contains(it.next())) {
                        result.add(comparison);
                        break;
                    }
            }
        }
        return result;
    }

    /**
     * Reads the saved libraries (without their tags) and comparisons of the project's directory
     * into LIBRARIES and COMPARISONS. A file that cannot be read is reported and skipped.
     */
    public void loadSavedObjects() {
        File[] files;
        try {
            files = getDirectory().listFiles();
        } catch (IOException ex) {
            ApplicationResources.reportWarning(ex);
            return;
        }
        for (int pass = 0; pass < 2 && files != null; pass++)
            for (int i = 0; i < files.length; i++) {
                try {
                    if (pass == 0 && files[i].getName().endsWith(".lib")) {
                        BufferedReader reader = new BufferedReader(new FileReader(files[i]));
                        Library library;
                        try {
                            library = Library.loadLibrary(reader);
                        } finally {
                            reader.close();
                        }
                        if (findLibrary(library.getClass(), library.getProperty(Library.FIELD_IDENTIFIER)) == null)
                            LIBRARIES.add(library);
                    } else if (pass == 1 && files[i].getName().endsWith(".cmp")) {
                        loadComparison(files[i]);
                    }
                } catch (Exception ex) {
                    ApplicationResources.reportWarning(new Exception("Could not read the saved SAGE file '" + files[i] + "'.", ex));
                }
            }
    }

    private void loadComparison(File file) throws IOException {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(file);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        synchronized (COMPARISONS) {
            for (int i = 0; i < COMPARISONS.size(); i++)
                if (((LibraryComparison) COMPARISONS.get(i)).getProperty(LibraryComparison.FIELD_NAME).equals(p.getProperty("name")))
                    return; // loaded already, e.g. when the project is opened again
        }
        Library[][] libs = new Library[2][];
        for (int a = 0; a < 2; a++) {
            List list = new ArrayList();
            for (int i = 0; p.getProperty((a == 0 ? "x." : "y.") + i) != null; i++) {
                String id = p.getProperty((a == 0 ? "x." : "y.") + i);
                Library library = null;
                for (int j = 0; j < LIBRARIES.size() && library == null; j++)
                    if (((Library) LIBRARIES.get(j)).getProperty(Library.FIELD_IDENTIFIER).equals(id))
                        library = (Library) LIBRARIES.get(j);
                if (library == null)
                    throw new IOException("The library '" + id + "' of the comparison is not saved.");
                list.add(library);
            }
            libs[a] = (Library[]) list.toArray(new Library[list.size()]);
        }
        // as ComparisonCreatorWidget makes one: its name (the key) is set while it is disengaged
        LibraryComparison comparison = (LibraryComparison) BiologicalData.instance(LibraryComparison.class, libs);
        comparison.disengage();
        comparison.setProperty(LibraryComparison.FIELD_NAME, p.getProperty("name"), true);
        comparison.setProperty(LibraryComparison.FIELD_DESCRIPTION, p.getProperty("description"), true);
        comparison.setProperty(LibraryComparison.FIELD_NAME_X, p.getProperty("name_x"), true);
        comparison.setProperty(LibraryComparison.FIELD_NAME_Y, p.getProperty("name_y"), true);
        try {
            comparison.engage();
        } catch (BiologicalDuplicateException ex) {
            throw new IOException("A comparison named '" + p.getProperty("name") + "' exists already.");
        }
        COMPARISONS.add(comparison);
    }

    // ------------------------------------------------------------------ expression comparisons

    /** The comparison's X libraries [0] and Y libraries [1]. */
    private static Library[][] getAxes(LibraryComparison comparison) {
        List x = new ArrayList(), y = new ArrayList();
        for (Iterator it = comparison.getInteractions(LibraryComparison.LINK_LIBRARY); it.hasNext();) {
            BiologicalLink link = (BiologicalLink) it.next();
            Object axis = link.getProperty(LibraryComparison.LibraryLink.FIELD_AXIS);
            Library library = (Library) link.getData(comparison);
            if (LibraryComparison.LibraryLink.AXIS_X.equals(axis))
                x.add(library);
            else if (LibraryComparison.LibraryLink.AXIS_Y.equals(axis))
                y.add(library);
        }
        return new Library[][] {(Library[]) x.toArray(new Library[x.size()]), (Library[]) y.toArray(new Library[y.size()])};
    }

    /**
     * Fills ec with one ExpressionComparison per expression profile: the tags whose pooled counts
     * in the X libraries and in the Y libraries are x and y share the datum with FIELD_DATAPOINTS
     * {x,y} and are linked to it (LINK_TAG). Each datum gets FIELD_DATAPOINTS_COUNT {total X, total
     * Y} and FIELD_P, the p-value of the plug-in's statistical test. The set gets the properties
     * alpha (Double), total_x and total_y (Integer), max_x and max_y (Integer) and stat_test
     * (String). The libraries must have their tags loaded.
     */
    public void loadExpressionComparison(BiologicalDataSet ec, LibraryComparison comparison) {
        Library[][] axes = getAxes(comparison);
        Map counts = new HashMap();
        int[] totals = new int[2];
        for (int a = 0; a < 2; a++)
            for (int i = 0; i < axes[a].length; i++) {
                totals[a] += ((Number) axes[a][i].getProperty(Library.FIELD_TOTAL_TAGS)).intValue();
                for (Iterator it = axes[a][i].getInteractions(Library.LINK_TAG); it.hasNext();) {
                    BiologicalLink link = (BiologicalLink) it.next();
                    Tag tag = (Tag) link.getData(axes[a][i]);
                    int[] c = (int[]) counts.get(tag);
                    if (c == null)
                        counts.put(tag, c = new int[2]);
                    c[a] += ((Number) link.getProperty(Library.TagLink.FIELD_COUNT)).intValue();
                }
            }

        String test = ApplicationPreferences.get(IDENTIFIER, "STAT_TEST").toString();
        int testID = Statistics.getStatisticID(test);
        Map profiles = new HashMap();
        int maxX = 0, maxY = 0;
        for (Iterator it = counts.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            int[] c = (int[]) entry.getValue();
            maxX = Math.max(maxX, c[0]);
            maxY = Math.max(maxY, c[1]);
            List key = java.util.Arrays.asList(new Integer[] {new Integer(c[0]), new Integer(c[1])});
            ExpressionComparison datum = (ExpressionComparison) profiles.get(key);
            if (datum == null) {
                datum = new ExpressionComparison();
                datum.setInitializationProperty(ExpressionComparison.FIELD_DATAPOINTS, new Integer[] {new Integer(c[0]), new Integer(c[1])});
                datum.setInitializationProperty(ExpressionComparison.FIELD_DATAPOINTS_COUNT, new Integer[] {new Integer(totals[0]), new Integer(totals[1])});
                datum.setInitializationProperty(ExpressionComparison.FIELD_P, new Double(Statistics.calculateAlpha(c[0], c[1], totals[0], totals[1], testID)));
                profiles.put(key, datum);
                ec.add(datum);
            }
            try {
                new HierarchyLink(ExpressionComparison.LINK_TAG, datum, (Tag) entry.getKey());
            } catch (BiologicalDuplicateException ex) {
                // the tag is linked already
            }
        }
        for (Iterator it = profiles.values().iterator(); it.hasNext();)
            ((BiologicalData) it.next()).markLinkAsComplete(ExpressionComparison.LINK_TAG);

        ec.setProperty("alpha", ApplicationPreferences.get(IDENTIFIER, "ALPHA"));
        ec.setProperty("total_x", new Integer(totals[0]));
        ec.setProperty("total_y", new Integer(totals[1]));
        ec.setProperty("max_x", new Integer(maxX));
        ec.setProperty("max_y", new Integer(maxY));
        ec.setProperty("stat_test", test);
    }

    // ------------------------------------------------------------------ transport

    /** Links the library to its tags: from the project's directory when saved there, else through its transport. */
    private void ensureTagsLoaded(Library library) throws IOException {
        if (library.isInteractionInitialized(Library.LINK_TAG))
            return;
        if (isObjectOnDisk(library))
            loadDatabaseLibraryFromDisk(library);
        else
            library.link(Library.LINK_TAG);
    }

    /**
     * The transport of the SAGE libraries other than GEO's: the libraries of the session, their
     * tags (from the file of a FileLibrary, or from the project's directory) and their tag counts.
     */
    private class LibraryNervousSystem extends BiologicalNervousSystem implements Library.TagCountFactory {

        protected boolean checkDataAvailable(Class c) {
            return true;
        }

        public BiologicalDataSet populateSet(BiologicalDataSet set, Class dataClass, InitializationAction action, boolean thread, boolean commit) throws Exception {
            if (Tag.class.isAssignableFrom(dataClass))
                return findTag(set, dataClass, action);
            if (set == null)
                set = new BiologicalDataSet(dataClass);
            for (int i = 0; i < LIBRARIES.size(); i++)
                if (dataClass.isInstance(LIBRARIES.get(i)))
                    set.add(LIBRARIES.get(i));
            return set;
        }

        /**
         * The tag whose sequence is searched for, made as the tag viewer makes typed tags (10 bases a
         * ShortTag, 17 a LongTag), in a set of its own class; a value that is no tag finds nothing.
         */
        private BiologicalDataSet findTag(BiologicalDataSet set, Class dataClass, InitializationAction action) {
            Object value = action == null ? null : action.getProperty(InitializationAction.VALUE);
            String sequence = value == null ? "" : value.toString().trim();
            Class tagClass = sequence.length() == 17 ? LongTag.class : sequence.length() == 10 ? ShortTag.class : null;
            if (tagClass == null || !sequence.matches("[ACGT]+"))
                return set == null ? new BiologicalDataSet(dataClass) : set;
            if (set == null)
                set = new BiologicalDataSet(tagClass);
            set.add(BiologicalData.instance(tagClass, sequence));
            return set;
        }

        public Object requestInformation(BiologicalContainer requestor, BiologicalField field) throws Exception {
            throw new UnsupportedNervousSystemOperationException("Can't retrieve property '" + field.getFieldID() + "'");
        }

        public boolean createConnection(BiologicalData data, BiologicalLinkDefinition def) throws UnsupportedNervousSystemOperationException, Exception {
            if (data instanceof Library && def.equivalentTo(Library.LINK_TAG)) {
                if (isObjectOnDisk(data)) {
                    loadDatabaseLibraryFromDisk((Library) data);
                    return true;
                }
                if (data instanceof FileLibrary && data.getProperty(FileLibrary.FIELD_FILENAME) != BiologicalData.BLANK_ENTRY) {
                    readTags((Library) data, new File(data.getProperty(FileLibrary.FIELD_FILENAME).toString()));
                    return true;
                }
            }
            // the tag-to-gene links (from a tag or from the gene); unsupported for any other link
            return TagMappingTransport.createConnection(data, def);
        }

        /** The count of the tag in the library (0 when absent); loads the library's tags first. */
        public int getTagCount(Library library, Tag tag) throws Exception {
            ensureTagsLoaded(library);
            BiologicalLink[] links = library.getInteractionsTo(tag);
            for (int i = 0; i < links.length; i++)
                if (links[i].getLinkDefinition().equivalentTo(Library.LINK_TAG))
                    return ((Number) links[i].getProperty(Library.TagLink.FIELD_COUNT)).intValue();
            return 0;
        }

        public int getTotalTagCount(Library library) throws Exception {
            ensureTagsLoaded(library);
            return ((Number) library.getProperty(Library.FIELD_TOTAL_TAGS)).intValue();
        }
    }

    private final BiologicalNervousSystem NERVOUS_SYSTEM = new LibraryNervousSystem();

    public String[] getNervousSystemPluginSupportedClasses() {
        return new String[] {"ca.talralix.discoveryspace.sage.kdom.Library", "ca.talralix.discoveryspace.sage.kdom.Tag"};
    }

    public BiologicalNervousSystem getNervousSystemPluginNervousSystem() {
        return NERVOUS_SYSTEM;
    }

    // ------------------------------------------------------------------ plug-in

    /** Reads the saved libraries and comparisons of the project, and of each project opened later. */
    public void initializePlugin() {
        loadSavedObjects();
        ApplicationResources.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (ApplicationResources.APPLICATION_PROJECT.equals(evt.getPropertyName()))
                    loadSavedObjects();
            }
        });
    }

    public ApplicationPlugin.PluggableMenuItem[] getPluginMenuItems() {
        String[] menu = {"Tools", "SAGE"};
        String[] commands = {VIEW_LIBRARIES, LOAD_LIBRARY_FILE, CREATE_COMPARISON, TAG_EXPRESSION_VIEWER, MULTI_LIBRARY};
        ApplicationPlugin.PluggableMenuItem[] items = new ApplicationPlugin.PluggableMenuItem[commands.length];
        for (int i = 0; i < commands.length; i++) {
            items[i] = new ApplicationPlugin.PluggableMenuItem(menu, commands[i], getIcon(commands[i]));
            ((JMenuItem) items[i].getJMenuItem()).setActionCommand(commands[i]);
            ((JMenuItem) items[i].getJMenuItem()).addActionListener(AL);
        }
        return items;
    }

    public String getPluginIdentifier() {
        return IDENTIFIER;
    }

    public String getPluginName() {
        return "SAGE Plugin";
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
        URL url = loader.getResource("help/SAGE.hs");
        if (url != null) {
            try {
                return new HelpSet(loader, url);
            } catch (HelpSetException ex) {
                ApplicationResources.reportWarning(ex);
            }
        }
        return null;
    }
}
