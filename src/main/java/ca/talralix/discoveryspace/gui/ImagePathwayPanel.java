/*
 * Shows a pathway's stored image as a label icon and outlines, in thick red on top of it, the
 * shapes attached to links into each selected target. Callers add, remove or clear targets, and
 * each of those changes locks on the list itself, as the drawing loop in paintComponent does.
 * Changing the targets does not trigger a repaint here.
 */
package ca.talralix.discoveryspace.gui;

import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalLink;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

class ImagePathwayPanel extends JLabel {

  /**
   * The <code>Logger</code> instance for this class.
   */
  public static final Logger logger = Logger.getLogger(ImagePathwayPanel.class.getName());

  private ImageIcon _image;
  private BiologicalData _pathway;
  private static final Color HIGHLIGHT_COLOR = Color.RED;
  private static final Stroke STROKE = new BasicStroke(5.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  private BiologicalField FIELD_SHAPE;
  /**
   * Holds the selected targets without duplicates, compared with contains.
   */
  private ArrayList _selected_targets = new ArrayList();

  public ImagePathwayPanel(BiologicalData pathway) {
    _pathway = pathway;
    try {
      // The shape field is looked up by name on a class loaded, without initialising it, through
      // the brain class loader. A missing class surfaces as a RuntimeException wrapping the
      // ClassNotFoundException.
      FIELD_SHAPE = BiologicalField.instance(Class.forName("ca.talralix.discoveryspace.kdom.ImagePathway$ImagePathwayRegionLink", false, BiologicalBrain.getBrainClassLoader()), "FIELD_SHAPE");
    } catch (ClassNotFoundException ex) {
      throw new RuntimeException(ex);
    }
    // The pathway's image property must be a byte array of encoded image data, since it is cast
    // directly.
    Object imageProperty = _pathway.getProperty(_pathway.getFieldDefinition("FIELD_IMAGE"));
    _image = new ImageIcon((byte[])imageProperty);
    setIcon(_image);
    // Centred, as the highlight offsets in paintComponent assume.
    setHorizontalAlignment(CENTER);
    setSize(new Dimension(_image.getIconWidth(), _image.getIconHeight()));
    setBorder(new LineBorder(Color.BLACK, 0, false));

    setIgnoreRepaint(false);
    repaint();
  }

  public void addSelectedTarget(BiologicalData data) {
    synchronized (_selected_targets) {
      if (_selected_targets.contains(data)) {
        return;
      } else {
        _selected_targets.add(data);
      }
    }
  }

  public void removeSelectedTarget(BiologicalData data) {
    synchronized (_selected_targets) {
      _selected_targets.remove(data);
    }
  }

  public void clearSelectedTargets() {
    synchronized (_selected_targets) {
      _selected_targets.clear();
    }
  }

  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (_selected_targets.isEmpty()) {
      return;
    }

    int adj_x = 0;
    int adj_y = 0;

    // Shifts drawing so that shape coordinates, given in image space, line up with the centred
    // icon; a 300-wide label with a 200-wide icon gives adj_x = 50. A component no larger than the
    // icon gets no shift.
    if (getIcon().getIconHeight() < getHeight()) {
      adj_y = (getHeight()-getIcon().getIconHeight())/2;
    }
    if (getIcon().getIconWidth() < getWidth()) {
      adj_x = (getWidth()-getIcon().getIconWidth())/2;
    }

    g.translate(adj_x, adj_y);
    g.setColor(HIGHLIGHT_COLOR);
    ((Graphics2D)g).setStroke(STROKE);

    synchronized (_selected_targets) {
      for (int i = 0; i < _selected_targets.size(); i++) {
        BiologicalData data = (BiologicalData)_selected_targets.get(i);
        BiologicalLink[] links = _pathway.getInteractionsTo(data);
        if (links.length == 0) {
          continue;
        }
        for (int j = 0; j < links.length; j++) {
          // A link's shape property may be null (skipped), a single Shape, or an array whose
          // elements are each drawn as a Shape.
          Object obj = links[j].getProperty(FIELD_SHAPE);
          if (obj == null) {
            continue;
          }
          if (obj.getClass().isArray()) {
            for (int k = 0; k < ((Object[])obj).length; k++) {
              ((Graphics2D)g).draw((Shape)((Object[]) obj)[k]);
            }
          } else {
            ((Graphics2D)g).draw((Shape)obj);
          }
        }
      }
    }
    // Undoing the translation leaves the Graphics offset as it was before this method.
    g.translate(-adj_x, -adj_y);
  }
}
