package ca.talralix.discoveryspace;

import ca.talralix.util.xml.SimpleObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

import org.xml.sax.SAXException;

/**
 * Properties live in an XML tree whose root "project" has one child per property key.
 */
public class ApplicationProject
	{
		public static final Logger logger = Logger.getLogger(ApplicationProject.class.getName());
		public static final String PROJECT_NAME = "name";
		public static final String PROJECT_AUTHOUR = "author";
		public static final String PROJECT_COMMENTS = "comments";
		public static final String PROJECT_DATADIRECTORY = "directory";
		
		private File FILE = null;
		private SimpleObject XML = null;
		/**
		 * Static, so listeners hear changes from every project. The event source tells which
		 * project changed.
		 */
		private static final EventListenerList PROPERTY_LISTENERS = new EventListenerList();
		public static final ApplicationProject DEFAULT_PROJECT;
		
		/**
		 * The default directory is discoveryspace.default.directory if set. Otherwise it is
		 * home.directory.name (default "discoveryspace") under user.home.
		 */
		static
			{
				// The starting point for the default project directory.
				final String def_dir = System.getProperty("discoveryspace.default.directory");
				// The directory handle.
				File f = null;
				// If no default has been defined, we'll construct it.
				if (null == def_dir)
					{
						final String hom_dir = System.getProperty("home.directory.name", "discoveryspace");
						logger.info("DS HOME DIRECTORY="+hom_dir);
						final String usr_hom = System.getProperty("user.home");
						logger.info("USER HOME="+usr_hom);
						final String fil_sep = System.getProperty("file.separator");
						f = new File(usr_hom+fil_sep+hom_dir);
					}
				else
					{
						// Default directory was specified.
						logger.info("Default directory specified as property.");
						f = new File(def_dir);
					}
				try
					{
						if (!f.exists())
							{
								logger.info("Home directory does not exist at '"+f.toString()+"'. Making directory.");
								// The mkdir result is not checked. If the directory still does not
								// exist, the constructor falls back to the current directory.
								f.mkdir();
							}
						f = f.getCanonicalFile();
						logger.info("Home directory is '"+f.toString()+"'");
					}
				catch (final IOException ex)
					{
						logger.severe("Error whilst loading home directory:"+ex.getMessage());
						// Thrown from a static initializer, so the class fails to load and no
						// project can be made.
						throw new RuntimeException("Error whilst loading home directory", ex);
					}
				// Construct the default project with all empty properties and place
				// it in the directory resolved above.
				DEFAULT_PROJECT = new ApplicationProject("", "", "", f);
			}
			
		/**
		 * Seeds the four known keys with empty strings. get and put reject any other key.
		 */
		private ApplicationProject()
			{
				this.XML = new SimpleObject();
				this.XML.setRoot(new SimpleObject.Node("project"));
				final SimpleObject.Node n1 = new SimpleObject.Node(PROJECT_NAME, "");
				final SimpleObject.Node n2 = new SimpleObject.Node(PROJECT_AUTHOUR, "");
				final SimpleObject.Node n3 = new SimpleObject.Node(PROJECT_COMMENTS, "");
				final SimpleObject.Node n4 = new SimpleObject.Node(PROJECT_DATADIRECTORY, "");
				this.XML.getRoot().addChild(n1);
				this.XML.getRoot().addChild(n2);
				this.XML.getRoot().addChild(n3);
				this.XML.getRoot().addChild(n4);
			}
		private ApplicationProject(String name, String author, String comments, File location)
			{
				this();
				this.put(PROJECT_NAME, name);
				this.put(PROJECT_AUTHOUR, author);
				this.put(PROJECT_COMMENTS, comments);
				// A location that is not an existing directory is replaced by the canonical
				// current directory, not rejected.
				if (location.exists() && location.isDirectory())
					{
						this.put(PROJECT_DATADIRECTORY, location);
					}
				else
					{
						logger.warning("DATADIRECTORY '"+location+" does not EXIST!");
						try
							{
								this.put(PROJECT_DATADIRECTORY, new File(".").getCanonicalFile());
							}
						catch (final IOException ex)
							{
								throw new RuntimeException(ex);
							}
					}
			}
		/**
		 * The XML is kept as loaded, so get and put accept only keys present in that file.
		 */
		private ApplicationProject(File f, SimpleObject xml)
			{
				this.FILE = f;
				this.XML = xml;
			}
		
		public static void addPropertyChangeListener(PropertyChangeListener l)
			{
				PROPERTY_LISTENERS.add(PropertyChangeListener.class, l);
			}
		
		public static void removePropertyChangeListener(PropertyChangeListener l)
			{
				PROPERTY_LISTENERS.remove(PropertyChangeListener.class, l);
			}
		
		private void notifyPropertyChange(final String id, final Object old_value, final Object new_value)
			{
				final PropertyChangeEvent event = new PropertyChangeEvent(this, id, old_value, new_value);
				final Object[] listeners = PROPERTY_LISTENERS.getListenerList();
				// The list holds (class, listener) pairs, so stepping back by two from the end
				// visits each listener, newest first. Only PropertyChangeListener is ever added,
				// so the cast holds.
				for (int i = listeners.length - 1; i >= 0; i = i - 2)
					((PropertyChangeListener)listeners[i]).propertyChange(event);
			}
		
		/**
		 * Constructs and returns a new instance of a {@link ApplicationProject} using the arguments.
		 * 
		 * @param name The project's name.
		 * @param author The project's author.
		 * @param comments The projects comments.
		 * @param location A {@link File} reference to a directory on the disk that holds the data.
		 */
		public static ApplicationProject instance(String name, String author, String comments, File location)
			{
				return new ApplicationProject(name, author, comments, location);
			}
		
		public Object get(String id)
			{
				if (this.XML.getRoot().getChildCount(id) == 0)
					throw new IllegalArgumentException("Specified project property '"+id+"' is invalid.");
				return this.XML.getRoot().getChild(id).getValue();
			}
		public void put(String id, Object value)
			{
				// put never stores null, which the equals call on the old value relies on.
				if (this.XML.getRoot().getChildCount(id) == 0)
					throw new IllegalArgumentException("Specified project property '"+id+"' is invalid.");
				else if (value == null)
					throw new IllegalArgumentException("Specified project property '"+id+"' cannot be set null.");
				// If the value of the property is unchanged then skip
				// the rest. This is important to avoid property change events
				// being thrown unnecessarily.
				final Object old_value = this.XML.getRoot().getChild(id).getValue();
				if (old_value.equals(value))
					return;
				this.XML.getRoot().getChild(id).setValue(value);
				this.notifyPropertyChange(id, old_value, value);
			}
			
		/**
		 * Null for created projects until save succeeds. Loaded projects hold the file they came
		 * from.
		 */
		public File getFile()
			{
				return this.FILE;
			}
			
		/**
		 * Loads the project file located at the {@link File} specified.
		 * 
		 * @param f The File object.
		 * @return A newly loaded project or null if the file was invalid.
		 */
		public static ApplicationProject instance(File f)
			{
				try
					{
						// Any parse or I/O failure yields null, not an exception. The data
						// directory key is not required here, so get or put on it can still throw.
						final SimpleObject xml = new SimpleObject(f);
						// Check the root node.
						if (!xml.getRoot().getName().equals("project"))
							return null;
						else if (xml.getRoot().getChildCount(PROJECT_NAME) != 1)
							return null;
						else if (xml.getRoot().getChildCount(PROJECT_AUTHOUR) != 1)
							return null;
						else if (xml.getRoot().getChildCount(PROJECT_COMMENTS) != 1)
							return null;
						
						// Okay, return a new valid project.
						return new ApplicationProject(f, xml);
					}
				catch (final SAXException ex)
					{
						return null;
					}
				catch (final IOException ex)
					{
						return null;
					}
			}
			
		public void save(File f)
			throws IOException
			{
				this.XML.save(f);
				//-----------------------------------------------------------
				// If we fail saving to the location specified then the current
				// value of FILE will remain untouched.
				//-----------------------------------------------------------
				this.FILE = f;
			}
	}
