package ca.talralix.discoveryspace.go;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.TableColumn;

/**
 * Describes the columns of a table whose rows are of one class. Listens to the table's columns
 * and keeps the widths the user sets, so later tables of the same kind open with them.
 */
public abstract class GOColumnModel implements PropertyChangeListener {

    private Class rowClass;
    private String[] names;
    private Class[] classes;
    private int[] widths;

    protected GOColumnModel(Class rowClass, String[] names, Class[] classes, int[] widths) {
        this.rowClass = rowClass;
        this.names = names;
        this.classes = classes;
        this.widths = widths;
    }

    public Class getRowClass() {
        return rowClass;
    }

    public int getColumnCount() {
        return names.length;
    }

    public String getColumnName(int i) {
        return names[i];
    }

    public Class getColumnClass(int i) {
        return classes[i];
    }

    public synchronized int getPreferredWidth(int i) {
        return widths[i];
    }

    /**
     * A user's resize ends with the table setting each column's preferred width from its width.
     */
    public synchronized void propertyChange(PropertyChangeEvent evt) {
        if ("preferredWidth".equals(evt.getPropertyName()) && evt.getSource() instanceof TableColumn) {
            int i = ((TableColumn) evt.getSource()).getModelIndex();
            if (0 <= i && i < widths.length) {
                widths[i] = ((Integer) evt.getNewValue()).intValue();
            }
        }
    }
}
