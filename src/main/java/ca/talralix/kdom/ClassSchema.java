package ca.talralix.kdom;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a data or link class declares: its fields, link definitions and GUI definitions (static
 * constants of the class and its superclasses). Building it binds the declared objects: a field's
 * ID becomes the name of the Java field holding it and its owner the declaring class; a link
 * definition's parent class is the declaring class (a glue definition's link class is the
 * declaring Glue class).
 */
final class ClassSchema {

    private static final Map SCHEMAS = new HashMap();

    private static final Comparator BY_ORDER = new Comparator() {
        public int compare(Object a, Object b) {
            return ((BiologicalField) a).order - ((BiologicalField) b).order;
        }
    };

    private final List fields = new ArrayList();
    private final List definitions = new ArrayList();
    private final List guiDefinitions = new ArrayList();
    private final Map byID = new HashMap();
    private BiologicalField identifier;
    /** False while a constant of the class was still unset (schema asked for during its static init). */
    private boolean complete = true;

    private ClassSchema() {
    }

    /**
     * The schema of c (initialising the class first). An empty schema for classes outside the KDOM.
     */
    static ClassSchema of(Class c) {
        synchronized (SCHEMAS) {
            ClassSchema s = (ClassSchema) SCHEMAS.get(c);
            if (s != null && s.complete)
                return s;
        }
        ClassSchema s = build(c);
        synchronized (SCHEMAS) {
            SCHEMAS.put(c, s);
        }
        if (c != null && c != BiologicalData.class && c != BiologicalLink.class
            && (BiologicalData.class.isAssignableFrom(c) || BiologicalLink.class.isAssignableFrom(c)))
            BiologicalBrain.learn(c, s);
        return s;
    }

    private static ClassSchema build(Class c) {
        ClassSchema s = new ClassSchema();
        if (c == null || !BiologicalContainer.class.isAssignableFrom(c) || c == BiologicalContainer.class
            || c == BiologicalData.class || c == BiologicalLink.class)
            return s;
        try {
            Class.forName(c.getName(), true, c.getClassLoader());
        } catch (ClassNotFoundException ex) {
            // c is a loaded class: cannot happen
        }
        ClassSchema sup = of(c.getSuperclass());
        s.complete = sup.complete;
        s.fields.addAll(sup.fields);
        s.definitions.addAll(sup.definitions);
        s.guiDefinitions.addAll(sup.guiDefinitions);
        s.byID.putAll(sup.byID);

        List own = new ArrayList();
        Field[] declared = c.getDeclaredFields();
        for (int i = 0; i < declared.length; i++) {
            Field f = declared[i];
            if (!Modifier.isStatic(f.getModifiers()))
                continue;
            boolean field = BiologicalField.class.isAssignableFrom(f.getType());
            boolean gui = BiologicalGUIComponentDefinition.class.isAssignableFrom(f.getType());
            if (!field && !gui)
                continue;
            Object value;
            try {
                f.setAccessible(true);
                value = f.get(null);
            } catch (Exception ex) {
                continue;
            }
            if (value == null) {
                s.complete = false;
            } else if (gui) {
                if (!s.guiDefinitions.contains(value))
                    s.guiDefinitions.add(value);
            } else {
                bind((BiologicalField) value, f.getName(), c);
                own.add(value);
            }
        }
        Collections.sort(own, BY_ORDER);
        for (int i = 0; i < own.size(); i++) {
            BiologicalField f = (BiologicalField) own.get(i);
            if (f instanceof BiologicalLinkDefinition) {
                if (!(f instanceof GlueLinkDefinition))
                    s.definitions.add(f);
            } else {
                BiologicalField old = (BiologicalField) s.byID.get(f.getFieldID());
                int at = old == null ? -1 : s.fields.indexOf(old);
                if (at >= 0)
                    s.fields.set(at, f);
                else
                    s.fields.add(f);
            }
            s.byID.put(f.getFieldID(), f);
        }
        for (int i = 0; i < s.fields.size() && s.identifier == null; i++)
            if (((BiologicalField) s.fields.get(i)).isIdentifier())
                s.identifier = (BiologicalField) s.fields.get(i);
        return s;
    }

    private static void bind(BiologicalField f, String javaName, Class declaring) {
        synchronized (f) {
            if (f.owner != null)
                return;
            f.owner = declaring;
            f.fieldID = javaName;
            if (f instanceof GlueLinkDefinition) {
                if (((GlueLinkDefinition) f).linkClass == null)
                    ((GlueLinkDefinition) f).linkClass = declaring;
            } else if (f instanceof BiologicalLinkDefinition) {
                BiologicalLinkDefinition d = (BiologicalLinkDefinition) f;
                if (d.parentClass == null)
                    d.parentClass = declaring;
            }
        }
    }

    /** The fields (not link definitions), superclass fields first, in declaration order. */
    BiologicalField[] getAllFields() {
        return (BiologicalField[]) fields.toArray(new BiologicalField[fields.size()]);
    }

    /** The field or link definition of that ID as this class knows it; null if none. */
    BiologicalField getField(String fieldID) {
        return (BiologicalField) byID.get(fieldID);
    }

    /** The first identifier field: the key of the class's data. */
    BiologicalField getIdentifierField() {
        return identifier;
    }

    /** The link definitions declared by the class and its superclasses. */
    BiologicalLinkDefinition[] getDefinitions() {
        return (BiologicalLinkDefinition[]) definitions.toArray(new BiologicalLinkDefinition[definitions.size()]);
    }

    /** The glue definitions a Glue link class declares. */
    GlueLinkDefinition[] getGlueDefinitions() {
        List glue = new ArrayList();
        for (java.util.Iterator it = byID.values().iterator(); it.hasNext();) {
            Object f = it.next();
            if (f instanceof GlueLinkDefinition)
                glue.add(f);
        }
        Collections.sort(glue, BY_ORDER);
        return (GlueLinkDefinition[]) glue.toArray(new GlueLinkDefinition[glue.size()]);
    }

    BiologicalGUIComponentDefinition[] getGUIDefinitions() {
        return (BiologicalGUIComponentDefinition[]) guiDefinitions.toArray(
            new BiologicalGUIComponentDefinition[guiDefinitions.size()]);
    }
}
