package ca.talralix.discoveryspace;

import ca.talralix.util.JarInfo;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.help.HelpSet;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public interface ApplicationPlugin
{
	public static class Version
		{
			/**
			 * Three dot-separated numbers with an optional trailing word suffix, e.g. "1.2.3b";
			 * VERSION2 takes two numbers, e.g. "1.2a".
			 */
			private static final Pattern VERSION1 = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)(\\w*?)$");
			private static final Pattern VERSION2 = Pattern.compile("^(\\d+)\\.(\\d+)(\\w*?)$");
			private String _author = null;
			private String _copyright = null;
			private String _description = null;
			private String _version = null;
			
			/**
			 * Null arguments take the defaults set in init. A version matching neither pattern
			 * throws IllegalArgumentException.
			 */
			public Version(String author, String copyright, String description, String version)
				{
					this.init(author, copyright, description, version);
				}
				
			public Version(String jarFile)
				{
					try
						{
							final JarInfo ji = new JarInfo(jarFile);
							this.init(ji.getVendor(), ji.getCopyright(), ji.getTitle(), ji.getVersion());
						}
					catch (final IOException x)
						{
							System.err.println("ApplicationPlugin.Version:  "+jarFile+":  "+x.getMessage());
							this.init(null, null, null, null);
						}
				}
				
			/**
			 * After this no field is null. "Unknown" in any letter case passes validation, so a
			 * missing version is never an error.
			 */
			private void init(String author, String copyright, String description, String version)
				{
					this._author = (author == null ? "Example Research Institute" : author);
					this._copyright = (copyright == null ? "Copyright&copy;2001-2003" : copyright);
					this._description = (description == null ? "" : description);
					this._version = (version == null ? "Unknown" : version);
					
					if (!VERSION1.matcher(this._version).find() && !VERSION2.matcher(this._version).find() && !this._version.toLowerCase().equals("unknown"))
						throw new IllegalArgumentException("Version argument ("+version+") must have format: "+VERSION1.pattern()+" or "+VERSION2.pattern());
				}
				
			public String getAuthor()
				{
					return this._author;
				}
				
			public String getCopyright()
				{
					return this._copyright;
				}
				
			public String getDescription()
				{
					return this._description;
				}
				
			public String getVersionString()
				{
					return this._version;
				}
				
			public boolean isAlpha()
				{
					if (this._version == null)
						return false;
					if (this._version.toLowerCase().endsWith("a") && !this._version.toLowerCase().endsWith("beta"))
						return true;
					if (this._version.toLowerCase().endsWith("alpha"))
						return true;
					return false;
				}
				
			public boolean isBeta()
				{
					if (this._version == null)
						return false;
					if (this._version.toLowerCase().endsWith("b"))
						return true;
					if (this._version.toLowerCase().endsWith("beta"))
						return true;
					return false;
				}
				
			/**
			 * Earlier parts weigh more, a thousand times the next: "1.2.3" gives 1002003, "2.0"
			 * gives 2000000, and "1.2.3b" skips "3b" and gives 1002000. "Unknown" gives 0.
			 */
			public long getVersionNumber()
				{
					long version = 0;
					final String[] chunks = this._version.split("\\.");
					// Walks from the last part to the first. A part that does not parse adds
					// nothing.
					for (int i = chunks.length - 1; i >= 0; --i)
						{
							try
								{
									final int num = Integer.parseInt(chunks[i]);
									// Versions have at most three parts, so the first weighs
									// 1000 to the power 2.
									version += (long) Math.pow(1000, 2 - i) * num;
								}
							catch (NumberFormatException ex)
								{
									// e.g. "3b": its letters mark an alpha or beta release
								}
						}
					return version;
				}
				
			public String toString()
				{
					StringBuffer text = new StringBuffer();
					text.append("Author: ").append(this._author).append("\n");
					text.append("Copyright: ").append(this._copyright).append("\n");
					text.append("Description: ").append(this._description).append("\n");
					text.append("Version: ").append(this._version);
					return text.toString();
				}
		}
	/**
	 * Pairs a menu component with the parent menu names it goes under. The array is kept as
	 * passed, not copied.
	 */
	public static class PluggableMenuItem
		{
			private static final Icon BLANK_ICON = new ApplicationResources.BlankIcon(16, 16);
			private String[] __parent_menus = null;
			private JComponent jMenuItem = null;
			
			/**
			 * Separator entry, so getJMenuItem then returns a JSeparator, not a JMenuItem.
			 */
			public PluggableMenuItem(String[] parent_menus)
				{
					this.__parent_menus = parent_menus;
					this.jMenuItem = new JSeparator(SwingConstants.HORIZONTAL);
				}
			/**
			 * Items built without a caller icon get a 16x16 blank icon, so their text lines up
			 * with items that have one.
			 */
			public PluggableMenuItem(String[] parent_menus, Action action)
				{
					this.__parent_menus = parent_menus;
					this.jMenuItem = new JMenuItem(action);
					((JMenuItem)(this.jMenuItem)).setIcon(BLANK_ICON);
				}
			public PluggableMenuItem(String[] parent_menus, Icon icon)
				{
					this.__parent_menus = parent_menus;
					this.jMenuItem = new JMenuItem(icon);
				}
			public PluggableMenuItem(String[] parent_menus, String text)
				{
					this.__parent_menus = parent_menus;
					this.jMenuItem = new JMenuItem(text);
					((JMenuItem)(this.jMenuItem)).setIcon(BLANK_ICON);
				}
			public PluggableMenuItem(String[] parent_menus, String text, Icon icon)
				{
					this.__parent_menus = parent_menus;
					this.jMenuItem = new JMenuItem(text, icon);
				}
			/**
			 * Also sets the action command to the text, so a listener can tell this item apart by
			 * its command.
			 */
			public PluggableMenuItem(String[] parent_menus, String text, int mnemonic)
				{
					this.__parent_menus = parent_menus;
					this.jMenuItem = new JMenuItem(text, mnemonic);
					((JMenuItem)(this.jMenuItem)).setIcon(BLANK_ICON);
					((JMenuItem)(this.jMenuItem)).setActionCommand(text);
				}
			/**
			 * Declared as JComponent because the separator constructor stores a JSeparator. Check
			 * the type before casting.
			 */
			public JComponent getJMenuItem()
				{
					return this.jMenuItem;
				}
			public String[] getParentItems()
				{
					return this.__parent_menus;
				}
		}
		
	/**
	 * Retrieves an array of {@link PluggableMenuItem PluggableMenuItems}.
	 * 
	 * @return An array of {@link PluggableMenuItem PluggableMenuItems}
	 */
	public PluggableMenuItem[] getPluginMenuItems();

	/**
	 * Retrieves a unique identifier.
	 * 
	 * @return The unique identifier.
	 */
	public String getPluginIdentifier();

	/**
	 * Retrieves a plugin name.
	 * 
	 * @return The plugin name.
	 */
	public String getPluginName();

	/**
	 * Retrieves a {@link Version}.
	 * 
	 * @return A {@link Version}
	 */
	public Version getPluginVersion();

	/**
	 * Retrieves an {@link ImageIcon}.
	 * 
	 * @return An {@link ImageIcon}.
	 */
	public ImageIcon getPluginIcon();

	/**
	 * Returns a {@link JComponent} representing panel that can contain status bar information.
	 * 
	 * @return The {@link JComponent}.
	 */
	public JComponent getPluginStatusBar();

	/**
	 * Retrieves the plugin author(s)
	 * 
	 * @return The authors.
	 */
	public String getPluginAuthour();

	/**
	 * Returns the plugin's {@link JToolBar}.
	 * 
	 * @return The {@link JToolBar}
	 */
	public JToolBar getPluginToolBar();

	/**
	 * Retrieves an Help set.
	 * 
	 * @return The {@link HelpSet}
	 */
	public HelpSet getPluginHelpSet();

	/**
	 * Called when the system is initializing the plugin.
	 */
	public void initializePlugin();


	}
