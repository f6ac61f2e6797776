/*
 * Builds the component for each cell of a table over a BiologicalDataSet. Inside the set, a field
 * column first tries the datum's rendering component, and set and path columns are built by
 * linkCell. Every other case falls back to one shared DefaultTableCellRenderer fed with text().
 * colour() gives each component the table's normal or selection colours.
 */
package ca.talralix.kdom;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Renders the cells of a table over a BiologicalDataSet: field cells by the datum's property
 * component, link and path cells by their links (see linkCell), other cells as their text.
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
        // Rows at or past the set's size are not read from the set. They show the value the table
        // passed, as plain text.
        if (tc instanceof BiologicalColumn && row < _set.size()) {
            BiologicalData data = (BiologicalData) _set.get(row);
            if (tc instanceof BiologicalFieldColumn) {
                Component c = data.getPropertyRenderingComponent(((BiologicalFieldColumn) tc).getParent(),
                        BiologicalGUIComponentDefinition.DEFAULT_PROPERTY);
                // When the datum gives no component, a field column falls through to its cell
                // value as text.
                if (c != null)
                    return colour(c, table, isSelected);
            }
            if (tc instanceof BiologicalSetColumn)
                return linkCell(((BiologicalSetColumn) tc).getCellLinks(data),
                        ((BiologicalSetColumn) tc).getGUIComponentDefinition(), table, isSelected, hasFocus, row, column);
            if (tc instanceof BiologicalPathColumn)
                return linkCell(((BiologicalPathColumn) tc).getCellLinks(data),
                        BiologicalGUIComponentDefinition.DEFAULT_SUMMARY, table, isSelected, hasFocus, row, column);
            // Reached by field columns without a component and by any other kind of
            // BiologicalColumn.
            text = ((BiologicalColumn) tc).getCellValue(data);
        }
        return _label.getTableCellRendererComponent(table, text(text), isSelected, hasFocus, row, column);
    }

    /**
     * One piece per {link, near end} pair: under the default summary the link's own text with the
     * linked datum where its class gives one (toText), else the linked datum; under another GUI
     * definition, or for a link class with only its own summary component, the linked datum and
     * that component.
     */
    private Component linkCell(List links, BiologicalGUIComponentDefinition gui, JTable table, boolean isSelected,
                               boolean hasFocus, int row, int column) {
        StringBuffer sb = new StringBuffer();
        // GridLayout(1, 0) keeps every piece on one row, with one column per piece and 4 pixels
        // between them.
        JPanel panel = new JPanel(new GridLayout(1, 0, 4, 0));
        for (Iterator i = links.iterator(); i.hasNext(); ) {
            Object[] pair = (Object[]) i.next();
            BiologicalLink link = (BiologicalLink) pair[0];
            BiologicalData far = link.getData((BiologicalData) pair[1]);
            // A link class that overrides toText supplies its own text for the far datum.
            boolean ownText = declares(link, "toText", Object.class);
            // Example under DEFAULT_SUMMARY: a link overriding only getDataSummaryComponent gets
            // the panel branch. A link overriding neither method, or overriding toText, joins the
            // text. Under any other definition, every link gets the panel branch.
            if (gui == BiologicalGUIComponentDefinition.DEFAULT_SUMMARY
                && (ownText || !declares(link, "getDataSummaryComponent", BiologicalGUIComponentDefinition.class))) {
                sb.append(sb.length() == 0 ? "" : ", ").append(ownText ? link.toText(far) : String.valueOf(far));
            } else {
                panel.add(colour(new JLabel(String.valueOf(far)), table, isSelected));
                panel.add(colour(link.getDataSummaryComponent(gui), table, isSelected));
            }
        }
        Component text = _label.getTableCellRendererComponent(table, sb.toString(), isSelected, hasFocus, row, column);
        // With no component pieces, the label alone is returned, even if its text is empty.
        // Otherwise the joined text, when there is some, goes first in the panel.
        if (panel.getComponentCount() == 0)
            return text;
        if (sb.length() > 0)
            panel.add(text, 0);
        return colour(panel, table, isSelected);
    }

    /** True when the link's class overrides the method of BiologicalLink. */
    private static boolean declares(BiologicalLink link, String method, Class parameter) {
        try {
            // getMethod also finds inherited public methods, and getDeclaringClass names the class
            // that declares the found method. So an override in the link's class or in any
            // ancestor below BiologicalLink counts. If no such public method exists, the result is
            // false.
            return link.getClass().getMethod(method, new Class[] {parameter}).getDeclaringClass() != BiologicalLink.class;
        } catch (NoSuchMethodException ex) {
            return false;
        }
    }

    static String text(Object value) {
        if (value == null)
            return "";
        // A collection such as [x, y] gives "x, y". An empty collection gives "".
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
        // Opaque is needed so the background is painted. This undoes the transparency that
        // transformComponentToStandard gives KDOM components.
        if (c instanceof JComponent)
            ((JComponent) c).setOpaque(true);
        return c;
    }
}
