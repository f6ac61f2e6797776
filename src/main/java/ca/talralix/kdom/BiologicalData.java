package ca.talralix.kdom;

import java.awt.Component;
import java.awt.Font;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A biological record. Each data class declares its fields and link definitions as static
 * constants; data are canonical per (class, key): engage() registers a datum as the one of its
 * key, instance(class, key) finds or creates it. Properties and links are fetched lazily through
 * the nervous system (transport) serving the class.
 */
public abstract class BiologicalData extends BiologicalContainer {

    /** Engaged data: Class -> (Key -> datum). */
    private static final Map REGISTRY = new HashMap();
    private static final Map DUMMIES = new HashMap();
    private static final Set BRANCHES = new HashSet();
    /** Class -> list of export format classes. */
    private static final Map EXPORT_FORMATS = new HashMap();

    /** The registry key this datum is engaged under; null when not engaged. */
    private Key engagedKey;
    /** The key given to the constructor (the identity of data of classes without identifier field). */
    private Object key;
    /** Link definition family -> links (stored at both ends). */
    private Map interactions = new HashMap();
    /** The definitions whose links are all known. */
    private Set completed = new HashSet();
    /** Held while this datum makes links, so two threads do not fetch the same links twice. */
    private Object linking = new Object();

    /** An unregistered datum (a dummy for class-level questions, or data not committed to the brain). */
    public BiologicalData() {
        super();
    }

    /**
     * A datum of that key (stored in the class's identifier field), engaged at once.
     *
     * @throws BiologicalDuplicateException a datum of this class and key is engaged already
     */
    public BiologicalData(Object key) throws BiologicalDuplicateException {
        super();
        this.key = key;
        BiologicalField id = ClassSchema.of(getClass()).getIdentifierField();
        if (id != null)
            setInitializationProperty(id, key);
        engage();
    }

    // ------------------------------------------------------------------ class level

    /**
     * The engaged datum of class c and key, created (through the class's (Object) constructor)
     * when there is none yet.
     */
    public static BiologicalData instance(Class c, Object key) {
        BiologicalData d = lookup(c, key);
        if (d != null)
            return d;
        ClassSchema.of(c);
        try {
            Constructor ctor = c.getConstructor(new Class[] {Object.class});
            return (BiologicalData) ctor.newInstance(new Object[] {key});
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof BiologicalDuplicateException) {
                d = lookup(c, key);
                if (d != null)
                    return d;
            }
            throw new IllegalBiologicalRequestException(1, ex.getCause());
        } catch (Exception ex) {
            throw new IllegalBiologicalRequestException(1, ex);
        }
    }

    static BiologicalData lookup(Class c, Object key) {
        synchronized (REGISTRY) {
            Map m = (Map) REGISTRY.get(c);
            return m == null ? null : (BiologicalData) m.get(new Key(key));
        }
    }

    /**
     * The unregistered datum of class c that answers class-level questions (identity, actions,
     * linkable definitions ...); one per class.
     */
    public static BiologicalData getDummyData(Class c) {
        synchronized (DUMMIES) {
            BiologicalData d = (BiologicalData) DUMMIES.get(c);
            if (d != null)
                return d;
        }
        BiologicalData d;
        try {
            Constructor ctor = c.getDeclaredConstructor(new Class[0]);
            ctor.setAccessible(true);
            d = (BiologicalData) ctor.newInstance(new Object[0]);
        } catch (InvocationTargetException ex) {
            throw new IllegalBiologicalRequestException(1, ex.getCause());
        } catch (Exception ex) {
            throw new IllegalBiologicalRequestException(1, ex);
        }
        synchronized (DUMMIES) {
            if (!DUMMIES.containsKey(c))
                DUMMIES.put(c, d);
            return (BiologicalData) DUMMIES.get(c);
        }
    }

    /** The name of the kind of data of class c (e.g. "SAGE Tag"). */
    public static String identity(Class c) {
        return getDummyData(c).identity();
    }

    /** Marks c as a branch of the class tree: a grouping whose data are those of its subclasses. */
    public static void registerDataAsBranch(Class c) {
        synchronized (BRANCHES) {
            BRANCHES.add(c);
        }
    }

    /** False for a class registered as a branch (the class is initialised first). */
    public static boolean isLeaf(Class c) {
        ClassSchema.of(c);
        synchronized (BRANCHES) {
            return !BRANCHES.contains(c);
        }
    }

    /** The engaged data of class c and its subclasses (a copy). */
    public static Collection getAll(Class c) {
        List all = new ArrayList();
        synchronized (REGISTRY) {
            for (Iterator it = REGISTRY.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (c.isAssignableFrom((Class) e.getKey()))
                    all.addAll(((Map) e.getValue()).values());
            }
        }
        return all;
    }

    public static void addExportFormat(Class dataClass, Class exportFormatClass) {
        synchronized (EXPORT_FORMATS) {
            List l = (List) EXPORT_FORMATS.get(dataClass);
            if (l == null) {
                l = new ArrayList();
                EXPORT_FORMATS.put(dataClass, l);
            }
            if (!l.contains(exportFormatClass))
                l.add(exportFormatClass);
        }
    }

    /**
     * Gives a component the standard look of KDOM components: the DEFAULT_FONT, and transparent so
     * the renderer's (selection) background shows through.
     */
    public static void transformComponentToStandard(JComponent component) {
        Object font = GlobalProperties.get("DEFAULT_FONT");
        if (font instanceof Font)
            component.setFont((Font) font);
        component.setOpaque(false);
    }

    // ------------------------------------------------------------------ class info of a datum

    public abstract BiologicalConcept[] getConcepts();

    public abstract BiologicalDomain[] getDomains();

    public abstract BiologicalAction[] getActions();

    /** True when one of the data's domains is active. */
    public boolean isDomainActivated() {
        BiologicalDomain[] d = getDomains();
        for (int i = 0; d != null && i < d.length; i++)
            if (d[i] != null && d[i].isActive())
                return true;
        return false;
    }

    public boolean isLeaf() {
        return isLeaf(getClass());
    }

    /**
     * The definitions a datum of this class can follow: those its class and superclasses declare,
     * then those of other classes (glue definitions included) that reach this class from either
     * end. Definitions naming a missing class are left out. The order is stable.
     */
    public BiologicalLinkDefinition[] getLinkableDefinitions() {
        Class c = getClass();
        List result = new ArrayList();
        BiologicalLinkDefinition[] own = ClassSchema.of(c).getDefinitions();
        for (int i = 0; i < own.length; i++)
            if (own[i].isResolvable())
                result.add(own[i]);
        BiologicalLinkDefinition[] known = BiologicalBrain.getKnownDefinitions();
        for (int i = 0; i < known.length; i++)
            if (!result.contains(known[i]) && known[i].isResolvable() && known[i].getLinkedClass(c) != null)
                result.add(known[i]);
        return (BiologicalLinkDefinition[]) result.toArray(new BiologicalLinkDefinition[result.size()]);
    }

    /** The fields of this data's class (superclass fields first). */
    public BiologicalField[] getAllFields() {
        return ClassSchema.of(getClass()).getAllFields();
    }

    /** The field of that ID as this data's class declares it (its own variant if it has one); null if none. */
    public BiologicalField getFieldDefinition(String fieldID) {
        return ClassSchema.of(getClass()).getField(fieldID);
    }

    /** Same as getFieldDefinition (used where a field is looked up by name, e.g. URL templates). */
    public BiologicalField findField(String fieldID) {
        return getFieldDefinition(fieldID);
    }

    // ------------------------------------------------------------------ properties and identity

    /**
     * The value of the field; for a link definition, the list of data it links this datum to.
     */
    public Object getProperty(BiologicalField field) {
        if (field instanceof BiologicalLinkDefinition)
            return getInteractionDataList((BiologicalLinkDefinition) field);
        return super.getProperty(field);
    }

    /**
     * Sets a property and returns the old value; setting the value already held does nothing.
     * The key (first identifier field) of an engaged datum never changes: that throws
     * UnsupportedOperationException (callers disengage, set, engage again).
     * The boolean is "overwrite"; the framework itself enforces only the
     * key rule, whatever its value (the data classes' loaders replace other identifier values
     * such as a library's default "singletons masked" with the two-argument form), and passes it
     * on to the data classes that override this method (GSCLibrary, LibraryComparison). The
     * two-argument form is overwrite = false.
     */
    public Object setProperty(BiologicalField field, Object value, boolean overwrite) {
        field = field.instance(getClass());
        Object old = stored(field);
        if (same(old, value))
            return old;
        if (field.isIdentifier()) {
            synchronized (REGISTRY) {
                if (engagedKey != null && field == ClassSchema.of(getClass()).getIdentifierField())
                    throw new UnsupportedOperationException("The key of an engaged " + identity()
                                                            + " cannot change (disengage it first)");
            }
        }
        return store(field, value);
    }

    /** The key of the datum: its identifier field's value, else the key it was created with. */
    public Object getIdentifier() {
        Object id = super.getIdentifier();
        return id == null ? key : id;
    }

    /**
     * Registers this datum as the one of its class and key.
     *
     * @throws BiologicalDuplicateException another datum holds the key
     */
    public void engage() throws BiologicalDuplicateException {
        Key k = new Key(getIdentifier());
        synchronized (REGISTRY) {
            Map m = (Map) REGISTRY.get(getClass());
            if (m == null) {
                m = new HashMap();
                REGISTRY.put(getClass(), m);
            }
            Object other = m.get(k);
            if (other != null && other != this)
                throw new BiologicalDuplicateException(identity() + " " + getIdentifier() + " exists already");
            if (engagedKey != null && m.get(engagedKey) == this)
                m.remove(engagedKey);
            m.put(k, this);
            engagedKey = k;
        }
    }

    /** Removes this datum from the registry (its key may then change). */
    public void disengage() {
        synchronized (REGISTRY) {
            Map m = (Map) REGISTRY.get(getClass());
            if (engagedKey != null && m != null && m.get(engagedKey) == this)
                m.remove(engagedKey);
            engagedKey = null;
        }
    }

    /** A copy with the same properties, not engaged and without links. */
    public Object clone() {
        try {
            BiologicalData d = (BiologicalData) super.clone();
            d.engagedKey = null;
            d.interactions = new HashMap();
            d.completed = new HashSet();
            d.linking = new Object();
            return d;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }

    /** True for data of the same class holding equal values. */
    public boolean isEqualTo(Object o) {
        if (o == null || o.getClass() != getClass())
            return false;
        Map a = getStoredProperties();
        Map b = ((BiologicalData) o).getStoredProperties();
        if (!a.keySet().equals(b.keySet()))
            return false;
        for (Iterator it = a.keySet().iterator(); it.hasNext();) {
            Object k = it.next();
            if (!same(a.get(k), b.get(k)))
                return false;
        }
        return true;
    }

    public String toString() {
        Object id = getIdentifier();
        return id == null ? identity() : id.toString();
    }

    static boolean same(Object a, Object b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (a.getClass().isArray() && b.getClass().isArray() && a instanceof Object[] && b instanceof Object[])
            return Arrays.deepEquals((Object[]) a, (Object[]) b);
        return a.equals(b);
    }

    // ------------------------------------------------------------------ links

    public void link(BiologicalLinkDefinition def) {
        link(def, false);
    }

    /**
     * Makes the links of def for this datum, once: nothing if they are complete already; for link
     * rule 2 in this direction nothing is fetched; else the link class's static
     * connect(def, datum) is called (from the parent end only, as it computes the target from the
     * parent), or the nervous systems are asked (createConnection) - first the one serving this
     * datum's class, then the one serving the class at the other end.
     * Then the definition is marked complete. A transport failure is thrown as
     * IllegalBiologicalRequestException and leaves the definition incomplete.
     *
     * Specific = only the very definition given counts as complete, not
     * one equivalent to it (a variant for another subclass).
     */
    public void link(BiologicalLinkDefinition def, boolean specific) {
        synchronized (linking) {
            makeLinks(def, specific);
        }
    }

    private void makeLinks(BiologicalLinkDefinition def, boolean specific) {
        if (isInteractionInitialized(def, specific))
            return;
        if (getSpecialCaseRules(def) != BiologicalLinkDefinition.RULE_MEMORY_ONLY) {
            Class p = def.getParentClass();
            Method connect = (p != null && p.isInstance(this)) ? findConnect(def.getLinkClass()) : null;
            if (connect != null) {
                try {
                    connect.invoke(null, new Object[] {def, this});
                } catch (InvocationTargetException ex) {
                    // "unsupported" and "that link exists already" leave nothing more to make
                    if (!(ex.getCause() instanceof UnsupportedNervousSystemOperationException)
                        && !(ex.getCause() instanceof BiologicalDuplicateException))
                        throw new IllegalBiologicalRequestException(3, ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new IllegalBiologicalRequestException(3, ex);
                }
            } else {
                BiologicalNervousSystem mine = BiologicalBrain.getNervousSystem(getClass());
                Class other = def.getLinkedClass(getClass());
                BiologicalNervousSystem theirs = other == null ? null : BiologicalBrain.getNervousSystem(other);
                if (!connect(mine, def) && theirs != mine)
                    connect(theirs, def);
            }
        }
        markLinkAsComplete(def);
    }

    private boolean connect(BiologicalNervousSystem ns, BiologicalLinkDefinition def) {
        if (ns == null)
            return false;
        try {
            return ns.createConnection(this, def);
        } catch (UnsupportedNervousSystemOperationException ex) {
            return false;
        } catch (Exception ex) {
            throw new IllegalBiologicalRequestException(3, ex);
        }
    }

    private static Method findConnect(Class linkClass) {
        if (linkClass == null)
            return null;
        try {
            Method m = linkClass.getMethod("connect", new Class[] {BiologicalLinkDefinition.class, BiologicalData.class});
            return Modifier.isStatic(m.getModifiers()) ? m : null;
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }

    /** The link rule of this datum's direction of def (see BiologicalLinkDefinition); data may override. */
    public int getSpecialCaseRules(BiologicalLinkDefinition def) {
        return def.getRule(getClass());
    }

    public synchronized void markLinkAsComplete(BiologicalLinkDefinition def) {
        completed.add(def);
    }

    public boolean isInteractionInitialized(BiologicalLinkDefinition def) {
        return isInteractionInitialized(def, false);
    }

    public synchronized boolean isInteractionInitialized(BiologicalLinkDefinition def, boolean specific) {
        if (specific)
            return completed.contains(def);
        for (Iterator it = completed.iterator(); it.hasNext();)
            if (((BiologicalLinkDefinition) it.next()).equivalentTo(def))
                return true;
        return false;
    }

    /** The links of def (BiologicalLink elements), made first if need be. */
    public Iterator getInteractions(BiologicalLinkDefinition def) {
        return getInteractions(def, true);
    }

    /** The links of def; with makeLinks false only those already in memory. */
    public Iterator getInteractions(BiologicalLinkDefinition def, boolean makeLinks) {
        return links(def, makeLinks).iterator();
    }

    private List links(BiologicalLinkDefinition def, boolean makeLinks) {
        if (makeLinks)
            link(def);
        Class want = def.getLinkedClass(getClass());
        List result = new ArrayList();
        synchronized (this) {
            List l = (List) interactions.get(def.family);
            if (l == null)
                return result;
            for (int i = 0; i < l.size(); i++) {
                BiologicalLink link = (BiologicalLink) l.get(i);
                if (want == null || want.isInstance(link.getData(this)))
                    result.add(link);
            }
        }
        return result;
    }

    public Iterator getInteractionData(BiologicalLinkDefinition def) {
        return getInteractionData(def, null);
    }

    /**
     * The data linked through def (each once), after the definition's restrictions and the given
     * ones.
     */
    public Iterator getInteractionData(BiologicalLinkDefinition def, BiologicalLinkRestriction[] restrictions) {
        return data(def, restrictions).iterator();
    }

    private List data(BiologicalLinkDefinition def, BiologicalLinkRestriction[] restrictions) {
        List links = restricted(def, restrictions);
        Set result = new LinkedHashSet();
        for (int i = 0; i < links.size(); i++)
            result.add(((BiologicalLink) links.get(i)).getData(this));
        return new ArrayList(result);
    }

    List restricted(BiologicalLinkDefinition def, BiologicalLinkRestriction[] restrictions) {
        List links = links(def, true);
        BiologicalLinkRestriction[] own = def.getLinkRestrictions();
        if (restrictions != null && restrictions.length > 0) {
            BiologicalLinkRestriction[] all = new BiologicalLinkRestriction[own.length + restrictions.length];
            System.arraycopy(own, 0, all, 0, own.length);
            System.arraycopy(restrictions, 0, all, own.length, restrictions.length);
            own = all;
        }
        return own.length == 0 ? links : BiologicalLinkRestriction.apply(links, own, this);
    }

    public Collection getInteractionDataList(BiologicalLinkDefinition def) {
        return data(def, null);
    }

    /** The data reached by following every definition of the path in turn (each once). */
    public Collection getInteractionDataList(BiologicalPath path) {
        Collection frontier = new LinkedHashSet();
        frontier.add(this);
        BiologicalLinkDefinition[] defs = path.getPath();
        for (int i = 0; i < defs.length; i++) {
            Collection next = new LinkedHashSet();
            for (Iterator it = frontier.iterator(); it.hasNext();)
                next.addAll(((BiologicalData) it.next()).data(defs[i], null));
            frontier = next;
        }
        return new ArrayList(frontier);
    }

    /** The number of links of def (after its restrictions). */
    public int getInteractionCount(BiologicalLinkDefinition def) {
        return restricted(def, null).size();
    }

    /** Every link in memory between this datum and other. */
    public synchronized BiologicalLink[] getInteractionsTo(BiologicalData other) {
        List result = new ArrayList();
        for (Iterator it = interactions.values().iterator(); it.hasNext();) {
            List l = (List) it.next();
            for (int i = 0; i < l.size(); i++) {
                BiologicalLink link = (BiologicalLink) l.get(i);
                if (link.getData(this) == other && !result.contains(link))
                    result.add(link);
            }
        }
        return (BiologicalLink[]) result.toArray(new BiologicalLink[result.size()]);
    }

    /** Stores a new link at this end. */
    synchronized void addInteraction(BiologicalLink link) {
        BiologicalLinkDefinition family = link.getLinkDefinition().family;
        List l = (List) interactions.get(family);
        if (l == null) {
            l = new ArrayList();
            interactions.put(family, l);
        }
        l.add(link);
    }

    /** The link of def's family at this end leading to other and equal to candidate's identifier values. */
    synchronized BiologicalLink findInteraction(BiologicalLinkDefinition def, BiologicalData other, Map identifiers) {
        List l = (List) interactions.get(def.family);
        for (int i = 0; l != null && i < l.size(); i++) {
            BiologicalLink link = (BiologicalLink) l.get(i);
            if (link.getData(this) == other && link.hasIdentifiers(identifiers))
                return link;
        }
        return null;
    }

    // ------------------------------------------------------------------ GUI

    /** A new component showing the field's value. */
    public Component getPropertyComponent(BiologicalField field, BiologicalGUIComponentDefinition name) {
        return getPropertyDefaultComponent(field);
    }

    /** A component showing the field's value, for renderers (may be shared between calls). */
    public Component getPropertyRenderingComponent(BiologicalField field, BiologicalGUIComponentDefinition name) {
        return getPropertyDefaultComponent(field);
    }

    /** A JLabel with the field's value as text (empty for none). */
    public Component getPropertyDefaultComponent(BiologicalField field) {
        Object v = getProperty(field);
        JLabel label = new JLabel(v == null ? "" : v.toString());
        transformComponentToStandard(label);
        return label;
    }

    // ------------------------------------------------------------------ export

    /** The names of the export formats of this class and its superclasses; null if there are none. */
    public String[] getExportFormatNames() {
        List classes = exportFormatClasses();
        if (classes.isEmpty())
            return null;
        String[] names = new String[classes.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = ExportFormat.staticString((Class) classes.get(i), "FORMAT_NAME");
        return names;
    }

    /** A new instance of the export format of that name; null if the class has none of that name. */
    public ExportFormat createExportFormat(String formatName) {
        List classes = exportFormatClasses();
        for (int i = 0; i < classes.size(); i++) {
            Class c = (Class) classes.get(i);
            if (formatName.equals(ExportFormat.staticString(c, "FORMAT_NAME"))) {
                try {
                    Constructor ctor = c.getDeclaredConstructor(new Class[0]);
                    ctor.setAccessible(true);
                    return (ExportFormat) ctor.newInstance(new Object[0]);
                } catch (Exception ex) {
                    throw new IllegalBiologicalRequestException(6, ex);
                }
            }
        }
        return null;
    }

    private List exportFormatClasses() {
        ClassSchema.of(getClass());
        List result = new ArrayList();
        synchronized (EXPORT_FORMATS) {
            for (Class k = getClass(); k != null; k = k.getSuperclass()) {
                List l = (List) EXPORT_FORMATS.get(k);
                if (l != null)
                    for (int i = 0; i < l.size(); i++)
                        if (!result.contains(l.get(i)))
                            result.add(l.get(i));
            }
        }
        return result;
    }

    /**
     * This datum as XML: its class, its stored properties and, for each definition of
     * linksToInclude that applies, the links in memory (with the data at their other ends, written
     * the same way, each link once). Data met twice are written the second time by class and key
     * only. Read back
     * by importXML (BiologicalDataSet(Element)).
     */
    public Element exportXML(Document doc, BiologicalLinkDefinition[] linksToInclude) {
        return exportXML(doc, linksToInclude, new IdentityHashMap());
    }

    private Element exportXML(Document doc, BiologicalLinkDefinition[] links, Map written) {
        Element e = doc.createElement("data");
        e.setAttribute("class", getClass().getName());
        boolean again = written.containsKey(this);
        written.put(this, this);
        if (again) {
            e.setAttribute("reference", "true");
            BiologicalField id = ClassSchema.of(getClass()).getIdentifierField();
            Object v = getIdentifier();
            if (v != null)
                e.appendChild(XMLValues.property(doc, id == null ? "KEY" : id.getFieldID(), v));
            return e;
        }
        if (key != null && ClassSchema.of(getClass()).getIdentifierField() == null)
            e.appendChild(XMLValues.property(doc, "KEY", key));
        XMLValues.properties(doc, e, getStoredProperties());
        for (int i = 0; links != null && i < links.length; i++) {
            if (links[i].getLinkedClass(getClass()) == null)
                continue;
            List l = links(links[i], false);
            for (int j = 0; j < l.size(); j++) {
                BiologicalLink link = (BiologicalLink) l.get(j);
                if (written.containsKey(link))
                    continue; // written at its other end
                written.put(link, link);
                BiologicalLinkDefinition def = link.getLinkDefinition();
                Element le = doc.createElement("link");
                le.setAttribute("class", link.getClass().getName());
                le.setAttribute("definition", def.getFieldID());
                le.setAttribute("owner", def.getOwnerClass().getName());
                if (def.getTargetClass() != links[i].family.getTargetClass())
                    le.setAttribute("target", def.getTargetClass().getName());
                if (def.getParentClass() != links[i].family.getParentClass())
                    le.setAttribute("parent", def.getParentClass().getName());
                le.setAttribute("initiator", String.valueOf(link.getInitiatorRaw() == this));
                XMLValues.properties(doc, le, link.getStoredProperties());
                le.appendChild(link.getData(this).exportXML(doc, links, written));
                e.appendChild(le);
            }
            if (isInteractionInitialized(links[i])) {
                Element c = doc.createElement("complete");
                c.setAttribute("definition", links[i].getFieldID());
                c.setAttribute("owner", links[i].getOwnerClass().getName());
                e.appendChild(c);
            }
        }
        return e;
    }

    /**
     * Rebuilds a datum written by exportXML: the engaged datum of its key if there is one (only
     * the values it lacks are set), else a new one, engaged when it has a key; then its links.
     */
    static BiologicalData importXML(Element e) {
        Class c = BiologicalBrain.getKDOMClass(e.getAttribute("class"));
        ClassSchema schema = ClassSchema.of(c);
        Map values = XMLValues.readProperties(e);
        BiologicalField idField = schema.getIdentifierField();
        Object key = idField == null ? values.get("KEY") : values.get(idField.getFieldID());
        BiologicalData d = null;
        boolean fresh = true;
        if (key != null && key != BLANK_ENTRY) {
            d = lookup(c, key);
            fresh = d == null;
            if (fresh)
                d = instance(c, key);
        } else {
            d = (BiologicalData) getDummyData(c).clone();
        }
        if ("true".equals(e.getAttribute("reference")))
            return d;
        for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
            Map.Entry p = (Map.Entry) it.next();
            BiologicalField f = schema.getField((String) p.getKey());
            if (f != null && !(f instanceof BiologicalLinkDefinition) && (fresh || !d.hasProperty(f)))
                d.setInitializationProperty(f, p.getValue());
        }
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (!(n instanceof Element))
                continue;
            Element le = (Element) n;
            BiologicalLinkDefinition def = definition(le);
            if (def == null)
                continue;
            if ("complete".equals(le.getTagName())) {
                d.markLinkAsComplete(def);
            } else if ("link".equals(le.getTagName())) {
                Element other = XMLValues.firstChild(le, "data");
                if (other == null)
                    continue;
                if (le.hasAttribute("target"))
                    def = def.instance(BiologicalBrain.getKDOMClass(le.getAttribute("target")));
                if (le.hasAttribute("parent"))
                    def = def.instance(BiologicalBrain.getKDOMClass(le.getAttribute("parent")));
                BiologicalData o = importXML(other);
                Map lv = XMLValues.readProperties(le);
                Class lc = BiologicalBrain.getKDOMClass(le.getAttribute("class"));
                ClassSchema ls = ClassSchema.of(lc);
                List pv = new ArrayList();
                for (Iterator it = lv.entrySet().iterator(); it.hasNext();) {
                    Map.Entry p = (Map.Entry) it.next();
                    BiologicalField f = ls.getField((String) p.getKey());
                    if (f != null)
                        pv.add(BiologicalPropertyValue.instance(f, p.getValue()));
                }
                BiologicalPropertyValue[] req = (BiologicalPropertyValue[]) pv.toArray(new BiologicalPropertyValue[pv.size()]);
                boolean initiator = !"false".equals(le.getAttribute("initiator"));
                BiologicalLink.instance(lc, def, initiator ? d : o, initiator ? o : d, req);
            }
        }
        return d;
    }

    private static BiologicalLinkDefinition definition(Element e) {
        if (!e.hasAttribute("owner"))
            return null;
        BiologicalField f = ClassSchema.of(BiologicalBrain.getKDOMClass(e.getAttribute("owner")))
            .getField(e.getAttribute("definition"));
        return f instanceof BiologicalLinkDefinition ? (BiologicalLinkDefinition) f : null;
    }

    // ------------------------------------------------------------------ nested types

    /** A registry key: values compared by content (arrays too). */
    private static final class Key {
        private final Object value;

        Key(Object value) {
            this.value = value;
        }

        public boolean equals(Object o) {
            return o instanceof Key && same(value, ((Key) o).value);
        }

        public int hashCode() {
            if (value instanceof Object[])
                return Arrays.deepHashCode((Object[]) value);
            return value == null ? 0 : value.hashCode();
        }
    }

    /**
     * A way of writing data of a class to a file. Concrete formats declare public static
     * FORMAT_NAME and FILE_EXTENSION and are registered with addExportFormat. Table formats:
     * extractInformation(data), exportHeaders, exportTable; row formats: exportHeaders, then
     * exportRow per datum.
     */
    public abstract static class ExportFormat {

        public abstract boolean isRowBased();

        public abstract void exportTable(OutputStream out) throws IOException;

        public abstract void exportRow(OutputStream out, BiologicalData data) throws IOException;

        public abstract void exportHeaders(OutputStream out) throws IOException;

        public abstract void extractInformation(BiologicalData data);

        /** The separator of the values of a row. */
        public String getDeliminator() {
            return "\t";
        }

        public String getFormatName() {
            return staticString(getClass(), "FORMAT_NAME");
        }

        public String getFileExtension() {
            return staticString(getClass(), "FILE_EXTENSION");
        }

        static String staticString(Class c, String name) {
            try {
                return (String) c.getField(name).get(null);
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * A data class in the class tree of the registered data classes.
     */
    public static class ClassNode {

        private static final Map NODES = new HashMap();

        private final Class dataClass;

        private ClassNode(Class dataClass) {
            this.dataClass = dataClass;
        }

        public static ClassNode instance(Class c) {
            synchronized (NODES) {
                ClassNode n = (ClassNode) NODES.get(c);
                if (n == null) {
                    n = new ClassNode(c);
                    NODES.put(c, n);
                }
                return n;
            }
        }

        /**
         * Every registered data class below this one (Class elements), the class itself excluded.
         * A branch stands for its subclasses, so a branch below this class is replaced by them.
         */
        public Collection getAllChildren() {
            List result = new ArrayList();
            Class[] known = BiologicalBrain.getKnownDataClasses();
            for (int i = 0; i < known.length; i++)
                if (known[i] != dataClass && dataClass.isAssignableFrom(known[i]) && isLeaf(known[i]))
                    result.add(known[i]);
            return result;
        }
    }
}
