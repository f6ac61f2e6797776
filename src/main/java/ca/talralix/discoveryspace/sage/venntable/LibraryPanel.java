/*
 * Builds a two-tab Swing panel for choosing how each library in a list, plus an optional group of
 * auxiliary tags, takes part in set operations. The Libraries tab shows a LibraryTableModel whose
 * first column holds one of four options, edited through a strip of radio buttons. Clicking a
 * quarter of that column's header sets every row to the matching option; other header clicks sort
 * or toggle column selection. The Auxiliary Tags tab holds ten-letter A/C/G/T tags that can be
 * typed in, loaded from a file or saved, and while it holds tags a one-row table above the
 * libraries gives them their own option. Cut-off spinner changes, and tag changes while that
 * option is not IGNORE, make the library model fire a data-changed event; libraries can be dropped
 * in and selected rows dragged out.
 */
package ca.talralix.discoveryspace.sage.venntable;

import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.discoveryspace.PluginManager;
import ca.talralix.discoveryspace.gui.KDOMTable;
import ca.talralix.discoveryspace.sage.SAGE;
import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.discoveryspace.sage.kdom.LibraryComparison;
import ca.talralix.discoveryspace.sage.kdom.ShortTag;
import ca.talralix.discoveryspace.sage.kdom.Tag;
import ca.talralix.gui.TableSelection;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDragAndDrop;
import ca.talralix.util.CustomCursor;
import ca.talralix.util.ExceptionViewer;
import ca.talralix.util.FileChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.EventObject;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Panel whose accessors (getLibraryTableModel, getAuxModel, getAuxTagsModel, getTagCountCutoff)
 * expose what the user edits; the tables and spinner are field initialisers, so the accessors work
 * as soon as construction ends.
 */
class LibraryPanel extends JPanel
{
    /**
     * The four per-row options are plain strings used as labels and tooltips, but
     * RadioButtonsPanel matches them by identity, so cell values must be these very objects and
     * not merely equal strings.
     */
    public static final Object IGNORE       = "Ignore";
    public static final Object INCLUDE      = "Include (OR)";
    public static final Object COMMON       = "Common (AND)";
    public static final Object EXCLUDE      = "Exclude (NOT)";

    /**
     * Order matters: it fixes the radio button order, the header icon order in createLibraryPanel,
     * and which quarter of the selection header maps to which option in getOptionAtPoint.
     */
    private static final Object[] SELECTION_OPTIONS = {
        IGNORE,INCLUDE,COMMON,EXCLUDE
    };
    
    /**
     * _jTableLibs is the main library table; _auxRow is a one-row table carrying the auxiliary
     * tags' own option, shown only while the tag table has rows.
     */
    private final JTable _jTableLibs  = new JTable();
    private final JTable _auxRow   = new JTable();
    /**
     * Holds the auxiliary tags as Tag rows; createLibraryPanel listens to its model to show or
     * hide the auxiliary row.
     */
    private final KDOMTable _auxTagsTable = new KDOMTable(new BiologicalDataSet(Tag.class));
    /**
     * Tag count cut-off read through getTagCountCutoff; its model and change handling are set up
     * in createLibraryToolBar.
     */
    private final JSpinner _jSpinnerTagCountCutoff = new JSpinner();

    /**
     * Used with matches(), so the whole input must be exactly ten letters from A, C, G and T in
     * either case: "acgtacgtac" passes, while nine or eleven letters, or any other character,
     * fail.
     */
    private static final Pattern SEQ_PATTERN = Pattern.compile("^[ACGTacgt]{10}");
    /**
     * Kinds of dragged data the panel accepts: a single library or comparison, or a data set of
     * either; DropTarget.drop handles each kind.
     */
    private static final BiologicalDragAndDrop.BiologicalDropClass[] DROP_CLASSES =
        new BiologicalDragAndDrop.BiologicalDropClass[] {
            new BiologicalDragAndDrop.BiologicalDataDropClass(Library.class),
            new BiologicalDragAndDrop.BiologicalDataDropClass(LibraryComparison.class),
            new BiologicalDragAndDrop.BiologicalDataSetDropClass(Library.class),
            new BiologicalDragAndDrop.BiologicalDataSetDropClass(LibraryComparison.class)
        };
    
    /**
     * The model must be installed before createLibraryPanel runs, because that method reads
     * columns 0 and 3 from it.
     */
    public LibraryPanel(Iterator libraries)
    {
        _jTableLibs.setModel(new LibraryTableModel(libraries,INCLUDE));
        _jTableLibs.setColumnSelectionAllowed(false);
        _jTableLibs.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        JTabbedPane jTabbedPane = new JTabbedPane();
        jTabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);        
        jTabbedPane.addTab("Libraries", null, createLibraryPanel(), "Library Set Operations");
        jTabbedPane.addTab("Auxiliary Tags", null, createAuxiliaryTagsPanel(), "Manipulate the set of Auxiliary Tags");
        
        setLayout(new BorderLayout());
        add(jTabbedPane,BorderLayout.CENTER);
    }

    protected LibraryTableModel getLibraryTableModel() {
        return (LibraryTableModel) _jTableLibs.getModel();
    }
    
    protected TableModel getAuxModel() {
        return _auxRow.getModel();
    }
    
    protected BiologicalDataSet getAuxTagsModel() {
        return (BiologicalDataSet) _auxTagsTable.getModel();
    }
    
    /**
     * The spinner model holds a Number, starting at 1 and ranging from 0 to 9999, so the cast
     * holds and intValue gives the cut-off directly.
     */
    protected int getTagCountCutoff() {
        return ((Number) _jSpinnerTagCountCutoff.getValue()).intValue();
    }

    /**
     * Maps a point in the selection column header to an option by cutting the header width into
     * equal slices, one per option. With x=0 and width 100, delta is 25; a point at x=60 passes
     * dividers 25 and 50 and stops at 75, giving the third option, COMMON. Points outside the
     * rectangle give null, and so do the rightmost pixels left over when the width is not a
     * multiple of four: width 102 leaves x=100 and x=101.
     */
    private static Object getOptionAtPoint(Rectangle boundary, Point point) {
    	if (!boundary.contains(point))
    		return null;
        int delta = boundary.width / SELECTION_OPTIONS.length, divider = boundary.x;

        for (int i = 0; i < SELECTION_OPTIONS.length; i++) {
            divider += delta;
            if (point.x < divider)
                return SELECTION_OPTIONS[i];
        }
        return null;
    }

    private JPanel createLibraryPanel()
    {
        // Same order as SELECTION_OPTIONS, so each header icon stands for the option of the
        // matching radio button.
        Icon[] SELECTION_ICONS = {
                ApplicationResources.getImage("toolbarButtonGraphics/text/Italic16.gif"),
                ApplicationResources.getImage("icons/sets/union.gif"),
                ApplicationResources.getImage("icons/sets/intersection.gif"),
                ApplicationResources.getImage("icons/sets/difference.gif")
        };
        
        // Tooltips are on for this instance, which serves as the renderer; createEditor builds its
        // own separate panel.
        RadioButtonsPanel radioButtons = new RadioButtonsPanel(SELECTION_OPTIONS,true);

        // Model column 0 holds each row's option; it gets the icon header, the radio renderer and
        // editor, and a fixed width sized to fit.
        TableColumn selCol = _jTableLibs.getColumnModel().getColumn(0);
        selCol.setHeaderRenderer(new HeaderIcons(SELECTION_ICONS));
        selCol.setCellRenderer(radioButtons.createRenderer());
        selCol.setCellEditor(radioButtons.createEditor());
        selCol.sizeWidthToFit();        
        selCol.setResizable(false);

        // JTable.getColumn looks columns up by identifier, which defaults to the header value, so
        // the name of model column 3 is fetched first to widen that column to 300.
        String desColName = _jTableLibs.getModel().getColumnName(3);
        _jTableLibs.getColumn(desColName).setPreferredWidth(300);

        // The replacement header shares the table's column model, so column widths stay in step
        // with the table body.
        TableColumnModel cm = _jTableLibs.getTableHeader().getColumnModel();
        final JTableHeader colHeader = new JTableHeader(cm) {
            // The tooltip names the option a click would apply; getHeaderRect(0) confines it to
            // the selection column, and null elsewhere means no tooltip.
            public String getToolTipText(MouseEvent e) {
                Object option = LibraryPanel.getOptionAtPoint(getHeaderRect(0), e.getPoint());

                return option == null ? null : new StringBuffer().append("<html> Set all to <b>").append(option).append("</b> ").toString();
            }
        };

        colHeader.addMouseListener( new MouseAdapter() {
            // On column 0 every row is set to the option under the pointer and the row selection
            // is cleared; a control-click on another column toggles that column's selection; a
            // plain click on another column asks the model to sort by it.
            public void mouseClicked(MouseEvent e) {
            	CustomCursor.setWaitCursorFor(500, colHeader);
                int col = colHeader.getColumnModel().getColumnIndexAtX(e.getX());

                if (col == 0) {
                    Object option = getOptionAtPoint(colHeader.getHeaderRect(col), e.getPoint());
                    ((LibraryTableModel)_jTableLibs.getModel()).setAllSelectionsTo(option);
                    TableSelection.deselectAll(_jTableLibs);
                }
                else if (e.isControlDown())
                    TableSelection.toggleColumnSelection(_jTableLibs, col);
                else
                    ((LibraryTableModel)_jTableLibs.getModel()).sortByCol(col);
            }
        });

        colHeader.setCursor(CustomCursor.getPredefinedCursor(6));
        // Reordering is off because this class treats index 0 as the selection column throughout
        // (getColumn(0), col == 0, getHeaderRect(0)).
        colHeader.setReorderingAllowed(false);
        _jTableLibs.setTableHeader(colHeader);
        
        // Hidden until the auxiliary tag table has rows; the tag-model listener below toggles it.
        _auxRow.setVisible(false);
        // One row, two columns: column 0 holds the auxiliary tags' option, starting at IGNORE, and
        // is the only editable cell; column 1 is a fixed label.
        _auxRow.setModel(new AbstractTableModel() {
            Object __selection = IGNORE;
                        
            public int getColumnCount() {return 2;}
            public int getRowCount() {return 1;}            
            public boolean isCellEditable(int row, int col) {return col == 0;}
                        
            public void setValueAt(Object value, int row, int col) {
                if (col != 0)
                    return;
                // Any value is stored as given; the radio editor supplies one of the
                // SELECTION_OPTIONS objects, or null if no button is selected.
                __selection = value;
                fireTableCellUpdated(row,col);
            }
            
            public Object getValueAt(int row, int col) {
                if (col == 0)
                    return __selection;
                else 
                    return "Auxiliary Tags";
            }
        });
        // Clears any selection at once so the single row never shows as selected.
        _auxRow.getSelectionModel().addListSelectionListener(
            new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    TableSelection.deselectAll(_auxRow);                    
                }            
        });
        
        // Same renderer and editor kind as the main table and the same width as its selection
        // column, so the auxiliary radio buttons line up with the library rows below.
        TableColumn col = _auxRow.getColumnModel().getColumn(0);
        col.setCellRenderer(radioButtons.createRenderer());
        col.setCellEditor(radioButtons.createEditor());
        col.setWidth(selCol.getWidth());
        col.setResizable(false);
        
        // Runs on every change to the auxiliary tag set: the row is shown only while tags exist
        // and the panel is laid out again. The library table is refreshed only when the auxiliary
        // option is not IGNORE.
        _auxTagsTable.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                _auxRow.setVisible(_auxTagsTable.getRowCount() > 0);
                doLayout();
                
                if (IGNORE.equals(_auxRow.getValueAt(0,0)))
                    return;
                getLibraryTableModel().fireTableDataChanged();
            }            
        });
        
        // The auxiliary row sits directly above the scrolled library table.
        Box centerBox = Box.createVerticalBox();
        centerBox.add(_auxRow);
        centerBox.add(new JScrollPane(_jTableLibs));
        
        JPanel jPanel = new JPanel(new BorderLayout());
        jPanel.add(createLibraryToolBar(), BorderLayout.NORTH);
        jPanel.add(centerBox,BorderLayout.CENTER);
        jPanel.add(new TableStatusbar(_jTableLibs,"Libraries"), BorderLayout.SOUTH);
        
        // One drop handler instance serves both the panel and the table; the table is also a drag
        // source for its selected libraries.
        DropTarget dropTarget = new DropTarget(); 
        BiologicalDragAndDrop.makeComponentDropTarget(jPanel, dropTarget);
        BiologicalDragAndDrop.makeComponentDropTarget(_jTableLibs, dropTarget);
        BiologicalDragAndDrop.makeComponentDraggable(_jTableLibs, new DragSource());
        
        return jPanel;
    }

    private JToolBar createLibraryToolBar() {
        // Sends the named command to the SAGE plugin, looked up through the plugin manager stored
        // in ApplicationResources; the tooltip labels the action as a new Venn table.
        JButton jButtonNew = new ToolbarButton("toolbarButtonGraphics/general/New16.gif");
    	jButtonNew.setToolTipText("New Venn Table");
    	jButtonNew.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			SAGE sage = (SAGE) ((PluginManager)ApplicationResources.get("APPLICATION_PLUGIN_MANAGER")).getPlugin("SAGE_PLUGIN");
    			sage.sendCommand("Multi-Library Set Manipulations");
    		}    		
    	});
    	
        JButton jButtonSelectAll = new ToolbarButton("toolbarButtonGraphics/text/AlignJustify16.gif");
        jButtonSelectAll.setToolTipText("Select All");
        jButtonSelectAll.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {        		
        		TableSelection.selectAll(_jTableLibs);
        		// Focus returns to the table so the new selection is visible and keyboard actions
        		// apply to it.
        		_jTableLibs.grabFocus();
        	}        	
        });
        
        JButton jButtonToggleSelection = new ToolbarButton("toolbarButtonGraphics/general/Refresh16.gif");
        jButtonToggleSelection.setToolTipText("Toggle Row Selection");
        jButtonToggleSelection.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {        		
        		TableSelection.toggleSelection(_jTableLibs);
        		_jTableLibs.grabFocus();
        	}        	
        });

        // Starts at 1 and allows 0 to 9999 in steps of 1; capping the maximum size at the
        // preferred size keeps the toolbar from stretching the spinner.
        _jSpinnerTagCountCutoff.setModel(new SpinnerNumberModel(1,0,9999,1));
        _jSpinnerTagCountCutoff.setMaximumSize(_jSpinnerTagCountCutoff.getPreferredSize());
        ((JSpinner.DefaultEditor) _jSpinnerTagCountCutoff.getEditor()).getTextField().
                setToolTipText("<html><center>Tag Count Cut-off<br> affecting all set operations ");
        
        // Only the most recently started thread refreshes the table, so fast spinner changes are coalesced
        _jSpinnerTagCountCutoff.addChangeListener(new ChangeListener() {
        	// Name of the most recently started refresh thread; volatile so each sleeping thread
        	// sees the value written by newer threads.
        	volatile String winner;
            public void stateChanged(ChangeEvent e) {
            	// Each change starts a thread that records its default name, unique per thread,
            	// waits 500 ms and quits if a newer thread has overwritten winner. With changes at
            	// 0, 100 and 200 ms, only the third thread still matches when it wakes at 700 ms,
            	// so one refresh follows.
            	new Thread() {
            		public void run() {
            			winner = getName();
            			            			
            			try { sleep(500); } catch (InterruptedException x) {}
            			
            			if (!winner.equals(getName()))
            				return;
            			
        				// The table change is reported on the event thread, where Swing reads the model.
        				SwingUtilities.invokeLater(new Runnable() {
        					public void run() {
        						getLibraryTableModel().fireTableDataChanged();
        					}
        				});
        				// After scheduling the refresh, the spinner shows a wait cursor for about
        				// one second and then the default cursor again.
        				_jSpinnerTagCountCutoff.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        				try { sleep(1000); } catch (InterruptedException x) {}
        				_jSpinnerTagCountCutoff.setCursor(Cursor.getDefaultCursor());
            		}            		
            	}.start();
            }
        });
        
        JToolBar jToolBar = new JToolBar();
        jToolBar.setFloatable(false);
        jToolBar.addSeparator(new Dimension(5,10));
        jToolBar.add(jButtonNew);
        jToolBar.addSeparator();
        jToolBar.add(jButtonSelectAll);
        jToolBar.add(jButtonToggleSelection);
        jToolBar.addSeparator();
        jToolBar.add(_jSpinnerTagCountCutoff);
        jToolBar.add(new JLabel());
        
        return jToolBar;        
    }
    
    /**
     * Returns false without touching the set when the text is not exactly ten A/C/G/T letters;
     * otherwise it upper-cases the text, obtains a ShortTag through BiologicalData.instance and
     * returns whatever the set's add reports.
     */
    private boolean addAuxTag(String seq) {
    	if (!SEQ_PATTERN.matcher(seq).matches())
    		return false;
    	Tag tag = (Tag) BiologicalData.instance(ShortTag.class, seq.toUpperCase());    	
    	return ((BiologicalDataSet) _auxTagsTable.getModel()).add(tag);
    }

    private JPanel createAuxiliaryTagsPanel() 
    {
        // Each entered sequence goes through addAuxTag and its result is ignored, so text that
        // fails the pattern is dropped without notice.
        TagInputField addTagBox = new TagInputField();
        addTagBox.addListener(new TagInputField.TagEnteredListener() {
           public void tagEntered(String tagSequence) {               
               addAuxTag(tagSequence);
           }
        });
        JPanel center = new JPanel(new GridBagLayout());
        center.add(addTagBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 2, 0), 0, 0));
        center.add(new JScrollPane(_auxTagsTable), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        
        JPanel jPanel = new JPanel(new BorderLayout());
        jPanel.add(createAuxiliaryTagsToolBar(), BorderLayout.NORTH);
        jPanel.add(center,BorderLayout.CENTER);
        jPanel.add(new TableStatusbar(_auxTagsTable,"Tags"), BorderLayout.SOUTH);
        
        _auxTagsTable.addDropTarget(jPanel);
        _auxTagsTable.addDropTarget(_auxTagsTable);

        return jPanel;
    }
    
    private JToolBar createAuxiliaryTagsToolBar() {

        // All buttons are created first because the Open handler clicks Select All and Remove to
        // clear the list.
        JButton jButtonOpen = new ToolbarButton("toolbarButtonGraphics/general/Open16.gif");
        JButton jButtonSave = new ToolbarButton("toolbarButtonGraphics/general/Save16.gif");
        JButton jButtonSelectAll = new ToolbarButton("toolbarButtonGraphics/text/AlignJustify16.gif");
        JButton jButtonToggleSelection = new ToolbarButton("toolbarButtonGraphics/general/Refresh16.gif");
        JButton jButtonRemove = new ToolbarButton("toolbarButtonGraphics/general/Remove16.gif");

        jButtonOpen.setToolTipText("Load a set of tags");
        jButtonOpen.addActionListener(new ActionListener() {           
          public void actionPerformed(ActionEvent e) {
              // The accessory adds a tip and the append check box; reading starts only after the
              // dialog returns a file.
              FileChooser fc = new FileChooser();
              fc.setAccessory(createOpenOptions());
              fc.showOpenDialogs(LibraryPanel.this,false);
              File file = fc.getSelectedFile();
              if (file == null)
              	return;
              // Without append, existing tags are cleared by selecting every row and then removing
              // the selection; the order matters because Remove drops only selected rows.
              if (!__append.isSelected()) {
                  jButtonSelectAll.doClick();
                  jButtonRemove.doClick();
              }
              try {            
                  // Only the first token of each line is used, split on spaces, tabs, commas,
                  // semicolons, periods and colons; blank lines give no token and are skipped. A
                  // line "acgtacgtac,12" adds ACGTACGTAC, while a first token that fails the
                  // pattern is ignored by addAuxTag.
                  BufferedReader in = new BufferedReader(new FileReader(file));
                  String line;
                  while ((line = in.readLine()) != null) {
                      StringTokenizer tokenizer = new StringTokenizer(line, " \t,;.:");
                      if (tokenizer.hasMoreTokens())
                          addAuxTag(tokenizer.nextToken());
                  }
              }
              catch (Exception x) {
                  // Any failure, including an unreadable file, is shown in an error dialog; tags
                  // read before the failure stay in the set.
                  ExceptionViewer.showErrorDialog(x);
              }
          }

        // Field of the listener object, so its checked state carries over between opens; it starts
        // checked.
        private final JCheckBox __append = new JCheckBox("Append to current list", true);
        
          private Box createOpenOptions() {                  	
                	// The tip states the first-column rule that the read loop applies.
                	JLabel tip = new JLabel("<html> <b>TIP:</b>           <br>Only the <b>first column</b> <br>" +
                			"of the file is read and      <br>other columns, if any,       <br>will be ignored.             <br>");
                	Box box = Box.createVerticalBox();
                	box.setBorder(BorderFactory.createTitledBorder("Open Options"));
                	box.add(tip);
                	box.add(__append);
                	return box;
                }
                    
        });
        jButtonSave.setToolTipText("Save tags");
        jButtonSave.addActionListener(new ActionListener() {	
        	public void actionPerformed(ActionEvent e) {
        		// The whole tag set is written, whatever rows are selected, in the named export
        		// format; a null file ends the action with nothing written.
        		BiologicalDataSet tags = (BiologicalDataSet) _auxTagsTable.getModel();
        		String formatName = "Simple Tag Format";
        		String extension = "txt";
        		File file = FileChooser.getFileForSaving(LibraryPanel.this, extension, formatName);        
        		if (file == null)
        			return; 
        		
    			try {
				 	   tags.exportDataSet(new BufferedOutputStream(
				 									new FileOutputStream(file)),
				 									formatName);
    			} catch (Exception x) {
    				ExceptionViewer.showErrorDialog(x, LibraryPanel.this);
    			}    			
        	}        	  
        });
       
        jButtonSelectAll.setToolTipText("Select All");
        jButtonSelectAll.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {        		
        		TableSelection.selectAll(_auxTagsTable);
        		_auxTagsTable.grabFocus();
        	}        	
        });
        
        jButtonToggleSelection.setToolTipText("Toggle Selection");
        jButtonToggleSelection.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {        		
        		TableSelection.toggleSelection(_auxTagsTable);
        		_auxTagsTable.grabFocus();
        	}        	
        });

        jButtonRemove.setToolTipText("Remove Selected");
        jButtonRemove.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		BiologicalDataSet tableModel = (BiologicalDataSet) _auxTagsTable.getModel();
        		// The selection is read before removal so the first removed index can be used to
        		// reselect a nearby row.
        		int[] selectedRows = _auxTagsTable.getSelectedRows();
        		tableModel.removeAll(selectedRows);
        		_auxTagsTable.grabFocus();
        		if (selectedRows.length == 0)
        			return;
        		
        		// Reselects the row now at the first removed index, or the last row if that index
        		// is past the end. With five rows and rows 1 and 3 removed, three remain, max is 2
        		// and row 1 is selected; if every row was removed, max and row are -1 and nothing
        		// is selected.
        		int max = _auxTagsTable.getRowCount() - 1;
        		int row = Math.min(max, selectedRows[0]);
        		if (row >= 0)
        			TableSelection.setRowSelection(_auxTagsTable, row, true);        		
        	}            	
        });
        
        JToolBar jToolBar = new JToolBar();
        jToolBar.setFloatable(false);
        jToolBar.addSeparator(new Dimension(5,10));
        jToolBar.add(jButtonOpen);
        jToolBar.add(jButtonSave);
        jToolBar.addSeparator();
        jToolBar.add(jButtonSelectAll);
        jToolBar.add(jButtonToggleSelection);
        jToolBar.addSeparator();
        jToolBar.add(jButtonRemove);
        
        return jToolBar;        
    }

    /**
     * Horizontal strip with one radio button per option in a ButtonGroup, used as cell renderer
     * and editor. The same panel is returned for every rendered cell, so its state is set just
     * before each paint.
     */
    private static class RadioButtonsPanel extends JPanel
    {
        private final JRadioButton[] __buttons;
        private final Object[] __options;
        private final boolean __showToolTips;
        
        public RadioButtonsPanel(Object[] options, boolean showToolTips) {
            __buttons = new JRadioButton[options.length];
            __options = options;
            __showToolTips = showToolTips;
            
            ButtonGroup group = new ButtonGroup();

            super.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            for (int i = 0; i < options.length; i++) {
                __buttons[i] = new JRadioButton();
                __buttons[i].setToolTipText(showToolTips ? options[i].toString() : null);
                super.add(__buttons[i]);
                group.add(__buttons[i]);
            }
        }

        /**
         * Matches by identity (==), so only the exact option objects select a button; any other
         * value leaves the earlier button selected.
         */
        public void setSelectedOption(Object option) {
            for (int i = 0; i < __options.length; i++)
                if (__options[i] == option)
                    __buttons[i].setSelected(true);
        }

        /**
         * Returns null when no button is selected.
         */
        public Object getSelectedOption() {
            for (int i = 0; i < __buttons.length; i++)
                if (__buttons[i].isSelected())
                    return __options[i];

            return null;
        }

        /**
         * Sum of the buttons' preferred widths; getMaximumSize uses it so a BoxLayout does not
         * widen the strip beyond its buttons.
         */
        public int getPreferredWidth() {
            int width = 0;
            for (int i = 0; i < __buttons.length; i++)
                width += __buttons[i].getPreferredSize().width;

            return width;
        }

        public Dimension getMaximumSize() {
            Dimension size = getPreferredSize();
            size.width = getPreferredWidth();

            return size;
        }

        /**
         * The null check matters because the JPanel constructor can set colours through the look
         * and feel before __buttons is assigned.
         */
        public void setForeground(Color c) {
            super.setForeground(c);

            if (__buttons == null)
                return;

            for (int i = 0; i < __buttons.length; i++)
                __buttons[i].setForeground(c);
        }

        public void setBackground(Color c) {
            super.setBackground(c);

            if (__buttons == null)
                return;

            for (int i = 0; i < __buttons.length; i++)
                __buttons[i].setBackground(c);
        }

        /**
         * Only the buttons are enabled or disabled; the panel's own enabled flag is left as it
         * was.
         */
        public void setEnabled(boolean b) {
            if (__buttons == null)
                return;

            for (int i = 0; i < __buttons.length; i++)
                __buttons[i].setEnabled(b);
        }

        public void addActionListener(ActionListener l) {
            for (int i = 0; i < __buttons.length; i++)
                __buttons[i].addActionListener(l);
        }

        /**
         * Finds the button under the pointer by horizontal span only, shifting x into the button's
         * coordinates with y fixed at 0. Returns null when tooltips are off or the pointer is
         * outside every button.
         */
        public String getToolTipText(MouseEvent e) {
            if (!__showToolTips)
                return null;

        	for (int i = 0; i < __buttons.length; i++)
                if (__buttons[i].contains(e.getX() - __buttons[i].getLocation().x, 0)) 
                    return __buttons[i].getToolTipText();

            return null;
        }

        /**
         * The editor lives on a new panel without tooltips, so the cell being edited never shares
         * buttons with the renderer panel that is repainted for every other cell.
         */
        public TableCellEditor createEditor() {
            return (new RadioButtonsPanel(__options,false)).new Editor();
        }

        public TableCellRenderer createRenderer() {
            return new Renderer();
        }

        /**
         * A null value renders nothing; otherwise the panel takes the table's colours and shows
         * the cell's option.
         */
        private class Renderer implements TableCellRenderer {
            public Component getTableCellRendererComponent(JTable table, Object value,
                                                           boolean isSelected, boolean hasFocus, int row, int column)
            {
                if (value == null)
                    return null;

                setForeground(table.getForeground());
                setBackground(table.getBackground());
                setSelectedOption(value);

                return RadioButtonsPanel.this;
            }
        }

        /**
         * Clicking any button fires editingStopped at once, so one click commits the option, which
         * getCellEditorValue then reads back from the buttons.
         */
        private class Editor implements TableCellEditor
        {
            private final EventListenerList ___listenerList = new EventListenerList();
            private final ChangeEvent ___changeEvent = new ChangeEvent(this);

            public Editor() {
                addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        fireEditingStopped();
                    }
                });
            }

            public Object getCellEditorValue() { return getSelectedOption();}
            public Component getTableCellEditorComponent(JTable table, Object value,
                                                         boolean isSelected, int row, int column) {
                setSelectedOption(value);

                return RadioButtonsPanel.this;
            }

            public void addCellEditorListener (CellEditorListener listener)    { ___listenerList.add    (CellEditorListener.class, listener); }
            public void removeCellEditorListener (CellEditorListener listener) { ___listenerList.remove (CellEditorListener.class, listener); }

            /**
             * EventListenerList stores entries as class and listener pairs, so each
             * CellEditorListener.class entry is followed by its listener.
             */
            protected void fireEditingStopped() {
                Object[] listeners = ___listenerList.getListenerList ();

                for (int i = 0; i < listeners.length; i++) {                	
                    if (listeners [i] == CellEditorListener.class) {
                        CellEditorListener listener = (CellEditorListener) listeners [i + 1];

                        listener.editingStopped(___changeEvent);
                    }
                }
            }

            protected void fireEditingCanceled() {
                Object[] listeners = ___listenerList.getListenerList ();

                for (int i = 0; i < listeners.length; i++) {
                    if (listeners [i] == CellEditorListener.class) {
                        CellEditorListener listener = (CellEditorListener) listeners [i + 1];
                        listener.editingCanceled(___changeEvent);
                    }
                }
            }

            public void cancelCellEditing() { fireEditingCanceled();}
            /**
             * Editing can always stop, and every event may start editing and select the cell.
             */
            public boolean stopCellEditing() { fireEditingStopped(); return true;}
            public boolean isCellEditable(EventObject event) { return true;}
            public boolean shouldSelectCell (EventObject event) { return true;}
        }
    }

    /**
     * Header renderer that ignores the header value and shows the option icons in a row, each
     * followed by a 5-pixel gap and 3 more pixels at the end, with the look and feel's header
     * border and colours. Click and tooltip handling divide the header width evenly and do not
     * depend on where the icons fall.
     */
    private static class HeaderIcons extends JPanel implements TableCellRenderer
    {
        public HeaderIcons(Icon[] icons) {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            for (int i = 0; i < icons.length; i++) {
                JLabel jLabel = new JLabel(icons[i]);
                add(jLabel);
                add(Box.createHorizontalStrut(5));
            }
            add(Box.createHorizontalStrut(3));
            
            setOpaque(true);            
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setForeground(UIManager.getColor("TableHeader.foreground"));
            setBackground(UIManager.getColor ("TableHeader.background"));
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            return this;
        }
    }  
         
    /**
     * Accepts copy or move drops of libraries, comparisons or sets of either; only drop does work,
     * and the drag feedback methods are empty.
     */
    private class DropTarget implements BiologicalDragAndDrop.BiologicalDropTarget
    {    
        public BiologicalDragAndDrop.BiologicalDropClass[] getValidDropClasses() {
            return DROP_CLASSES;
        }

        public int getValidDropActions() {
            return DnDConstants.ACTION_COPY_OR_MOVE;
        }

        public void signalDropAvailable(BiologicalDragAndDrop.BiologicalDropClass transferable_class)
        {}

        public void signalDropUnavailable() {}
        public void dragEnter(DropTargetDragEvent e) {}
        public void dragOver(DropTargetDragEvent e) {}
        public void dropActionChanged(DropTargetDragEvent e) {}
        public void dragExit(DropTargetEvent e) {}
        /**
         * Checks flavours in a fixed order: a data set first, then a single library, then a
         * comparison. A data set whose data class is not a Library type is taken and ignored. I/O
         * and flavour errors are only printed to standard error.
         */
        public void drop(DropTargetDropEvent e)
        {
            try {
                DataFlavor flavor = BiologicalDragAndDrop.getDataFlavor(BiologicalDataSet.class);
                if (e.getTransferable().isDataFlavorSupported(flavor)) {
                    BiologicalDataSet set = (BiologicalDataSet) e.getTransferable().getTransferData(flavor);

                    if (Library.class.isAssignableFrom(set.getDataClass()))
                        getLibraryTableModel().addLibraries(set,true);

                    return;
                }

                flavor = BiologicalDragAndDrop.getDataFlavor(Library.class);
                if (e.getTransferable().isDataFlavorSupported(flavor)) {
                    Library library = (Library) e.getTransferable().getTransferData(flavor);
                    getLibraryTableModel().addLibrary(library,true);
                    return;
                }

                flavor = BiologicalDragAndDrop.getDataFlavor(LibraryComparison.class);
                if (!e.getTransferable().isDataFlavorSupported(flavor))
                    return;

                LibraryComparison lc = (LibraryComparison) e.getTransferable().getTransferData(flavor);
                getLibraryTableModel().addLibraries(lc,true);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            catch (UnsupportedFlavorException ex) {
                ex.printStackTrace();
            }
        }
    }    

    /**
     * Drag source for the library table, offering copy or move of the selected libraries; its
     * feedback methods are empty.
     */
    private class DragSource implements BiologicalDragAndDrop.BiologicalDragSource
    {
        public void dragEnter(DragSourceDragEvent dsde) {}
        public void dragOver(DragSourceDragEvent dsde) {}
        public void dropActionChanged(DragSourceDragEvent dsde) {}
        public void dragExit(DragSourceEvent dse) {}
        public void dragDropEnd(DragSourceDropEvent dsde) {}

        public int getValidDragActions() {
            return DnDConstants.ACTION_COPY_OR_MOVE;
        }

        /**
         * Selected row indices index straight into getLibraries(), so the model's array must
         * follow the table's row order; libraries are added in selection order.
         */
        public BiologicalDragAndDrop.BiologicalTransferable getTransferObject(DragGestureEvent e)
        {
            BiologicalDataSet set = new BiologicalDataSet(Library.class,false);
            int[] selectedRows = _jTableLibs.getSelectedRows();
            Library[] libs = ((LibraryTableModel)_jTableLibs.getModel()).getLibraries();
            for (int i = 0; i < selectedRows.length; i++)
                set.add(libs[selectedRows[i]]);
            return new BiologicalDragAndDrop.BiologicalTransferable(set);
        }
    } 

}
