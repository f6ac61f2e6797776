/*
 * Plots each expression comparison as a point at its x and y counts, with its z value as the
 * point's weight, over a set of significance contour curves. The constructor draws the curves
 * first, from FIRST_CONTOUR upward. It then sorts every comparison into the significant or
 * insignificant dataset by its p-value against the set's alpha. Selection is kept twice, in the
 * _selected vector and in the SELECTED dataset, and the two must stay in the same order. The mouse
 * listener, the select* methods and drag-and-drop all change the selection. refresh then rebuilds
 * the legend, announces the selected tag count and repaints.
 */
package ca.talralix.discoveryspace.sage;

import ca.talralix.discoveryspace.sage.kdom.ExpressionComparison;
import ca.talralix.discoveryspace.sage.kdom.LibraryComparison;
import ca.talralix.discoveryspace.sage.kdom.Tag;
import ca.talralix.expression.sage.Statistics;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDragAndDrop;

import java.awt.Color;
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
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Vector;

public class ContourView extends SAGEPlot implements SAGEPlot.SelectionInterface {

    /**
     * null is handed on to AudicClaverieContours; the values that are actually plotted and
     * labelled are read back from it into _contourValues.
     */
    private static final float[] CONTOUR_VALUES = null;
    //0=selected, 1=insignificant, 2=significant, 3+=contours
    private static final boolean LOG_SCALE = true;
    /**
     * Read by both the constructor and refresh, so the legend is rebuilt every time the view
     * refreshes.
     */
    private static final boolean SHOW_LEGEND = true;
    private static final boolean SHOW_BUTTONS = false;

    //data:
    private BiologicalDataSet _ecSet = null;
    /**
     * Only stored and returned by getLibraryComparison; the plot itself takes its data from
     * _ecSet.
     */
    private LibraryComparison _libComp;

    /**
     * Entry i labels the curve drawn in dataset FIRST_CONTOUR + i.
     */
    private float[] _contourValues;
    /**
     * Element i corresponds to point i of the SELECTED dataset, because removeSelected erases the
     * plot point at the same index it removes here.
     */
    private final Vector _selected = new Vector();
    /**
     * Sum of z over every plotted comparison, not a count of points; stays 0 for the no-argument
     * constructor.
     */
    private final int _totalTagCount;
    /**
     * Running sum of z over _selected, kept in step by addSelected, removeSelected, deselectAll
     * and selectAll.
     */
    private int _selectedTagCount;
    /**
     * Property name fired by refresh, with the new selected tag count as its value.
     */
    public static final String SELECTED_TAG_COUNT = "_selectedTagCount";

    /**
     * Plot dataset indices; every contour curve takes its own index from FIRST_CONTOUR upward.
     */
    private static class Dataset {

        public static final int SELECTED = 0;
        public static final int INSIGNIFICANT = 1;
        public static final int SIGNIFICANT = 2;
        public static final int FIRST_CONTOUR = 3;
    }

    /**
     * Builds an empty plot with no data set, no comparison and a total tag count of 0.
     */
    public ContourView() {
        super();
        _contourValues = CONTOUR_VALUES;
        _totalTagCount = 0;
    }

    public ContourView(final BiologicalDataSet ecSet, final LibraryComparison c) {
        this(ecSet, c, CONTOUR_VALUES);
    }

    /**
     * The title is the comparison's FIELD_NAME property, and the axis labels come from the
     * comparison's x and y names.
     */
    public ContourView(final BiologicalDataSet ecSet, final LibraryComparison c, final float[] contourValues) {
        this(ecSet, c, contourValues, (String) c.getProperty(LibraryComparison.FIELD_NAME), GetProperty.name_x(c),
                GetProperty.name_y(c));
    }

    public ContourView(final BiologicalDataSet ecSet, final LibraryComparison c, final float[] contourValues, final String title,
            final String xLabel, final String yLabel) {
        super(true);
        _ecSet = ecSet;
        _libComp = c;

        // The same listener handles clicks and drags, and it is handed this view as its
        // SelectionInterface.
        final SAGEPlot.SelectionListener selectionListener = new SAGEPlot.SelectionListener(this);
        addMouseListener(selectionListener);
        addMouseMotionListener(selectionListener);

        //Compute Contour Curves:
        AudicClaverieContours acContours;
        // Any exception here, such as a missing "stat_test" property making toString fail, is
        // printed and replaced by a default contour object, so the view is still built with its
        // points.
        try {
            acContours = new AudicClaverieContours(GetProperty.max_x(_ecSet), GetProperty.max_y(_ecSet),
                    GetProperty.total_x(_ecSet), GetProperty.total_y(_ecSet),
                    Statistics.getStatisticID(_ecSet.getProperty("stat_test").toString()),
                    contourValues);
        } catch (Exception x) {
            x.printStackTrace();
            acContours = new AudicClaverieContours();
        }

        final PointVector[] contourCurves = acContours.getContourCurves();
        // Read back from the contour object rather than kept from the argument, so the legend
        // matches the curves that were actually computed, including in the fallback case.
        _contourValues = acContours.getContourValues();

        setTitle(title);
        setXLabel(xLabel);
        setYLabel(yLabel);
        setButtons(false);

        //CONTOURS:
        {
            // Starts at FIRST_CONTOUR, so curve i goes into dataset 3 + i, the index setLegend
            // gives to _contourValues[i].
            int dataset = 3;
            double[] Xs;
            double[] Ys;
            int numPoints;
            for (int i = 0; i < contourCurves.length; i++) {
                Xs = contourCurves[i].Xs;
                Ys = contourCurves[i].Ys;
                numPoints = contourCurves[i].size();

                for (int p = 0; p < numPoints; p++) {
                    // a NaN point marks a break: the next point starts a new, unconnected segment
                    if (Double.isNaN(Xs[p]) ||
                            Double.isNaN(Ys[p])
                            ) {
                        // p is advanced past the NaN and that next point is added unconnected. For
                        // Xs {1, 2, NaN, 5, 6}, points 1 and 2 are joined, 5 starts a new segment
                        // and 6 joins to 5.
                        addPoint(dataset, Xs[++p],
                                Ys[p],
                                false);
                    } else {
                        addPoint(dataset, Xs[p],
                                Ys[p],
                                true);
                    }
                }

                ++dataset;
            }

        }

        //POINTS:
        int totalTagCount = 0;
        final double alpha = GetProperty.alpha(_ecSet);
        for (final Iterator iter = _ecSet.iterator(); iter.hasNext();) {
            final ExpressionComparison ec = (ExpressionComparison) iter.next();
            final int x = GetProperty.x(ec),
                    y = GetProperty.y(ec),
                    z = GetProperty.z(ec);
            final double p = GetProperty.p(ec);
            // A p-value exactly equal to alpha counts as significant; selectSignificant and
            // selectInsignificant use the same boundary.
            if (p <= alpha) {
                addPoint(Dataset.SIGNIFICANT, x, y, z, false);
            } else {
                addPoint(Dataset.INSIGNIFICANT, x, y, z, false);
            }
            // Weights by z, so three points with z 2, 1 and 4 give a total of 7.
            totalTagCount += z;
        }
        _totalTagCount = totalTagCount;

        setMarksStyle("dots", Dataset.SIGNIFICANT);
        setMarksStyle("points", Dataset.INSIGNIFICANT);
        setMarksStyle("dots", Dataset.SELECTED);

        setLabelFont("-bold-10");

        setLegend(SHOW_LEGEND);

        // Runs setLegend a second time and fires the first SELECTED_TAG_COUNT change, here with 0
        // as the count.
        refresh();

        //Drag-and-Drop:
        BiologicalDragAndDrop.makeComponentDraggable(this, new DragSource());
        // Registered as a drag source and then suspended straight away, so a drag does not start
        // from this view until it is resumed.
        BiologicalDragAndDrop.suspendDraggableComponent(this);
        BiologicalDragAndDrop.makeComponentDropTarget(this, new DropTarget());

    }

    /**
     * The % pattern multiplies by 100, so a contour value of 0.95 is shown as 1 − 0.95 = 0.05,
     * printed "5%".
     */
    private static final DecimalFormat _format = new DecimalFormat("##.##%");

    public void setLegend(final boolean legend) {
        // Cleared first so that repeated calls from refresh do not pile up duplicate entries; with
        // legend false the plot ends up with none.
        clearLegends();
        if (!legend) {
            return;
        }

        String val;
        int dataset = Dataset.FIRST_CONTOUR;
        for (int i = 0; i < _contourValues.length; i++) {
            val = _format.format((1.0f - _contourValues[i]));
            addLegend(dataset++, val);
        }

        // The insignificant dataset never gets a legend entry, and the selected one gets an entry
        // only while something is selected.
        addLegend(Dataset.SIGNIFICANT, "Sig.");

        if (isAnyPointSelected()) {
            addLegend(Dataset.SELECTED, "Sel.");
        }

    }

    @Override
    public void refresh() {
        setLegend(SHOW_LEGEND);
        // The old value is passed as count − 1 so it never equals the new one; AWT drops property
        // changes whose old and new int values are equal, so listeners hear every refresh.
        firePropertyChange(SELECTED_TAG_COUNT, _selectedTagCount - 1, _selectedTagCount);
        repaint();
    }

    /**
     * Tests the raw x and y counts of each comparison against the box; points already selected are
     * skipped inside addSelected, and there is one refresh after the whole pass.
     */
    public void selectWithin(final SAGEPlot.RectangleDouble selectionBox) {
        for (final Iterator ecs = _ecSet.iterator(); ecs.hasNext();) {
            final ExpressionComparison ec = (ExpressionComparison) ecs.next();
            if (selectionBox.contains(GetProperty.x(ec),
                    GetProperty.y(ec))) {
                addSelected(ec);
            }
        }
        refresh();
    }

    public void deselectWithin(final SAGEPlot.RectangleDouble selectionBox) {
        for (final Iterator ecs = _ecSet.iterator(); ecs.hasNext();) {
            final ExpressionComparison ec = (ExpressionComparison) ecs.next();
            if (selectionBox.contains(GetProperty.x(ec),
                    GetProperty.y(ec))) {
                removeSelected(ec);
            }
        }
        refresh();
    }

    /**
     * Each comparison inside the box flips its own state, so dragging the same box twice restores
     * the earlier selection.
     */
    public void toggleSelectionWithin(final SAGEPlot.RectangleDouble selectionBox) {
        for (final Iterator ecs = _ecSet.iterator(); ecs.hasNext();) {
            final ExpressionComparison ec = (ExpressionComparison) ecs.next();
            if (selectionBox.contains(GetProperty.x(ec),
                    GetProperty.y(ec))) {
                if (isSelected(ec)) {
                    removeSelected(ec);
                } else {
                    addSelected(ec);
                }
            }
        }
        refresh();
    }

    protected float[] getContourValues() {
        return _contourValues;
    }

    protected BiologicalDataSet getBiologicalDataSet() {
        return _ecSet;
    }

    protected LibraryComparison getLibraryComparison() {
        return _libComp;
    }

    public void showCounts4Significant(final boolean show) {
        setCircleMode(Dataset.SIGNIFICANT, show);
        repaint();
    }

    public void showCounts4Insignificant(final boolean show) {
        setCircleMode(Dataset.INSIGNIFICANT, show);
        repaint();
    }

    public void showCounts4Selected(final boolean show) {
        setCircleMode(Dataset.SELECTED, show);
        repaint();
    }

    public Color getColorOfSignificant() {
        return getDatasetColor(Dataset.SIGNIFICANT);
    }

    public Color getColorOfInsignificant() {
        return getDatasetColor(Dataset.INSIGNIFICANT);
    }

    public Color getColorOfSelected() {
        return getDatasetColor(Dataset.SELECTED);
    }

    public int getTotalTagCount() {
        return _totalTagCount;
    }

    public int getSelectedTagCount() {
        return _selectedTagCount;
    }

    public boolean isAnyPointSelected() {
        return _selected.size() > 0;
    }

    /**
     * Wraps the live Vector iterator so callers cannot remove elements, since that would break the
     * match with the SELECTED dataset. Changing the selection while iterating still makes the
     * Vector iterator fail.
     */
    public Iterator getSelectedPoints() {
        final Iterator iter = _selected.iterator();
        return new Iterator() {

            public boolean hasNext() {
                return iter.hasNext();
            }

            public Object next() {
                return iter.next();
            }

            public void remove() {
                throw new RuntimeException("READ ONLY Iterator! remove() is not available");
            }
        };
    }

    public boolean isSelected(final ExpressionComparison ec) {
        return _selected.contains(ec);
    }

    /**
     * Selects only the first linked comparison that belongs to this view's data set. A tag whose
     * links are uninitialised, or with none, or with none in the set, leaves the selection
     * unchanged.
     */
    public void addSelected(final Tag tag) {
        if (!tag.isInteractionInitialized(ExpressionComparison.LINK_TAG)) {
            return;
        }

        if (tag.getInteractionCount(ExpressionComparison.LINK_TAG) == 0) {
            return;
        }

        for (final Iterator ecs = tag.getInteractionData(ExpressionComparison.LINK_TAG); ecs.hasNext();) {
            final ExpressionComparison ec = (ExpressionComparison) ecs.next();
            if (_ecSet.contains(ec)) {
                addSelected(ec);
                break;
            }
        }
    }

    /**
     * A duplicate is ignored. Otherwise the comparison is appended to both _selected and the
     * SELECTED dataset, keeping their indices aligned. No refresh happens here, so callers must
     * refresh.
     */
    public void addSelected(final ExpressionComparison ec) {
        if (_selected.contains(ec)) {
            return;
        }

        _selected.add(ec);

        final int z = GetProperty.z(ec);
        _selectedTagCount += z;
        addPoint(Dataset.SELECTED, GetProperty.x(ec), GetProperty.y(ec), z, false);
    }

    public void removeSelected(final ExpressionComparison ec) {
        // The position in _selected doubles as the plot point index passed to erasePoint, which
        // relies on the two lists staying in the same order.
        final int idx = _selected.indexOf(ec);
        if (idx < 0) {
            return;
        }

        _selected.remove(idx);

        final int z = GetProperty.z(ec);
        _selectedTagCount -= z;
        erasePoint(Dataset.SELECTED, idx);
    }

    public void deselectAll() {
        // Clears the plot dataset, the vector and the counter together, so none of the three keeps
        // data the others no longer hold.
        clear(Dataset.SELECTED);
        _selected.clear();
        _selectedTagCount = 0;
        refresh();
    }

    public void selectAll() {
        // Cleared first because the loop below adds every comparison without the duplicate check
        // in addSelected; the view therefore refreshes twice.
        deselectAll();

        int x, y, z;
        ExpressionComparison ec;
        for (final Iterator ecs = _ecSet.iterator(); ecs.hasNext();) {
            ec = (ExpressionComparison) ecs.next();
            x = GetProperty.x(ec);
            y = GetProperty.y(ec);
            z = GetProperty.z(ec);
            _selectedTagCount += z;
            _selected.add(ec);
            addPoint(Dataset.SELECTED, x, y, z, false);
        }
        refresh();
    }

    public void selectUpregulated() {
        selectUpregulated(GetProperty.alpha(_ecSet));
    }

    /**
     * Compares proportions of each library's total, in doubles to avoid integer division. With
     * total_x 1000, total_y 2000, x 5 and y 20, 0.005 < 0.01, so the point is selected if p ≤
     * alpha.
     */
    public void selectUpregulated(double alpha) {
        double
                total_x = GetProperty.total_x(_ecSet),
                total_y = GetProperty.total_y(_ecSet);
        double x, y, p;
        for (final Iterator ecs = _ecSet.iterator(); ecs.hasNext();) {
            final ExpressionComparison ec = (ExpressionComparison) ecs.next();
            x = GetProperty.x(ec);
            y = GetProperty.y(ec);
            p = GetProperty.p(ec);
            if (((x / total_x) < (y / total_y)) &&
                    (p <= alpha)) {
                addSelected(ec);
            }
        }
        refresh();
    }

    public void selectDownregulated() {
        selectDownregulated(GetProperty.alpha(_ecSet));
    }

    /**
     * The mirror of selectUpregulated; a point with equal proportions in both libraries is
     * selected by neither.
     */
    public void selectDownregulated(double alpha) {
        double
                total_x = GetProperty.total_x(_ecSet),
                total_y = GetProperty.total_y(_ecSet);
        double x, y, p;
        for (final Iterator ecs = _ecSet.iterator(); ecs.hasNext();) {
            final ExpressionComparison ec = (ExpressionComparison) ecs.next();
            x = GetProperty.x(ec);
            y = GetProperty.y(ec);
            p = GetProperty.p(ec);
            if (((x / total_x) > (y / total_y)) &&
                    (p <= alpha)) {
                addSelected(ec);
            }
        }
        refresh();
    }

    public void selectSignificant() {
        selectSignificant(GetProperty.alpha(_ecSet));
    }

    public void selectSignificant(final double alpha) {
        double p;
        for (final Iterator ecs = _ecSet.iterator(); ecs.hasNext();) {
            final ExpressionComparison ec = (ExpressionComparison) ecs.next();
            p = GetProperty.p(ec);
            if (p <= alpha) {
                addSelected(ec);
            }
        }
        refresh();
    }

    public void selectInsignificant() {
        selectInsignificant(GetProperty.alpha(_ecSet));
    }

    /**
     * Uses p > alpha, the exact complement of selectSignificant, so together the two cover every
     * comparison once.
     */
    public void selectInsignificant(final double alpha) {
        double p;
        for (final Iterator ecs = _ecSet.iterator(); ecs.hasNext();) {
            final ExpressionComparison ec = (ExpressionComparison) ecs.next();
            p = GetProperty.p(ec);
            if (p > alpha) {
                addSelected(ec);
            }
        }
        refresh();
    }

    private class DragSource implements BiologicalDragAndDrop.BiologicalDragSource {

        DragSource() {
        }

        public int getValidDragActions() {
            return DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY;
        }

        /**
         * Exports the tags linked to every selected comparison as one Tag set, so an empty
         * selection yields an empty set.
         */
        public BiologicalDragAndDrop.BiologicalTransferable getTransferObject(final DragGestureEvent e) {
            final BiologicalDataSet set = new BiologicalDataSet(Tag.class, false);
            for (final Iterator ecs = getSelectedPoints(); ecs.hasNext();) {
                final ExpressionComparison ec = (ExpressionComparison) ecs.next();
                set.addAll(ec.getInteractionDataList(ExpressionComparison.LINK_TAG));
            }
            return new BiologicalDragAndDrop.BiologicalTransferable(set);
        }

        public void dragEnter(final DragSourceDragEvent dsde) {
        }

        public void dragOver(final DragSourceDragEvent dsde) {
        }

        public void dropActionChanged(final DragSourceDragEvent dsde) {
        }

        public void dragExit(final DragSourceEvent dse) {
        }

        public void dragDropEnd(final DragSourceDropEvent dsde) {
        }
    }

    private class DropTarget implements BiologicalDragAndDrop.BiologicalDropTarget {

        DropTarget() {
            //do nothing
        }

        public int getValidDropActions() {
            return DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY;
        }

        public BiologicalDragAndDrop.BiologicalDropClass[] getValidDropClasses() {
            return DROP_CLASSES;
        }

        /**
         * Accepts a single Tag or ExpressionComparison, or a data set of either.
         */
        private final BiologicalDragAndDrop.BiologicalDropClass[] DROP_CLASSES = new BiologicalDragAndDrop.BiologicalDropClass[]{
            (BiologicalDragAndDrop.BiologicalDropClass) (new BiologicalDragAndDrop.BiologicalDataDropClass(Tag.class)),
            (BiologicalDragAndDrop.BiologicalDropClass) (new BiologicalDragAndDrop.BiologicalDataDropClass(ExpressionComparison.class)),
            (BiologicalDragAndDrop.BiologicalDropClass) (new BiologicalDragAndDrop.BiologicalDataSetDropClass(Tag.class)),
            (BiologicalDragAndDrop.BiologicalDropClass) (new BiologicalDragAndDrop.BiologicalDataSetDropClass(ExpressionComparison.class))
        };

        public void signalDropAvailable(final BiologicalDragAndDrop.BiologicalDropClass transferable_class) {
        }

        public void signalDropUnavailable() {
        }

        public void dragEnter(final DropTargetDragEvent e) {
        }

        public void dragOver(final DropTargetDragEvent e) {
        }

        public void dropActionChanged(final DropTargetDragEvent e) {
        }

        public void dragExit(final DropTargetEvent e) {
        }

        /**
         * Tries the set flavor first, then a single Tag, then a single comparison, and stops at
         * the first match. A set of any other class is ignored. The finally block refreshes on
         * every path, including the early returns and the two caught exceptions.
         */
        public void drop(final DropTargetDropEvent e) {
            try {
                DataFlavor flavor;
                flavor = BiologicalDragAndDrop.getDataFlavor(BiologicalDataSet.class);
                if (e.getTransferable().isDataFlavorSupported(flavor)) {
                    final BiologicalDataSet set = (BiologicalDataSet) e.getTransferable().getTransferData(flavor);
                    Iterator iter;
                    if (Tag.class.isAssignableFrom(set.getDataClass())) {
                        for (iter = set.iterator(); iter.hasNext();) {
                            addSelected((Tag) iter.next());
                        }
                    } else if (ExpressionComparison.class.isAssignableFrom(set.getDataClass())) {
                        for (iter = set.iterator(); iter.hasNext();) {
                            final ExpressionComparison ec = (ExpressionComparison) iter.next();
                            addSelected(ec);
                        }
                    }
                    return;
                }
                flavor = BiologicalDragAndDrop.getDataFlavor(Tag.class);
                if (e.getTransferable().isDataFlavorSupported(flavor)) {
                    final Tag tag = (Tag) e.getTransferable().getTransferData(flavor);
                    addSelected(tag);
                    return;
                }
                flavor = BiologicalDragAndDrop.getDataFlavor(ExpressionComparison.class);
                if (!e.getTransferable().isDataFlavorSupported(flavor)) {
                    return;
                }
                final ExpressionComparison ec = (ExpressionComparison) e.getTransferable().getTransferData(flavor);
                addSelected(ec);
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (UnsupportedFlavorException uf) {
                uf.printStackTrace();
            } finally {
                refresh();
            }

        }
    }

}
