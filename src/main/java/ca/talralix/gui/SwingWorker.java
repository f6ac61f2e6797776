package ca.talralix.gui;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a new thread, then finished() on the event dispatch thread, where get()
 * gives the value construct() returned.
 */
public abstract class SwingWorker {

    private Object _value;

    /** Computes the value; runs on the worker thread. */
    public abstract Object construct();

    /** Called on the event dispatch thread after construct() has returned. */
    public void finished() {}

    /** The value construct() returned; null before it has returned. */
    public synchronized Object get() {
        return _value;
    }

    /** Starts the worker thread. */
    public void start() {
        new Thread(new Runnable() {
            public void run() {
                Object v = construct();
                synchronized (SwingWorker.this) {
                    _value = v;
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        finished();
                    }
                });
            }
        }).start();
    }
}
