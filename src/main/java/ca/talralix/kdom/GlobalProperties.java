/*
 * A process-wide key/value store guarded by the map's own lock, with one PropertyChangeSupport
 * whose listeners hear every put. Keys double as event property names, so a listener sees which
 * entry changed along with its old and new values.
 */
package ca.talralix.kdom;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * Properties shared by the whole KDOM (e.g. "DEFAULT_FONT"). A change fires a PropertyChangeEvent
 * named after the key.
 */
public final class GlobalProperties {

    private static final Map PROPERTIES = new HashMap();
    private static final PropertyChangeSupport SUPPORT = new PropertyChangeSupport(GlobalProperties.class);

    private GlobalProperties() {
    }

    public static void put(String key, Object value) {
        Object old;
        synchronized (PROPERTIES) {
            // The previous value is taken under the lock so the event reports exactly what this
            // put replaced.
            old = PROPERTIES.put(key, value);
        }
        // Firing happens outside the lock, so a listener may call get or put without holding the
        // map. PropertyChangeSupport fires nothing when old and new are equal and non-null.
        SUPPORT.firePropertyChange(key, old, value);
    }

    public static Object get(String key) {
        synchronized (PROPERTIES) {
            return PROPERTIES.get(key);
        }
    }

    public static void addPropertyChangeListener(PropertyChangeListener listener) {
        SUPPORT.addPropertyChangeListener(listener);
    }

    public static void removePropertyChangeListener(PropertyChangeListener listener) {
        SUPPORT.removePropertyChangeListener(listener);
    }
}
