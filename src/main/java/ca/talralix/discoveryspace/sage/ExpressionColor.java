/*
 * Builds a 256-entry color ramp and its per-channel inverse once, then maps counts or ratios onto
 * them through a logarithmic index. Counts below MIN take preset light colors. Counts from MIN to
 * MAX spread over the other entries, running from blue to red as the index grows, with both
 * channels dim in the middle. instance() returns a shared instance with MAX 500.
 */
package ca.talralix.discoveryspace.sage;

import java.awt.Color;

class ExpressionColor { // Not synchronized!
  private final Color[] _reverseColors = new Color[256],_colors = new Color[256];

  private final Color[] PRESET_COLORS = { Color.WHITE, Color.LIGHT_GRAY, };
  /**
   * MIN is the number of preset colors, here 2, and indices below it are kept for those colors.
   */
  public final int MIN = PRESET_COLORS.length, MAX;

  private final double A; private final double B;

  public ExpressionColor() {
    this(500);
  }
  public ExpressionColor(final int maxTagCount) {
    MAX = maxTagCount;
    // idx = A * ln(B * count), mapping counts in [MIN, MAX] onto indices in [MIN, 255]
    final double logMIN = Math.log(MIN), logMAX = Math.log(MAX);
    // A and B are chosen so that A*ln(B*MIN) is MIN and A*ln(B*MAX) is 255; with MIN 2 and MAX
    // 500, A is about 45.8 and a count of 100 lands on index 181.
    A = (255-MIN)/(logMAX-logMIN);
    B = Math.exp((MIN*logMAX - 255*logMIN)/(255 - MIN));

    int i;
    // Preset arbitrary colors for small counts
    for (i = 0; i < PRESET_COLORS.length; i++) _colors[i] = PRESET_COLORS[i];
    // Quadratic Colors (Scaled to 256) for larger counts
    for (i = PRESET_COLORS.length; i < _colors.length; i++) {
      // Red rises as i*i/255 and blue falls as (255-i)^2/255, so index 2 is almost pure blue and
      // index 255 is pure red.
      final int r = quadratic(i, 0/*r0*/, 0,/*r1*/  255,/*r2*/ 255);
      final int g = 10;
      final int b = quadratic(i, 255/*b0*/, 0/*b1*/, 0/*b2*/, 255/*b0*/);
      _colors[i] = new Color(r,g,b);
    }
    // reversed colors
    for (i = 0; i < _reverseColors.length; i++) _reverseColors[i] = getReverseColor(_colors[i]);
  }

  /**
   * A ratio is scaled by this and MIN is added; with MAX 500, any ratio above about 0.0166 gives a
   * count above MAX and so the last color.
   */
  private int RATIO_SCALE = 30000;

  public Color getColor(float ratio) {
    if (ratio < 0) ratio = 0f; if (ratio > 1) ratio = 1f;
    return getColor(((int)(ratio*RATIO_SCALE)) + MIN);
  }
  public Color getColor(int count) {
    return _colors[loggedIndex(count)];
  }
  public Color getReverseColor(float ratio) {
    if (ratio < 0) ratio = 0f; if (ratio > 1) ratio = 1f;
    return getReverseColor(((int)(ratio*RATIO_SCALE)) + MIN);
  }
  public Color getReverseColor(int count) {
    return _reverseColors[loggedIndex(count)];
  }

  public static Color getReverseColor(final Color c) {
    return new Color(255 - c.getRed(),255 - c.getGreen(),255 - c.getBlue());
  }
  /**
   * Evaluates the parabola with its vertex at (x1, y1) that passes through (x2, y2), rounded to
   * the nearest integer.
   */
  private int quadratic(final float x, final float x1, final float y1, final float x2, final float y2) {
    final float a = (y2-y1)/((x1-x2)*(x1-x2)), b = -2f * a * x1, c = y1 + a * x1 * x1;
    return (int)(0.5 + a * x * x + b * x + c);
  }
  /**
   * Lagrange interpolation through three points, truncated toward zero.
   */
  private int quadratic(final float x, final float x1, final float y1, final float x2, final float y2, final float x3, final float y3) {
    return (int) ( (x-x2)*(x-x3) / ((x1-x2)*(x1-x3)) * y1
		   + (x-x1)*(x-x3) / ((x2-x1)*(x2-x3)) * y2
		   + (x-x1)*(x-x2) / ((x3-x1)*(x3-x2)) * y3 );
  }

  /**
   * Counts below MIN index the preset colors directly; a count of 10 gives index 76.
   */
  private int loggedIndex(final int count) {
    if (count < 0) return 0;         // For negative tags, return the first color
    else if (count < MIN) return count;
    else if (count > MAX) return 255; // For tags larger than MAX, return the last color
    else return (int)(0.5 + A * Math.log(B * count));
  }

  private static final ExpressionColor _instance = new ExpressionColor();
  public static ExpressionColor instance() { return _instance; }
}
