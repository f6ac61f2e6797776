/*
 * Paints a legend bar of color bands along the longer side of the icon, one band per entry of a
 * fixed value scale. It also maps a pointer position back to the value, text and colors of the
 * band under it. In absolute mode each value is used as a count; in relative mode it is divided by
 * the last scale entry and used as a ratio. Colors come from an ExpressionColor, by default the
 * shared instance, and every paint and lookup reads the current size and scale, so setSize and
 * setRelative may be called at any time.
 */
package ca.talralix.discoveryspace.sage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.text.DecimalFormat;

import javax.swing.Icon;

class ExpressionColorIcon implements Icon {
  private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("#.####%");

  /**
   * Absolute scale of 34 counts, ending at 500, the default MAX of ExpressionColor.
   */
  private static final int[]
    VALUES = { 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,17,20,25,30,40,50,60,70,80,90,100,150,200,250,300,350,400,450,500 };
  /**
   * Relative scale; each entry is divided by the last, 100000, so the first band stands for a
   * ratio of 0.00001.
   */
  private static final int[] VALUES_REL = { 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,17,20,25,30,40,50,70,100,150,200,250,300,400,500,700,1000,2000,5000,10000,20000,50000,100000 };

  private boolean _relative;
  private int[] _values;

  private final ExpressionColor _expressionColor;
  private int _width, _height;

  public ExpressionColorIcon() { this(false); }
  public ExpressionColorIcon(final boolean relative) { this(relative, 20, 100); }
  public ExpressionColorIcon(final boolean relative, final int width, final int height) {
    this(relative, width, height, ExpressionColor.instance());
  }
  public ExpressionColorIcon(final boolean relative, final int width, final int height, final ExpressionColor ec) {
    _expressionColor = ec;
    setSize(width,height);
    setRelative(relative);
  }

  public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
    final boolean vertical = isVertical();
    // The length is split evenly and the first remainder bands get one extra pixel: a 20 by 100
    // icon with 34 values has step 2 and remainder 32, so 32 bands of 3 pixels and 2 bands of 2
    // pixels fill exactly 100.
    final int step = getStep(), remainder = getRemainder();
    final float max = (float) getMaxValue();
    int position = 0;
    for (int i = 0; i < _values.length; i++) {
      final Color color = _relative ? _expressionColor.getColor(_values[i]/max) : _expressionColor.getColor(_values[i]);
      g.setColor(color);
      final int fixedStep = step + (i < remainder ? 1 : 0);
      if (vertical) g.fillRect(0, position, _width, fixedStep);
      else g.fillRect(position, 0, fixedStep, _height);
      position += fixedStep;
    }
  }
  public int getIconWidth() { return _width; }
  public int getIconHeight() { return _height; }

  public void setSize(final int width, final int height) {
    _width = width; _height = height;
  }

  public boolean getRelative() { return _relative; }
  public void setRelative(final boolean relative) { _relative = relative; _values = relative ? VALUES_REL : VALUES; }
  public int getMaxValue() { return _values[_values.length - 1]; }
  public int getMinValue() { return _values[0]; }

  public int getValueAtPoint(final Point p) {
    final int step = getStep(), remainder = getRemainder();
    // Reverses the band layout of paintIcon: pixels before remainder*(step+1) lie in the wider
    // bands. With step 2 and remainder 32 that bound is 96, so pixel 50 falls in band 16 (value
    // 20) and pixel 98 in band 33 (value 500).
    final int lastRemainderPixel = remainder * (step + 1);

    final int pixel = isVertical() ? p.y : p.x;
    final int index;
    if (pixel < lastRemainderPixel) index = pixel / (step + 1);
    else index = remainder + (pixel - lastRemainderPixel)/step;

    // Positions beyond the bar fall back to the last value.
    return _values[index < _values.length ? index : (_values.length - 1)];
  }
  /**
   * In relative mode the text is a percentage of the last scale entry; in absolute mode it is the
   * bare value.
   */
  public String getStringForMax() { return _relative ? PERCENT_FORMAT.format(1.0) : ""+getMaxValue(); }
  public String getStringForMin() { return _relative ? PERCENT_FORMAT.format(getMinValue() / (double)getMaxValue()) : getMinValue()+""; }
  public String getStringAtPoint(final Point p) { return _relative ? PERCENT_FORMAT.format(getValueAtPoint(p) / (double)getMaxValue()) : getValueAtPoint(p)+""; }

  public Color getColorForValue(final int value) { return _expressionColor.getColor(value); }
  public Color getColorForValue(final float ratio) { return _expressionColor.getColor(ratio); }
  public Color getColorForMax() { return _relative ? getColorForValue(1.0f) : getColorForValue(getMaxValue()); }
  public Color getColorForMin() { return _relative ? getColorForValue(getMinValue() / (float)getMaxValue()) : getColorForValue(getMinValue()); }
  public Color getColorAtPoint(final Point p) { return _relative ? getColorForValue(getValueAtPoint(p) / (float)getMaxValue()) : getColorForValue(getValueAtPoint(p)); }

  public Color getReverseColorForValue(final int value) { return _expressionColor.getReverseColor(value); }
  public Color getReverseColorForValue(final float ratio) { return _expressionColor.getReverseColor(ratio); }
  /**
   * The float overload clamps ratios to [0, 1], so 100f picks the same color as 1.0f.
   */
  public Color getReverseColorForMax() { return _relative ? getReverseColorForValue(100f) : getReverseColorForValue(getMaxValue()); }
  public Color getReverseColorForMin() { return _relative ? getReverseColorForValue(getMinValue() / (float)getMaxValue()) : getReverseColorForValue(getMinValue()); }
  public Color getReverseColorAtPoint(final Point p) { return _relative ? getReverseColorForValue(getValueAtPoint(p) / (float)getMaxValue()) : getReverseColorForValue(getValueAtPoint(p)); }

  /**
   * Both are taken from the longer side; a bar shorter than the number of bands gets step 0, so
   * only its first remainder bands are painted, one pixel each.
   */
  private int getStep() { return Math.max(_width, _height) / _values.length; }
  private int getRemainder() { return Math.max(_width, _height) % _values.length; }
  /**
   * Square and wide icons are laid out horizontally.
   */
  private boolean isVertical() { return _width < _height;  }
}
