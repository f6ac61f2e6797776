/*
 * Renders list cells: a BiologicalData value is shown by its default summary component, recoloured
 * with the list's selection or normal colours. Any other value, or a datum whose class throws
 * UnsupportedOperationException or returns null, falls back to a standard label of its text.
 */
package ca.talralix.kdom;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders BiologicalData in a list by their summary component (their text where they have none).
 */
public class BiologicalListCellRenderer implements ListCellRenderer {

    private final DefaultListCellRenderer _label = new DefaultListCellRenderer();

    public Component getListCellRendererComponent(JList list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        if (value instanceof BiologicalData) {
            Component c = null;
            try {
                c = ((BiologicalData) value).getDataSummaryRenderingComponent(
                        BiologicalGUIComponentDefinition.DEFAULT_SUMMARY);
            } catch (UnsupportedOperationException e) {
                // the class draws no summary: its text is shown
            }
            if (c != null) {
                // The summary component keeps its own colours unless it takes the list's here, so
                // without this a selected row would look unselected; setOpaque makes a JComponent
                // paint that background.
                c.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
                c.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
                if (c instanceof JComponent)
                    ((JComponent) c).setOpaque(true);
                return c;
            }
        }
        return _label.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
