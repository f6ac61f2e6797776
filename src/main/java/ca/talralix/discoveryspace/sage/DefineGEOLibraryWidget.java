/*
 * Swing panel that lists public GEO libraries and lets the user turn selected ones into defined
 * SAGE libraries. The constructor builds the layout with init, adds the table columns, then fills
 * the shared _set_libraries from geoCache.xml in the project directory. If that file is missing it
 * is first seeded from a bundled default, and if neither exists the user is offered an online
 * refresh. refreshLibraries fetches the GEO site on a background thread, appends libraries whose
 * identifier is new, marks them in the "New" column and rewrites the whole cache. The Add action
 * clones each selected library with its taxonomy links, engages it and adds the clones to
 * _sage_defined; _set_libraries is the table model written by both loading paths and read by the
 * Add action.
 */
package ca.talralix.discoveryspace.sage;

import ca.talralix.discoveryspace.ApplicationDialog;
import ca.talralix.discoveryspace.ApplicationProject;
import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.discoveryspace.DISCOVERYspace;
import ca.talralix.discoveryspace.gui.KDOMTable;
import ca.talralix.discoveryspace.sage.kdom.DatabaseLibrary;
import ca.talralix.discoveryspace.sage.kdom.ExpressionComparison;
import ca.talralix.discoveryspace.sage.kdom.GEOLibrary;
import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.discoveryspace.sage.kdom.LibraryComparison;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalConstants;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.IllegalBiologicalRequestException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DefineGEOLibraryWidget extends JPanel
{
    private static final Logger logger = Logger.getLogger(DefineGEOLibraryWidget.class.getName());

    /**
     * Created in init as a KDOMTable over _set_libraries, so the constructor may only add columns
     * after init has run.
     */
    private JTable jTable__db;
    
    /**
     * Rows of GEOLibrary objects shown in the table; filled by the cache loader thread and by
     * refresh threads, and indexed directly by table row in the Add action.
     */
    private BiologicalDataSet _set_libraries = new BiologicalDataSet(GEOLibrary.class, false);
    /**
     *  Database defined SAGE libraries.
     */
    private BiologicalDataSet _sage_defined = SAGE.LIBRARIES;
     
    /**
     * Starts as "0/0"; updateLibraryCountLabel later replaces it with the set size alone.
     */
    private JLabel jLabel__count = new JLabel("<html><table><tr><td nowrap><font size=-2>0/0 available libraries.</font></td></tr></table></html>");
    /**
     * Enabled state follows the table selection through the listener added in init, so it only
     * changes after the first selection event.
     */
    private JButton jButton__add = new JButton("Add");
    
    private JPanel jPanel__top__list;
    private JScrollPane jScrollPane__table__db;
    private JButton jButton__refresh;
    
    /**
     * Resolved once, when the class is first loaded, through the plugin class loader rather than
     * this class's own loader.
     */
    private static ImageIcon ICON_GEO_BANNER = (ImageIcon) ApplicationResources.getImage(
        DISCOVERYspace.getApplicationPluginManager().getPluginClassLoader().getResource("icons/geo_banner.gif").toString()
    );
    
    public DefineGEOLibraryWidget()
    {
        // Must run first: it creates jTable__db and jButton__refresh, which the code below and
        // refreshLibraries use.
        init();            
        
        jTable__db.addColumn(GEOLibrary.TARGET.createColumn());
        jTable__db.addColumn(Library.FIELD_PROTOCOL.createColumn());
        jTable__db.addColumn(Library.LINK_TAXONOMY.createColumn(GEOLibrary.class));
        
        // Model column 0 with width 30; refreshLibraries stores Boolean.TRUE in column 0 for each
        // library it newly finds, so this column shows which rows are new.
        TableColumn newColumn = new TableColumn(0, 30);
        newColumn.setHeaderValue("New");
        newColumn.setIdentifier("New");
        jTable__db.addColumn(newColumn);
        
        
        //  Because JTable adds all new columns to end - we move
        //  this one to beginning.
        int colIdx = newColumn.getModelIndex();
        if (colIdx != 0)
            jTable__db.moveColumn(colIdx, 0);
        
        // One shared check box is reused for every cell, set per call; only Boolean.TRUE renders
        // checked, and null, the blank entry or any other value renders unchecked.
        newColumn.setCellRenderer(new TableCellRenderer() {
            private JCheckBox jCheckBox = new JCheckBox();
            public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected, 
                boolean hasFocus, int row, int column)
            {
                if ((value == null) || (value == BiologicalData.BLANK_ENTRY))
                {
                    jCheckBox.setSelected(false);
                    return (jCheckBox);
                }
                else if (value.equals(Boolean.TRUE))
                {
                    jCheckBox.setSelected(true);
                    return (jCheckBox);
                }
                else
                {
                    jCheckBox.setSelected(false);
                    return (jCheckBox);
                }
            }
        });
            
        //  Load local cache of GEO information.
        ApplicationDialog dialog = new ApplicationDialog(
            "Loading cached libraries ...", true
        );
            
        try
        {
            // The cache is kept per project, as geoCache.xml in the project's directory.
            ApplicationProject project = (ApplicationProject) ApplicationResources.get("APPLICATION_PROJECT");
            File file = new File(((File) project.get("directory")).getCanonicalPath() + 
                System.getProperty("file.separator") + "geoCache.xml"
            );
            
            URL url = null;
            // With no local cache, the bundled default is copied into the project directory so
            // that this and later sessions, and refreshes, work from one local file.
            if (! file.exists())
            {
                //  Fall back to the bundled default cache.
                url = getClass().getClassLoader().getResource(
                    "geoCache.default.xml"
                );

                if (url != null)
                {
                    //  Copy data.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                    BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                    
                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        // Each line is rewritten with a "\n" ending, whatever the platform's line
                        // separator.
                        writer.write(line); writer.write("\n");
                    }
                    reader.close(); writer.close();
                    
                    //  Read from the local copy.
                    url = file.toURL();
                }
            }
            else
                url = file.toURL();
            
            
            
            // url is null only when neither the local cache nor the bundled default exists.
            if (url == null)
            {
                String msg = "The GEO Plugin needs to acquire online information\n" + 
                             "about available public libraries. This procedure\n" +
                             "will take some time. However, this is only required\n" + 
                             "once. Future sessions will use a locally stored\n" + 
                             "cache. The Refresh button on the widget toolbar\n" + 
                             "will allow you to check the GEO web site periodically\n" +
                             "for new libraries.\n\n" + 
                             "Do you wish to begin the procedure now?";
                             
                int result = JOptionPane.showConfirmDialog(
                    DISCOVERYspace.getApplicationFrame(),
                    msg, 
                    "First Time Loading",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.PLAIN_MESSAGE
                );
                
                // refreshLibraries does its work on its own thread, so the constructor returns at
                // once and the loading dialog is never shown on this path.
                if (result == JOptionPane.YES_OPTION)
                    refreshLibraries();
                    
                
                return;
            }
            
            // Opened here, before the loader thread starts, so a failure to open is caught below
            // and reported as a warning.
            final InputStream inputStream = url.openStream();

            final JProgressBar jProgressBar = new JProgressBar();
            jProgressBar.setIndeterminate(true);
            dialog.getContentPane().add(jProgressBar);
            dialog.pack(); dialog.center();
        
            // Parsing runs on a separate thread, started once the dialog is open, and that thread
            // disposes the dialog when loading finishes or fails. Started any earlier, a quick parse
            // could dispose the dialog before show, which would then block for good.
            final Thread loader = new Thread() {
                public void run()
                {
                    try
                    {
                        // Parses the XML and builds a data set from its root element, then merges
                        // it into the table's set in one addAll.
                        Document document = BiologicalConstants.inputXMLFromFile(inputStream);
                        BiologicalDataSet set = new BiologicalDataSet(document.getDocumentElement());
                        
                        _set_libraries.addAll(set);
                        
                        updateLibraryCountLabel();
                        dialog.dispose();
                        
                        jTable__db.repaint();
                    } // end try
                    catch (IOException ex)
                    {
                        // A parse failure still disposes the dialog, so the constructor's show
                        // call returns.
                        dialog.dispose();
                        ApplicationResources.reportError(ex);
                    }
                }
            };
            dialog.addWindowListener(new WindowAdapter() {
                public void windowOpened(WindowEvent e)
                {
                    loader.start();
                }
            });
            
            dialog.show();
        }
        catch (IOException ex)
        {
            ApplicationResources.reportWarning(ex);
            dialog.dispose();
        }
    }
    
    /**
     * Only the setup runs under the lock, since the fetch happens on a new thread; each call
     * registers one more listener that updates the count label on every insert into
     * _set_libraries.
     */
    private synchronized void refreshLibraries()
    {
        // Kept disabled until the finally block of the worker thread re-enables it, so a second
        // refresh cannot start from the button meanwhile.
        jButton__refresh.setEnabled(false);
                            
        _set_libraries.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e)
            {
                if (e.getType() == TableModelEvent.INSERT)
                    updateLibraryCountLabel();
            }
        });                
        
        new Thread() {
            public void run()
            {
                try
                {
                    //  To avoid duplications, keep a quick hash of the geo reference
                    //  IDs.
                    HashSet set = new HashSet();
                    Iterator iter = _set_libraries.iterator();
                    while (iter.hasNext())
                        set.add(((BiologicalData) iter.next()).getProperty(Library.FIELD_IDENTIFIER));
                    
                    //  Explore GEO site for updated libraries.

                    final BiologicalDataSet webLibraries = new BiologicalDataSet(GEOLibrary.class, false);

                    // Fills webLibraries with every library the GEO source reports; the existing
                    // set is not touched until the filtered copy below.
                    BiologicalBrain.getNervousSystem(GEOLibrary.class).populateSet(
                        webLibraries, GEOLibrary.class, null, false, false
                    );

                    //  Copy into local set.
                    Iterator iter1 = webLibraries.iterator();
                    while (iter1.hasNext())
                    {
                        BiologicalData data = (BiologicalData) iter1.next();
                        
                        //  Look for duplicates.
                        if (set.contains(data.getProperty(Library.FIELD_IDENTIFIER)))
                            continue;
                        
                        //  Force querying of properties
                        data.getProperty(GEOLibrary.TARGET);
                        data.link(Library.LINK_TAXONOMY);
                            
                        _set_libraries.add(data);
                        
                        // The row is looked up after add; for example with 10 rows already present
                        // the new library lands at index 10 and setValueAt(TRUE, 10, 0) checks its
                        // "New" box.
                        int row = _set_libraries.indexOf(data);
                        _set_libraries.setValueAt(Boolean.TRUE, row, 0);

                        //  Track those already added to avoid duplications.
                        set.add(data.getProperty(Library.FIELD_IDENTIFIER));
                    }

                    //  Update local geo cache.
                    ApplicationProject project = (ApplicationProject) ApplicationResources.get("APPLICATION_PROJECT");
                    // The same geoCache.xml the constructor reads, so the next session starts from
                    // the refreshed list.
                    File file = new File(((File) project.get("directory")).getCanonicalPath() + 
                        File.separatorChar + "geoCache.xml"
                    );
                
                    //  Generate XML structures.
                    Document doc = null;
                    try
                    {
                        // Parser configuration errors are rethrown as IOException so the single
                        // catch below reports them.
                        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                    }
                    catch (Exception ex)
                    {
                        throw new IOException(ex.getMessage());
                    }

                    // The whole set is exported, old and new rows alike, with these four link
                    // definitions, and the cache file is overwritten rather than appended to.
                    Element setXML = _set_libraries.exportXML(
                        doc, new BiologicalLinkDefinition[] {
                            ExpressionComparison.LINK_TAG,
                            LibraryComparison.LINK_LIBRARY,
                            Library.LINK_TAG,
                            Library.LINK_TAXONOMY
                        }
                    );

                    doc.appendChild(setXML);

                    BiologicalConstants.outputXMLToFile(file, doc);
                } // end try
                catch (Exception ex)
                {
                    ApplicationResources.reportError(ex);
                }
                finally
                {
                    // Runs on success and on any failure, so the refresh button is never left
                    // disabled.
                    jButton__refresh.setEnabled(true);
                }
            }
        }.start();
    }

    /**
     * Layout: toolbar in NORTH; in CENTER a titled panel with the banner on top, the table in the
     * middle and the count label with the Add button at the bottom.
     */
    private void init()
    {
        setLayout(new BorderLayout());
        
        JPanel jPanel__top = new JPanel(new BorderLayout());
        jPanel__top.setBorder(new TitledBorder("GEO Libraries"));
        
        JPanel jPanel__top__buttons = new JPanel();
        BoxLayout bl = new BoxLayout(jPanel__top__buttons, BoxLayout.X_AXIS);
        jPanel__top__buttons.setLayout(bl);
        jPanel__top__buttons.setBorder(new EmptyBorder(2, 2, 2, 2));
        
        JPanel jPanel__top__add = new JPanel();
        BoxLayout bl2 = new BoxLayout(jPanel__top__add, BoxLayout.X_AXIS);
        jPanel__top__add.setLayout(bl2);
        
        jButton__add.setActionCommand("ADD_LIBRARY");
        jButton__add.addActionListener(actionListener);
        
        jPanel__top__add.add(jLabel__count);
        jPanel__top__add.add(Box.createHorizontalGlue());
        jPanel__top__add.add(jButton__add);
        jPanel__top.add(jPanel__top__add, BorderLayout.SOUTH);
        
        jPanel__top__list = new JPanel(new GridLayout(1, 1));      
        
        jTable__db = new KDOMTable(_set_libraries, 0);        
        jTable__db.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e)
            {
                jButton__add.setEnabled(jTable__db.getSelectedRowCount() != 0);
            }
        });
        // Keeps the table's preferred width but asks for a 50-pixel-high viewport.
        jTable__db.setPreferredScrollableViewportSize(
            new Dimension((int) jTable__db.getPreferredScrollableViewportSize().getWidth(), 50)
        );
        
        jScrollPane__table__db = new JScrollPane(jTable__db);
        jPanel__top__list.add(jScrollPane__table__db);
        
        jPanel__top.add(jPanel__top__list, BorderLayout.CENTER);
        
        add(jPanel__top);            
        
        //  Create a visual toolbar for some options
        ImageIcon icon = (ImageIcon) ApplicationResources.get(
            "ICON_GENERAL_REDO16"
        );
        
        JToolBar jToolBar = new JToolBar(JToolBar.HORIZONTAL);
        // The size getters are overridden so the toolbar button always reports 22 by 22, whatever
        // its icon or the layout request.
        jButton__refresh = new JButton(icon) {
            public Dimension getSize() {
                return (new Dimension(22,22));
            } // end getSize()
            
            public Dimension getMinimumSize() {
                return (getSize());
            } // end getMinimumSize()
            
            public Dimension getMaximumSize() {
                return (getSize());
            } // end getMaximumSize()
            
            public int getWidth() {
                return ((int) getSize().getWidth());
            } // end getWidth()
            
            public int getHeight() {
                return ((int) getSize().getHeight());
            } // end getHeight()
        };
        
        jButton__refresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // Disabled here as well as in refreshLibraries, so the button greys out before any
                // setup work.
                jButton__refresh.setEnabled(false);
                refreshLibraries();
            } // end actionPerformed()
        });
            
        jButton__refresh.setToolTipText("Check for new SAGE libraries.");

        jToolBar.add(jButton__refresh);

        add(jToolBar, BorderLayout.NORTH);
        
        JLabel jLabel = new JLabel(ICON_GEO_BANNER);
        jLabel.setBackground(Color.WHITE);
        // JLabel is not opaque by default, so this makes it opaque and lets the white background
        // show around the banner.
        jLabel.setOpaque(!jLabel.isOpaque());
        jPanel__top.add(jLabel, BorderLayout.NORTH);
    }
    
    /**
     * Called from the cache loader thread and from the insert listener registered by
     * refreshLibraries; the text shows the set size only.
     */
    private void updateLibraryCountLabel()
    {
        jLabel__count.setText(
            "<html><table><tr><td nowrap><font size=-2>" +
            _set_libraries.size() + " available libraries.</font></td></tr></table></html>"
        );
        
        jLabel__count.repaint();                
    }


    private ActionListener actionListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            String cmd = e.getActionCommand();
            if (cmd.equals("ADD_LIBRARY"))
            {
                BiologicalDataSet selected_libraries = new BiologicalDataSet(Library.class, false);
                
                //  Obtain the selected rows, and get the appropriate objects.
                int[] selected_rows = jTable__db.getSelectedRows();
                for (int i=0;i<selected_rows.length;i++)
                    selected_libraries.add(
                        _set_libraries.get(selected_rows[i])
                    );
                
                // With no rows selected the options dialog is not shown at all.
                if (selected_libraries.size() == 0)
                    return;
                
                
                //  Display the options dialog.
                final WebLibraryOptionsPanel lop = 
                    new WebLibraryOptionsPanel(selected_libraries);
                // The options panel supplies the singleton choice read below; anything other than
                // OK leaves everything unchanged.
                final int result = ApplicationDialog.instance(
                    "Library Options", lop, ApplicationDialog.BUTTONS_OK_CANCEL
                );
                if (result == JOptionPane.OK_OPTION)
                {
                    // One value for the whole selection, stored on every clone.
                    final Boolean ignore_singletons = new Boolean(lop.jCheckBox__singletons.isSelected());
                    final ArrayList result_libraries = new ArrayList();

                    //  Clone the selected GEO libraries with their taxonomy links
                    //  and add them to the local SAGE library container (defined).
                    Constructor con = null;
                    try
                    {
                        // The taxonomy link class is built through reflection from a (definition,
                        // source, target) constructor; if it lacks one the action fails with
                        // request code 5 before any library is cloned.
                        con = Library.LINK_TAXONOMY.getLinkClass().getConstructor(
                            new Class[] { BiologicalLinkDefinition.class, BiologicalData.class, BiologicalData.class }
                        );
                    }
                    catch (NoSuchMethodException ex)
                    {
                        throw new IllegalBiologicalRequestException(5, ex);
                    }
                    
                    //  Process each selected library.
                    Iterator iter = selected_libraries.iterator();
                    while (iter.hasNext())
                    {
                        final GEOLibrary library = (GEOLibrary) iter.next();

                        // The table keeps the original; only the clone becomes a defined library.
                        final GEOLibrary defined = (GEOLibrary) library.clone();
                        defined.setProperty(Library.FIELD_SINGLETONS_MASKED, ignore_singletons);

                        // Each taxonomy linked to the original gets a new link to the clone
                        // through the reflected constructor; the created link object itself is not
                        // kept here.
                        Iterator iter2 = library.getInteractionData(
                            DatabaseLibrary.LINK_TAXONOMY
                        );
                        
                        while (iter2.hasNext())
                        {
                            final BiologicalData taxonomy = 
                                (BiologicalData) iter2.next();
                                
                            try
                            {
                                con.newInstance(
                                    new Object[] {
                                        DatabaseLibrary.LINK_TAXONOMY,
                                        defined,
                                        taxonomy
                                    }
                                );
                            }
                            catch (Exception ex)
                            {
                                throw new IllegalBiologicalRequestException(5, ex);
                            }
                        }

                        // Called only after every taxonomy link has been copied onto the clone.
                        defined.markLinkAsComplete(GEOLibrary.LINK_TAXONOMY);
                        
                        try
                        {
                            // A library that engage reports as a duplicate is skipped and is not
                            // added to the defined libraries. A listed library read from the cache
                            // holds its key (the XML import engages it) until its clone is defined.
                            if (!_sage_defined.contains(library)) library.disengage();
                            defined.engage();
                        } // end try
                        catch (BiologicalDuplicateException ex)
                        {
                            //  Ignore.
                            continue;
                        }
                        // Loading the tags of a masked library counts its total anew (GEO.loadGEOLibrary).
                        if (ignore_singletons.booleanValue()) defined.link(Library.LINK_TAG);
                        
                        // Only clones that engaged without a duplicate report reach the result
                        // list.
                        result_libraries.add(defined);
                    }
                    
                    // Added in one call after the loop; an exception thrown in the loop skips
                    // this, leaving _sage_defined unchanged.
                    _sage_defined.addAll(result_libraries);
                }
            }
        }
    };

}
