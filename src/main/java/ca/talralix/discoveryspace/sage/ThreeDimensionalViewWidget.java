package ca.talralix.discoveryspace.sage;

import ca.talralix.discoveryspace.sage.kdom.LibraryComparison;
import ca.talralix.kdom.BiologicalDataSet;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * STAND-IN: the Java3D view of a comparison's expression profile is not part of this program. This
 * plain panel only lets ViewLibrariesWidget (its "3D Expression Profile" branch, which no menu item
 * reaches) compile, and says that the view is not available.
 */
public class ThreeDimensionalViewWidget extends JPanel {

    public ThreeDimensionalViewWidget(LibraryComparison comparison, BiologicalDataSet ec) {
        super(new BorderLayout());
        add(new JLabel("The 3D expression profile of '" + comparison + "' is not available.", SwingConstants.CENTER));
    }
}
