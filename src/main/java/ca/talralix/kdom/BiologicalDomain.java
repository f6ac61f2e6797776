package ca.talralix.kdom;

import java.util.HashMap;
import java.util.Map;

/**
 * A domain of data classes (e.g. "ROOT", "SAGE"); one shared instance per name. Classes of an
 * inactive domain are left out of the path and menu builders until a plug-in activates it.
 */
public final class BiologicalDomain {

    private static final Map DOMAINS = new HashMap();

    private final String name;
    private boolean active;

    private BiologicalDomain(String name) {
        this.name = name;
        // Decision: "ROOT", the domain of the general data classes, is active from the start.
        this.active = "ROOT".equals(name);
    }

    public static BiologicalDomain createDomain(String name) {
        synchronized (DOMAINS) {
            BiologicalDomain d = (BiologicalDomain) DOMAINS.get(name);
            if (d == null) {
                d = new BiologicalDomain(name);
                DOMAINS.put(name, d);
            }
            return d;
        }
    }

    public static void activateDomain(String name) {
        createDomain(name).active = true;
    }

    boolean isActive() {
        return active;
    }

    public String toString() {
        return name;
    }
}
