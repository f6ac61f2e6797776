package ca.talralix.discoveryspace.sage;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.io.PrintWriter;
import java.util.Vector;

import ptolemy.plot.Plot;
import ptolemy.plot.PlotBox;
import ptolemy.plot.PlotPoint;

public class SAGEPlot extends Plot {

    // Value used in place of 0.0 coordinates on log scales.
    protected static final float ZERO_SUBSTITUE = 0.5f;
    protected static final double LOG_OF_10 = Math.log(10);

    protected boolean _logScale;
    protected boolean _radiuslog = false;
    protected double _radiusTop = -Double.MAX_VALUE;
    protected double _radiusBottom = Double.MAX_VALUE;
    protected double _radiusscale = 1.0;
    private boolean CIRCLE_MODE[] = new boolean[]{};

    public SAGEPlot() {
	this(true);
    }

    public SAGEPlot(boolean logScale) {
	setLogScale(logScale);
        
	// Removes the listeners the superclass installed; without this they would also react to every
	// event next to the replacements added below.
	removeAllListeners();
	addKeyListener(new SAGEPlot.CommandListener());
	
	// Zooming is only done in SELECTION_ZOOM mode.
	addMouseListener(new SAGEPlot.ZoomListener());
	addMouseMotionListener(new SAGEPlot.DragListener());
	

    }

    public void setLogScale(boolean logScale) {

	_logScale = logScale;
	super.setXLog(_logScale);
	super.setYLog(_logScale);
	// Log scaling of the radius follows the axes; call setRadiusLog afterwards to make them
	// differ.
	setRadiusLog(_logScale);
    }
    
    public boolean getRadiusLog() {
	return _radiuslog;
    }
    
    // Turns drawing of the circles on or off for a dataset.
    public void setCircleMode(int dataset, boolean b) {
	if (dataset >= CIRCLE_MODE.length) {
	    boolean newBool[] = new boolean[dataset + 1];
	    System.arraycopy(CIRCLE_MODE, 0, newBool, 0, CIRCLE_MODE.length);
	    for (int i = CIRCLE_MODE.length; i < newBool.length - 1; ++i) {
		newBool[i] = false;
	    }

	    CIRCLE_MODE = newBool;
	}
	CIRCLE_MODE[dataset] = b;
    }
    public boolean hasCircleMode(int dataset) {
	// Datasets never configured have circle mode off.
	if (dataset >= CIRCLE_MODE.length)
	    return false;
	else
	    return CIRCLE_MODE[dataset];
    }

    // Draws the circle around a point when the dataset is in circle mode.
    protected void _drawPoint(Graphics graphics, int dataset, long xpos,
	    long ypos, long radius, boolean clip) {

	Plot.Format fmt = (Plot.Format) _formats.elementAt(dataset);
	int marks = _marks;

	if (!fmt.marksUseDefault) {
	    marks = fmt.marks;
	}

	// Draw the circle for that point
	if (hasCircleMode(dataset)) {
	    boolean pointinside;
	    pointinside = ypos <= _lry && ypos >= _uly
		    && xpos <= _lrx && xpos >= _ulx;
	    if (!clip || pointinside) { // inside
		// drawOval takes the top-left corner of the bounding box, so the centre is shifted by r
		// and the size is the diameter d.
		int xposi = (int) (xpos), yposi = (int) (ypos), r = (int) (radius), d = r << 1;
		graphics.drawOval(xposi - r, yposi - r, d, d);
	    }

	}

    }
    public Color getDatasetColor(int dataset){
        // Dataset indices wrap around the palette, and this matches the colour _drawPlot uses for
        // circles.
        return PlotBox._colors[dataset % PlotBox._colors.length];
    }

    // Adds the radiusLog directive to the written format.
    public synchronized void writeFormat(PrintWriter output) {
	super.writeFormat(output);
	// This is written so that reading the format back restores the flag.
	if (_radiuslog)
	    output.println("<radiusLog/>");
    }

    
    protected synchronized void _drawPlot(Graphics graphics, boolean clearfirst,
	    Rectangle drawRect) {
	super._drawPlot(graphics,clearfirst,drawRect);    
	    // Scale the radii so that the largest range spans a twentieth of the plot diagonal.
	    int width = _lrx - _ulx;
	    int height = _lry - _uly;
	    double diameter = Math.sqrt(width * width + height * height); 
	    // Example: a 400 by 300 pixel plot has a diagonal of 500; with radii from 0 to 10 the
	    // scale is 500 / 10 / 20 = 2.5, so the largest radius draws 25 pixels.
	    double range = _radiusTop - _radiusBottom;
	    _radiusscale = range > 0.0 ? diameter / range / 20.0 : 1.0;
	    // Datasets are drawn from last to first, so dataset 0 ends up on top.
	    for (int dataset = _points.size()-1; dataset >= 0; --dataset) {
		Vector data = (Vector)_points.elementAt(dataset);
		boolean drawCircles = hasCircleMode(dataset);
		for (int pointnum = 0; pointnum < data.size(); pointnum++) {
		    _drawPlotPoint(graphics, dataset, pointnum);
		    // Only points carrying a radius get a circle:
		    if(drawCircles && data.elementAt(pointnum) instanceof SAGEPlotPoint){
    			SAGEPlotPoint pt = (SAGEPlotPoint) data.elementAt(pointnum);
    			// Screen y grows downward, so y is measured up from the lower edge _lry.
    			long ypos = (long) _lry - (long) ((pt.y - _yMin) * _yscale);
    			long xpos = (long) _ulx + (long) ((pt.x - _xMin) * _xscale);
                        long radius = (long) ((pt.radius)*_radiusscale);
                        graphics.setColor(PlotBox._colors[dataset % PlotBox._colors.length]);
    			// Clipping is off, so circles are drawn even when the centre lies outside the plot
    			// area.
    			_drawPoint(graphics,dataset,xpos, ypos,radius,false);
		    }
		}	
	    }
	_showing = true;

    }
    // Adds the "RadiusLog:" directive to the old syntax.
    protected boolean _parseLine(String line) {
	// The superclass gets the line first; only lines it rejects are checked, and the match ignores
	// case.
	if (!super._parseLine(line)) {
	    String lcLine = new String(line.toLowerCase());
	    if (lcLine.startsWith("radiuslog:")) {
		// Any "off" after the keyword turns the flag off; all other values turn it on.
		if (lcLine.indexOf("off", 5) >= 0) {
		    _radiuslog = false;
		} else {
		    _radiuslog = true;
		}
		return true;
	    } else {
		return false;
	    }
	} else {
	    return true;
	}

    }

    protected void _writeOldSyntax(PrintWriter output) {
	super._writeOldSyntax(output);
	// Written so that _parseLine can restore the flag from the old syntax.
	if(_radiuslog)
	    output.println("RadiusLog: on");
    }

    public void setRadiusLog(boolean b) {
	_radiuslog = b;
    }

    public void addPoint(int dataset, double x, double y, boolean connected) {
	super.addPoint(dataset, x, y, connected);
    }

    /**
     * Only this overload replaces 0.0 coordinates with ZERO_SUBSTITUE and records a radius; the
     * four-argument addPoint passes values through unchanged.
     */
    public void addPoint(int dataset, double x, double y, double radius,
	    boolean connected) {

	
	double newX;
	double newY;
	if (_logScale) {
	    newX = (x == 0.0 ? ZERO_SUBSTITUE : x);
	    newY = (y == 0.0 ? ZERO_SUBSTITUE : y);
	} else {
	    newX = x;
	    newY = y;
	}
	if (_radiuslog) {
	    if (radius< 0.0) {
		radius = radius*-1.0;
		System.err.println("Inverting negative sign of radius. New value: "+radius);
	    }
	    // Zero stays 0.0 instead of being logged. Since the range below is tracked after this
	    // step, _radiusTop and _radiusBottom are in the transformed units.
	    radius = ( radius == 0.0 ? 0.0 : Math.log(radius) * PlotBox._LOG10SCALE);
	}
	// Track the range of the radii.
	if (radius<_radiusBottom){
	    _radiusBottom = radius;
	}
	if (radius>_radiusTop){
	    _radiusTop = radius;
	}

	_checkDatasetIndex(dataset);
	
	Vector v = (Vector)_points.elementAt(dataset);
	int size_before = v.size();
	super.addPoint(dataset, newX, newY,connected);
	// Replace the points just added at the end with points
	// carrying the radius.
	int num_added = v.size() - size_before;
	for (int i = 0; i < num_added; i++) {
	    PlotPoint p = (PlotPoint) v.elementAt(size_before + i);
	    SAGEPlotPoint newpt = new SAGEPlotPoint(p, radius);
	    v.removeElementAt(size_before + i);
	    v.insertElementAt(newpt, size_before + i);
	}

    }

    public void addPointWithErrorBars(int dataset, double x, double y,
	    double yLowEB, double yHighEB, double radius, boolean connected) {
	throw new UnsupportedOperationException(
		"This needs to be implemented using logic of addPoint");
    }

    public void addSelectionListener(SelectionListener l) {
	addMouseListener(l);
	addMouseMotionListener(l);
    }

    /* ------------------------------ */
    /*
     * E X T E N D E D P L O T P O I N T
     */
    public static class SAGEPlotPoint extends PlotPoint {
	double radius;

	/**
	 * Copies every PlotPoint field so the new point can take the old one's place in the data
	 * vector.
	 */
	public SAGEPlotPoint(PlotPoint p, double r) {
	    connected = p.connected;
	    errorBar = p.errorBar;
	    originalx = p.originalx;
	    x = p.x;
	    y = p.y;
	    yHighEB = p.yHighEB;
	    yLowEB = p.yLowEB;
	    radius = r;
	}
    }

    /* ------------------------------ */
    /*
     * C O M M A N D L I S T E N E R
     */
    protected class CommandListener extends PlotBox.CommandListener {
	protected CommandListener() {
	    super();
	}

	/**
	 * Exits on Q together with an action key; a plain Q is ignored and
	 * all other keys get the default handling.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
	    if (e.getKeyCode() == KeyEvent.VK_Q && e.isActionKey())
		System.exit(0);

	    if (e.getKeyCode() == KeyEvent.VK_Q) {
		return;
	    }

	    // pass through
	    super.keyPressed(e);
	}
    }

    /* ------------------------------ */
    /* Z O O M L I S T E N E R */
    // Replaces the default behaviour: zooms only in SELECTION_ZOOM mode
    protected class ZoomListener extends PlotBox.ZoomListener {
	protected ZoomListener() {
	    super();
	}

	@Override
	public void mousePressed(MouseEvent e) {
	    // Only the left button starts or ends a zoom, and only in SELECTION_ZOOM mode.
	    if((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0)
    		if (SELECTION_MODE == SELECTION_ZOOM)
    		    _zoomStart(e.getX(), e.getY());
	}

	/**
	 * Finishes the zoom when the left button is released.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
	    if((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0)
		if (SELECTION_MODE == SELECTION_ZOOM)
		    _zoom(e.getX(), e.getY());
	}
    }

    /* ------------------------------ */
    /*
     * D R A G L I S T E N E R
     */
    protected class DragListener extends PlotBox.DragListener {
	protected DragListener() {
	    super();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	    // Left mouse button in zoom mode draws the zoom box.
	    if ((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0){
		if (SELECTION_MODE == SELECTION_ZOOM)
		    _zoomBox(e.getX(), e.getY());
	    }
	}
    }

    /*
     * R e c t a n g l e d o u b l e
     */
    public class RectangleDouble {
	public RectangleDouble(double x0, double y0, double width, double height) {
	    this.x0 = x0;
	    this.y0 = y0;
	    this.x1 = x0 + width;
	    this.y1 = y0 + height;
	}

	public RectangleDouble(Rectangle r) {
	    this(r.x, r.y, r.width, r.height);
	}

	public boolean contains(double x, double y) {
	    return (x0 <= x && x <= x1 && y0 <= y && y <= y1);
	}

	public boolean contains(Point2D.Double p) {
	    return this.contains(p.x, p.y);
	}

	public boolean contains(Point p) {
	    return this.contains(p.x, p.y);
	}

	protected void pix2Value() {
	    Point2D.Double r[] = SAGEPlot.this.pix2Value((int) x0, (int) y0, (int) x1,
		    (int) y1);
	    x0 = r[0].x;
	    x1 = r[1].x;
	    // Pixel y grows downward, so the top pixel maps to the larger value; swapping keeps y0 <=
	    // y1, which contains() relies on.
	    y0 = r[1].y;
	    y1 = r[0].y;
	}

	public double x0;
	public double y0;
	public double x1;
	public double y1;
    }

    /*
     * S E L E C T I O N L I S T E N E R
     */
    public class SelectionListener implements MouseListener,
	    MouseMotionListener {

	public SelectionListener(SelectionInterface selectingObject) {
	    m_selectingObject = selectingObject;
	}

	/*
	 * M o u s e l i s t e n e r i n t e r f a c e
	 */
	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) { }
	public void mouseMoved(MouseEvent e) { }
	public void mousePressed(final MouseEvent e) {
	    // Selection boxes are started only in SELECTION_SELECT mode.
	    if (SELECTION_MODE != SELECTION_SELECT) {
		return;
	    }

	    startSelectionBox(e.getPoint());
	    m_selectionStarted = true;
	    return;
	}

	public void mouseDragged(final MouseEvent e) {
	    if (!m_selectionStarted) { // the selection has not yet been started with
		   // a click
		return;
	    }

	    if (SELECTION_MODE != SELECTION_SELECT) {
		return;
	    }
	    // A drag with neither the left nor the right button held does not resize the box.
	    if (0 == (e.getModifiers() & InputEvent.BUTTON1_MASK)
		    && 0 == (e.getModifiers() & InputEvent.BUTTON3_MASK)) {
		return;
	    }

	    showSelectionBox(e.getPoint());
	}

	public void mouseReleased(final MouseEvent e) {
	    if (!m_selectionStarted) // the selection has not yet been started with
	    // a click
	    {
		return;
	    }

	    if (SELECTION_MODE != SELECTION_SELECT) {
		return;
	    }

	    RectangleDouble selectionBox = new RectangleDouble(m_selectionBox);
	    selectionBox.pix2Value();

	    // If both buttons are down, the right button wins and the box is deselected.
	    if (0 != (e.getModifiers() & InputEvent.BUTTON3_MASK)) {
		m_selectingObject.deselectWithin(selectionBox);
	    } else if (0 != (e.getModifiers() & InputEvent.BUTTON1_MASK)) {
		m_selectingObject.selectWithin(selectionBox);
	    }
	    hideSelectionBox();
	    // The next drag or release is ignored until a new press starts a selection.
	    m_selectionStarted = false;
	}

	/**
	 * Single clicks are ignored; a left double click toggles points inside a 5 by 5 pixel box
	 * around the cursor.
	 */
	public void mouseClicked(final MouseEvent e) {
	    if (e.getClickCount() == 1) {
		return;
	    }

	    if ((0 != (e.getModifiers() & InputEvent.BUTTON1_MASK))) {
		RectangleDouble selectionBox = new RectangleDouble(e.getX() - 2,
			e.getY() - 2, 5, 5);
		selectionBox.pix2Value();
		m_selectingObject.toggleSelectionWithin(selectionBox);
	    }
	}

	/*
	 * I m p l e m e n t a t i o n h e l p e r s
	 */
	private void startSelectionBox(Point mousePoint) {
	    if (m_graphics != null)
		m_graphics.dispose();
	    m_graphics = (Graphics2D) getGraphics();
	    // The start is moved 3 pixels up and left, and then clamped so it never lies above or left
	    // of the plot area.
	    int x = mousePoint.x - 3, y = mousePoint.y - 3;
	    m_selectionBox.setRect(x > _ulx ? x : _ulx, y > _uly ? y : _uly, 0,
		    0);
	    m_selectionStart = m_selectionBox.getLocation();
	}

	private void showSelectionBox(Point mousePoint) {
	    // In XOR mode, drawing the old box again erases it before the resized box is drawn; the
	    // two draws must stay paired.
	    m_graphics.setXORMode(m_selectionBoxColor);
	    m_graphics.draw(m_selectionBox);
	    // The far corner is clamped to the lower-right edge of the plot area.
	    int cornerX = mousePoint.x < _lrx ? mousePoint.x : _lrx;
	    int cornerY = mousePoint.y < _lry ? mousePoint.y : _lry;
	    m_selectionBox.setFrameFromDiagonal(m_selectionStart.x, m_selectionStart.y, cornerX, cornerY);
	    m_graphics.setXORMode(m_selectionBoxColor);
	    m_graphics.draw(m_selectionBox);
	}

	private void hideSelectionBox() {
	    // A full repaint clears the XOR-drawn box.
	    repaint();
	}

	/*
	 * d a t a m e m b e r s
	 */
	private final Color m_selectionBoxColor = Color.cyan;
	private Rectangle m_selectionBox = new Rectangle();
	private Point m_selectionStart = new Point();
	private Graphics2D m_graphics = null;
	private boolean m_selectionStarted = false;
	private SelectionInterface m_selectingObject;
    }

    /*
     * S E L E C T I O N I N T E R F A C E
     */
    public interface SelectionInterface {
	//
	// For rectangle selection
	//
	public void selectWithin(RectangleDouble selectionBox);

	//
	// For rectangle deselection
	//
	public void deselectWithin(RectangleDouble selectionBox);

	//
	// For single point toggle selection
	//
	public void toggleSelectionWithin(RectangleDouble selectionBox);
    };

    /*
     * S U P P O R T I N G F U N C T I O N S / M E T H O D S
     */

    // Converts pixel positions to data values.
    protected Point2D.Double pix2Value(int x, int y) {
	return (pix2Value(new Point[] { new Point(x, y) })[0]);
    }

    protected Point2D.Double[] pix2Value(int x0, int y0, int x1, int y1) {
	return (pix2Value(new Point[] { new Point(x0, y0), new Point(x1, y1) }));
    }

    protected Point2D.Double[] pix2Value(Point p[]) {
	Point2D.Double[] result = new Point2D.Double[p.length];
	// Data units per pixel; y is read from _yMax because pixel rows count downward.
	double xPix2Value = (_xMax - _xMin) / (_lrx - _ulx);
	double yPix2Value = (_yMax - _yMin) / (_lry - _uly);
	for (int i = 0; i < p.length; ++i) {
	    double xValue = _xMin + xPix2Value * (p[i].x - _ulx);
	    double yValue = _yMax - yPix2Value * (p[i].y - _uly);
	    if (_logScale) {
		// Values at or below the zero substitute map back to 0.0.
		double x = Math.exp(xValue * LOG_OF_10);
		double y = Math.exp(yValue * LOG_OF_10);
		result[i] = new Point2D.Double(
			       (x > ZERO_SUBSTITUE ? x : 0.0), 
			        (y > ZERO_SUBSTITUE ? y : 0.0));
	    } else {
		result[i] = new Point2D.Double(xValue, yValue);
	    }
	}
	return result;
    }

    public void setSelectionMode(int mode) {
	SELECTION_MODE = mode;
    }

    private void removeAllListeners() {
	MouseListener[] ml = getListeners(MouseListener.class);
	for (int i = 0; i < ml.length; ++i)
	    removeMouseListener(ml[i]);
	MouseMotionListener[] mml = getListeners(MouseMotionListener.class);
	for (int i = 0; i < mml.length; ++i)
	    removeMouseMotionListener(mml[i]);
	KeyListener[] kl = getListeners(KeyListener.class);
	for (int i = 0; i < kl.length; ++i)
	    removeKeyListener(kl[i]);
    }



    static {
	// Allow "circles" as a marks value in the DTD.
	PlotBox._DTD = PlotBox._DTD.replaceAll("various\\)", "circles | various\\)");
	
    }

    public static final int SELECTION_SELECT = 1;
    public static final int SELECTION_ZOOM = 2;
    public static final int SELECTION_DRAG = 3;
    private int SELECTION_MODE = SELECTION_SELECT;
}
