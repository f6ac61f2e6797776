/*
 * Paints a 16 by 16 icon with a red block on the left. On the right it draws a tall dark gray bar
 * broken at the middle when selected, or else two short gray stubs with a red right-pointing arrow
 * between them.
 */
package ca.talralix.discoveryspace.sage.venntable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

class SSingletonFilterIcon implements Icon {
	
    private final int WIDTH = 16;
    private final int HEIGHT = 16;

    private final boolean _selected;
   
    public SSingletonFilterIcon(final boolean selected) {
	_selected = selected;
	
    }
    
    public int getIconWidth() {
	return WIDTH;
    }
    
    public int getIconHeight() {
	return HEIGHT;
    }
    
    public void paintIcon(Component c, Graphics g, int x, int y) {

	
	g.translate(x, y);
	g.setColor(Color.red);
	g.fillRect(1, 5, 4, 7);

	
	if(_selected) {
	    g.setColor(Color.darkGray);
	    g.fillRect(8, 1, 2, 6);
	    g.fillRect(8, 10, 2, 6);
	} else {
	    g.setColor(Color.darkGray);
	    g.fillRect(8, 1, 2, 3);
	    g.fillRect(8, 13, 2, 3);
	    g.setColor(Color.red);
	    // The shaft runs along y=8 to x=15, where two short diagonals form the head.
	    g.drawLine(7, 8, 15, 8);
	    g.drawLine(14, 6, 15, 8);
	    g.drawLine(14, 10, 15, 8);
	}
	g.translate(-x, -y);
    }
	
}
