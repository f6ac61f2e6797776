/*
 * Paints a 16 by 16 icon with a two-pixel line: a blue logarithmic curve when selected, else a
 * dark gray diagonal. The path is built once in the constructor.
 */
package ca.talralix.discoveryspace.sage.venntable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;

class LogIcon implements Icon {

    private final int WIDTH = 16;
    private final int HEIGHT = 16;
    private final GeneralPath _curve = new GeneralPath();
    private final int xMAX = 14;
    private final int xMIN = 3;
    private final Color _color;

    public LogIcon(final boolean selected) {
        if (selected) {
            _color = Color.BLUE;
            _curve.moveTo(xMIN, yLogarithmic(xMIN));
            // Sampled every 0.1: y is about 15.4 at x=3 and 2.8 at x=14, rising steeply and then
            // flattening.
            for (float x = xMIN; x <= xMAX; x += 0.1) {
                _curve.lineTo(x, yLogarithmic(x));
            }
        } else {
            _color = Color.DARK_GRAY;
            _curve.moveTo(xMIN, yLinear(xMIN));
            _curve.lineTo(xMAX, yLinear(xMAX));
        }
    }

    /**
     * Screen y grows downward, so x=3 gives 14 and x=14 gives 3, which draws a rising line.
     */
    private float yLinear(final float x) {
        return HEIGHT - x + 1;
    }

    private float yLogarithmic(final float x) {
        return HEIGHT - (-15 + 4 * (float) Math.log(100 * (x - xMIN + 0.5)));
    }

    public int getIconWidth() {
        return WIDTH;
    }

    public int getIconHeight() {
        return HEIGHT;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        final Graphics2D g2d = (Graphics2D) g;
        g2d.translate(x, y);
        g2d.setColor(_color.brighter());
        g2d.draw(_curve);
        // A second stroke one pixel to the right thickens the line, and the last translate undoes
        // both shifts.
        g2d.translate(1, 0);
        g2d.setColor(_color);
        g2d.draw(_curve);
        g2d.translate(-x - 1, -y);
    }
}
