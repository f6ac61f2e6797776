/*
 * A Swing panel for browsing GO records: a toolbar with a function combo box, a label row, a
 * table, and a message line. Records dropped on the table or its scroll pane go through
 * LinkDropper to the shared GOContext. The context then reports its progress as ActionEvents, and
 * actionPerformed turns these into Swing updates that pull in the context's current table model
 * and applicable functions. Toolbar and combo actions copy the table's row selection into that
 * model before asking the context to act. Rows dragged out of the table are turned into a
 * BiologicalDataSet by ObjectDragger.
 */
package ca.talralix.discoveryspace.go;

import ca.talralix.discoveryspace.ApplicationInternalFrame;
import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDragAndDrop;
import ca.talralix.util.ComponentCapture;
import ca.talralix.util.CustomCursor;
import ca.talralix.util.FileChooser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class GOWidget extends JPanel 
implements ActionListener
{
  public static final Logger logger = Logger.getLogger(GOWidget.class.getName());

  /**
   * Kept only so clone() can build a sibling widget over the same store and linker.
   */
  private GOStore store;
  private GOLinker linker;
  /**
   * Source of table models and functions, and sender of the busy, ready and status events handled
   * by actionPerformed.
   */
  private GOContext context;
  /**
   * Rebuilt by updateWidget with a prompt string at index 0, followed by the current functions.
   */
  private DefaultComboBoxModel cbModel= new DefaultComboBoxModel();
  /**
   * Replaced from the context on every READY event; updateWidget reads its length, so it must be
   * non-null whenever a model is shown.
   */
  private Function[] currentFunctions;
  /**
   * Null until the context reports a model, then replaced on each READY event; sorting, dragging,
   * copying and selection sync all read it.
   */
  private GOTableModel currentModel;

  Cursor busy_cursor = new Cursor(Cursor.WAIT_CURSOR);
  Cursor ready_cursor = new Cursor(Cursor.DEFAULT_CURSOR);
  Cursor header_cursor = CustomCursor.getPredefinedCursor(6);

  JScrollPane jScrollPane1 = new JScrollPane();
  JTable table = new JTable();
  JButton backwardsButton= new ToolbarButton("icons/Back24.gif");
  JButton toggleSelectionButton= new ToolbarButton("toolbarButtonGraphics/general/Refresh24.gif");
  JButton selectAllButton= new ToolbarButton("icons/AlignJustify24.gif");
  JButton removeButton= new ToolbarButton("toolbarButtonGraphics/general/Remove24.gif");
  JButton forwardsButton= new ToolbarButton("icons/Forward24.gif");
  JButton snapshotButton= new ToolbarButton("icons/Print24.gif");
  JButton newButton= new ToolbarButton("icons/New24.gif");
   Icon readyImage= ApplicationResources.getImage("icons/blueball.gif");
   Icon busyImage= ApplicationResources.getImage("icons/wackball.gif");
   JLabel statusImageLabel= new JLabel(readyImage);
   JLabel statusTextLabel= new JLabel("");
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  /**
   * Pins the minimum and maximum size to the preferred size, which jbInit sets to 60 by 25, for
   * layouts that honour those bounds.
   */
  JComboBox functionBox= new JComboBox(){
      public Dimension getMaximumSize(){
	return getPreferredSize();
      }
      public Dimension getMinimumSize(){
	return getPreferredSize();
      }
    };
  GridBagLayout gridBagLayout3 = new GridBagLayout();
  JPanel jPanel2 = new JPanel();
  JLabel currentLabel = new JLabel();
  JLabel messageLabel = new JLabel();
  JLabel jLabel1 = new JLabel();

  /**
   * Builds only the UI; no context is attached, so the controls stay disabled as jbInit leaves
   * them.
   */
  public GOWidget()
  {
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Gives the widget a new GOContext built over the same store and linker.
   */
  public GOWidget(GOStore st, GOLinker gtl){
    this(st, gtl, new GOContext(st, gtl));
  }

  /**
   * Used directly by clone() to pass in a cloned context. Registering as a listener routes the
   * context's events to actionPerformed. If the context already holds a model, the widget is
   * filled and enabled at once; otherwise it waits for the first READY event.
   */
  private GOWidget(GOStore st, GOLinker gtl, GOContext gc){
    this();
    store= st;
    linker= gtl;
    context= gc;
    context.addActionListener(this);
    currentModel= context.getCurrentModel();
    currentFunctions= context.getApplicableFunctions();
    if(null != currentModel){
      updateWidget();
      logger.fine("ENABLING CONTROLS!!");
      setEnableControls(true);
    }
  }

  /**
   * Rows of the outer grid are 0 toolbar, 1 currentLabel, 2 table scroll pane and 3 messageLabel;
   * only row 2 has vertical weight, so it takes the spare height. Toolbar columns 0 to 10 hold
   * back, forward, select all, toggle, remove, snapshot, new, function box, glue, status text and
   * status icon.
   */
  void jbInit() throws Exception {

    this.setLayout(gridBagLayout1);
    this.setPreferredSize(new Dimension(900, 438));
    this.setRequestFocusEnabled(true);
    // Item listeners receive both DESELECTED and SELECTED events; functionBoxItemEvent acts only
    // on the latter.
    functionBox.addItemListener(
				new ItemListener(){
				  public void itemStateChanged(ItemEvent e){
				    functionBoxItemEvent(e);
				  }
				}
			       );
    functionBox.setPreferredSize(new Dimension(60, 25));
    functionBox.setModel(cbModel);
    backwardsButton.setToolTipText("Backwards");
    backwardsButton.addActionListener(
				      new ActionListener(){
					public void actionPerformed(ActionEvent e){
					  backwardsButton_actionPerformed(e);
					}
				      }
				     );
    jPanel2.setLayout(gridBagLayout3);
    toggleSelectionButton.setToolTipText("Toggle selection");
    toggleSelectionButton.addActionListener(
					    new ActionListener(){
					      public void actionPerformed(ActionEvent e){
						toggleSelectionButton_actionPerformed(e);
					      }
					    }
					   );
    selectAllButton.setToolTipText("Select All");
    selectAllButton.addActionListener(
				      new ActionListener(){
					public void actionPerformed(ActionEvent e){
					  selectAllButton_actionPerformed(e);
					}
				      }
				     );
    forwardsButton.setToolTipText("Forwards");
    forwardsButton.addActionListener(
				     new ActionListener(){
				       public void actionPerformed(ActionEvent e){
					 forwardsButton_actionPerformed(e);
				       }
				     }
				    );
    removeButton.setToolTipText("Remove Selection");
    removeButton.addActionListener(
				   new ActionListener(){
				     public void actionPerformed(ActionEvent e){
				       removeButton_actionPerformed(e);
				     }
				   }
				  );
    snapshotButton.setToolTipText("Print image to file");
    snapshotButton.addActionListener(
				     new ActionListener(){
				       public void actionPerformed(ActionEvent e){
					 snapshotButton_actionPerformed(e);
				       }
				     }
				    );
    newButton.setToolTipText("New browser");
    newButton.addActionListener(
				new ActionListener(){
				  public void actionPerformed(ActionEvent e){
				    newButton_actionPerformed(e);
				  }
				}
			       );

    currentLabel.setText( " No records imported" );
    messageLabel.setMaximumSize(new Dimension(72, 15));
    messageLabel.setPreferredSize(new Dimension(72, 20));
    // The value 2 is SwingConstants.LEFT.
    messageLabel.setHorizontalAlignment(2);
    messageLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
    messageLabel.setText("Drop records on window to start browsing GO");
    jLabel1.setText(" ");
    this.add(
	     jScrollPane1,
	     new GridBagConstraints(0,2,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0)
	    );
    jPanel2.add(
		backwardsButton,
		new GridBagConstraints(0,0,1,1,0.0,0.0,
				       GridBagConstraints.CENTER, 
				       GridBagConstraints.BOTH,
				       new Insets(0,0,0,0),
				       0,0)
		);
    jPanel2.add(
		forwardsButton,
		new GridBagConstraints(1,0,1,1,0.0,0.0,
				       GridBagConstraints.CENTER, 
				       GridBagConstraints.BOTH,
				       new Insets(0,0,0,0),
				       0,0)
		);
    jPanel2.add(
		selectAllButton,
		new GridBagConstraints(2,0,1,1,0.0,0.0,
				       GridBagConstraints.CENTER, 
				       GridBagConstraints.BOTH,
				       new Insets(0,0,0,0),
				       0,0)
		);
    jPanel2.add(
		toggleSelectionButton,
		new GridBagConstraints(3,0,1,1,0.0,0.0,
				       GridBagConstraints.CENTER, 
				       GridBagConstraints.BOTH,
				       new Insets(0,0,0,0),
				       0,0)
		);
    jPanel2.add(
		removeButton,
		new GridBagConstraints(4,0,1,1,0.0,0.0,
				       GridBagConstraints.CENTER, 
				       GridBagConstraints.BOTH,
				       new Insets(0,0,0,0),
				       0,0)
		);
    jPanel2.add(
		snapshotButton,
		new GridBagConstraints(5,0,1,1,0.0,0.0,
				       GridBagConstraints.CENTER, 
				       GridBagConstraints.BOTH,
				       new Insets(0,0,0,0),
				       0,0)
		);
    jPanel2.add(
		newButton,
		new GridBagConstraints(6,0,1,1,0.0,0.0,
				       GridBagConstraints.CENTER, 
				       GridBagConstraints.BOTH,
				       new Insets(0,0,0,0),
				       0,0)
		);
    jPanel2.add(
		functionBox,
		new GridBagConstraints(7,0,1,1,1.0,0.0,
				       GridBagConstraints.CENTER, 
				       GridBagConstraints.BOTH,
				       new Insets(0,0,0,0),
				       0,0)
		);
    jPanel2.add(
		Box.createHorizontalGlue(),
		new GridBagConstraints(8,0,1,1,1.0,0.0,
				       GridBagConstraints.CENTER, 
				       GridBagConstraints.BOTH,
				       new Insets(0,0,0,0),
				       0,0)
		);

    jPanel2.add(
		statusTextLabel,
		new GridBagConstraints(9,0,1,1,0.0,0.0,
				       GridBagConstraints.CENTER,
				       GridBagConstraints.BOTH,
				       new Insets(0,0,0,0),
				       0,0)
		);
    jPanel2.add(
		statusImageLabel,
		new GridBagConstraints(10,0,1,1,.1,0.0,
				       GridBagConstraints.CENTER,
				       GridBagConstraints.BOTH,
				       new Insets(0,0,0,0),
				       0,0)
		);



    this.add(messageLabel, new GridBagConstraints(0,3,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,5,0),0,0));
    this.add(
	     currentLabel,
	     new GridBagConstraints(0,1,1,1,1.0,0.0,
				    GridBagConstraints.CENTER,
				    GridBagConstraints.BOTH,
				    new Insets(5,5,5,0),
				    5,0)
	    );

    this.add(jPanel2,
	     new GridBagConstraints(0,0,1,1,1.0,0.0,
				    GridBagConstraints.CENTER,GridBagConstraints.BOTH, 
				    new Insets(0,0,0,0),
				    0,0)
	    );


    jScrollPane1.getViewport().add(table, null);
    // Registered for Number as well as Object so numeric columns also get the Double padding and
    // the GOGraphModel bar drawing.
    table.setDefaultRenderer(Object.class, new GOTableCellRenderer());
    table.setDefaultRenderer(Number.class, new GOTableCellRenderer());
    BiologicalDragAndDrop.makeComponentDropTarget(table, new LinkDropper());
    // The scroll pane is also a drop target so drops on empty viewport space below the rows still
    // reach the context.
    BiologicalDragAndDrop.makeComponentDropTarget(jScrollPane1, new LinkDropper());
    BiologicalDragAndDrop.makeComponentDraggable(table, new ObjectDragger());
    // Replaces the table's "copy" action, so the copy keystroke exports the model's text for the
    // selected rows instead of JTable's default cell copy.
    AbstractAction aa= new AbstractAction(){
	public void actionPerformed(ActionEvent e){
	  copyToClipboard();
	}
      };
    table.getActionMap().put("copy",aa);
    JTableHeader ch = table.getTableHeader();
    ch.addMouseListener(new MouseAdapter () {
	public void mouseClicked(MouseEvent e) {
	  columnSortEvent(e);
	}
      });
    ch.setCursor(header_cursor);
    // Column reordering is off because columnSortEvent passes the view column index at the click
    // straight to the model; with fixed columns, view and model indices match.
    ch.setReorderingAllowed(false);
    // Controls start disabled and are enabled only once a model exists.
    setEnableControls(false);
  }

   /**
    * Every toolbar handler hands focus back to the table afterwards, so keyboard actions such as
    * copy keep targeting it.
    */
   void forwardsButton_actionPerformed(ActionEvent e){
    context.forwards();
    table.grabFocus();
  }

   void backwardsButton_actionPerformed(ActionEvent e){
    context.backwards();
    table.grabFocus();
  }

   void removeButton_actionPerformed(ActionEvent e){
    // The model must know the table's current selection before the context removes the selected
    // rows.
    updateSelection();
    context.removeSelected();
    table.grabFocus();
  }

   void toggleSelectionButton_actionPerformed(ActionEvent e){
    toggleSelection(table);
    table.grabFocus();
  }

   void selectAllButton_actionPerformed(ActionEvent e){
    table.selectAll();
    table.grabFocus();
  }

   /**
    * A null file means no file was chosen, and nothing is saved. Only the table is captured, not
    * the whole panel, and IO failures are only logged.
    */
   void snapshotButton_actionPerformed(ActionEvent e){
    File f= FileChooser.getFileForSaving(GOWidget.this, "jpg", "JPEG file");
    if(f!=null){
      logger.fine("Saving snapshot of image to file "+f.getAbsolutePath());
      try{
	ComponentCapture.saveComponentImage(f, table);
      }
      catch(IOException ex){
	ex.printStackTrace();
	logger.severe("Error occurred whilst saving image: "+ex.getMessage());
      }
    }
    table.grabFocus();
  }

   /**
    * Opens an internal frame holding a clone of this widget. The clone has its own cloned context,
    * while the store and linker stay shared.
    */
   void newButton_actionPerformed(ActionEvent e){
    ApplicationInternalFrame frame= ApplicationInternalFrame.instance("Whatever",true,"Gene Ontology Browser",true,true,false,false);
    frame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
    frame.getContentPane().add((GOWidget)clone());
    frame.pack();
    frame.show();
    table.grabFocus();
  }

  /**
   * Only getValidDragActions and getTransferObject do work; the drag listener callbacks are empty.
   */
  private class ObjectDragger implements BiologicalDragAndDrop.BiologicalDragSource{
    public void dragEnter(DragSourceDragEvent e){
    }
    public void dragOver(DragSourceDragEvent e){
    }
    public void dropActionChanged(DragSourceDragEvent e){
    }
    public void dragExit(DragSourceEvent e){
    }
    public void dragDropEnd(DragSourceDropEvent e){
    }
    public int getValidDragActions(){
      return DnDConstants.ACTION_COPY_OR_MOVE;
    }
    /**
     * Chooses the conversion by the model's row class. ObjectPeer rows convert through
     * toBiologicalData. TermScore rows become GO BiologicalData keyed by the term accession, and
     * rows that fail are logged and skipped. For example, three selected TermScore rows with one
     * failure give a set of two. Any other row class, or an empty selection, falls through to an
     * empty set.
     */
    public BiologicalDragAndDrop.BiologicalTransferable getTransferObject(DragGestureEvent e){
      if(ObjectPeer.class.equals(currentModel.getRowClass())){
	JTable jt= (JTable)e.getComponent();
	int[] selectedRows= jt.getSelectedRows();
	if(0!= selectedRows.length){
	  Object[] os= currentModel.getRowsAt(selectedRows);
	  Vector bdsv= new Vector();
	  for(int i=0; i< os.length; i++){
	    ObjectPeer op= (ObjectPeer)os[i];
	    bdsv.add(op.toBiologicalData());
	  }
	  BiologicalData[] bds= (BiologicalData[])bdsv.toArray(new BiologicalData[bdsv.size()]);
	  BiologicalDataSet set= new BiologicalDataSet(bds, false);
	  return new BiologicalDragAndDrop.BiologicalTransferable(set);
	}
      } else if(TermScore.class.equals(currentModel.getRowClass())){
	JTable jt= (JTable)e.getComponent();
	int[] selectedRows= jt.getSelectedRows();
	if(0!= selectedRows.length){
	  Object[] os= currentModel.getRowsAt(selectedRows);
	  Vector bdsv= new Vector();
	  for(int i=0; i< os.length; i++){
	    TermScore ts= (TermScore)os[i];
	    try{
	      BiologicalData bd= BiologicalData.instance(ca.talralix.discoveryspace.kdom.GO.class, ts.getTermPeer().getTerm().getAccession());
	      bdsv.add(bd);
	    }
	    catch(Exception exp){
	      exp.printStackTrace();
	      logger.warning("Unable to create BiologicalObject for GO: "+ts.getTermPeer().getTerm().getAccession());
	    }
	  }
	  BiologicalData[] bds= (BiologicalData[])bdsv.toArray(new BiologicalData[bdsv.size()]);
	  BiologicalDataSet set= new BiologicalDataSet(bds, false);
	  return new BiologicalDragAndDrop.BiologicalTransferable(set);
	}
      }
      // Fallback: an empty set, so a drag always has something to transfer.
      BiologicalDataSet bds= new BiologicalDataSet(new BiologicalData[0]);
      return new BiologicalDragAndDrop.BiologicalTransferable(bds);     
    }
  }



  /**
   * Accepts a single BiologicalData or a BiologicalDataSet and always hands the context a set.
   */
  public class LinkDropper implements BiologicalDragAndDrop.BiologicalDropTarget{
    private BiologicalDragAndDrop.BiologicalDropClass[] CLASSES= {new BiologicalDragAndDrop.BiologicalDataDropClass(BiologicalData.class),
								  new BiologicalDragAndDrop.BiologicalDataSetDropClass(BiologicalData.class),
								 };
    public void dragEnter(DropTargetDragEvent e){}
    public void dragOver(DropTargetDragEvent e){}
    public void dropActionChanged(DropTargetDragEvent e){}
    public void dragExit(DropTargetEvent e){}
    
    public void drop(DropTargetDropEvent e){
       try{
 	logger.info("Dropping selection onto link dropper: "+e.getTransferable().getTransferData(BiologicalDragAndDrop.getDataFlavor(Object.class)));
	// The set flavour is checked first; a lone item is wrapped in a new set typed to its own class
	// before going to the context.
	if(e.getTransferable().isDataFlavorSupported(BiologicalDragAndDrop.getDataFlavor(BiologicalDataSet.class))){
	  BiologicalDataSet set= (BiologicalDataSet)e.getTransferable().getTransferData(BiologicalDragAndDrop.getDataFlavor(BiologicalDataSet.class));
	  context.dropObjects(set);
	} else if(e.getTransferable().isDataFlavorSupported(BiologicalDragAndDrop.getDataFlavor(BiologicalData.class))) {
	  BiologicalData bd=(BiologicalData)e.getTransferable().getTransferData(BiologicalDragAndDrop.getDataFlavor(BiologicalData.class));
	  BiologicalDataSet set= new BiologicalDataSet(bd.getClass(), true);
	  set.add(bd);
	  context.dropObjects(set);
	}
      }      
      catch(java.io.IOException ex){  ex.printStackTrace();  return;  }
      catch(UnsupportedFlavorException ex){  ex.printStackTrace();  return;  }
      catch(Exception ex){ ex.printStackTrace(); }
    }
    
    public void signalDropAvailable(BiologicalDragAndDrop.BiologicalDropClass transferable_class){}
    public void signalDropUnavailable(){}
    public BiologicalDragAndDrop.BiologicalDropClass[] getValidDropClasses(){return CLASSES;}
    public int getValidDropActions(){return DnDConstants.ACTION_COPY_OR_MOVE;}
  }

  /**
   * Reacts only to SELECTED events whose item is a Function. The prompt string at index 0 is not a
   * Function, so choosing it does nothing. The table selection is pushed to the model before the
   * function fires, so the function sees the rows currently selected.
   */
  public void functionBoxItemEvent(ItemEvent e){
    if(e.getStateChange()== ItemEvent.SELECTED){
      JComboBox cb= (JComboBox)e.getSource();
      Object o= cb.getSelectedItem();
      if(o instanceof Function){
 	Function function= (Function)o;
	if(null != function){
	  updateSelection();
	  function.fire();
	}
      }
    }
    table.grabFocus();
  }


  /**
   * Maps the click x-coordinate to a column, sorts the model by it, and fires a data change so the
   * table repaints. The busy cursor is set and reset within the same call. The method is
   * synchronized on the widget, the same lock actionPerformed takes.
   */
  public synchronized void columnSortEvent(MouseEvent e) {

    JTableHeader ch = table.getTableHeader();
    ch.setCursor(busy_cursor);

    int col = ch.getColumnModel().getColumnIndexAtX(e.getX());

    currentModel.sortBy(col);
    currentModel.fireTableDataChanged();

    ch.setCursor(header_cursor);

  }

  /**
   * May run on whatever thread the context fires from, so every Swing change is deferred with
   * invokeLater. Unknown ids are only logged.
   */
  public synchronized void actionPerformed(ActionEvent actionEvent){
    Runnable swingUpdater= null;
    int command= actionEvent.getID();
    // 1: busy, 0: ready, 2: status message
    if(1== command){
      logger.fine("BUSY event received from Context");
		swingUpdater= new Runnable(){
		    public void run(){
		      setEnableControls(false);
		      statusImageLabel.setIcon(busyImage);
		      setCursor(busy_cursor);
		    }
		  };
    }
    else if(0==command){
      logger.fine("READY event received from Context");
      // Model and functions are fetched on the calling thread. The Runnable reads the fields when
      // it runs, so a later READY event arriving first would make it show the newer values.
      currentModel= context.getCurrentModel();
      currentFunctions= context.getApplicableFunctions();
      if(null != currentModel){
	logger.fine("Current model contains rows of class "+currentModel.getRowClass().getName()+" with size "+currentModel.size());
      } else {
	logger.fine("Current model is null");
      }
      swingUpdater= new Runnable(){
		  public void run(){
		      if(null != currentModel){
			updateWidget();
		      }
		      setCursor(ready_cursor);
		      statusImageLabel.setIcon(readyImage);
		      setEnableControls(true);
		  }
		};
    }
    else if(2==command){
      logger.fine("STATUS event received from Context");
	      swingUpdater= new Runnable(){
		  public void run(){
		    // A non-empty message shows the busy icon and an empty one restores the ready icon;
		    // the text is shown either way. For example, "Loading" gives the busy icon and that
		    // text, while "" gives the ready icon and a cleared label.
		    String str= actionEvent.getActionCommand();
		    if(0!=str.length()){
			  statusImageLabel.setIcon(busyImage);
			 }
		    else {
		      statusImageLabel.setIcon(readyImage);
		    }
		    statusTextLabel.setText(actionEvent.getActionCommand());
		  }
		};
    }
    else {
      logger.warning("Unknown action performed: "+actionEvent);
    }
    if(null != swingUpdater){
      SwingUtilities.invokeLater(swingUpdater);
    }
  }


  /**
   * Needs non-null currentModel and currentFunctions. After removeAllElements,
   * DefaultComboBoxModel selects the first element added, which is the prompt string. The item
   * event that follows is therefore ignored by functionBoxItemEvent, and no function fires while
   * the box is refilled.
   */
  private void updateWidget(){
    // Configure the functions combo box:
    cbModel.removeAllElements();
    cbModel.addElement("Select function..");
    for(int i=0; i< currentFunctions.length; i++){
      cbModel.addElement(currentFunctions[i]);
    }
    currentModel.updateTable(table);
    // Set the labels:
    currentLabel.setText(currentModel.getLabel());
    messageLabel.setText(currentModel.getMessage());
  }

  /**
   * Copies the table's view row indices into the model. Remove, function firing and clipboard copy
   * all call this first.
   */
  private void updateSelection(){
    if(null != currentModel){
      int[] is= table.getSelectedRows();
      currentModel.setSelectedIndices(is);
    };
  }

  /**
   * Toggles all eight toolbar controls together; the table and its drag and drop stay active.
   */
  private void setEnableControls(boolean bool){
    backwardsButton.setEnabled(bool);
    toggleSelectionButton.setEnabled(bool);
    selectAllButton.setEnabled(bool);
    removeButton.setEnabled(bool);
    forwardsButton.setEnabled(bool);
    snapshotButton.setEnabled(bool);
    newButton.setEnabled(bool);
    functionBox.setEnabled(bool);
  }

  /**
   * Adds each index as a one-row interval, keeping any existing selection; null does nothing. For
   * example, {1, 4} adds rows 1 and 4.
   */
  public static void selectRows(int[] selected, JTable jt){
    if(null == selected){
      return;
    }
    for(int i=0;i< selected.length; i++){
      jt.addRowSelectionInterval(selected[i],selected[i]);
    }
  }

  private void copyToClipboard(){
    logger.fine("Copying selected content to clipboard");
    if(null != currentModel){
      updateSelection();
      // The export text comes from the model, which updateSelection has just told which rows are
      // selected. The StringSelection serves as both the contents and the clipboard owner.
      StringSelection ss= new StringSelection(currentModel.toExportFormat());
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
    }
  }

  /**
   * Inverts the row selection by selecting the gaps around the rows selected before, relying on
   * getSelectedRows returning ascending indices. With 10 rows and {2, 3, 7} selected, it adds 0-1,
   * skips the empty gap between 2 and 3 because start 3 is greater than end 2, then adds 4-6 and
   * 8-9, giving {0, 1, 4, 5, 6, 8, 9}. An empty selection selects everything.
   */
  public static void toggleSelection(JTable t){
    int[] oldSelectedRows = t.getSelectedRows();
    if (oldSelectedRows.length == 0) {
      t.selectAll();
    }
    else {
      t.clearSelection();
      // All columns are selected so each inverted row is highlighted across its full width.
      t.setColumnSelectionInterval(0, t.getColumnCount() - 1);
      int start, end;
      start = 0;
      end = oldSelectedRows[0] - 1;
      if (start <= end) {
	t.addRowSelectionInterval(start, end);
      }
      int count = oldSelectedRows.length - 1;
      for (int i = 0; i < count; i++) {
	start = oldSelectedRows[i] + 1;
	end = oldSelectedRows[i + 1] - 1;
	if (start <= end) {
	  t.addRowSelectionInterval(start, end);
	}
      }
			// rows after the last previously selected one
      start = oldSelectedRows[oldSelectedRows.length - 1] + 1;
      end = t.getRowCount() - 1;
      if (start <= end) {
	t.addRowSelectionInterval(start, end);
      }
    }
  }

  /**
   * Does not use Object.clone; it builds a new widget that shares the store and linker and wraps a
   * clone of the context, and that widget registers itself with the cloned context.
   */
  public Object clone(){
    return new GOWidget(store, linker, (GOContext)context.clone());
  }

  /**
   * Fixes every size query to the icon size plus 3 pixels on each axis, so a 24 by 24 icon gives a
   * 27 by 27 button. getWidth and getHeight are overridden too, so all size queries agree. The
   * button needs a non-null icon.
   */
  public class ToolbarButton extends JButton{
    public ToolbarButton(){
      super();
    }
    public ToolbarButton(Icon icon){
      super(icon);
    }
    public ToolbarButton(String icon){
      this(ApplicationResources.getImage(icon));
    }
    public Dimension getSize(){
      return new Dimension(getWidth(),getHeight());
    }
    public Dimension getMinimumSize(){
      return getSize();
    }
    public Dimension getPreferredSize(){
      return getSize();
    }
    public int getWidth(){
      return getIcon().getIconWidth()+3;
    }
    public int getHeight(){
      return getIcon().getIconHeight()+3;
    }
    public Dimension getMaximumSize(){
      return getSize();
    }
  }
  
  /**
   * Renders cells in 12 point Courier with Doubles shown to exactly two decimals and left-padded
   * to six characters. Components are returned as they are, and GOGraphModel values are drawn as
   * bars by paint.
   */
  public class GOTableCellRenderer extends DefaultTableCellRenderer{
    private DecimalFormat df= new DecimalFormat();
    private GOGraphModel bmod;
    private boolean isSel;
    private Color selectionBackground;
    public GOTableCellRenderer(){
      super();
      df.setMaximumFractionDigits(2);
      df.setMinimumFractionDigits(2);
      Font f= new Font("Courier", Font.PLAIN, 12);
      setFont(f);

    }
    /**
     * bmod is cleared on every call so a reused renderer paints plain cells normally. The
     * selection flag and colour are kept for paint.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
      bmod= null;
      isSel= isSelected;
      selectionBackground= table.getSelectionBackground();
      if( value instanceof Component){
	return (Component)value;
      } else if( value instanceof GOGraphModel){
	bmod= (GOGraphModel)value;
	return this;
      } else {
	if(value instanceof Double){
	  // The default DecimalFormat groups thousands, so 3.14159 becomes "3.14" and is padded to "
	  // 3.14", while 1234.5 becomes "1,234.50", which is already longer than six characters and
	  // gets no padding.
	  String str= df.format(value);
	  while(6> str.length()){
	    str= " "+str;
	  }
	  value= str;
	}
	return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      }
    }
    /**
     * The counts are taken as percentages of the cell width. In a 200 pixel cell, a relation count
     * of 30 gives a 60 pixel red bar, and an association count of 10 gives a 20 pixel blue bar
     * drawn over the red one from the same left edge. Both bars are 2 pixels shorter than the
     * cell.
     */
    public void paint(Graphics g){
      if(null != bmod){
	Dimension dim= this.getSize();
	double awidth= dim.getWidth()/100.0*bmod.getAssociationCount();
	double rwidth= dim.getWidth()/100.0*bmod.getRelationCount();
	Graphics2D g2= (Graphics2D)g;
	// Selected cells are first cleared to the table's selection background so the bars sit on the
	// highlight.
	if(isSel){
	  g2.setBackground(selectionBackground);
	  g2.clearRect(0,0,(int)dim.getWidth(),(int)dim.getHeight());
	}
	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	g2.setPaint(Color.RED);
	g2.fill(new Rectangle2D.Double(0,0,rwidth, dim.getHeight()-2));
	g2.setPaint(Color.BLUE);
	g2.fill(new Rectangle2D.Double(0,0,awidth, dim.getHeight()-2));
      } else {
	super.paint(g);
      }
    }
  }
}
