/*
 * Keeps process-wide preference values in static maps keyed first by plugin (schema) id and then
 * by preference key, next to a parallel map of PreferenceDefinition objects that give each key its
 * type, default, validation and Swing widget binding. Class initialization first seeds hard-coded
 * defaults under DEFAULT_SCHEMA. It then parses settings.xml from the class path and walks its
 * section and setting nodes, where each setting yields a definition and writes its default
 * straight into the value map. Values change through put, which fires a PropertyChangeEvent to
 * registered listeners. save writes a tab-separated text file that load parses back through each
 * definition's fromString; all state is static and shared, and only getSchema is synchronized.
 */
package ca.talralix.discoveryspace;

import ca.talralix.discoveryspace.gui.FileChooserPanel;
import ca.talralix.util.xml.SimpleObject;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.EventListenerList;

import org.xml.sax.SAXException;

/**
 * Shared registry; every method and field of this outer class is static, so callers use the class
 * directly.
 */
public class ApplicationPreferences{
  
  //DEFAULT SCHEMA
  public final static String DEFAULT_SCHEMA = "DEFAULT_SCHEMA";

  public static final String APPLICATION_TITLE = "APPLICATION_TITLE";
  public static final String INTEGER_DESKTOP_COUNT = "INTEGER_DESKTOP_COUNT";
  public static final String BOOLEAN_DESKTOP_TILED = "BOOLEAN_DESKTOP_TILED";
  public static final String COLOR_DESKTOP_BACKGROUND = "COLOR_DESKTOP_BACKGROUND";
  public static final String FILE_DESKTOP_IMAGE = "FILE_DESKTOP_IMAGE";
  public static final String URL_HELP = "URL_HELP";
  public static final String DESKTOP_WIDTH = "DESKTOP_WIDTH";
  public static final String DESKTOP_HEIGHT = "DESKTOP_HEIGHT";
  public static final String DESKTOP_LOCATION_X = "DESKTOP_LOCATION_X";
  public static final String DESKTOP_LOCATION_Y = "DESKTOP_LOCATION_Y";
  public static final String KDOM_TABLE_LINKED_HEADER_COLOUR = "KDOM_TABLE_LINKED_HEADER_COLOUR";
  public static final String KDOM_TABLE_PATH_HEADER_COLOUR = "KDOM_TABLE_PATH_HEADER_COLOUR";

  /**
   * Schema id to parsed SimpleObject; a TreeMap, so getAllSchemas returns schemas in the natural
   * order of their ids.
   */
  private final static Map SCHEMAS = new TreeMap();
  /**
   * Plugin id to a map of setting id to PreferenceDefinition, filled only by initDefinition.
   */
  private final static HashMap DEFINITIONS = new HashMap();
  /**
   * Plugin id to a map of preference key to current value; written by put and, with no change
   * events, by initDefinition for schema defaults.
   */
  private final static HashMap PREFERENCES = new HashMap();
  /**
   * Assigned near the end of the static block, so it is still null while the block's earlier put
   * calls run; notifyPropertyChange checks for that.
   */
  private final static EventListenerList PROPERTY_LISTENERS;
  /**
   * File most recently read in full by load; save() writes back to it.
   */
  private static File _lastFile;

  static{
    //TODO: move defaults into the settings schema XML stored in the resources.
    put(APPLICATION_TITLE,"DISCOVERYspace");
    // Hard-coded defaults go in first under DEFAULT_SCHEMA; a schema setting with the same id
    // later replaces its value through initDefinition.
    put(INTEGER_DESKTOP_COUNT, new Integer(6));
    put(BOOLEAN_DESKTOP_TILED,Boolean.FALSE);
    put(COLOR_DESKTOP_BACKGROUND,new Color(255,128,255));
    // getSystemResource returns null when desktop.jpg is absent, and calling toString on that null
    // throws, which lands in the catch below. The help URL is stored as a URL object, so a null
    // one is stored without error.
    try{ put(FILE_DESKTOP_IMAGE,ClassLoader.getSystemResource("desktop.jpg").toString()); 
      put(URL_HELP,ClassLoader.getSystemResource("help/DISCOVERYspace.hs"));
    }catch(Exception ex){
      ApplicationResources.reportError("A required application resource desktop.jpg could not be found. Please re-install. If problem persists, contact developers.");
      // Ends the JVM with exit status 100.
      System.exit(100);
    }
    put(DESKTOP_WIDTH, new Integer(400));
    put(DESKTOP_HEIGHT, new Integer(400));
    put(DESKTOP_LOCATION_X, new Integer(0));
    put(DESKTOP_LOCATION_Y, new Integer(0));
    put(KDOM_TABLE_LINKED_HEADER_COLOUR,new Color(63,63,255));
    put(KDOM_TABLE_PATH_HEADER_COLOUR,new Color(63,255,63));
    
    //TODO: IOC -> remove hard-coded dependency to occur later.
    try{
      // settings.xml is read from the system class path; a null URL is turned into an IOException
      // so it takes the same warning path as a parse failure.
      URL settings = ClassLoader.getSystemResource("settings.xml");
      if(settings==null) throw new IOException("settings.xml not found");
      SCHEMAS.put(DEFAULT_SCHEMA,new SimpleObject(settings.openStream()));
      // The whole document root is walked here, whereas putSchema starts from the root's settings
      // child. Unchecked exceptions from initDefinition, such as a duplicate id or an unknown
      // class name, are not caught by the handlers below and so abort class initialization.
      initDefinitions(DEFAULT_SCHEMA,((SimpleObject)SCHEMAS.get(DEFAULT_SCHEMA)).getRoot());
    }catch(IOException ex){
      ApplicationResources.reportWarning("The application settings file is missing or corrupt. Application execution may be comprimised. Re-installation is recommended. If problem persists, contact developers.");
    }catch(SAXException ex){
      ApplicationResources.reportWarning("The application settings file is missing or corrupt. Application execution may be comprimised. Re-installation is recommended. If problem persists, contact developers.");
    }
    
    // Created only after every put above has run, so none of those puts notifies anyone.
    PROPERTY_LISTENERS = new EventListenerList();
    _lastFile = null;
  }
  
  /**
   * Returns schemas ordered by id, since SCHEMAS is a TreeMap.
   */
  public static SimpleObject[] getAllSchemas(){
    return (SimpleObject[])SCHEMAS.values().toArray(new SimpleObject[SCHEMAS.size()]);
  }

  /**
   * Keeps only ids whose stored schema object is a Map, then sorts them ignoring case, so 'beta'
   * sorts before 'Gamma' even though 'G' precedes 'b' in natural String order.
   */
  public static String[] getAllSchemaNames(){
    ArrayList list = new ArrayList();
    for(Iterator iter = SCHEMAS.keySet().iterator(); iter.hasNext();){
      String s = (String)iter.next();
      Object o = SCHEMAS.get(s);
      if(o instanceof Map){
        list.add(s);
      }
    }

    String[] result = (String[])list.toArray(new String[list.size()]);
    Arrays.sort(result,String.CASE_INSENSITIVE_ORDER);

    return result;
  }
  
  /**
   * Throws IllegalArgumentException for an unknown id rather than returning null.
   */
  public synchronized static SimpleObject getSchema(String id){
    SimpleObject obj = (SimpleObject)SCHEMAS.get(id);
    
    if(obj==null){
      throw new IllegalArgumentException("Settings schema '"+id+"' was not recognized.");
    }
    
    return obj;
  }
  
  /**
   * Parses an XML schema stream and registers it under the root element's id attribute, replacing
   * any schema with that id. It then builds definitions and defaults from the root's settings
   * child. A SAX parse error is rethrown as IOException carrying only its message. initDefinition
   * throws for any setting id already defined under the same plugin id.
   */
  protected static void putSchema(InputStream stream)throws IOException{
    try{
      SimpleObject so = new SimpleObject(stream);

      //disposition strategy? At the moment, simply install it over any existing id of the same type
      SCHEMAS.put(so.getRoot().getAttribute("id"),so);
      initDefinitions(so.getRoot().getAttribute("id"),so.getRoot().getChild("settings"));
    }catch(SAXException ex){
      throw new IOException(ex.getMessage());
    }
  }
  
  //A do nothing method that is accessible to other classes. This should matter at the time when the class is first initialized.
  protected static final boolean touch(){
    return true;
  }

  /**
   * Shorthand for the DEFAULT_SCHEMA plugin.
   */
  public static final Object get(String key){
    return get(DEFAULT_SCHEMA,key);
  }
  
  /**
   * Throws IllegalArgumentException when the plugin has no value map. A missing or null value also
   * throws, except for keys beginning with FILE_, which may hold null, for example a file
   * preference whose default could not be resolved or that was loaded from an empty field.
   */
  public static final Object get(String pluginID,String key){
    if(!PREFERENCES.containsKey(pluginID)) throw new IllegalArgumentException("Plugin "+pluginID+" not recognized.");
    Object object = ((Map)PREFERENCES.get(pluginID)).get(key);
    if(!key.startsWith("FILE_")){
      if(object==null) throw new IllegalArgumentException("The specified preference '"+key+"' was either invalid or not set.");
    }
    return object;
  }

  /**
   * Creates the plugin's value map on first use, so putting under a new plugin id also makes get
   * accept that id. The previous value, null when the key is new, is handed to the listeners.
   */
  public static final void put(String pluginID,String key,Object value){
    Map map =(Map)PREFERENCES.get(pluginID);
    Object old_value = null;
    if(map!=null){
      old_value = map.get(key);
    }else{
      map = new HashMap(0,1.0f);
      PREFERENCES.put(pluginID,map);
    }
    map.put(key,value);
    // Notification comes after the map is updated, so a listener calling get sees the new value.
    notifyPropertyChange(pluginID,key,old_value,value);
  }

  public static final void put(String key,Object value){
    put(DEFAULT_SCHEMA,key,value);
  }

  public static final void addPropertyChangeListener(PropertyChangeListener l){
    PROPERTY_LISTENERS.add(PropertyChangeListener.class,l);
  }

  public static final void removePropertyChangeListener(PropertyChangeListener l){
    PROPERTY_LISTENERS.remove(PropertyChangeListener.class,l);
  }

  /**
   * Skips the event only when both values are non-null and equal; a change to or from null, and
   * even null to null, is announced.
   */
  private static final void notifyPropertyChange(String pluginID,String key, Object old_value, Object new_value){
    if(old_value!=null&&new_value!=null){
      if(old_value.equals(new_value)){
        return;
      }
    }

    // Null only while the static block is still running, before PROPERTY_LISTENERS is assigned.
    if(PROPERTY_LISTENERS==null) return;

    // getListenerList returns alternating class and listener entries, [type0, listener0, type1,
    // listener1, ...]; the loop below steps back by two from the last index, so it visits only the
    // listeners, newest added first.
    Object[] listeners = PROPERTY_LISTENERS.getListenerList();
    // The property name joins plugin id and key with a dot, e.g.
    // DEFAULT_SCHEMA.INTEGER_DESKTOP_COUNT, and the event source is the ApplicationPreferences
    // Class object.
    PropertyChangeEvent event = new PropertyChangeEvent(ApplicationPreferences.class,pluginID+"."+key,old_value,new_value);
    
    //iterate over the array and issue notifications.
    for(int i=listeners.length-1;i>=0;i-=2){
      ((PropertyChangeListener)listeners[i]).propertyChange(event);
    }
  }

  /**
   * Truncates or creates the file, since append is false. Plugin and key order follows HashMap
   * iteration and is not fixed. This does not change the file that save() targets.
   */
  public static void save(File file)throws IOException{
    BufferedWriter writer = new BufferedWriter(new FileWriter(file,false));
    try{
    // Format read back by load(): one line per preference with plugin id, key and value toString()
    // (a colour as "r,g,b", the form its fromString reads) separated by tabs. A value containing a
    // tab or newline will not split back into 3 fields.
    writer.write("# Preferences generated :: "+new Date(System.currentTimeMillis()).toString()+"\n");

    
    for(Iterator iter = PREFERENCES.keySet().iterator(); iter.hasNext();){
      String pluginID = (String)iter.next();
      Map map = (Map)PREFERENCES.get(pluginID);
      for(Iterator iter2 = map.keySet().iterator(); iter2.hasNext();){
        Object id = iter2.next();
        Object value = map.get(id);
        // Worked line: plugin DEFAULT_SCHEMA, key COLOR_DESKTOP_BACKGROUND and value
        // Color(255,128,255) give DEFAULT_SCHEMA, COLOR_DESKTOP_BACKGROUND and 255,128,255 joined
        // by tabs. A null value leaves the third field empty, and because split drops trailing
        // empty strings, load sees only two fields on that line.
        writer.write(pluginID + "\t" + id.toString() + "\t" + (value instanceof Color ? ((Color)value).getRed()+","+((Color)value).getGreen()+","+((Color)value).getBlue() : (value==null ? "" : value.toString()))+"\n");
      }
    }
    }finally{
      // Closing in finally flushes the buffer and releases the file even when a write fails.
      writer.close();
    }
  }

  /**
   * Applies each line through put, so listeners hear every value that differs from the current
   * one. Lines beginning with # or // are skipped, which covers the header that save writes.
   */
  public static void load(File file)throws IOException{
    BufferedReader reader = new BufferedReader(new FileReader(file));
    try{
    String line = null;

    while((line=reader.readLine())!=null){
      if(!(line.startsWith("#")||line.startsWith("//"))){
        // Example: 'p', 'k' and '6' joined by tabs split into three fields; 'p' and 'k' followed
        // by a trailing tab give two, because trailing empty strings are removed; an empty line
        // gives one field and is reported as unrecognized.
        String[] split = line.split("\t");
        if(split.length!=3){
          //deprecated preference value (i.e. definition deleted or moved)
          if(split.length==2){
            try{
              // Two fields mean the value was saved as an empty string, which save writes for
              // null; fromString("") rebuilds it, giving null for a file, false for a boolean and
              // the empty string for text.
              put(split[0],split[1],getDefinition(split[0],split[1]).fromString(""));
              continue;
            }catch(IllegalArgumentException ex){
              System.err.println("PREFERENCE DEPRECATION WARNING: "+split[0]+"."+split[1]);
              continue;
            }
          }

          System.err.println("WARNING: Unrecognized preference line: "+line);
          continue;
        }

        // IllegalArgumentException covers an unknown plugin or key from getDefinition and parse
        // failures from fromString, since NumberFormatException is a subclass. Other exception
        // types propagate out of load, and lines already applied stay in place.
        try{
          put(split[0],split[1],getDefinition(split[0],split[1]).fromString(split[2]));
        }catch(IllegalArgumentException ex){
           System.err.println("PREFERENCE DEPRECATION WARNING: "+split[0]+"."+split[1]);
           continue;
        }
      }
    }
    }finally{
      reader.close();
    }
    // Set only after the file was read and closed without an exception, so a failed load keeps the
    // previous target for save().
    _lastFile = file;
  }

  /**
   * Writes back to the file most recently loaded; throws IOException if no load has completed.
   */
  public static void save()throws IOException{
    if(_lastFile!=null){
      save(_lastFile);
    }else{
      throw new IOException("No settings file was successfully loaded initially, so no file is known.");
    }
  }

  public static PreferenceDefinition getDefinition(String id){
    return getDefinition(DEFAULT_SCHEMA,id);
  }

  /**
   * Throws IllegalArgumentException, never returns null, for an unknown plugin or setting id; load
   * relies on that to skip stale lines.
   */
  public static PreferenceDefinition getDefinition(String pluginID,String id){
    Map map = (Map)DEFINITIONS.get(pluginID);
    if(map==null) throw new IllegalArgumentException("Unrecognized plugin id: "+pluginID);
    PreferenceDefinition def = (PreferenceDefinition)map.get(id);
    if(def==null) throw new IllegalArgumentException("Unrecognized preference id: "+id);
    return def;
  }
  
  /**
   * Depth-first walk: a setting node becomes a definition, and any other node has its section and
   * setting children visited in document order; children with other names are ignored. Example:
   * settings containing a section with setting a followed by a section holding setting b defines
   * a, then b.
   */
  private static void initDefinitions(String pluginID,SimpleObject.Node node){
    //NOTE: this method assumes that <section> or <setting> nodes can ONLY have
    //other <setting>s or <section>s as children. No exceptions can be made
    //since there is not way of constructing a warning message otherwise.
    if(node.getName().equals("setting")){
      //only leaf node, neccessarily a setting. So, create definition here.
      initDefinition(pluginID,node);
      return;
    }else{
      SimpleObject.Node[] children = node.getChildren();
      for(int i=0; i<children.length; i++){
        if(children[i].getName().equals("section")){
          initDefinitions(pluginID,children[i]);
        }else if(children[i].getName().equals("setting")){
          initDefinitions(pluginID,children[i]);
        }
      }
    }
  }
  
  /**
   * Builds the definition for one setting node and records its default value, choosing the
   * definition type from the class name in the node's class child. Defaults are written straight
   * into PREFERENCES rather than through put, so no change event fires and any hard-coded value
   * under the same key is replaced.
   */
  private static void initDefinition(String pluginID,SimpleObject.Node node){
    if(!node.getName().equals("setting")) throw new IllegalArgumentException();
    // Both per-plugin maps are created on first sight of the plugin, which lets get and
    // getDefinition accept it.
    if(!DEFINITIONS.containsKey(pluginID)) DEFINITIONS.put(pluginID,new HashMap(0,1.0f));
    if(!PREFERENCES.containsKey(pluginID)) PREFERENCES.put(pluginID,new HashMap(0,1.0f));
    // Duplicates are rejected before this setting's definition or value is stored, so the earlier
    // definition and its value stay intact.
    if(((Map)DEFINITIONS.get(pluginID)).containsKey(node.getAttribute("id"))) throw new IllegalArgumentException("Duplicate setting.id defined in schema XML.");
    
    SimpleObject.Node cNode = node.getChild("class");
    // A setting is hidden when it has at least one hidden child; the flag is copied onto each
    // definition type.
    boolean hidden = node.getChildCount("hidden")>0;
    Class c = null;
    try{
      // The named class must be loadable; the Java3D Material name is the only one that tolerates
      // being absent.
      c = Class.forName(cNode.getAttribute("name"));
    }catch(ClassNotFoundException ex){
      if(cNode.getAttribute("name").equals("javax.media.j3d.Material")){
        System.out.println("Warning: Java3D not installed on this system.");
        // Here the PreferenceDefinition constructor prints a missing-class warning, and getDefault
        // falls back to the encoded colour string, which becomes the stored value.
        MaterialPreferenceDefinition pref = new MaterialPreferenceDefinition(node);
        pref.setHidden(hidden);
        pref.setDisabled(true); //if java3d is unavailable, then this null object must be a placeholder
        ((Map)DEFINITIONS.get(pluginID)).put(node.getAttribute("id"),pref);
        ((Map)PREFERENCES.get(pluginID)).put(node.getAttribute("id"),pref.getDefault());
        return;
      }else{
        throw new IllegalArgumentException("setting.class name '"+cNode.getAttribute("name")+"' is unknown.");
      }
    }

    // With Java3D present the material definition is built the same way and is also marked
    // disabled; its default is a Material object built by reflection.
    if(c.getName().equals("javax.media.j3d.Material")){
      MaterialPreferenceDefinition pref = new MaterialPreferenceDefinition(node);
      pref.setHidden(hidden);
      pref.setDisabled(true);
      ((Map)DEFINITIONS.get(pluginID)).put(node.getAttribute("id"),pref);
      ((Map)PREFERENCES.get(pluginID)).put(node.getAttribute("id"),pref.getDefault());
      return;
    }

    // Number and String types are tested separately to pick the definition class, then share the
    // block below that builds the default.
    if(Number.class.isAssignableFrom(c)){
      PreferenceDefinition def = new NumberPreferenceDefinition(node);
      def.setHidden(hidden);
      ((Map)DEFINITIONS.get(pluginID)).put(node.getAttribute("id"),def);
    }

    if(String.class.isAssignableFrom(c)){
      PreferenceDefinition def = new TextPreferenceDefinition(node);
      def.setHidden(hidden);
      ((Map)DEFINITIONS.get(pluginID)).put(node.getAttribute("id"),def);
    }

    // The default comes from the value class's String constructor applied to the default text,
    // e.g. Integer with text '6' gives 6, not from the definition's getDefault. A
    // NumberFormatException from that constructor arrives wrapped in InvocationTargetException and
    // is rethrown as a RuntimeException.
    if(Number.class.isAssignableFrom(c)||
      String.class.isAssignableFrom(c)){
        try{
          ((Map)PREFERENCES.get(pluginID)).put(node.getAttribute("id"),c.getConstructor(String.class).newInstance(node.getChild("default").getValue().toString()));
        }catch(NoSuchMethodException ex){
          throw new RuntimeException(ex);
        }catch(InvocationTargetException ex){
          throw new RuntimeException(ex);
        }catch(IllegalAccessException ex){
          throw new RuntimeException(ex);
        }catch(InstantiationException ex){
          throw new RuntimeException(ex);
        }
        return;
    }
    
    // Color, Boolean and File defaults are read from the definition's private defaultValue field,
    // which the outer class may access directly.
    if(Color.class.isAssignableFrom(c)){
      PreferenceDefinition pref = new ColorPreferenceDefinition(node);
      pref.setHidden(hidden);
      ((Map)DEFINITIONS.get(pluginID)).put(node.getAttribute("id"),pref);
      ((Map)PREFERENCES.get(pluginID)).put(node.getAttribute("id"),((ColorPreferenceDefinition)pref).defaultValue);
      return;
    }

    if(Boolean.class.isAssignableFrom(c)){
      PreferenceDefinition pref = new BooleanPreferenceDefinition(node);
      pref.setHidden(hidden);
      ((Map)DEFINITIONS.get(pluginID)).put(node.getAttribute("id"),pref);
      ((Map)PREFERENCES.get(pluginID)).put(node.getAttribute("id"),((BooleanPreferenceDefinition)pref).defaultValue);
      return;
    }
    
    if(File.class.isAssignableFrom(c)){
      PreferenceDefinition pref = new FilePreferenceDefinition(node);
      pref.setHidden(hidden);
      ((Map)DEFINITIONS.get(pluginID)).put(node.getAttribute("id"),pref);
      ((Map)PREFERENCES.get(pluginID)).put(node.getAttribute("id"),((FilePreferenceDefinition)pref).defaultValue);
      return;
    }

    // Any other value class, for example java.util.Date, has no definition type.
    throw new UnsupportedOperationException("No definition implementation has been created for class '"+c.getName()+"'");
  }
  
  //We should *probably* extend this class with ValidatablePreferenceDefinition.
  public static class TextPreferenceDefinition extends PreferenceDefinition{
    /**
     * The conditional fills the shared preferenceDefinitionClass cache on first use and reuses it
     * afterwards; the logger is named after PreferenceDefinition's binary name.
     */
    public static final Logger logger = Logger.getLogger((preferenceDefinitionClass==null?preferenceDefinitionClass=lookupClass("ca.talralix.discoveryspace.ApplicationPreferences$PreferenceDefinition"):preferenceDefinitionClass).getName());
    /**
     * Optional pattern from the class node's regex child; null accepts any text.
     */
    private Pattern regex = null;
    private String defaultValue = null;
    /**
     * Set by the mere presence of an encrypt child; this class only reports the flag.
     */
    private boolean encrypted = false;

    public TextPreferenceDefinition(SimpleObject.Node node){
      super(node);
      // init runs here, after super returns, because field initializers such as regex = null run
      // only once the superclass constructor has finished and would otherwise overwrite anything
      // set earlier; the other subclasses follow the same order.
      init(node);
    }

    protected void init(SimpleObject.Node node){
      SimpleObject.Node c = node.getChild("class");
      if(c.getChildCount("regex")>0){
        regex = Pattern.compile(c.getChild("regex").getValue().toString());
      }
      if(node.getChildCount("default")>0){
        defaultValue = node.getChild("default").getValue().toString();
      }
      if(c.getChildCount("encrypt")>0){
        encrypted = true;
      }
    }

    public boolean isEncrypted(){
      return encrypted;
    }
    
    /**
     * Returns a new String copy of the default text; without a default child defaultValue stays
     * null and new String(null) throws NullPointerException.
     */
    public Object getDefault(){ return new String(defaultValue); }

    /**
     * Uses find, so the pattern only has to match somewhere: regex [0-9] accepts 'abc1' unless it
     * is anchored with ^ and $.
     */
    public boolean isValid(Object object){
      if(regex==null)return true;

      return regex.matcher(object.toString()).find();
    }

    public void setDefault(JComponent widget){
      ((JTextField)widget).setText(defaultValue);
    }

    public void changeValue(JComponent widget,Object value){
      ((JTextField)widget).setText(value.toString());
    }

    public Object getValue(JComponent widget){
      // JPasswordField is tested first because it is itself a JTextField; its password comes back
      // as a char array and is turned into a String.
      if(widget instanceof JPasswordField){
        return new String(((JPasswordField)widget).getPassword());
      }else if(widget instanceof JTextField){
        return ((JTextField)widget).getText();
      }
      throw new UnsupportedOperationException("No value extraction defined for "+widget.getClass().getName());
    }

    public String getValueString(JComponent widget){
      return getValue(widget).toString();
    }

    /**
     * Text is stored as read, so a saved empty value loads back as the empty string.
     */
    public Object fromString(String s){
      return s;
    }
  }
  
  public static class FilePreferenceDefinition extends PreferenceDefinition{
    /**
     * Resolved default file, or null when no candidate exists on disk.
     */
    private File defaultValue = null;
    
    public FilePreferenceDefinition(SimpleObject.Node node){
      super(node);
      init(node);
    }
    
    /**
     * Resolution order: the default text as a path; if absent, the class path resource of that
     * name, first as a File built from its URI, then the URL text used as a path, finally the
     * literal path again. The first candidate that exists wins, else the default is null. Example:
     * 'desktop.jpg' missing from the working directory but present in a class path directory
     * resolves through its file: URI.
     */
    protected void init(SimpleObject.Node node){
      if(node.getChildCount("default")>0){
        defaultValue = new File(node.getChild("default").getValue().toString());
        if(!defaultValue.exists()){
          //fall back to resolving the default as a class path resource.
          URL resource = ClassLoader.getSystemResource(node.getChild("default").getValue().toString());
          if(resource==null){
            defaultValue = null;
            return;
          }
          System.err.println("FF: "+resource.toExternalForm());
          try{
            defaultValue = new File(new URI(resource.toExternalForm()));
            if(defaultValue.exists()) return;
          }catch(URISyntaxException ex){}
          
          defaultValue = new File(resource.toString());
          if(defaultValue.exists()) return;
          defaultValue = new File(node.getChild("default").getValue().toString());
          if(!defaultValue.exists()){
            defaultValue = null;
            return;
          }
          if(!defaultValue.exists())
            defaultValue = null;
        }
      }
    }

    /**
     * Returns a fresh File built from the default's URI; when init found no file, defaultValue is
     * null and this throws NullPointerException.
     */
    public Object getDefault(){ return new File(defaultValue.toURI()); }

    /**
     * Null is accepted as well as any File.
     */
    public boolean isValid(Object object){
      if(object==null) return true;
      if(object instanceof File) return true;
      
      return false;
    }

    public void setDefault(JComponent widget){
      ((FileChooserPanel)widget).setFile(defaultValue);
    }

    public void changeValue(JComponent widget,Object value){
      ((FileChooserPanel)widget).setFile((File)value);
    }

    public Object getValue(JComponent widget){
      return ((FileChooserPanel)widget).getFile();
    }

    /**
     * Shows only the last name element of the canonical path, e.g. /data/../img/a.png gives a.png;
     * an IOException from canonicalization is reported and an empty string returned.
     */
    public String getValueString(JComponent widget){
      File file = (File)getValue(widget);
      if(file==null){
        return "";
      }else{
        try{
          return file.getCanonicalFile().getName();
        }catch(IOException ex){
          ApplicationResources.reportError(ex);
        }
      }
      return "";
    }

    /**
     * The empty string maps to null, matching save, which writes a null value as an empty field.
     */
    public Object fromString(String s){
      if(s.equals("")) return null;
      return new File(s);
    }
  }

  public static class BooleanPreferenceDefinition extends PreferenceDefinition{
    private Boolean defaultValue = null;

    public BooleanPreferenceDefinition(SimpleObject.Node node){
      super(node);
      init(node);
    }
    
    protected void init(SimpleObject.Node node){
      if(node.getChildCount("default")>0){
        // Boolean(String) is true only for 'true' ignoring case; any other text, including 'yes',
        // gives false.
        defaultValue = new Boolean(node.getChild("default").getValue().toString());
      }
    }
    
    public Object getDefault(){ return defaultValue; }

    public boolean isValid(Object object){
      if(object instanceof Boolean) return true;
      return false;
    }
    
    /**
     * setSelected takes a primitive, so a null default from a missing default child throws
     * NullPointerException when unboxed.
     */
    public void setDefault(JComponent widget){
      ((JToggleButton)widget).setSelected(defaultValue);
    }

    public void changeValue(JComponent widget,Object value){
      ((JToggleButton)widget).setSelected(((Boolean)value).booleanValue());
    }

    public Object getValue(JComponent widget){
      return new Boolean(((JToggleButton)widget).isSelected());
    }

    public String getValueString(JComponent widget){
      return getValue(widget).toString();
    }

    /**
     * An empty string, as load passes for a two-field line, yields false.
     */
    public Object fromString(String s){
      return new Boolean(s);
    }
  }
  
  public static class MaterialPreferenceDefinition extends PreferenceDefinition{
    /**
     * Colours and shininess parsed from the default text; a colour stays null when the text lists
     * fewer than four.
     */
    private Color ambient, emissive, diffuse, specular;
    private float shininess;
    
    public MaterialPreferenceDefinition(SimpleObject.Node node){
      super(node);
      init(node);
    }
    
    protected void init(SimpleObject.Node node){
      if(node.getChildCount("default")>0){
        // Default text format: four r,g,b groups for ambient, emissive, diffuse and specular, then
        // shininess, all separated by |. Example: 255,0,0|0,0,0|128,128,128|255,255,255|64 gives a
        // red ambient colour and shininess 64.0. Every part but the last is read as a colour, and
        // a fifth colour group throws IllegalArgumentException.
        String[] colours = node.getChild("default").getValue().toString().split("\\|");
        for(int i=0; i<colours.length-1; i++){
          String[] rgb = colours[i].split(",");
          Color c = new Color(Integer.parseInt(rgb[0]),Integer.parseInt(rgb[1]),Integer.parseInt(rgb[2]));
          switch(i){
            case 0:
              ambient = c;
              break;
            case 1:
              emissive = c;
              break;
            case 2:
              diffuse = c;
              break;
            case 3:
              specular = c;
              break;
            default:
              throw new IllegalArgumentException();
          }
        }
        shininess = Float.parseFloat(colours[colours.length-1]);
      }
    }
    
    /**
     * Builds a Java3D Material through reflection, which keeps Java3D off the compile-time
     * dependencies; channels are scaled to 0..1, e.g. 128 becomes 128/255, about 0.502. If Java3D
     * is missing or reflection fails, returns the same values in the default-text format, with
     * shininess printed as a float such as 64.0.
     */
    public Object getDefault(){
      try{
        Object m = Class.forName("javax.media.j3d.Material").newInstance();
        m.getClass().getMethod("setAmbientColor",new Class[]{float.class,float.class,float.class}).invoke(m,new Object[]{new Float(ambient.getRed()/255f),new Float(ambient.getGreen()/255f),new Float(ambient.getBlue()/255f)});
        m.getClass().getMethod("setEmissiveColor",new Class[]{float.class,float.class,float.class}).invoke(m,new Object[]{new Float(emissive.getRed()/255f),new Float(emissive.getGreen()/255f),new Float(emissive.getBlue()/255f)});
        m.getClass().getMethod("setDiffuseColor",new Class[]{float.class,float.class,float.class}).invoke(m,new Object[]{new Float(diffuse.getRed()/255f),new Float(diffuse.getGreen()/255f),new Float(diffuse.getBlue()/255f)});
        m.getClass().getMethod("setSpecularColor",new Class[]{float.class,float.class,float.class}).invoke(m,new Object[]{new Float(specular.getRed()/255f),new Float(specular.getGreen()/255f),new Float(specular.getBlue()/255f)});
        m.getClass().getMethod("setShininess",new Class[]{float.class}).invoke(m,new Object[]{new Float(shininess)});
        return m;
      }catch(ClassNotFoundException ex){
        System.out.println("WARNING: Java3D not available.");
      }catch(IllegalAccessException ex){
        ex.printStackTrace();
      }catch(InstantiationException ex){
        ex.printStackTrace();
      }catch(NoSuchMethodException ex){
        ex.printStackTrace();
      }catch(InvocationTargetException ex){
        ex.printStackTrace();
      }
      
      //If unable to produce a material correctly, return material encoded as string.
      return new StringBuffer().append(ambient.getRed())
                   .append(",")
                   .append(ambient.getGreen())
                   .append(",")
                   .append(ambient.getBlue())
                   .append("|")
                   .append(emissive.getRed())
                   .append(",")
                   .append(emissive.getGreen())
                   .append(",")
                   .append(emissive.getBlue())
                   .append("|")
                   .append(diffuse.getRed())
                   .append(",")
                   .append(diffuse.getGreen())
                   .append(",")
                   .append(diffuse.getBlue())
                   .append("|")
                   .append(specular.getRed())
                   .append(",")
                   .append(specular.getGreen())
                   .append(",")
                   .append(specular.getBlue())
                   .append("|")
                   .append(shininess)
                   .toString();
    }
    
    /**
     * Compares the class name only, so the encoded-string fallback is never valid, and a null
     * argument throws NullPointerException.
     */
    public boolean isValid(Object o){
      return o.getClass().getName().equals("javax.media.j3d.Material");
    }
    
    /**
     * getMethod finds only a public setMaterial declared with a single Object parameter;
     * reflection failures are printed and the widget is left unchanged.
     */
    public void setDefault(JComponent widget){
      try{
        //the widget must provide setMaterial(Object).
        widget.getClass().getMethod("setMaterial",new Class[]{Object.class}).invoke(widget,new Object[]{getDefault()});
      }catch(IllegalAccessException ex){
        ex.printStackTrace();
      }catch(NoSuchMethodException ex){
        ex.printStackTrace();
      }catch(InvocationTargetException ex){
        ex.printStackTrace();
      }
    }

    public void changeValue(JComponent widget,Object value){
      try{
        //expects value to be material.
        //the widget must provide setMaterial(Object).
        widget.getClass().getMethod("setMaterial",new Class[]{Object.class}).invoke(widget,new Object[]{value});
      }catch(IllegalAccessException ex){
        ex.printStackTrace();
      }catch(NoSuchMethodException ex){
        ex.printStackTrace();
      }catch(InvocationTargetException ex){
        ex.printStackTrace();
      }
    }

    /**
     * Returns null when the widget has no public no-argument getMaterial or the call fails.
     */
    public Object getValue(JComponent widget){
      try{
        //the widget must provide getMaterial().
        return widget.getClass().getMethod("getMaterial",new Class[]{}).invoke(widget,new Object[]{});
      }catch(IllegalAccessException ex){
        ex.printStackTrace();
      }catch(NoSuchMethodException ex){
        ex.printStackTrace();
      }catch(InvocationTargetException ex){
        ex.printStackTrace();
      }
      
      return null;
    }

    /**
     * Reads each colour into one reusable Color3f through the material's getter, converts it with
     * Color3f.get() to an AWT Color, and writes the r,g,b|...|shininess format. Without the
     * vecmath classes it encodes this definition's default colours rather than the widget's
     * material; other reflection failures return null.
     */
    public String getValueString(JComponent widget){
      Object material = getValue(widget);
      try{
        Method m = Class.forName("javax.vecmath.Color3f").getMethod("get",new Class[]{});
        Object c3f = Class.forName("javax.vecmath.Color3f").newInstance();
        material.getClass().getMethod("getAmbientColor",new Class[]{c3f.getClass()}).invoke(material,new Object[]{c3f});
        Color amb = (Color)m.invoke(c3f,new Object[]{});
        material.getClass().getMethod("getEmissiveColor",new Class[]{c3f.getClass()}).invoke(material,new Object[]{c3f});
        Color emi = (Color)m.invoke(c3f,new Object[]{});
        material.getClass().getMethod("getDiffuseColor",new Class[]{c3f.getClass()}).invoke(material,new Object[]{c3f});
        Color dif = (Color)m.invoke(c3f,new Object[]{});
        material.getClass().getMethod("getSpecularColor",new Class[]{c3f.getClass()}).invoke(material,new Object[]{c3f});
        Color spe = (Color)m.invoke(c3f,new Object[]{});
        // invoke boxes the float result of getShininess, hence the Float cast.
        Float shininess = (Float)material.getClass().getMethod("getShininess",new Class[]{}).invoke(material,new Object[]{});
        StringBuffer buffer = new StringBuffer();
        buffer.append(amb.getRed()).append(",").append(amb.getGreen()).append(",").append(amb.getBlue()).append("|");
        buffer.append(emi.getRed()).append(",").append(emi.getGreen()).append(",").append(emi.getBlue()).append("|");
        buffer.append(dif.getRed()).append(",").append(dif.getGreen()).append(",").append(dif.getBlue()).append("|");
        buffer.append(spe.getRed()).append(",").append(spe.getGreen()).append(",").append(spe.getBlue()).append("|");
        buffer.append(shininess);
        return buffer.toString();

      }catch(ClassNotFoundException ex){
        //if the Java3D classes are unavailable, then the material is represented as encoded string.
        return new StringBuffer().append(ambient.getRed())
                   .append(",")
                   .append(ambient.getGreen())
                   .append(",")
                   .append(ambient.getBlue())
                   .append("|")
                   .append(emissive.getRed())
                   .append(",")
                   .append(emissive.getGreen())
                   .append(",")
                   .append(emissive.getBlue())
                   .append("|")
                   .append(diffuse.getRed())
                   .append(",")
                   .append(diffuse.getGreen())
                   .append(",")
                   .append(diffuse.getBlue())
                   .append("|")
                   .append(specular.getRed())
                   .append(",")
                   .append(specular.getGreen())
                   .append(",")
                   .append(specular.getBlue())
                   .append("|")
                   .append(shininess).toString();
      }catch(NoSuchMethodException ex){
        ex.printStackTrace();
      }catch(IllegalAccessException ex){
        ex.printStackTrace();
      }catch(InstantiationException ex){
        ex.printStackTrace();
      }catch(InvocationTargetException ex){
        ex.printStackTrace();
      }
      return null;
    }

    /**
     * Parses the same format as init into a new Material. Without Java3D the class lookup fails
     * before any parsing and the text itself is returned, so the stored value is the encoded
     * string. Malformed numbers throw NumberFormatException, which load reports and skips; other
     * reflection failures are printed and give null.
     */
    public Object fromString(String s){
      try{
        //parse the string into a material and return it
        String[] colours = s.split("\\|");
        Object material = Class.forName("javax.media.j3d.Material").newInstance();
        for(int i=0; i<colours.length-1; i++){
          String[] rgb = colours[i].split(",");
          int r = Integer.parseInt(rgb[0]);
          int g = Integer.parseInt(rgb[1]);
          int b = Integer.parseInt(rgb[2]);
          switch(i){
            case 0:
              material.getClass().getMethod("setAmbientColor",new Class[]{float.class,float.class,float.class}).invoke(material,new Object[]{new Float(r/255f),new Float(g/255f), new Float(b/255f)});
              break;
            case 1:
              material.getClass().getMethod("setEmissiveColor",new Class[]{float.class,float.class,float.class}).invoke(material,new Object[]{ new Float(r/255f), new Float(g/255f), new Float(b/255f)});
              break;
            case 2:
              material.getClass().getMethod("setDiffuseColor",new Class[]{float.class,float.class,float.class}).invoke(material,new Object[]{new Float(r/255f),new Float(g/255f),new Float(b/255f)});
              break;
            case 3:
              material.getClass().getMethod("setSpecularColor",new Class[]{float.class,float.class,float.class}).invoke(material,new Object[]{new Float(r/255f),new Float(g/255f),new Float(b/255f)});
              break;
            default:
              throw new IllegalArgumentException();
          }
        }
        material.getClass().getMethod("setShininess",new Class[]{float.class}).invoke(material,new Object[]{new Float(colours[colours.length-1])});
        return material;
      }catch(ClassNotFoundException ex){ //if Material class fails, then assume String returned.
        return s;
      }catch(IllegalAccessException ex){
        ex.printStackTrace();
      }catch(InstantiationException ex){
        ex.printStackTrace();
      }catch(NoSuchMethodException ex){
        ex.printStackTrace();
      }catch(InvocationTargetException ex){
        ex.printStackTrace();
      }
      return null;
    }
  }
  
  public static class ColorPreferenceDefinition extends PreferenceDefinition{
    private Color defaultValue = null;

    public ColorPreferenceDefinition(SimpleObject.Node node){
      super(node);
      init(node);
    }

    /**
     * Default text is r,g,b with channels in 0..255, e.g. 63,63,255.
     */
    protected void init(SimpleObject.Node node){
      if(node.getChildCount("default")>0){
        String[] rgb = node.getChild("default").getValue().toString().split(",");
        defaultValue = new Color(Integer.parseInt(rgb[0]),Integer.parseInt(rgb[1]),Integer.parseInt(rgb[2]));
      }
    }
    
    public Object getDefault(){
      return defaultValue;
    }

    public boolean isValid(Object object){
      if(object instanceof Color) return true;
      return false;
    }

    /**
     * The widget's background colour is the value store: setDefault and changeValue paint it,
     * getValue reads it back.
     */
    public void setDefault(JComponent widget){
      widget.setBackground(defaultValue);
    }

    public void changeValue(JComponent widget, Object value){
      widget.setBackground((Color)value);
    }

    public Object getValue(JComponent widget){
      return widget.getBackground();
    }

    public String getValueString(JComponent widget){
      Color c = (Color)getValue(widget);
      return c.getRed()+","+c.getGreen()+","+c.getBlue();
    }

    /**
     * Parses r,g,b; a channel outside 0..255 makes Color throw IllegalArgumentException and
     * non-numeric text throws NumberFormatException, both of which load reports and skips. Text
     * with fewer than three parts throws ArrayIndexOutOfBoundsException instead, which load does
     * not catch.
     */
    public Object fromString(String s){
      String[] rgb = s.split(",");
      return new Color(Integer.parseInt(rgb[0]),Integer.parseInt(rgb[1]),Integer.parseInt(rgb[2]));
    }
  }
  
  public static class NumberPreferenceDefinition extends PreferenceDefinition{
    /**
     * -1 marks an unset bound, so a range limit of exactly -1 behaves as no limit.
     */
    private double upper = -1;
    private double lower = -1;
    /**
     * Held as a double and converted to the preference class only in getDefault.
     */
    private double defaultValue = 0;

    public NumberPreferenceDefinition(SimpleObject.Node node){
      super(node);
      init(node);
    }
    
    protected void init(SimpleObject.Node node){
      SimpleObject.Node c = node.getChild("class");
      if(c.getChildCount("lowrange")>0){
        lower = Double.parseDouble(c.getChild("lowrange").getValue().toString());
      }

      if(c.getChildCount("highrange")>0){
        upper = Double.parseDouble(c.getChild("highrange").getValue().toString());
      }
      
      if(node.getChildCount("default")>0){
        defaultValue = Double.parseDouble(node.getChild("default").getValue().toString());
      }
    }

    /**
     * Converts the stored double to the preference class; the int and long casts truncate toward
     * zero, e.g. 2.9 becomes 2 for Integer. Only Integer, Double, Long and Float are handled; any
     * other class throws UnsupportedOperationException.
     */
    public Object getDefault(){
      Class c = getPreferenceClass();
      if(c==Integer.class) return new Integer((int)defaultValue);
      if(c==Double.class) return new Double(defaultValue);
      if(c==Long.class) return new Long((long)defaultValue);
      if(c==Float.class) return new Float(defaultValue);

      throw new UnsupportedOperationException("The numerical class '"+c.getName()+"' has not been implemented.");
    }

    /**
     * Bounds are inclusive: with lowrange 0 and highrange 10, both 0 and 10 pass and 12 fails. The
     * argument must be a Number.
     */
    public boolean isValid(Object object){
      double value = ((Number)object).doubleValue();
      if(upper!=-1)
        if(upper<value) return false;
      
      if(lower!=-1)
        if(lower>value) return false;
      
      return true;
    }

    public void setDefault(JComponent widget){
      ((JTextField)widget).setText(getDefault().toString());
    }

    public void changeValue(JComponent widget, Object value){
      ((JTextField)widget).setText(value.toString());
    }

    /**
     * Builds the value through the preference class's String constructor; text such as 'abc', or
     * '2.5' for Integer, makes the constructor throw, which surfaces wrapped in a
     * RuntimeException.
     */
    public Object getValue(JComponent widget){
      if(widget instanceof JTextField){
        String s = ((JTextField)widget).getText();
        
        try{
          return getPreferenceClass().getConstructor(String.class).newInstance(s);
        }catch(NoSuchMethodException ex){
          throw new RuntimeException(ex);
        }catch(InvocationTargetException ex){
          throw new RuntimeException(ex);
        }catch(IllegalAccessException ex){
          throw new RuntimeException(ex);
        }catch(InstantiationException ex){
          throw new RuntimeException(ex);
        }
      }
      throw new UnsupportedOperationException("No value extraction defined for "+widget.getClass().getName());
    }

    public String getValueString(JComponent widget){
      return getValue(widget).toString();
    }

    public Object fromString(String s){
      // As with Color's parse, a bad number is an IllegalArgumentException, which load reports
      // and skips.
      try{
        return getPreferenceClass().getConstructor(String.class).newInstance(s);
      }catch(NoSuchMethodException ex){
        throw new RuntimeException(ex);
      }catch(InvocationTargetException ex){
        // The exception thrown by the constructor becomes the cause of the
        // IllegalArgumentException.
        throw new IllegalArgumentException(ex.getTargetException());
      }catch(IllegalAccessException ex){
        throw new RuntimeException(ex);
      }catch(InstantiationException ex){
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * Common metadata read from a setting node: the id attribute, the value class from the class
   * child's name attribute, an optional tooltip and a restart flag. Subclasses parse type-specific
   * children in their own init and supply the default value, validation, string parsing and widget
   * binding.
   */
  public static abstract class PreferenceDefinition{
    private String id = null;
    private Class preferenceClass = null;
    private String tooltip = null;
    private boolean restartRequired = false;
    private boolean hidden = false;
    private boolean disabled = false;

    public PreferenceDefinition(SimpleObject.Node node){
      id = node.getAttribute("id").toString();
      try{
        // An unloadable class name only prints a warning and leaves getPreferenceClass null; this
        // happens for the Material definition built when Java3D is absent.
        preferenceClass = Class.forName(node.getChild("class").getAttribute("name"));
      }catch(ClassNotFoundException ex){
        System.err.println("WARNING: Specified setting class not available ("+node.getChild("class").getAttribute("name"));
      }

      // A tooltip is read only when there is exactly one tooltip child; none or several leave it
      // null.
      if(node.getChildCount("tooltip")==1){
        tooltip = node.getChild("tooltip").getValue().toString();
      }

      // Presence of a restart child, whatever its content, sets the flag.
      if(node.getChildCount("restart")>0){
        restartRequired = true;
      }
    }

    public String getTooltipText(){
      return tooltip;
    }

    public abstract boolean isValid(Object object);

    public abstract void setDefault(JComponent widget);
    public abstract Object getDefault();
    public abstract void changeValue(JComponent widget, Object value);
    public abstract Object getValue(JComponent widget);
    public abstract String getValueString(JComponent widget);
    public Class getPreferenceClass(){
      return preferenceClass;
    }

    public abstract Object fromString(String s);

    public String getID(){
      return id;
    }

    public boolean isRestartRequired(){
      return restartRequired;
    }

    /**
     * hidden and disabled are set by initDefinition after construction.
     */
    protected void setHidden(boolean b){
      hidden = b;
    }

    public boolean isHidden(){
      return hidden;
    }

    protected void setDisabled(boolean b){
      disabled = b;
    }

    public boolean isDisabled(){
      return disabled;
    }
  }
  
  //lazily resolved class references
  static Class preferenceDefinitionClass;
  
  
  /**
   * Loads a class by name, converting the checked ClassNotFoundException into the unchecked
   * NoClassDefFoundError, which lets TextPreferenceDefinition call it from a static field
   * initializer.
   */
  static Class lookupClass(String className){
    try{
      return Class.forName(className);
    }catch(ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
