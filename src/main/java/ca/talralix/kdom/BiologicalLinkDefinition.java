package ca.talralix.kdom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableColumn;

/**
 * Declares that data of a parent class (the class whose static LINK_* constant holds the
 * definition) link to data of a target class through links of a link class. Classes are given by
 * name and resolved lazily through the brain class loader: a definition naming a class that does
 * not exist is left out of every class's linkable definitions.
 *
 * A definition is a BiologicalField, so it is named and bound like one
 * (getFieldID() is the Java field name, getFieldName() returns the same token) and a table cell
 * holding it resolves through BiologicalData.getProperty (the linked data).
 */
public class BiologicalLinkDefinition extends BiologicalField {

    /** Link rule (default): links are made by the link class's static connect or by a nervous system. */
    static final int RULE_FETCH = 0;
    /**
     * Link rule 2 (the only one the data classes use): links in this direction are never fetched;
     * they exist only where the other end, or the code that builds both ends, made them in memory.
     */
    static final int RULE_MEMORY_ONLY = 2;

    private final String linkClassName;
    private String targetClassName;
    private String parentClassName;
    private final String description;
    Class linkClass;
    private Class targetClass;
    Class parentClass;
    /** The definition this one is a variant (instance(c)) or path copy of; itself otherwise. */
    BiologicalLinkDefinition family;
    private final List restrictions = new ArrayList();
    private int targetToParentRule = RULE_FETCH;
    private int parentToTargetRule = RULE_FETCH;
    private final Map variants = new HashMap();

    BiologicalLinkDefinition(String linkClassName, String parentClassName, String targetClassName,
                             String description) {
        super(false, description, BiologicalLink.class, description, false);
        this.linkClassName = linkClassName;
        this.parentClassName = parentClassName;
        this.targetClassName = targetClassName;
        this.description = description == null ? "" : description;
        this.family = this;
    }

    public static BiologicalLinkDefinition createDefinition(String linkClassName, String targetClassName) {
        return new BiologicalLinkDefinition(linkClassName, null, targetClassName, "");
    }

    public static BiologicalLinkDefinition createDefinition(String linkClassName, String targetClassName,
                                                            String description) {
        return new BiologicalLinkDefinition(linkClassName, null, targetClassName, description);
    }

    /**
     * Every definition the brain knows that links data of class from to data of class to (in
     * either direction of the definition).
     */
    public static BiologicalLinkDefinition[] getDefinitions(Class from, Class to) {
        List result = new ArrayList();
        BiologicalLinkDefinition[] defs = BiologicalData.getDummyData(from).getLinkableDefinitions();
        for (int i = 0; i < defs.length; i++) {
            Class linked = defs[i].getLinkedClass(from);
            if (linked != null && (linked.isAssignableFrom(to) || to.isAssignableFrom(linked)))
                result.add(defs[i]);
        }
        return (BiologicalLinkDefinition[]) result.toArray(new BiologicalLinkDefinition[result.size()]);
    }

    public Class getLinkClass() {
        if (linkClass == null && linkClassName != null)
            linkClass = BiologicalBrain.findClass(linkClassName);
        return linkClass;
    }

    public Class getTargetClass() {
        if (targetClass == null)
            targetClass = BiologicalBrain.findClass(targetClassName);
        return targetClass;
    }

    public Class getParentClass() {
        if (parentClass == null && parentClassName != null)
            parentClass = BiologicalBrain.findClass(parentClassName);
        return parentClass;
    }

    /** True when the link, parent and target classes all exist. */
    boolean isResolvable() {
        return getLinkClass() != null && getTargetClass() != null && getParentClass() != null;
    }

    /**
     * The class at the other end as seen from anchor: the target for (a subclass of) the parent,
     * else the parent for (a subclass of) the target; null if anchor is at neither end.
     */
    public Class getLinkedClass(Class anchor) {
        Class p = getParentClass();
        Class t = getTargetClass();
        if (p != null && p.isAssignableFrom(anchor))
            return t;
        if (t != null && t.isAssignableFrom(anchor))
            return p;
        return null;
    }

    public String getDescription() {
        return description;
    }

    /** The field ID: a token usable as a key (e.g. in Properties files). */
    public String getFieldName() {
        return getFieldID() == null ? description : getFieldID();
    }

    /** True for this definition and every variant (instance(c)) of the same declaration. */
    public boolean equivalentTo(BiologicalLinkDefinition def) {
        return def != null && def.family == family;
    }

    /**
     * The variant of this definition whose end is the subclass c (the target end if c is a
     * target subclass, else the parent end); this definition if c is an end class already or at
     * neither end. Variants are shared, so one class gives one variant.
     */
    public BiologicalLinkDefinition instance(Class c) {
        Class t = getTargetClass();
        Class p = getParentClass();
        if (c == null || c == t || (c == p && (t == null || !t.isAssignableFrom(c))))
            return this;
        boolean target = t != null && t.isAssignableFrom(c);
        if (!target && (p == null || !p.isAssignableFrom(c)))
            return this;
        synchronized (family.variants) {
            String key = (target ? "T:" : "P:") + (target ? p : t) + ">" + c.getName();
            BiologicalLinkDefinition v = (BiologicalLinkDefinition) family.variants.get(key);
            if (v == null) {
                v = copy();
                if (target)
                    v.targetClass = c;
                else
                    v.parentClass = c;
                family.variants.put(key, v);
            }
            return v;
        }
    }

    /** A new member of this definition's family with the same ends, own restrictions and no variants. */
    BiologicalLinkDefinition copy() {
        BiologicalLinkDefinition v = new BiologicalLinkDefinition(linkClassName, parentClassName, targetClassName,
                                                                  description);
        v.fieldID = fieldID;
        v.owner = owner;
        v.family = family;
        v.linkClass = getLinkClass();
        v.targetClass = getTargetClass();
        v.parentClass = getParentClass();
        synchronized (restrictions) {
            v.restrictions.addAll(restrictions);
        }
        return v;
    }

    public void addLinkRestriction(BiologicalLinkRestriction restriction) {
        synchronized (restrictions) {
            restrictions.add(restriction);
        }
    }

    /**
     * The restrictions of this definition, and of the declaration it is a variant of.
     */
    public BiologicalLinkRestriction[] getLinkRestrictions() {
        List all = new ArrayList();
        if (family != this) {
            synchronized (family.restrictions) {
                all.addAll(family.restrictions);
            }
        }
        synchronized (restrictions) {
            for (int i = 0; i < restrictions.size(); i++)
                if (!all.contains(restrictions.get(i)))
                    all.add(restrictions.get(i));
        }
        return (BiologicalLinkRestriction[]) all.toArray(new BiologicalLinkRestriction[all.size()]);
    }

    public void setTargetToParentRule(int rule) {
        family.targetToParentRule = rule;
    }

    public void setParentToTargetRule(int rule) {
        family.parentToTargetRule = rule;
    }

    /** The rule of the direction in which a datum of class c asks for its links. */
    int getRule(Class c) {
        Class p = getParentClass();
        if (p != null && p.isAssignableFrom(c))
            return family.parentToTargetRule;
        return family.targetToParentRule;
    }

    /**
     * DEFAULT_SUMMARY plus the GUI definitions the link class declares as static constants.
     */
    public BiologicalGUIComponentDefinition[] getGUIComponentDefinitions() {
        List list = new ArrayList();
        list.add(BiologicalGUIComponentDefinition.DEFAULT_SUMMARY);
        Class lc = getLinkClass();
        if (lc != null) {
            BiologicalGUIComponentDefinition[] defs = ClassSchema.of(lc).getGUIDefinitions();
            for (int i = 0; i < defs.length; i++)
                if (!list.contains(defs[i]))
                    list.add(defs[i]);
        }
        return (BiologicalGUIComponentDefinition[]) list.toArray(new BiologicalGUIComponentDefinition[list.size()]);
    }

    /**
     * A table column showing, for every datum of a set of class anchorClass, the data linked by
     * this definition.
     */
    public TableColumn createColumn(Class anchorClass) {
        return new BiologicalSetColumn(this, anchorClass);
    }

    public boolean equals(Object o) {
        return this == o;
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }

    public String toString() {
        String t = targetClassName.substring(targetClassName.lastIndexOf('.') + 1);
        String p = getParentClass() == null ? "?" : getParentClass().getName();
        p = p.substring(p.lastIndexOf('.') + 1);
        return (getFieldID() == null ? "" : getFieldID() + " ") + p + " -> " + t
            + (description.length() == 0 ? "" : " (" + description + ")");
    }
}
