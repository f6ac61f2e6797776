package ca.talralix.kdom;

import java.awt.Component;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The property bag common to data (BiologicalData) and links (BiologicalLink). Values are kept by
 * field ID; a value not yet known is asked of the nervous system serving the container's class.
 */
public abstract class BiologicalContainer implements Comparable, Cloneable {

    static final Logger LOGGER = Logger.getLogger("ca.talralix.kdom");

    /** Marks a property known to be empty; prints as "". */
    public static final Object BLANK_ENTRY = new Object() {
        public String toString() {
            return "";
        }
    };

    private static final Set HIDDEN = new HashSet();
    private static final Map RESOURCES = new HashMap();

    private Map properties = new HashMap();
    /** IDs of the fields being asked of the nervous system right now (a transport may read them back). */
    private Set requesting = new HashSet();

    protected BiologicalContainer() {
        // binds the class's declared fields (names them) before the first property is set
        ClassSchema.of(getClass());
    }

    /**
     * Hides a class from the class trees of the user interface (its data classes hang under its
     * nearest shown ancestor).
     */
    public static void registerHidden(Class c) {
        synchronized (HIDDEN) {
            HIDDEN.add(c);
        }
    }

    /**
     * True for a class registered hidden; false for every other class (BiologicalData and Object
     * included: class trees such as the Data menu's are rooted at BiologicalData).
     */
    public static boolean isHidden(Class c) {
        synchronized (HIDDEN) {
            return HIDDEN.contains(c);
        }
    }

    public static void putResource(Class c, String key, Object value) {
        synchronized (RESOURCES) {
            Map m = (Map) RESOURCES.get(c);
            if (m == null) {
                m = new HashMap();
                RESOURCES.put(c, m);
            }
            m.put(key, value);
        }
    }

    /**
     * The resource of the class or of its nearest superclass that has one; null if none. The
     * class is initialised first (its static block puts its resources).
     */
    public static Object getResource(Class c, String key) {
        ClassSchema.of(c);
        synchronized (RESOURCES) {
            for (Class k = c; k != null; k = k.getSuperclass()) {
                Map m = (Map) RESOURCES.get(k);
                if (m != null && m.containsKey(key))
                    return m.get(key);
            }
        }
        return null;
    }

    public Object getResource(String key) {
        return getResource(getClass(), key);
    }

    /**
     * The value of the field. A value not stored yet is asked of the nervous system of this class
     * (requestInformation) and kept. A field nobody can supply gives null
     * (data classes store BLANK_ENTRY themselves where they want "known to be empty").
     */
    public Object getProperty(BiologicalField field) {
        if (field == null)
            return null;
        String id = field.getFieldID();
        synchronized (this) {
            if (properties.containsKey(id))
                return properties.get(id);
            if (requesting.contains(id))
                return null;
            requesting.add(id);
        }
        try {
            BiologicalNervousSystem ns = BiologicalBrain.getNervousSystem(getClass());
            if (ns == null)
                return null;
            Object value = ns.requestInformation(this, field.instance(getClass()));
            synchronized (this) {
                if (properties.containsKey(id))
                    return properties.get(id);
                if (value != null)
                    properties.put(id, value);
                return value;
            }
        } catch (UnsupportedNervousSystemOperationException ex) {
            return null;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Could not fetch " + id + " of " + getClass().getName(), ex);
            return null;
        } finally {
            synchronized (this) {
                requesting.remove(id);
            }
        }
    }

    /** The value of the field of that ID (see getProperty(BiologicalField)). */
    public Object getProperty(String fieldID) {
        BiologicalField f = ClassSchema.of(getClass()).getField(fieldID);
        if (f != null)
            return getProperty(f);
        synchronized (this) {
            return properties.get(fieldID);
        }
    }

    public Object setProperty(BiologicalField field, Object value) {
        return setProperty(field, value, false);
    }

    /**
     * Stores the value and returns the previous one. (BiologicalData adds the identity rules.)
     */
    public Object setProperty(BiologicalField field, Object value, boolean overwrite) {
        return store(field, value);
    }

    /** Sets a starting value: no checks, no transport. */
    public void setInitializationProperty(BiologicalField field, Object value) {
        store(field, value);
    }

    final synchronized Object store(BiologicalField field, Object value) {
        return properties.put(field.getFieldID(), value);
    }

    final synchronized Object stored(BiologicalField field) {
        return properties.get(field.getFieldID());
    }

    final synchronized Object stored(String fieldID) {
        return properties.get(fieldID);
    }

    /** True when a value (BLANK_ENTRY included) is stored for the field. */
    public synchronized boolean hasProperty(BiologicalField field) {
        return properties.containsKey(field.getFieldID());
    }

    /** The value of the class's first identifier field; null if it has none. */
    public Object getIdentifier() {
        BiologicalField f = ClassSchema.of(getClass()).getIdentifierField();
        return f == null ? null : stored(f);
    }

    /** The name of the kind of container (e.g. "SAGE Library"). */
    public abstract String identity();

    public abstract Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition name);

    public abstract Component getDataSummaryComponent(BiologicalGUIComponentDefinition name);

    /** A copy with its own property table. */
    protected Object clone() throws CloneNotSupportedException {
        BiologicalContainer c = (BiologicalContainer) super.clone();
        synchronized (this) {
            c.properties = new HashMap(properties);
        }
        c.requesting = new HashSet();
        return c;
    }

    /** The stored property IDs and values (a copy). */
    synchronized Map getStoredProperties() {
        return new HashMap(properties);
    }
}
