/*
 * Shows a BiologicalDataSet as a Swing table, using the same set as both the table model and the
 * column model, with one cell editor and one renderer for every column. A drag packs the selected
 * rows into a BiologicalTransferable, or, on a link or path column, the data linked to them. A
 * drop opens one of two static popups: one combines, intersects or subtracts the dropped data
 * against the table's data, and the other, over a link or path column, selects rows or adds link
 * restrictions. A left double-click on a URL field column fills that field's URL template from the
 * row and opens it. A right-click can copy a column's selection into a new viewer frame, but only
 * while isShowingPopup is true. The nested header keeps a sort column and direction, sorts the set
 * on a left-click, draws link and path colour bars and sort arrows, and offers per-column sort
 * modes and hiding through a shared popup.
 */
package ca.talralix.discoveryspace.gui;

import ca.talralix.discoveryspace.ApplicationInternalFrame;
import ca.talralix.discoveryspace.ApplicationPreferences;
import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.discoveryspace.util.ExcelAdapter;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalCellEditor;
import ca.talralix.kdom.BiologicalCellRenderer;
import ca.talralix.kdom.BiologicalColumn;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDragAndDrop;
import ca.talralix.kdom.BiologicalDragAndDrop.BiologicalDataDropClass;
import ca.talralix.kdom.BiologicalDragAndDrop.BiologicalDataSetDropClass;
import ca.talralix.kdom.BiologicalDragAndDrop.BiologicalDragSource;
import ca.talralix.kdom.BiologicalDragAndDrop.BiologicalDropClass;
import ca.talralix.kdom.BiologicalDragAndDrop.BiologicalDropTarget;
import ca.talralix.kdom.BiologicalDragAndDrop.BiologicalTransferable;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalFieldColumn;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalLinkRestriction;
import ca.talralix.kdom.BiologicalPath;
import ca.talralix.kdom.BiologicalPathColumn;
import ca.talralix.kdom.BiologicalSetColumn;
import ca.talralix.kdom.GlobalProperties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * KDOMTable is the main user interface for accessing and displaying a BiologicalDataSet
 *
 */
public class KDOMTable extends JTable implements MouseListener {

  /** Constant - KDOMTable capabilities - NONE	 */
  public static final int CAPABILITY_NONE = 0;
  /** Constant - KDOMTable capabilities - DRAG */
  public static final int CAPABILITY_DRAG = 2;
  /** Constant - KDOMTable capabilities - DROP	 */
  public static final int CAPABILITY_DROP = 4;
  /** Constant - KDOMTable capabilities - DEFAULT (DRAG and DROP)	 */
  public static final int CAPABILITY_DEFAULT = CAPABILITY_DRAG | CAPABILITY_DROP;

  /**
   * Bit mask of CAPABILITY_ flags, tested with & in addComponentDraggable and
   * addComponentDropTarget. For example CAPABILITY_DEFAULT is 2 | 4 = 6, which enables both drag
   * and drop, and CAPABILITY_NONE (0) enables neither.
   */
  private final int _capabilities;

  public final static Logger logger =
      Logger.getLogger(KDOMTable.class.getName());

  /**
   * Bound to this table in the constructor. The copy, cut and paste operations all forward to it
   * with the command strings "Copy", "Cut" and "Paste".
   */
  private ExcelAdapter _excel_adapter;

  public ExcelAdapter getExcelAdapter() {
    return _excel_adapter;
  }

  /**
   * Create a new KDOMTable with the default capabilities (CAPABILITY_DEFAULT).
   * @param set is the BiologicalDataSet to display and interact with.
   */
  public KDOMTable(BiologicalDataSet set) {
    this(set, CAPABILITY_DEFAULT);
  }

  /**
   * Create a new KDOMTable with the given capabilities
   * @param set is the BiologicalDataSet to display and interact with.
   * @param caps are the capabilities to enable for this KDOMTable
   */
  public KDOMTable(BiologicalDataSet set, int caps) {
    // The data set is passed as both the TableModel and the TableColumnModel, so getModel() and
    // getColumnModel() reach the same object. The header relies on this when it casts its column
    // model back to BiologicalDataSet in order to sort.
    super(set, set);
    // Editor and renderer are built for this set before the table is shown. getDefaultRenderer
    // hands RENDERER back for every class, and EDITOR becomes the default editor for Object
    // further down.
    EDITOR = new BiologicalCellEditor(set);
    RENDERER = new BiologicalCellRenderer(set);

//  SWITCH SINGLE SELECTION ON OR OFF HERE!!!
    setRowSelectionAllowed(true);
    setAutoResizeMode(AUTO_RESIZE_NEXT_COLUMN);
    // Multiple interval selection matters downstream: drags and the copy-to-window popup gather
    // data from every row returned by getSelectedRows.
    setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

      // The header gets both the set, as its column model, and this table, so its sort clicks and
      // its hide-column popup act on the same data.
      setTableHeader(new KDOMTableHeader(set, this));

      addMouseListener(this);

      resizeAndRepaint();

    // _capabilities must be assigned before the two registration calls below. Those calls test it,
    // and run any earlier they would read the default 0 and register nothing.
    _capabilities = caps;

    addComponentDraggable(this);
    addComponentDropTarget(this);

    _excel_adapter = new ExcelAdapter(this);

    setDefaultEditor(Object.class, EDITOR);
    setCellEditor(EDITOR);

  }

  protected boolean addComponentDraggable(Component c) {

    // Example: with caps = CAPABILITY_DROP (4), 4 & 2 = 0, so the component is not made draggable
    // and false is returned.
    if ((_capabilities & CAPABILITY_DRAG) == 0) {
      return false;
    }
    BiologicalDragAndDrop.makeComponentDraggable(c, DRAG_SOURCE);

    return true;
  }

  /**
   * Returns true only when the drop flag is set and the component has been registered with
   * DROP_TARGET.
   */
  protected boolean addComponentDropTarget(Component c) {

    if ((_capabilities & CAPABILITY_DROP) == 0) {
      return false;
    }
    BiologicalDragAndDrop.makeComponentDropTarget(c, DROP_TARGET);

    return true;
  }

  /**
   *	This method performs the copy opeation on this JTable by invoking the corresponding action on its ExcelAdapter
   */
  public void copyOperation() {
    // The action id 0 carries no meaning here; the adapter selects its behaviour from the command
    // string alone.
    _excel_adapter.actionPerformed(new ActionEvent(this, 0, "Copy"));
  }

  /**
   *	This method performs the cut opeation on this JTable by invoking the corresponding action on its ExcelAdapter
   */
  public void cutOperation() {
    _excel_adapter.actionPerformed(new ActionEvent(this, 0, "Cut"));
  }

  /**
   *	This method performs the paste opeation on this JTable by invoking the corresponding action on its ExcelAdapter
   */
  public void pasteOperation() {
    _excel_adapter.actionPerformed(new ActionEvent(this, 0, "Paste"));
  }

  @Override
  public TableCellRenderer getDefaultRenderer(Class c) {
    // The class argument is ignored, so every column, whatever its value type, is drawn by the
    // same BiologicalCellRenderer.
    return RENDERER;
  }

  /**
   * Returns row "row" of this KDOMTable's underlying BiologicalDataSet.
   * @param row is an index indicating the row to return.
   */
  public BiologicalData getBiologicalData(int row) {
    // The index goes straight to the data set with no view-to-model conversion, so callers must
    // pass the row as the set itself numbers it.
    return (BiologicalData) ( (BiologicalDataSet) getModel()).get(row);
  }

  /**
   * Adds to the given compononent all drop targets available to this KDOMTable.
   * @param c is the Component to which drop targets will be added.
   */
  public void addDropTarget(Component c) {
    // Unlike addComponentDropTarget, this ignores _capabilities and always registers the
    // component.
    BiologicalDragAndDrop.makeComponentDropTarget(c, DROP_TARGET);
  }

  private void handleLinkDropRequest(BiologicalDataSet set, int column,
                                     Component c, int x, int y) {
    // Passes this table so the popup can change its row selection, and the table's own set as the
    // model the popup's actions work on.
    LINKDROP_POPUPMENU.show(this, (BiologicalDataSet) getModel(), set, column, c, x, y);
  }

  private void handleDataDropRequest(BiologicalDataSet set, Component c,
                                     int x, int y) {
    // Uses the shared static popup. When the table's set is empty, the popup combines at once
    // instead of showing itself.
    DATADROP_POPUPMENU.show( (BiologicalDataSet) getModel(), set, c, x, y);
  }

  /********************************************************************************************
   * Drag and Drop
   ********************************************************************************************/
  private BiologicalCellRenderer RENDERER;
  private BiologicalCellEditor EDITOR;

  /**
   * Decides what a drag carries by looking at the column under the drag origin. Every
   * drag-tracking callback is left empty.
   */
  private BiologicalDragSource DRAG_SOURCE = new BiologicalDragSource() {
    public void dragEnter(DragSourceDragEvent dsde) {}

    public void dragOver(DragSourceDragEvent dsde) {}

    public void dropActionChanged(DragSourceDragEvent dsde) {}

    public void dragExit(DragSourceEvent dse) {}

    public void dragDropEnd(DragSourceDropEvent dsde) {}

    public int getValidDragActions() {
      return DnDConstants.ACTION_COPY_OR_MOVE;
    }

    public BiologicalTransferable getTransferObject(DragGestureEvent e) {

      // Uses the view column under the point where the drag gesture started, which may be a
      // different column from the one holding the selection.
      int column = columnAtPoint(e.getDragOrigin());

      TableColumn tc = getColumnModel().getColumn(column);
      if (tc instanceof BiologicalSetColumn) {

        // On a link column, the payload is the linked records of each selected row, reached
        // through this column's definition and its restrictions, and collected in a set of the
        // linked class.
        BiologicalLinkDefinition def = ( (BiologicalSetColumn) tc).getLinkDefinition();
        Class c = def.getLinkedClass( ( (BiologicalDataSet) getModel()).getDataClass());
        BiologicalDataSet set = new BiologicalDataSet(c, false);

        int[] selected = getSelectedRows();
        for (int i = 0; i < selected.length; i++) {
          BiologicalData data = (BiologicalData) ( (BiologicalDataSet) getModel()).get(
              selected[i]);
          Iterator iter = data.getInteractionData(def, def.getLinkRestrictions());
          while (iter.hasNext()) {
            set.add(iter.next());
          }
        }

        // The result depends on how many linked records were collected. With none, the row under
        // the pointer is selected and its own record is dragged. With exactly one, that record is
        // dragged alone. With more, the whole set is dragged; for example, two selected rows with
        // three linked records between them carry a set.
        switch (set.size()) {
          case 0: {
            // Reached when the selection yielded no linked records. Selecting the row under the
            // origin keeps the visible selection in step with what is dragged.
            int row = rowAtPoint(e.getDragOrigin());
            getSelectionModel().addSelectionInterval(row, row);
            BiologicalData data = (BiologicalData) ( (BiologicalDataSet) getModel()).get(row);
            Iterator iter = data.getInteractionData(def, def.getLinkRestrictions());
            while (iter.hasNext()) {
              set.add(iter.next());
            }
            return new BiologicalTransferable(data);
          }
          case 1: {
            return new BiologicalTransferable( (BiologicalData) set.get(0));
          }
          default: {
            return new BiologicalTransferable(set);
          }
        }
      }
      else
      if (tc instanceof BiologicalPathColumn) {

        // Same three-way rule as for link columns, but the records are reached by following the
        // path definition, and the set uses the path's target class.
        BiologicalPath def = ( (BiologicalPathColumn) tc).getPathDefinition();
        Class c = def.getTargetDataClass( ( (BiologicalDataSet) getModel()).
                                         getDataClass());
        BiologicalDataSet set = new BiologicalDataSet(c, false);

        int[] selected = getSelectedRows();
        for (int i = 0; i < selected.length; i++) {
          BiologicalData data = (BiologicalData) ( (BiologicalDataSet) getModel()).get(
              selected[i]);
          Iterator iter = data.getInteractionDataList(def).iterator();
          while (iter.hasNext()) {
            set.add(iter.next());
          }
        }

        switch (set.size()) {
          case 0: {
            int row = rowAtPoint(e.getDragOrigin());
            getSelectionModel().addSelectionInterval(row, row);
            BiologicalData data = (BiologicalData) ( (BiologicalDataSet) getModel()).get(row);
            Iterator iter = data.getInteractionDataList(def).iterator();
            while (iter.hasNext()) {
              set.add(iter.next());
            }
            return new BiologicalTransferable(data);
          }
          case 1: {
            return new BiologicalTransferable( (BiologicalData) set.get(0));
          }
          default: {
            return new BiologicalTransferable(set);
          }
        }
      }
      else {
        // On plain columns the payload is the table's own records, and the choice is made by how
        // many rows are selected.
        switch (getSelectedRowCount()) {
          // Nothing is selected, so the row under the drag origin is selected and its record is
          // dragged alone.
          case 0: {
            int row = rowAtPoint(e.getDragOrigin());
            getSelectionModel().addSelectionInterval(row, row);
            BiologicalData data = (BiologicalData) ( (BiologicalDataSet) getModel()).get(row);
            return new BiologicalTransferable(data);
          }
          case 1: {
            // A transferable is returned only when the column index is below the view's column
            // count; otherwise null is returned.
            if (column < getColumnCount()) {
              BiologicalData data = (BiologicalData) ( (BiologicalDataSet) getModel()).get(
                  getSelectedRow());
              return new BiologicalTransferable(data);
            }
            else {
              return null;
            }
          }
          default: {
            if (column < getColumnCount()) {
              int[] sel_rows = getSelectedRows();
              // Copies every selected row into a new set of the table's data class, so the drop
              // receives all of them as one set.
              BiologicalDataSet set = new BiologicalDataSet( ( (BiologicalDataSet)
                  getModel()).getDataClass(), false);
              for (int i = 0; i < sel_rows.length; i++) {
                set.add( ( (BiologicalDataSet) getModel()).get(sel_rows[i]));
              }
              return new BiologicalTransferable(set);
            }
            else {
              return null;
            }
          }
        }
      }
    }
  };

  /**
   * Advertises what can be dropped here, and on drop routes the data to the link popup or to the
   * data popup, depending on the column under the pointer.
   */
  private BiologicalDropTarget DROP_TARGET =
      new BiologicalDropTarget() {

    public BiologicalDropClass[] getValidDropClasses() {
      ArrayList list = new ArrayList();
      list.add(new BiologicalDataDropClass( ( (BiologicalDataSet) getModel()).
                                           getDataClass()));
      list.add(new BiologicalDataSetDropClass( (BiologicalDataSet) getModel()));
      // Each link or path column adds two more accepted classes, a single record and a set of its
      // target class. For example, one set column plus one path column gives 2 + 2 + 2 = 6 drop
      // classes.
      for (int i = 0; i < getModel().getColumnCount(); i++) {
        TableColumn tc = ( (BiologicalDataSet) getModel()).getColumn(i);
        if (tc instanceof BiologicalSetColumn) {

          Class c = ( (BiologicalSetColumn) tc).getLinkDefinition().
              getLinkedClass( ( (BiologicalDataSet) getModel()).getDataClass());

          list.add(new BiologicalDataDropClass(c));
          list.add(new BiologicalDataSetDropClass(c));

        }
        else
        if (tc instanceof BiologicalPathColumn) {

          BiologicalPath path = ( (BiologicalPathColumn) tc).getPathDefinition();
          Class c = path.getTargetDataClass( ( (BiologicalDataSet) getModel()).
                                            getDataClass());

          list.add(new BiologicalDataDropClass(c));
          list.add(new BiologicalDataSetDropClass(c));

        }
      }
      return (BiologicalDropClass[]) list.toArray(new BiologicalDropClass[
          list.size()]);
    }

    public int getValidDropActions() {
      return DnDConstants.ACTION_COPY_OR_MOVE;
    }

    public void signalDropAvailable(BiologicalDropClass transferable_class) {}

    public void signalDropUnavailable() {}

    public void dragEnter(DropTargetDragEvent e) {}

    public void dragOver(DropTargetDragEvent e) {}

    public void dropActionChanged(DropTargetDragEvent e) {}

    public void dragExit(DropTargetEvent e) {}

    // The set flavour is always checked before the single-record flavour, so a transferable
    // offering both is handled as a set.
    public void drop(DropTargetDropEvent e) {
      System.err.println("starting drop");

      try {
        int column = columnAtPoint(e.getLocation());
        TableColumn tc = getColumnModel().getColumn(column);
        // A drop on a link or path column opens the link popup. A lone BiologicalData is first
        // wrapped in a one-element set, so both flavours reach the same handler.
        if (tc instanceof BiologicalSetColumn ||
            tc instanceof BiologicalPathColumn) {

          if (e.getTransferable().isDataFlavorSupported(BiologicalDragAndDrop.getDataFlavor( (Class) BiologicalDataSet.class))) {
            BiologicalDataSet set = (BiologicalDataSet) e.getTransferable().
                getTransferData(BiologicalDragAndDrop.getDataFlavor( (Class) BiologicalDataSet.class));
            handleLinkDropRequest(set, column, KDOMTable.this,
                                  (int) e.getLocation().getX(),
                                  (int) e.getLocation().getY());
            e.dropComplete(true);

          }
          else
          if (e.getTransferable().isDataFlavorSupported(BiologicalDragAndDrop.getDataFlavor(BiologicalData.class))) {
            BiologicalData data = (BiologicalData) e.getTransferable().
                getTransferData(BiologicalDragAndDrop.getDataFlavor(BiologicalData.class));
            BiologicalDataSet set = new BiologicalDataSet(new BiologicalData[] {
                data}, false);
            handleLinkDropRequest(set, column, KDOMTable.this,
                                  (int) e.getLocation().getX(),
                                  (int) e.getLocation().getY());
            e.dropComplete(true);
          }
        }
        else {

          if (e.getTransferable().isDataFlavorSupported(BiologicalDragAndDrop.getDataFlavor( (Class)
              BiologicalDataSet.class))) {

            BiologicalDataSet set = (BiologicalDataSet) e.getTransferable().
                getTransferData(BiologicalDragAndDrop.getDataFlavor( (Class) BiologicalDataSet.class));
            // On plain columns the data popup is offered only when the table's data class equals,
            // or is a superclass of, the dropped set's class. If not, nothing is shown, but the
            // drop is still reported complete.
            if ( ( (BiologicalDataSet) getModel()).getDataClass().
                isAssignableFrom(set.getDataClass())) {
              handleDataDropRequest(set, KDOMTable.this,
                                    (int) e.getLocation().getX(),
                                    (int) e.getLocation().getY());
            }
            e.dropComplete(true);
          }
          else
          if (e.getTransferable().
              isDataFlavorSupported(BiologicalDragAndDrop.getDataFlavor(BiologicalData.
              class))) {
            BiologicalData data = (BiologicalData) e.getTransferable().
                getTransferData(BiologicalDragAndDrop.getDataFlavor(BiologicalData.class));
            BiologicalDataSet set = new BiologicalDataSet(new BiologicalData[] {
                data}, false);
            if ( ( (BiologicalDataSet) getModel()).getDataClass().
                isAssignableFrom(set.getDataClass())) {
              handleDataDropRequest(set, KDOMTable.this,
                                    (int) e.getLocation().getX(),
                                    (int) e.getLocation().getY());
            }
            e.dropComplete(true);
          }
          else {
            // A transferable with neither flavour is also reported complete, without any change to
            // the table.
            e.dropComplete(true);
          }
        }
      }
      catch (IOException ex) { ex.printStackTrace(); }
      catch (UnsupportedFlavorException ex) { ex.printStackTrace(); }
    }
  };

  /********************************************************************************************
   * Popup Menu (Data Drop)
   ********************************************************************************************/
  private static class DataDropPopupMenu extends JPopupMenu {

    public DataDropPopupMenu() {
      init();
    }

    private void init() {

      // The combine listener is kept in a field so that show can run it directly, without
      // displaying the menu, when the model is empty.
      _combineActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Every action here clears _set after use, so the dropped data are not held after the
          // choice is made.
          _model.union(_set);
          _set = null;
        }
      };

      //Combine Sets
      JMenuItem jMenuItem__combine = new JMenuItem("Combine All Data",
          (Icon) ApplicationResources.get("ICON_GENERAL_ADD16"));
      jMenuItem__combine.addActionListener(_combineActionListener);

      //Isolate common data
      JMenuItem jMenuItem__isolate = new JMenuItem("Isolate Common Data",
          (Icon) ApplicationResources.get("ICON_GENERAL_COPY16"));
      jMenuItem__isolate.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Isolating keeps only the data the model shares with the dropped set, using the set's
          // intersect operation.
          _model.intersect(_set);
          _set = null;
        }
      });

      //Subtract common data
      JMenuItem jMenuItem__subtract = new JMenuItem("Remove Common Data",
          (Icon) ApplicationResources.get("ICON_GENERAL_CUT16"));
      jMenuItem__subtract.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          _model.minus(_set);
          _set = null;
        }
      });

      //Cancel
      JMenuItem jMenuItem__cancel = new JMenuItem("Cancel",
          (Icon) ApplicationResources.get("ICON_GENERAL_STOP16"));
      jMenuItem__cancel.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          _set = null;
        }
      });

      //Add Menu Items
      add(jMenuItem__combine);
      add(jMenuItem__isolate);
      add(jMenuItem__subtract);
      add(new JSeparator(SwingConstants.HORIZONTAL));
      add(jMenuItem__cancel);
    }

    /**
     * show sets _model and _set just before the menu appears, and whichever item is chosen reads
     * them. Since there is only one static instance, every KDOMTable shares these fields.
     */
    private BiologicalDataSet _model;
    private BiologicalDataSet _set;
    private ActionListener _combineActionListener;

    /**
     * The inherited show is blocked because, without a model and a set, the menu items would have
     * nothing to act on.
     */
    public void show(Component c, int x, int y) {
      throw new UnsupportedOperationException(
          "This method is invalid. Use show( BiologicalDataSet, Component, int, int )."
          );
    }

    public void show(BiologicalDataSet model, BiologicalDataSet set,
                     Component c, int x, int y) {
      _model = model;
      _set = set;

      //If there are no entries in model, then this is a combine operation.
      if (_model.size() == 0) {
        // The combine listener ignores its event, so null can be passed here.
        _combineActionListener.actionPerformed(null);
      }
      else {
        super.show(c, x, y);
      }
    }
  }

  /**
   * One menu instance serves every KDOMTable; its state is replaced on each show.
   */
  private static final DataDropPopupMenu DATADROP_POPUPMENU = new
      DataDropPopupMenu();

  /********************************************************************************************
   * Popup Menu (Link Drop)
   ********************************************************************************************/
  private static class LinkDropPopupMenu extends JPopupMenu {

    public LinkDropPopupMenu() {
      init();
    }

    private void init() {
      //Show linked data
      JMenuItem jMenuItem__selectcommon = new JMenuItem(
          "Select Data With Link To...",
          (Icon) ApplicationResources.get("ICON_TABLE_ROW_INSERTBEFORE16")
          );
      // Adds to the selection every row that links, through the chosen column's definition and
      // restrictions, to any dropped record. Existing selection is kept, not cleared.
      jMenuItem__selectcommon.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TableColumn tc = _model.getColumn(_column);

          if (tc instanceof BiologicalSetColumn) {
            BiologicalSetColumn col = (BiologicalSetColumn) tc;
            BiologicalLinkDefinition def = col.getLinkDefinition();
            BiologicalLinkRestriction[] res = col.getLinkRestrictions();



            Iterator iter = _set.iterator();
            while (iter.hasNext()) {
              BiologicalData drop = (BiologicalData) iter.next();
              for (int row = 0; row < _model.getRowCount(); row++) {
                BiologicalData data = (BiologicalData) _model.get(row);
                Iterator iter2 = data.getInteractionData(def, res);
                while (iter2.hasNext()) {
                  // The break ends the scan of this row's links at the first match; the outer
                  // loops go on, so other rows and other dropped records can still add rows.
                  if (drop.equals(iter2.next())) {
                    _jTable.getSelectionModel().addSelectionInterval(row, row);
                    break;
                  }
                }
              }
            }
            return;
          }
          else
          if (tc instanceof BiologicalPathColumn) {
            BiologicalPath path = ( (BiologicalPathColumn) tc).getPathDefinition();

            Iterator iter = _set.iterator();
            while (iter.hasNext()) {
              BiologicalData drop = (BiologicalData) iter.next();
              for (int row = 0; row < _model.getRowCount(); row++) {
                BiologicalData data = (BiologicalData) _model.get(row);
                Iterator iter2 = data.getInteractionDataList(path).iterator();
                while (iter2.hasNext()) {
                  if (drop.equals(iter2.next())) {
                    _jTable.getSelectionModel().addSelectionInterval(row, row);
                    break;
                  }
                }
              }
            }
            return;
          }
        }
      });

      JMenuItem jMenuItem__selectuncommon = new JMenuItem(
          "Select Data Without Link To...",
          (Icon) ApplicationResources.get("ICON_TABLE_COLUMN_DELETE16")
          );
      // For each dropped record, selects every row that has no link to it. For example, dropping A
      // and B selects a row linked only to A, because that row lacks B.
      jMenuItem__selectuncommon.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TableColumn tc = _model.getColumn(_column);

          if (tc instanceof BiologicalSetColumn) {

            BiologicalSetColumn col = (BiologicalSetColumn) tc;
            BiologicalLinkDefinition def = col.getLinkDefinition();
            BiologicalLinkRestriction[] res = col.getLinkRestrictions();

            Iterator iter = _set.iterator();
            while (iter.hasNext()) {
              BiologicalData drop = (BiologicalData) iter.next();
              for (int row = 0; row < _model.getRowCount(); row++) {
                BiologicalData data = (BiologicalData) _model.get(row);
                boolean found = false;
                Iterator iter2 = data.getInteractionData(def, res);
                while (iter2.hasNext()) {
                  if (drop.equals(iter2.next())) {
                    found = true;
                    break;
                  }
                }
                if (!found) {
                  _jTable.getSelectionModel().addSelectionInterval(row, row);
                }
              }
            }

            return;
          }
          else
          if (tc instanceof BiologicalPathColumn) {
            BiologicalPath path = ( (BiologicalPathColumn) tc).getPathDefinition();

            Iterator iter = _set.iterator();
            while (iter.hasNext()) {
              BiologicalData drop = (BiologicalData) iter.next();
              for (int row = 0; row < _model.getRowCount(); row++) {
                BiologicalData data = (BiologicalData) _model.get(row);
                boolean found = false;
                Iterator iter2 = data.getInteractionDataList(path).iterator();
                while (iter2.hasNext()) {
                  if (drop.equals(iter2.next())) {
                    found = true;
                    break;
                  }
                }
                if (!found) {
                  _jTable.getSelectionModel().addSelectionInterval(row, row);
                }
              }
            }

            return;
          }
        }
      });

      //Hide linked data
      JMenuItem jMenuItem__hidelinked = new JMenuItem(
          "Hide Linked Data Not In...",
          (Icon) ApplicationResources.get("ICON_TABLE_COLUMN_DELETE16")
          );
      jMenuItem__hidelinked.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TableColumn tc = _model.getColumn(_column);

          if (tc instanceof BiologicalSetColumn) {
            BiologicalSetColumn col = (BiologicalSetColumn) tc;
            // Adds a data restriction built from the dropped set, with flag true, to the column
            // itself. The table-data-changed event then makes the table redraw its cells with the
            // restriction in place.
            col.addLinkRestriction(BiologicalLinkRestriction.
                                   createDataRestriction(_set, true));
            _model.fireTableDataChanged();
            return;
          }
          else
          if (tc instanceof BiologicalPathColumn) {
            ( (BiologicalPathColumn) tc).getPathDefinition();
            // For a path column the restriction goes on the last link definition of the path, the
            // hop that reaches the target data. For example, a three-link path gets it on defs[2].
            BiologicalLinkDefinition[] defs = ( (BiologicalPathColumn) tc).
                getPathDefinition().getPath();
            defs[defs.length - 1].addLinkRestriction(
                BiologicalLinkRestriction.createDataRestriction(_set, true));
            _model.fireTableDataChanged();
            return;
          }
        }
      });

      //Hide not linked data
      JMenuItem jMenuItem__hidenotlinked = new JMenuItem(
          "Hide Linked Data In...",
          (Icon) ApplicationResources.get("ICON_TABLE_COLUMN_DELETE16")
          );
      jMenuItem__hidenotlinked.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TableColumn tc = _model.getColumn(_column);

          if (tc instanceof BiologicalSetColumn) {
            BiologicalSetColumn col = (BiologicalSetColumn) tc;
            // Same as the item above, but the restriction is built with flag false.
            col.addLinkRestriction(BiologicalLinkRestriction.
                                   createDataRestriction(_set, false));
            _model.fireTableDataChanged();
            return;
          }
          else
          if (tc instanceof BiologicalPathColumn) {
            ( (BiologicalPathColumn) tc).getPathDefinition();
            BiologicalLinkDefinition[] defs = ( (BiologicalPathColumn) tc).
                getPathDefinition().getPath();
            defs[defs.length - 1].addLinkRestriction(
                BiologicalLinkRestriction.createDataRestriction(_set, false));
            _model.fireTableDataChanged();
            return;
          }
        }
      });

      //Cancel
      JMenuItem jMenuItem__cancel = new JMenuItem("Cancel",
          (Icon) ApplicationResources.get("ICON_GENERAL_STOP16"));
      jMenuItem__cancel.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          _set = null;
        }
      });

      add(jMenuItem__selectcommon);
      add(jMenuItem__selectuncommon);
      add(new JSeparator(SwingConstants.HORIZONTAL));
      add(jMenuItem__hidelinked);
      add(jMenuItem__hidenotlinked);
      add(new JSeparator(SwingConstants.HORIZONTAL));
      add(jMenuItem__cancel);
    }

    /**
     * All four fields are filled in by show and read by the item listeners. They persist on the
     * shared static instance until the next show.
     */
    private JTable _jTable;
    private BiologicalDataSet _model;
    private BiologicalDataSet _set;
    private int _column;

    public void show(Component c, int x, int y) {
      throw new UnsupportedOperationException(
          "This method is invalid. Use show( BiologicalDataSet, Component, int, int )."
          );
    }

    /**
     * Records the target table, the model, the dropped set and the model column index, then
     * displays the menu at (x, y) over c.
     */
    public void show(JTable jTable, BiologicalDataSet model,
                     BiologicalDataSet set, int column, Component c, int x,
                     int y) {
      _jTable = jTable;
      _model = model;
      _set = set;
      _column = column;
      super.show(c, x, y);
    }

  }

  private static final LinkDropPopupMenu LINKDROP_POPUPMENU = new
      LinkDropPopupMenu();

  /**
   * Public switch, false by default. The right-click copy popup appears only while it is true.
   */
  public boolean isShowingPopup = false;

  /********************************************************************************************
   * Mouse Listener
   ********************************************************************************************/

  private static final Pattern __URL_REGEX = Pattern.compile(
      "(@)(\\w+)(@)");

  public void mouseClicked(MouseEvent e) {
    if (e.getSource() instanceof JTable) {

      // Only left-button double-clicks continue; the button mask is checked through the event's
      // modifiers.
      if (e.getClickCount() == 2 && (e.getModifiers() & e.BUTTON1_MASK) > 0) {

        // Because the set is also the column model, set.getColumn accepts this view index
        // directly.
        int column_index = ( (JTable) e.getSource()).columnAtPoint(e.getPoint()
            );
        BiologicalDataSet set = (BiologicalDataSet) getModel();
        TableColumn tc = set.getColumn(column_index);
        // Columns that are not BiologicalColumns have no URL behaviour, so the click is ignored.
        if (! (tc instanceof BiologicalColumn)) {
          return;
        }
        BiologicalColumn column = (BiologicalColumn) tc;

        if (tc instanceof BiologicalFieldColumn &&
            ( (BiologicalFieldColumn) column).isColumnURL()) {
          BiologicalData data = (BiologicalData) set.get( ( (JTable) e.getSource()).
              rowAtPoint(e.getPoint()));
          data.getProperty(
              ( (BiologicalFieldColumn) column).getParent()).toString();

          // The URL template comes from the field definition of the clicked column's parent field,
          // not from the cell's value.
          BiologicalField field = data.getFieldDefinition( ( (
              BiologicalFieldColumn) column).getParent().getFieldID());
          StringBuffer URL = new StringBuffer().append(field.getURL());

          int start_idx = -1, end_idx = -1;

          // Replace each @field@ placeholder with that field's value
          while (true) {
            // Each pass rescans the whole buffer for an @word@ token, with group 2 holding the
            // field name. Its span starts at the first @ and runs for the length of the whole
            // match, and it is replaced by the row's value for that field. For example,
            // "...?id=@ACC@" with ACC equal to X1 becomes "...?id=X1". A replacement value that
            // itself contains an @word@ token is rescanned as well.
            Matcher matcher = __URL_REGEX.matcher(URL.toString());
            if (!matcher.find()) {
              break;
            }

            start_idx = matcher.start(1);
            end_idx = start_idx + matcher.group(0).length();
            URL.replace(start_idx,
                        end_idx,
                        data.getProperty(data.findField(matcher.group(2))).
                        toString()
                );
          }

          // Opens the completed URL through the application's web support.
          BiologicalBrain.getWebSupport().openURL(URL.toString());
        }

      }

      // Checked apart from the double-click branch, so any right-button click that reaches this
      // listener shows the copy popup while the flag is on.
      if (e.getButton() == e.BUTTON3 && isShowingPopup) {
        showCopyPopup(e);
      }

    }
  }

  /**
   * Builds a new one-item popup on every call. The event is captured in a final local so the
   * item's listener can look up the clicked column later.
   */
  private void showCopyPopup(MouseEvent mouseEvent) {
    final MouseEvent me = mouseEvent;
    JPopupMenu popup = new JPopupMenu();

    int column_index
    = ( (JTable) mouseEvent.getSource()).columnAtPoint(mouseEvent.getPoint()
        );
    // The item's label uses the name of the view column under the click.
    String columnName = getColumnName(column_index);

    JMenuItem menuitem1 = new JMenuItem("Copy " + columnName +
                                        " selection to new window");
    menuitem1.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // The column is computed again from the stored event point when the item is chosen, but
        // the selected rows are read at that later moment.
        int column = columnAtPoint(me.getPoint());

        TableColumn tc = getColumnModel().getColumn(column);
        BiologicalDataSet set = null;

        logger.fine("tc class = " + tc.getClass());

        // What gets copied depends on the column type: a link column copies the linked records of
        // the selected rows, a path column copies the path's targets, and a field column copies
        // the selected rows themselves.
        if (tc instanceof BiologicalSetColumn) {

          BiologicalLinkDefinition def = ( (BiologicalSetColumn) tc).
              getLinkDefinition();
          Class c = def.getLinkedClass( ( (BiologicalDataSet) getModel()).
                                       getDataClass());
          set = new BiologicalDataSet(c, false);

          int[] selected = getSelectedRows();
          logger.fine("selected[] length = " + selected.length);
          for (int i = 0; i < selected.length; i++) {
            BiologicalData data = (BiologicalData) ( (BiologicalDataSet)
                getModel()).get(selected[i]);
            Iterator iter = data.getInteractionData(def,
                def.getLinkRestrictions());
            while (iter.hasNext()) {
              set.add(iter.next());
            }
          }

        }
        else
        if (tc instanceof BiologicalPathColumn) {

          BiologicalPath def = ( (BiologicalPathColumn) tc).getPathDefinition();
          Class c = def.getTargetDataClass( ( (BiologicalDataSet) getModel()).
                                           getDataClass());
          set = new BiologicalDataSet(c, false);

          int[] selected = getSelectedRows();
          logger.fine("selected[] length = " + selected.length);
          for (int i = 0; i < selected.length; i++) {
            BiologicalData data = (BiologicalData) ( (BiologicalDataSet)
                getModel()).get(selected[i]);
            Iterator iter = data.getInteractionDataList(def).iterator();
            while (iter.hasNext()) {
              set.add(iter.next());
            }
          }

        } else if (tc instanceof BiologicalFieldColumn) {

          Class c = ((BiologicalDataSet) getModel()).getDataClass();
          set = new BiologicalDataSet(c, false);

          int[] selected = getSelectedRows();
          logger.fine("selected[] length = " + selected.length);
          for (int i = 0; i < selected.length; i++) {
            BiologicalData data = (BiologicalData) ( (BiologicalDataSet)
                getModel()).get(selected[i]);
            set.add(data);
          }

        } else {
          // Any other column type writes a message to standard error and opens no window.
          System.err.println("Program error - tc not instance of BiologicalSetColumn or BiologicalPathColumn");
          return;
        }

        // An empty result opens nothing. Otherwise a DATA_VIEWER internal frame of 300 by 300 is
        // opened, containing a DataViewerWidget of the set.
        if (set.size() > 0) {
          ApplicationInternalFrame frame = ApplicationInternalFrame.instance("DATA_VIEWER",
              true,
              BiologicalData.identity(set.getDataClass()), true, true, true,
              true);
          frame.getContentPane().setLayout(new GridLayout(1, 1));
          frame.getContentPane().add(new DataViewerWidget(set, true));
          frame.setSize(300, 300);
          frame.show();
        }
      }

    });

    // The popup is added to this table as a child before it is shown at the click position.
    this.add(popup);
    popup.add(menuitem1);
    popup.show(KDOMTable.this, mouseEvent.getX(), mouseEvent.getY());

  }

  public void mousePressed(MouseEvent mouseEvent) {
  }

  public void mouseReleased(MouseEvent e) { }

  public void mouseEntered(MouseEvent e) { }

  public void mouseExited(MouseEvent e) { }

  /**
   * Header Render and Mouse Listener for KDOMTable
   */
  public static class KDOMTableHeader extends JTableHeader {

    /**
     * The colours are read from the preferences once, when the class loads, and afterwards are
     * replaced only by the static listener below.
     */
    private static Color LINKED_COLOUR = (Color) ApplicationPreferences.get(
        "KDOM_TABLE_LINKED_HEADER_COLOUR");
    private static Color PATH_COLOUR = (Color) ApplicationPreferences.get(
        "KDOM_TABLE_PATH_HEADER_COLOUR");

    private static Icon ICON_ASCENDING = (Icon)
        ApplicationResources.get("ICON_CUSTOM_SORT_ASCENDING16");
    private static Icon ICON_DESCENDING = (Icon)
        ApplicationResources.get("ICON_CUSTOM_SORT_DESCENDING16");

    /**
     * These two Boolean constants serve as markers for the sort mode. Being the Boolean.TRUE and
     * Boolean.FALSE singletons, they compare correctly both with == in the click handler and with
     * equals in the popup.
     */
    private static final Boolean SORT_DATA = Boolean.TRUE;
    private static final Boolean SORT_NUMBER = Boolean.FALSE;

    /**
     * Per-header map from a TableColumn object to SORT_DATA or SORT_NUMBER. A column missing from
     * the map sorts by data value.
     */
    private HashMap SORT_OPTIONS = new HashMap();

    static {
      // Registered once per class load. It listens for the colour keys with their DEFAULT_SCHEMA.
      // prefix and updates the colours for every header.
      ApplicationPreferences.addPropertyChangeListener(new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          if (e.getPropertyName().equals(
              "DEFAULT_SCHEMA.KDOM_TABLE_LINKED_HEADER_COLOUR")) {
            LINKED_COLOUR = (Color) e.getNewValue();
          }
          else
          if (e.getPropertyName().equals(
              "DEFAULT_SCHEMA.KDOM_TABLE_PATH_HEADER_COLOUR")) {
            PATH_COLOUR = (Color) e.getNewValue();
          }
        }
      });
    }

    public KDOMTableHeader(BiologicalDataSet set,
                           JTable jTable) {
      // The set serves as the header's column model, and setTable links the header back to the
      // table it sorts.
      super(set);
      setTable(jTable);
      init();
    }

    /**
     * Header Renderer for KDOMTable
     */
    private class HeaderLabel extends JLabel implements TableCellRenderer {

      /**
       * A single label is reused for every header cell. getTableCellRendererComponent stores the
       * view column here so that paintComponent, which runs next, knows which column it is
       * drawing; -1 means no cell has been set up yet.
       */
      private int CURRENT_COLUMN = -1;
      /**
       * An 18 by 16 blank icon keeps room for the sort arrow, which paintComponent draws at x = 2.
       */
      private Icon BLANK_ICON = ApplicationResources.createBlankIcon(18, 16);

      // The header font follows global font changes, always in bold, while the header is shown.
      private final PropertyChangeListener FONT_LISTENER = new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals("DEFAULT_FONT")) {
              setFont( ( (Font) e.getNewValue()).deriveFont(Font.BOLD));
            }
          }
        };

      public HeaderLabel() {
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
      }

      public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (CURRENT_COLUMN == -1) {
          return;
        }

        // Link and path columns get a 2-pixel bar along the top, from x = 1 to the label width
        // less one, in the column type's colour.
        TableColumn tc = getColumnModel().getColumn(CURRENT_COLUMN);
        if (tc instanceof BiologicalSetColumn) {
          g.setColor(LINKED_COLOUR);
          g.fillRect(1, 1, getWidth() - 1, 2);
        }
        if (tc instanceof BiologicalPathColumn) {
          g.setColor(PATH_COLOUR);
          g.fillRect(1, 1, getWidth() - 1, 2);
        }

        // The arrow is painted over the space kept by the blank icon, ascending or descending to
        // match the header's current direction.
        if (CURRENT_COLUMN == SORT_COLUMN) {
          if (SORT_ASCENDING) {
            ICON_ASCENDING.paintIcon(this, g, 2, 0);
          }
          else {
            ICON_DESCENDING.paintIcon(this, g, 2, 0);
          }
        }
      }

      public Component getTableCellRendererComponent(JTable table,
          Object value,
          boolean isSelected,
          boolean hasFocus,
          int row,
          int column) {

        CURRENT_COLUMN = column;
        // A leading space pads the text away from the border. The header value must not be null,
        // since toString is called on it.
        setText(" " + value.toString());

        // The icon only keeps room for the arrow; paintComponent decides which arrow is drawn.
        if (SORT_COLUMN == column) {
          if (SORT_ASCENDING) {
            setIcon(BLANK_ICON);
          }
          else {
            setIcon(BLANK_ICON);
          }
        }
        else {
          setIcon(null);
        }

        setToolTipText(value.toString());

        return this;
      }
    }

    /**
     * Sort state shared by the renderer, the column listener and the click handler. SORT_COLUMN is
     * a view index, and -1 means no column is sorted.
     */
    private int SORT_COLUMN = -1;
    private boolean SORT_ASCENDING = true;

    private void init() {
      setReorderingAllowed(true);
      setResizingAllowed(true);
      setOpaque(false);

      getColumnModel().addColumnModelListener(new TableColumnModelListener() {
        public void columnAdded(TableColumnModelEvent e) {}

        public void columnRemoved(TableColumnModelEvent e) {}

        public void columnMoved(TableColumnModelEvent e) {
          // Keeps the arrow on the sorted column when that column itself is dragged. For example,
          // dragging the sorted column from 2 to 0 sets SORT_COLUMN to 0.
          if (SORT_COLUMN == e.getFromIndex()) {
            SORT_COLUMN = e.getToIndex();
            repaint();
          }
        }

        public void columnMarginChanged(ChangeEvent e) {}

        public void columnSelectionChanged(ListSelectionEvent e) {}
      });

      addMouseListener(new MouseListener() {
        public void mouseClicked(MouseEvent e) {
          if (e.getButton() == e.BUTTON1) {
            // Returns -1 for a point beyond the last column, so clicks on the empty area do not
            // sort.
            int column = getColumnModel().getColumnIndexAtX(e.getX());
            if (column < 0) {
              return;
            }

            // Clicking the sorted column again flips the direction, while clicking a new column
            // starts ascending. For example, clicking column 3 twice sorts it ascending and then
            // descending.
            if (SORT_COLUMN == column) {
              SORT_ASCENDING = !SORT_ASCENDING;
            }
            else {
              SORT_COLUMN = column;
              SORT_ASCENDING = true;
            }

            TableColumn tc = getColumnModel().getColumn(column);

            if (tc instanceof BiologicalSetColumn ||
                tc instanceof BiologicalPathColumn) {
              // A mode chosen in the popup is only stored; it takes effect here, on the next left
              // click, and falls back to data-value sorting if none was chosen.
              Object obj = SORT_OPTIONS.get(tc);
              if (obj == null) {
                obj = KDOMTableHeader.SORT_DATA;
              }

              // Sort mode 1 sorts by data value, 2 by number of linked data
              if (tc instanceof BiologicalSetColumn) {
                ( (BiologicalSetColumn) tc).
                    setSortMode(obj == SORT_DATA ?
                                (byte) 1 :
                                (byte) 2);
              }
              if (tc instanceof BiologicalPathColumn) {
                ( (BiologicalPathColumn) tc).
                    setSortMode(obj == SORT_DATA ?
                                (byte) 1 :
                                (byte) 2);
              }
            }

            ( (BiologicalDataSet) getColumnModel()).sortByColumn(column,
                SORT_ASCENDING);

            // Repaints so the arrow and the colour bars show the new sort state.
            repaint();
          }
          if (e.getButton() == e.BUTTON3) {
            // The popup is one static instance shared by all headers; show finds the header and
            // the column from its arguments.
            POPUPMENU.show(KDOMTableHeader.this, e.getX(), e.getY());
          }
        }

        public void mousePressed(MouseEvent e) {}

        public void mouseReleased(MouseEvent e) {}

        public void mouseEntered(MouseEvent e) {}

        public void mouseExited(MouseEvent e) {}
      });

      // This must be a HeaderLabel, because addNotify and removeNotify cast the default renderer
      // back to that type to reach its font listener.
      setDefaultRenderer(new HeaderLabel());
    }

    public void addNotify() {
      super.addNotify();
      // The font listener is registered only while the header is displayable, and removeNotify
      // takes it off before the header leaves the hierarchy.
      GlobalProperties.addPropertyChangeListener(((HeaderLabel) getDefaultRenderer()).FONT_LISTENER);
    }

    public void removeNotify() {
      GlobalProperties.removePropertyChangeListener(((HeaderLabel) getDefaultRenderer()).FONT_LISTENER);
      super.removeNotify();
    }

    /**
     * A single instance serves every header. show records which header and which column it was
     * opened for, and ACTION_LISTENER reads them.
     */
    private static class PopupMenu extends JPopupMenu {

      private JMenuItem jMenuItem__hide = new JMenuItem("Hide Column",
          (Icon) ApplicationResources.get("ICON_TABLE_COLUMN_DELETE16"));
      private JRadioButtonMenuItem jRadioButtonMenuItem__content = new
          JRadioButtonMenuItem("Sort By Data Value",
                               ( (Icon) ApplicationResources.get("ICON_BLANK16")));
      private JRadioButtonMenuItem jRadioButtonMenuItem__number = new
          JRadioButtonMenuItem("Sort By Number of Linked Data",
                               ( (Icon) ApplicationResources.get("ICON_BLANK16")));
      private JSeparator jSeparator = new JSeparator(JSeparator.HORIZONTAL);

      private KDOMTableHeader ___header;
      private int ___column_idx;

      public PopupMenu() {
        init();
      }

      private void init() {
        jMenuItem__hide.setActionCommand("HIDE_COLUMN");
        jRadioButtonMenuItem__content.setActionCommand("SORT_DATA");
        jRadioButtonMenuItem__number.setActionCommand("SORT_NUMBER");
        jMenuItem__hide.addActionListener(ACTION_LISTENER);
        jRadioButtonMenuItem__content.addActionListener(ACTION_LISTENER);
        jRadioButtonMenuItem__number.addActionListener(ACTION_LISTENER);

        // The two sort choices exclude each other, with data-value sorting selected from the
        // start.
        ButtonGroup bg = new ButtonGroup();
        jRadioButtonMenuItem__content.setSelected(true);
        bg.add(jRadioButtonMenuItem__content);
        bg.add(jRadioButtonMenuItem__number);
      }

      public void show(Component component, int x, int y) {
        // The component must be a KDOMTableHeader, or the cast fails. The column index is the view
        // column under x.
        ___header = (KDOMTableHeader) component;
        ___column_idx = ___header.getColumnModel().getColumnIndexAtX(x);

        TableColumn tc = ___header.getColumnModel().getColumn(___column_idx);
        // Items are rebuilt on every show: link and path columns get the two sort choices and
        // Hide, other columns get Hide alone.
        removeAll();

        if (tc instanceof BiologicalSetColumn ||
            tc instanceof BiologicalPathColumn) {
          // The first time a column's menu opens, SORT_DATA is recorded for it, so the lookup just
          // below never returns null.
          if (!___header.SORT_OPTIONS.containsKey(___header.getColumnModel().getColumn(___column_idx))) {
            ___header.SORT_OPTIONS.put(___header.getColumnModel().getColumn(
                ___column_idx), KDOMTableHeader.SORT_DATA);
          }
          if (___header.SORT_OPTIONS.get(___header.getColumnModel().getColumn(
              ___column_idx)).equals(KDOMTableHeader.SORT_NUMBER)) {
            jRadioButtonMenuItem__number.setSelected(true);
          }
          else {
            jRadioButtonMenuItem__content.setSelected(true);
          }

          add(jRadioButtonMenuItem__content);
          add(jRadioButtonMenuItem__number);
          add(jSeparator);
          add(jMenuItem__hide);
        }
        else {
          add(jMenuItem__hide);
        }
        super.show(component, x, y);
      }

      /**
       * The sort choices only record the mode in the header's map. HIDE_COLUMN removes the column
       * at the stored index through the table's data set and through the header's column model.
       */
      private ActionListener ACTION_LISTENER = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (e.getActionCommand().equals("SORT_DATA")) {
            ___header.SORT_OPTIONS.put(___header.getColumnModel().getColumn(
                ___column_idx), KDOMTableHeader.SORT_DATA);
          }
          else
          if (e.getActionCommand().equals("SORT_NUMBER")) {
            ___header.SORT_OPTIONS.put(___header.getColumnModel().getColumn(
                ___column_idx), KDOMTableHeader.SORT_NUMBER);
          }
          else
          if (e.getActionCommand().equals("HIDE_COLUMN")) {
            TableColumn tc = ___header.getTable().getColumnModel().getColumn(
                ___column_idx);
            ( (BiologicalDataSet) ___header.getTable().getModel()).
                removeColumn(tc);
            ___header.getColumnModel().removeColumn(tc);
          }
        }
      };

    }

    /**
     * Created once, and shared by every KDOMTableHeader in the application.
     */
    private static final PopupMenu POPUPMENU = new PopupMenu();

  }
}
