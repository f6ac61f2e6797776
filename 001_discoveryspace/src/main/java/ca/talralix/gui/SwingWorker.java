package ca.talralix.gui;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a new thread, then finished() on the event dispatch thread. get() waits
 * for construct() and returns its value.
 */
public abstract class SwingWorker {

    private Object _value;
    private Thread _thread;

    /** Computes the value; runs on the worker thread. */
    public abstract Object construct();

    /** Called on the event dispatch thread after construct() has returned. */
    public void finished() {}

    /** The value construct() returned, waiting for it if needed; null if interrupted. */
    public Object get() {
        Thread t;
        synchronized (this) {
            t = _thread;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException x) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        synchronized (this) {
            return _value;
        }
    }

    /** Starts the worker thread. */
    public synchronized void start() {
        _thread = new Thread(new Runnable() {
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
        });
        _thread.start();
    }
}
