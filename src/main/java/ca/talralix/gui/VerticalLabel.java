package ca.talralix.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

/**
 * A label painted turned a quarter turn counter-clockwise, so its text reads upwards.
 */
public class VerticalLabel extends JLabel {

    /** True while the label paints itself in turned coordinates, where width and height swap. */
    private boolean _turned = false;

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        return new Dimension(d.height, d.width);
    }

    public int getWidth() {
        return _turned ? super.getHeight() : super.getWidth();
    }

    public int getHeight() {
        return _turned ? super.getWidth() : super.getHeight();
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.translate(0, getHeight());
        g2.rotate(-Math.PI / 2);
        _turned = true;
        try {
            super.paintComponent(g2);
        } finally {
            _turned = false;
            g2.dispose();
        }
    }
}
