/*
 * Shows tag counts for chosen sequencing libraries in two linked tables. The left table lists
 * every library with a checkbox column, and the right table has one row per checked library and
 * one column per entered or dropped tag. Checking a library adds it to _expression_libraries,
 * which queues a total-count Job. When a blank tag cell is painted, the cell is marked LOADING and
 * a per-tag Job is queued. A minimum-priority worker thread drains QUEUE in order, caches results
 * in TOTAL_TAGS and TAG_COUNTS, writes the converted value into the expression model and fires a
 * row update so the renderer repaints with a colour. The constructor starts the worker after init
 * has built the UI, and closing the enclosing internal frame stops it.
 */
package ca.talralix.discoveryspace.sage;

import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.discoveryspace.DISCOVERYspace;
import ca.talralix.discoveryspace.gui.DataViewerWidget;
import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.discoveryspace.sage.kdom.LongTag;
import ca.talralix.discoveryspace.sage.kdom.ShortTag;
import ca.talralix.discoveryspace.sage.kdom.Tag;
import ca.talralix.discoveryspace.sage.venntable.TagInputField;
import ca.talralix.discoveryspace.sage.venntable.ToolbarButton;
import ca.talralix.gui.TableSelection;
import ca.talralix.gui.VerticalLabel;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalColumn;
import ca.talralix.kdom.BiologicalContainer;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDragAndDrop;
import ca.talralix.kdom.BiologicalField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TagExpressionViewerWidget
	extends JPanel
	implements Runnable {

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTANTS and ATTRIBUTES ////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static final int MODE_ABSOLUTE            = 0;
	/**
	 * The mode codes pick the arithmetic branch in calculateCellValue and the number format in the
	 * value renderer; the combo's item strings are mapped onto them in its item listener.
	 */
	private static final int MODE_RELATIVE_PERCENTAGE = 1;
	private static final int MODE_RELATIVE_PPM        = 2;

	/**
	 * Icons are resolved through the plugin class loader; getResource returns null for a missing
	 * resource, so a missing icon makes the toString call fail while the widget is being
	 * constructed.
	 */
	private final ClassLoader cl = DISCOVERYspace.getApplicationPluginManager().getPluginClassLoader();
	private final Icon ICON_CHECKMARK  = ApplicationResources.getImage(cl.getResource("icons/checkmark.gif").toString());
	private final Icon ICON_EMPTYMARK  = ApplicationResources.getImage(cl.getResource("icons/emptymark.gif").toString());
	private final Icon ICON_SELECTALL  = ApplicationResources.getImage(cl.getResource("toolbarButtonGraphics/text/AlignJustify16.gif").toString());
	private final Icon ICON_TOGGLE     = ApplicationResources.getImage(cl.getResource("toolbarButtonGraphics/general/Refresh16.gif").toString());

	private static final Logger logger = Logger.getLogger(TagExpressionViewerWidget.class.getName());
	/**
	 * Both tag drop branches check this limit against the dropped count plus the tag columns
	 * already shown, e.g. 45 shown + 6 dropped = 51 > 50, so the whole drop is refused.
	 */
	private static final int MAX_TAGS = 50;

	/**
	 * Read by the value renderer for formatting and by getExpressionColor; the mode listener
	 * assigns it only after recalculateCellValues has rewritten the cells.
	 */
	private int _current_mode = MODE_ABSOLUTE;
	/**
	 * Pinning the minimum and maximum size to the preferred size keeps the toolbar layout and the
	 * glue added after it from stretching or squeezing the combo.
	 */
	private JComboBox jComboBox__mode = new JComboBox(new Object[]{"Absolute", "Percentage", "Tags Per Million"}) {
		public Dimension getMaximumSize() {
			return getPreferredSize();
		}
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}
	};

	/**
	 * Holds a clone of the application-wide library list plus a protocol column; the checkbox
	 * column tc__libraries stores each library's checked state in this set.
	 */
	private BiologicalDataSet               _libraries                   = null;

	// every added library queues a lookup of its total tag count
	private BiologicalDataSet _expression_libraries = new BiologicalDataSet(Library.class, false) {
		// A Job with a null tag asks run() for the library's total; the lock matches the one the
		// value renderer takes when it appends. A Job is queued on every call, even for a library
		// already present, and getTotalTagCount then answers from TOTAL_TAGS. A null argument
		// fails at getClass.
		public boolean add(Object o) {
			if (Library.class.isAssignableFrom(o.getClass())) {
				synchronized (QUEUE) {
					QUEUE.addElement(new Job((Library) o, null));
				}
			}
			return super.add(o);
		}
	};

	/**
	 * Keys are the tag TableColumns in the expression table and values their Tag. Membership in
	 * the key set is how the header click handler, getNumberOfTagColumns and the value renderer
	 * tell tag columns from data columns such as the total-tags column.
	 */
	private final Map                       TAG_COLS                     = new HashMap();
	/**
	 * The checkbox editor sets this to the row being edited, and editingStopped reads it back; it
	 * is -1 until the first edit.
	 */
	private int                             _current_editor_library_row  = -1;
	private DataViewerWidget                widget__libraries            = null;
	/**
	 * The checkbox column of the library table; its model index is the column read and written for
	 * every check-state change.
	 */
	private TableColumn                     tc__libraries                = null;

	private TagInputField                   _tagInputField               = new TagInputField(true);

	/**
	 * FIFO work list: the value renderer and _expression_libraries.add append Jobs while holding
	 * its lock, and run() takes element 0.
	 */
	private Vector                          QUEUE                        = new Vector();
	/**
	 * Set by removeNotify or finalize, each of which also interrupts the worker so a sleeping
	 * worker wakes and sees it.
	 */
	private boolean                         SHUTDOWN                     = false;
	/**
	 * Shown as the scroll pane's row header, and only while at least one tag column exists.
	 */
	private final ExpressionColorLegend _expressionColorLegend = new ExpressionColorLegend();

	/**
	 * A unit of worker input: LIBRARY is required (the constructor rejects null) and a null TAG
	 * means "look up this library's total tag count".
	 */
	private static final class Job {
		public Library LIBRARY;
		public Tag TAG;
		public Job(Library l, Tag t) {
			if (l == null)
				throw new IllegalArgumentException();

			LIBRARY = l;
			TAG = t;
		}
	}

	// *** Library table ***

	private final ActionListener AL = new ActionListener() {
		// Shared by the toolbar add/remove buttons and the popup menu items, told apart by action
		// command. Each selected row index of the library table is used directly as an index into
		// _libraries, and the check column is updated to match the membership change.
		public void actionPerformed(ActionEvent e) {

			int colIdx = tc__libraries.getModelIndex();

			if (e.getActionCommand().equals("ADD_LIBRARIES")) {

				int[] selected = widget__libraries.getTable().getSelectedRows();

				for (int i = 0; i < selected.length; i++) {
					_expression_libraries.add(_libraries.get(selected[i]));
					_libraries.setValueAt(Boolean.TRUE, selected[i], colIdx);
				}

			} else if (e.getActionCommand().equals("REMOVE_LIBRARIES")) {

				int[] selected = widget__libraries.getTable().getSelectedRows();

				for (int i = 0; i < selected.length; i++) {
					_expression_libraries.remove(_libraries.get(selected[i]));
					_libraries.setValueAt(Boolean.FALSE, selected[i], colIdx);
				}

			}
		}
	};

	// *** Expression Table ***

	private static final Object LOADING = new Object();

	/**
	 * The slider's range is 10 to 70 px, and the unlocked columns may be dragged within the same
	 * bounds.
	 */
	private final int TAG_COL_MIN_WIDTH = 10;
	private final int TAG_COL_MAX_WIDTH = 70;
	private int _tagColWidth = 30;
	/**
	 * Starts true; the doClick in init selects the lock checkbox, whose listener sets it true
	 * again, so tag columns begin pinned at 30 px.
	 */
	private boolean _tagColWidthLocked = true;
	/**
	 * Setting the minimum, maximum and preferred width all to _tagColWidth fixes each tag column
	 * at exactly that width, so the user cannot drag it.
	 */
	private void lockWidthForTagColumns() {
		Iterator it = TAG_COLS.keySet().iterator();

		while (it.hasNext()) {
			TableColumn tc = (TableColumn) it.next();
			tc.setMinWidth(_tagColWidth);
			tc.setMaxWidth(_tagColWidth);
			tc.setPreferredWidth(_tagColWidth);
		}
	}

	/**
	 * Restores the 10 to 70 px range but leaves each column's current width, so the columns stay
	 * as they were until the user drags them.
	 */
	private void unlockWidthForTagColumns() {
		Iterator it = TAG_COLS.keySet().iterator();

		while (it.hasNext()) {
			TableColumn tc = (TableColumn) it.next();
			tc.setMinWidth(TAG_COL_MIN_WIDTH);
			tc.setMaxWidth(TAG_COL_MAX_WIDTH);
		}
	}

	// *** Constructor ***

	public TagExpressionViewerWidget() {
		super();

		// The library list is cloned from the application-wide set, and the protocol column is
		// added to the clone.
		_libraries = SAGE.instance().LIBRARIES;
		_libraries = (BiologicalDataSet) _libraries.clone();
		_libraries.addColumn(Library.FIELD_PROTOCOL.createColumn());

		// init must finish first because the worker writes into the expression model and fires row
		// updates on it.
		init();

		_queue_thread = new Thread(this);
		// Minimum priority lets the count lookups yield to the event thread.
		_queue_thread.setPriority(Thread.MIN_PRIORITY);
		_queue_thread.start();
	}

	/**
	 * A second stop path besides removeNotify: it raises the flag and interrupts the worker so
	 * that it leaves its loop.
	 */
	protected void finalize() {
		SHUTDOWN = true;
		_queue_thread.interrupt();
	}

	/**
	 * The running worker holds this widget, so finalize never runs while it does: the worker is
	 * stopped when the widget's window is closed, not when the window only moves to another
	 * desktop.
	 */
	public void removeNotify() {
		JInternalFrame frame = (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, this);
		if (frame != null && frame.isClosed()) {
			SHUTDOWN = true;
			_queue_thread.interrupt();
		}
		// Swing's own removeNotify still has to run whether or not the worker was stopped.
		super.removeNotify();
	}

	// *** Methods ***

	private void addTag(Tag tag) {

		// getColumnIndex matches the tag sequence against the model column headers, so entering or
		// dropping an already shown tag does nothing.
		if (getColumnIndex(tag) != -1)
			return;

		// Every tag column gets model index 0. Its identifier and header are both the tag
		// sequence, and getColumnIndex and recalculateCellValues find tag columns by that header.
		TableColumn tc__expression = new TableColumn(0);
		tc__expression.setIdentifier(tag.getProperty(Tag.FIELD_SEQUENCE));
		tc__expression.setHeaderValue(tag.getProperty(Tag.FIELD_SEQUENCE));
		tc__expression.setHeaderRenderer(TAG_COLUMN_HEADER_RENDERER);

		tc__expression.setCellRenderer(TAG_VALUE_CELL_RENDERER);
		// A new column follows the current lock state: pinned at the slider width when locked,
		// otherwise free between 10 and 70 px.
		tc__expression.setMinWidth((_tagColWidthLocked) ? _tagColWidth : TAG_COL_MIN_WIDTH);
		tc__expression.setMaxWidth((_tagColWidthLocked) ? _tagColWidth : TAG_COL_MAX_WIDTH);
		tc__expression.setPreferredWidth(_tagColWidth);

		// The tag must be registered before addColumn, because the columnAdded listener counts
		// TAG_COLS members to decide whether the legend shows; registering afterwards would leave
		// the legend hidden for the first tag.
		TAG_COLS.put(tc__expression, tag);

		widget__expression.getTable().addColumn(tc__expression);

		// move new column to the left
		widget__expression.getTable().moveColumn(tc__expression.getModelIndex(), 0);
	}

	/**
	 * Each column is taken out of the column model before its map entry is dropped through the
	 * iterator, which avoids a concurrent-modification failure. The columnRemoved listener counts
	 * only columns still in the model, so the legend hides after the last one. Counts already
	 * cached in TAG_COUNTS stay.
	 */
	private void removeAllTags() {
		JTable table = widget__expression.getTable();
		TableColumnModel tableColumnModel = table.getColumnModel();

		for (Iterator iter = TAG_COLS.keySet().iterator(); iter.hasNext(); ) {
			tableColumnModel.removeColumn((TableColumn) iter.next());
			iter.remove();
		}
	}

	/**
	 * Finds the column by reverse lookup over TAG_COLS; returns false when the tag has no column,
	 * and otherwise removes it from both the column model and the map.
	 */
	private boolean removeTag(Tag tag) {
		TableColumn tc__expression = (TableColumn) findKey(TAG_COLS, tag);

		if (tc__expression == null)
			return false;

		widget__expression.getTable().getColumnModel().removeColumn(tc__expression);
		TAG_COLS.remove(tc__expression);

		return true;
	}

	/**
	 * Linear scan returning the key of the first entry whose value equals the argument, or null;
	 * equality is the value type's equals, here Tag.
	 */
	private static Object findKey(Map map, Object value) {
		Iterator i = map.entrySet().iterator();
		Map.Entry entry;

		while (i.hasNext()) {
			entry = (Map.Entry) i.next();
			if (entry.getValue().equals(value))
				return entry.getKey();
		}

		return null;
	}

	/**
	 * Counts only the view columns that are keys of TAG_COLS, so the total-tags column and other
	 * data columns are excluded.
	 */
	private int getNumberOfTagColumns() {
		int count = 0;
		Enumeration cols = widget__expression.getTable().getColumnModel().getColumns();

		while (cols.hasMoreElements())
			if (TAG_COLS.containsKey(cols.nextElement()))
				count++;

		return count;
	}

	// QUEUE table & thread

	private Thread _queue_thread;

	// The worker stores counts while the event thread paints them, so the maps are synchronized.
	private Map TOTAL_TAGS = Collections.synchronizedMap(new HashMap());
	/**
	 * TAG_COUNTS maps each Library to its own synchronized map of Tag to count, where -1 marks a
	 * failed lookup. TOTAL_TAGS maps a Library to its total, and holds 0 after a failed lookup.
	 * Only the worker creates the inner maps, so the check-then-put below needs no extra lock.
	 */
	private Map TAG_COUNTS = Collections.synchronizedMap(new HashMap());

	// *** Thread ***

	public void run() {
		// Polls every 250 ms while the queue is empty instead of waiting on a monitor; one job is
		// processed per pass, so a stop request is seen between jobs.
		while (!SHUTDOWN) {

			// the wait
			try {
				if (QUEUE.isEmpty()) {
					Thread.currentThread().sleep(250);
					continue;
				}
			} catch (InterruptedException ex) {
				// Woken to stop, or early: the loop checks SHUTDOWN and the queue again.
				continue;
			}

			// job
			Job job = (Job) QUEUE.remove(0);
			// A continue inside this try still runs the finally block, so every job refreshes its
			// library's row, including total-count jobs and tags whose column is gone.
			try {

				// total tag count
				if (job.TAG == null) {
					// The total is only cached here; percentage and per-million values read it
					// later through calculateCellValue.
					getTotalTagCount(job.LIBRARY);
					continue;
				}

				// look up count
				Integer tag_count = new Integer(((Library.TagCountFactory) BiologicalBrain.getNervousSystem(job.LIBRARY)).getTagCount(job.LIBRARY, job.TAG));

				// store count
				Map map = (Map) TAG_COUNTS.get(job.LIBRARY);

				// A small inner map created on the first count for this library.
				if (map == null) {
					map = Collections.synchronizedMap(new HashMap(0, 1));
					TAG_COUNTS.put(job.LIBRARY, map);
				}

				// The count is stored before the cell is written so that calculateCellValue,
				// called next, finds it.
				map.put(job.TAG, tag_count);

				// display column
				int colIdx = getColumnIndex(job.TAG);

				// The tag's column was removed while the job waited, so the count stays cached but
				// no cell is updated.
				if (colIdx == -1)
					continue;

				// The value is converted with the mode current at this moment, e.g. 30 tags in
				// percentage mode with a total of 600000 gives 0.005.
				_expression_libraries.setValueAt(calculateCellValue(job.LIBRARY, job.TAG, _current_mode), job.LIBRARY, colIdx);

			} catch (Exception ex) {
				// On failure -1 is cached and written straight into the cell in every mode, so the
				// renderer shows "x" and getExpressionColor returns the dark yellow error colour.
				ex.printStackTrace();

				Integer errorInt = new Integer(-1);

				// store count
				Map map = (Map) TAG_COUNTS.get(job.LIBRARY);

				if (map == null) {
					map = Collections.synchronizedMap(new HashMap(0, 1));
					TAG_COUNTS.put(job.LIBRARY, map);
				}

				map.put(job.TAG, errorInt);

				// display column
				int colIdx = getColumnIndex(job.TAG);

				if (colIdx == -1)
					continue;

				_expression_libraries.setValueAt(errorInt, job.LIBRARY, colIdx);
			} finally {
				// Notifies the table that the library's row changed so the renderer repaints it
				// with the new values.
				int idx = _expression_libraries.indexOf(job.LIBRARY);
				_expression_libraries.fireTableRowsUpdated(idx, idx);
			}
		}
	}

	/**
	 * Returns the model column index whose header equals the tag's sequence, or -1 when no column
	 * shows the tag.
	 */
	private int getColumnIndex(Tag t) {

		Object tagSeq = t.getProperty(Tag.FIELD_SEQUENCE);
		for (int i = 0; i < _expression_libraries.getColumnCount(); i++) {
			TableColumn tc = _expression_libraries.getColumn(i);

			if (tc.getHeaderValue().equals(tagSeq))
				return i;

		}

		return -1;
	}

	/**
	 * Synchronized because the worker's total-count jobs and the event thread's recalculation both
	 * call it. It answers from the TOTAL_TAGS cache first, then from the library's stored
	 * property, and asks the library's TagCountFactory only when that property is null or 0. The
	 * result is written to both the cache and the library.
	 */
	private synchronized int getTotalTagCount(Library l) {

		// lookup total tags
		if (TOTAL_TAGS.containsKey(l))
			return ((Number) TOTAL_TAGS.get(l)).intValue();

		try {
			Integer i = (Integer) l.getProperty(Library.FIELD_TOTAL_TAGS);

			// if not stored in memory
			if (i == null || i.intValue() == 0)
				i = new Integer(((Library.TagCountFactory) BiologicalBrain.getNervousSystem(l)).getTotalTagCount(l));

			TOTAL_TAGS.put(l, i);
			l.setProperty(Library.FIELD_TOTAL_TAGS, i, true);

			return i;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Caching 0 after a failure stops repeated lookups; relative values then divide by
			// zero, which the renderer shows as an error.
			TOTAL_TAGS.put(l, new Integer(0));
			return 0;
		}
	}

	// *** Expression Table Updaters ***

	private Object calculateCellValue (Library l, Tag t, int mode) {

		// Returns BLANK_ENTRY when no count is cached yet, which makes the renderer queue a
		// lookup; otherwise it returns the count or a value derived from it according to mode.
		Map map = (Map) TAG_COUNTS.get(l);
		Object count = null;

		if (map == null)
			return BiologicalContainer.BLANK_ENTRY;

		count = map.get(t);

		if (count == null)
			return BiologicalContainer.BLANK_ENTRY;

		if (count == LOADING)
			return count;

		// Cached counts are Integers, so any other type falls into this exception.
		if (!(count instanceof Number))
			throw new RuntimeException();

		int tag_count = ((Number) count).intValue();

		// The -1 failure marker is kept as it is in every mode.
		if (tag_count == -1)
			return new Integer(tag_count);

		// Worked example with 30 tags and a library total of 600000: absolute gives 30, percentage
		// 100*30/600000 = 0.005, per million 1000000*30/600000 = 50.0.
		switch (mode) {
			case (MODE_ABSOLUTE):
				return new Integer(tag_count);

			case (MODE_RELATIVE_PERCENTAGE):
				// The arithmetic is float, so a total of 0 gives Infinity (or NaN for a count of
				// 0) instead of an exception, and the renderer shows such values as "x".
				return new Float(100.0F * tag_count / getTotalTagCount(l));

			case (MODE_RELATIVE_PPM):
				return new Float(1000000.0F * tag_count / getTotalTagCount(l));

			default:
				throw new RuntimeException();
		}
	}

	/**
	 * Rewrites every tag cell of every expression row for the given mode and then repaints.
	 * Synchronized on the widget and on the model so a rebuild does not interleave with another
	 * one.
	 */
	private synchronized void recalculateCellValues(int mode) {

		synchronized (_expression_libraries) {

			for (Iterator itRows = _expression_libraries.iterator(); itRows.hasNext(); ) {
				Library l = (Library) itRows.next();

				for (int i = 0; i < _expression_libraries.getColumnCount(); i++) {
					TableColumn tc = _expression_libraries.getColumn(i);
					// BiologicalColumns are the data columns, such as the total tags; only the
					// remaining columns are tag columns.
					if (tc instanceof BiologicalColumn)
						continue;

					String tagSequence = tc.getHeaderValue().toString();

					// A tag column header must be the 17-character long-tag or the 10-character
					// short-tag sequence; other lengths raise an exception, and the length also
					// picks the Tag class.
					if (tagSequence.length() != 17 && tagSequence.length() != 10)
						throw new RuntimeException();

					Class c;
					if (tagSequence.length() == 17)
						c = LongTag.class;
					else
						c = ShortTag.class;

					// TAG_COUNTS is keyed by the Tag objects taken from jobs, so this lookup
					// depends on an instance built from the same sequence being equal to it.
					Tag t = (Tag) BiologicalData.instance(c, tagSequence);
					Object obj = calculateCellValue(l, t, mode);

					_expression_libraries.setValueAt(obj, l, i);

				}
			}

		}
		widget__expression.repaint();
	}

	/**
	 * Renders tag cells from the model value, ignoring the value parameter. LOADING shows a black
	 * blank cell. A blank cell in a tag column is marked LOADING and queued once, so later paints
	 * see LOADING. Numbers show as "x" for -1, NaN or Infinity, as a coloured empty cell for 0,
	 * and otherwise as formatted text.
	 */
	private final TableCellRenderer TAG_VALUE_CELL_RENDERER = new TableCellRenderer() {
		// "#0" prints whole counts, e.g. 1234 as "1234", and "#0.0" prints relative values with
		// one decimal, e.g. 12.345 as "12.3".
		private final DecimalFormat COUNT_FORMAT = new DecimalFormat("#0");
		private final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#0.0");

		// One label per state is reused for every cell, as is usual for renderers, so each call
		// resets the text and colours it shows.
		private final JLabel jLabelError = new JLabel("x");
		private final JLabel jLabelBlank = new JLabel("");
		private final JLabel jLabel = new JLabel("");

		public Component getTableCellRendererComponent(JTable jTable, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			Object o = ((BiologicalDataSet) jTable.getModel()).getValueAt(row, column);

			if (o == LOADING)
				return jLabelBlank;

			Library library = (Library) ((BiologicalDataSet) jTable.getModel()).get(row);
			Tag tag = (Tag) TAG_COLS.get(jTable.getColumnModel().getColumn(column));

			if (o == BiologicalContainer.BLANK_ENTRY || o == null) {
				// Only a column found in TAG_COLS can start a lookup. Setting LOADING and queueing
				// happen under the QUEUE lock, so the cell is marked before the worker can take
				// the job; non-tag blanks just show the blank label.
				if (tag != null) {
					// initiate load
					synchronized (QUEUE) {
						((BiologicalDataSet) jTable.getModel()).setValueAt(LOADING, row, column);
						QUEUE.addElement(new Job(library, tag));
					}
				} else
					return jLabelBlank;
			} else {
				double d = ((Number) o).doubleValue();

				// -1 is the failure marker and NaN or Infinity come from a zero library total.
				if (d == -1 || Double.isNaN(d) || Double.isInfinite(d))
					return jLabelError;

				String text;
				// A zero count shows no text, only the background colour.
				if (d == 0)
					text = null;
				else
					text = (_current_mode == MODE_ABSOLUTE) ? COUNT_FORMAT.format(d) : DECIMAL_FORMAT.format(d);

				jLabel.setText(text);
				jLabel.setToolTipText(text);

				// The colour comes from the cached counts, not from the displayed value, and the
				// text uses the reverse of the background colour.
				Color expressionColor = getExpressionColor(library, tag);
				jLabel.setBackground(expressionColor);
				jLabel.setForeground(ExpressionColor.getReverseColor(expressionColor));

				return jLabel;
			}

			return jLabelBlank;
		}

		// Called in the field initializer, and returns this so the configured renderer can be
		// assigned directly. The value label must be opaque for its background colour to show.
		TableCellRenderer init() {
			jLabel.setOpaque(true);
			jLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			jLabelError.setHorizontalAlignment(SwingConstants.CENTER);
			jLabelError.setForeground(Color.YELLOW.darker());
			jLabelError.setToolTipText("Error!");

			jLabelBlank.setOpaque(true);
			jLabelBlank.setBackground(Color.BLACK);
			jLabelBlank.setToolTipText("Loading ...");

			return this;
		}
	}.init();

	// *** Expression Table ***

	private DataViewerWidget widget__expression;

	// popup menu
	private final JPopupMenu jPopupMenu__libraries = new JPopupMenu() {
		public void show(Component c, int x, int y) {
			super.show(c, x, y);
		}
	};

	/**
	 * The menu items reuse the toolbar buttons' action commands and listener, so both paths run
	 * the same add/remove code.
	 */
	private void initPopupMenu() {
		JMenuItem jMenuItem__add = new JMenuItem("Add Selected Libraries");
		JMenuItem jMenuItem__remove = new JMenuItem("Remove Selected Libraries");
		jPopupMenu__libraries.add(jMenuItem__add);
		jPopupMenu__libraries.add(jMenuItem__remove);

		jMenuItem__add.setActionCommand("ADD_LIBRARIES");
		jMenuItem__remove.setActionCommand("REMOVE_LIBRARIES");
		jMenuItem__add.addActionListener(AL);
		jMenuItem__remove.addActionListener(AL);
	}

	/**
	 * Copies the selected cells as tab-separated text with a first line of column names and one
	 * line per selected row, with no newline after the last row; e.g. 2 rows by 3 columns give 3
	 * lines of 3 fields. An empty selection leaves the clipboard unchanged.
	 */
	protected void copyToClipboard() {
		final String DELIMINATOR = "\t";
		final String NEWLINE = "\n";

		JTable expressionTable = widget__expression.getTable();
		BiologicalDataSet model = (BiologicalDataSet) expressionTable.getModel();

		// figure out cells to copy
		int[] rows = expressionTable.getSelectedRows();
		int[] cols = expressionTable.getSelectedColumns();
		for (int i=0; i<cols.length; i++)
			cols[i] = expressionTable.convertColumnIndexToModel(cols[i]);

		int selectionArea = rows.length * cols.length;
		if (selectionArea == 0)
			return;

		// copy cells to buffer
		StringBuffer buf = new StringBuffer(selectionArea * 10);
		for (int c=0; c<cols.length; c++) {
			buf.append(model.getColumnName(cols[c]));
			if (c != cols.length-1)
				buf.append(DELIMINATOR);
		}
		buf.append(NEWLINE);

		for (int r=0; r<rows.length; r++) {
			for (int c=0; c<cols.length; c++) {
				Object value = model.getValueAt(rows[r], cols[c]);
				// Cells holding a BiologicalField are replaced by that field's property on the
				// row's object, and null values are written as empty fields.
				if (value instanceof BiologicalField) {
					BiologicalData data = (BiologicalData) model.get(rows[r]);
					value = data.getProperty((BiologicalField) value);
				}
				buf.append((value == null) ? "" : value);
				if (c != cols.length-1)
					buf.append(DELIMINATOR);
			}
			if (r != rows.length-1)
				buf.append(NEWLINE);
		}

		// copy buffer to clipboard
		StringSelection ss = new StringSelection(buf.toString());
		// The StringSelection is passed both as the contents and as its own clipboard owner.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// INITIALIZATION //////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void init() {

		// *** Initialization of GUI ***

		widget__libraries = new DataViewerWidget(_libraries, false);
		// The expression table wraps _expression_libraries, so rows appear as libraries are
		// checked and the worker writes into this same model.
		widget__expression = new DataViewerWidget(_expression_libraries, false);

		// JTable scroll pane upper left corner component
		final JSlider jSlider_tagColWidth = new JSlider();
		// Vertical and inverted, so moving the slider down widens the tag columns. The slider is
		// disabled while unlocked, so its changes only ever re-pin locked columns.
		jSlider_tagColWidth.setToolTipText("Change width of Tag columns");
		jSlider_tagColWidth.setOrientation(JSlider.VERTICAL);
		jSlider_tagColWidth.setInverted(true);
		jSlider_tagColWidth.setMinimum(TAG_COL_MIN_WIDTH);
		jSlider_tagColWidth.setMaximum(TAG_COL_MAX_WIDTH);
		jSlider_tagColWidth.setValue(_tagColWidth);
		jSlider_tagColWidth.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				_tagColWidth = jSlider_tagColWidth.getValue();
				lockWidthForTagColumns();
				jSlider_tagColWidth.repaint();

			}
		});

		final JCheckBox jCheckBox_lockTagColWidth = new JCheckBox();
		jCheckBox_lockTagColWidth.setToolTipText("Lock width of Tag columns");
		jCheckBox_lockTagColWidth.addChangeListener(new ChangeListener() {
			public void stateChanged (ChangeEvent e) {
				_tagColWidthLocked = jCheckBox_lockTagColWidth.isSelected();
				jSlider_tagColWidth.setEnabled(_tagColWidthLocked);

				if (_tagColWidthLocked) {
					jSlider_tagColWidth.grabFocus();
					lockWidthForTagColumns();
				} else
					unlockWidthForTagColumns();
			}
		});

		// Selects the lock box at start-up so its listener runs once, enabling the slider and
		// pinning the tag column widths.
		jCheckBox_lockTagColWidth.doClick();

		// The custom layout gives the legend the viewport's visible extent at position 0,0 instead
		// of its preferred size, so the legend fills the row-header area and stays in place while
		// the table scrolls.
		final JViewport jViewport = new JViewport() {
			public LayoutManager createLayoutManager() {
				final JViewport viewport = this;
				final Rectangle bounds = new Rectangle();

				LayoutManager layout = new LayoutManager() {
					public void addLayoutComponent(String name, Component comp) {}
					public void removeLayoutComponent(Component comp) {}
					public Dimension preferredLayoutSize(Container parent) { return parent.getComponent(0).getPreferredSize(); }
					public Dimension minimumLayoutSize(Container parent) { return parent.getComponent(0).getMinimumSize(); }
					public void layoutContainer(Container parent) {
						bounds.setSize(viewport.getExtentSize());
						parent.getComponent(0).setBounds(bounds);
					}
				};

				return layout;
			}
		};
		jViewport.setView(_expressionColorLegend);
		// Hidden until a tag column exists; the column model listener toggles it.
		jViewport.setVisible(false);

		((JComponent) jViewport.getView()).setBorder(BorderFactory.createCompoundBorder(
			UIManager.getBorder("TableHeader.cellBorder"),
			BorderFactory.createMatteBorder(0, 0, 0, 3, UIManager.getColor("TableHeader.background").darker())
		));

		final JButton JButtonRemoveAll = new ToolbarButton("icons/xmark.gif");
		JButtonRemoveAll.setBorder(BorderFactory.createEmptyBorder());
		JButtonRemoveAll.setToolTipText("Remove All Tags");
		JButtonRemoveAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String msg = "<html>Are sure you want to <br>" +
				"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<b>Remove ALL tags?";
				// A YES answer removes every tag column; any other answer leaves them.
				int optionChosen = JOptionPane.showInternalConfirmDialog(TagExpressionViewerWidget.this, msg, "Confirmation", JOptionPane.YES_NO_OPTION);
				if (optionChosen == JOptionPane.YES_OPTION)
					removeAllTags();
			}});

		// Stacks the remove-all button, the width slider, which has the only vertical weight and
		// so takes the spare height, and the lock checkbox in the scroll pane's upper-left corner.
		final JPanel corner = new JPanel(new GridBagLayout());
		corner.setForeground(UIManager.getColor("TableHeader.foreground"));
		corner.setBackground(UIManager.getColor("TableHeader.background"));
		corner.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		corner.add(
			JButtonRemoveAll,
			new GridBagConstraints(
				0, 0, 1, 1,    		// x, y (gridx, gridy), w, h (gridwidth, gridheight)
				0.0, 0.0,			// wX, wY (weightx, weighty)
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),			// top, left, bottom, right padding
				0, 0						// ipadx, ipadY
			)
		);
		corner.add(
			jSlider_tagColWidth,
			new GridBagConstraints(
				0, 1, 1, 1,        			// x, y (gridx, gridy), w, h (gridwidth, gridheight)
				0.0, 1.0,					// wX, wY (weightx, weighty)
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),		// top, left, bottom, right padding
				0, 0						// ipadx, ipadY
			)
		);
		corner.add(
			jCheckBox_lockTagColWidth,
			new GridBagConstraints(
				0, 2, 1, 1,        			// x, y (gridx, gridy), w, h (gridwidth, gridheight)
				0.0, 0.0,					// wX, wY (weightx, weighty)
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),		// top, left, bottom, right padding
				0, 0						// ipadx, ipadY
			)
		);
		final JScrollPane jScrollPane = widget__expression.getScrollPane();
		// Scrolling re-runs the legend viewport's layout so the legend is laid out again at the
		// visible extent.
		jScrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				jViewport.doLayout();
			}
		});
		jScrollPane.setRowHeader(jViewport);
		jScrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, corner);
		final JTable expressionTable = widget__expression.getTable();
		// With auto-resize off, the fixed-width tag columns are not stretched to fill the view,
		// and the table scrolls horizontally instead.
		expressionTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		expressionTable.addColumn(Library.FIELD_TOTAL_TAGS.createColumn());
		// Keeps the legend visible only while at least one tag column is in the model;
		// checkTagColumns runs on every add and remove.
		expressionTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			public void columnAdded(TableColumnModelEvent e) { checkTagColumns(); }
			public void columnRemoved(TableColumnModelEvent e) { checkTagColumns(); }
			public void columnMoved(TableColumnModelEvent e) {}
			public void columnMarginChanged(ChangeEvent e) {}
			public void columnSelectionChanged(ListSelectionEvent e) {}

			void checkTagColumns() {
				jViewport.setVisible(getNumberOfTagColumns() > 0);
			}
		});

		// copy
		final AbstractAction copier = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				copyToClipboard();
			}
		};

		// replace default copy action (TransferHandler)
		KeyStroke[] kss = expressionTable.getRegisteredKeyStrokes();
		// Drops every registered keystroke action; the table's input map binds the copy keystroke
		// to the "copy" action name, so replacing that name in the action map sends the copy
		// keystroke to copyToClipboard.
		for (int i=0; i<kss.length; i++)
			expressionTable.unregisterKeyboardAction(kss[i]);
		expressionTable.getActionMap().put("copy", copier);

		// delete Tag column
		final JTableHeader expressionTableHeader = expressionTable.getTableHeader();
		// A click removes a tag column only when it falls on the header's remove icon; clicks
		// elsewhere, or on non-tag headers, are ignored. Counts cached for the tag stay.
		expressionTableHeader.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				TableColumnModel tableColumnModel = expressionTableHeader.getColumnModel();
				// getColumnIndexAtX returns -1 for a point outside every column, so such clicks
				// end here.
				int col = tableColumnModel.getColumnIndexAtX(e.getX());
				if (col < 0)
					return;
				TableColumn tableColumn = tableColumnModel.getColumn(col);
				if (!TAG_COLS.containsKey(tableColumn))
					return;
				// isOnRemoveButton changes both the rectangle and the point it receives;
				// getHeaderRect and getPoint each return a new object, so nothing shared is
				// changed.
				Rectangle headerRect = expressionTableHeader.getHeaderRect(col);
				if (TAG_COLUMN_HEADER_RENDERER.isOnRemoveButton(headerRect, e.getPoint())) {
					tableColumnModel.removeColumn(tableColumn);
					TAG_COLS.remove(tableColumn);
				}
			}
		});

		// *** Selection Mechanisms in Libraries Widget ***

		class IconButton
			extends JButton {

			/**
			 * One fixed size returned as the minimum, maximum and preferred size keeps these
			 * toolbar buttons square at 20 px.
			 */
			private final Dimension SIZE = new Dimension(20, 20);

			public IconButton(Icon icon) {
				super(icon);
			}

			public Dimension getMinimumSize() {
				return SIZE;
			}

			public Dimension getMaximumSize() {
				return SIZE;
			}

			public Dimension getPreferredSize() {
				return SIZE;
			}
		}

		JButton jButtonSelectAll = new IconButton(ICON_SELECTALL);
		jButtonSelectAll.setToolTipText("Select All");
		jButtonSelectAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TableSelection.selectAll(widget__libraries.getTable());
			}
		});

		JButton jButtonToggleSelection = new IconButton(ICON_TOGGLE);
		jButtonToggleSelection.setToolTipText("Toggle Row Selection");
		jButtonToggleSelection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TableSelection.toggleSelection(widget__libraries.getTable());
			}
		});

		final JButton jButtonAdd = new IconButton(ICON_CHECKMARK);
		jButtonAdd.setToolTipText("Add currently selected libraries.");
		jButtonAdd.setActionCommand("ADD_LIBRARIES");
		jButtonAdd.addActionListener(AL);
		// Disabled until the library table has a selection; the selection listener below turns
		// both buttons on and off together.
		jButtonAdd.setEnabled(false);

		final JButton jButtonRemove = new IconButton(ICON_EMPTYMARK);
		jButtonRemove.setToolTipText("Remove currently selected libraries.");
		jButtonRemove.setActionCommand("REMOVE_LIBRARIES");
		jButtonRemove.addActionListener(AL);
		jButtonRemove.setEnabled(false);

		// listener on button state
		widget__libraries.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged (ListSelectionEvent e) {
				boolean selected = widget__libraries.getTable().getSelectedRowCount() > 0;
				jButtonAdd.setEnabled(selected);
				jButtonRemove.setEnabled(selected);
			}
		});

		JToolBar jToolBar = widget__libraries.getToolBar();
		jToolBar.addSeparator();
		jToolBar.add(jButtonSelectAll);
		jToolBar.add(jButtonToggleSelection);
		jToolBar.addSeparator();
		jToolBar.add(jButtonAdd);
		jToolBar.add(jButtonRemove);

		// monitors model - updates library table checkboxes
		_expression_libraries.addTableModelListener(new TableModelListener() {
			// Only DELETE events start a resync. Each event replaces lastTask, and any earlier
			// queued task finds it is no longer lastTask and returns, so a burst of deletions
			// leads to one pass that sets each library's checkbox from its membership in
			// _expression_libraries.
			Runnable lastTask;
			public void tableChanged(TableModelEvent e) {

				if (e.getType() != TableModelEvent.DELETE)
					return;

				lastTask = new Runnable() {
					public void run() {
						if (lastTask != this)
							return;

						int colIdx = tc__libraries.getModelIndex();

						Iterator libs = _libraries.iterator();

						while (libs.hasNext()) {
							BiologicalData data = (BiologicalData) libs.next();

							Boolean checked = (_expression_libraries.contains(data)) ? Boolean.TRUE : Boolean.FALSE;

							_libraries.setValueAt(checked, data, colIdx);
						}
					}
				};

				SwingUtilities.invokeLater(lastTask);
			}

		});

		// *** Expression Table ***

		// paint mode [ abs / rel ]
		jComboBox__mode.setSelectedItem("Absolute");
		widget__expression.getToolBar().add(jComboBox__mode);
		// The selection is set before this listener is added, so no event fires for it. DESELECTED
		// events are ignored, each item string maps to its mode code, and the cells are
		// recalculated before _current_mode and the legend change.
		jComboBox__mode.addItemListener(new ItemListener() {
			public void itemStateChanged (ItemEvent e) {

				if (e.getStateChange() != ItemEvent.SELECTED)
					return;

				Object o = e.getItem();
				int mode = MODE_ABSOLUTE;

				if (o.equals("Absolute"))
					mode = MODE_ABSOLUTE;

				if (o.equals("Percentage"))
					mode = MODE_RELATIVE_PERCENTAGE;

				if (o.equals("Tags Per Million"))
					mode = MODE_RELATIVE_PPM;

				if (mode == _current_mode)
					return;

				// relative / absolute mode
				recalculateCellValues(mode);

				_current_mode = mode;
				_expressionColorLegend.setRelative(_current_mode != MODE_ABSOLUTE);
			}
		});

		widget__expression.getToolBar().add(Box.createGlue());

		// *** Library Table ***

		tc__libraries = new TableColumn(0);
		// The checkbox column of the library table: model index 0, identifier "SEARCH" and an
		// empty header.
		tc__libraries.setIdentifier("SEARCH");
		tc__libraries.setHeaderValue("");
		// A BLANK_ENTRY is drawn unchecked; any other value is cast to Boolean.
		tc__libraries.setCellRenderer(new TableCellRenderer() {
			private JCheckBox jCheckBox = new JCheckBox();

			public Component getTableCellRendererComponent (JTable jTable, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

				Object o = ((BiologicalDataSet) jTable.getModel()).getValueAt(row, column);
				if (o == BiologicalContainer.BLANK_ENTRY)
					o = Boolean.FALSE;
				jCheckBox.setSelected(((Boolean) o).booleanValue());

				return jCheckBox;
			}
		});
		// Records the edited row for editingStopped, and a null value starts the editor unchecked.
		tc__libraries.setCellEditor(new DefaultCellEditor(new JCheckBox()) {
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
				_current_editor_library_row = row;

				if (value == null) {
					delegate.setValue(Boolean.FALSE);
					return editorComponent;
				}

				delegate.setValue(value);
				return editorComponent;
			}
		});
		((BiologicalDataSet) widget__libraries.getTable().getModel()).setColumnEditable(tc__libraries, true);

		// adds/removes libraries from the selected libraries list
		tc__libraries.getCellEditor().addCellEditorListener(new CellEditorListener() {
			// Reads the committed value back from the model at the recorded row and adds or
			// removes that library to match. A blank value changes nothing.
			public void editingStopped(ChangeEvent e) {
				// synchronized to sync with changes to selected libraries
				synchronized (_libraries) {
					if (_current_editor_library_row == -1)
						return;

					Library library =  (Library) _libraries.get(_current_editor_library_row);
					Object o = _libraries.getValueAt(_current_editor_library_row, tc__libraries.getModelIndex());

					if (o == BiologicalData.BLANK_ENTRY)
						return;

					// is now selected
					if ((Boolean) o)
						_expression_libraries.add(library);
					// is now unselected
					else
						_expression_libraries.remove(library);
				}
			}

			public void editingCanceled(ChangeEvent e) {

			}
		});

		initPopupMenu();

		// Right-click opens the popup only when rows are selected, so the add/remove items always
		// have rows to act on.
		widget__libraries.getTable().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON3)
					return;

				if (widget__libraries.getTable().getSelectedRowCount() <= 0)
					return;

				jPopupMenu__libraries.show(widget__libraries.getTable(), e.getX(), e.getY());
			}
		});

		widget__libraries.getTable().addColumn(tc__libraries);
		widget__libraries.getTable().moveColumn(tc__libraries.getModelIndex(), 0);
		// Fixed at 20 px wide, just enough for the checkbox.
		tc__libraries.setMinWidth(20);
		tc__libraries.setMaxWidth(20);
		tc__libraries.setPreferredWidth(20);

		// *** Tags Editor / Viewer ***

		JPanel jPanel__left = new JPanel(new BorderLayout());
		jPanel__left.add(widget__libraries, BorderLayout.CENTER);
		jPanel__left.add(_tagInputField, BorderLayout.SOUTH);

		// Each entered sequence goes through actionExpression, which adds a column for it unless
		// one already exists.
		_tagInputField.addListener(new TagInputField.TagEnteredListener() {
			public void tagEntered(String tagSequence) {
				actionExpression(tagSequence);
			}
		});
		_tagInputField.addListener(new TagInputField.LongTagModeListener() {
			public void longTagModeChanged(boolean longTagMode) {
				// do nothing
			}
		});

		jPanel__left.setBorder(new TitledBorder("Available"));

		widget__expression.setBorder(new TitledBorder("Results"));

		JSplitPane jSplitPane = new JSplitPane(
			JSplitPane.HORIZONTAL_SPLIT,
			jPanel__left,
			// center panel
			widget__expression
			// end center panel
		);

		jSplitPane.setDividerSize(10);
		// The left library panel starts 175 px wide, and the one-touch arrows can collapse either
		// side.
		jSplitPane.setDividerLocation(175);
		jSplitPane.setOneTouchExpandable(true);

		setLayout(new BorderLayout());
		add(jSplitPane);

		// *** Drop Targets ***

		BiologicalDragAndDrop.BiologicalDropTarget tagsDropTarget = new BiologicalDragAndDrop.BiologicalDropTarget() {

			public void dragEnter(DropTargetDragEvent e) {
				// do nothing
			}

			public void dragOver(DropTargetDragEvent e) {
				// do nothing
			}

			public void dropActionChanged(DropTargetDragEvent e) {
				// do nothing
			}

			public void dragExit(DropTargetEvent e) {
				// do nothing
			}

			// A set of tags is checked against MAX_TAGS and added whole; a set of any other data
			// class falls through to the single-tag check. A single tag is handled the same way as
			// a one-element set. Other flavours just complete the drop.
			public void drop(DropTargetDropEvent e) {

				try {

					// Drop of a tag set
					if (e.getTransferable().isDataFlavorSupported(BiologicalDragAndDrop.getDataFlavor(BiologicalDataSet.class))) {

						BiologicalDataSet set = (BiologicalDataSet) e.getTransferable().getTransferData(BiologicalDragAndDrop.getDataFlavor(BiologicalDataSet.class));

						if (!(Tag.class.isAssignableFrom(set.getDataClass()))) {
							// not a set of tags; fall through to the tag check below
						// big posse sets
						} else if (set.size() + getNumberOfTagColumns() > MAX_TAGS) {
							// The drop is completed before the modal warning opens, so the drag
							// ends even though none of its tags are added.
							e.dropComplete(true);
							JOptionPane.showMessageDialog(
								DISCOVERYspace.getApplicationFrame(),
								"You are attempting to display too many tags.\n" +
								"A maximum of " + MAX_TAGS + " tags can be displayed at once.",
								"Too Many Tags",
								JOptionPane.WARNING_MESSAGE
							);
							return;
						} else {
							for (Iterator iter = set.iterator() ; iter.hasNext(); )
								addTag((Tag) iter.next());
							e.dropComplete(true);
							return;
						}
						// end Drop of a tag set
					}

					// drop of tags
					if (e.getTransferable().isDataFlavorSupported(BiologicalDragAndDrop.getDataFlavor(Tag.class))) {

						// Wrapping the single tag in a one-element set lets it share the limit
						// check and add loop; e.g. with 50 tag columns already shown, 1 + 50 > 50
						// refuses it.
						BiologicalDataSet set = new BiologicalDataSet(new BiologicalData[] { (BiologicalData) e.getTransferable().getTransferData(BiologicalDragAndDrop.getDataFlavor(Tag.class)) }, false);
						// big posse sets
						if (set.size() + getNumberOfTagColumns() > MAX_TAGS) {
							e.dropComplete(true);
							JOptionPane.showMessageDialog(
								DISCOVERYspace.getApplicationFrame(),
								"You are attempting to display too many tags.\n" +
								"A maximum of " + MAX_TAGS + " tags can be displayed at once.",
								"Too Many Tags",
								JOptionPane.WARNING_MESSAGE
							);
							return;
						} else {
							for (Iterator iter = set.iterator() ; iter.hasNext(); )
								addTag((Tag) iter.next());
							e.dropComplete(true);
						}
						// end drop of tags

					// unknown
					} else {
						e.dropComplete(true);
					}
					// end unknown

				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (UnsupportedFlavorException ex) {
					ex.printStackTrace();
				}

			}

			public void signalDropAvailable(BiologicalDragAndDrop.BiologicalDropClass transferable_class) {
				// do nothing
			}

			public void signalDropUnavailable() {
				// do nothing
			}

			// Advertises that this target accepts single tags and tag sets.
			private BiologicalDragAndDrop.BiologicalDropClass[] CLASSES = {
				new BiologicalDragAndDrop.BiologicalDataDropClass(Tag.class),
				new BiologicalDragAndDrop.BiologicalDataSetDropClass(Tag.class)
			};

			public BiologicalDragAndDrop.BiologicalDropClass[] getValidDropClasses() {
				return CLASSES;
			}

			public int getValidDropActions() {
				return DnDConstants.ACTION_COPY_OR_MOVE;
			}

		};

		// Registering both the table and its scroll pane lets drops land on the empty area below
		// the last row too.
		BiologicalDragAndDrop.makeComponentDropTarget(widget__expression.getTable(), tagsDropTarget);
		BiologicalDragAndDrop.makeComponentDropTarget(widget__expression.getScrollPane(), tagsDropTarget);

		BiologicalDragAndDrop.BiologicalDropTarget libsDropTarget = new BiologicalDragAndDrop.BiologicalDropTarget() {
			public void dragEnter(DropTargetDragEvent e) {
				// do nothing
			}

			public void dragOver(DropTargetDragEvent e) {
				// do nothing
			}

			public void dropActionChanged(DropTargetDragEvent e) {
				// do nothing
			}

			public void dragExit(DropTargetEvent e) {
				// do nothing
			}

			public void drop(DropTargetDropEvent e) {
				try {

					// A dropped library toggles its checkbox: selected becomes unselected and the
					// reverse. A blank entry counts as unselected. A set also offers its class's
					// flavour, so it is left to the set branch below.
					if (e.getTransferable().isDataFlavorSupported(BiologicalDragAndDrop.getDataFlavor(Library.class)) && !e.getTransferable().isDataFlavorSupported(BiologicalDragAndDrop.getDataFlavor(BiologicalDataSet.class))) {

						BiologicalDataSet set = new BiologicalDataSet(new BiologicalData[] { (BiologicalData) e.getTransferable().getTransferData(BiologicalDragAndDrop.getDataFlavor(Library.class)) }, false);

						for (Iterator iter = set.iterator(); iter.hasNext(); ) {
							Library library = (Library) iter.next();

							// Dropped libraries are matched to rows by identifier. Column 0 is the
							// model index given to tc__libraries, and the dropped library object
							// itself is used as the row key and added to or removed from the
							// expression set.
							for (Iterator iter2 = _libraries.iterator(); iter2.hasNext(); ) {
								BiologicalData data = (BiologicalData) iter2.next();
								if (library.getIdentifier().equals(data.getIdentifier())) {
									int idx = _libraries.indexOf(data);
									Object o = _libraries.getValueAt(idx, tc__libraries.getModelIndex());

									// provides the entry with value
									if (o == BiologicalData.BLANK_ENTRY) {
										_libraries.setValueAt(Boolean.TRUE, library, 0);
										_expression_libraries.add(library);
										continue;
									}
									// unselects a selected library
									if (((Boolean) o).booleanValue()) {
										_libraries.setValueAt(Boolean.FALSE, library, 0);
										_expression_libraries.remove(library);
									// selects an unselected component
									} else {
										_libraries.setValueAt(Boolean.TRUE, library, 0);
										_expression_libraries.add(library);
									}
								}
							}

						}
						// One full refresh after all toggles redraws the changed checkboxes.
						_libraries.fireTableDataChanged();

						e.dropComplete(true);
						return;

					} else if (e.getTransferable().isDataFlavorSupported(BiologicalDragAndDrop.getDataFlavor(BiologicalDataSet.class))) {

						// Same per-library toggle as above, applied to each element of a dropped
						// set, each of which is cast to Library.
						BiologicalDataSet set = (BiologicalDataSet) e.getTransferable().getTransferData(BiologicalDragAndDrop.getDataFlavor(BiologicalDataSet.class));

						for (Iterator iter = set.iterator(); iter.hasNext(); ) {
							Library library = (Library) iter.next();

							for (Iterator iter2 = _libraries.iterator(); iter2.hasNext(); ) {
								BiologicalData data = (BiologicalData) iter2.next();
								if (library.getIdentifier().equals(data.getIdentifier())) {
									int idx = _libraries.indexOf(data);
									Object o = _libraries.getValueAt(idx, tc__libraries.getModelIndex());

									// provides the entry with value
									if (o == BiologicalData.BLANK_ENTRY) {
										_libraries.setValueAt(Boolean.TRUE, library, 0);
										_expression_libraries.add(library);
										continue;
									}
									// unselects a selected library
									if (((Boolean) o).booleanValue()) {
										_libraries.setValueAt(Boolean.FALSE, library, 0);
										_expression_libraries.remove(library);
									// selects an unselected component
									} else {
										_libraries.setValueAt(Boolean.TRUE, library, 0);
										_expression_libraries.add(library);
									}
								}
							}

						}
						_libraries.fireTableDataChanged();

						e.dropComplete(true);
						return;
					}

					// Other flavours are accepted and nothing changes.
					e.dropComplete(true);
					return;

				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (UnsupportedFlavorException ex) {
					ex.printStackTrace();
				}
			}

			public void signalDropAvailable(BiologicalDragAndDrop.BiologicalDropClass transferable_class) {
				// do nothing
			}

			public void signalDropUnavailable() {
				// do nothing
			}

			private BiologicalDragAndDrop.BiologicalDropClass[] CLASSES = {
				new BiologicalDragAndDrop.BiologicalDataDropClass(Library.class),
				new BiologicalDragAndDrop.BiologicalDataSetDropClass(Library.class),
			};

			public BiologicalDragAndDrop.BiologicalDropClass[] getValidDropClasses() {
				return CLASSES;
			}

			public int getValidDropActions() {
				return DnDConstants.ACTION_COPY_OR_MOVE;
			}
		};

		BiologicalDragAndDrop.makeComponentDropTarget(widget__libraries.getTable(), libsDropTarget);
		BiologicalDragAndDrop.makeComponentDropTarget(widget__libraries.getScrollPane(), libsDropTarget);

	}

	/**
	 * Long-tag mode of the input field picks LongTag, otherwise ShortTag; the instance is built
	 * from the typed sequence, and addTag ignores a sequence that already has a column.
	 */
	private void actionExpression(String tagSequence) {
		Class c;
		if (_tagInputField.isLongMode()) {
			c = LongTag.class;
		} else {
			c = ShortTag.class;
		}
		Tag tag = (Tag) BiologicalData.instance(c, tagSequence);
		addTag(tag);
	}

	/**
	 * Returns dark yellow when no count is cached or the lookup failed. Absolute mode, or a count
	 * under 2, colours by the raw count; otherwise it colours by the fraction of the total, e.g.
	 * 30/600000 = 0.00005, so percentage and per-million modes give the same colours.
	 */
	private Color getExpressionColor(Library l, Tag t) {

		Map map = (Map) TAG_COUNTS.get(l);
		Number n;

		if (map == null || (n = (Number) map.get(t)) == null || n.intValue() < 0)
			return Color.YELLOW.darker();

		int absCount = ((Number) n).intValue();
		int totalTags = ((Integer) TOTAL_TAGS.get(l)).intValue();

		if (_current_mode == MODE_ABSOLUTE || absCount < 2)
			return ExpressionColor.instance().getColor(absCount);

		return ExpressionColor.instance().getColor((float) absCount / totalTags);
	}

	/**
	 * One shared panel draws every tag header: the remove icon at the top and the sequence in a
	 * vertical label filling the rest.
	 */
	private static class TagColumnHeaderRenderer implements TableCellRenderer {

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			vLabelTag.setText(value.toString());

			return jPanelTag;
		}

		/**
		 * Lays out the shared panel at the header cell's size and tests whether the point falls
		 * inside the icon. E.g. a header at x = 120 and a click at x = 125 become 5 and 0 before
		 * the point is converted into the icon label's coordinates.
		 */
		public boolean isOnRemoveButton(Rectangle headerRect, Point p) {
			// translate the point into the header cell's own coordinates
			p.x -= headerRect.x;
			headerRect.x = 0;

			jPanelTag.setBounds(headerRect);
			jPanelTag.doLayout();
			return jLabelRemove.contains(SwingUtilities.convertPoint(jPanelTag, p, jLabelRemove));
		}

		/**
		 * Field initializers run before the constructor body, so these components exist when the
		 * constructor adds them to the panel.
		 */
		private final JPanel jPanelTag = new JPanel();
		private final VerticalLabel vLabelTag = new VerticalLabel();
		private final JLabel jLabelRemove = new JLabel(ApplicationResources.getImage("icons/xmark.gif"));

		TagColumnHeaderRenderer() {
			vLabelTag.setFont(new Font("Monospaced", Font.PLAIN, 10));
			vLabelTag.setForeground(UIManager.getColor("TableHeader.foreground"));

			jPanelTag.setBackground(UIManager.getColor("TableHeader.background"));
			jPanelTag.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			jPanelTag.setLayout(new GridBagLayout());
			// The icon takes only its own size at the top, while the vertical label has all the
			// weight and fills the remaining height.
			jPanelTag.add(
				jLabelRemove,
				new GridBagConstraints(
					0, 0, 1, 1,        			// x, y (gridx, gridy), w, h (gridwidth, gridheight)
					0.0, 0.0,					// wX, wY (weightx, weighty)
					GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 1, 0),		// top, left, bottom, right padding
					0, 0						// ipadx, ipadY
				)
			);
			jPanelTag.add(
				vLabelTag,
				new GridBagConstraints(
					0, 1, 1, 1,        			// x, y (gridx, gridy), w, h (gridwidth, gridheight)
					1.0, 1.0,					// wX, wY (weightx, weighty)
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 0),		// top, left, bottom, right padding
					0, 0						// ipadx, ipadY
				)
			);
		}

	}

	/**
	 * Instance field initializers run before the constructor body, so this renderer already exists
	 * when init and addTag use it.
	 */
	private final TagColumnHeaderRenderer TAG_COLUMN_HEADER_RENDERER = new TagColumnHeaderRenderer();


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// TESTING /////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void main(String[] args) {

		// Stand-alone check of the colour legend alone: the "R" toggle switches it between
		// relative and absolute display.
		final ExpressionColorLegend expressionColorLegend = new ExpressionColorLegend();

		final JToggleButton jToggleButton = new JToggleButton("R");
		jToggleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				expressionColorLegend.setRelative(jToggleButton.isSelected());
			}
		});
		JFrame f = new JFrame("testing ...");
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		f.setLocation(60, 700);
		f.getContentPane().setLayout(new GridLayout());
		f.getContentPane().add(jToggleButton);
		f.getContentPane().add(expressionColorLegend);
		f.pack();
		f.show();

	}
}
