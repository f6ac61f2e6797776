/*
 * Paints a small error badge: a dark-yellow octagon crossed by two dark gray diagonal strokes. The
 * shapes are built once in the constructor, and paintIcon only translates, fills and draws them.
 */
package ca.talralix.discoveryspace.sage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

import javax.swing.Icon;

class ErrorIcon implements Icon {
  private final Color _color = Color.YELLOW.darker();
  @SuppressWarnings("FieldCanBeLocal")
  private final int _margin = 2;
  /**
   * The reported size is the shape size plus the margin, so the shapes still fit after paintIcon
   * shifts them by the margin.
   */
  private final int _width, _height;
  private final Shape _octagon, _bar1, _bar2;

  public ErrorIcon() {
    this(20, 10);
  }

  public ErrorIcon(int width, int height) {
    // Region dimensions
    _width = width + _margin; _height = height + _margin;

    // Corners are cut at one third of each side; the default 20 by 10 gives w1=6, w2=14, h1=3 and
    // h2=7.
    final int w1 = width / 3, w2 = width - width / 3;
    final int h1 = height / 3, h2 = height - height / 3;
    
    final GeneralPath o = new GeneralPath();
    o.moveTo(w1, 0); o.lineTo(w2, 0);
    o.lineTo(width, h1); o.lineTo(width, h2);
    o.lineTo(w2, height); o.lineTo(w1, height);
    o.lineTo(0, h2); o.lineTo(0, h1);
    o.closePath();
    _octagon = o;
    
    // The two lines join opposite inner corners of the octagon to form an X.
    _bar1 = new Line2D.Float(w1, h1, w2 - 1, h2 - 1);
    _bar2 = new Line2D.Float(w2, h1, w1 - 1, h2 - 1);
  }

  public int getIconWidth() { return _width; }
  public int getIconHeight() { return _height; }
  public void paintIcon(Component cmp, Graphics g, int x, int y) {
    final Graphics2D g2d = (Graphics2D) g;
    g2d.translate(x + _margin, y + _margin);
    g2d.setColor(_color); g2d.fill(_octagon);
    g2d.setColor(Color.DARK_GRAY); g2d.draw(_bar1); g2d.draw(_bar2);
    // Undoing the translation hands the shared Graphics back to the caller with its transform
    // unchanged.
    g2d.translate(-(x + _margin), -(y + _margin));
  }
}
