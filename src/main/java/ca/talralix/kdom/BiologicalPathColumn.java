package ca.talralix.kdom;

import java.util.ArrayList;
import java.util.List;

/**
 * Column showing, for every row datum, the data reached by following a path of link definitions.
 */
public class BiologicalPathColumn extends BiologicalColumn {

    private final BiologicalPath _path;
    private byte _sortMode = 1;

    public BiologicalPathColumn(BiologicalPath path, Class anchor) {
        super(path, header(path, anchor));
        _path = path;
    }

    private static String header(BiologicalPath path, Class anchor) {
        StringBuffer sb = new StringBuffer();
        Class c = anchor;
        BiologicalLinkDefinition[] defs = path.getPath();
        for (int i = 0; i < defs.length; i++) {
            c = defs[i].getLinkedClass(c);
            sb.append(i == 0 ? "" : " > ").append(BiologicalData.identity(c));
        }
        return sb.toString();
    }

    public BiologicalPath getPathDefinition() {
        return _path;
    }

    /** 1 sorts by the data reached, 2 by their number. */
    public void setSortMode(byte mode) {
        _sortMode = mode;
    }

    byte getSortMode() {
        return _sortMode;
    }

    Object getDefinition() {
        return _path;
    }

    Object getCellValue(BiologicalData data) {
        return new ArrayList(data.getInteractionDataList(_path));
    }

    /** The links of the path's last step behind one row's cell, as {link, near end} pairs. */
    List getCellLinks(BiologicalData data) {
        BiologicalLinkDefinition[] defs = _path.getPath();
        BiologicalLinkDefinition[] head = new BiologicalLinkDefinition[defs.length - 1];
        System.arraycopy(defs, 0, head, 0, head.length);
        return cellLinks(data.getInteractionDataList(new BiologicalPath(head)), defs[head.length], null);
    }
}
