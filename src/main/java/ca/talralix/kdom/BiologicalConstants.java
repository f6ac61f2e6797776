package ca.talralix.kdom;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Static helpers of the KDOM: icons from the brain's class path and XML files.
 */
public final class BiologicalConstants {

    private BiologicalConstants() {
    }

    /**
     * Loads an icon found on the brain class path (null when there is none).
     */
    public static ImageIcon loadResourceIcon(String path) {
        URL url = BiologicalBrain.getBrainClassLoader().getResource(path);
        return url == null ? null : new ImageIcon(url);
    }

    /**
     * Loads an image from the brain class path scaled to w x h; a missing image gives a blank
     * (transparent) icon of that size. Never throws.
     */
    public static ImageIcon safeLoadImage(String name, int w, int h) {
        try {
            ImageIcon icon = loadResourceIcon(name);
            if (icon != null && icon.getIconWidth() > 0)
                return new ImageIcon(icon.getImage().getScaledInstance(w, h, Image.SCALE_SMOOTH));
        } catch (RuntimeException ex) {
            // falls through to the blank icon
        }
        return new ImageIcon(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
    }

    public static Document inputXMLFromFile(InputStream in) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException ex) {
            throw new IOException(ex.getMessage());
        } catch (SAXException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public static void outputXMLToFile(File file, Document doc) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(file));
        } catch (TransformerException ex) {
            throw new IOException(ex.getMessage());
        }
    }
}
