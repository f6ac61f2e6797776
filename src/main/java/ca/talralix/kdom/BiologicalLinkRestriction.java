package ca.talralix.kdom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Filters the links followed through a definition: by a link field's value (a set of allowed
 * values, or the lowest value only) or by membership of the linked data in a data set.
 */
public class BiologicalLinkRestriction {

    private static final int SET = 0;
    private static final int LOWEST = 1;
    private static final int DATA = 2;

    private final int kind;
    private final BiologicalField field;
    private final List allowed;
    private final Collection set;
    private final boolean keepMembers;

    private BiologicalLinkRestriction(int kind, BiologicalField field, Object[] allowed, Collection set,
                                      boolean keepMembers) {
        this.kind = kind;
        this.field = field;
        this.allowed = allowed == null ? null : Arrays.asList(allowed);
        this.set = set;
        this.keepMembers = keepMembers;
    }

    /** Keeps the links whose value of linkField is one of allowedValues. */
    public static BiologicalLinkRestriction createSetRestriction(BiologicalField linkField, Object[] allowedValues) {
        return new BiologicalLinkRestriction(SET, linkField, allowedValues, null, false);
    }

    /** Keeps the link(s) with the lowest value of linkField. */
    public static BiologicalLinkRestriction createLowestRestriction(BiologicalField linkField) {
        return new BiologicalLinkRestriction(LOWEST, linkField, null, null, false);
    }

    /** Keeps the links whose other end is (keepMembers) or is not (!keepMembers) in set. */
    public static BiologicalLinkRestriction createDataRestriction(BiologicalDataSet set, boolean keepMembers) {
        return new BiologicalLinkRestriction(DATA, null, null, set, keepMembers);
    }

    /**
     * Filters links (seen from the datum from). The value-set and data
     * restrictions apply first, in the order given, and the lowest-value ones last, whatever order
     * they were added in; so "antisense, lowest position" and "lowest position, antisense" both
     * give the lowest position among the antisense links.
     */
    static List apply(List links, BiologicalLinkRestriction[] restrictions, BiologicalData from) {
        List result = new ArrayList(links);
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < restrictions.length; i++) {
                BiologicalLinkRestriction r = restrictions[i];
                if (r == null || (r.kind == LOWEST) != (pass == 1))
                    continue;
                result = r.filter(result, from);
            }
        }
        return result;
    }

    private List filter(List links, BiologicalData from) {
        List result = new ArrayList();
        if (kind == LOWEST) {
            Comparable lowest = null;
            for (Iterator it = links.iterator(); it.hasNext();) {
                Object v = ((BiologicalLink) it.next()).getProperty(field);
                if (v instanceof Comparable && (lowest == null || ((Comparable) v).compareTo(lowest) < 0))
                    lowest = (Comparable) v;
            }
            for (Iterator it = links.iterator(); it.hasNext();) {
                BiologicalLink l = (BiologicalLink) it.next();
                if (lowest != null && lowest.equals(l.getProperty(field)))
                    result.add(l);
            }
            return result;
        }
        for (Iterator it = links.iterator(); it.hasNext();) {
            BiologicalLink l = (BiologicalLink) it.next();
            boolean keep;
            if (kind == SET)
                keep = allowed.contains(l.getProperty(field));
            else
                keep = set.contains(l.getData(from)) == keepMembers;
            if (keep)
                result.add(l);
        }
        return result;
    }
}
