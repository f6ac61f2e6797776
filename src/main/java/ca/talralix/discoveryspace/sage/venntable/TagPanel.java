/*
 * Shows tag counts as a table with tags as rows and libraries as columns, backed by a
 * TagTableModel, plus a row header of tag names and row sums, a column header with library names,
 * sums and reference controls, a toolbar and a progress/status bar. Toolbar controls change the
 * model's current Mode (display mode, log scale, value cut-off) or its filter and then have the
 * model update. Header clicks sort the model by a row, column, tag or sum and then select what was
 * clicked. The selection can be copied to the clipboard as tab-separated text, or the table
 * exported as CSV on a separate thread; both use the same whole-number formatting rule. Dropped
 * libraries, library comparisons and tags select matching columns or rows, and selected rows can
 * be dragged out as a tag set.
 */
package ca.talralix.discoveryspace.sage.venntable;

import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.discoveryspace.sage.kdom.LibraryComparison;
import ca.talralix.discoveryspace.sage.kdom.Tag;
import ca.talralix.gui.TableSelection;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDragAndDrop;
import ca.talralix.util.CustomCursor;
import ca.talralix.util.ExceptionViewer;
import ca.talralix.util.FileChooser;
import ca.talralix.util.SystemProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Construction order matters: _jTableTags must already hold its TagTableModel when TagTableHeader
 * is created, because that header's constructor reads the table's current header and model. The
 * helpers below cast the table model to TagTableModel, so it must stay one while the panel is in
 * use.
 */
class TagPanel extends JPanel {

    /**
     * The one table of the panel; its selection model is shared with the row header list, so a
     * single row selection drives both views.
     */
    private JTable _jTableTags;
    /**
     * Drop kinds accepted by DropTarget: a single Library, LibraryComparison or Tag, or a data set
     * of any of those three classes.
     */
    private final static BiologicalDragAndDrop.BiologicalDropClass[] DROP_CLASSES = new BiologicalDragAndDrop.BiologicalDropClass[]{
        new BiologicalDragAndDrop.BiologicalDataDropClass(Library.class),
        new BiologicalDragAndDrop.BiologicalDataDropClass(LibraryComparison.class),
        new BiologicalDragAndDrop.BiologicalDataDropClass(Tag.class),
        new BiologicalDragAndDrop.BiologicalDataSetDropClass(Library.class),
        new BiologicalDragAndDrop.BiologicalDataSetDropClass(LibraryComparison.class),
        new BiologicalDragAndDrop.BiologicalDataSetDropClass(Tag.class)
    };

    /**
     * Saves the table contents to a CSV file chosen by the user.
     */
    private class Export extends Thread {

        /**
         * Field separator for the CSV output; lines are joined with the platform line separator
         * NEWLINE, and a final NEWLINE ends the file.
         */
        private final String DELIMINATOR = ",";
        private final String NEWLINE = SystemProperties.NEWLINE;
        /**
         * createSaveOptions builds these check boxes again at the start of every run, and they are
         * read only after the save dialog returns, so they hold the choices made for this export.
         */
        private JCheckBox __saveRefCols;
        private JCheckBox __saveTotalTags;
        private JCheckBox __saveSelectedTags;

        /**
         * Shows the save dialog with the options accessory, works out which model columns and rows
         * to write, then writes a header line, an optional sums line and one line per row, with
         * the model's progress listener around the writing. Runs on its own thread, started by the
         * Save button.
         */
        public void run() {
            FileChooser fc = new FileChooser("csv", "Comma Separated Values");

            // The accessory must exist before the dialog opens, because building it creates the
            // check boxes that are read further down.
            fc.setAccessory(createSaveOptions());

            fc.showSaveDialogs(TagPanel.this);

            File file = fc.getSelectedFile();

            // Cancelling returns before progress starts, so nothing is written and the progress
            // listener gets neither start nor end.
            if (file == null) {
                return;
            }

            TagTableModel ttm = getTagTableModel();
            // Reference columns are left out only in relative modes and only when Reference
            // Columns is unticked; in other modes that option is disabled and every column is
            // kept.
            boolean skipRef = ttm.getMode().isRelative() && !__saveRefCols.isSelected();
            int colCount = ttm.getColumnCount();
            int refCount = skipRef ? ttm.getReferenceLibsCount() : 0;
            // Sized for the kept columns. With 5 table columns, 2 of them reference, and skipRef
            // true, cols gets 3 entries. They follow the on-screen column order but hold model
            // indices, so the model getters read the library the user sees.
            int[] cols = new int[colCount - refCount];
            int i = 0;

            for (int c = 0; c < colCount; c++) {
                int modelCol = _jTableTags.convertColumnIndexToModel(c);

                if (skipRef && ttm.isReference(modelCol)) {
                    continue;
                }

                cols[i++] = modelCol;
            }

            int[] rows;

            // Either the selected view rows or every model row in order; Selected Rows Only can be
            // ticked only when the selection covered at least one cell.
            if (__saveSelectedTags.isSelected()) {
                rows = _jTableTags.getSelectedRows();
            } else {
                rows = new int[ttm.getRowCount()];

                for (int k = 0; k < rows.length; k++) {
                    rows[k] = k;
                }
            }

            // This is the ProgressAndStatusbar that the constructor handed to the model; start and
            // end enclose the whole write.
            ProgressListener progressListener = getTagTableModel().getProgressListener();

            progressListener.start(this);

            try {
                Writer w = new BufferedWriter(new FileWriter(file));
                // The first header cell stays empty for the row-name column, and with sums a
                // second empty cell sits above the row-sum column. Columns A and B give ",A,B"
                // without sums. With sums they give ",,A,B", followed by ",Sum,sumA,sumB".
                boolean saveTotalTags = __saveTotalTags.isSelected();

                // write headers
                if (saveTotalTags) {
                    w.write(DELIMINATOR);
                }

                for (int c = 0; c < cols.length; c++) {
                    // A leading '*' marks columns the model reports as active references, the same
                    // as in the clipboard copy.
                    String star = ttm.isActiveReference(cols[c]) ? "*" : "";

                    w.write(DELIMINATOR + star + ttm.getColumnName(cols[c]));
                }

                if (saveTotalTags) {
                    w.write(NEWLINE + DELIMINATOR + "Sum");

                    for (int c = 0; c < cols.length; c++) {
                        w.write(DELIMINATOR + ttm.getColumnTagsSum(cols[c]));
                    }
                }

                // write data
                for (int r = 0; r < rows.length; r++) {
                    // Each data line is the row name, then the row sum if requested, then one cell
                    // per kept column.
                    w.write(NEWLINE + ttm.getRowName(rows[r]));

                    if (saveTotalTags) {
                        w.write(DELIMINATOR + ttm.getRowTagsSum(rows[r]));
                    }

                    for (int c = 0; c < cols.length; c++) {
                        Object value = ttm.getValueAt(rows[r], cols[c]);

                        // A null value becomes an empty cell. Doubles are normalised: 7.0 is
                        // written as 7, 0.25 as 0.25, and infinite or NaN values as empty cells.
                        // Any other object is written with its toString.
                        if (value == null) {
                            value = "";
                        }

                        if (value instanceof Double) {
                            double num = ((Double) value).doubleValue();

                            if (Double.isInfinite(num) || Double.isNaN(num)) {
                                value = "";
                            } else {
                                // isInteger tolerates an error below 1e-7, so 12.00000001 is
                                // written as 12.
                                if (isInteger(num)) {
                                    value = "" + (long) num;
                                } else {
                                    value = "" + num;
                                }
                            }
                        }

                        w.write(DELIMINATOR + value);
                    }
                }

                w.write(NEWLINE);
                w.close();
            } catch (IOException x) {
                // Write failures are shown in an error dialog instead of being thrown, so
                // progressListener.end below still runs.
                ExceptionViewer.showErrorDialog(x);
            }

            progressListener.end(this);
        }

        /**
         * Builds the three options in a titled vertical box shown beside the file chooser, and
         * keeps each check box in its field for run to read.
         */
        private Box createSaveOptions() {
            // True when the selection has at least one row and one column; otherwise Selected Rows
            // Only stays disabled and the export writes every row.
            final boolean anyCellsSelected =
                (_jTableTags.getSelectedRowCount() * _jTableTags.getSelectedColumnCount()) > 0;

            __saveSelectedTags = new JCheckBox("Selected Rows Only");
            __saveSelectedTags.setToolTipText("Save only the selected rows");
            __saveSelectedTags.setEnabled(anyCellsSelected);

            __saveTotalTags = new JCheckBox("Sums for rows and cols");
            __saveTotalTags.setToolTipText("Save total tags for each row and column");

            __saveRefCols = new JCheckBox("Reference Columns");
            __saveRefCols.setToolTipText("Save columns that are marked as Reference");
            // Reference Columns applies only in relative modes, matching the skipRef test in run.
            // It starts unticked, so by default reference columns are left out.
            __saveRefCols.setEnabled(getTagTableModel().getMode().isRelative());

            final Box box = Box.createVerticalBox();

            box.setBorder(BorderFactory.createTitledBorder("Save Options"));
            box.add(__saveSelectedTags);
            box.add(__saveTotalTags);
            box.add(__saveRefCols);

            return box;
        }
    }

    /**
     * A tag paired with its row index, comparable against tags for binary search.
     */
    private static class Tag_Index implements Comparable {

        /**
         * tag is the sort key and index the row it came from; the index survives the array being
         * sorted in selectTags.
         */
        public final Tag tag;
        public final int index;

        public Tag_Index(Tag tag, int index) {
            this.tag = tag;
            this.index = index;
        }

        /**
         * Accepts either another Tag_Index or a bare Tag, because Arrays.binarySearch in
         * selectTags compares array elements against a Tag key. Both cases delegate to
         * Tag.compareTo, so sorting and searching use the same order.
         */
        public int compareTo(Object o) {
            if (o instanceof Tag_Index) {
                return tag.compareTo(((Tag_Index) o).tag);
            }

            return tag.compareTo(o);
        }
    }

    /**
     * Selects the libraries or tags that are dropped onto the panel.
     */
    private class DropTarget implements BiologicalDragAndDrop.BiologicalDropTarget {

        public BiologicalDragAndDrop.BiologicalDropClass[] getValidDropClasses() {
            return DROP_CLASSES;
        }

        /**
         * Copy and move drops are handled alike; a drop only changes the table selection.
         */
        public int getValidDropActions() {
            return DnDConstants.ACTION_COPY_OR_MOVE;
        }

        /**
         * The availability signals and drag callbacks are all empty, so the panel gives no hover
         * feedback of its own during a drag.
         */
        public void signalDropAvailable(BiologicalDragAndDrop.BiologicalDropClass transferable_class) {}

        public void signalDropUnavailable() {}

        public void dragEnter(DropTargetDragEvent dtde) {}

        public void dragOver(DropTargetDragEvent dtde) {}

        public void dropActionChanged(DropTargetDragEvent dtde) {}

        public void dragExit(DropTargetEvent dte) {}

        /**
         * Tries the data flavors in a fixed order (data set, Library, LibraryComparison, Tag) and
         * handles only the first one the transferable supports. Libraries select columns and tags
         * select rows. The append flag keeps the current selection only when it already spans
         * every row (for libraries) or every column (for tags); otherwise the drop replaces it.
         */
        public void drop(DropTargetDropEvent dtde) {
            try {
                DataFlavor flavor = BiologicalDragAndDrop.getDataFlavor(BiologicalDataSet.class);

                if (dtde.getTransferable().isDataFlavorSupported(flavor)) {
                    BiologicalDataSet set = (BiologicalDataSet) dtde.getTransferable()
                                                                    .getTransferData(flavor);

                    // A set of libraries selects columns and a set of tags selects rows; a set of
                    // any other class returns with the selection unchanged.
                    if (Library.class.isAssignableFrom(set.getDataClass())) {
                        selectLibs(set.iterator(), isAnyLibSeleted());
                    }

                    if (Tag.class.isAssignableFrom(set.getDataClass())) {
                        selectTags(set.iterator(), isAnyTagSeleted());
                    }

                    return;
                }

                flavor = BiologicalDragAndDrop.getDataFlavor(Library.class);

                if (dtde.getTransferable().isDataFlavorSupported(flavor)) {
                    Library library = (Library) dtde.getTransferable()
                                                    .getTransferData(flavor);

                    selectLib(library, isAnyLibSeleted());

                    return;
                }

                flavor = BiologicalDragAndDrop.getDataFlavor(LibraryComparison.class);

                if (dtde.getTransferable().isDataFlavorSupported(flavor)) {
                    LibraryComparison lc = (LibraryComparison) dtde.getTransferable()
                                                                   .getTransferData(flavor);

                    // A comparison selects the libraries it links through LINK_LIBRARY; selectLibs
                    // skips any that are not columns of the table.
                    selectLibs(lc.getInteractionData(LibraryComparison.LINK_LIBRARY),
                        isAnyLibSeleted());

                    return;
                }

                flavor = BiologicalDragAndDrop.getDataFlavor(Tag.class);

                if (dtde.getTransferable().isDataFlavorSupported(flavor)) {
                    Tag tag = (Tag) dtde.getTransferable()
                                        .getTransferData(flavor);

                    selectTag(tag, isAnyTagSeleted());

                    return;
                }
            } catch (IOException x) {
                // Transfer failures are printed to standard error, and the drop changes nothing.
                x.printStackTrace();
            } catch (UnsupportedFlavorException x) {
                x.printStackTrace();
            }
        }

        /**
         * True when every table row is selected, that is when the selection is made of whole
         * columns. drop passes this as the append flag, so dropped libraries add to a column
         * selection and replace any other selection. On an empty table 0 == 0 makes it true.
         */
        private boolean isAnyLibSeleted() {
            return (_jTableTags.getRowCount() == _jTableTags.getSelectedRowCount());
        }

        /**
         * Counterpart for tags: true when every column is selected, so dropped tags add to a row
         * selection and replace any other selection.
         */
        private boolean isAnyTagSeleted() {
            return (_jTableTags.getColumnCount() == _jTableTags.getSelectedColumnCount());
        }
    }

    /**
     * Drags the selected rows as a set of tags.
     */
    private class DragSource implements BiologicalDragAndDrop.BiologicalDragSource {

        public void dragEnter(DragSourceDragEvent dsde) {}

        public void dragOver(DragSourceDragEvent dsde) {}

        public void dropActionChanged(DragSourceDragEvent dsde) {}

        public void dragExit(DragSourceEvent dse) {}

        public void dragDropEnd(DragSourceDropEvent dsde) {}

        public int getValidDragActions() {
            return DnDConstants.ACTION_COPY_OR_MOVE;
        }

        /**
         * Gathers the tags of the selected rows into a Tag data set and wraps it for transfer. Row
         * indices index getTags() directly, since the table installs no row sorter.
         */
        public BiologicalDragAndDrop.BiologicalTransferable getTransferObject(DragGestureEvent dragGestureEvent) {
            BiologicalDataSet set = new BiologicalDataSet(Tag.class, false);

            int[] selectedRows = _jTableTags.getSelectedRows();
            Tag[] tags = ((TagTableModel) _jTableTags.getModel()).getTags();

            for (int i = 0; i < selectedRows.length; i++) {
                set.add(tags[selectedRows[i]]);
            }

            set.distill();

            return new BiologicalDragAndDrop.BiologicalTransferable(set);
        }
    }

    public TagPanel(LibraryPanel libraryPanel) {
        // Builds the model from the library panel, then the table, both headers, the scroll pane
        // and the status bar, and finally registers drag and drop.
        final TagTableModel tagTableModel = new TagTableModel(libraryPanel);

        _jTableTags = new JTable(tagTableModel);

        _jTableTags.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // With column selection also allowed, a selection is a block of rows by columns, which
        // copyToClipboard and Export read as the selected cells.
        _jTableTags.setColumnSelectionAllowed(true);
        _jTableTags.getColumnModel().setColumnMargin(2);
        _jTableTags.setDefaultRenderer(Number.class, new TagTableCellRenderer());
        // Replacing the table's copy action sends the standard copy key through copyToClipboard,
        // so keyboard copy and the Copy button produce the same text.
        _jTableTags.getActionMap().put("copy", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                copyToClipboard();
            }
        });

        _jTableTags.setTableHeader(new TagTableHeader());

        // The list model is an inner class of this TagTableModel and gives one header entry per
        // table row.
        final JList rowHeader = new JList(tagTableModel.new TagRowHeaderModel());

        // A fixed cell height equal to the table row height keeps each header entry level with its
        // row while scrolling.
        rowHeader.setFixedCellHeight(_jTableTags.getRowHeight());
        rowHeader.setCellRenderer(RowHeaderRenderer.createListCellRenderer());
        rowHeader.setBackground(_jTableTags.getTableHeader().getBackground());

        rowHeader.setCursor(CustomCursor.getPredefinedCursor(5));
        // Because the selection model is shared, selecting in the list selects the same table
        // rows, and the Copy button's selection listener sees it too.
        rowHeader.setSelectionModel(_jTableTags.getSelectionModel());

        rowHeader.addMouseListener(new MouseAdapter() {
            // A plain click sorts the model by that row, then selects that row index alone. Shift
            // or control clicks skip this, so the list's own handling extends the shared
            // selection. Clicks below the last entry (index -1), or on a table with no columns, do
            // nothing.
            public void mouseClicked(MouseEvent e) {
                int row = rowHeader.locationToIndex(e.getPoint());

                if ((row == -1) || (_jTableTags.getColumnCount() == 0)) {
                    return;
                }

                if (!e.isShiftDown() && !e.isControlDown()) {
                    CustomCursor.setWaitCursorFor(500, rowHeader);
                    ((TagTableModel) _jTableTags.getModel()).sortByRow(row);
                    TableSelection.deselectAll(_jTableTags);
                    TableSelection.setRowSelection(_jTableTags, row, true);
                }

                _jTableTags.grabFocus();
            }
        });

        // Upper-left corner: a stretchable empty filler on top and the Tag/Sum header below it, so
        // that header lines up with the sums row at the bottom of the column header.
        JPanel corner = new JPanel(new GridBagLayout());
        JComponent tagAndCountHeader = RowHeaderRenderer.createHeader((TagTableModel) _jTableTags.getModel());
        JComponent filler = new JLabel();

        filler.setBorder(UIManager.getBorder("TableHeader.cellBorder"));

        corner.add(filler, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        corner.add(tagAndCountHeader, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        JScrollPane jScrollPane = new JScrollPane();

        jScrollPane.setViewportView(_jTableTags);
        jScrollPane.setRowHeaderView(rowHeader);
        jScrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, corner);

        // The status bar reports on this table under the label Tags. Giving it to the model as
        // progress listener is how Export later reaches it through getProgressListener.
        ProgressAndStatusbar progressAndStatusbar = new ProgressAndStatusbar(new TableStatusbar(_jTableTags, "Tags"));

        tagTableModel.setProgressListener(progressAndStatusbar);

        setLayout(new BorderLayout());
        add(createToolBar(), BorderLayout.NORTH);
        add(jScrollPane, BorderLayout.CENTER);
        add(progressAndStatusbar, BorderLayout.SOUTH);

        DropTarget dropTarget = new DropTarget();

        // One DropTarget instance serves the panel, the row header and the table, so a drop on any
        // of them selects the same way. Dragging starts only from the row header or the table.
        BiologicalDragAndDrop.makeComponentDropTarget(this, dropTarget);
        BiologicalDragAndDrop.makeComponentDropTarget(rowHeader, dropTarget);
        BiologicalDragAndDrop.makeComponentDropTarget(_jTableTags, dropTarget);

        DragSource dragSource = new DragSource();

        BiologicalDragAndDrop.makeComponentDraggable(rowHeader, dragSource);
        BiologicalDragAndDrop.makeComponentDraggable(_jTableTags, dragSource);
    }

    /**
     * Removes dragging from the table and finalizes the model while it is still set on the table,
     * then swaps in an empty DefaultTableModel and clears the table reference.
     */
    public void finalize() throws Throwable {
        BiologicalDragAndDrop.removeComponentDraggable(_jTableTags);

        ((TagTableModel) _jTableTags.getModel()).finalize();

        _jTableTags.setModel(new DefaultTableModel());
        _jTableTags = null;

        super.finalize();
    }

    /**
     * Valid only while the table still holds its TagTableModel, i.e. before finalize.
     */
    public TagTableModel getTagTableModel() {
        return (TagTableModel) _jTableTags.getModel();
    }

    public void selectTag(Tag tag, boolean append) {
        selectTags(Arrays.asList(new Tag[]{ tag }).iterator(), append);
    }

    /**
     * Selects the rows of the given tags, clearing the selection first unless append is true. A
     * sorted copy of the row tags turns each lookup into a binary search. Rows [C, A, B] sort to
     * (A,1), (B,2), (C,0), so looking up B finds position 1 and selects row 2. Tags not in the
     * table are skipped.
     */
    public void selectTags(Iterator tagsToSelect, boolean append) {
        if (!append) {
            TableSelection.deselectAll(_jTableTags);
        }

        Tag[] tags = getTagTableModel().getTags();
        Tag_Index[] tags_indexes = new Tag_Index[tags.length];

        for (int i = 0; i < tags.length; i++) {
            tags_indexes[i] = new Tag_Index(tags[i], i);
        }

        // Tag_Index keeps each row index, so the original row survives the sort.
        Arrays.sort(tags_indexes);

        while (tagsToSelect.hasNext()) {
            // Each element of tagsToSelect must be a Tag or the cast fails. If the table holds
            // equal tags, binarySearch returns one of them, and only that row is selected.
            int idx = Arrays.binarySearch(tags_indexes, (Tag) tagsToSelect.next());

            if (idx < 0) {
                continue;
            }

            TableSelection.addRowSelection(_jTableTags, tags_indexes[idx].index);
        }
    }

    public void selectLib(Library lib, boolean append) {
        selectLibs(Arrays.asList(new Library[]{ lib }).iterator(), append);
    }

    /**
     * Selects the columns of the given libraries, clearing the selection first unless append is
     * true. Each library is found by equals through a linear indexOf over getLibraries; libraries
     * that are not columns are skipped.
     */
    public void selectLibs(Iterator libsToSelect, boolean append) {
        if (!append) {
            TableSelection.deselectAll(_jTableTags);
        }

        List libs = Arrays.asList(getTagTableModel()
                              .getLibraries());

        while (libsToSelect.hasNext()) {
            int idx = libs.indexOf(libsToSelect.next());

            if (idx < 0) {
                continue;
            }

            // The position in getLibraries is used as the column index for the selection.
            TableSelection.addColumnSelection(_jTableTags, idx);
        }
    }

    /**
     * Builds the toolbar: Save and Copy, Select All and Toggle Selection, the display-mode combo
     * box, the value cut-off check box with its spinner, and the super-singleton filter. The mode
     * controls change the model's current Mode and then make the model update.
     */
    private JToolBar createToolBar() {
        final JButton jButtonSave = new ToolbarButton("toolbarButtonGraphics/general/Save16.gif");

        jButtonSave.setToolTipText("Save");
        jButtonSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Export runs on a new thread, and focus returns to the table at once, before the
                // dialog or the write has finished.
                new Export().start();
                CustomCursor.setWaitCursorFor(1000, jButtonSave);
                _jTableTags.grabFocus();
            }
        });

        final JButton jButtonCopy = new ToolbarButton("toolbarButtonGraphics/general/Copy16.gif");

        jButtonCopy.setToolTipText("Copy");
        jButtonCopy.setEnabled(false); // none are selected at startup
        jButtonCopy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copyToClipboard();
                _jTableTags.grabFocus();
            }
        });

        // The Copy button follows the table's row selection: it is enabled while at least one row
        // is selected.
        _jTableTags.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                jButtonCopy.setEnabled(_jTableTags.getSelectedRowCount() > 0);
            }
        });

        final JButton jButtonSelectAll = new ToolbarButton("toolbarButtonGraphics/text/AlignJustify16.gif");

        jButtonSelectAll.setToolTipText("Select All");
        jButtonSelectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TableSelection.selectAll(_jTableTags);
                _jTableTags.grabFocus();
            }
        });

        final JButton jButtonToggleSelection = new ToolbarButton("toolbarButtonGraphics/general/Refresh16.gif");

        jButtonToggleSelection.setToolTipText("Toggle Row Selection");
        jButtonToggleSelection.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TableSelection.toggleSelection(_jTableTags);
                _jTableTags.grabFocus();
            }
        });

        // The spinner starts at the current mode's cut-off, has no lower or upper bound and steps
        // by 0.1.
        final SpinnerNumberModel valueCutoffModel =
            new SpinnerNumberModel(
                new Double(getTagTableModel().getMode().getValueCutoff()),
                null, // min
                null, // max
                new Double(0.1)); // step
        final JSpinner jSpinnerValueCutoff = new JSpinner(valueCutoffModel) {
            public Dimension getMinimumSize() {
                return SIZE;
            }

            public Dimension getMaximumSize() {
                return SIZE;
            }

            public Dimension getPreferredSize() {
                return SIZE;
            }

            // A fixed 70-pixel width with the default height. The minimum, maximum and preferred
            // sizes all return it, so the toolbar cannot stretch or squeeze the spinner.
            private final Dimension SIZE = new Dimension(70, super.getPreferredSize().height);
        };
        final JTextField jSpinnerValueCutoffTextField =
            ((JSpinner.DefaultEditor) jSpinnerValueCutoff.getEditor()).getTextField();

        jSpinnerValueCutoffTextField.setToolTipText("Cut-off for displayed values");
        // Stays disabled until the cut-off check box is ticked or the chosen mode has its cut-off
        // enabled.
        jSpinnerValueCutoff.setEnabled(false);

        jSpinnerValueCutoff.addChangeListener(new ChangeListener() {
            // Name of the most recently started thread, shared by every thread this listener
            // starts.
            private String winner;

            public void stateChanged(ChangeEvent e) {
                new Thread() {
                    public void run() {
                        // Example: three arrow clicks within 500 ms start threads T1, T2 and T3,
                        // each overwriting winner. After their sleeps only T3 still finds its own
                        // name there, so the cut-off is applied, and the table updated, once, with
                        // the spinner's latest value. This relies on each thread having a
                        // different default name.
                        winner = getName();

                        try {
                            sleep(500);
                        } catch (InterruptedException x) {}

                        // if a newer change started another thread while this one slept,
                        // let only the latest one apply the value
                        if (!winner.equals(getName())) {
                            return;
                        }

                        CustomCursor.setWaitCursorFor(1000, jSpinnerValueCutoff);

                        double valueCutoff = valueCutoffModel.getNumber()
                                                             .doubleValue();

                        // The value is stored on the current Mode, and then the model is refreshed
                        // with update(false).
                        getTagTableModel()
                            .getMode()
                            .setValueCutoff(valueCutoff);
                        getTagTableModel()
                            .update(false);
                    }
                }.start();
            }
        });

        final JCheckBox jCheckBoxValueCutoff = new JCheckBox();

        jCheckBoxValueCutoff.setToolTipText("Enable value cut-off");
        // Ticking enables the cut-off on the current Mode and enables the spinner, then focuses
        // the spinner text with its contents selected for typing. Unticking disables both. Either
        // way the model is updated.
        jCheckBoxValueCutoff.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (jCheckBoxValueCutoff.isSelected()) {
                    getTagTableModel()
                        .getMode()
                        .setValueCutoffEnabled(true);
                    jSpinnerValueCutoff.setEnabled(true);
                    jSpinnerValueCutoffTextField.grabFocus();
                    jSpinnerValueCutoffTextField.selectAll();
                } else {
                    getTagTableModel()
                        .getMode()
                        .setValueCutoffEnabled(false);
                    jSpinnerValueCutoff.setEnabled(false);
                }

                getTagTableModel()
                    .update(false);
            }
        });

        // The combo box lists the model's modes. Choosing one, or toggling the log button in its
        // editor, runs jComboBoxActionListener.
        final JComboBox jComboBox = new JComboBox(getTagTableModel().getModes());
        final ActionListener jComboBoxActionListener = new ActionListener() {
            // Sets the chosen Mode on the model and brings the cut-off controls in line with it:
            // the check box and spinner follow the mode's cut-off flag. With the cut-off on,
            // setMode gets false and an explicit update(false) follows; otherwise setMode gets
            // true.
            public void actionPerformed(ActionEvent e) {
                CustomCursor.setWaitCursorFor(1000, jComboBox);

                TagTableModel.Mode newMode = (TagTableModel.Mode) jComboBox.getSelectedItem();
                boolean valueCutoffEnabled = newMode.isValueCutoffEnabled();

                jCheckBoxValueCutoff.setSelected(valueCutoffEnabled);
                jSpinnerValueCutoff.setEnabled(valueCutoffEnabled);

                if (valueCutoffEnabled) {
                    getTagTableModel()
                        .setMode(newMode, false);
                    getTagTableModel()
                        .update(false);
                } else {
                    getTagTableModel()
                        .setMode(newMode, true);
                }

                // Putting the new mode's cut-off into the spinner fires the spinner's change
                // listener when the value differs, which schedules one more delayed cut-off
                // update.
                jSpinnerValueCutoff.setValue(
                    new Double(getTagTableModel().getMode().getValueCutoff()));

                // The column header is repainted because its reference controls and sums depend on
                // the mode.
                _jTableTags.getTableHeader().repaint();
                _jTableTags.grabFocus();
            }
        };

        jComboBox.addActionListener(jComboBoxActionListener);
        jComboBox.setMaximumSize(jComboBox.getPreferredSize());
        // The renderer shows each mode with a log or linear icon. The editor shows the selected
        // mode as a panel whose button switches that mode's log setting.
        jComboBox.setRenderer(new TagPanelModeComboBox.Renderer());
        jComboBox.setEditor(new TagPanelModeComboBox.Editor());
        jComboBox.setEditable(true);
        // The editor attaches listeners to its log button, so each toggle of that button
        // re-applies the current mode through the shared listener.
        jComboBox.getEditor().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The shared listener never reads its event, so null is passed.
                jComboBoxActionListener.actionPerformed(null);
            }
        });

        // A toggle whose state is passed to the model's super-singleton tag filter on each click.
        final JToggleButton filterSSingleton =
            new ToolbarToggleButton(new SSingletonFilterIcon(false),
                new SSingletonFilterIcon(true));

        filterSSingleton.setToolTipText("Filter Super Singleton Tags");
        filterSSingleton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                CustomCursor.setWaitCursorFor(1000, filterSSingleton);
                getTagTableModel()
                    .setFilterSuperSingletonTags(filterSSingleton.isSelected());
                _jTableTags.grabFocus();
            }
        });

        JToolBar jToolBar = new JToolBar();

        jToolBar.setFloatable(false);
        jToolBar.addSeparator(new Dimension(2, 10));

        jToolBar.add(jButtonSave);

        jToolBar.add(jButtonCopy);
        jToolBar.addSeparator();
        jToolBar.add(jButtonSelectAll);
        jToolBar.add(jButtonToggleSelection);
        jToolBar.addSeparator();
        jToolBar.add(jComboBox);
        jToolBar.addSeparator(new Dimension(5, 10));
        jToolBar.add(jCheckBoxValueCutoff);
        jToolBar.add(jSpinnerValueCutoff);
        jToolBar.addSeparator();
        jToolBar.add(filterSSingleton);
        jToolBar.add(new JLabel());

        return jToolBar;
    }

    /**
     * Treats a value as whole when it lies within 1e-7 of the nearest integer: 3.00000001 counts,
     * 3.001 does not. NaN and infinities never count, since their difference is NaN or infinite.
     */
    private static boolean isInteger(double num) {
        return (Math.abs(num - Math.round(num)) < 0.0000001);
    }

    /**
     * Copies the selected cells, with row and column names, to the system clipboard as tab separated text.
     */
    public void copyToClipboard() {
        // Uses tabs and plain \n line breaks, unlike the CSV export's commas and platform line
        // separator.
        final String DELIMINATOR = "\t";
        final String NEWLINE = "\n";
        TagTableModel ttm = (TagTableModel) _jTableTags.getModel();
        int[] rows = _jTableTags.getSelectedRows();
        int[] cols = _jTableTags.getSelectedColumns();

        // Selected view columns become model columns, so the model getters read the libraries the
        // user sees, in on-screen order.
        for (int i = 0; i < cols.length; i++) {
            cols[i] = _jTableTags.convertColumnIndexToModel(cols[i]);
        }

        int selectionArea = rows.length * cols.length;

        // Nothing is copied unless at least one row and one column are selected.
        if (selectionArea == 0) {
            return;
        }

        // The initial capacity allows about 10 characters per cell; the buffer grows as needed.
        StringBuffer buf = new StringBuffer(selectionArea * 10); // 10 chars per value

        // write headers
        for (int c = 0; c < cols.length; c++) {
            // The header line starts with a tab for the row-name column, and active reference
            // columns get a '*' prefix, as in the CSV export.
            final String star = ttm.isActiveReference(cols[c]) ? "*" : "";

            buf.append(DELIMINATOR).append(star).append(ttm.getColumnName(cols[c]));
        }

        // write data
        for (int r = 0; r < rows.length; r++) {
            buf.append(NEWLINE)
               .append(ttm.getRowName(rows[r]));

            for (int c = 0; c < cols.length; c++) {
                // The tab is added before every cell, even one that stays empty, so the columns
                // line up; a null value or a NaN or infinite Double leaves an empty field.
                buf.append(DELIMINATOR);

                Object value = ttm.getValueAt(rows[r], cols[c]);

                if (value == null) {
                    value = "";
                }

                if (value instanceof Double) {
                    double num = ((Double) value).doubleValue();

                    if (!Double.isInfinite(num) && !Double.isNaN(num)) {
                        // Whole values are appended through an int cast, so 42.0 becomes 42; other
                        // values keep Java's double text, such as 0.125.
                        if (isInteger(num)) {
                            buf.append((int) num);
                        } else {
                            buf.append(num);
                        }
                    }
                } else {
                    buf.append(value);
                }
            }
        }

        StringSelection ss = new StringSelection(buf.toString());

        // The StringSelection serves as its own clipboard owner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
    }

    /**
     * Renderer and editor for the display mode combo box.
     */
    static class TagPanelModeComboBox {

        /**
         * LogIcon(true) marks logarithmic modes and LogIcon(false) linear ones; the list renderer
         * and the editor's toggle button both use them.
         */
        static final Icon LOG_ICON = new LogIcon(true);
        static final Icon LINEAR_ICON = new LogIcon(false);

        static class Renderer extends BasicComboBoxRenderer {

            public Renderer() {
                setOpaque(true);
            }

            public Component getListCellRendererComponent(JList list, Object value,
                                                          int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                // Each item must be a TagTableModel.Mode; the icon follows its log setting, and
                // the default renderer supplies the text.
                setIcon(((TagTableModel.Mode) value).isLogMode() ? LOG_ICON : LINEAR_ICON);

                return super.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
            }
        }

        /**
         * The combo box's editable field: a log/linear toggle beside the mode name. It edits the
         * Mode object in place, and getItem returns the same object setItem was given.
         */
        static class Editor extends JPanel implements ComboBoxEditor {

            private final JLabel __jLabelName = new JLabel();
            private final ToolbarToggleButton __logButton =
                new ToolbarToggleButton(LINEAR_ICON, LOG_ICON);
            private TagTableModel.Mode __tagDisplayMode;

            public Editor() {
                __logButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                __logButton.setHorizontalAlignment(SwingConstants.CENTER);
                __logButton.setVerticalAlignment(SwingConstants.CENTER);
                __logButton.setBorder(BorderFactory.createEtchedBorder());
                __logButton.setContentAreaFilled(false);
                // Toggling writes the log setting straight into the current Mode and updates the
                // tooltip to match.
                __logButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        __tagDisplayMode.setLogMode(__logButton.isSelected());

                        __logButton.setToolTipText(__logButton.isSelected() ? "Logarithmic" : "Linear");
                    }
                });
                setBorder(BorderFactory.createRaisedBevelBorder());
                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

                add(__logButton);
                add(__jLabelName);
            }

            /**
             * Loads a Mode: the label shows its name, and the button its log state and matching
             * tooltip.
             */
            public void setItem(Object item) {
                __tagDisplayMode = (TagTableModel.Mode) item;

                __jLabelName.setText(__tagDisplayMode.getName());
                __logButton.setSelected(__tagDisplayMode.isLogMode());
                __logButton.setToolTipText(__tagDisplayMode.isLogMode() ? "Logarithmic" : "Linear");
            }

            public Object getItem() {
                return __tagDisplayMode;
            }

            public Component getEditorComponent() {
                return this;
            }

            /**
             * Listeners the combo box registers go to the log button, so toggling it is what the
             * combo box receives as an edit.
             */
            public void addActionListener(ActionListener l) {
                __logButton.addActionListener(l);
            }

            public void removeActionListener(ActionListener l) {
                __logButton.removeActionListener(l);
            }

            /**
             * Nothing to select, since the editor has no text field.
             */
            public void selectAll() {}
        }
    }

    /**
     * Renders the tag and count of each row header cell; also serves as the sortable corner header.
     */
    private static class RowHeaderRenderer extends JPanel implements ListCellRenderer {

        /**
         * Tag text on the left and count on the right, both in a monospaced header font.
         * __tagTableModel is null for the list renderer and is set only for the corner header,
         * whose click handlers need it.
         */
        private final JLabel __tagLabel = new JLabel();
        private final JLabel __countLabel = new JLabel();
        private final TagTableModel __tagTableModel;

        /**
         * Fills the two labels and returns this same panel for every cell; the selection and focus
         * flags are ignored.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            String tagStr;
            String countStr;

            // null gives an empty cell. A Pair shows its tag and its count, or no count when count
            // is null. Any other value shows its toString with no count.
            if (value == null) {
                tagStr = "";
                countStr = "";
            } else if (value instanceof TagTableModel.TagRowHeaderModel.Pair) {
                final TagTableModel.TagRowHeaderModel.Pair pair =
                    (TagTableModel.TagRowHeaderModel.Pair) value;

                tagStr = pair.tag;
                countStr = (pair.count == null) ? "" : pair.count.toString();
            } else {
                tagStr = value.toString();
                countStr = "";
            }

            __tagLabel.setText(tagStr);
            __countLabel.setText(countStr);

            return this;
        }

        public static ListCellRenderer createListCellRenderer() {
            return new RowHeaderRenderer(null);
        }

        /**
         * Only this factory passes a model and calls makeHeader, so the sort handlers never run
         * with a null model.
         */
        public static JComponent createHeader(TagTableModel tagTableModel) {
            RowHeaderRenderer renderer = new RowHeaderRenderer(tagTableModel);

            renderer.makeHeader();

            return renderer;
        }

        private RowHeaderRenderer(TagTableModel tagTableModel) {
            Font font = new Font("Monospaced", Font.PLAIN, 12);
            Color foreground = UIManager.getColor("TableHeader.foreground");
            Color background = UIManager.getColor("TableHeader.background");
            JSeparator jSeparator = new JSeparator(SwingConstants.VERTICAL);

            this.__tagTableModel = tagTableModel;

            __tagLabel.setFont(font);
            __tagLabel.setForeground(foreground);
            __tagLabel.setHorizontalAlignment(SwingConstants.LEFT);
            __countLabel.setFont(font);
            __countLabel.setForeground(foreground);
            __countLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            setOpaque(true);
            setBackground(background);
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setLayout(new GridBagLayout());
            // Grid of tag label, vertical separator, then count label; only the count label has
            // horizontal weight, so it takes any extra width.
            add(__tagLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 2, 0, 2), 0, 0));
            add(jSeparator, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            add(__countLabel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 2, 0, 2), 0, 0));
        }

        /**
         * Turns the renderer into the corner header: clicking Tag sorts the model by tags, and
         * clicking Sum sorts it by row sums. The Sum label's minimum and maximum sizes are pinned
         * to its preferred size.
         */
        private void makeHeader() {
            __tagLabel.setText("    Tag   ");
            __tagLabel.setHorizontalAlignment(SwingConstants.CENTER);
            __tagLabel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    CustomCursor.setWaitCursorFor(1000, __tagLabel);
                    __tagTableModel.sortByTags();
                }
            });
            __countLabel.setText("Sum");
            __countLabel.setHorizontalAlignment(SwingConstants.CENTER);
            __countLabel.setMinimumSize(__countLabel.getPreferredSize());
            __countLabel.setMaximumSize(__countLabel.getPreferredSize());
            __countLabel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    CustomCursor.setWaitCursorFor(1000, __countLabel);
                    __tagTableModel.sortByRowTagSums();
                }
            });
            setCursor(CustomCursor.getPredefinedCursor(6));
        }
    }

    /**
     * Column header showing library names, tag sums and reference selectors.
     */
    private class TagTableHeader extends JTableHeader {
            
        /**
         * The model, and the single renderer that paints every column header; the mouse listener
         * hit-tests against that renderer's components.
         */
        final TagTableModel __tagTableModel;            
        final HeaderRenderer __headerRenderer;
        
        public TagTableHeader() {
            // Reuses the column model of the table's current header, so columns and their order
            // stay shared with the table; _jTableTags must already be assigned.
            super(_jTableTags.getTableHeader().getColumnModel());
            
            __tagTableModel = (TagTableModel)_jTableTags.getModel();
            __headerRenderer = new HeaderRenderer();
            
            setDefaultRenderer(__headerRenderer);
            setCursor(CustomCursor.getPredefinedCursor(6));
            
            // One listener object handles both clicks and motion, so both use the same
            // reference-control hit test.
            final HeaderMouseListener headerMouseListener = new HeaderMouseListener();
            
            addMouseListener(headerMouseListener);
            addMouseMotionListener(headerMouseListener);
        }

        /**
         * Header component listener for mouse clicks on check box and column headers for sorting
         */
        class HeaderMouseListener implements MouseListener, MouseMotionListener {

            /**
             * Shows a hand cursor over a column's reference check box or radio button and the
             * other cursor elsewhere. Positions past the last column count as the last column.
             */
            public void mouseMoved(MouseEvent e) {
                int tColumn = getColumnModel().getColumnIndexAtX(e.getX());

                if (tColumn == -1) { // no column at this position; use the last column
                    tColumn = _jTableTags.getColumnCount() - 1;
                }

                int mColumn = _jTableTags.convertColumnIndexToModel(tColumn);

                if (isOnCheckBox(e.getPoint(), tColumn)) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    setCursor(CustomCursor.getPredefinedCursor(6));
                }
            }

            /**
             * A click on the reference control toggles that model column as a reference. Otherwise
             * a control-click toggles the column in the selection, and a plain click sorts the
             * model by the column and leaves only that column selected.
             */
            public void mouseClicked(MouseEvent e) {
                int tColumn = getColumnModel().getColumnIndexAtX(e.getX());

                if (tColumn == -1) { // no column at this position; use the last column
                    tColumn = _jTableTags.getColumnCount() - 1;
                }

                int mColumn = _jTableTags.convertColumnIndexToModel(tColumn);

                if (isOnCheckBox(e.getPoint(), tColumn)) {
                    CustomCursor.setWaitCursorFor(1000, TagTableHeader.this);
                    __tagTableModel.toggleReference(mColumn);
                } else {
                    if (e.isControlDown()) {
                        TableSelection.toggleColumnSelection(_jTableTags, tColumn);
                    } else {
                        CustomCursor.setWaitCursorFor(1000, TagTableHeader.this);

                        __tagTableModel.sortByCol(mColumn);

                        TableSelection.deselectAll(_jTableTags);
                        TableSelection.setColumnSelection(_jTableTags, tColumn, true);
                    }
                }
            }

            public void mousePressed(MouseEvent e) {}

            public void mouseReleased(MouseEvent e) {}

            public void mouseEntered(MouseEvent e) {}

            public void mouseExited(MouseEvent e) {}

            public void mouseDragged(MouseEvent e) {}

            /**
             * Moves the point into the column's own header coordinates by subtracting that header
             * rectangle's x, then asks the shared renderer; only x is shifted.
             */
            private boolean isOnCheckBox(Point p, int tColumn) {
                Rectangle headerRect = getHeaderRect(tColumn);

                p.x -= headerRect.x;

                return __headerRenderer.isOnCheckBox(p);
            }
        }

        /**
         * One panel painted for every column: the name on the top row spanning both grid columns,
         * and below it the reference control and the column's tag sum.
         */
        class HeaderRenderer extends JPanel implements TableCellRenderer {

            private final JLabel ___name = new JLabel();
            private final JLabel ___count = new JLabel();
            private final JCheckBox ___checkBox = new JCheckBox();
            private final JRadioButton ___radioButton = new JRadioButton();

            public HeaderRenderer() {
                setForeground(UIManager.getColor("TableHeader.foreground"));
                setBackground(UIManager.getColor("TableHeader.background"));
                setBorder(UIManager.getBorder("TableHeader.cellBorder"));
                // Header text is one point smaller than a default JTable's font.
                setFont(new JTable().getFont().deriveFont(
                        new JTable().getFont().getSize2D() - 1));

                ___checkBox.setOpaque(false);
                ___radioButton.setOpaque(false);
                ___name.setHorizontalAlignment(SwingConstants.CENTER);
                ___count.setHorizontalAlignment(SwingConstants.CENTER);
                setLayout(new GridBagLayout());
                add(___name, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
                // The check box and radio button share one grid cell;
                // getTableCellRendererComponent makes at most one of them visible.
                add(___checkBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
                add(___radioButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
                add(___count, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
            }

            /**
             * In relative modes the reference control shows the column's reference state: a check
             * box when the mode allows several references, a radio button when it allows one.
             * Other modes show neither. The name comes from the given value; the sum and reference
             * state come from the model column.
             */
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row,
                    int col) {
                int modelCol = table.convertColumnIndexToModel(col);
                boolean isRelative = __tagTableModel.getMode().isRelative();
                boolean isMultiReferece = __tagTableModel.getMode().isMultiReferece();
                boolean showCheckBox = isRelative && isMultiReferece;
                boolean showRadioButton = isRelative && !isMultiReferece;

                ___name.setText(value.toString());
                ___count.setText(__tagTableModel.getColumnTagsSum(modelCol).toString());
                ___checkBox.setSelected(__tagTableModel.isReference(modelCol));
                ___radioButton.setSelected(__tagTableModel.isReference(modelCol));
                ___checkBox.setVisible(showCheckBox);
                ___radioButton.setVisible(showRadioButton);

                return this;
            }

            /**
             * Picks the tooltip by which child of the renderer contains the point: the sum, the
             * reference control, or none.
             */
            public String getToolTipText(MouseEvent e) {
                Point p = e.getPoint();

                if (___count.getBounds().contains(p)) {
                    return "Sum of tag counts";
                }
                else if (___checkBox.getBounds().contains(p) || ___radioButton.getBounds().contains(p)) {
                    return "Reference Library";
                }
                else {
                    return null;
                }
            }
            /**
             * Tests both controls' bounds, since they share one grid cell.
             */
            private boolean isOnCheckBox(Point p) {
                return ___checkBox.getBounds().contains(p) || ___radioButton.getBounds().contains(p);
            }
        }
    }

    /**
     * Formats numeric cells as integers, fixed-point (log mode) or scientific values.
     */
    private static class TagTableCellRenderer extends DefaultTableCellRenderer {

        /**
         * Whole-number, three-decimal and scientific patterns; getTableCellRendererComponent
         * chooses one per cell.
         */
        private final DecimalFormat INTEGER_FORMAT = new DecimalFormat("#");
        private final DecimalFormat FLOAT_FORMAT = new DecimalFormat("0.000");
        private final DecimalFormat SCIENTIFIC_FORMAT = new DecimalFormat("0.00E0");

        TagTableCellRenderer() {
            super.setHorizontalAlignment(SwingConstants.RIGHT);
        }

        /**
         * null and NaN show as blank. Whole numbers use INTEGER_FORMAT, so 12.0 shows as 12. Other
         * values use FLOAT_FORMAT in log modes (2.34567 shows as 2.346) and SCIENTIFIC_FORMAT
         * otherwise (0.000123 shows as 1.23E-4). Non-null values must be Numbers; the renderer is
         * registered for Number.class.
         */
        public Component getTableCellRendererComponent
            (JTable table, Object value, boolean
             isSelected, boolean hasFocus, int row, int column) {
            if (value == null) {
                value = "";
            } else {
                double doubleValue = ((Number) value).doubleValue();

                if (Double.isNaN(doubleValue)) {
                    value = "";
                } else if (isInteger(doubleValue)) {
                    value = INTEGER_FORMAT.format(value);
                } else if (((TagTableModel) table.getModel()).getMode().isLogMode()) {
                    value = FLOAT_FORMAT.format(value);
                } else {
                    value = SCIENTIFIC_FORMAT.format(value);
                }
            }

            return super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column);
        }
    }
}
