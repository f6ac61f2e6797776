/*
 * Stand-in for ptolemy.plot (ptplot), which no package registry serves: a small replacement written
 * for DISCOVERYspace from what its SAGE plots (SAGEPlot, ContourView) use. Not the original code.
 */
package ptolemy.plot;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * A PlotBox with datasets of points: each dataset has its colour and marks, and points may be
 * joined by lines.
 */
public class Plot extends PlotBox {

    /** Marks names; a Format's marks is an index into this. */
    private static final String[] MARKS = {"none", "points", "dots"};

    /** Drawing options of one dataset. */
    public static class Format {
        /** True while the dataset uses the plot's default marks (_marks). */
        public boolean marksUseDefault = true;
        public int marks = 0;
    }

    /** One Format per dataset. */
    protected Vector _formats = new Vector();
    /** Default marks of all datasets (0 = none). */
    protected int _marks = 0;
    /** One Vector of PlotPoint per dataset. */
    protected Vector _points = new Vector();
    /** Set once the plot has been drawn; later additions then redraw it. */
    protected boolean _showing = false;

    public Plot() {
    }

    /**
     * Adds a point to a dataset, joined to the one before when connected. On a log axis the value is
     * stored as its log10; a value that is not positive there cannot be plotted and is dropped.
     */
    public synchronized void addPoint(int dataset, double x, double y, boolean connected) {
        double originalx = x;
        if (_xlog) {
            if (!(x > 0))
                return;
            x = Math.log(x) * _LOG10SCALE;
        }
        if (_ylog) {
            if (!(y > 0))
                return;
            y = Math.log(y) * _LOG10SCALE;
        }
        if (Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x) || Double.isInfinite(y))
            return;
        _checkDatasetIndex(dataset);
        Vector points = (Vector) _points.elementAt(dataset);
        PlotPoint pt = new PlotPoint();
        pt.originalx = originalx;
        pt.x = x;
        pt.y = y;
        pt.connected = connected && points.size() > 0;
        points.addElement(pt);
        _extendRange(x, y);
        if (_showing)
            repaint();
    }

    /** Removes one point; the point after it keeps starting a line if the removed one did. */
    public synchronized void erasePoint(int dataset, int index) {
        if (dataset < 0 || dataset >= _points.size())
            return;
        Vector points = (Vector) _points.elementAt(dataset);
        if (index < 0 || index >= points.size())
            return;
        PlotPoint pt = (PlotPoint) points.remove(index);
        if (!pt.connected && index < points.size())
            ((PlotPoint) points.elementAt(index)).connected = false;
        repaint();
    }

    /** Removes all points of a dataset. */
    public synchronized void clear(int dataset) {
        _checkDatasetIndex(dataset);
        ((Vector) _points.elementAt(dataset)).removeAllElements();
        repaint();
    }

    /** Marks of a dataset: "none", "points" or "dots". */
    public void setMarksStyle(String style, int dataset) {
        int marks = -1;
        for (int i = 0; i < MARKS.length; i++)
            if (MARKS[i].equalsIgnoreCase(style))
                marks = i;
        if (marks < 0)
            throw new IllegalArgumentException("Unknown marks style: " + style);
        _checkDatasetIndex(dataset);
        Format fmt = (Format) _formats.elementAt(dataset);
        fmt.marks = marks;
        fmt.marksUseDefault = false;
        repaint();
    }

    /** Sets the range to all points now in the plot and redraws. */
    public synchronized void fillPlot() {
        _resetExtents();
        for (int d = 0; d < _points.size(); d++) {
            Vector points = (Vector) _points.elementAt(d);
            for (int i = 0; i < points.size(); i++) {
                PlotPoint pt = (PlotPoint) points.elementAt(i);
                _extendRange(pt.x, pt.y);
            }
        }
        super.fillPlot();
    }

    /** Makes sure datasets up to this index exist. */
    protected void _checkDatasetIndex(int dataset) {
        if (dataset < 0)
            throw new IllegalArgumentException("Dataset index must be non-negative: " + dataset);
        while (_points.size() <= dataset) {
            _points.addElement(new Vector());
            _formats.addElement(new Format());
        }
    }

    protected synchronized void _drawPlot(Graphics graphics, boolean clearfirst, Rectangle drawRect) {
        super._drawPlot(graphics, clearfirst, drawRect);
        // the last dataset first, so dataset 0 is drawn on top
        for (int dataset = _points.size() - 1; dataset >= 0; dataset--) {
            Vector points = (Vector) _points.elementAt(dataset);
            for (int i = 0; i < points.size(); i++)
                _drawPlotPoint(graphics, dataset, i);
        }
        _showing = true;
    }

    /** Draws one point with its marks and its line from the point before. */
    protected void _drawPlotPoint(Graphics graphics, int dataset, int index) {
        Vector points = (Vector) _points.elementAt(dataset);
        PlotPoint pt = (PlotPoint) points.elementAt(index);
        Format fmt = (Format) _formats.elementAt(dataset);
        int marks = fmt.marksUseDefault ? _marks : fmt.marks;

        Graphics g = graphics.create();
        g.clipRect(_ulx, _uly, _lrx - _ulx + 1, _lry - _uly + 1);
        g.setColor(_colors[dataset % _colors.length]);
        int x = _xPixel(pt.x), y = _yPixel(pt.y);
        if (pt.connected && index > 0) {
            PlotPoint prev = (PlotPoint) points.elementAt(index - 1);
            g.drawLine(_xPixel(prev.x), _yPixel(prev.y), x, y);
        }
        _drawMark(g, marks, x, y);
        g.dispose();
    }

    protected void _drawLegendSample(Graphics graphics, int dataset, int x, int y) {
        int marks = _marks;
        if (dataset < _formats.size() && !((Format) _formats.elementAt(dataset)).marksUseDefault)
            marks = ((Format) _formats.elementAt(dataset)).marks;
        if (marks == 0)
            super._drawLegendSample(graphics, dataset, x, y);
        else
            _drawMark(graphics, marks, x, y);
    }

    private static void _drawMark(Graphics g, int marks, int x, int y) {
        switch (marks) {
            case 1: // points
                g.fillOval(x - 1, y - 1, 3, 3);
                break;
            case 2: // dots
                g.fillOval(x - 3, y - 3, 7, 7);
                break;
            default: // none
        }
    }

    private int _xPixel(double x) {
        return (int) Math.max(-100000, Math.min(100000, Math.round(_ulx + (x - _xMin) * _xscale)));
    }

    private int _yPixel(double y) {
        return (int) Math.max(-100000, Math.min(100000, Math.round(_lry - (y - _yMin) * _yscale)));
    }

    /** Adds the default marks and each dataset's legend and marks to the format. */
    public synchronized void writeFormat(PrintWriter output) {
        super.writeFormat(output);
        output.println("<default marks=\"" + MARKS[_marks] + "\"/>");
        for (int d = 0; d < _formats.size(); d++) {
            Format fmt = (Format) _formats.elementAt(d);
            String name = (String) _legends.get(Integer.valueOf(d));
            if (name == null && fmt.marksUseDefault)
                continue;
            output.println("<dataset index=\"" + d + "\""
                    + (name == null ? "" : " name=\"" + _escape(name) + "\"")
                    + (fmt.marksUseDefault ? "" : " marks=\"" + MARKS[fmt.marks] + "\"") + "/>");
        }
    }
}
