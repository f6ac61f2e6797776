/*
 * Builds an image pathway whose picture is a PNG holding one white rectangle, links one gene to it
 * with that same rectangle as its region shape, and opens a PathwayViewerWidget on it. The viewer
 * table fills after construction, so the test polls it before reading the gene back. It then
 * selects the row on the event thread, paints the image panel offscreen, and checks for the red
 * outline, first at the image's own width and then in a wider panel.
 */
package ca.talralix.discoveryspace.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.talralix.discoveryspace.kdom.HSUNIGENE;
import ca.talralix.discoveryspace.kdom.ImagePathway;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalLink;
import ca.talralix.kdom.BiologicalPropertyValue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class PathwayViewerWidgetTest {

    /** The pathway's genes load into the viewer's tab; selecting one outlines its region in red. */
    @Test
    public void selectingAGeneOutlinesItsRegion() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image starts all black, so only the filled rectangle differs from the
        // background.
        BufferedImage image = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
        image.createGraphics().fill(new Rectangle(20, 30, 40, 20)); // the gene's region, in white
        ImageIO.write(image, "png", png);
        ImagePathway pathway = (ImagePathway) BiologicalData.instance(ImagePathway.class, "PW-1");
        pathway.setProperty(ImagePathway.FIELD_IMAGE, png.toByteArray());
        BiologicalData gene = BiologicalData.instance(HSUNIGENE.class, "Hs.1");
        BiologicalLink.instance(ImagePathway.LINK_GENE, pathway, gene, new BiologicalPropertyValue[] {
            BiologicalPropertyValue.instance(ImagePathway.ImagePathwayRegionLink.FIELD_SHAPE, new Rectangle(20, 30, 40, 20))});
        pathway.markLinkAsComplete(ImagePathway.LINK_GENE);

        final PathwayViewerWidget widget = new PathwayViewerWidget(pathway);
        final DataViewerWidget viewer = (DataViewerWidget) ImporterWidgetTest.find(widget, DataViewerWidget.class);
        BiologicalDataSet genes = (BiologicalDataSet) viewer.getTable().getModel();
        // Polls at most 100 times at 50 ms, about 5 s in all, and stops as soon as a row appears;
        // if the set is still empty, the assertion below fails.
        for (int i = 0; i < 100 && genes.size() == 0; i++) Thread.sleep(50);
        assertEquals(1, genes.size());
        assertEquals(gene, genes.get(0));

        // invokeAndWait returns only after the selection has run on the event thread, so the panel
        // already knows the selected gene when it is painted below.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                viewer.getTable().setRowSelectionInterval(0, 0);
            }
        });
        ImagePathwayPanel panel = (ImagePathwayPanel) ImporterWidgetTest.find(widget, ImagePathwayPanel.class);
        panel.setSize(100, 80);
        BufferedImage shown = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
        panel.paint(shown.createGraphics());
        // (20,40) lies on the rectangle's left edge x=20, halfway through rows 30 to 50, so the
        // outline covers it; (40,40) is inside the rectangle and must stay unoutlined.
        assertEquals(Color.RED.getRGB(), shown.getRGB(20, 40));
        assertTrue(shown.getRGB(40, 40) != Color.RED.getRGB());

        // in a wider panel the image is centred, as its outlines are
        panel.setSize(140, 80);
        shown = new BufferedImage(140, 80, BufferedImage.TYPE_INT_RGB);
        panel.paint(shown.createGraphics());
        // The panel is 140 wide and the image 100, so the image shifts right by (140-100)/2 = 20
        // and the left edge paints at x=40. x=75 maps to image x 55, still inside the white
        // rectangle.
        assertEquals(Color.RED.getRGB(), shown.getRGB(40, 40));
        assertEquals(Color.WHITE.getRGB(), shown.getRGB(75, 40));
    }
}
