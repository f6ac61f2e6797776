package ca.talralix.kdom;

import java.awt.Component;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Renders the cells of a table over a BiologicalDataSet: field cells by the datum's property
 * component, link and path cells as the list of linked data, other cells as their text.
 */
public class BiologicalCellRenderer implements TableCellRenderer {

    private final BiologicalDataSet _set;
    private final DefaultTableCellRenderer _label = new DefaultTableCellRenderer();

    public BiologicalCellRenderer(BiologicalDataSet set) {
        _set = set;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        TableColumn tc = table.getColumnModel().getColumn(column);
        Object text = value;
        if (tc instanceof BiologicalColumn && row < _set.size()) {
            BiologicalData data = (BiologicalData) _set.get(row);
            if (tc instanceof BiologicalFieldColumn) {
                Component c = data.getPropertyRenderingComponent(((BiologicalFieldColumn) tc).getParent(),
                        BiologicalGUIComponentDefinition.DEFAULT_PROPERTY);
                if (c != null)
                    return colour(c, table, isSelected);
            }
            text = ((BiologicalColumn) tc).getCellValue(data);
        }
        return _label.getTableCellRendererComponent(table, text(text), isSelected, hasFocus, row, column);
    }

    static String text(Object value) {
        if (value == null)
            return "";
        if (!(value instanceof Collection))
            return value.toString();
        StringBuffer sb = new StringBuffer();
        for (Iterator i = ((Collection) value).iterator(); i.hasNext(); )
            sb.append(sb.length() == 0 ? "" : ", ").append(i.next());
        return sb.toString();
    }

    static Component colour(Component c, JTable table, boolean isSelected) {
        c.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        c.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        if (c instanceof JComponent)
            ((JComponent) c).setOpaque(true);
        return c;
    }
}
