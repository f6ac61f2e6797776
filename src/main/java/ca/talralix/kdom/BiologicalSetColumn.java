package ca.talralix.kdom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Column showing, for every row datum, the data linked to it through one link definition.
 * Created by BiologicalLinkDefinition.createColumn(anchorClass).
 */
public class BiologicalSetColumn extends BiologicalColumn {

    private final BiologicalLinkDefinition _def;
    private final ArrayList _restrictions = new ArrayList();
    private byte _sortMode = 1;
    private BiologicalGUIComponentDefinition _gui = BiologicalGUIComponentDefinition.DEFAULT_SUMMARY;

    public BiologicalSetColumn(BiologicalLinkDefinition def, Class anchor) {
        super(def, header(def, anchor));
        _def = def;
    }

    private static String header(BiologicalLinkDefinition def, Class anchor) {
        String s = BiologicalData.identity(def.getLinkedClass(anchor));
        String d = def.getDescription();
        return d == null || d.length() == 0 ? s : s + " (" + d + ")";
    }

    public BiologicalLinkDefinition getLinkDefinition() {
        return _def;
    }

    /** The restrictions added to this column (the definition's own apply as well). */
    public synchronized BiologicalLinkRestriction[] getLinkRestrictions() {
        return (BiologicalLinkRestriction[]) _restrictions.toArray(
                new BiologicalLinkRestriction[_restrictions.size()]);
    }

    public synchronized void addLinkRestriction(BiologicalLinkRestriction r) {
        _restrictions.add(r);
    }

    /** 1 sorts by the linked data, 2 by the number of linked data. */
    public void setSortMode(byte mode) {
        _sortMode = mode;
    }

    /** How the cells draw the row's link (one of the definition's GUI component definitions). */
    public void setGUIComponentDefinition(BiologicalGUIComponentDefinition gui) {
        _gui = gui;
    }

    BiologicalGUIComponentDefinition getGUIComponentDefinition() {
        return _gui;
    }

    byte getSortMode() {
        return _sortMode;
    }

    Object getDefinition() {
        return _def;
    }

    Object getCellValue(BiologicalData data) {
        List list = new ArrayList();
        for (Iterator i = data.getInteractionData(_def, getLinkRestrictions()); i.hasNext(); )
            list.add(i.next());
        return list;
    }

    /** The links behind one row's cell, as {link, row datum} pairs. */
    List getCellLinks(BiologicalData data) {
        return cellLinks(java.util.Collections.singleton(data), _def, getLinkRestrictions());
    }
}
