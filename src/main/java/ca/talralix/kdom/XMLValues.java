/*
 * Turns a map of property values into DOM elements and back again. value() picks an encoding from
 * the value's kind and records it in a "type" attribute: BLANK for the blank marker, DATA for a
 * data reference, an array class name for item lists, or a class name over text. read() dispatches
 * on that same attribute. parser() limits the text classes on both sides, so only values that can
 * be read back get written.
 */
package ca.talralix.kdom;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes and reads property values as XML for BiologicalData.exportXML/importXML: text values
 * (strings, booleans, numbers and dates with a valueOf(String) or a (String) constructor),
 * BLANK_ENTRY, data (by class and key) and arrays of these. Values of other types are not
 * written.
 */
final class XMLValues {

    private XMLValues() {
    }

    static void properties(Document doc, Element parent, Map values) {
        for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            // Entries with a null key are skipped, and values that cannot be written are dropped
            // without notice; a key that is not a String fails the cast.
            if (e.getKey() == null)
                continue;
            Element p = property(doc, (String) e.getKey(), e.getValue());
            if (p != null)
                parent.appendChild(p);
        }
    }

    /** A property element; null when the value cannot be written. */
    static Element property(Document doc, String id, Object value) {
        Element p = value(doc, "property", value);
        if (p != null)
            p.setAttribute("id", id);
        return p;
    }

    private static Element value(Document doc, String tag, Object value) {
        // A null value yields no element, so a null property is left out; inside an array it
        // becomes an empty item instead.
        if (value == null)
            return null;
        Element e = doc.createElement(tag);
        // The blank marker is matched by identity and checked before any other kind.
        if (value == BiologicalContainer.BLANK_ENTRY) {
            e.setAttribute("type", "BLANK");
        } else if (value instanceof BiologicalData) {
            e.setAttribute("type", "DATA");
            BiologicalData d = (BiologicalData) value;
            Element de = doc.createElement("data");
            de.setAttribute("class", d.getClass().getName());
            de.setAttribute("reference", "true");
            // The datum is written as a reference: its class plus one key property, named after
            // the class's identifier field, or "KEY" when the class declares none.
            BiologicalField id = ClassSchema.of(d.getClass()).getIdentifierField();
            Element k = property(doc, id == null ? "KEY" : id.getFieldID(), d.getIdentifier());
            // If the key itself cannot be written, the whole reference is dropped.
            if (k == null)
                return null;
            de.appendChild(k);
            e.appendChild(de);
        } else if (value instanceof Object[]) {
            // The array class name, such as "[Ljava.lang.String;", is what read() recognises by
            // its leading "[".
            e.setAttribute("type", value.getClass().getName());
            Object[] a = (Object[]) value;
            for (int i = 0; i < a.length; i++) {
                Element item = value(doc, "item", a[i]);
                // An empty item keeps the positions of later items; read() turns it back into null
                // because it has no type.
                if (item == null)
                    item = doc.createElement("item");
                e.appendChild(item);
            }
        } else if (parser(value.getClass()) != null) {
            e.setAttribute("type", value.getClass().getName());
            // toString must give text the parser accepts: Integer 42 is written with type
            // java.lang.Integer and text "42".
            e.appendChild(doc.createTextNode(value.toString()));
        } else {
            return null;
        }
        return e;
    }

    /** The property values of the element's "property" children, by ID. */
    static Map readProperties(Element parent) {
        // A LinkedHashMap keeps the document's order of properties.
        Map values = new LinkedHashMap();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n instanceof Element && "property".equals(((Element) n).getTagName())) {
                try {
                    values.put(((Element) n).getAttribute("id"), read((Element) n));
                } catch (Exception ex) {
                    // One unreadable property is logged and skipped, and the rest are still read.
                    BiologicalContainer.LOGGER.warning("Unreadable property " + ((Element) n).getAttribute("id") + ": " + ex);
                }
            }
        }
        return values;
    }

    private static Object read(Element e) throws Exception {
        String type = e.getAttribute("type");
        // getAttribute returns "" when the attribute is missing, so an untyped element reads as
        // null.
        if (type.length() == 0)
            return null;
        if ("BLANK".equals(type))
            return BiologicalContainer.BLANK_ENTRY;
        if ("DATA".equals(type))
            return BiologicalData.importXML(firstChild(e, "data"));
        if (type.startsWith("[")) {
            // The class is loaded through the brain's loader without being initialised.
            Class arrayClass = Class.forName(type, false, BiologicalBrain.getBrainClassLoader());
            NodeList children = e.getChildNodes();
            java.util.List items = new java.util.ArrayList();
            // Only element children count, so whitespace text nodes are ignored; nested arrays
            // recurse.
            for (int i = 0; i < children.getLength(); i++)
                if (children.item(i) instanceof Element)
                    items.add(read((Element) children.item(i)));
            Object a = Array.newInstance(arrayClass.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++)
                Array.set(a, i, items.get(i));
            return a;
        }
        Class c = Class.forName(type, false, BiologicalBrain.getBrainClassLoader());
        String text = e.getTextContent();
        Object p = parser(c);
        if (p instanceof Method)
            return ((Method) p).invoke(null, new Object[] {text});
        if (p instanceof Constructor)
            return ((Constructor) p).newInstance(new Object[] {text});
        throw new IllegalArgumentException("No way to read a " + type);
    }

    /**
     * A static valueOf(String) or a (String) constructor of c; null if none, or if c is not one of
     * the plain value types (text, booleans, numbers and dates), so that a file cannot name a class
     * whose String constructor has side effects, such as opening a file for writing.
     */
    private static Object parser(Class c) {
        // Classes outside this list get no parser, so they are neither written as text nor rebuilt
        // from text.
        if (!(c == String.class || c == Boolean.class || Number.class.isAssignableFrom(c)
              || java.util.Date.class.isAssignableFrom(c)))
            return null;
        if (c == String.class) {
            // String has no valueOf(String), so its String constructor is used.
            try {
                return c.getConstructor(new Class[] {String.class});
            } catch (NoSuchMethodException ex) {
                return null;
            }
        }
        try {
            Method m = c.getMethod("valueOf", new Class[] {String.class});
            // valueOf must be static and return c or a subtype, as Integer.valueOf(String) does.
            if (Modifier.isStatic(m.getModifiers()) && c.isAssignableFrom(m.getReturnType()))
                return m;
        } catch (NoSuchMethodException ex) {
            // try a constructor
        }
        try {
            // Classes without a fitting valueOf, such as BigDecimal or java.util.Date, fall back
            // to their String constructor.
            return c.getConstructor(new Class[] {String.class});
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }

    /**
     * Returns the first direct element child with that tag, or null; nested elements further down
     * are not searched.
     */
    static Element firstChild(Element parent, String tag) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
            if (children.item(i) instanceof Element && tag.equals(((Element) children.item(i)).getTagName()))
                return (Element) children.item(i);
        return null;
    }
}
