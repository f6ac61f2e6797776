/*
 * Lays out a vertical color legend in one grid column: a label for the lowest value, the
 * ExpressionColorIcon bar stretched to fill the remaining space, and a label for the highest
 * value. Each end label uses its band's color and inverse color. Moving the pointer over the bar
 * sets a tooltip showing the value under it, drawn in that band's colors. Entering any of the
 * three labels swaps the global tooltip colors, font and delays, and leaving restores the values
 * captured when the legend was built.
 */
package ca.talralix.discoveryspace.sage;

import ca.talralix.gui.VerticalLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

class ExpressionColorLegend extends JPanel {
  final Font BOLD = Font.decode("-bold-11");
  /**
   * This must be initialized before the VLabel fields below, because their constructors read the
   * icon width.
   */
  final ExpressionColorIcon _iconLegend = new ExpressionColorIcon();

  class LegendLabel extends JLabel {
    LegendLabel() { super(_iconLegend); }
    /**
     * Resizing the icon with the label keeps the painted bar filling whatever bounds the layout
     * assigns.
     */
    public void setBounds(final int x, final int y, final int width, final int height) {
      _iconLegend.setSize(width, height);
      super.setBounds(x, y, width, height);
    }
    /**
     * One Dimension is reused and refilled on each call rather than allocated anew.
     */
    final Dimension __size = new Dimension();
    public Dimension getPreferredSize() {
      __size.width = _iconLegend.getIconWidth(); __size.height = _iconLegend.getIconHeight();
      return __size;
    }
  }

  class VLabel extends VerticalLabel {
    final int __width;
    /**
     * The width is fixed at the icon width at construction time, 20 by default, so the end labels
     * line up with the bar.
     */
    VLabel() { __width = _iconLegend.getIconWidth(); setOpaque(true); }
    public Dimension getPreferredSize() {
      final Dimension size = super.getPreferredSize();
      size.width = __width;
      return size;
    }
    public Dimension getMaximumSize() { return getPreferredSize(); }
    public Dimension getMinimumSize() { return getPreferredSize(); }
  }

  final JLabel jLabelBefor = new VLabel(), jLabelAfter = new VLabel();

  /**
   * Updates only the upper label's text; the label colors are set in the constructor.
   */
  public void setRelative(final boolean relative) {
    _iconLegend.setRelative(relative);
    final String afterText = _iconLegend.getStringForMax();
    jLabelAfter.setText(afterText); jLabelAfter.setToolTipText(" "+afterText+" ");
  }

  ExpressionColorLegend() { this(false); }
  ExpressionColorLegend(final boolean relative) {
    // This runs before the colors below are read, because the minimum and maximum depend on the
    // chosen scale.
    setRelative(relative);
    final String beforText = " "+_iconLegend.getMinValue();
    jLabelBefor.setText(beforText); jLabelBefor.setToolTipText(beforText+" ");

    jLabelBefor.setBackground(_iconLegend.getColorForMin());
    jLabelBefor.setForeground(_iconLegend.getReverseColorForMin());

    jLabelAfter.setBackground(_iconLegend.getColorForMax());
    jLabelAfter.setForeground(_iconLegend.getReverseColorForMax());

    final JLabel jLabelLegend = new LegendLabel();
    jLabelLegend.addMouseMotionListener(new MouseMotionAdapter() {
	public void mouseMoved(final MouseEvent e) {
	  final Point p = e.getPoint();
	  // UIManager settings are global, so these colors apply to the next tooltip shown anywhere
	  // until mouseExited restores them.
	  UIManager.put("ToolTip.background",_iconLegend.getColorAtPoint(p));
	  UIManager.put("ToolTip.foreground",_iconLegend.getReverseColorAtPoint(p));
	  jLabelLegend.setToolTipText(" "+_iconLegend.getStringAtPoint(p)+" ");
	}
      });

    final MouseListener enterExitMouseListener = new MouseAdapter() {
	// These defaults are read once, when the legend is constructed, and restored on every exit.
	final Color foreground = (Color) UIManager.get("ToolTip.foreground");
	final Color background = (Color) UIManager.get("ToolTip.background");
	final Font  font = (Font) UIManager.get("ToolTip.font");
	final ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
	final int initialDelay = toolTipManager.getInitialDelay();
	final int dismissDelay = toolTipManager.getDismissDelay();

	public void mouseEntered(final MouseEvent e) {
	  // Any source other than the upper label, including the bar, takes the lower label's colors;
	  // over the bar, mouseMoved then replaces them.
	  final JLabel l = e.getSource() == jLabelAfter ? jLabelAfter : jLabelBefor;
	  UIManager.put("ToolTip.foreground",l.getForeground());
	  UIManager.put("ToolTip.background",l.getBackground());
	  UIManager.put("ToolTip.font",BOLD);
	  toolTipManager.setInitialDelay(10);
	  // Shows tooltips almost at once and keeps them up a thousand times longer than the captured
	  // dismiss delay.
	  toolTipManager.setDismissDelay(1000 * dismissDelay);
	}
	public void mouseExited(final MouseEvent e) {
	  UIManager.put("ToolTip.foreground",foreground);
	  UIManager.put("ToolTip.background",background);
	  UIManager.put("ToolTip.font",font);
	  toolTipManager.setInitialDelay(initialDelay);
	  toolTipManager.setDismissDelay(dismissDelay);
	}
      };

    jLabelBefor.addMouseListener(enterExitMouseListener);
    jLabelLegend.addMouseListener(enterExitMouseListener);
    jLabelAfter.addMouseListener(enterExitMouseListener);

    setLayout(new GridBagLayout());
    // Only the bar row has weight, so it takes all extra height while the end labels keep their
    // preferred size.
    add(jLabelBefor, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    add(jLabelLegend, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    add(jLabelAfter, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }
}
