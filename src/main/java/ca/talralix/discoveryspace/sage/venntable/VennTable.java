/*
 * A panel that shows a LibraryPanel on the left and a TagPanel built on it on the right, inside a
 * JSplitPane that fills it. Each constructor ends up in the iterator one: a data set is reduced to
 * its iterator, and a comparison to its LINK_LIBRARY interaction data.
 */
package ca.talralix.discoveryspace.sage.venntable;

import ca.talralix.discoveryspace.sage.kdom.LibraryComparison;
import ca.talralix.kdom.BiologicalDataSet;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class VennTable extends JPanel {
	
	private final LibraryPanel _libraryPanel;
	private final TagPanel _tagPanel;
	
	public VennTable() {
		// Uses a new BiologicalDataSet for the Library class, which is loaded once and cached in
		// libraryClass.
		this(new BiologicalDataSet(libraryClass == null ? (libraryClass = loadClass("ca.talralix.discoveryspace.sage.kdom.Library")) : libraryClass));
	}//end of constructor
	
	public VennTable(BiologicalDataSet libSet) {
		this(libSet.iterator());
	}//end of constructor
	
	public VennTable(LibraryComparison libComp) {
		this(libComp.getInteractionData(LibraryComparison.LINK_LIBRARY));
	}//end of constructor
	
	public VennTable(Iterator libraries) {
		_libraryPanel = new LibraryPanel(libraries);
		Dimension min = _libraryPanel.getMinimumSize();
		// Zero minimum widths let the divider move all the way to either side.
		min.width = 0;
		_libraryPanel.setMinimumSize(min);
		_tagPanel = new TagPanel(_libraryPanel);
		min = _tagPanel.getMinimumSize();
		min.width = 0;
		_tagPanel.setMinimumSize(min);
		JSplitPane jSplitPane = new JSplitPane();
		jSplitPane.setOneTouchExpandable(true);
		// Setting the last location as well makes one-touch restore return to 190 pixels.
		jSplitPane.setLastDividerLocation(190);
		jSplitPane.setDividerLocation(190);
		jSplitPane.setDividerSize(10);
		jSplitPane.add(_libraryPanel, JSplitPane.LEFT);
		jSplitPane.add(_tagPanel, JSplitPane.RIGHT);
		
		// A single-cell GridLayout makes the split pane fill the whole panel.
		setLayout(new GridLayout(1,1));
		add(jSplitPane);
	}//end of constructor

	static Class libraryClass;

	/**
	 * Turns a missing class into a NoClassDefFoundError whose cause is the ClassNotFoundException.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

}//end of class VennTable
