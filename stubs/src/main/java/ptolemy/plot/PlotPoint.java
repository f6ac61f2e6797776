/*
 * Stand-in for ptolemy.plot (ptplot), which no package registry serves: a small replacement written
 * for DISCOVERYspace from what its SAGE plots (SAGEPlot, ContourView) use. Not the original code.
 */
package ptolemy.plot;

/**
 * One point of a plot dataset. x and y are in axis units (log10 of the value on a log axis).
 */
public class PlotPoint {

    /** True when a line joins this point to the one before it in the dataset. */
    public boolean connected = false;

    /** True when the point carries an error bar from yLowEB to yHighEB. */
    public boolean errorBar = false;

    /** The x value as it was given, before any log scaling. */
    public double originalx;

    public double x;
    public double y;
    public double yLowEB;
    public double yHighEB;

    public PlotPoint() {
    }
}
