package ca.talralix.discoveryspace.sage.venntable;

import ca.talralix.discoveryspace.ApplicationResources;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A toolbar button that sizes itself 3 pixels wider and higher than its icon.
 */
public class ToolbarButton extends JButton {
    
    public ToolbarButton() { super(); }//end of constructor
    public ToolbarButton(Icon icon) { super(icon); }//end of constructor
    
    public ToolbarButton(String icon) {
        this(ApplicationResources.getImage(icon));
    }//end of constructor
    
    /**
     * Every size query reports the icon size plus 3 pixels. For a 16x16 icon that is 19x19,
     * whatever the layout offers. A button without an icon throws NullPointerException here.
     */
    public Dimension getSize() { return new Dimension(getWidth(), getHeight()); }//end of getSize
    public Dimension getMinimumSize() { return getSize(); }//end of getMinimumSize
    public Dimension getPreferredSize() { return getSize(); }//end of getPreferredSize
    public int getWidth() { return getIcon().getIconWidth() + 3; }//end of getWidth
    public int getHeight() { return getIcon().getIconHeight() + 3; }//end of getHeight
    public Dimension getMaximumSize() { return getSize(); }//end of getMaximumSize
    
}//end of class ToolbarButton
