/*
 * Finds classes that implement ApplicationPlugin in registered directories and jar files, loads
 * them through an inner class loader, registers an XML schema for each, creates one instance per
 * class and adds their menu items to a menu bar. registerClasses gives search paths to
 * FileClassLoader, which indexes jar entries. loadPlugins scans every class file for that
 * interface, or loadCache takes the class list from a saved XML cache; either way each class goes
 * into FOUND_SCHEMA as FALSE, and checkForSchemas moves it to TRUE, creates the instance, stores
 * it in PLUGINS and fires PROPERTY_PLUGIN_ADDED to listeners. saveCache writes the search paths,
 * file timestamps and plugin class URLs, and loadCache refuses the cache when any file under a
 * recorded directory is new or changed. Ignore masks are copied out of IGNORE_MASKS at each
 * registration, scan or save, so they must be added before those calls.
 */
package ca.talralix.discoveryspace;

import gnu.bytecode.ClassFileInput;
import gnu.bytecode.ClassType;
import gnu.bytecode.ObjectType;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.event.EventListenerList;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
  * PluginManager loads and manages all plugins used by the application.
  */
public class PluginManager
{
    private static final Logger logger = Logger.getLogger(PluginManager.class.getName());

    // The classloader that is provided with the appropriate directories
    // to search through for plugin class files.
    private ClassLoader     CLASS_LOADER = null;

    // The plugin classes found so far and whether their schema was found.
    // <Class> plugin class, <Boolean> found schema
    private Map             FOUND_SCHEMA = new HashMap();

    // The assoc. array of identifiers and instances for plugins that are loaded.
    // <String> identifier, <ApplicationPlugin> plugin
    private Map             PLUGINS   = new HashMap();

    /**
     * EventListenerList keeps listeners in one flat array of class and listener pairs, which
     * notifyPropertyChanged reads directly.
     */
    private EventListenerList PROPERTY_CHANGE_LISTENERS = new EventListenerList();

    // Keeps track of directories to be used as a search path.
    // Can be File or URL.
    private final ArrayList REGISTERED_SEARCHES  = new ArrayList();

    // Keeps track of the path substrings that we want to exclude.
    private final ArrayList IGNORE_MASKS = new ArrayList();

    /**
     * Fired once for each plugin instance created, with null as the old value and the new plugin
     * as the new value.
     */
    public static final String PROPERTY_PLUGIN_ADDED = "PROPERTY_PLUGIN_ADDED";
        
    /**
      * Constructs a PluginManager using the specified <code>ClassLoader</code>
      * as the parent classloader. This parent classloader will get plugins
      * before looking in the inner-classloader.
      *
      * @param parent The parent <code>ClassLoader</code>.
      */
    public PluginManager(ClassLoader parent)
    { CLASS_LOADER = new FileClassLoader(parent); }

    /**
     * Registers one path and scans it at once, so IGNORE_MASKS is still empty during this scan and
     * no mask can apply to it.
     */
    public PluginManager(ClassLoader parent, File f)
    { 
        this(parent); 
        // Throws IllegalArgumentException for a regular file whose name does not end in .jar,
        // before anything is loaded.
        registerClasses(f); 
        loadPlugins();
    }

    /**
     * Listeners are called on the thread that loads plugins, inside checkForSchemas, once for each
     * plugin that is created.
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl)
    { PROPERTY_CHANGE_LISTENERS.add(PropertyChangeListener.class, pcl); }

    public void removePropertyChangeListener(PropertyChangeListener pcl)
    { PROPERTY_CHANGE_LISTENERS.remove(PropertyChangeListener.class, pcl); }

    private void notifyPropertyChanged(String id, Object old_value, Object new_value)
    {
        // The array holds pairs, [PropertyChangeListener.class, listener, ...], so listeners sit
        // at the odd indices.
        Object[] listeners = PROPERTY_CHANGE_LISTENERS.getListenerList();
        PropertyChangeEvent event = new PropertyChangeEvent(this, id, old_value, new_value);

        // Starting at the last index and stepping by two visits only the listener halves, newest
        // first; with two listeners the array has length 4 and i takes 3, then 1.
        for (int i = listeners.length-1; i>=0; i-=2)
            ((PropertyChangeListener)listeners[i]).propertyChange(event);
    }
        
    /**
     * For each plugin in identifier order, and each of its menu items, this walks the item's
     * parent path, finding or creating a JMenu at each level by exact text, then adds the item
     * unless an item with the same text is already there. For example, parents {"Tools","Export"}
     * finds or adds a top-level "Tools" menu, then finds or adds an "Export" submenu inside it.
     * The same bar is returned, changed in place.
     */
    public JMenuBar acquireMenuBarFunctionality(JMenuBar jMenuBar)
    {
        if (jMenuBar == null)
            throw new IllegalArgumentException("The specified menu bar is null.");

        ApplicationPlugin[] plugins = getAllPlugins();
        for (int i=0; i<plugins.length; i++)
        {
            // A null array means the plugin adds no menu items.
            ApplicationPlugin.PluggableMenuItem[] items = plugins[i].getPluginMenuItems();
            if (items != null)
                for (int j=0; j<items.length; j++)
                {
                    // The parent path needs at least one name: with an empty array jmi stays null,
                    // and the duplicate scan below calls a method on it.
                    String[] parents = items[j].getParentItems();
                    JMenu jmi = null;
        
                    // The first name is looked up among the bar's top-level menus, and each later
                    // name among the submenus of the menu found before it.
                    for (int k=0; k<parents.length; k++)
                        if (jmi == null)
                        {
                            boolean found = false;
                            for (int m=0; m<jMenuBar.getMenuCount(); m++)
                            {
                                JMenu menu = jMenuBar.getMenu(m);
                                // Text must match exactly and is case-sensitive, and the first
                                // matching menu is used.
                                if (menu.getText().equals(parents[k]))
                                {
                                    jmi = menu; 
                                    found = true;
                                    break;
                                }
                            }

                            // A missing top-level menu is appended at the right end of the bar.
                            if (!found)
                            { jmi = new JMenu(parents[k]); jMenuBar.add(jmi); }
                        }else
                        {
                            boolean found = false;
                            // Only JMenu children can match a path name; a plain item with the
                            // same text does not count as a parent.
                            for (int m=0; m<jmi.getMenuComponentCount(); m++)
                            {
                                Component component = jmi.getMenuComponent(m);
                                if ((component instanceof JMenu) &&
                                    ((JMenu)component).getText().equals(parents[k]))
                                {
                                    jmi = (JMenu)component;
                                    found = true;
                                    break;
                                }
                            }

                            if (!found)
                            { JMenu jMenu = new JMenu(parents[k]); jmi.add(jMenu); jmi = jMenu; }
                        }

                    // found becomes true when an existing plain menu item in the target menu has
                    // the same text as the new item.
                    boolean found = false;
                    for (int k=0; k<jmi.getMenuComponentCount(); k++)
                    {
                        Component component = jmi.getMenuComponent(k);

                        // Check if the item being added duplicates a prior menu item.
                        if (component instanceof JMenuItem)
                            if (!(component instanceof JMenu)           &&
                                items[j].getJMenuItem() instanceof JMenuItem    &&
                                ((JMenuItem)component).getText().equals(((JMenuItem)items[j].getJMenuItem()).getText()))
                            { 
                                // A warning is reported for each conflicting component found, and
                                // the new item is left out.
                                ApplicationResources.reportWarning(new IllegalArgumentException("Plugin menu items conflict. Ignoring menu item "+
                                    ((JMenuItem)items[j].getJMenuItem()).getText()+" of plugin "+plugins[i].getPluginName()+
                                    " ver."+plugins[i].getPluginVersion().getVersionString()));
                                found = true;
                            }
                    }

                    if (!found)
                        jmi.add(items[j].getJMenuItem());
                }
        }

        return jMenuBar;
    }

    /****************
      * Private to PluginManager. Called to serialize PluginManager
      * to fileset.
      *
      */
    private Element serialize(Document d)
    {
        // deserialize expects exactly this prefixed name; the prefix is bound to a namespace, as
        // the copying transform in saveCache writes an unbound prefix without it.
        Element root = d.createElementNS("urn:ca.talralix.discoveryspace", "discoveryspace:plugins");

        // Record the search directories and jars specified by the user.
        Element e = d.createElement("searchset");
        // Directories are written as <directory> with their file URL, and jars, which
        // registerClasses stored as URLs, as <jar>, in the order they were registered.
        for (Iterator iter=REGISTERED_SEARCHES.iterator(); iter.hasNext();)
        {
            Object obj = iter.next();
            if (obj instanceof File)
            {
                Element fE = d.createElement("directory");

                // File.toURL declares MalformedURLException, so it is rethrown unchecked here.
                try{ fE.appendChild(d.createTextNode(((File)obj).toURL().toExternalForm())); }
                catch(MalformedURLException ex)
                { throw new RuntimeException(ex); }

                e.appendChild(fE);
            }else if (obj instanceof URL)
            {
                Element fE = d.createElement("jar");
                fE.appendChild(d.createTextNode(((URL)obj).toExternalForm()));
                e.appendChild(fE);
            }
        }
        // Adds the <fileset> element holding per-file timestamps and the list of plugin class
        // files, built with the current ignore masks.
        root.appendChild(e);

        // Record all of the file timestamps to evaluate on deserialization.
        root.appendChild(((FileClassLoader)CLASS_LOADER).
            serialize(d, (String[])IGNORE_MASKS.toArray(new String[IGNORE_MASKS.size()])));

        return root;
    }

    /**
     * Checks the root name, rejects the cache if any file changed, then defines each class listed
     * under pluginClasses, marks it FALSE and runs checkForSchemas. Every failure surfaces as
     * IllegalStateException, including IOException from reading class files.
     */
    private void deserialize(Element e) throws IllegalStateException
    {
        // The qualified name is compared as text with its prefix, so a root in the same namespace
        // under another prefix is rejected.
        if (!e.getNodeName().equals("discoveryspace:plugins"))
            throw new IllegalStateException();

        // Check if we have new files loaded up.
        if (hasNewFiles(e))
            throw new IllegalStateException("There are uncharacterized files.");

        // Now fill up the fileset.
        try
        {
            // Class resolution goes through findClass, which searches only _resources and _dirs,
            // so the same paths must already be registered with registerClasses before loadCache.
            Class[] classes = ((FileClassLoader)CLASS_LOADER).deserialize
                ((Element)e.getElementsByTagName("fileset").item(0));

            for (int i=0; i<classes.length; i++)
            {
                System.err.println("   Found plugin (s) = "+classes[i].getName());
                // FALSE marks the schema as not found yet, which makes checkForSchemas pick up the
                // class.
                FOUND_SCHEMA.put(classes[i],Boolean.FALSE);
            }
        
            checkForSchemas();
        }catch(IOException ex)
        { throw new IllegalStateException(ex.getMessage()); }
    }

    /**
     * Builds a map from cached file URL to timestamp, then walks every recorded directory that
     * still exists and returns true at the first file that is missing from the map or whose
     * lastModified differs. A file deleted since saving does not make this true. Example: a.class
     * cached at 1000 and now modified at 1200 gives true.
     */
    private boolean hasNewFiles(Element e)
    {
        // Pull the file timestamps from the cache.
        Element fE = (Element)e.getElementsByTagName("fileset").item(0);
        HashMap map = new HashMap();
        NodeList fElements = fE.getElementsByTagName("file");
        for (int i = 0; i<fElements.getLength(); i++)
        {
            Element fElement = (Element)fElements.item(i);
            String urlString = getNodeText(fElement);
        
            if (fElement.hasAttribute("timestamp"))
            {
                Long timeStamp = new Long(fElement.getAttribute("timestamp"));
                map.put(urlString, timeStamp);
            }
        }

        Element ssE = (Element)e.getElementsByTagName("searchset").item(0);
        NodeList dirElements = ssE.getElementsByTagName("directory");
        for (int i = 0; i<dirElements.getLength(); i++)
        {
            Element dirElement = (Element)dirElements.item(i);
            URL url = null;

            try{ url = new URL(getNodeText(dirElement)); }
            catch(MalformedURLException ex){ throw new RuntimeException(ex); }
            // url.getFile gives the path part of the file URL written by serialize; a directory
            // that no longer exists is skipped rather than counted as changed.
            File file = new File(url.getFile());
            if (file.exists() == false)
                continue;

            // Uses the current IGNORE_MASKS; masks that differ from those used when saving change
            // which files are walked and can make cached files look new.
            for (Iterator iter = getAllFilesRecursively(file,
                (String[])IGNORE_MASKS.toArray(new String[IGNORE_MASKS.size()])).iterator(); iter.hasNext();)
            {
                File f = (File)iter.next();
            
                try
                {
                    // The key is built the same way serialize wrote it,
                    // File.toURL().toExternalForm(), so the strings match for the same file.
                    Long timeStamp = (Long)map.get(f.toURL().toExternalForm());
        
                    if (timeStamp == null)
                        return true; // New file not in cache.
                    if (timeStamp.longValue() != f.lastModified())
                        return true; // Or file timestamp differs.
                }catch(MalformedURLException ex){ throw new RuntimeException(ex); }
            }
        }

        return false;
    }

    /**
     * Builds a DOM from serialize and writes it to f through an identity XSLT transform that
     * indents the output. Parser and transformer failures become IOException carrying only the
     * message.
     */
    public void saveCache(File f) throws IOException
    {
        Document d = null;
        try
        { d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(); }
        catch(ParserConfigurationException ex)
        { throw new IOException(ex.getMessage()); }
    
        d.appendChild(serialize(d));
        // normalize merges adjacent text nodes, so each element's text is a single node in the
        // output.
        d.normalize();
        StreamResult result = new StreamResult(f);
        DOMSource source = new DOMSource(d);

		// The stylesheet copies the whole document unchanged; indent="yes" adds line breaks, and
		// the xalan:indent-amount attribute sets a width of 2 where the processor supports it.
		String styleString =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
		"<xsl:stylesheet version=\"1.0\" xmlns:xalan=\"http://xml.apache.org/xslt\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"+
		"<xsl:output method=\"xml\" indent=\"yes\" xalan:indent-amount=\"2\" />"+
		"<xsl:template match=\"/\"><xsl:copy-of select=\".\"/></xsl:template>"+
		"</xsl:stylesheet>";
	
        try
        {
            Transformer transformer =
                TransformerFactory.newInstance().newTemplates(
					new StreamSource(
						new StringReader(
							styleString))).newTransformer();
            // StreamResult on a File writes to that file, replacing any content it had.
            transformer.transform(source, result);
        }catch(TransformerConfigurationException ex)
        { throw new IOException(ex.getMessage()); }
        catch(TransformerException ex)
        { throw new IOException(ex.getMessage()); }
    }

    /**
     * Parses f and passes its root to deserialize; parse, configuration and I/O errors all become
     * IllegalStateException. The search paths must be registered first, as deserialize resolves
     * classes through them.
     */
    public void loadCache(File f) throws IllegalStateException
    {    
        Document document = null;
        try 
        { 
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The cache never has a DOCTYPE; refuse one to keep external entities out.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // With the feature set, a document that has a DOCTYPE fails to parse with
            // SAXException.
            document = factory.newDocumentBuilder().parse(f);
        }catch(ParserConfigurationException ex)
        { throw new IllegalStateException(ex.getMessage()); }
        catch(SAXException ex)
        { throw new IllegalStateException(ex.getMessage()); }
        catch(IOException ex)
        { throw new IllegalStateException(ex.getMessage()); }    

        deserialize(document.getDocumentElement());
    }


    /****
     * Returns the trimmed concatenation of the text children of the node.
     */
    final static String getNodeText(Node node)
    {
        // Returns the trimmed concatenation of the node's direct text children.
        StringBuffer buffer = new StringBuffer();
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++)
        { 
            Node n = list.item(i);
            // Only direct TEXT_NODE children count; CDATA sections and text inside child elements
            // are skipped.
            if (n.getNodeType() == Node.TEXT_NODE)
                buffer.append(n.getNodeValue());
        }
        // trim removes the whitespace that the indenting transform in saveCache can place around
        // text, so URLs and numbers read back exactly.
        return buffer.toString().trim();
    }

    /**
      * Returns all the files recursively inside of this directory.
      */
    private static Collection getAllFilesRecursively(File dir, String[] ignore)
    {
        // Gathers every non-directory file under dir, skipping any path that contains an ignore
        // mask.
        if (!dir.isDirectory())
            throw new IllegalArgumentException(dir.toString());

        ArrayList result = new ArrayList();

        // A mask is a plain substring match on the full path, and indexOf > 0 means a match at
        // index 0 does not count. Mask "CVS" on "/src/CVS" gives index 5, so the whole directory
        // yields an empty list.
        if (ignore != null)
            for (int i=0; i<ignore.length; i++)
                if (dir.toString().indexOf(ignore[i]) > 0)
                    return result;        

        // The order follows listFiles, which has no guaranteed order, so the result order can
        // differ between runs.
        File[] files = dir.listFiles();
        for (int i=0; i<files.length; i++)
        {
            if (ignore != null)
            {
                boolean ig = false;
                for (int j=0; j<ignore.length; j++)
                    if (files[i].toString().indexOf(ignore[j]) > 0)
                    { ig = true; break; }
                // Masks are checked against each child's full path before recursing, so a masked
                // subdirectory is never entered.
                if (ig) continue;
            }
               
            if (files[i].isDirectory())
            {
                // Subdirectories are flattened into the result; directories themselves never
                // appear in it.
                result.addAll(getAllFilesRecursively(files[i], ignore)); 
                continue;
            }
            result.add(files[i]);
        }

        return result;
    }

    /**
     * Masks are copied at each call to registerClasses, loadPlugins, serialize and hasNewFiles,
     * while findResources reads them live; a mask added later does not affect jars already
     * indexed.
     */
    public void addIgnoreFileMask(String s)
    { IGNORE_MASKS.add(s); }

    /**
      * Registers a plugin.
      * @param path The directory or .jar to scan.
      */
    public boolean registerClasses(File path)
    {
        // The path is recorded in REGISTERED_SEARCHES before it is known to exist or be readable.
        logger.fine("Registering plugin classes in "+path.toString());

        // A regular file must be a jar, going by its name. A path that does not exist passes this
        // check, is recorded as a File and makes the method return false.
        if (path.isFile() && (path.toString().endsWith(".jar") == false))
        {
            throw new IllegalArgumentException("Specific files must be jars.");
        }

        // Jar files are stored as URLs and everything else as File, which is how serialize chooses
        // between <jar> and <directory>.
        try{ REGISTERED_SEARCHES.add(path.isFile() ? (Object)path.toURL() : path); }
        catch(MalformedURLException ex){ throw new RuntimeException(ex); }

        // A directory is added to the class path, and every jar found under it, with masks
        // applied, is indexed as well.
        if (path.isDirectory())
        {
            logger.fine("  Adding class path "+path.toString());
            ((FileClassLoader)CLASS_LOADER).addClassDirectory
                (path, (String[])IGNORE_MASKS.toArray(new String[IGNORE_MASKS.size()]));
            return true;
        }else
        if (path.isFile() && path.exists() && 
            (path.toString().endsWith(".jar")))
        { 
            // Jar entries are indexed by name; addJarFile throws IllegalArgumentException if the
            // jar cannot be read.
            logger.fine("  Adding jar file   "+path.toString());
            ((FileClassLoader)CLASS_LOADER).addJarFile(path);
            return true;
        }
 
        // Reached only for a path that is neither a directory nor a file, after it has been
        // recorded.
        return false;
    }

    /**
     * Reads the header of each class file in indexed jars and registered directories through
     * gnu.bytecode, loads only classes implementing ApplicationPlugin, marks them FALSE, then
     * creates instances through checkForSchemas.
     */
    public void loadPlugins()
    {
        logger.fine("Loading plugins...");
        Class[] classes = ((FileClassLoader)CLASS_LOADER).getAllPluginClasses
            ((String[])IGNORE_MASKS.toArray(new String[IGNORE_MASKS.size()]));

        for (int i=0; i<classes.length; i++)
        {
            System.err.println("   Found plugin = "+classes[i].getName());
            // Putting FALSE for a class already marked TRUE resets it, so checkForSchemas creates
            // a new instance that replaces the old one under the same identifier.
            FOUND_SCHEMA.put(classes[i],Boolean.FALSE);
        }
        
        checkForSchemas();
   }

    /**
     * Stored under its identifier; a later plugin with the same identifier replaces the earlier
     * one in PLUGINS, and the event is fired in either case.
     */
    private void addPlugin(ApplicationPlugin plugin)
    {
        PLUGINS.put(plugin.getPluginIdentifier(), plugin);
        System.err.println("VER: "+plugin.getPluginIdentifier()+" => "+plugin.getPluginVersion().getVersionNumber());
        notifyPropertyChanged(PROPERTY_PLUGIN_ADDED, null, plugin);
    }

    private void checkForSchemas()
    {
        // Candidates are collected into their own list before any FOUND_SCHEMA.put in the loop
        // below.
        ArrayList check_list = new ArrayList();

        // Pass one: Check for all instances where the schema
        // hasn't been found yet.
        for (Iterator iter = FOUND_SCHEMA.keySet().iterator();
            iter.hasNext();)
            { 
                Object identifier = iter.next();
                // Identity comparison holds because only the Boolean.FALSE and Boolean.TRUE
                // constants are ever stored as values.
                if (FOUND_SCHEMA.get(identifier) == Boolean.FALSE)
                    check_list.add(identifier);
            }
        
        // Pass two: If there's no schema, look for one.
        for (Iterator checkIter = check_list.iterator();
            checkIter.hasNext();)
        {
            Class c = (Class)checkIter.next();
            // The schema name is the last segment after splitting on '.' and '$': "a.b.Foo$Bar"
            // gives chunks {a,b,Foo,Bar}, so "Bar.xml" is looked up.
            String[] chunks = c.getName().split("[\\$\\.]");
            String name = chunks[chunks.length-1];
            // ClassLoader.getResource asks the parent loader first and only then this loader's
            // findResource, so a Name.xml on the parent path takes priority.
            URL url = CLASS_LOADER.getResource(name+".xml");
            if (url == null)
            {
                // The class stays FALSE, so a later checkForSchemas call tries again.
                logger.finest("WARNING: Couldn't find the XML schema file '"+name+".xml' "+
                    "for plugin "+c.getName());
                continue;
            }
            
            try{ ApplicationPreferences.putSchema(url.openStream()); }
            catch(Exception ex)
            { 
                // A failed schema also leaves the class at FALSE, so it is retried too.
                ApplicationResources.reportWarning(
                    new Exception("Couldn't characterize plugin schema.",ex));
                continue;
            }

            // Marked TRUE before the instance is created, so a class whose construction fails is
            // not tried again by later calls.
            FOUND_SCHEMA.put(c,Boolean.TRUE);
            
            // Pass three: Now try to create instances of the plugins.
            try
            {
                // Class.newInstance needs an accessible no-argument constructor; access and
                // instantiation failures are only reported as warnings.
                ApplicationPlugin plugin =
                    (ApplicationPlugin)c.newInstance();                
                addPlugin(plugin);
            }catch(IllegalAccessException ex)
            { ApplicationResources.reportWarning(ex); }
            catch(InstantiationException ex)
            { ApplicationResources.reportWarning(ex); }
        }
    }

    public ApplicationPlugin[] getAllPlugins()
    {
        // Returns a new array, so sorting and changing it does not affect PLUGINS.
        ApplicationPlugin[] plugins = (ApplicationPlugin[])
            PLUGINS.values().toArray(new ApplicationPlugin[PLUGINS.size()]);

        // Sorted by identifier with String.compareTo, which is case-sensitive: "Zeta" sorts before
        // "alpha" because uppercase letters have lower char codes.
        Arrays.sort(plugins, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return ((ApplicationPlugin)o1).getPluginIdentifier().
                    compareTo(((ApplicationPlugin)o2).getPluginIdentifier());
            }
 
            public boolean equals(Object o)
            { return false; }
        });

        return plugins;
    }

    /**
     * An unknown identifier throws IllegalArgumentException instead of returning null.
     */
    public ApplicationPlugin getPlugin(String name)
    {
        ApplicationPlugin plugin = (ApplicationPlugin)PLUGINS.get(name);
        if (plugin == null)
            throw new IllegalArgumentException("The specified plugin identifier '"+name+"' was not found.");

        return plugin;
    }

    /**
     * Returns the FileClassLoader, whose parent is the loader passed to the constructor.
     */
    public ClassLoader getPluginClassLoader()
    { return CLASS_LOADER; }

    /**
     * Inner, not static, so findResources can read the outer IGNORE_MASKS. The inherited loadClass
     * asks the parent first and then calls findClass, which searches the jar index and then the
     * directories.
     */
    private class FileClassLoader extends ClassLoader
    {
        // User-defined packages.
        private ArrayList _dirs = new ArrayList();
        /**
         * Jars whose entries were indexed completely; serialize writes a timestamp for each, while
         * _dirs holds the registered directories.
         */
        private ArrayList _jars = new ArrayList();

        // Key: <String> resource name, Val: <URL> resource url.
        private HashMap _resources = new HashMap();

        public FileClassLoader(ClassLoader parent)
        { super(parent); }

        /**
         * Records the directory for class and resource lookup, then indexes every jar under it,
         * with masks applied, so jars in subdirectories become resource sources too.
         */
        public void addClassDirectory(File f, String[] ignore)
        {
            if (f.isDirectory() == false)
                throw new IllegalArgumentException();
            
            _dirs.add(f);

            for (Iterator iter = getAllFilesRecursively(f, ignore).iterator();
                iter.hasNext();)
            {
                File file = (File)iter.next();
                if (file.getName().endsWith(".jar") == true)
                    addJarFile(file);
            }
        }

        /**
         * Maps each non-directory entry name to a jar: URL; an entry of the same name in a later
         * jar replaces the earlier mapping.
         */
        public void addJarFile(File f)
        {
            if (!f.exists() || !f.isFile())
                throw new IllegalArgumentException();

            System.err.println("ADDING JAR "+f.toString());
            try
            {
                // true asks JarFile to verify signatures for signed jars while entries are read.
                JarFile jar = new JarFile(f, true);
                try
                {
                for (Enumeration enumeration = jar.entries();
                    enumeration.hasMoreElements();)
                {
                    JarEntry entry = (JarEntry)enumeration.nextElement();
                    if (entry.isDirectory()) continue;
                    // For entry "a/B.class" in /p/x.jar this gives "jar:file:/p/x.jar!/a/B.class",
                    // which url.openStream reads later without this JarFile.
                    URL url = new URL("jar:"+f.toURL()+"!/"+entry);
                    // Keys use the entry's own '/' separators, which is the form findClass builds
                    // from a class name.
                    _resources.put(entry.toString(), url);
                }
                // Added only after every entry is indexed; entries put before an I/O failure stay
                // in _resources.
                _jars.add(f);
                }finally
                { jar.close(); }

            }catch(IOException ex)
            { throw new IllegalArgumentException(ex.getMessage()); }
        }
    
        /**
         * Reads the cached <pluginClasses> URLs, reads each class name from its class file and
         * loads it through loadClass, without scanning other class files. One unreadable or
         * unresolvable entry aborts the whole list with IllegalStateException.
         */
        public Class[] deserialize(Element e) throws IOException
        {
            if (!e.getNodeName().equals("fileset"))
                throw new IllegalArgumentException();

            ArrayList result = new ArrayList();
    
			Map map = new HashMap();
			NodeList files = e.getElementsByTagName("file");
			for (int i = 0; i<files.getLength(); i++)
			{
				Element fE = (Element)files.item(i);
                
				if (fE.hasAttribute("timestamp"))
                {
                    Long timeStamp = new Long(fE.getAttribute("timestamp"));
					String url = getNodeText(fE);
                    map.put(url, timeStamp);
                }
			}
        
            Element pE = (Element)e.getElementsByTagName("pluginClasses").item(0);
			NodeList classFiles = pE.getElementsByTagName("file");
			for (int i=0; i<classFiles.getLength(); i++)
			{
				Element fE = (Element)classFiles.item(i);
				URL url = new URL(getNodeText(fE));
            
                try
                {
                    ClassType ct = readType(url);
                    result.add(loadClass(ct.getName(), false));
                }catch(UnsatisfiedLinkError ex)
                {
                    logger.fine("WARNING: "+ex.getMessage());
                }
                catch(IOException ex)
                { throw new IllegalStateException(ex.getMessage()); }
                catch(ClassNotFoundException ex)
                { throw new IllegalStateException(ex.getMessage()); }
            }

            return (Class[])result.toArray(new Class[result.size()]);
        }

        public Element serialize(Document d, String[] ignore)
        {
			Element e = d.createElement("fileset");

			for (Iterator iter=_dirs.iterator(); iter.hasNext();)
			{
			    File file = (File)iter.next();
                // A registered directory deleted since then is left out rather than failing the
                // save.
                if (!file.exists()) continue;
                for (Iterator fileIter = getAllFilesRecursively(file, ignore).iterator();
                    fileIter.hasNext();)
                {
    				File f = (File)fileIter.next();
    				Element fE = d.createElement("file");
    				// lastModified is in milliseconds, and hasNewFiles compares against exactly
    				// this value.
    				fE.setAttribute("timestamp", String.valueOf(f.lastModified()));
                    try{ fE.appendChild(d.createTextNode(f.toURL().toExternalForm())); }
                    catch(MalformedURLException ex){ throw new RuntimeException(ex); }
    				e.appendChild(fE);
    			}
            }
            
            for (Iterator jarIter=_jars.iterator(); jarIter.hasNext();)
			{
			    File file = (File)jarIter.next();
				Element fE = d.createElement("file");
				fE.setAttribute("timestamp", String.valueOf(file.lastModified()));
                try{ fE.appendChild(d.createTextNode(file.toURL().toExternalForm())); }
                catch(MalformedURLException ex){ throw new RuntimeException(ex); }
				e.appendChild(fE);
    		}

            Element pE = d.createElement("pluginClasses");
			e.appendChild(pE);
			// The full class-file scan runs here, so each saveCache costs as much as loadPlugins.
			URL[] urls = getAllPluginClassFiles(ignore);

		    for (int i=0; i<urls.length; i++)
			{
    			Element uE = d.createElement("file");
                uE.appendChild(d.createTextNode(urls[i].toExternalForm()));
    			pE.appendChild(uE);
    		}

            return e;			
        }

        /**
         * Returns every match from both sources: jar entries first, then files in the registered
         * directories.
         */
        protected Enumeration findResources(String s)
        {
            s = s.replace('/', File.separatorChar);
            Vector v = new Vector();
            for (Iterator iter=_resources.keySet().iterator(); iter.hasNext();)
            {
                String key = (String)iter.next();
                // A suffix match: "Foo.xml" matches the key "a/Foo.xml" and also "a/MyFoo.xml".
                if (key.endsWith(s))
                    v.add((URL)_resources.get(key));
            }

            for (Iterator dirIter=_dirs.iterator(); dirIter.hasNext();)
            {
                File dir = (File)dirIter.next();
                // Directories are walked again on every call, using the ignore masks as they are
                // now.
                for (Iterator fileIter=getAllFilesRecursively(dir,
                    (String[])IGNORE_MASKS.toArray(new String[IGNORE_MASKS.size()])).iterator();
                    fileIter.hasNext();)
                {
                    File file = (File)fileIter.next();
                    if (file.isDirectory()) continue;

                    if (file.toString().endsWith(s))
                    {
                        try{ v.add(file.toURL()); }
                        catch(MalformedURLException ex){ throw new RuntimeException(ex); }
                    }
                }
            }

            // An empty Vector gives an empty enumeration rather than null.
            return v.elements();
        }

        /**
         * Looks up the exact name in the jar index first, then resolves it against each registered
         * directory in order; the first directory that has it wins.
         */
        protected URL findResource(String s)
        {
            // Check if it's an embedded resource in a jar.
            URL url = (URL)_resources.get(s);
            if (!(url == null))
                return url;

            // Find a filesystem based resource.
            for (Iterator iter=_dirs.iterator(); iter.hasNext();)
            {
                File file = (File)iter.next();
                String fileName = file.getPath()+File.separatorChar+s;
    
                if (new File(fileName).exists())
                {
                    // A URL conversion failure is printed and the search goes on with the next
                    // directory.
                    try{ return new File(fileName).toURL(); }
                    catch(MalformedURLException ex)
                    { ex.printStackTrace(); }
                }
            }
            
            // null tells ClassLoader.getResource that this loader has no such resource.
            return null;
        }

        private URL[] getAllPluginClassFiles(String[] ignore)
        {
            // gnu.bytecode resolves referenced types through this loader, so interfaces declared
            // in plugin jars and directories can be read. The finally block restores the
            // loader that was set before.
            ClassLoader previous = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(this);
            try
            {
                // baseType is built from the name alone; hasInterface compares by name only, so it
                // needs nothing more than that.
                ClassType baseType =
                    new ClassType("ca.talralix.discoveryspace.ApplicationPlugin");
                ArrayList result = new ArrayList();
                // Checks every .class entry in the indexed jars by reading its header, without
                // defining the class.
                for (Iterator iter = _resources.keySet().iterator(); iter.hasNext();)
                {
                    String className = (String)iter.next();
                    if (className.endsWith(".class") == false)
                        continue;
                    URL url = (URL)_resources.get(className);

                    try
                    {
                        ClassType ct = readType(url);
                        if (hasInterface(ct, baseType))
                            result.add(url);
                    }catch(IOException ex)
                    { ex.printStackTrace(); }
                }

                // Class files under each registered directory are then checked, with the given
                // masks applied.
                for (Iterator dirIter=_dirs.iterator(); dirIter.hasNext();)
                {
                    for (Iterator fileIter=getAllFilesRecursively((File)dirIter.next(), ignore).iterator();
                        fileIter.hasNext();)
                    {
                        File f = (File)fileIter.next();
                        if (f.getName().endsWith(".class"))
                        {
                            try
                            {
                                URL url = f.toURL();
                                ClassType ct = readType(url);
                                if (hasInterface(ct, baseType))
                                    result.add(url);
                            }catch(UnsatisfiedLinkError ex)
                            {
                                logger.fine("WARNING: "+ex.getMessage());
                            }
                            catch(IOException ex)
                            { ex.printStackTrace(); }
                        }
                    }
                }

                return (URL[])result.toArray(new URL[result.size()]);
            }finally
            { Thread.currentThread().setContextClassLoader(previous); }
        }

        /**
         * Same scan as getAllPluginClassFiles, but returns the loaded Class objects instead of
         * URLs; the thread's context loader is swapped the same way and restored in finally.
         */
        public Class[] getAllPluginClasses(String[] ignore)
        {
            ClassLoader previous = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(this);
            try
            {
                ClassType baseType =
                    new ClassType("ca.talralix.discoveryspace.ApplicationPlugin");
                ArrayList result = new ArrayList();
                for (Iterator iter = _resources.keySet().iterator(); iter.hasNext();)
                {
                    String className = (String)iter.next();
                    if (className.endsWith(".class") == false)
                        continue;
                    URL url = (URL)_resources.get(className);

                    try
                    {
                        ClassType ct = readType(url);
                        // loadClass(name, false) asks the parent first, so a plugin class that the
                        // parent can also see is taken from the parent.
                        if (hasInterface(ct, baseType))
	                        result.add(loadClass(ct.getName(), false));
                    }catch(IOException ex)
                    { ex.printStackTrace(); }
                    catch(ClassNotFoundException ex)
                    { ex.printStackTrace(); }
                }

                for (Iterator dirIter=_dirs.iterator(); dirIter.hasNext();)
                {
                    for (Iterator fileIter=getAllFilesRecursively((File)dirIter.next(), ignore).iterator();
                        fileIter.hasNext();)
                    {
                        File f = (File)fileIter.next();
                        if (f.getName().endsWith(".class"))
                        {
                            try
                            {
                                URL url = f.toURL();
                                ClassType ct = readType(url);
                                if (hasInterface(ct, baseType))
                                    result.add(loadClass(ct.getName(), false));
                            }catch(UnsatisfiedLinkError ex)
                            {
                                logger.fine("WARNING: "+ex.getMessage());
                            }
                            catch(IOException ex)
                            { ex.printStackTrace(); }
                            catch(ClassNotFoundException ex)
                            { ex.printStackTrace(); }
                        }
                    }
                }

                return (Class[])result.toArray(new Class[result.size()]);
            }finally
            { Thread.currentThread().setContextClassLoader(previous); }
        }

        /**
         * Checks the class's direct interfaces and their direct superinterfaces only. Implementing
         * X where X extends ApplicationPlugin gives true; a chain X extends Y extends
         * ApplicationPlugin, or an interface declared only on a superclass, gives false.
         */
        private boolean hasInterface(ClassType t, ClassType interFace)
        {
            ClassType[] ifs = t.getInterfaces();
            // A class with no interfaces gives null here, which counts as false.
            if (ifs == null) return false;

            for (int i=0; i<ifs.length; i++)
            {
                if (ifs[i].getName().equals(interFace.getName()))
                    return true;
                ClassType[] moreIface = ifs[i].getInterfaces();
                if (moreIface != null)
                    for (int j=0; j<moreIface.length; j++)
                        if (moreIface[j].getName().equals(interFace.getName()))
                            return true;
            }

            return false;
        }

        /**
         * Walks the superclass chain by name and stops with false at java.lang.Object or a null
         * superclass. If a superclass cannot be resolved, the NoClassDefFoundError also gives
         * false.
         */
        private boolean isSubclass(ClassType t, ClassType superClass)
        {
            try
            {
                if (t.getSuperclass() == null)
                    return false;
                if (t.getSuperclass().getName().equals("java.lang.Object"))
                    return false;
                if (t.getSuperclass().getName().equals(superClass.getName()))
                    return true;
    
                return isSubclass(t.getSuperclass(), superClass);

            }catch(NoClassDefFoundError ex)
            { return false; }
        }

        /**
         * Lookup order: classes already defined by this loader, the system class loader, the jar
         * index, then each registered directory in order.
         */
        protected Class findClass(String name)
            throws ClassNotFoundException
        {
            Class c = findLoadedClass(name);
    
            if (c == null)
            {
                // A class not on the system class path throws ClassNotFoundException, which leaves
                // c null and moves on to the plugin sources.
                try{ c = findSystemClass(name); }
                catch(Exception ex){ /* No system class. */ }                
            }            

            if (c == null)
            {
                boolean found = false;

                // Try to find a JAR resource first.
                URL url = (URL)_resources.get(name.replace('.','/')+".class");
                // The key is the class name with '/' separators plus ".class", matching how jar
                // entries were indexed.
                if (url != null)
                {
	                try
	                {
	                    byte[] data = loadClassData(url);
	                    c = defineClass(name, data, 0, data.length);
                        if (c == null)
                            throw new ClassNotFoundException(name);
    	                // found skips the directory search once the class has been defined from a
    	                // jar.
    	                found = true;
	                }catch(IOException ex)
	                { throw new ClassNotFoundException("Error reading file: "+url.toExternalForm());}
                }

                // Directory lookups use the platform separator, so "a.B" becomes a/B.class under
                // each directory.
                String fileName =
                    name.replace('.',File.separatorChar)+".class";
                for (Iterator iter=_dirs.iterator(); !found && iter.hasNext();)
                {
                    File f = (File)iter.next();
                    File classFile =
                        new File(f.getPath()+File.separatorChar+fileName);
            
                    if (classFile.exists())
                    {
                        try
                        {
                            byte[] data = loadClassData(classFile);
                            c = defineClass(name, data, 0, data.length);
                            if (c != null)
                            {
                                found = true;
                                break;
                            }
                        }catch(IOException ex)
                        {
                            ex.printStackTrace();
                            // A read failure stops the search at once instead of trying later
                            // directories.
                            throw new ClassNotFoundException("Error reading file: "+classFile.toString());
                        }
                    }
                }

                // Not found in any source, so the standard ClassNotFoundException is thrown.
                if (found == false)
                    throw new ClassNotFoundException(name);
            }
            
            return c;
        }

        /**
         * Reads the whole stream into memory in chunks of up to 8192 bytes; any read failure
         * becomes IOException, and the stream is closed in finally.
         */
        private byte[] loadClassData(URL url) throws IOException
        {
            InputStream is = url.openStream();
            try
            {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int bytesRead = 0;
            final int maxRead = 8192;
            byte[] buffer = new byte[maxRead];
            // InputStream.read returns -1 only at end of stream, which ends the loop; a
            // zero-length read just loops again.
            while (bytesRead != -1)
            {
                try
                {
                    bytesRead = is.read(buffer,0,maxRead);
                    if (bytesRead > 0)
                        bos.write(buffer,0,bytesRead);
                }catch(Exception ex)
                { throw new IOException(ex.getMessage()); }
            }

            return bos.toByteArray();
            }finally
            { is.close(); }
        }

        /**
         * Parses the class file header and constant pool through gnu.bytecode so its name and
         * interfaces can be inspected without defining the class.
         */
        private ClassType readType(URL url) throws IOException
        {
            InputStream in = url.openStream();
            try{ return ClassFileInput.readClassType(in); }
            finally{ in.close(); }
        }

        /**
         * Loads a class from disk using the specified file reference.
         */
        private byte[] loadClassData(File f) throws IOException
        {
            // A null file becomes an IOException, which findClass turns into
            // ClassNotFoundException.
            if (f == null)
                throw new IOException();
        
            byte buff[];
            // The buffer is sized from the file length; readFully throws EOFException if fewer
            // bytes can be read than that length.
            int size = (int)f.length();
            buff = new byte[size];
            FileInputStream fis = new FileInputStream(f);
            DataInputStream dis = new DataInputStream(fis);
            dis.readFully(buff);
            dis.close();
            return buff;
        }
    }
}
