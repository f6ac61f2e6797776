package ca.talralix.util;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.InputEvent;

import javax.swing.SwingUtilities;

/**
 * Swallows mouse and key events aimed at the restricted components (and their children) while
 * blocking is on, e.g. while a worker thread changes what they show. One instance is pushed on
 * the system event queue.
 */
public class EventBlocker extends EventQueue {

    private static EventBlocker _instance;

    private volatile Component[] _restricted = new Component[0];
    private volatile boolean _blocking = false;

    private EventBlocker() {}

    public static synchronized EventBlocker Instance() {
        if (_instance == null) {
            _instance = new EventBlocker();
            Toolkit.getDefaultToolkit().getSystemEventQueue().push(_instance);
        }
        return _instance;
    }

    public void setRestrictedComponents(Component[] components) {
        _restricted = (Component[]) components.clone();
    }

    public void setBlockingEnabled(boolean blocking) {
        _blocking = blocking;
    }

    protected void dispatchEvent(AWTEvent e) {
        if (_blocking && e instanceof InputEvent && e.getSource() instanceof Component) {
            Component source = (Component) e.getSource();
            Component[] restricted = _restricted;
            for (int i = 0; i < restricted.length; i++)
                if (SwingUtilities.isDescendingFrom(source, restricted[i]))
                    return;
        }
        super.dispatchEvent(e);
    }
}
