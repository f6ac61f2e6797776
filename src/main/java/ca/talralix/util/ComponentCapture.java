package ca.talralix.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Saves what a component shows as a JPEG image.
 */
public class ComponentCapture {

    private ComponentCapture() {}

    /** Paints the component at its current size into a JPEG file. */
    public static void saveComponentImage(File file, Component c) throws IOException {
        int w = c.getWidth(), h = c.getHeight();
        if (w <= 0 || h <= 0)
            throw new IOException("The component has no size to capture.");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c.getBackground() == null ? Color.white : c.getBackground());
        g.fillRect(0, 0, w, h);
        c.paint(g);
        g.dispose();
        if (!ImageIO.write(img, "jpg", file))
            throw new IOException("No JPEG writer is available.");
    }
}
