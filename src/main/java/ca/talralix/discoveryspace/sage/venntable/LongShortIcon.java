/*
 * Paints an 8 by 16 black triangle with a dark gray outline, pointing right when selected and left
 * otherwise.
 */
package ca.talralix.discoveryspace.sage.venntable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.Icon;

class LongShortIcon implements Icon {

    private final int WIDTH = 8;
    private final int HEIGHT = 16;
    private final Polygon _arrow;

    public LongShortIcon(final boolean selected) {
        // Both shapes share the y values 3, 9 and 15; the apex is at (7,9) when selected and at
        // (1,9) otherwise.
        final int[] xs = (selected ? new int[]{1, 7, 1} : new int[]{7, 1, 7});
        final int[] ys = new int[]{3, 9, 15};
        _arrow = new Polygon(xs, ys, ys.length);
    }

    public int getIconWidth() {
        return WIDTH;
    }

    public int getIconHeight() {
        return HEIGHT;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.translate(x, y);
        g.setColor(Color.BLACK);
        g.fillPolygon(_arrow);
        g.setColor(Color.DARK_GRAY);
        g.drawPolygon(_arrow);
        g.translate(-x, -y);
    }
}
