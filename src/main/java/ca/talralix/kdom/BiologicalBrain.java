package ca.talralix.kdom;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The registry of the KDOM: where data classes come from (registered directories and jars, seen
 * through the brain class loader), which data and link classes exist and how they link (learnt by
 * initialize() or from the cache), and which nervous system serves which data class.
 */
public final class BiologicalBrain {

    private static final List IGNORE_MASKS = new ArrayList();
    /** Registered locations (directories and jars, existing or not), in order. */
    private static final List REGISTERED = new ArrayList();
    private static final BrainClassLoader LOADER = new BrainClassLoader(BiologicalBrain.class.getClassLoader());

    private static final List DATA_CLASSES = new ArrayList();
    private static final List LINK_CLASSES = new ArrayList();
    private static final List DEFINITIONS = new ArrayList();

    /** Names findClass did not find since the last registration (definitions often name absent classes). */
    private static final java.util.Set MISSING = new java.util.HashSet();
    /** Counts the clearings of MISSING (guarded by MISSING). */
    private static int missingGeneration;

    /** Data class -> nervous system, in registration order. */
    private static final Map NERVOUS_SYSTEMS = new LinkedHashMap();
    private static final Map DATASOURCES = new HashMap();
    private static BiologicalWebSupport webSupport;

    private BiologicalBrain() {
    }

    /** Files and directories whose path contains the mask (after its first character) are skipped. */
    public static void addIgnoreFileMask(String mask) {
        synchronized (IGNORE_MASKS) {
            IGNORE_MASKS.add(mask);
        }
    }

    /**
     * Adds a directory of classes/resources or a jar to the brain class path; a directory brings
     * the jars it holds too (e.g. a plug-in directory). A path that does not exist is remembered
     * (for the cache check) but otherwise ignored.
     *
     * @return true when the path was added
     * @throws IllegalArgumentException path is a file but not a jar
     */
    public static boolean registerClasses(File path) {
        if (path.isFile() && !path.getName().endsWith(".jar"))
            throw new IllegalArgumentException("Specific files must be jars: " + path);
        synchronized (REGISTERED) {
            if (!REGISTERED.contains(path))
                REGISTERED.add(path);
        }
        if (!path.exists())
            return false;
        List urls = new ArrayList();
        urls.add(path);
        if (path.isDirectory()) {
            List files = new ArrayList();
            listFiles(path, files);
            for (int i = 0; i < files.size(); i++)
                if (((File) files.get(i)).getName().endsWith(".jar"))
                    urls.add(files.get(i));
        }
        try {
            for (int i = 0; i < urls.size(); i++)
                LOADER.addURL(((File) urls.get(i)).toURI().toURL());
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
        synchronized (MISSING) {
            MISSING.clear();
            missingGeneration++;
        }
        return true;
    }

    /** The class loader over every registered location (parent: the application's loader). */
    public static ClassLoader getBrainClassLoader() {
        return LOADER;
    }

    /**
     * Scans every registered location and learns its data and link classes: each class is loaded;
     * the KDOM classes among them (BiologicalContainer subclasses) are statically initialised and
     * their fields and link definitions named and collected, glue definitions included.
     * Decision: only KDOM classes are initialised (plug-in and GUI classes found in the same
     * places are loaded, not run); a class that cannot be loaded is skipped.
     */
    public static void initialize() {
        File[] locations = registeredLocations();
        for (int i = 0; i < locations.length; i++) {
            List names = classNames(locations[i]);
            for (int j = 0; j < names.size(); j++) {
                String name = (String) names.get(j);
                try {
                    Class c = Class.forName(name, false, LOADER);
                    if (BiologicalContainer.class.isAssignableFrom(c))
                        learn(Class.forName(name, true, LOADER));
                } catch (Throwable ex) {
                    BiologicalContainer.LOGGER.fine("Skipped " + name + ": " + ex);
                }
            }
        }
    }

    /** Learns a data or link class (its schema binds and lists its definitions). */
    private static void learn(Class c) {
        ClassSchema.of(c);
    }

    /** Called by ClassSchema for every data and link class whose schema it builds. */
    static void learn(Class c, ClassSchema schema) {
        synchronized (DEFINITIONS) {
            if (BiologicalData.class.isAssignableFrom(c)) {
                if (!DATA_CLASSES.contains(c))
                    DATA_CLASSES.add(c);
                add(schema.getDefinitions());
            } else if (BiologicalLink.class.isAssignableFrom(c)) {
                if (!LINK_CLASSES.contains(c))
                    LINK_CLASSES.add(c);
                if (Glue.class.isAssignableFrom(c))
                    add(schema.getGlueDefinitions());
            }
        }
    }

    private static void add(BiologicalLinkDefinition[] defs) {
        for (int i = 0; i < defs.length; i++)
            if (!DEFINITIONS.contains(defs[i]))
                DEFINITIONS.add(defs[i]);
    }

    static BiologicalLinkDefinition[] getKnownDefinitions() {
        synchronized (DEFINITIONS) {
            return (BiologicalLinkDefinition[]) DEFINITIONS.toArray(new BiologicalLinkDefinition[DEFINITIONS.size()]);
        }
    }

    static Class[] getKnownDataClasses() {
        synchronized (DEFINITIONS) {
            return (Class[]) DATA_CLASSES.toArray(new Class[DATA_CLASSES.size()]);
        }
    }

    // ------------------------------------------------------------------ cache

    /**
     * Writes what initialize() learnt to file, under the version code: the registered locations,
     * the time stamps of their files and the KDOM classes found.
     */
    public static void saveCache(File file, String versionCode) throws IOException {
        Document d;
        try {
            d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            throw new IOException(ex.getMessage());
        }
        Element root = d.createElement("kdom-brain");
        root.setAttribute("version", versionCode);
        d.appendChild(root);
        Element search = d.createElement("searchset");
        File[] locations = registeredLocations();
        for (int i = 0; i < locations.length; i++)
            search.appendChild(text(d, "location", locations[i].getPath()));
        root.appendChild(search);
        Element files = d.createElement("fileset");
        Map stamps = currentFiles();
        for (Iterator it = stamps.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Element f = text(d, "file", (String) e.getKey());
            f.setAttribute("timestamp", e.getValue().toString());
            files.appendChild(f);
        }
        root.appendChild(files);
        Element classes = d.createElement("classes");
        List known = new ArrayList();
        synchronized (DEFINITIONS) {
            known.addAll(DATA_CLASSES);
            known.addAll(LINK_CLASSES);
        }
        for (int i = 0; i < known.size(); i++)
            classes.appendChild(text(d, "class", ((Class) known.get(i)).getName()));
        root.appendChild(classes);
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        BiologicalConstants.outputXMLToFile(file, d);
    }

    /**
     * Learns the classes listed in a cache written by saveCache.
     *
     * @throws FileNotFoundException the file does not exist
     * @throws IllegalStateException the cache was written under another version code, the
     *                               registered locations hold new or changed files, or a cached
     *                               class is gone
     */
    public static void loadCache(File file, String versionCode) throws Exception {
        Element root = readCache(file);
        if (!versionCode.equals(root.getAttribute("version")))
            throw new IllegalStateException("The KDOM cache belongs to version " + root.getAttribute("version"));
        load(root, true);
    }

    /**
     * Learns the classes listed in a cache, whatever version wrote it; with ignoreChanges the
     * registered files are not compared with the cache either.
     */
    public static void loadCache(File file, boolean ignoreChanges) throws Exception {
        load(readCache(file), !ignoreChanges);
    }

    private static Element readCache(File file) throws Exception {
        if (!file.exists())
            throw new FileNotFoundException("KDOM cache does not exist: " + file);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        if (!"kdom-brain".equals(root.getNodeName()))
            throw new IllegalStateException("Not a KDOM cache: " + file);
        return root;
    }

    private static void load(Element root, boolean checkFiles) throws Exception {
        if (checkFiles && hasNewFiles(root))
            throw new IllegalStateException("The registered KDOM files changed since the cache was written");
        NodeList classes = ((Element) root.getElementsByTagName("classes").item(0)).getElementsByTagName("class");
        for (int i = 0; i < classes.getLength(); i++) {
            String name = classes.item(i).getTextContent().trim();
            try {
                learn(Class.forName(name, true, LOADER));
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException("Cached KDOM class " + name + " is gone");
            } catch (LinkageError ex) {
                throw new IllegalStateException("Cached KDOM class " + name + " cannot be loaded: " + ex);
            }
        }
    }

    /**
     * True when a file now in a registered location is not in the cache or has another time
     * stamp (files deleted since do not count).
     */
    private static boolean hasNewFiles(Element root) {
        Map cached = new HashMap();
        NodeList files = ((Element) root.getElementsByTagName("fileset").item(0)).getElementsByTagName("file");
        for (int i = 0; i < files.getLength(); i++) {
            Element f = (Element) files.item(i);
            cached.put(f.getTextContent().trim(), f.getAttribute("timestamp"));
        }
        Map now = currentFiles();
        for (Iterator it = now.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (!e.getValue().toString().equals(cached.get(e.getKey())))
                return true;
        }
        return false;
    }

    /** Path -> time stamp of every file of the registered locations (jars count as one file). */
    private static Map currentFiles() {
        Map result = new LinkedHashMap();
        File[] locations = registeredLocations();
        for (int i = 0; i < locations.length; i++) {
            List files = new ArrayList();
            if (locations[i].isDirectory())
                listFiles(locations[i], files);
            else if (locations[i].isFile())
                files.add(locations[i]);
            for (int j = 0; j < files.size(); j++) {
                File f = (File) files.get(j);
                result.put(f.getAbsolutePath(), new Long(f.lastModified()));
            }
        }
        return result;
    }

    private static void listFiles(File dir, List result) {
        if (ignored(dir))
            return;
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory())
                listFiles(files[i], result);
            else if (!ignored(files[i]))
                result.add(files[i]);
        }
    }

    private static boolean ignored(File f) {
        synchronized (IGNORE_MASKS) {
            for (int i = 0; i < IGNORE_MASKS.size(); i++)
                if (f.getPath().indexOf((String) IGNORE_MASKS.get(i)) > 0)
                    return true;
        }
        return false;
    }

    /** The names of the classes in a directory (and the jars it holds) or a jar. */
    private static List classNames(File location) {
        List names = new ArrayList();
        if (location.isDirectory()) {
            List files = new ArrayList();
            listFiles(location, files);
            String base = location.getAbsolutePath() + File.separator;
            for (int i = 0; i < files.size(); i++) {
                String p = ((File) files.get(i)).getAbsolutePath();
                if (p.endsWith(".class") && p.startsWith(base))
                    names.add(p.substring(base.length(), p.length() - 6).replace(File.separatorChar, '.'));
                else if (p.endsWith(".jar"))
                    names.addAll(classNames((File) files.get(i)));
            }
        } else if (location.isFile()) {
            try {
                JarFile jar = new JarFile(location);
                try {
                    for (Enumeration e = jar.entries(); e.hasMoreElements();) {
                        String n = ((JarEntry) e.nextElement()).getName();
                        if (n.endsWith(".class") && !n.startsWith("META-INF"))
                            names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                    }
                } finally {
                    jar.close();
                }
            } catch (IOException ex) {
                BiologicalContainer.LOGGER.warning("Cannot read " + location + ": " + ex);
            }
        }
        return names;
    }

    private static File[] registeredLocations() {
        synchronized (REGISTERED) {
            return (File[]) REGISTERED.toArray(new File[REGISTERED.size()]);
        }
    }

    private static Element text(Document d, String tag, String text) {
        Element e = d.createElement(tag);
        e.appendChild(d.createTextNode(text));
        return e;
    }

    // ------------------------------------------------------------------ classes

    /** The class of that name through the brain class loader (initialised). */
    public static Class getKDOMClass(String name) {
        try {
            return Class.forName(name, true, LOADER);
        } catch (ClassNotFoundException ex) {
            throw new IllegalBiologicalRequestException(2, ex);
        }
    }

    /** Same as getKDOMClass. */
    public static Class getClassInstance(String name) {
        return getKDOMClass(name);
    }

    /** The class of that name (not initialised), or null when there is none. */
    static Class findClass(String name) {
        if (name == null)
            return null;
        int generation;
        synchronized (MISSING) {
            if (MISSING.contains(name))
                return null;
            generation = missingGeneration;
        }
        try {
            return Class.forName(name, false, LOADER);
        } catch (ClassNotFoundException ex) {
            // remembered below
        } catch (LinkageError ex) {
            // remembered below
        }
        synchronized (MISSING) {
            if (generation == missingGeneration)
                MISSING.add(name);
        }
        return null;
    }

    // ------------------------------------------------------------------ transports

    /** Makes ns the transport of dataClass and its subclasses (unless they have a nearer one). */
    public static void setNervousSystem(BiologicalNervousSystem ns, Class dataClass) {
        synchronized (NERVOUS_SYSTEMS) {
            NERVOUS_SYSTEMS.put(dataClass, ns);
        }
    }

    /** The transport registered for the class or its nearest registered superclass; null if none. */
    public static BiologicalNervousSystem getNervousSystem(Class dataClass) {
        synchronized (NERVOUS_SYSTEMS) {
            for (Class c = dataClass; c != null; c = c.getSuperclass()) {
                BiologicalNervousSystem ns = (BiologicalNervousSystem) NERVOUS_SYSTEMS.get(c);
                if (ns != null)
                    return ns;
            }
        }
        return null;
    }

    /** The transport of the datum's class. */
    public static BiologicalNervousSystem getNervousSystem(BiologicalData data) {
        return getNervousSystem(data.getClass());
    }

    /** One datasource per data class a nervous system is registered for, in registration order (for the Data menu). */
    public static BiologicalDatasource[] getDatasources() {
        synchronized (NERVOUS_SYSTEMS) {
            List result = new ArrayList();
            for (Iterator it = NERVOUS_SYSTEMS.keySet().iterator(); it.hasNext();) {
                Class c = (Class) it.next();
                BiologicalDatasource s = (BiologicalDatasource) DATASOURCES.get(c);
                if (s == null) {
                    s = new BiologicalDatasource(c);
                    DATASOURCES.put(c, s);
                }
                result.add(s);
            }
            return (BiologicalDatasource[]) result.toArray(new BiologicalDatasource[result.size()]);
        }
    }

    public static void setWebSupport(BiologicalWebSupport support) {
        webSupport = support;
    }

    public static BiologicalWebSupport getWebSupport() {
        return webSupport;
    }

    /** A URLClassLoader that locations can be added to. */
    private static final class BrainClassLoader extends URLClassLoader {
        BrainClassLoader(ClassLoader parent) {
            super(new URL[0], parent);
        }

        protected void addURL(URL url) {
            super.addURL(url);
        }
    }
}
