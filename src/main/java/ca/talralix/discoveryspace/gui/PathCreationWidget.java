package ca.talralix.discoveryspace.gui;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalPath;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JPanel;

public class PathCreationWidget
    extends JPanel
    implements Runnable {

    private static Color COLOR_FIXED = Color.RED;
    private static Color COLOR_SELECT = Color.pink;
    private static Color COLOR_EDGE = Color.black;
    private static Color COLOR_NODE = Color.BLUE;
    private static Color COLOR_STRESS = Color.darkGray;
    private static Color COLOR_PATH = Color.RED;
    private static Font NODE_FONT = new Font("Dialog", Font.PLAIN, 9);
    private LinkedList NODES = new LinkedList();
    private LinkedList EDGES = new LinkedList();
    private HashMap NODE_INDEX = new HashMap();
    private HashMap EDGE_INDEX = new HashMap();
    private CNode SOURCE;
    private CNode PICK; // node selected by user for drag
    private LinkedList PATH = new LinkedList(); // ordered list of selected CNode objects
    private LinkedList DEFPATH = new LinkedList(); // ordered list of link definitions between path nodes
    private Image OFFSCREEN = null;
    private Dimension OFFSCREENSIZE = null;
    private Graphics OFFGRAPHICS = null;
    private Thread RELAXER;
    private boolean STRESS;
    private boolean STOP;
    private boolean RANDOM = false;
    private HashMap HOTSPOTS = new HashMap(); // maps CNode objects to Rectangle objects (their clickable areas)
    private boolean PICK_FIXED;

    /*
     * Constructor
     */
    public PathCreationWidget(Class sourceClass) {
        // Only strict subclasses of BiologicalData are accepted.
        if ((!BiologicalData.class.isAssignableFrom(sourceClass)) || (sourceClass == BiologicalData.class))
            throw new IllegalArgumentException();

        SOURCE = instance(sourceClass);
        PICK = SOURCE;

        setMinimumSize(new Dimension(300, 300));
        setPreferredSize(new Dimension(300, 300));

        setSize(300, 300);

        init();

        start();
    }

    /**
     * Stops the relaxer thread.
     */
    protected void finalize() {
        stop();
    }

    /*
     * Returns the single CNode instance for a given BiologicalData class.
     */
    private CNode instance(Class c) {
        // Nodes are keyed by class, so each class appears at most once in the graph.
        CNode node = (CNode) NODE_INDEX.get(c);
        if (node == null) {
            node = new CNode();
            node.c = c;
            node.lbl = BiologicalData.identity(c);
            NODE_INDEX.put(c, node);
            NODES.add(node);
            node.setX(100);
            node.setY(100);
        }
        return node;
    }

    /*
     * Returns the single Edge instance for a given BiologicalLinkDefinition.
     */
    private Edge instance(BiologicalLinkDefinition def) {
        // Edges are keyed by their link definition, and both end nodes are created if they are
        // absent.
        Edge edge = (Edge) EDGE_INDEX.get(def);
        if (edge == null) {
            edge = new Edge();
            edge.n1 = instance(def.getParentClass());
            edge.n2 = instance(def.getTargetClass());
            edge.def = def;
            EDGE_INDEX.put(def, edge);
            EDGES.add(edge);
        }
        return edge;
    }

    /*
     * Removes an edge together with the node at its other end.
     * The ignore parameter is the end of the edge that is kept; the edge
     * must touch it.
     */
    private void destroy(Edge e, CNode ignore) {
        // The kept end must belong to the edge; otherwise nothing is removed and
        // IllegalArgumentException is thrown.
        if (e.n1 != ignore && e.n2 != ignore) {
            throw new IllegalArgumentException();
        }
        EDGE_INDEX.remove(e.def);
        EDGES.remove(e);
        if (e.n1 != ignore) {
            destroy(e.n1);
        }
        if (e.n2 != ignore) {
            destroy(e.n2);
        }
    }

    /*
     * Removes a CNode from the graph
     */
    private void destroy(CNode n) {
        // Only the node itself leaves the node list and index.
        NODE_INDEX.remove(n.c);
        NODES.remove(n);
        HOTSPOTS.remove(n);
    }

    /*
     * Initializes the PathCreationWidget with an initial configuration
     */
    private void init() {
        addMouseListener(MOUSE_LISTENER);
        addMouseMotionListener(MOUSE_MOTION_LISTENER);

        // SOURCE heads the path and is fixed, so relax never moves it.
        PATH.add(SOURCE);
        SOURCE.fixed = true;

        BiologicalData data = BiologicalData.getDummyData(SOURCE.c);
        BiologicalLinkDefinition defs[] = data.getLinkableDefinitions();

        // The source's links are expanded: targets whose domain is not activated are skipped, and
        // a non-leaf target gets one edge per subtype.
        for (int i = 0; i < defs.length; i++) {
            // make sure the class we are traversing to is activated
            BiologicalData d = BiologicalData.getDummyData(defs[i].getLinkedClass(SOURCE.c));
            if (!d.isDomainActivated()) continue;

            /*
            If it is a leaf, then we do not expand
            Otherwise, add all sub-types (including itself) of the target class
            */
            if (!d.isLeaf()) {
                Object children[] = BiologicalData.ClassNode.instance(d.getClass()).getAllChildren().toArray();
                for (int i2 = 0; i2 < children.length; i2++) {
                    instance(defs[i].instance((Class) children[i2]));
                }
            } else {
                instance(defs[i]);
            }
        }

    }

    public void start() {
        RELAXER = new Thread(this);
        RELAXER.start();
    }

    public void stop() {
        // The thread notices the flag only after its current sleep, up to 100 ms later.
        STOP = true;
        RELAXER = null;
    }

    /*
     * Background thread loop which repeatedly relaxes the layout
     */
    public void run() {
        Thread me = Thread.currentThread();
        STOP = false;
        while (true) {
            relax();
            // With RANDOM on, about 3% of cycles move one random unfixed node into the 50 to 150
            // px box.
            if (RANDOM && Math.random() < 0.03) {
                CNode n = (CNode) NODES.get((int) (Math.random() * NODES.size()));
                if (!n.fixed) {
                    n.setX(100 * Math.random() + 50);
                    n.setY(100 * Math.random() + 50);
                }
            }

            try {
                // About ten layout steps run per second. An interrupt ends the loop.
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                break;
            }
            if (STOP) break;
        }
    }

    /*
     * Returns the dimension of the element graph
     */
    public Dimension getSize() {
        // The size is the farthest node position plus a 100 px margin, and never less than the
        // preferred 300x300. For example, a farthest node at (420,180) gives 520x300.
        int x = 0;
        int y = 0;
        for (int i = 0; i < NODES.size(); i++) {
            CNode n = (CNode) NODES.get(i);
            if (n.getX() > x) {
                x = (int) n.getX();
            }
            if (n.getY() > y) {
                y = (int) n.getY();
            }
        }
        x += 100;
        y += 100;

        int mx = (int) getPreferredSize().getWidth();
        int my = (int) getPreferredSize().getHeight();
        return new Dimension(x > mx ? x : mx, y > my ? y : my);
    }

    /**
     * Performs one cycle of element relaxion.  Moves elements around
     * according to a simple simulation of repulsion between nearby nodes.
     */
    private synchronized void relax() {
        //--- Forces among vertices ---------------------------

        for (int i = 0; i < NODES.size(); i++) {
            CNode n1 = (CNode) NODES.get(i);

            double dx = 0;
            double dy = 0;

            for (int j = 0; j < NODES.size(); j++) {
                if (i == j) continue;
                CNode n2 = (CNode) NODES.get(j);
                double vx = n1.getX() - n2.getX();
                double vy = n1.getY() - n2.getY();
                // len is the squared distance. Only pairs closer than 50 px (2500 squared) repel,
                // and each such pair adds a unit vector pointing away from the other node.
                // Coincident nodes get a random positive push so they can separate; every new node
                // starts at (100,100).
                double len = vx * vx + vy * vy;
                if (len == 0) {
                    dx += Math.random();
                    dy += Math.random();
                } else if (len < 50 * 50) {
                    dx += vx / Math.sqrt(len);
                    dy += vy / Math.sqrt(len);
                }
            }

            double dlen = dx * dx + dy * dy;
            if (dlen > 0) {
                // The summed push is scaled to length 2 by dividing it by half its own length. For
                // example, dx=3 and dy=4 give dlen=2.5, which adds (1.2, 1.6) to the node's
                // velocity.
                dlen = Math.sqrt(dlen) / 2;
                n1.dx += dx / dlen;
                n1.dy += dy / dlen;
            }
        }

        // getSize depends on node positions, so the bounds are taken once before any node moves in
        // this pass.
        Dimension d = getSize();

        for (int i = 0; i < NODES.size(); i++) {
            CNode n = (CNode) NODES.get(i);
            if (!n.fixed) {

                // Movement per step is limited to 5 px on each axis.
                double x = n.getX() + Math.max(-5, Math.min(5, n.dx));
                double y = n.getY() + Math.max(-5, Math.min(5, n.dy));

                // Positions stay at least 50 px from the left and top edges. A node past the width
                // or height is put 50 px inside it.
                n.setX(x < 50 ? 50 : (x > d.getWidth() ? d.getWidth() - 50 : x));
                n.setY(y < 50 ? 50 : (y > d.getHeight() ? d.getHeight() - 50 : y));

                // dampen the movement
                n.dx /= 2;
                n.dy /= 2;
            }
        }

        repaint();
    }

    /*
     * Graphics helper to paint a CNode
     */
    public synchronized void paintNode(Graphics g, CNode n, FontMetrics fm) {

        double x = n.getX();
        double y = n.getY();

        // The picked colour wins over the fixed colour, which wins over the normal colour.
        g.setColor(n == PICK ? COLOR_SELECT : (n.fixed ? COLOR_FIXED : COLOR_NODE));

        // The box is 16 px wider than the label and 4 px taller than the font height. The text is
        // inset 5 px from the left and 2 px from the top.
        int w = fm.stringWidth(n.lbl) + 16;
        int h = fm.getHeight() + 4;

        // square
        g.fillRect((int) x - w / 2, (int) y - h / 2, w, h);

        g.setColor(Color.BLACK);
        // square
        g.drawRect((int) x - w / 2, (int) y - h / 2, w - 1, h - 1);

        g.setColor(Color.WHITE);

        // Labels are drawn bold, but fm was taken from the plain NODE_FONT, so box widths are
        // measured in the plain font.
        g.setFont(g.getFont().deriveFont(Font.BOLD));

        g.drawString(n.lbl, (int) x - (w - 10) / 2, (int) y - (h - 4) / 2 + fm.getAscent());

        // The clickable area is recorded on every paint and matches the filled box, so a click
        // hits a node where it was last drawn.
        HOTSPOTS.put(n, new Rectangle((int) x - w / 2, (int) y - h / 2, w - 1, h - 1));
    }

    /**
     * Paints the edges and nodes through an offscreen buffer
     */
    public synchronized void paintComponent(Graphics g) {
        super.paintComponent(g);

        Dimension d = getSize();
        // The offscreen buffer is recreated only when the size changes; otherwise it is reused and
        // cleared.
        if (OFFSCREEN == null || d.width != OFFSCREENSIZE.width || d.height != OFFSCREENSIZE.height) {
            OFFSCREEN = createImage(d.width, d.height);
            OFFSCREENSIZE = d;
            OFFGRAPHICS = OFFSCREEN.getGraphics();
            OFFGRAPHICS.setFont(getFont());
        }

        OFFGRAPHICS.setColor(getBackground());
        OFFGRAPHICS.fillRect(0, 0, d.width, d.height);


        // Draw the edges
        for (int i = 0; i < EDGES.size(); i++) {
            Edge e = (Edge) EDGES.get(i);
            CNode n1 = e.n1;
            CNode n2 = e.n2;
            int x1 = (int) n1.getX();
            int y1 = (int) n1.getY();
            int x2 = (int) n2.getX();
            int y2 = (int) n2.getY();

            int len = (int) Math.abs(Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) - e.len);

            OFFGRAPHICS.setColor(COLOR_EDGE);
            // color if present in path
            int idx = PATH.indexOf(n1);
            if (idx >= 0) {
                if (idx > 0 && PATH.get(idx - 1) == n2) OFFGRAPHICS.setColor(COLOR_PATH);
                if (idx < PATH.size() - 1 && PATH.get(idx + 1) == n2) OFFGRAPHICS.setColor(COLOR_PATH);
            }

            OFFGRAPHICS.drawLine(x1, y1, x2, y2);
        }

        OFFGRAPHICS.setFont(NODE_FONT);
        FontMetrics fm = OFFGRAPHICS.getFontMetrics();

        // Draw the nodes
        for (int i = 0; i < NODES.size(); i++) {
            CNode n = (CNode) NODES.get(i);
            paintNode(OFFGRAPHICS, n, fm);
        }


        // Edges are drawn before nodes so the boxes cover the line ends.
        g.drawImage(OFFSCREEN, 0, 0, null);
    }

    /*
     * MouseListener which performs pick operations on nodes.
     */
    private MouseListener MOUSE_LISTENER =
            new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // Only the right button changes the path. Picking takes the first hotspot
                    // containing the point, and HashMap order is unspecified, so the pick among
                    // overlapping boxes is arbitrary.
                    if (e.getButton() != e.BUTTON3) return;
                    PICK = null;
                    synchronized (HOTSPOTS) {
                        CNode nodes[] = (CNode[]) HOTSPOTS.keySet().toArray(new CNode[HOTSPOTS.size()]);
                        for (int i = 0; i < nodes.length; i++) {
                            Rectangle r = (Rectangle) HOTSPOTS.get(nodes[i]);
                            if (r.contains(e.getX(), e.getY())) {
                                PICK = nodes[i];
                                break;
                            }
                        }
                    }
                    if (PICK == null) return;
                    if (PICK == SOURCE) return; // the SOURCE node cannot be fixed out of the path

                    // Right-clicking a fixed node unfixes it and cuts the path from that node
                    // onward. Right-clicking an unfixed node fixes it and appends it after the
                    // current last path node.
                    if (PICK.fixed) {
                        PICK.fixed = false;
                        // existing path element. Delete all nodes downstream and followon paths
                        // and unfix current node
                        removeFromPath(PICK);
                        repaint();
                        e.consume();
                    } else {
                        PICK.fixed = true;
                        addToPath(PICK);
                        repaint();
                        e.consume();
                    }
                }

                public void mousePressed(MouseEvent e) {
                    PICK = null;
                    synchronized (HOTSPOTS) {
                        CNode nodes[] = (CNode[]) HOTSPOTS.keySet().toArray(new CNode[HOTSPOTS.size()]);
                        for (int i = 0; i < nodes.length; i++) {
                            Rectangle r = (Rectangle) HOTSPOTS.get(nodes[i]);
                            if (r.contains(e.getX(), e.getY())) {
                                PICK = nodes[i];
                                break;
                            }
                        }
                    }
                    if (PICK == null) return;
                    // Dragging fixes the node for the duration so relax does not pull it away from
                    // the cursor. The earlier state is saved here and restored on release.
                    PICK_FIXED = PICK.fixed;
                    PICK.fixed = true;
                    PICK.setX(e.getX());
                    PICK.setY(e.getY());
                    repaint();
                    e.consume();
                }

                public void mouseReleased(MouseEvent e) {
                    if (PICK == null) return;
                    PICK.setX(e.getX());
                    PICK.setY(e.getY());
                    // Restoring the saved flag means a drag never changes whether the node is on
                    // the path.
                    PICK.fixed = PICK_FIXED;
                    PICK = null;
                    repaint();
                    e.consume();
                }
            };

    /*
     * MouseMotionListener which performs drag operations on selected nodes
     */
    private MouseMotionListener MOUSE_MOTION_LISTENER =
            new MouseMotionAdapter() {
                public void mouseDragged(MouseEvent e) {
                    if (PICK == null) return;
                    // The drag position is clamped 50 px inside the current size. getSize grows
                    // with the farthest node, so at width 300 a node dragged to x=250 makes the
                    // next size 350, and the canvas can grow by dragging.
                    PICK.setX(e.getX() < 50 ? 50 : (e.getX() > getSize().getWidth() - 50 ? getSize().getWidth() - 50 : e.getX()));
                    PICK.setY(e.getY() < 50 ? 50 : (e.getY() > getSize().getHeight() - 50 ? getSize().getHeight() - 50 : e.getY()));
                    repaint();
                    e.consume();
                }
            };

    /*
     * centers a given CNode in the view
     * NEVER USED
     * CAUTION: Might be clobbered by relax
     */
    private void centreCNode(CNode n) {
        n.setX(getSize().getWidth() / 2);
        n.setY(getSize().getHeight() / 2);
    }

    /*
     * Removes a node from the path, removing all downstream links
    */
    private synchronized void removeFromPath(CNode n) {
        // Cannot remove the source node
        if (n == SOURCE) return;
        // Path nodes are taken off the tail down to the last occurrence of n. Each pass undoes one
        // addToPath: it drops the node and the last definition, removes the node's edges except
        // the one to its predecessor, and rebuilds the predecessor's candidate edges.
        int idx = PATH.lastIndexOf(n);
        // Sequentially remove the last node in the path, and delete all edges
        // to that node except the parent
        for (int i = PATH.size() - 1; i >= idx; i--) {
            // This should be the node at the end of the path at this point
            CNode node = (CNode) PATH.remove(i);
            DEFPATH.removeLast();
            /*
            First remove all edges of the removed node, except those
            to the predeccessor
            */
            // find predeccessor
            CNode prev = (CNode) PATH.get(i - 1);
            // Sequentially delete all edges to node except to prev
            ArrayList list = new ArrayList();
            for (int j = EDGES.size() - 1; j >= 0; j--) {
                Edge edge = (Edge) EDGES.get(j);
                // The link back to the predecessor is kept, so the removed node stays on screen as
                // a candidate. Edges are collected first and destroyed afterwards, because destroy
                // modifies EDGES.
                if ((edge.n1 == node && edge.n2 == prev) ||
                        (edge.n1 == prev && edge.n2 == node)) continue;
                if ((edge.n1 == node && PATH.contains(edge.n2)) ||
                        (edge.n2 == node && PATH.contains(edge.n1))) {
                    // The far end stays on the path, so only the edge goes.
                    EDGE_INDEX.remove(edge.def);
                    EDGES.remove(j);
                    continue;
                }
                if (edge.n1 == node || edge.n2 == node) list.add(edge);
            }
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                destroy((Edge) iter.next(), node);
            }

            /*
            Now replace edges going out of the predeccessor
            */
            CNode prev2 = null;
            if (i - 2 >= 0) prev2 = (CNode) PATH.get(i - 2);
            BiologicalData data = BiologicalData.getDummyData(prev.c);
            BiologicalLinkDefinition[] defs = data.getLinkableDefinitions();
            for (int j = 0; j < defs.length; j++) {
                // make sure the class we are traversing to is activated
                BiologicalData d = BiologicalData.getDummyData(defs[j].getLinkedClass(prev.c));
                if (!d.isDomainActivated()) continue;

                /*
                If it is a leaf, then we do not expand
                Otherwise, add all sub-types (including itself) of the target class
                */
                if (!d.isLeaf()) {
                    Object children[] = BiologicalData.ClassNode.instance(d.getClass()).getAllChildren().toArray();
                    for (int k = 0; k < children.length; k++) {
                        // These skips leave out links between node and prev, and between prev and
                        // prev2, because those edges were kept. The tests compare data.getClass(),
                        // the dummy data's class, with prev.c.
                        if (children[k] == node.c && data.getClass() == prev.c ||
                                children[k] == prev.c && data.getClass() == node.c) continue;
                        if (prev2 != null &&
                                (children[k] == prev.c && data.getClass() == prev2.c))
                            continue;
                        if (prev2 != null &&
                                (children[k] == prev2.c && data.getClass() == prev.c))
                            continue;
                        instance(defs[j].instance((Class) children[k]));
                    }
                } else {
                    if (d.getClass() == node.c && data.getClass() == prev.c ||
                            (d.getClass() == prev.c && data.getClass() == node.c))
                        continue;
                    if (prev2 != null &&
                            (d.getClass() == prev.c && data.getClass() == prev2.c))
                        continue;
                    if (prev2 != null &&
                            (d.getClass() == prev2.c && data.getClass() == prev.c))
                        continue;
                    instance(defs[j]);
                }
            }
        }
    }

    /*
     * adds Node to current path
     */
    private synchronized void addToPath(CNode n) {
        // The new node follows the current last path node. prev2 is the node before that, or null
        // while the path holds only SOURCE.
        CNode prev = (CNode) PATH.getLast();
        CNode prev2 = null;
        if (PATH.size() >= 2) prev2 = (CNode) PATH.get(PATH.size() - 2);
        PATH.add(n);

        // Add the actual Definition between prev and n to the path
        for (int i = EDGES.size() - 1; i >= 0; i--) {
            Edge edge = (Edge) EDGES.get(i);
            if ((edge.n1 != prev || edge.n2 != n) &&
                    (edge.n1 != n || edge.n2 != prev)) continue;
            DEFPATH.add(edge.def);
            break;
        }

        // Destroy the edges of prev, except those to n or prev2 and
        // those between two nodes of the path
        for (int i = EDGES.size() - 1; i >= 0; i--) {
            Edge edge = (Edge) EDGES.get(i);
            // This keeps prev's edges to n and prev2, and any edge whose ends are both on the
            // path. Every other edge is destroyed together with its far node. The loop runs from
            // the end so that removing the current edge does not shift edges still to be visited.
            if ((edge.n1 == prev && (edge.n2 == n || edge.n2 == prev2)) ||
                    (edge.n2 == prev && (edge.n1 == n || edge.n1 == prev2))
                    || (PATH.contains(edge.n1) && PATH.contains(edge.n2))
                    )
                continue;
            destroy(edge, prev);
        }

        /*
        Gather all valid definitions going from n and add edges for them,
        except those that link n and prev.
        */
        BiologicalData data = BiologicalData.getDummyData(n.c);
        BiologicalLinkDefinition[] defs = data.getLinkableDefinitions();
        for (int i = 0; i < defs.length; i++) {
            // make sure the class we are traversing to is activated
            BiologicalData d = BiologicalData.getDummyData(defs[i].getLinkedClass(n.c));
            if (!d.isDomainActivated()) continue;

            /*
            If it is a leaf, then we do not expand
            Otherwise, add all sub-types (including itself) of the target class
            */
            if (!d.isLeaf()) {
                Object children[] = BiologicalData.ClassNode.instance(d.getClass()).getAllChildren().toArray();
                for (int j = 0; j < children.length; j++) {
                    if (children[j] == n.c && data.getClass() == prev.c ||
                            children[j] == prev.c && data.getClass() == n.c) continue;
                    instance(defs[i].instance((Class) children[j]));
                }
            } else {
                if (d.getClass() == n.c && data.getClass() == prev.c ||
                        (d.getClass() == prev.c && data.getClass() == n.c))
                    continue;
                instance(defs[i]);
            }
        }
    }

    public BiologicalPath getPath() {
        // There is no path until at least one link has been chosen.
        if (DEFPATH.size() == 0) return null;
        BiologicalPath path = new BiologicalPath((BiologicalLinkDefinition[])
                DEFPATH.toArray(new BiologicalLinkDefinition[DEFPATH.size()]));
        return path;
    }
}
