/*
 * Builds a single-selection list of the data classes in the class tree under BiologicalData.
 * Abstract classes, hidden classes and classes with no identifier field are left out. The rest are
 * sorted by their identity strings and drawn with that identity and the class's RESOURCE_ICON16
 * resource. Callers read back the chosen class and its primary key field; getSelectedPrimaryKey
 * derives the key again from a dummy datum of the class on each call.
 */
package ca.talralix.discoveryspace.gui;

import ca.talralix.kdom.BiologicalContainer;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalField;

import java.awt.Component;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * The data classes data can be imported into: every concrete, visible data class the brain knows
 * that has a primary key field, by name.
 */
class BioDataList extends JList {

    public BioDataList() {
        ArrayList classes = new ArrayList();
        Iterator iter = BiologicalData.ClassNode.instance(BiologicalData.class).getAllChildren().iterator();
        while (iter.hasNext()) {
            Class c = (Class) iter.next();
            // Abstract and hidden classes are skipped before getPrimaryKey is called, so no dummy
            // datum is built for them.
            if ((c.getModifiers() & Modifier.ABSTRACT) != 0 || BiologicalContainer.isHidden(c)) continue;
            if (getPrimaryKey(c) != null) classes.add(c);
        }
        // Sorting compares identity strings, the same text the renderer shows, so the list is
        // ordered by what the user reads rather than by class name.
        Collections.sort(classes, new Comparator() {
            public int compare(Object o1, Object o2) {
                return BiologicalData.identity((Class) o1).compareTo(BiologicalData.identity((Class) o2));
            }
        });
        setListData(classes.toArray());
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The label text is the class's identity instead of Class.toString. The icon is
                // set only when the resource is an Icon, so a null or non-Icon resource leaves the
                // label without one.
                JLabel label = (JLabel) super.getListCellRendererComponent(list, BiologicalData.identity((Class) value), index, isSelected, cellHasFocus);
                Object icon = BiologicalData.getResource((Class) value, "RESOURCE_ICON16");
                if (icon instanceof Icon) label.setIcon((Icon) icon);
                return label;
            }
        });
    }

    /**
     * The first identifier field of the class, or null.
     */
    private static BiologicalField getPrimaryKey(Class c) {
        // Fields come from a dummy datum of the class, and the loop returns the first one, in
        // getAllFields order, whose isIdentifier is true. If a class has two identifier fields,
        // the earlier one wins.
        Object[] fields = BiologicalData.getDummyData(c).getAllFields();
        for (int i = 0; i < fields.length; i++) {
            if (((BiologicalField) fields[i]).isIdentifier()) return (BiologicalField) fields[i];
        }
        return null;
    }

    public Class getSelectedClass() {
        return (Class) getSelectedValue();
    }

    public void setSelectedClass(Class c) {
        // Passing true scrolls the list so that the selected class is visible.
        setSelectedValue(c, true);
    }

    /**
     * The field the imported values are stored in (the selected class's primary key).
     */
    public BiologicalField getSelectedPrimaryKey() {
        // Precondition: a class is selected. ColumnSpinnerModel checks getSelectedClass for null
        // before calling this.
        return getPrimaryKey(getSelectedClass());
    }
}
