package ca.talralix.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.Timer;

/**
 * Cursors for table headers and a short-lived wait cursor.
 */
public class CustomCursor {

    /** Arrow pointing right: selects a row (row headers). */
    private static final int ROW_SELECT_CURSOR = 5;
    /** Arrow pointing down: selects a column (column headers). */
    private static final int COLUMN_SELECT_CURSOR = 6;

    private static Cursor _rowCursor, _columnCursor;

    private CustomCursor() {}

    /**
     * The row or column selection cursor for ROW_SELECT_CURSOR and COLUMN_SELECT_CURSOR; any other
     * type is passed to Cursor.getPredefinedCursor. Where the toolkit has no custom cursors the
     * hand cursor stands in.
     */
    public static synchronized Cursor getPredefinedCursor(int type) {
        if (type == ROW_SELECT_CURSOR) {
            if (_rowCursor == null)
                _rowCursor = createArrow(false);
            return _rowCursor;
        }
        if (type == COLUMN_SELECT_CURSOR) {
            if (_columnCursor == null)
                _columnCursor = createArrow(true);
            return _columnCursor;
        }
        return Cursor.getPredefinedCursor(type);
    }

    private static Cursor createArrow(boolean down) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension d = tk.getBestCursorSize(16, 16);
        if (d.width < 16 || d.height < 16)
            return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // a filled arrow 11 pixels long, tip at the hot spot, outlined in white
        int[] along = { 0, 6, 6, 11, 11, 6, 6 };
        int[] across = { 0, -5, -2, -2, 2, 2, 5 };
        int[] xs = new int[7], ys = new int[7];
        int cx = 7, cy = 7;
        for (int i = 0; i < 7; i++) {
            xs[i] = down ? cx + across[i] : 11 - along[i] + 1;
            ys[i] = down ? 11 - along[i] + 1 : cy + across[i];
        }
        g.setColor(Color.black);
        g.fillPolygon(xs, ys, 7);
        g.setColor(Color.white);
        g.drawPolygon(xs, ys, 7);
        g.dispose();
        Point hot = down ? new Point(cx, 12) : new Point(12, cy);
        return tk.createCustomCursor(img, hot, down ? "column select" : "row select");
    }

    /** Shows the wait cursor on the component for the given milliseconds, then restores its cursor. */
    public static void setWaitCursorFor(int milliseconds, final Component c) {
        final Cursor old = c.getCursor();
        c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Timer t = new Timer(milliseconds, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                c.setCursor(old);
            }
        });
        t.setRepeats(false);
        t.start();
    }
}
