/*
 * Draws two translucent overlapping circles sized to the component, writes each region's count
 * inside, the group names above and the union size below, and maps a point back to the region or
 * label under it. Every setter notifies the info table model and repaints, so the table and the
 * drawing show the same values. Layout is recomputed from the current size and font on every paint
 * and every hit test, which keeps the two in agreement. An empty name is shown as "A" or "B".
 */
package ca.talralix.discoveryspace.sage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.text.DecimalFormat;

import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Venn diagram of two groups: two overlapping circles with the count of each region, the group
 * names above the circles and the size of the union below them.
 */
public class VennDiagram extends JPanel {

    /** Subsets under a point (getSubsetAtPoint): A only, B only, both, all A, all B, the union. */
    public static final int NONE = 0, ONLY_1 = 1, ONLY_2 = 2, BOTH = 4, ALL_1 = 5, ALL_2 = 6, UNION = 7;

    /**
     * An alpha of 90 out of 255 lets the overlap show as a blend of both fills.
     */
    private static final Color COLOR_1 = new Color(255, 80, 80, 90);
    private static final Color COLOR_2 = new Color(80, 80, 255, 90);
    /**
     * A fraction of 0.333 formats as "33.3%", and 1.0 as "100%".
     */
    private static final DecimalFormat PERCENT = new DecimalFormat("##0.#%");

    private String _name1 = "";
    private String _name2 = "";
    private int _n1, _n2, _common;
    private final InfoTableModel _infoTableModel = new InfoTableModel();

    public void setName1(String name) {
        // Null is stored as an empty string, so nameText and length() never see null.
        _name1 = name == null ? "" : name;
        _infoTableModel.fireTableDataChanged();
        repaint();
    }

    public void setName2(String name) {
        _name2 = name == null ? "" : name;
        _infoTableModel.fireTableDataChanged();
        repaint();
    }

    /** Distinct items of group 1, of group 2, and of both. */
    public void setValues(int n1, int n2, int common) {
        // Regions are derived as n1 - common, common and n2 - common. For example, 10, 8 and 3
        // draw 7, 3 and 5, with a union of 15.
        _n1 = n1;
        _n2 = n2;
        _common = common;
        _infoTableModel.fireTableDataChanged();
        repaint();
    }

    /** The counts as a table (no header: its first row names the groups). */
    public TableModel getVennInfoTableModel() {
        return _infoTableModel;
    }

    public Dimension getPreferredSize() {
        // The default of 300×220 applies only when no preferred size has been set.
        return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(300, 220);
    }

    /** Layout for the current size: circle centres, radius, label boxes. */
    private class Layout {
        final int r, x1, x2, cy;
        final Rectangle label1, label2, labelUnion;
        final FontMetrics fm;

        Layout() {
            fm = getFontMetrics(getFont());
            int th = fm.getHeight(), m = 6;
            int w = getWidth(), h = getHeight();
            // Centres 1.2r apart make the pair span 3.2r across, hence the width budget. The
            // height budget leaves room for a text line and margins above and below. For 300×220
            // with a 16-pixel line, min(288/3.2, (220-32-24)/2) = min(90, 82) gives r = 82.
            r = Math.max(4, Math.min((int) ((w - 2 * m) / 3.2), (h - 2 * th - 4 * m) / 2));
            // With r = 82, d = 98, x1 = 150 - 49 = 101 and x2 = 199, so the circles span x = 19 to
            // 281 and overlap over 0.8r.
            int d = (int) (1.2 * r);
            x1 = w / 2 - d / 2;
            x2 = x1 + d;
            cy = h / 2;
            // The name boxes sit one margin and one text line above the circles' top, and the
            // union box sits one margin below their bottom.
            label1 = box(nameText(_name1, "A"), x1, cy - r - m - th);
            label2 = box(nameText(_name2, "B"), x2, cy - r - m - th);
            labelUnion = box(unionText(), w / 2, cy + r + m);
        }

        private Rectangle box(String text, int centreX, int top) {
            int width = fm.stringWidth(text);
            // The same rectangle is used to place the text and to hit-test it.
            return new Rectangle(centreX - width / 2, top, width, fm.getHeight());
        }
    }

    private static String nameText(String name, String fallback) {
        return name.length() == 0 ? fallback : name;
    }

    private String unionText() {
        // Inclusion–exclusion: 10 + 8 - 3 = 15.
        return "Union: " + (_n1 + _n2 - _common);
    }

    /**
     * The subset under a point: ONLY_1, ONLY_2 or BOTH inside the circles; ALL_1 or ALL_2 on a
     * group's name; UNION on the union count; NONE elsewhere.
     */
    public int getSubsetAtPoint(Point p) {
        Layout l = new Layout();
        // A point on a circle's outline counts as inside. The both-circles test comes first, so
        // the overlap yields BOTH.
        boolean in1 = p.distance(l.x1, l.cy) <= l.r;
        boolean in2 = p.distance(l.x2, l.cy) <= l.r;
        if (in1 && in2)
            return BOTH;
        if (in1)
            return ONLY_1;
        if (in2)
            return ONLY_2;
        if (l.label1.contains(p))
            return ALL_1;
        if (l.label2.contains(p))
            return ALL_2;
        if (l.labelUnion.contains(p))
            return UNION;
        return NONE;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawing on a copy keeps the hints and colours from reaching the caller's Graphics. The
        // copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Layout l = new Layout();
        int d = 2 * l.r;
        g2.setColor(COLOR_1);
        // Both fills come before the outlines, so each outline stays visible over the other
        // circle's fill.
        g2.fillOval(l.x1 - l.r, l.cy - l.r, d, d);
        g2.setColor(COLOR_2);
        g2.fillOval(l.x2 - l.r, l.cy - l.r, d, d);
        g2.setColor(Color.darkGray);
        g2.drawOval(l.x1 - l.r, l.cy - l.r, d, d);
        g2.drawOval(l.x2 - l.r, l.cy - l.r, d, d);

        g2.setColor(Color.black);
        // Adding half the ascent centres digits vertically on cy.
        int base = l.cy + l.fm.getAscent() / 2 - 1;
        // The left count goes midway between the two circles' left edges. With r = 82, x1 = 101
        // and x2 = 199, this gives (19 + 117) / 2 = 68; the middle count lands at 150 and the
        // right one at 232.
        centre(g2, l.fm, String.valueOf(_n1 - _common), (l.x1 - l.r + l.x2 - l.r) / 2, base);
        centre(g2, l.fm, String.valueOf(_common), (l.x1 + l.x2) / 2, base);
        centre(g2, l.fm, String.valueOf(_n2 - _common), (l.x1 + l.r + l.x2 + l.r) / 2, base);
        // drawString takes a baseline, so the ascent is added to the box's top.
        g2.drawString(nameText(_name1, "A"), l.label1.x, l.label1.y + l.fm.getAscent());
        g2.drawString(nameText(_name2, "B"), l.label2.x, l.label2.y + l.fm.getAscent());
        g2.drawString(unionText(), l.labelUnion.x, l.labelUnion.y + l.fm.getAscent());
        g2.dispose();
    }

    private static void centre(Graphics g, FontMetrics fm, String s, int x, int baseline) {
        g.drawString(s, x - fm.stringWidth(s) / 2, baseline);
    }

    private static String percent(int part, int whole) {
        // A zero whole gives an empty cell instead of formatting the result of dividing by zero.
        return whole == 0 ? "" : PERCENT.format((double) part / whole);
    }

    /** Rows: names, all, only, in common, % in common, union; columns: label, group 1, group 2. */
    private class InfoTableModel extends AbstractTableModel {
        public int getRowCount() {
            return 6;
        }

        public int getColumnCount() {
            return 3;
        }

        public Object getValueAt(int row, int column) {
            if (column == 0)
                return new String[] {"", "Tags", "Only in group", "In common", "% in common", "Union"}[row];
            boolean first = column == 1;
            // Rows 1, 2 and 4 describe the group of this column.
            int n = first ? _n1 : _n2;
            switch (row) {
                case 0:
                    return first ? nameText(_name1, "A") : nameText(_name2, "B");
                case 1:
                    return new Integer(n);
                case 2:
                    return new Integer(n - _common);
                case 3:
                    return new Integer(_common);
                case 4:
                    // The percentage is relative to this column's group: 3 common out of 10 gives
                    // "30%".
                    return percent(_common, n);
                default:
                    // The union shows only in group 1's column; group 2's cell is blank.
                    return first ? (Object) new Integer(_n1 + _n2 - _common) : "";
            }
        }
    }
}
