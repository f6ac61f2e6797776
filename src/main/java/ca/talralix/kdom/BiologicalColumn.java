package ca.talralix.kdom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.TableColumn;

/**
 * A table column of a BiologicalDataSet whose cells are worked out from each row's datum
 * (a field, a link or a path) instead of being stored in the set.
 */
public abstract class BiologicalColumn extends TableColumn {

    protected BiologicalColumn(Object definition, Object headerValue) {
        super(0, 75);
        setIdentifier(definition);
        setHeaderValue(headerValue);
    }

    /** The field, link definition or path this column shows. */
    abstract Object getDefinition();

    /** The value of this column for one row datum (a property, or a collection of linked data). */
    abstract Object getCellValue(BiologicalData data);

    /** The links of def (after its and the given restrictions) of each datum of from, as {link, near end} pairs. */
    static List cellLinks(Collection from, BiologicalLinkDefinition def, BiologicalLinkRestriction[] restrictions) {
        List pairs = new ArrayList();
        for (Iterator i = from.iterator(); i.hasNext(); ) {
            BiologicalData d = (BiologicalData) i.next();
            for (Iterator j = d.restricted(def, restrictions).iterator(); j.hasNext(); )
                pairs.add(new Object[] {j.next(), d});
        }
        return pairs;
    }
}
