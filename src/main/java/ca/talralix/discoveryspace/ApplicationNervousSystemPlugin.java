package ca.talralix.discoveryspace;

import ca.talralix.kdom.BiologicalNervousSystem;

import java.util.Comparator;

/**
 * A plug-in that supplies the data transport (nervous system) for the data classes it names.
 */
public interface ApplicationNervousSystemPlugin extends ApplicationPlugin {

    /**
     * Orders data classes so that a superclass comes before its subclasses (fewer superclasses
     * first, then by name); transports are registered in this order, so the most specific one
     * registered for a class is the last.
     */
    public static final Comparator CLASS_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            int d = depth((Class) o1) - depth((Class) o2);
            return d != 0 ? d : ((Class) o1).getName().compareTo(((Class) o2).getName());
        }
        private int depth(Class c) {
            int d = 0;
            for (Class s = c.getSuperclass(); s != null; s = s.getSuperclass()) d++;
            return d;
        }
    };

    /** Names of the data classes this plug-in transports. */
    public String[] getNervousSystemPluginSupportedClasses();

    /** The transport for the supported classes. */
    public BiologicalNervousSystem getNervousSystemPluginNervousSystem();
}
