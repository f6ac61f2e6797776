/*
 * Wires AWT drag and drop so that BiologicalData and BiologicalDataSet objects move between
 * components under per-class, JVM-local flavours. makeComponentDraggable hooks a gesture
 * recognizer whose listener asks the BiologicalDragSource for a BiologicalTransferable, unless the
 * component is suspended. makeComponentDropTarget installs a DropTarget whose listener checks the
 * offered flavours against the target's BiologicalDropClass list before accepting and forwarding
 * each event. Flavours are built once per class and cached, so sender and receiver compare equal
 * objects. The extra BiologicalDataSet flavour marks a set payload, which is how the drop classes
 * tell a single datum from a set.
 */
package ca.talralix.kdom;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Drag and drop of BiologicalData and BiologicalDataSets between components. Every class has its
 * own data flavour; a dragged datum offers the flavours of its class and superclasses, a dragged
 * set offers the set flavour and the flavours of its data class and superclasses.
 */
public class BiologicalDragAndDrop {

    /**
     * Class to its flavour, filled lazily by getDataFlavor, which is synchronized on the class and
     * guards every access.
     */
    private static final Map FLAVORS = new HashMap();
    /**
     * Component to a weakly referenced recognizer, so a discarded component can be collected;
     * removeComponentDraggable reads it to detach the recognizer.
     */
    private static final Map RECOGNIZERS = new WeakHashMap();
    /**
     * Components whose drag gestures are ignored; weak keys keep a thrown-away suspended component
     * from being held in memory.
     */
    private static final Set SUSPENDED = Collections.newSetFromMap(new WeakHashMap());

    private BiologicalDragAndDrop() {
    }

    /** The (cached) flavour under which data of class c travel. */
    public static synchronized DataFlavor getDataFlavor(Class c) {
        DataFlavor f = (DataFlavor) FLAVORS.get(c);
        if (f == null) {
            // Classes from the bootstrap loader report a null loader, so this class's loader is
            // used for them instead.
            ClassLoader l = c.getClassLoader() != null ? c.getClassLoader()
                    : BiologicalDragAndDrop.class.getClassLoader();
            try {
                // The class parameter makes each class a distinct flavour, and the JVM-local MIME
                // type hands over the payload object itself rather than a serialised copy.
                f = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + c.getName(),
                        c.getName(), l);
            } catch (ClassNotFoundException e) {
                // Rethrown unchecked so that callers need not handle the loader failure.
                throw new IllegalArgumentException(c.getName());
            }
            FLAVORS.put(c, f);
        }
        return f;
    }

    /** Lets the user drag from c what source hands out. */
    public static void makeComponentDraggable(final Component c, final BiologicalDragSource source) {
        DragGestureRecognizer r = DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
                c, source.getValidDragActions(), new DragGestureListener() {
                    public void dragGestureRecognized(DragGestureEvent e) {
                        // Checked at gesture time, so suspending a component after it was made
                        // draggable still takes effect.
                        synchronized (SUSPENDED) {
                            if (SUSPENDED.contains(c))
                                return;
                        }
                        BiologicalTransferable t = source.getTransferObject(e);
                        // A null transfer object means the source has nothing to drag for this
                        // gesture, so no drag starts.
                        if (t == null)
                            return;
                        try {
                            // The source is also the DragSourceListener for this drag; a null
                            // cursor leaves the default drag cursor.
                            e.startDrag(null, t, source);
                        } catch (InvalidDnDOperationException ex) {
                            // another drag is still running
                        }
                    }
                });
        synchronized (RECOGNIZERS) {
            RECOGNIZERS.put(c, new WeakReference(r));
        }
    }

    public static void removeComponentDraggable(Component c) {
        DragGestureRecognizer r;
        synchronized (RECOGNIZERS) {
            WeakReference ref = (WeakReference) RECOGNIZERS.remove(c);
            r = ref != null ? (DragGestureRecognizer) ref.get() : null;
        }
        // Detaching the recognizer stops gestures on c; skipped if c was never registered or the
        // reference was cleared.
        if (r != null)
            r.setComponent(null);
        // Also drops c from the suspended set so no stale entry remains.
        resumeDraggableComponent(c);
    }

    /** Drags from c are ignored until resumeDraggableComponent(c). */
    public static void suspendDraggableComponent(Component c) {
        synchronized (SUSPENDED) {
            SUSPENDED.add(c);
        }
    }

    public static void resumeDraggableComponent(Component c) {
        synchronized (SUSPENDED) {
            SUSPENDED.remove(c);
        }
    }

    /** Lets c take drops of the classes target accepts; other drops are rejected. */
    public static void makeComponentDropTarget(Component c, final BiologicalDropTarget target) {
        new DropTarget(c, target.getValidDropActions(), new DropTargetListener() {
            public void dragEnter(DropTargetDragEvent e) {
                // The first accepted drop class is passed to signalDropAvailable so the target
                // knows which kind of drop is coming.
                BiologicalDropClass dc = match(target, e.getCurrentDataFlavorsAsList());
                if (dc == null) {
                    e.rejectDrag();
                    target.signalDropUnavailable();
                } else {
                    e.acceptDrag(e.getDropAction());
                    target.signalDropAvailable(dc);
                }
                // The target's own listener runs after the accept or reject, in both cases.
                target.dragEnter(e);
            }

            public void dragOver(DropTargetDragEvent e) {
                // getValidDropClasses is asked again on each move, so a target may change what it
                // accepts during a drag.
                if (match(target, e.getCurrentDataFlavorsAsList()) == null)
                    e.rejectDrag();
                else
                    e.acceptDrag(e.getDropAction());
                target.dragOver(e);
            }

            public void dropActionChanged(DropTargetDragEvent e) {
                target.dropActionChanged(e);
            }

            public void dragExit(DropTargetEvent e) {
                target.signalDropUnavailable();
                target.dragExit(e);
            }

            public void drop(DropTargetDropEvent e) {
                // Matched once more; only an accepted drop reaches target.drop, and
                // signalDropUnavailable ends the feedback either way.
                if (match(target, e.getCurrentDataFlavorsAsList()) == null) {
                    e.rejectDrop();
                } else {
                    e.acceptDrop(e.getDropAction());
                    target.drop(e);
                }
                target.signalDropUnavailable();
            }
        }, true);
    }

    private static BiologicalDropClass match(BiologicalDropTarget target, List flavors) {
        BiologicalDropClass[] classes = target.getValidDropClasses();
        // A null array accepts nothing; classes are tried in order and the first that accepts
        // wins, so with data drop classes for A and for B extends A, a dragged B is reported as
        // the A class.
        for (int i = 0; classes != null && i < classes.length; i++) {
            if (classes[i].accepts(flavors))
                return classes[i];
        }
        return null;
    }

    /** A component data can be dragged from. */
    public interface BiologicalDragSource extends DragSourceListener {
        int getValidDragActions();

        /** What to drag for this gesture; null for nothing. */
        BiologicalTransferable getTransferObject(DragGestureEvent e);
    }

    /** A component data can be dropped on. */
    public interface BiologicalDropTarget extends DropTargetListener {
        BiologicalDropClass[] getValidDropClasses();

        int getValidDropActions();

        /** A drag of an accepted kind entered the component. */
        void signalDropAvailable(BiologicalDropClass transferable_class);

        void signalDropUnavailable();
    }

    /** A kind of drop a target accepts: single data or a set, of a class or its subclasses. */
    public abstract static class BiologicalDropClass {
        abstract boolean accepts(List flavors);
    }

    /** Single data of a class. */
    public static class BiologicalDataDropClass extends BiologicalDropClass {
        private final Class _class;

        public BiologicalDataDropClass(Class dataClass) {
            _class = dataClass;
        }

        boolean accepts(List flavors) {
            // A dragged datum of class B extends A offers the flavours of B, A and Object, so a
            // drop class for A takes it; the set-flavour test keeps a set of A from matching as a
            // single datum.
            return flavors.contains(getDataFlavor(_class))
                    && !flavors.contains(getDataFlavor(BiologicalDataSet.class));
        }
    }

    /** A set of data of a class (or of the class a given set holds when asked). */
    public static class BiologicalDataSetDropClass extends BiologicalDropClass {
        private final Class _class;
        private final BiologicalDataSet _set;

        public BiologicalDataSetDropClass(Class dataClass) {
            _class = dataClass;
            _set = null;
        }

        public BiologicalDataSetDropClass(BiologicalDataSet set) {
            _class = null;
            _set = set;
        }

        private Class getDataClass() {
            // The set form reads the class from the set at each check rather than fixing it when
            // constructed.
            return _set != null ? _set.getDataClass() : _class;
        }

        boolean accepts(List flavors) {
            // Both flavours are needed: a set of B extends A offers the set flavour plus those of
            // B, A and Object, so it matches a set drop class for A but a lone datum of A does
            // not.
            return flavors.contains(getDataFlavor(BiologicalDataSet.class))
                    && flavors.contains(getDataFlavor(getDataClass()));
        }
    }

    /** What is dragged: one datum or one set. */
    public static class BiologicalTransferable implements Transferable {
        private final Object _payload;
        private final DataFlavor[] _flavors;

        public BiologicalTransferable(BiologicalData data) {
            _payload = data;
            _flavors = flavors(data.getClass(), false);
        }

        public BiologicalTransferable(BiologicalDataSet set) {
            _payload = set;
            _flavors = flavors(set.getDataClass(), true);
        }

        private static DataFlavor[] flavors(Class c, boolean set) {
            List l = new ArrayList();
            // The set flavour comes first, then the class and each superclass up to Object.
            if (set)
                l.add(getDataFlavor(BiologicalDataSet.class));
            for (; c != null; c = c.getSuperclass())
                l.add(getDataFlavor(c));
            return (DataFlavor[]) l.toArray(new DataFlavor[l.size()]);
        }

        public DataFlavor[] getTransferDataFlavors() {
            // Cloned so callers cannot alter the stored array.
            return (DataFlavor[]) _flavors.clone();
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            for (int i = 0; i < _flavors.length; i++) {
                if (_flavors[i].equals(flavor))
                    return true;
            }
            return false;
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor))
                throw new UnsupportedFlavorException(flavor);
            // Any supported flavour, whether for the class itself or a superclass, yields the same
            // payload object.
            return _payload;
        }
    }
}
