package ca.talralix.discoveryspace.forestry_plugin;

import ca.talralix.database.ConnectionSettings;
import ca.talralix.database.MySQL;
import ca.talralix.discoveryspace.ApplicationInternalFrame;
import ca.talralix.discoveryspace.ApplicationNervousSystemPlugin;
import ca.talralix.discoveryspace.ApplicationPlugin;
import ca.talralix.discoveryspace.ApplicationPreferences;
import ca.talralix.discoveryspace.DISCOVERYspace;
import ca.talralix.discoveryspace.forestry_plugin.kdom.ForestryData;
import ca.talralix.discoveryspace.gui.DataViewerWidget;
import ca.talralix.discoveryspace.kdom.SWISSPROT;
import ca.talralix.kdom.BiologicalAction;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalContainer;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalNervousSystem;
import ca.talralix.kdom.InitializationAction;
import ca.talralix.kdom.UnsupportedNervousSystemOperationException;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;

/**
 * This plugin loads forestry ESTs from a MySQL database. Each EST in the database
 * has been aligned to proteins in SWISS-PROT.
 * 
 * This plugin allows users to load EST's from the database and match them to swiss-prot
 * proteins.
 */
public class ForestryPlugin implements ApplicationNervousSystemPlugin
{
	/**************************************************************************/
	/*                                  Constants                             */
	/**************************************************************************/	
	public static final Logger logger = Logger.getLogger(ForestryPlugin.class.getName());
	/**************************************************************************/
	/*                                  Local Data                            */
	/**************************************************************************/	
	/**
	 * identifier of this plugin.
	 */
	protected static final String IDENTIFIER = "FORESTRY_PLUGIN";
	
	private MySQL database = null;

	/**
	 * keep a copy of the plugin instance for static access by other classes.
	 */
	private static ForestryPlugin ForestryPlugin_INSTANCE = null;
	private static final ApplicationPlugin.Version VERSION = new ApplicationPlugin.Version("plugins/ca.talralix.forestry_plugin.jar");
	
	public static String ENTER_DATA_LABEL = "Load forestry ESTs with Swiss-Prot accessions";
	
	/**************************************************************************/
	/*                                  Methods                               */
	/**************************************************************************/	
	/**
	 * There can be and should be one instance of this plugin per application.
	 */
	public ForestryPlugin()
	{		  
		super();
		
		if (ForestryPlugin_INSTANCE != null)
			throw new UnsupportedOperationException("Cannot have multiple instances of a plugin in the same running app.");
		
		ForestryPlugin_INSTANCE = this;
	}

	protected void showSQLExceptionMessage( String comment, SQLException ex )
	{
		String s = "*** SQLException caught ***";
		
		s += "\n" + comment + "\n";
		
        while (ex != null) 
        {
        	s += "SQLState: " + ex.getSQLState();
        	s += "Message: " + ex.getMessage();
        	s += "Vendor Code: " + ex.getErrorCode() + "\n";
            ex = ex.getNextException();
        }
        JOptionPane.showMessageDialog(null,"A database error occurred with the following message. You might want to report this error using the Report Bug feature.\n\n" + s);
	}	
	
	/**
	 * initializePlugin instantiates the MySQL object and sets its connection parameters. 
	 * The host, user name, password and forestry database name are set in the Plugin's preferences.
	 * database.connect connects to the database.
	 */
	public void initializePlugin()
	{
		try
		{
		         String host = ApplicationPreferences.get( this.getPluginIdentifier(),"DBHOST").toString();
		String dbname = ApplicationPreferences.get( this.getPluginIdentifier(),"DBNAME").toString();
		String uname  = ApplicationPreferences.get( this.getPluginIdentifier(),"USERNAME").toString();
		String pword  = ApplicationPreferences.get( this.getPluginIdentifier(),"PASSWORD").toString();		
			
		try
		{
			database = new MySQL();
			database.setConnectionSettings(new ConnectionSettings(host,3306,dbname,uname,pword));
			database.initialize();
			database.connect();
			database.getConnection();		
		}
        catch (SQLException ex)
        {
        	showSQLExceptionMessage( "initializePlugin() error", ex);
        } 
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	

	/**
	 * Nervous system for ForestryData: loads ESTs with a user-entered query and
	 * links ESTs and SWISS-PROT entries to each other.
	 */
	private BiologicalNervousSystem NERVOUS_SYSTEM = new BiologicalNervousSystem() {
		
		protected boolean checkDataAvailable(Class data) { return true ; }
		
		
          
		
		public BiologicalDataSet populateSet(BiologicalDataSet result_set,
				final Class data_class, InitializationAction action,
				boolean thread, final boolean commit_results_to_brain)
				throws Exception {
			if(result_set == null){
				result_set = new BiologicalDataSet( data_class );
			}
			
			final BiologicalDataSet constSet = result_set;
			QueryFrame qf = new QueryFrame();
			qf.show();
			query = qf.query;
			System.err.println("QueryFrame = " + query);
			if (query == null) return result_set; // cancelled: nothing to search
			
			// Run the query in the background and fill the set as results arrive
			Thread t =
			new Thread()
			{
				public void run()				
				{					
					System.out.println( "before doQuery() ======" );
					Vector data = doQuery(query);
					System.out.println("after doQuery() ======");
					
					System.out.println( " data.size() = " + data.size() );
					
					for (int i = 0; i< data.size(); i++)
					{
						DbData dbd = (DbData)data.elementAt(i);
						// committed ESTs are the brain's own, so links to them (e.g. back from SWISS-PROT) find them
						ForestryData sw = commit_results_to_brain ? (ForestryData) BiologicalData.instance(ForestryData.class, dbd.cloneName) : new ForestryData();
						sw.setProperty(ForestryData.FIELD_ACCESSION, dbd.cloneName);
						sw.setProperty(ForestryData.FIELD_DESCRIPTION, dbd.description);
						sw.setProperty( ForestryData.FIELD_EVALUE, dbd.evalue );
						sw.setProperty( ForestryData.FIELD_SCORE, dbd.score );
						
						constSet.add(sw);
					}
					
				}
			};
			
			t.start();
			
			return result_set;
		}	
		
	
		
		public Object requestInformation(BiologicalContainer data,BiologicalField information_field) throws Exception
		{
			Object retVal = null;
			if (data instanceof BiologicalData)
			{
				// One lookup of the clone's BLAST match, from the tables and joins of the query dialog's
				// query, fills its description, e-value and score; a name the database does not hold gets blanks
				Connection connection = database.getConnection();
				try
				{
					PreparedStatement ps = connection.prepareStatement("SELECT description, evalue, score FROM clone, EST_read_blast, EST_read " +
							"WHERE fk_blast_database__id=7 AND clone_ID=FK_clone__ID AND EST_read_ID=FK_EST_read__ID " +
							"AND locate(\"sp|\",description)>0 AND clone_384_well_name=? ORDER BY evalue");
					ps.setString(1, (String)data.getProperty(ForestryData.FIELD_ACCESSION));
					ResultSet rs = ps.executeQuery();
					boolean found = rs.next();
					data.setProperty(ForestryData.FIELD_DESCRIPTION, found ? rs.getString("description") : BiologicalContainer.BLANK_ENTRY);
					data.setProperty(ForestryData.FIELD_EVALUE, found ? (Object) Double.valueOf(rs.getDouble("evalue")) : BiologicalContainer.BLANK_ENTRY);
					data.setProperty(ForestryData.FIELD_SCORE, found ? (Object) Double.valueOf(rs.getDouble("score")) : BiologicalContainer.BLANK_ENTRY);
				}
				finally
				{
					connection.close();
				}
				retVal = data.getProperty(information_field);
			}
			
			return retVal;
		}


		/**
		 * Creates links from a biological data entity to other biological entities
		 * depending on the type of biological data being passed in.
		 * 
		 * @param data
		 *            Biological data that needs to have a new connection set up.
		 */
		public boolean createConnection( BiologicalData data,
				final BiologicalLinkDefinition def )
				throws UnsupportedNervousSystemOperationException, Exception
		{
			
			System.out.println( "data = " + data);
			System.out.println( "def = " + def);
			System.out.println( "target = " + def.getTargetClass());
			System.out.println( "parent = " + def.getParentClass());
			
			
			if (def.equivalentTo( ForestryData.LINK_SWISSPROT ))
			{		
				if (data instanceof ForestryData)
				{
					ForestryData data1 = (ForestryData)data;
					String descr =(String)data.getProperty(ForestryData.FIELD_DESCRIPTION);
				
				
					Pattern pattern = Pattern.compile("sp\\|(\\w+)\\|(\\w+)");					
					Matcher matcher = pattern.matcher( descr );
						
					String value = "";
					if (matcher.find())
					{
						value = matcher.group(1);
						
						BiologicalData target = BiologicalData.instance(def.getTargetClass(),value);
						if (data.getInteractionsTo(target).length == 0) // not linked yet from the SWISS-PROT end
						def.getLinkClass().getConstructor(new Class[]{BiologicalLinkDefinition.class,BiologicalData.class,BiologicalData.class}).newInstance(new Object[]{def,data,target});
						return true;
					}
				}
				else if (data instanceof SWISSPROT)
				{
					// Look for the clones whose BLAST description mentions this SWISS-PROT accession
					SWISSPROT swissprot = (SWISSPROT) data;
					String spAcc = (String)data.getProperty( SWISSPROT.FIELD_ACCESSION );		
					// Escape the accession for use inside a quoted SQL string
					String safeAcc = (spAcc == null) ? null : spAcc.replace("\\", "\\\\").replace("\"", "\\\"");
					String query = "SELECT clone_384_well_name FROM clone, EST_read_blast, EST_read WHERE fk_blast_database__id=7 AND " +
							"clone_ID=FK_clone__ID AND EST_read_ID=FK_EST_read__ID AND locate(\"sp|\",description)>0 AND " +
							"locate(\"" + safeAcc + "\",description)>0 ORDER BY clone_384_well_name";
					
					System.out.println( "query = " + query );
					
					ResultSet rs = database.sendQuery(query);
					String value = "";
					int c = 0;
					
					while (rs.next())
					{
						value = rs.getString("clone_384_well_name");
						
						BiologicalData target = BiologicalData.instance(def.getParentClass(),value);
						System.out.println("c = " + c + ", value = " + value);
						
						// Link only the clones not linked yet (e.g. from the EST end)
						if (data.getInteractionsTo(target).length == 0)
						def.getLinkClass().getConstructor(new Class[]{BiologicalLinkDefinition.class,BiologicalData.class,BiologicalData.class}).newInstance(new Object[]{def,data,target});
					}
					
					rs.close(); 
					
					return true;				
				}
				
			}
			return false;
		}

		public Object requestGlobalInformation(Class data_class,final String information_key) throws Exception
		{
			throw new UnsupportedNervousSystemOperationException();
		}

		public Collection requestFieldRestrictions( BiologicalField field ) throws Exception 
		{	
			throw new UnsupportedNervousSystemOperationException();
		}
	};
	
	
	String query = "";
	
	class DbData
	{
		public String cloneName;
		public String description;
		public Double evalue;
		public Double score;				
	}
	
	
	private Vector doQuery(String query)
	{
		Vector retVal = new Vector(); 
		
		try
		{
			ResultSet rs = database.sendQuery(query);					
			DbData dbd;
			
			// Each row holds a clone together with its BLAST match.
			while (rs.next())
			{
				dbd = new DbData();
				
				dbd.cloneName = rs.getString("clone_384_well_name");
				dbd.description = rs.getString("description");
				dbd.evalue = (Double.valueOf(rs.getDouble("evalue") ));
				dbd.score = (Double.valueOf( rs.getDouble("score") ));
				
				
				retVal.add( dbd);
			}
			
			rs.close();
			
    }
 	catch (SQLException ex)
    {
 		showSQLExceptionMessage( "initializePlugin() error" , ex);
    }
		
		return retVal;
	}
	
	private ActionListener AL = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
        {								        
			DataViewerWidget dv = null;
			String actionCmd = e.getActionCommand();
			
			if (actionCmd.equals(ENTER_DATA_LABEL))
        	{
				
				// Get the object that does the data retrieval and return an instance
				// of that class. The nervous system class figures out which plugin to 
				// called based on what is available and the type of interaction request
				// and the class of object being requested.
				
				BiologicalAction action = null;
				BiologicalDataSet ds = null;
				
				
				// Here we specify the class of objects that we want to retrieve.
				// Obviously the plugins also have to support the data type being requested.
				// In this case ForestryData objects are being requested.
				
        		try
        		{
					ds = BiologicalBrain.getNervousSystem(ForestryData.class).populateSet(ForestryData.class,(InitializationAction) action,true );
					if (query == null) return; // query dialog cancelled
							
        			ApplicationInternalFrame frame  = ApplicationInternalFrame.instance("DATA_VIEWER",true, BiologicalData.identity(ForestryData.class), true, true, true, true );
        			
        			frame.getContentPane().setLayout( new GridLayout( 1, 1 ) );				
					
					dv = new DataViewerWidget( ds, true );    			    					

					frame.getContentPane().add( dv );
							        			
					frame.setSize(300, 300);
					frame.setTitle(frame.getTitle() + " - " + "matching '" + query + "'");
					
					frame.show();						
        		}
        		catch (Exception exc) 
        		{ 
        			exc.printStackTrace();
        		}
        	}
        }
	};
	
	public static final ForestryPlugin instance()
	{
		return ForestryPlugin_INSTANCE;
	}
	
	public ApplicationPlugin.Version getPluginVersion()
	{
		return VERSION;
	}
		
	public String getPluginAuthour()
	{
		return VERSION.getAuthor();
	}
	
	public String getPluginIdentifier()
	{
		return IDENTIFIER;
	}
	
	public String getPluginName()
	{
		return "Forestry Plugin";
	}
	
	public HelpSet getPluginHelpSet()
	{
		try
		{
			return new HelpSet(	DISCOVERYspace.getApplicationPluginManager().getPluginClassLoader() ,
								DISCOVERYspace.getApplicationPluginManager().getPluginClassLoader().getResource("help/ForestryPlugin.hs") );
		}
		catch (HelpSetException ex) 
		{
			logger.warning("Error when loading HelpSet for ForestryPlugin plugin: " + ex.getMessage());
		}
		return null;
	}
	
	public ApplicationPlugin.PluggableMenuItem[] getPluginMenuItems()
	{
		String[] menuString = new String[]{"Tools","Forestry Plugin"};
		ApplicationPlugin.PluggableMenuItem[] items = new ApplicationPlugin.PluggableMenuItem[] 
        {
			new ApplicationPlugin.PluggableMenuItem(menuString,
													ENTER_DATA_LABEL)
			
			
        };
		
		 for (int i=0;i<items.length;i++)
	        {
	        	if (items[i].getJMenuItem() instanceof JMenuItem) ((JMenuItem)items[i].getJMenuItem()).addActionListener(AL);
	        }
		 
		return items;
	}
	
	private static final ImageIcon PLUGIN_ICON = new ImageIcon(DISCOVERYspace.getApplicationPluginManager().getPluginClassLoader().getResource("insertion.gif"));
	
	public ImageIcon getPluginIcon()
	{
		return PLUGIN_ICON;
	}
	
	public JComponent getPluginStatusBar()
	{
		return null;
	}
	
	public JToolBar getPluginToolBar()
	{
		return null;
	}
	
	public String[] getNervousSystemPluginSupportedClasses()
	{
		return (new String[]{ForestryData.class.getName()});
	}
	
	public BiologicalNervousSystem getNervousSystemPluginNervousSystem()
	{
		return NERVOUS_SYSTEM;
	}
}
