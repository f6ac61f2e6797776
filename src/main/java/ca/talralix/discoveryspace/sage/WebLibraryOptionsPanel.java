/*
 * Shows a read-only list of the libraries in a given set beneath a short notice, with an Options
 * box below. The box holds a Mask Singletons checkbox. All layout is built once, in init, called
 * from the constructor. The checkbox is a package-visible field that starts unchecked and holds
 * the chosen option.
 */
package ca.talralix.discoveryspace.sage;

import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalListCellRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.border.TitledBorder;

/**
 * A panel listing libraries that need additional settings, with the options for them.
 */

public class WebLibraryOptionsPanel extends JPanel {


    private static final Logger logger =
            Logger.getLogger(WebLibraryOptionsPanel.class.getName());

    BiologicalDataSet __set;

    /**
     * Package-visible, so code in the same package can read the user's choice from it directly.
     */
    JCheckBox jCheckBox__singletons =
            new JCheckBox("Mask Singletons", false);

    /**
     * Basic constructor.
     */
    public WebLibraryOptionsPanel(BiologicalDataSet set) {
        super();
        __set = set;
        init();
    }

    private void init() {
        boolean longSAGE = false;

        // Scans every library for the LongSAGE protocol and logs at FINEST level for each one
        // found.
        Iterator it = __set.iterator();
        while (it.hasNext()) {
            BiologicalData bd = (BiologicalData) it.next();
            Object o = bd.getProperty(Library.FIELD_PROTOCOL);
            if ("LongSAGE".equals(o)) {
                logger.finest("LongSAGE library found in newly defined libraries.");
                longSAGE = true;
            }
        }

        this.setLayout(new BorderLayout());
        this.add(new JLabel("<html><table><tr><td>" +
                "The following libraries require additional settings " +
                "to be specified:" +
                "</td></tr></table></html>"), BorderLayout.NORTH);

        // The list shows the set's libraries five rows at a time and is disabled, so it only
        // displays them.
        JList jList = new JList(__set);
        jList.setCellRenderer(new BiologicalListCellRenderer());
        jList.setVisibleRowCount(5);
        jList.setEnabled(false);

        this.add(new JScrollPane(jList), BorderLayout.CENTER);

        JPanel jPanel__options = new JPanel();
        // Options stack top to bottom: the checkbox, a two-row grid panel, then a separator.
        BoxLayout bl = new BoxLayout(jPanel__options, BoxLayout.PAGE_AXIS);
        jPanel__options.setLayout(bl);
        jPanel__options.setBorder(new TitledBorder("Options"));
        this.add(jPanel__options, BorderLayout.SOUTH);

        jPanel__options.add(jCheckBox__singletons);

        JPanel jPanel__singletons = new JPanel(new GridLayout(2, 1));
        // Left alignment keeps the grid against the left edge of the vertical box.
        jPanel__singletons.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        jPanel__options.add(jPanel__singletons);

        jPanel__options.add(new JSeparator(JSeparator.HORIZONTAL));
    }

    /**
     * Lays two components in a row, the first at the left edge and the second pushed to the right
     * by glue.
     */
    private JPanel generateOptionLine(JComponent jc1, JComponent jc2) {
        JPanel jPanel = new JPanel();
        BoxLayout bl = new BoxLayout(jPanel, BoxLayout.X_AXIS);
        jPanel.setLayout(bl);

        jPanel.add(jc1);
        jPanel.add(Box.createHorizontalGlue());
        jPanel.add(jc2);

        return jPanel;
    }

    /**
     * Puts two components side by side in a FlowLayout; flow is a FlowLayout alignment constant
     * such as FlowLayout.LEFT.
     */
    private JPanel generateFlowLine(Component jc1, Component jc2, int flow) {
        JPanel jPanel = new JPanel(new FlowLayout(flow));
        jPanel.add(jc1);
        jPanel.add(jc2);

        return jPanel;
    }

}
