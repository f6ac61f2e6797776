package ca.talralix.kdom;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JLabel;

/**
 * A link between two data, made through a link definition; it may carry properties (the fields
 * its class declares). Building one stores it at both ends. The requestor may be either end of
 * the definition: getInitiator/getTarget give the ends as built.
 */
public abstract class BiologicalLink extends BiologicalContainer {

    /** Guards "is there an equal link? no: store this one" across threads. */
    private static final Object LINKING = new Object();
    private static final Map DUMMIES = new HashMap();

    private final BiologicalLinkDefinition definition;
    private final BiologicalData initiator;
    private final BiologicalData target;

    public BiologicalLink(BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target)
        throws BiologicalDuplicateException {
        this(def, requestor, target, null, false);
    }

    public BiologicalLink(BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target,
                          BiologicalPropertyValue[] required) throws BiologicalDuplicateException {
        this(def, requestor, target, required, false);
    }

    /**
     * @param required       values of the link's fields (those set required must be given)
     * @param suppressChecks the caller vouches for the link (bulk query results): the required
     *                       values and the duplicate check are not checked
     * @throws BiologicalDuplicateException an equal link (same definition family, same ends, equal
     *                                      identifier field values) exists already
     */
    public BiologicalLink(BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target,
                          BiologicalPropertyValue[] required, boolean suppressChecks)
        throws BiologicalDuplicateException {
        super();
        this.definition = def;
        this.initiator = requestor;
        this.target = target;
        if (requestor == null && target == null)
            return; // a dummy (class-level questions): not stored anywhere
        for (int i = 0; required != null && i < required.length; i++)
            setInitializationProperty(required[i].getField(), required[i].getValue());
        synchronized (LINKING) {
            if (!suppressChecks) {
                BiologicalField[] fields = ClassSchema.of(getClass()).getAllFields();
                for (int i = 0; i < fields.length; i++)
                    if (fields[i].isRequired() && !hasProperty(fields[i]))
                        throw new IllegalArgumentException(getClass().getName() + " needs a value of "
                                                           + fields[i].getFieldID());
                if (requestor.findInteraction(def, target, identifiers()) != null)
                    throw new BiologicalDuplicateException("The link " + this + " exists already");
            }
            requestor.addInteraction(this);
            if (target != requestor)
                target.addInteraction(this);
        }
    }

    /** The link of def between a and b, made (by def's link class) if there is none. */
    public static BiologicalLink instance(BiologicalLinkDefinition def, BiologicalData a, BiologicalData b) {
        return instance(def.getLinkClass(), def, a, b, null);
    }

    /**
     * The link of def between a and b with the identifier values among values, made with all the
     * values if there is none.
     */
    public static BiologicalLink instance(BiologicalLinkDefinition def, BiologicalData a, BiologicalData b,
                                          BiologicalPropertyValue[] values) {
        return instance(def.getLinkClass(), def, a, b, values);
    }

    /** As instance(def, a, b), the link being made of class linkClass. */
    public static BiologicalLink instance(Class linkClass, BiologicalLinkDefinition def, BiologicalData a,
                                          BiologicalData b) {
        return instance(linkClass, def, a, b, null);
    }

    static BiologicalLink instance(Class linkClass, BiologicalLinkDefinition def, BiologicalData a, BiologicalData b,
                                   BiologicalPropertyValue[] values) {
        Map ids = new HashMap();
        for (int i = 0; values != null && i < values.length; i++) {
            BiologicalField f = values[i].getField().instance(linkClass);
            if (f.isIdentifier())
                ids.put(f.getFieldID(), values[i].getValue());
        }
        BiologicalLink link = a.findInteraction(def, b, ids);
        if (link != null)
            return link;
        try {
            Constructor ctor = linkClass.getConstructor(new Class[] {BiologicalLinkDefinition.class,
                BiologicalData.class, BiologicalData.class, BiologicalPropertyValue[].class});
            return (BiologicalLink) ctor.newInstance(new Object[] {def, a, b,
                values == null ? new BiologicalPropertyValue[0] : values});
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof BiologicalDuplicateException) {
                link = a.findInteraction(def, b, ids);
                if (link != null)
                    return link;
            }
            throw new IllegalBiologicalRequestException(5, ex.getCause());
        } catch (Exception ex) {
            throw new IllegalBiologicalRequestException(5, ex);
        }
    }

    /** A link of class linkClass bound to no data, for class-level questions (identity ...). */
    public static BiologicalLink getDummyData(Class linkClass) {
        synchronized (DUMMIES) {
            BiologicalLink d = (BiologicalLink) DUMMIES.get(linkClass);
            if (d != null)
                return d;
            try {
                Constructor ctor = linkClass.getConstructor(new Class[] {BiologicalLinkDefinition.class,
                    BiologicalData.class, BiologicalData.class});
                d = (BiologicalLink) ctor.newInstance(new Object[] {null, null, null});
            } catch (InvocationTargetException ex) {
                throw new IllegalBiologicalRequestException(1, ex.getCause());
            } catch (Exception ex) {
                throw new IllegalBiologicalRequestException(1, ex);
            }
            DUMMIES.put(linkClass, d);
            return d;
        }
    }

    /** The values of this link's identifier fields, by ID. */
    Map identifiers() {
        Map ids = new HashMap();
        BiologicalField[] fields = ClassSchema.of(getClass()).getAllFields();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isIdentifier() && hasProperty(fields[i]))
                ids.put(fields[i].getFieldID(), stored(fields[i]));
        return ids;
    }

    /** True when this link holds the given identifier values. */
    boolean hasIdentifiers(Map ids) {
        for (Iterator it = ids.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (!BiologicalData.same(e.getValue(), stored((String) e.getKey())))
                return false;
        }
        return true;
    }

    /** The end of the link that is not from. */
    public BiologicalData getData(BiologicalData from) {
        return from == initiator ? target : initiator;
    }

    /** The end given as target when the link was built. */
    public BiologicalData getTarget() {
        return target;
    }

    /** The end given as requestor when the link was built. */
    public BiologicalData getInitiator() {
        return initiator;
    }

    final BiologicalData getInitiatorRaw() {
        return initiator;
    }

    public BiologicalLinkDefinition getLinkDefinition() {
        return definition;
    }

    /** The link as text after the name of the other end. */
    public String toText(Object otherEndShortName) {
        return otherEndShortName + " " + toString();
    }

    public String identity() {
        return "Link";
    }

    public String toString() {
        return identity();
    }

    public int compareTo(Object o) {
        return toString().compareTo(String.valueOf(o));
    }

    public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition name) {
        return getDataSummaryComponent(name);
    }

    public Component getDataSummaryComponent(BiologicalGUIComponentDefinition name) {
        JLabel label = new JLabel(toString());
        BiologicalData.transformComponentToStandard(label);
        return label;
    }
}
