package ca.talralix.discoveryspace.sage.venntable;

import ca.talralix.discoveryspace.ApplicationResources;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * A toolbar toggle button that sizes itself 3 pixels wider and higher than
 * its icon.
 */
public class ToolbarToggleButton extends JToggleButton {
    
    public ToolbarToggleButton() { super(); }//end of constructor
    public ToolbarToggleButton(Icon icon) { super(icon); }//end of constructor
    
    public ToolbarToggleButton(String icon) {
        this(ApplicationResources.getImage(icon));
    }//end of constructor
    /**
     * The size is always taken from the unselected icon. A selected icon of a different size is
     * drawn within that fixed size.
     */
    public ToolbarToggleButton(Icon icon, Icon selectedIcon) {
        super(icon);
        setSelectedIcon(selectedIcon);
    }//end of constructor
    public ToolbarToggleButton(String icon, String selectedIcon) {
        this(ApplicationResources.getImage(icon), ApplicationResources.getImage(selectedIcon));
    }//end of constructor
    
    /**
     * Every size query reports the unselected icon size plus 3 pixels, for example 19x19 for a
     * 16x16 icon. A button without an icon throws NullPointerException here.
     */
    public Dimension getSize() { return new Dimension(getWidth(), getHeight()); }//end of getSize
    public Dimension getMinimumSize() { return getSize(); }//end of getMinimumSize
    public Dimension getPreferredSize() { return getSize(); }//end of getPreferredSize
    public int getWidth() { return getIcon().getIconWidth() + 3; }//end of getWidth
    public int getHeight() { return getIcon().getIconHeight() + 3; }//end of getHeight
    public Dimension getMaximumSize() { return getSize(); }//end of getMaximumSize
    
}//end of class ToolbarToggleButton
