/*
 * Fake nervous system for ScreensProbe: register installs it as the probe type's source. It
 * answers each set request by adding the one instance keyed by the action's VALUE property. It
 * refuses field requests and resolves only the probe-to-target link, creating target "<id>-t".
 * Every link it creates is counted, and so is every one requested on the event thread.
 * waitForConnections lets a test block until enough links exist, and the counters and the waiting
 * share this object's monitor.
 */
package ca.talralix.discoveryspace.gui;

import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalContainer;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalLink;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalNervousSystem;
import ca.talralix.kdom.InitializationAction;
import ca.talralix.kdom.UnsupportedNervousSystemOperationException;

import java.awt.EventQueue;

/**
 * Test transport of ScreensProbe: probe "X" binds target "X-t". Counts the connections it makes
 * and those asked on the event thread.
 */
class ScreensTransport extends BiologicalNervousSystem {
    /**
     * One shared instance: its counters add up across every test that uses it in the JVM and
     * nothing here resets them.
     */
    static final ScreensTransport INSTANCE = new ScreensTransport();
    int connections;
    int onEventThread;

    static void register() {
        BiologicalBrain.setNervousSystem(INSTANCE, ScreensProbe.class);
        BiologicalData.getDummyData(ScreensProbe.class);
        BiologicalData.getDummyData(ScreensTarget.class);
    }

    /**
     * Reports data as available for any class.
     */
    protected boolean checkDataAvailable(Class c) { return true; }

    public BiologicalDataSet populateSet(BiologicalDataSet set, Class dataClass, InitializationAction action, boolean thread, boolean commit) {
        // The thread and commit flags are ignored; a null set is replaced by a new set of the
        // requested class.
        if (set == null) set = new BiologicalDataSet(dataClass);
        set.add(BiologicalData.instance(dataClass, action.getProperty(InitializationAction.VALUE)));
        return set;
    }

    public Object requestInformation(BiologicalContainer requestor, BiologicalField field) throws Exception {
        throw new UnsupportedNervousSystemOperationException();
    }

    public synchronized boolean createConnection(BiologicalData data, BiologicalLinkDefinition def) {
        // Any other definition is declined with false and leaves the counters untouched.
        if (!def.equivalentTo(ScreensProbe.LINK_TARGET)) return false;
        BiologicalLink.instance(def, data, BiologicalData.instance(ScreensTarget.class, data.getIdentifier() + "-t"));
        connections++;
        if (EventQueue.isDispatchThread()) onEventThread++;
        // Wakes a thread blocked in waitForConnections so it re-checks the count.
        notifyAll();
        return true;
    }

    /** False when fewer than n connections were made within 10 s. */
    synchronized boolean waitForConnections(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (connections < n && System.currentTimeMillis() < end) wait(100);
        return connections >= n;
    }
}
