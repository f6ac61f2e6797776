package ca.talralix.discoveryspace;

import ca.talralix.util.ExceptionViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.RGBImageFilter;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.EventListener;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.event.EventListenerList;

/** this class provides a centralized repository for all global resources used
  * by the application, such as icons, images, help data and the application
  * clipboard.  
  */
public class ApplicationResources {
	/** logger instance */
	public static final Logger logger = Logger.getLogger(ApplicationResources.class.getName());
	/** key used to identify the application background image */
	public static final String IMAGE_DESKTOP = "IMAGE_DESKTOP";
	/** key used to identify the application icon */
	public static final String ICON_DESKTOP = "ICON_DESKTOP";
	/** key used to identify 16x16 checkmark icon */
	public static final String ICON_CHECKMARK16 = "ICON_CHECKMARK16";
	/** key used to identify 16x16 cross icon */
	public static final String ICON_CROSS16 = "ICON_CROSS16";
	/** staff photo */
	public static final String IMAGE_STAFF_SCOTT = "IMAGE_STAFF_MEMBER1";
	/** staff photo */
	public static final String IMAGE_STAFF_RICHARD = "IMAGE_STAFF_MEMBER2";
	/** staff photo */
	public static final String IMAGE_STAFF_MEHRDAD = "IMAGE_STAFF_MEMBER3";
	/** staff photo */
	public static final String IMAGE_STAFF_SHAWN = "IMAGE_STAFF_MEMBER4";
	/** staff photo */
	public static final String IMAGE_STAFF_DEREK = "IMAGE_STAFF_MEMBER5";
	/** key used to identify the support email address */
	public static final String STRING_SUPPORT_EMAIL = "STRING_SUPPORT_EMAIL";
	/** key used to identify 16x16 blank icon */
	public static final String ICON_BLANK16 = "ICON_BLANK16";
	/** key used to identify 16x16 icon for `ADD' operations */
	public static final String ICON_GENERAL_ADD16 = "ICON_GENERAL_ADD16";
	/** key used to identify 16x16 icon for `STOP' operations */
	public static final String ICON_GENERAL_STOP16 = "ICON_GENERAL_STOP16";
	/** key used to identify 16x16 icon for `OPEN' operations */
	public static final String ICON_GENERAL_OPEN16 = "ICON_GENERAL_OPEN16";
	/** key used to identify 16x16 icon for `NEW' operations */
	public static final String ICON_GENERAL_NEW16 = "ICON_GENERAL_NEW16";
	/** key used to identify 16x16 icon for `SAVE' operations */
	public static final String ICON_GENERAL_SAVE16 = "ICON_GENERAL_SAVE16";
	/** key used to identify 16x16 icon for `SAVE AS' operations */
	public static final String ICON_GENERAL_SAVEAS16 = "ICON_GENERAL_SAVEAS16";
	/** key used to identify 16x16 icon for `PREFERENCES' operations  */
	public static final String ICON_GENERAL_PREFERENCES16 = "ICON_GENERAL_PREFERENCES16";
	/** key used to identify 16x16 icon for `HELP' operations */
	public static final String ICON_GENERAL_HELP16 = "ICON_GENERAL_HELP16";
	/** key used to identify 16x16 icon for `ABOUT' operations */
	public static final String ICON_GENERAL_ABOUT16 = "ICON_GENERAL_ABOUT16";
	/** key used to identify 16x16 icon for importing data */
	public static final String ICON_GENERAL_IMPORT16 = "ICON_GENERAL_IMPORT16";
	/** key used to identify 16x16 icon for exporting data */
	public static final String ICON_GENERAL_EXPORT16 = "ICON_GENERAL_EXPORT16";
	/** key used to identify 16x16 icon for cut operations */
	public static final String ICON_GENERAL_CUT16 = "ICON_GENERAL_CUT16";
	/** key used to identify 16x16 icon for information */
	public static final String ICON_GENERAL_INFORMATION16 = "ICON_GENERAL_INFORMATION16";
	/** key used to identify 16x16 icon for remove operations */
	public static final String ICON_GENERAL_REMOVE16 = "ICON_GENERAL_REMOVE16";
	/** key used to identify 16x16 icon for copy operations */
	public static final String ICON_GENERAL_COPY16 = "ICON_GENERAL_COPY16";
	/** key used to identify 16x16 icon for paste operations */
	public static final String ICON_GENERAL_PASTE16 = "ICON_GENERAL_PASTE16";
	/** key used to identify 16x16 icon for delete operations */
	public static final String ICON_GENERAL_DELETE16 = "ICON_GENERAL_DELETE16";
	/** key used to identify 16x16 icon for redo operations */
	public static final String ICON_GENERAL_REDO16 = "ICON_GENERAL_REDO16";
	/** key used to identify 16x16 icon for `FORWARD' operations */
	public static final String ICON_NAVIGATION_FORWARD16 = "ICON_NAVIGATION_FORWARD16";
	/** key used to identify 16x16 icon for `BACK' operations  */
	public static final String ICON_NAVIGATION_BACK16 = "ICON_NAVIGATION_BACK16";
	/** key used to identify 16x16 icon for a ascending sort */
	public static final String ICON_CUSTOM_SORT_ASCENDING16 = "ICON_CUSTOM_SORT_ASCENDING16";
	/** key used to identify 16x16 icon for a descending sort  */
	public static final String ICON_CUSTOM_SORT_DESCENDING16 = "ICON_CUSTOM_SORT_DESCENDING16";
	/** key used to identify 16x16 icon for table operations */
	public static final String ICON_TABLE_SELECT_ALL16 = "ICON_TABLE_SELECT_ALL16";
	/** key used to identify 16x16 icon for table operations */
	public static final String ICON_TABLE_DESELECT_ALL16 = "ICON_TABLE_DESELECT_ALL16";
	/** key used to identify 16x16 icon for table operations */
	public static final String ICON_TABLE_COLUMN_DELETE16 = "ICON_TABLE_COLUMN_DELETE16";
	/** key used to identify 16x16 icon for table operations */
	public static final String ICON_TABLE_ROW_DELETE16 = "ICON_TABLE_ROW_DELETE16";
	/** key used to identify 16x16 icon for table operations */
	public static final String ICON_TABLE_ROW_INSERTBEFORE16 = "ICON_TABLE_ROW_INSERTBEFORE16";
	/** key used to identify an instance of PluginManager */
	public static final String APPLICATION_PLUGIN_MANAGER = "APPLICATION_PLUGIN_MANAGER";
	/** key used to identify application helpset resource data. */
	public static final String APPLICATION_HELPSET = "APPLICATION_HELPSET";
	/** key used to identify application helpset broker data. */
	public static final String APPLICATION_HELPBROKER = "APPLICATION_HELPBROKER";
	/** key used to identify application page format data. */
	public static final String APPLICATION_PRINTER_PAGE_FORMAT = "APPLICATION_PRINTER_PAGE_FORMAT";
	/** key used to identify the project object */
	public static final String APPLICATION_PROJECT = "APPLICATION_PROJECT";
	
	/** contains the resources */
	private static final HashMap RESOURCES;
	/** listeners */
	private static final EventListenerList PROPERTY_LISTENERS;
	/** clipboard listeners */
	private static EventListenerList CLIPBOARD_LISTENERS;
	/** application clipboard */
	private static final Clipboard CLIPBOARD;
	
	/** fills up the resources */
	static {
		// create the default collection of resources
		RESOURCES = new HashMap();
		
		// create the default project
		RESOURCES.put(APPLICATION_PROJECT, ApplicationProject.DEFAULT_PROJECT);
		
		// start the application preferences
		ApplicationPreferences.touch();
		// fill up the pre-defined resources
		RESOURCES.put(IMAGE_DESKTOP, getImage((String)ApplicationPreferences.get("FILE_DESKTOP_IMAGE").toString()));
		RESOURCES.put(ICON_DESKTOP, getImage("icons/monitor16.gif"));
		
		// staff photos
		RESOURCES.put(IMAGE_STAFF_SCOTT, getImage("staff/member1.jpg"));
		RESOURCES.put(IMAGE_STAFF_RICHARD, getImage("staff/member2.jpg"));
		RESOURCES.put(IMAGE_STAFF_MEHRDAD, getImage("staff/member3.jpg"));
		RESOURCES.put(IMAGE_STAFF_SHAWN, getImage("staff/member4.jpg"));
		RESOURCES.put(IMAGE_STAFF_DEREK, getImage("staff/member5.jpg"));
		// Each image key here holds the Icon from getImage, so callers cast what get returns to
		// Icon, not Image.
		RESOURCES.put(ICON_CHECKMARK16, getImage("icons/checkmark.gif"));
		RESOURCES.put(ICON_CROSS16, getImage("icons/xmark.gif"));
		// reportError(Throwable) and reportWarning(Throwable) read this key and cast it to String,
		// so it must keep a String value.
		RESOURCES.put(STRING_SUPPORT_EMAIL, "support@discoveryspace.example");
		
		// toolbar icons
		RESOURCES.put(ICON_GENERAL_NEW16, getImage("toolbarButtonGraphics/general/New16.gif"));
		RESOURCES.put(ICON_GENERAL_OPEN16, getImage("toolbarButtonGraphics/general/Open16.gif"));
		RESOURCES.put(ICON_GENERAL_SAVE16, getImage("toolbarButtonGraphics/general/Save16.gif"));
		RESOURCES.put(ICON_GENERAL_SAVEAS16, getImage("toolbarButtonGraphics/general/SaveAs16.gif"));
		RESOURCES.put(ICON_GENERAL_PREFERENCES16, getImage("toolbarButtonGraphics/general/Preferences16.gif"));
		RESOURCES.put(ICON_GENERAL_HELP16, getImage("toolbarButtonGraphics/general/Help16.gif"));
		RESOURCES.put(ICON_GENERAL_ABOUT16, getImage("toolbarButtonGraphics/general/About16.gif"));
		RESOURCES.put(ICON_GENERAL_INFORMATION16, getImage("toolbarButtonGraphics/general/Information16.gif"));
		RESOURCES.put(ICON_GENERAL_REMOVE16, getImage("toolbarButtonGraphics/general/Remove16.gif"));
		RESOURCES.put(ICON_GENERAL_EXPORT16, getImage("toolbarButtonGraphics/general/Export16.gif"));
		RESOURCES.put(ICON_GENERAL_IMPORT16, getImage("toolbarButtonGraphics/general/Import16.gif"));
		RESOURCES.put(ICON_GENERAL_CUT16, getImage("toolbarButtonGraphics/general/Cut16.gif"));
		RESOURCES.put(ICON_GENERAL_COPY16, getImage("toolbarButtonGraphics/general/Copy16.gif"));
		RESOURCES.put(ICON_GENERAL_PASTE16, getImage("toolbarButtonGraphics/general/Paste16.gif"));
		RESOURCES.put(ICON_GENERAL_DELETE16, getImage("toolbarButtonGraphics/general/Delete16.gif"));
		RESOURCES.put(ICON_GENERAL_ADD16, getImage("toolbarButtonGraphics/general/Add16.gif"));
		RESOURCES.put(ICON_GENERAL_STOP16, getImage("toolbarButtonGraphics/general/Stop16.gif"));
		RESOURCES.put(ICON_GENERAL_REDO16, getImage("toolbarButtonGraphics/general/Redo16.gif"));

		RESOURCES.put(ICON_NAVIGATION_FORWARD16, getImage("toolbarButtonGraphics/navigation/Forward16.gif"));
		RESOURCES.put(ICON_NAVIGATION_BACK16, getImage("toolbarButtonGraphics/navigation/Back16.gif"));
		
		RESOURCES.put(ICON_CUSTOM_SORT_ASCENDING16, getImage("toolbarButtonGraphics/custom/sort_asc.gif"));
		RESOURCES.put(ICON_CUSTOM_SORT_DESCENDING16, getImage("toolbarButtonGraphics/custom/sort_desc.gif"));
		
		// create options for table icons
		RESOURCES.put(ICON_TABLE_ROW_DELETE16, getImage("toolbarButtonGraphics/table/RowDelete16.gif"));
		RESOURCES.put(ICON_TABLE_ROW_INSERTBEFORE16, getImage("toolbarButtonGraphics/table/RowInsertBefore16.gif"));
		// The select and deselect table actions and ICON_BLANK16 share this one 16x16 icon
		// instance. A later put on one key does not change the other two.
		Icon blank = createBlankIcon(16, 16);
		RESOURCES.put(ICON_TABLE_SELECT_ALL16, blank);
		RESOURCES.put(ICON_TABLE_DESELECT_ALL16, blank);
		RESOURCES.put(ICON_TABLE_COLUMN_DELETE16, getImage("toolbarButtonGraphics/table/ColumnDelete16.gif"));
		RESOURCES.put(ICON_BLANK16, blank);
		
		// page format
		RESOURCES.put(APPLICATION_PRINTER_PAGE_FORMAT, PrinterJob.getPrinterJob().defaultPage());
		
		// listen to ApplicationPreferences to update resources
		ApplicationPreferences.addPropertyChangeListener(new PropertyChangeListener() {
			// PROPERTY_LISTENERS is created only after this listener is registered. The put call
			// below relies on no preference change arriving before static initialisation has
			// finished.
			public void propertyChange(PropertyChangeEvent e) {
				// The event name carries the "DEFAULT_SCHEMA." prefix, but the preference is read
				// by its unprefixed key. Going through put, not RESOURCES.put, lets this class's
				// own listeners learn of the new desktop image.
				if (e.getPropertyName().equals("DEFAULT_SCHEMA.FILE_DESKTOP_IMAGE")) ApplicationResources.put(IMAGE_DESKTOP, ApplicationResources.getImage((String)ApplicationPreferences.get("FILE_DESKTOP_IMAGE").toString()));
			}
		});
		
		// create the listener lists
		PROPERTY_LISTENERS = new EventListenerList();
		
		// create the clipboard
		CLIPBOARD = new Clipboard("DISCOVERYSPACE") {
			// Contents are returned whatever the requestor, including null. isClipboardEmpty
			// depends on that.
			public Transferable getContents(Object requestor) { return contents; }
			// Unlike the base Clipboard, the previous owner gets no lostOwnership call. Every
			// ClipboardListener is told instead, even when the same contents are set again.
			public void setContents(Transferable contents, ClipboardOwner owner) { this.contents = contents; this.owner = owner; notifyClipboard(); }
		}; 
		
		// create the listener list for the clipboard
		CLIPBOARD_LISTENERS = new EventListenerList();
	}
	
	/** indicates whether the specified resource exists */
	public static boolean hasResource(String key) { return RESOURCES.containsKey(key); }
	/** adds a property change listener */
	public static final void addPropertyChangeListener(PropertyChangeListener l) { PROPERTY_LISTENERS.add(PropertyChangeListener.class, l); }
	/** removes a property change listener */
	public static final void removePropertyChangeListener(PropertyChangeListener l) { PROPERTY_LISTENERS.remove(PropertyChangeListener.class, l); }
	/** notifies listeners */
	private final static void notifyPropertyChange(String key, Object old_value, Object new_value) {
		Object[] listeners = PROPERTY_LISTENERS.getListenerList();
		PropertyChangeEvent event = new PropertyChangeEvent(ApplicationResources.class, key, old_value, new_value);
		// getListenerList returns class/listener pairs, so the listener sits at each odd index.
		// Walking back by two from the end reaches only listeners and calls them in reverse order
		// of registration, the last added first. The cast holds because addPropertyChangeListener
		// registers only under PropertyChangeListener.class.
		for (int i = listeners.length - 1; i >= 0; i -= 2) ((PropertyChangeListener)listeners[i]).propertyChange(event);
	}
	
	/** returns an object from the specified key */
	public final static Object get(String key) {
		Object object = RESOURCES.get(key);
		// A missing key and a key put with a null value both end here. After put(key, null),
		// hasResource(key) is true but get(key) throws.
		if (object == null) throw new IllegalArgumentException("The specified resource was either invalid or not set.");
		return object;
	}
	
	/** maps an object to the specified key */
	public final static void put(String key, Object value) {
		// Listeners are called even when the new value equals the old one. For a first put,
		// old_value is null.
		Object old_value = RESOURCES.get(key);
		RESOURCES.put(key, value);
		// This runs after the map is updated, so a listener that calls get(key) sees the new
		// value.
		notifyPropertyChange(key, old_value, value);
	} 
	
	/** gets an image icon from the specified location */
	public final static Icon getImage(String location) {
		logger.fine("location=" + location);
		String string = location;
		try {
			// The lookup order is an absolute URL, then a plain file path relative to the working
			// directory, then a file URI, then the system class path, then the plugin class
			// loader. The first hit wins.
			URL url = new URL(location);
			return new ImageIcon(url);
		} catch (MalformedURLException exception) { // do nothing
		} catch (Exception exception) { // perhaps we have a file that needs to be converted 
		}
		// try with relative directory first
		if (new File(location).exists()) try { return new ImageIcon(new File(location).toURL()); } catch (MalformedURLException exception) { reportError(exception); }
		// new File(URI) throws IllegalArgumentException for a URI that is not an absolute file
		// URI. This catch and the one below let such a location fall through to the class path
		// search.
		try { if (new File(new URI(location)).exists()) try { return new ImageIcon(new File(new URI(location)).toURL()); } catch (MalformedURLException exception) { reportError(exception); } }
		catch (URISyntaxException exception) { // do nothing 
		} catch (IllegalArgumentException exception) { // do nothing
		}
		// then the local collection
		logger.fine("Looking for: " + string);
		// A resource that is not found gives a null URL. The NullPointerException from the
		// ImageIcon constructor is what moves the search on to the plugins.
		try { return new ImageIcon(ClassLoader.getSystemResource(string)); }
		catch (NullPointerException exception) { // nothing found locally, try plugins	
			Icon icon = null;
			// This needs a PluginManager stored under APPLICATION_PLUGIN_MANAGER. Otherwise the
			// lookup gives null and the NullPointerException caught below falls back to the empty
			// image.
			try { logger.fine("Still looking for: " + string); icon = new ImageIcon(((PluginManager)RESOURCES.get(APPLICATION_PLUGIN_MANAGER)).getPluginClassLoader().getResource(string)); return icon; }
			catch (NullPointerException exc) {
				System.out.println("Failed to load image '" + string + "' from anywhere, using empty image.");
				// This method never returns null. When every lookup fails, the icon is built from
				// a file name resolved against the working directory.
				return new ImageIcon("empty.gif");
			}
		}
	}
	
	/** if an error occurs in the caller, it calls this method to deal with it. */
	public final static void reportError(String error) { System.err.println("ERROR: " + error); }
	
	/** if an warning occurs in the caller, it calls this method to deal with it. */
	public final static void reportWarning(String warning) { System.err.println("WARNING: " + warning); }
	
	/** if an error occurs in the caller, it calls this method to deal with it. */
	public final static void reportError(Throwable thread_throwable) { ExceptionViewer.showErrorDialog(thread_throwable, DISCOVERYspace.getApplicationFrame(), (String)get(STRING_SUPPORT_EMAIL)); thread_throwable.printStackTrace(); }
	
	/** if an warning occurs in the caller, it calls this method to deal with it. */
	public final static void reportWarning(Throwable thread_throwable) { ExceptionViewer.showWarningDialog(thread_throwable, DISCOVERYspace.getApplicationFrame(), (String)get(STRING_SUPPORT_EMAIL)); thread_throwable.printStackTrace(); }
	
	/** creates a blank image icon (saves from having to keep blank images all over
	  * the place). */
	public final static ImageIcon createBlankIcon(int width, int height) { return new BlankIcon(width, height); }
	
	/** this method scales this image icon using the specified scaling hint and
	  * optionally keeps the proportions of the original image. */
	public final static ImageIcon createScaledInstance(ImageIcon icon, int target_width, int target_height, int method, boolean lock_proportions) {
		// return an unscaled copy if the size already matches
		int icon_width = icon.getIconWidth(); int icon_height = icon.getIconHeight();
		// The icon is new, but the Image object is the one passed in, not a pixel copy.
		if (icon_width == target_width && icon_height == target_height) return new ImageIcon(icon.getImage());
		
		// this line does not lock the proportions
		if (!lock_proportions) return new ImageIcon(icon.getImage().getScaledInstance(target_width, target_height, method));
		
		// we have to do some work here because the image has to be properly scaled as the proportions are locked
		Image image = BlankIcon.createTransparentImage(target_width, target_height);
		BufferedImage buffered_image = new BufferedImage(target_width, target_height, BufferedImage.TYPE_INT_RGB);
		
		// scale properly
		if ((float)icon_width / (float)icon_height > (float)target_width / (float)target_height) target_height = (int)((float)icon_height / (float)icon_width * (float)target_width);
		else target_width = (int)((float)icon_width / (float)icon_height * (float)target_height);
		
		// scale the image
		image = icon.getImage().getScaledInstance(target_width, target_height, method);
		// With proportions locked, only the limiting side reaches its target. For example, 200x100
		// into 50x50 gives a ratio of 2.0, which is greater than 1.0, so the height becomes
		// 100/200*50 = 25 and the result is 50x25. 100x200 into 50x50 gives 25x50. The result is
		// not padded out to the full target size.
		return new ImageIcon(image);
	}
	
	/** enables the help key on the specified component */
	public final static void enableHelp(Component component, String id) {
		HelpSet helpset = null;
		HelpBroker helpbroker = null;
		// The helpset is fetched first. If it is missing, get throws before the broker is read, so
		// help is enabled only when both resources are registered.
		try { helpset = (HelpSet)get(APPLICATION_HELPSET); helpbroker = (HelpBroker)get(APPLICATION_HELPBROKER); }
		catch (IllegalArgumentException exception) { exception.printStackTrace(); }
		// Without a broker the component is left with no help binding. The only other trace is the
		// printed stack trace.
		if (helpbroker != null) {
			CSH.setHelpIDString(component, id);
			helpbroker.enableHelpKey(component, id, helpset);
		}
	}
	
	/** returns the application clipboard */
	public final static Clipboard getApplicationClipboard() { return CLIPBOARD; }
	/** indicates if the clipboard is empty */
	public final static boolean isClipboardEmpty() { return CLIPBOARD.getContents(null) == null; }
	/** adds a clipboard listener */
	public static void addClipboardListener(ClipboardListener l) { CLIPBOARD_LISTENERS.add(ClipboardListener.class, l); }
	/** removes a clipboard listener */
	public static void removeClipboardListener(ClipboardListener l) { CLIPBOARD_LISTENERS.remove(ClipboardListener.class, l); }
	/** notifies listeners */
	private final static void notifyClipboard() {
		Object[] listeners = CLIPBOARD_LISTENERS.getListenerList();
		// This uses the same pair layout and reverse order as notifyPropertyChange. The clipboard
		// calls it on every setContents.
		for (int i = listeners.length - 1; i >= 0; i -= 2) ((ClipboardListener)listeners[i]).contentsChanged();
	}
	
	/**
	 * contentsChanged carries no data. Listeners read the new contents through
	 * getApplicationClipboard.
	 */
	public interface ClipboardListener extends EventListener {
		public void contentsChanged();
	}
	
	/** creates a button that is suited for a toolbar (it implements all of the
	  * necessary size related parameters */
	public static class ToolBarButton extends JButton {
		public ToolBarButton(javax.swing.Icon icon) { super(icon); }
		/**
		 * Minimum, preferred and maximum all report 22x22, so a layout manager that honours these
		 * cannot stretch or shrink the button.
		 */
		public Dimension getMinimumSize() { return new Dimension(22, 22); }
		public Dimension getPreferredSize() { return getMinimumSize(); }
		public Dimension getMaximumSize() { return getMinimumSize(); }
		public Dimension getSize() { return getMinimumSize(); }
	}
	
	/** a blank icon class */
	public static class BlankIcon extends ImageIcon {
		/** creates a blank image */
		public BlankIcon(int width, int height) { super(); setImage(createTransparentImage(width, height)); }
		
		/** creates a transparent image */
		public static Image createTransparentImage(int width, int height) {
			// create the pixel data 
			int color = Color.cyan.getRGB();
			// width * height pixels in row-major order. The MemoryImageSource below uses offset 0
			// and scan width equal to width to match this layout.
			int[] pixels = new int[width * height];
			for (int count = 0, y = 0; y < height; y ++) for (int x = 0; x < width; x ++) pixels[count ++] = color;
			Image image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(width, height, pixels, 0, width));
			
			// return a filtered image
			ImageFilter filter = new RGBImageFilter() {
				public int transColor = Color.cyan.getRGB();
				public final int filterRGB(int x, int y, int rgb) {
					// OR-ing in 0xff000000 forces full alpha before the compare. A pixel equal to
					// Color.cyan, 0xff00ffff, comes out as 0x0000ffff: alpha 0 with RGB kept, so
					// fully transparent. Every other colour passes unchanged. Since every source
					// pixel is cyan, the whole image turns transparent.
					if ((rgb | 0xff000000) == transColor) return 0x00ffffff & rgb;
					else return rgb;
				}
			};
			// The filter is applied through the producer when the image is drawn or loaded, not
			// here.
			ImageProducer producer = new FilteredImageSource(image.getSource(), filter);
			return Toolkit.getDefaultToolkit().createImage(producer);
		}
	}
}
