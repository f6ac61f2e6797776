package ca.talralix.discoveryspace.gui;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalListCellRenderer;

import javax.swing.JList;

/**
 * A list of the data of a BiologicalDataSet; the set is the list model, so adding to or removing
 * from the set shows in the list.
 */
public class KDOMList extends JList {

    public KDOMList(BiologicalDataSet set) {
        super(set);
        setCellRenderer(new BiologicalListCellRenderer());
    }

    private BiologicalDataSet getSet() {
        return (BiologicalDataSet) getModel();
    }

    public void addItem(BiologicalData data) {
        getSet().add(data);
    }

    public void removeItem(BiologicalData data) {
        getSet().remove(data);
    }

    public boolean contains(Object o) {
        return getSet().contains(o);
    }
}
