package ca.talralix.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes a filtered copy of a map: the entries that {@link #select} accepts, in the map's order.
 */
public abstract class MapFilter {

    /** True if the entry is kept. */
    public abstract boolean select(Object key, Object value);

    /** A new map holding the entries of the given map that select accepts; the given map is unchanged. */
    public Map filter(Map map) {
        Map result = new LinkedHashMap();
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (select(e.getKey(), e.getValue()))
                result.put(e.getKey(), e.getValue());
        }
        return result;
    }
}
