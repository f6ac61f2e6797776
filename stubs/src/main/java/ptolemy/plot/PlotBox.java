/*
 * Stand-in for ptolemy.plot (ptplot), which no package registry serves: a small replacement written
 * for DISCOVERYspace from what its SAGE plots (SAGEPlot, ContourView) use. Not the original code.
 */
package ptolemy.plot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.JPanel;

/**
 * Plot frame: title, axis labels, linear or log10 axes with ticks and grid, legends, the visible
 * range with zooming. Data on a log axis is kept as log10 of the value.
 */
public class PlotBox extends JPanel {

    /** Plot area in pixels: upper left and lower right corners. */
    protected int _ulx = 1, _uly = 1, _lrx = 100, _lry = 100;

    /** Visible range in axis units, and pixels per axis unit. */
    protected double _xMin = 0, _xMax = 1, _yMin = 0, _yMax = 1;
    protected double _xscale = 1, _yscale = 1;

    /** Dataset colours; dataset i is drawn in _colors[i % _colors.length]. */
    protected static Color[] _colors = {
        new Color(0xdd1111), new Color(0x2f4fd0), new Color(0x119933), new Color(0x404040),
        new Color(0xe08000), new Color(0x9020a0), new Color(0x00a0a0), new Color(0x805020),
        new Color(0xd04090), new Color(0x709000)
    };

    /** Multiply a natural logarithm by this to get log10. */
    protected static final double _LOG10SCALE = 1 / Math.log(10);

    /** Grammar of the elements writeFormat writes. */
    protected static String _DTD =
        "<!ELEMENT plot (title | xLabel | yLabel | xRange | yRange | xLog | yLog | default | dataset)*>\n"
        + "<!ELEMENT title (#PCDATA)>\n<!ELEMENT xLabel (#PCDATA)>\n<!ELEMENT yLabel (#PCDATA)>\n"
        + "<!ELEMENT xRange EMPTY>\n<!ATTLIST xRange min CDATA #REQUIRED max CDATA #REQUIRED>\n"
        + "<!ELEMENT yRange EMPTY>\n<!ATTLIST yRange min CDATA #REQUIRED max CDATA #REQUIRED>\n"
        + "<!ELEMENT xLog EMPTY>\n<!ELEMENT yLog EMPTY>\n"
        + "<!ELEMENT default EMPTY>\n<!ATTLIST default marks (none | points | dots | pixels | various) \"none\">\n"
        + "<!ELEMENT dataset EMPTY>\n<!ATTLIST dataset index CDATA #REQUIRED name CDATA #IMPLIED\n"
        + "          marks (none | points | dots | pixels | various) #IMPLIED>\n";

    boolean _xlog = false, _ylog = false;
    /** Dataset index (Integer) to legend text, in dataset order. */
    final Map _legends = new TreeMap();

    private String _title, _xlabel, _ylabel;
    private Font _labelFont = new Font("SansSerif", Font.PLAIN, 11);
    private Font _titleFont = new Font("SansSerif", Font.BOLD, 14);

    /** Extent of the data in axis units; empty while bottom > top. */
    private double _xBottom, _xTop, _yBottom, _yTop;
    /** True when the range was set by zooming rather than following the data. */
    private boolean _zoomed = false;
    /** Zoom box corners in pixels; _zoomx < 0 when no zoom is under way. */
    private int _zoomx = -1, _zoomy = -1, _zoomxn = -1, _zoomyn = -1;

    public PlotBox() {
        setBackground(Color.white);
        _resetExtents();
        addMouseListener(new ZoomListener());
        addMouseMotionListener(new DragListener());
        addKeyListener(new CommandListener());
    }

    public Dimension getPreferredSize() {
        return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(500, 400);
    }

    // ==== settings =====================================================================

    public void setTitle(String title) {
        _title = title;
        repaint();
    }

    public void setXLabel(String label) {
        _xlabel = label;
        repaint();
    }

    public void setYLabel(String label) {
        _ylabel = label;
        repaint();
    }

    /** Log10 x axis; give values as they are, points added later are scaled. */
    public void setXLog(boolean xlog) {
        _xlog = xlog;
        repaint();
    }

    public void setYLog(boolean ylog) {
        _ylog = ylog;
        repaint();
    }

    /** Font of axis labels, ticks and legends, given as "name-style-size", e.g. "-bold-10". */
    public void setLabelFont(String spec) {
        String name = "SansSerif";
        int style = Font.PLAIN, size = _labelFont.getSize();
        String[] parts = spec.split("-");
        if (parts.length > 0 && parts[0].trim().length() > 0)
            name = parts[0].trim();
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim().toLowerCase();
            if (p.length() == 0)
                continue;
            if (Character.isDigit(p.charAt(0)))
                size = Integer.parseInt(p);
            else if (p.equals("bold"))
                style = Font.BOLD;
            else if (p.equals("italic"))
                style = Font.ITALIC;
            else if (p.equals("bolditalic"))
                style = Font.BOLD | Font.ITALIC;
        }
        _labelFont = new Font(name, style, size);
        repaint();
    }

    /** The plot's buttons; this stand-in has none, as its users only hide them (key F fills the plot). */
    public void setButtons(boolean visible) {
    }

    public void clearLegends() {
        _legends.clear();
        repaint();
    }

    public void addLegend(int dataset, String legend) {
        _legends.put(Integer.valueOf(dataset), legend);
        repaint();
    }

    /** Sets the visible range to the whole data and redraws. */
    public void fillPlot() {
        _zoomed = false;
        _rangeFromExtents();
        repaint();
    }

    /** Redraws the plot. */
    public void refresh() {
        repaint();
    }

    // ==== data extent ==================================================================

    void _resetExtents() {
        _xBottom = _yBottom = Double.MAX_VALUE;
        _xTop = _yTop = -Double.MAX_VALUE;
    }

    /** Grows the data extent by a point (axis units); the range follows unless zoomed. */
    void _extendRange(double x, double y) {
        _xBottom = Math.min(_xBottom, x);
        _xTop = Math.max(_xTop, x);
        _yBottom = Math.min(_yBottom, y);
        _yTop = Math.max(_yTop, y);
        if (!_zoomed)
            _rangeFromExtents();
    }

    private void _rangeFromExtents() {
        double[] x = _padded(_xBottom, _xTop);
        double[] y = _padded(_yBottom, _yTop);
        _xMin = x[0];
        _xMax = x[1];
        _yMin = y[0];
        _yMax = y[1];
    }

    private static double[] _padded(double min, double max) {
        if (min > max)
            return new double[] {0, 1};
        if (min == max) {
            min -= 0.5;
            max += 0.5;
        }
        double pad = (max - min) * 0.05;
        return new double[] {min - pad, max + pad};
    }

    // ==== drawing ======================================================================

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        _drawPlot(g, false, new Rectangle(0, 0, getWidth(), getHeight()));
    }

    /** Draws the frame, axes, labels and legend, and sets the plot area and scales. */
    protected synchronized void _drawPlot(Graphics graphics, boolean clearfirst, Rectangle drawRect) {
        if (graphics instanceof Graphics2D)
            ((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (clearfirst) {
            graphics.setColor(getBackground());
            graphics.fillRect(drawRect.x, drawRect.y, drawRect.width, drawRect.height);
        }
        FontMetrics lfm = graphics.getFontMetrics(_labelFont);
        FontMetrics tfm = graphics.getFontMetrics(_titleFont);
        int lh = lfm.getHeight();

        int top = 10 + (_title == null ? 0 : tfm.getHeight() + 4);
        int bottom = 8 + lh + (_xlabel == null ? 0 : lh + 4);
        List yTicks = _ticks(_yMin, _yMax, _ylog, drawRect.height - top - bottom, lh * 2);
        int yLabelWidth = 0;
        for (Iterator i = yTicks.iterator(); i.hasNext();) {
            Tick t = (Tick) i.next();
            if (t.label != null)
                yLabelWidth = Math.max(yLabelWidth, lfm.stringWidth(t.label));
        }
        int left = 10 + yLabelWidth + 6 + (_ylabel == null ? 0 : lh + 4);
        int legendWidth = 0;
        for (Iterator i = _legends.values().iterator(); i.hasNext();)
            legendWidth = Math.max(legendWidth, lfm.stringWidth((String) i.next()));
        int right = _legends.isEmpty() ? 15 : legendWidth + 40;

        _ulx = drawRect.x + left;
        _uly = drawRect.y + top;
        _lrx = Math.max(_ulx + 1, drawRect.x + drawRect.width - right);
        _lry = Math.max(_uly + 1, drawRect.y + drawRect.height - bottom);
        _xscale = (_lrx - _ulx) / (_xMax - _xMin);
        _yscale = (_lry - _uly) / (_yMax - _yMin);

        graphics.setFont(_labelFont);
        // y ticks, grid lines and labels
        for (Iterator i = yTicks.iterator(); i.hasNext();) {
            Tick t = (Tick) i.next();
            int y = _lry - (int) Math.round((t.value - _yMin) * _yscale);
            if (t.label != null) {
                graphics.setColor(new Color(0xe4e4e4));
                graphics.drawLine(_ulx + 1, y, _lrx - 1, y);
                graphics.setColor(Color.black);
                graphics.drawLine(_ulx, y, _ulx + 5, y);
                graphics.drawLine(_lrx - 5, y, _lrx, y);
                graphics.drawString(t.label, _ulx - 6 - lfm.stringWidth(t.label),
                        y + lfm.getAscent() / 2 - 1);
            } else {
                graphics.setColor(Color.black);
                graphics.drawLine(_ulx, y, _ulx + 2, y);
                graphics.drawLine(_lrx - 2, y, _lrx, y);
            }
        }
        // x ticks, grid lines and labels
        List xTicks = _ticks(_xMin, _xMax, _xlog, _lrx - _ulx, lfm.stringWidth("00000") + 10);
        for (Iterator i = xTicks.iterator(); i.hasNext();) {
            Tick t = (Tick) i.next();
            int x = _ulx + (int) Math.round((t.value - _xMin) * _xscale);
            if (t.label != null) {
                graphics.setColor(new Color(0xe4e4e4));
                graphics.drawLine(x, _uly + 1, x, _lry - 1);
                graphics.setColor(Color.black);
                graphics.drawLine(x, _lry, x, _lry - 5);
                graphics.drawLine(x, _uly, x, _uly + 5);
                graphics.drawString(t.label, x - lfm.stringWidth(t.label) / 2, _lry + 4 + lfm.getAscent());
            } else {
                graphics.setColor(Color.black);
                graphics.drawLine(x, _lry, x, _lry - 2);
                graphics.drawLine(x, _uly, x, _uly + 2);
            }
        }
        graphics.setColor(Color.black);
        graphics.drawRect(_ulx, _uly, _lrx - _ulx, _lry - _uly);

        if (_title != null) {
            graphics.setFont(_titleFont);
            graphics.drawString(_title, (_ulx + _lrx - tfm.stringWidth(_title)) / 2, drawRect.y + 6 + tfm.getAscent());
        }
        graphics.setFont(_labelFont);
        if (_xlabel != null)
            graphics.drawString(_xlabel, (_ulx + _lrx - lfm.stringWidth(_xlabel)) / 2,
                    _lry + 8 + lh + lfm.getAscent());
        if (_ylabel != null && graphics instanceof Graphics2D) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.translate(drawRect.x + 6 + lfm.getAscent(), (_uly + _lry + lfm.stringWidth(_ylabel)) / 2);
            g2.rotate(-Math.PI / 2);
            g2.drawString(_ylabel, 0, 0);
            g2.dispose();
        }
        // legends, one line each, to the right of the plot area
        int ly = _uly + 4;
        for (Iterator i = _legends.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            int dataset = ((Integer) e.getKey()).intValue();
            int cy = ly + lh / 2;
            graphics.setColor(_colors[dataset % _colors.length]);
            _drawLegendSample(graphics, dataset, _lrx + 14, cy);
            graphics.setColor(Color.black);
            graphics.drawString((String) e.getValue(), _lrx + 28, cy + lfm.getAscent() / 2 - 1);
            ly += lh + 2;
        }
    }

    /** Draws the legend's sample of a dataset centred at (x, y); here a short line. */
    protected void _drawLegendSample(Graphics graphics, int dataset, int x, int y) {
        graphics.drawLine(x - 8, y, x + 8, y);
    }

    private static class Tick {
        final double value;
        final String label;

        Tick(double value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    private static final DecimalFormat TICK_FORMAT = new DecimalFormat("0.########");

    /** Ticks between min and max (axis units); minor ticks have no label. */
    private static List _ticks(double min, double max, boolean log, int pixels, int spacing) {
        List ticks = new ArrayList();
        int wanted = Math.max(2, pixels / Math.max(1, spacing));
        if (log && max - min >= 1) {
            int first = (int) Math.ceil(min), last = (int) Math.floor(max);
            int step = Math.max(1, (int) Math.ceil((double) (last - first + 1) / wanted));
            boolean minor = step == 1 && pixels / (max - min) >= 40;
            for (int k = (int) Math.floor(min); k <= last; k++) {
                if (k >= first && (k - first) % step == 0)
                    ticks.add(new Tick(k, _power(k, 1)));
                for (int m = 2; minor && m <= 9; m++) {
                    double v = k + Math.log(m) * _LOG10SCALE;
                    if (v >= min && v <= max)
                        ticks.add(new Tick(v, null));
                }
            }
            return ticks;
        }
        if (log) {
            // less than a decade shown: label 1, 2 and 5 times the powers of ten
            for (int k = (int) Math.floor(min); k <= (int) Math.ceil(max); k++)
                for (int m = 1; m <= 9; m++) {
                    double v = k + Math.log(m) * _LOG10SCALE;
                    if (v >= min && v <= max)
                        ticks.add(new Tick(v, (m == 1 || m == 2 || m == 5) ? _power(k, m) : null));
                }
            return ticks;
        }
        double raw = (max - min) / wanted;
        double mag = Math.pow(10, Math.floor(Math.log(raw) * _LOG10SCALE));
        double step = raw / mag >= 5 ? 10 * mag : raw / mag >= 2 ? 5 * mag : raw / mag >= 1 ? 2 * mag : mag;
        for (double v = Math.ceil(min / step) * step; v <= max; v += step)
            ticks.add(new Tick(v, TICK_FORMAT.format(Math.abs(v) < step / 1e6 ? 0 : v)));
        return ticks;
    }

    /** The label of m times ten to the k. */
    private static String _power(int k, int m) {
        if (k > 6 || k < -6)
            return m + "e" + k;
        return new java.math.BigDecimal(m).scaleByPowerOfTen(k).stripTrailingZeros().toPlainString();
    }

    // ==== zooming ======================================================================

    private int _clampX(int x) {
        return Math.max(_ulx, Math.min(_lrx, x));
    }

    private int _clampY(int y) {
        return Math.max(_uly, Math.min(_lry, y));
    }

    /** Starts a zoom box at a pixel position. */
    protected void _zoomStart(int x, int y) {
        _zoomx = _clampX(x);
        _zoomy = _clampY(y);
        _zoomxn = -1;
    }

    /** Shows the zoom box from the start to a pixel position. */
    protected void _zoomBox(int x, int y) {
        if (_zoomx < 0)
            return;
        Graphics g = getGraphics();
        if (g == null)
            return;
        g.setXORMode(getBackground());
        g.setColor(Color.black);
        if (_zoomxn >= 0)
            _drawBox(g, _zoomxn, _zoomyn);
        _zoomxn = _clampX(x);
        _zoomyn = _clampY(y);
        _drawBox(g, _zoomxn, _zoomyn);
        g.dispose();
    }

    private void _drawBox(Graphics g, int x, int y) {
        g.drawRect(Math.min(x, _zoomx), Math.min(y, _zoomy), Math.abs(x - _zoomx), Math.abs(y - _zoomy));
    }

    /** Ends the zoom at a pixel position: the box becomes the visible range. */
    protected void _zoom(int x, int y) {
        if (_zoomx < 0)
            return;
        x = _clampX(x);
        y = _clampY(y);
        if (Math.abs(x - _zoomx) > 3 && Math.abs(y - _zoomy) > 3) {
            double xMin = _xMin + (Math.min(x, _zoomx) - _ulx) / _xscale;
            double xMax = _xMin + (Math.max(x, _zoomx) - _ulx) / _xscale;
            double yMax = _yMax - (Math.min(y, _zoomy) - _uly) / _yscale;
            double yMin = _yMax - (Math.max(y, _zoomy) - _uly) / _yscale;
            _xMin = xMin;
            _xMax = xMax;
            _yMin = yMin;
            _yMax = yMax;
            _zoomed = true;
        }
        _zoomx = -1;
        repaint();
    }

    // ==== format output ================================================================

    /** Writes the plot's format (title, labels, range, axes) as XML elements of _DTD. */
    public synchronized void writeFormat(PrintWriter output) {
        if (_title != null)
            output.println("<title>" + _escape(_title) + "</title>");
        if (_xlabel != null)
            output.println("<xLabel>" + _escape(_xlabel) + "</xLabel>");
        if (_ylabel != null)
            output.println("<yLabel>" + _escape(_ylabel) + "</yLabel>");
        if (_zoomed) {
            output.println("<xRange min=\"" + _unlog(_xMin, _xlog) + "\" max=\"" + _unlog(_xMax, _xlog) + "\"/>");
            output.println("<yRange min=\"" + _unlog(_yMin, _ylog) + "\" max=\"" + _unlog(_yMax, _ylog) + "\"/>");
        }
        if (_xlog)
            output.println("<xLog/>");
        if (_ylog)
            output.println("<yLog/>");
    }

    /** Writes the same format as "Keyword: value" lines, which _parseLine reads back. */
    protected void _writeOldSyntax(PrintWriter output) {
        if (_title != null)
            output.println("TitleText: " + _title);
        if (_xlabel != null)
            output.println("XLabel: " + _xlabel);
        if (_ylabel != null)
            output.println("YLabel: " + _ylabel);
        if (_zoomed) {
            output.println("XRange: " + _unlog(_xMin, _xlog) + ", " + _unlog(_xMax, _xlog));
            output.println("YRange: " + _unlog(_yMin, _ylog) + ", " + _unlog(_yMax, _ylog));
        }
        if (_xlog)
            output.println("XLog: on");
        if (_ylog)
            output.println("YLog: on");
    }

    /** Reads one "Keyword: value" line; false when the keyword is not a PlotBox one. */
    protected boolean _parseLine(String line) {
        String lc = line.trim().toLowerCase();
        String value = line.substring(line.indexOf(':') + 1).trim();
        if (lc.startsWith("titletext:"))
            setTitle(value);
        else if (lc.startsWith("xlabel:"))
            setXLabel(value);
        else if (lc.startsWith("ylabel:"))
            setYLabel(value);
        else if (lc.startsWith("xlog:"))
            setXLog(lc.indexOf("off") < 0);
        else if (lc.startsWith("ylog:"))
            setYLog(lc.indexOf("off") < 0);
        else if (lc.startsWith("xrange:") || lc.startsWith("yrange:")) {
            StringTokenizer st = new StringTokenizer(value, ", \t");
            double min = Double.parseDouble(st.nextToken()), max = Double.parseDouble(st.nextToken());
            if (lc.charAt(0) == 'x') {
                _xMin = _xlog ? Math.log(min) * _LOG10SCALE : min;
                _xMax = _xlog ? Math.log(max) * _LOG10SCALE : max;
            } else {
                _yMin = _ylog ? Math.log(min) * _LOG10SCALE : min;
                _yMax = _ylog ? Math.log(max) * _LOG10SCALE : max;
            }
            _zoomed = true;
            repaint();
        } else
            return false;
        return true;
    }

    private static double _unlog(double v, boolean log) {
        return log ? Math.pow(10, v) : v;
    }

    static String _escape(String s) {
        return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
    }

    // ==== listeners ====================================================================

    /** Keys: F fills the plot with the whole data. */
    protected class CommandListener implements KeyListener {
        public CommandListener() {
        }

        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_F)
                fillPlot();
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }
    }

    /** Left button press and release span a zoom box. */
    protected class ZoomListener implements MouseListener {
        public ZoomListener() {
        }

        public void mousePressed(MouseEvent e) {
            requestFocusInWindow();
            _zoomStart(e.getX(), e.getY());
        }

        public void mouseReleased(MouseEvent e) {
            _zoom(e.getX(), e.getY());
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }
    }

    /** Dragging shows the zoom box. */
    protected class DragListener implements MouseMotionListener {
        public DragListener() {
        }

        public void mouseDragged(MouseEvent e) {
            _zoomBox(e.getX(), e.getY());
        }

        public void mouseMoved(MouseEvent e) {
        }
    }
}
