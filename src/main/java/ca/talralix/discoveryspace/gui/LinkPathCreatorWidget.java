/*
 * Interactive Swing canvas for building a chain of biological link definitions, starting from one
 * concrete data class and growing by clicking on a graph of linkable classes. Each class gets one
 * Node and each link one Edge, both held in static registries that the constructor resets, so the
 * registries are shared by every widget. Exploding the last path node shows a ring of the classes
 * it can link to. Right-clicking a ring node appends it, and the chosen definition goes into this
 * widget's list. Right-clicking a path node cuts the path back to it, and left-dragging moves
 * nodes. Painting and the mouse handlers lock Node.class, and the shapes cached during painting
 * drive both hit tests and the canvas size.
 */
package ca.talralix.discoveryspace.gui;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalPath;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class LinkPathCreatorWidget extends javax.swing.JPanel implements javax.swing.Scrollable {
  /**
   * The smallest canvas bounds and the initial preferred size. The start node is placed near the
   * middle of this area.
   */
  private static final int MAX_X = 400;
  private static final int MAX_Y = 400;


  public LinkPathCreatorWidget(Class startClass) {
    // Only concrete proper subclasses of BiologicalData are accepted, since explode later asks for
    // dummy data and link definitions of the class.
    if (!ca.talralix.kdom.BiologicalData.class.isAssignableFrom(startClass) ||
      startClass == BiologicalData.class || (startClass.getModifiers() & Modifier.ABSTRACT) > 0) {
      throw new IllegalArgumentException();
    }
    // The node and edge registries are static, so building a new widget wipes the graph of any
    // earlier one.
    Node.clear();
    Edge.clear();
    //define the original node for the path
    Node.instance(startClass).setVisible(true);
    // The path is empty at this point, so addToPath only records this node as the first entry and
    // returns null without showing a menu.
    Node.instance(startClass).addToPath(null, 0, 0);
    Node.instance(startClass).setPosition(200,200);
    // Shows the ring of linkable classes around the start node so the first right-click has
    // targets.
    Node.instance(startClass).explode();
    Node.instance(startClass).first();
    init();
  }


  /**
   * Chosen link definitions in path order. Each entry joins two consecutive entries of the node
   * path, so this list is normally one shorter than that path.
   */
  private ArrayList PATH = new ArrayList();


  private void init() {


    setMinimumSize(new Dimension(MAX_X, MAX_Y));
    setPreferredSize(new Dimension(MAX_X, MAX_Y));
    revalidate();


    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // A left press picks the top-most visible node under the pointer, based on the shapes
        // cached at the last paint.
        if (e.getButton() == MouseEvent.BUTTON1) {
          synchronized (Node.class) {
            Node n = Node.instance(e.getPoint());
            if (n == null) {
              return;
            }
            n.grab();
          }
          repaint();
        }
      }

      public void mouseReleased(MouseEvent e) {
        // Any button release ends a drag, even when nothing was picked.
        Node.release();
        repaint();
      }

      public void mouseClicked(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON3) {
          // runs off the event thread because addToPath may block while its popup menu is showing
          new Thread() {
            public void run() {
              Node n;
              synchronized (Node.class) {
                n = Node.instance(e.getPoint());
                if (n == null) {
                  return;
                }
                if (n.isPath()) {
                  // The start node cannot be removed, and removeFromPath would fail if no node
                  // were left to explode.
                  if (Node.indexOf(n) == 0) {
                    return;
                  }
                  int nNodes = n.removeFromPath();
                  // removeFromPath returns the remaining node count, and the definitions must stay
                  // one fewer than that. For example, with nodes A,B,C,D and three definitions,
                  // clicking C leaves two nodes, so 3 - (2 - 1) = 2 definitions are dropped,
                  // keeping only A to B.
                  int nToDelete = PATH.size() - (nNodes - 1);
                  for (int i = 0; i < nToDelete; i++) {
                    PATH.remove(PATH.size() - 1);
                  }
                  // getDimension also shifts the nodes out of negative space. The second call sees
                  // shapes that are already non-negative, so its own shift is zero.
                  setPreferredSize(Node.getDimension());
                  revalidate();
                  repaint();
                  setPreferredSize(Node.getDimension());
                  revalidate();
                  repaint();
                  return;
                }
              }
              // Not under the Node class monitor: the popup takes the AWT tree lock, which
              // painting holds while it waits for that monitor.
              BiologicalLinkDefinition def = n.addToPath(LinkPathCreatorWidget.this, e.getX(), e.getY());
              // Null means the user cancelled or closed the menu without choosing, so the path is
              // left as it was.
              if (def == null) {
                return;
              }
              synchronized (Node.class) {
                // The new end of the path becomes the exploded node, which hides the previous ring
                // and shows this node's neighbours.
                n.explode();
                PATH.add(def);
                setPreferredSize(Node.getDimension());
                revalidate();
                repaint();
                setPreferredSize(Node.getDimension());
                revalidate();
                repaint();
              }
            }
          }.start();
        }
      }
    });
    addMouseMotionListener(new MouseMotionListener() {
      public void mouseDragged(MouseEvent e) {
        synchronized (Node.class) {
          if (Node.doesPickedExist()) {
            // Dragging moves the node's label corner to the pointer and may grow or shift the
            // canvas.
            Node.getPicked().setPosition(e.getPoint());
            setPreferredSize(Node.getDimension());
            revalidate();
            repaint();
          }
        }
      }

      public void mouseMoved(MouseEvent e) {

      }
    });
    grabFocus();
  }


  public void paintComponent(Graphics g) {
    g.setColor(Color.WHITE);
    // The background is cleared by hand because super.paintComponent is not called.
    g.fillRect(0, 0, getWidth(), getHeight());
    Graphics2D g2d = (Graphics2D) g;
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    synchronized (Node.class) {
      // Edges are drawn first so their centre-to-centre lines sit under the node ellipses.
      Edge.paintAll(g2d);
      Node.paintAll(g2d);
    }
  }

  public BiologicalPath getPath() {
    // With no link chosen yet, there is no path to return.
    if (PATH.size() == 0) {
      return null;
    }
    return new BiologicalPath((BiologicalLinkDefinition[]) PATH.toArray(new BiologicalLinkDefinition[PATH.size()]));
  }


  private static class Node {

    private static final Color COLOR_FIRST = Color.GREEN.brighter();
    private static final Color COLOR_OUTLINE = Color.BLACK;
    private static final Color COLOR_SELECTED = Color.GREEN;
    private static final Color COLOR_UNSELECTED = Color.YELLOW;
    private static final Color COLOR_PICKED = Color.RED;
    private static final Color COLOR_STRING = Color.BLACK;


    private static final Font NODE_FONT = new Font("Dialog", Font.BOLD, 9);

    /**
     * Returns the single node for a class, creating it when needed. New nodes go to the front of
     * the render queue, so they are painted underneath and hit-tested last.
     */
    public static final Node instance(Class c) {
      Node n = (Node) INSTANCES.get(c);
      if (n != null) {
        return n;
      }
      n = new Node(c);
      INSTANCES.put(c, n);
      RENDER_QUEUE.add(0, n);
      return n;
    }

    public static final void clear() {
      INSTANCES.clear();
      // This clears the node path, not the widget's definition list.
      PATH.clear();
      RENDER_QUEUE.clear();
    }
    public static final Node instance(Point p) {
      // The queue is scanned from the end because later entries are painted over earlier ones.
      // Nodes that have never been painted have no shape and never match.
      for (int i = RENDER_QUEUE.size() - 1; i >= 0; i--) {
        Node n = (Node) RENDER_QUEUE.get(i);
        if (n.contains(p) && n.isVisible()) {
          return n;
        }
      }
      return null;
    }

    /**
     * Keys are Class objects for ordinary nodes and name strings for self-link copies.
     */
    private static final Map INSTANCES = Collections.synchronizedMap(new HashMap());
    private static final ArrayList RENDER_QUEUE = new ArrayList();

    private static Node PICKED = null;
    private static Node FIRST = null;

    private Class _class;
    private double _x = 0, _y = 0;
    private boolean _visible = false;
    private boolean _inPath = false;
    private String _name;
    private Shape _shape;


    /**
     * Returns a second node for this node's class, used when a class links to itself so that the
     * edge joins two different nodes. Its different toString gives the edge a distinct key and
     * keeps it apart in edge lookups.
     */
    private Node copy() {
      Node n = (Node) INSTANCES.get(_class.getName()+":copy");
      if (n != null) {
        return n;
      }
      n = new Node(_class) {
        public String toString() {
          return _class.getName()+":copy";
        }
      };
      n._name = _name;
      INSTANCES.put(_class.getName()+":copy", n);
      RENDER_QUEUE.add(0, n);
      return n;
    }

    private Node (Class c) {
      _class = c;
      _name = BiologicalData.identity(c);
    }

    public void setVisible(boolean b) {
     _visible = b;
    }

    public boolean isVisible() {
      return _visible;
    }

    public static int indexOf(Node n) {
      return PATH.indexOf(n);
    }

    public Node first() {
      FIRST = this;
      return this;
    }

    private static final ArrayList PATH = new ArrayList();

    private static final JPopupMenu jPopupMenu = new JPopupMenu();
    private static final Comparator COMPARATOR = new Comparator() {
      public int compare(Object o1, Object o2) {
        return ((BiologicalLinkDefinition)o1).getDescription().compareTo(((BiologicalLinkDefinition)o2).getDescription());
      }
    };

    /**
     * Appends this node to the path and returns the definition that links it to the current last
     * node. Throws when there is no edge between them or no definition exists. With several
     * definitions it shows a sorted popup at (x, y) on c and blocks until the popup closes, so it
     * must not run on the event thread.
     */
    public BiologicalLinkDefinition addToPath(Component c, int x, int y) {
      Node n;
      synchronized (Node.class) {
        // The first call only seeds the path, so there is no link to return.
        if (PATH.isEmpty()) {
          PATH.add(this);
          return null;
        }
        n = (Node)PATH.get(PATH.size()-1);
      }
      if (!Edge.exists(n, this)) {
        throw new RuntimeException();
      }
      final BiologicalLinkDefinition[] defs = BiologicalLinkDefinition.getDefinitions(n._class, _class);
      if (defs.length == 0) {
        throw new RuntimeException();
      }
      // A single definition is taken without asking.
      if (defs.length == 1) {
        synchronized (Node.class) {PATH.add(this);}
        return defs[0];
      }
      Arrays.sort(defs, COMPARATOR);

      // The popup is shared by all nodes, so it is rebuilt on every use.
      jPopupMenu.removeAll();
      final JMenuItem[] items = new JMenuItem[defs.length];
      final BiologicalLinkDefinition[] selection = new BiologicalLinkDefinition[1];
      ActionListener AL = new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
          for (int i=0; i<items.length; i++) {
            if (items[i] == e.getSource()) {
              // Cancel is not in items, so choosing it leaves the selection null.
              selection[0] = defs[i];
              break;
            }
          }
        }
      };
      for (int i=0; i<defs.length; i++) {
        final JMenuItem jMenuItem = new JMenuItem(defs[i].getDescription());
        jMenuItem.addActionListener(AL);
        items[i] = jMenuItem;
        jPopupMenu.add(jMenuItem);
      }
      jPopupMenu.add(new JSeparator(SwingConstants.HORIZONTAL));
      JMenuItem jMenuItem__cancel = new JMenuItem("Cancel");
      jMenuItem__cancel.addActionListener(AL);
      jPopupMenu.add(jMenuItem__cancel);

      jPopupMenu.show(c, x, y);
      jPopupMenu.repaint();
      // wait until the user picks a definition or dismisses the menu
      while (jPopupMenu.isShowing()) {
        Thread.currentThread().yield();
        try {Thread.currentThread().sleep(250);} catch (InterruptedException ex) {}
      }

      if (selection[0]!=null)
        synchronized (Node.class) {PATH.add(this);}
      return selection[0];
    }

    /**
     * Removes entries from this node's index to the end of the path. It then
     * explodes the last entry and returns the new node count. Throws when this node is not in the
     * path.
     */
    public int removeFromPath() {
      int idx = PATH.indexOf(this);
      if (idx == -1) {
        throw new RuntimeException();
      }
      for (int i=PATH.size()-1; i>=idx; i--) {
        // A class can appear more than once in the path, so a removed node is hidden only when no
        // earlier entry still uses it.
        Node n = (Node)PATH.remove(i);
        n.shrink();
        if (!PATH.contains(n)) {
          n.setVisible(false);
        }
      }
      // The caller must leave at least one node, or this lookup fails on the empty list.
      Node n = (Node)PATH.get(PATH.size()-1);
      n.explode();
      return PATH.size();
    }


    public boolean isPath() {
      return PATH.contains(this);
    }

    public boolean isPicked() {
      return this == PICKED;
    }

    public static void release() {
      PICKED = null;
    }

    public void grab() {
      // The node is moved to the end of the render queue so that it paints on top and wins later
      // hit tests. Only nodes created after the last clear are in the queue.
      if (!RENDER_QUEUE.remove(this)) {
        throw new RuntimeException();
      }
      RENDER_QUEUE.add(this);
      PICKED = this;
    }

    public static boolean doesPickedExist() {
      return PICKED != null;
    }

    public static Node getPicked() {
      return PICKED;
    }

    /**
     * Positions mark the top-left of the label text, not the centre of the ellipse.
     */
    public void setPosition(int x, int y) {
      _x = x;
      _y = y;
    }
    public void setPosition(Point p) {
      _x = p.getX();
      _y = p.getY();
    }

    private static final double PAD = 8;

    /**
     * For a label 60 wide and 12 high, the fill ellipse is 76 by 28 at (x-8, y-8), and the outline
     * is 2 pixels larger on each side. The fill shape is cached for hit tests and for
     * getDimension.
     */
    public void paintNode(Graphics2D g) {
      g.setFont(NODE_FONT);
      FontMetrics font_metrics = g.getFontMetrics(g.getFont());
      LineMetrics metrics = font_metrics.getLineMetrics(_name, g);
      float width = font_metrics.charsWidth(_name.toCharArray(), 0, _name.length());
      float height = metrics.getHeight();
      Ellipse2D outlineShape = new Ellipse2D.Double(_x - PAD - 2, _y - PAD - 2, width + PAD*2 + 4, height + PAD*2 + 4);
      Ellipse2D fillShape = new Ellipse2D.Double(_x - PAD, _y - PAD, width + PAD*2, height + PAD*2);
      _shape = fillShape;
      g.setColor(COLOR_OUTLINE);
      g.fill(outlineShape);
      // A picked node shows red. Otherwise the first path node shows bright green, other path
      // nodes green, and ring nodes yellow.
      if (isPicked()) {
        g.setColor(COLOR_PICKED);
      } else {
        g.setColor(isPath()
          ? (this == FIRST ? COLOR_FIRST : COLOR_SELECTED)
          : COLOR_UNSELECTED
        );
      }
      g.fill(fillShape);
      g.setColor(COLOR_STRING);
      // The baseline is placed at three quarters of the line height below _y, to approximate the
      // ascent.
      g.drawString(_name, (int)_x, (int)_y + (int)(0.75f * height));
    }

    /**
     * Non-path nodes are painted first in queue order, then path nodes, so path nodes always
     * appear on top of ring nodes.
     */
    public static void paintAll(Graphics2D g) {
      ArrayList list = new ArrayList();
      Iterator iter = RENDER_QUEUE.iterator();
      while (iter.hasNext()) {
        Node n = (Node)iter.next();
        if (!n.isVisible()) {
          continue;
        }
        if (n.isPath()) {
          list.add(n);
          continue;
        }
        n.paintNode(g);
      }
      iter = list.iterator();
      while (iter.hasNext()) {
        Node n = (Node)iter.next();
        n.paintNode(g);
      }
    }

    public String toString() {
      return _class.getName();
    }

    /**
     * This matches the ellipse centre. With width 60 and height 12, the result is (x+30, y+6).
     */
    public Point getCenterPosition(Graphics2D g) {
      g.setFont(NODE_FONT);
      FontMetrics font_metrics = g.getFontMetrics(g.getFont());
      LineMetrics metrics = font_metrics.getLineMetrics(_name, g);
      float width = font_metrics.charsWidth(_name.toCharArray(), 0, _name.length());
      float height = metrics.getHeight();
      return new Point((int)(_x + width/2), (int)(_y + height/2));
    }

    public boolean contains(Point p) {
      if (_shape == null) {
        return false;
      }
      return _shape.contains(p.getX(), p.getY());
    }


    private static Node EXPLODED = null;
    /**
     * Only one node is exploded at a time. Exploding another node first shrinks the previous one,
     * and exploding the current one again does nothing.
     */
    public void explode() {
      if (EXPLODED != null) {
        if (EXPLODED == this) {
          return;
        }
        EXPLODED.shrink();
      }
      EXPLODED = this;
      BiologicalData data = BiologicalData.getDummyData(_class);
      BiologicalLinkDefinition[] defs = data.getLinkableDefinitions();
      HashSet set = new HashSet();
      for (int i=0; i<defs.length; i++) {
        BiologicalData d = BiologicalData.getDummyData(defs[i].getLinkedClass(_class));
        // Only linked classes whose dummy reports an activated domain are shown. A non-leaf class
        // adds each class that getAllChildren returns for its class node instead of itself.
        if (d.isDomainActivated()) {
          if (!d.isLeaf()) {
            Object[] children = BiologicalData.ClassNode.instance(d.getClass()).getAllChildren().toArray();
            for (int j = 0; j<children.length; j++) {
              Class c = (Class)children[j];
              set.add(c);
            }
          } else {
            set.add(defs[i].getLinkedClass(_class));
          }
        }
      }
      double angle = 0;
      // The ring starts at the angle pointing to the first visible connected node found, for
      // example the previous path node. Otherwise it starts at angle 0.
      Iterator iter = Edge.getConnectedNodes(this).iterator();
      while (iter.hasNext()) {
        Node n = (Node)iter.next();
        if (!n.isVisible()) {
          continue;
        }
        angle = Math.atan2(n._y - _y, n._x - _x);
        break;
      }

      double R = 75;
      // The radius is 75, plus 10 for each class beyond ten, capped at 150. For example, 14
      // classes give 115, and 20 classes would give 175, which is capped to 150.
      R += (set.size() > 10 ? set.size() - 10 : 0) * 10;
      R = (R > 150 ? 150 : R);
      double angleIncrement = (2 * Math.PI) / set.size();
      iter = set.iterator();
      while (iter.hasNext()) {
        Class c = (Class)iter.next();
        Node n = Node.instance(c);
        if (c == _class) {
          n = n.copy();
        }
        Edge.instance(this, n);
        // Nodes that are already visible keep their place, but the angle still advances, so the
        // other ring slots do not shift.
        if (!n.isVisible()) {
          n._x = _x + R * Math.cos(angle);
          n._y = _y + R * Math.sin(angle);
          n.setVisible(true);
        }
        angle += angleIncrement;
      }
    }

    /**
     * Hides every connected node that is not in the path, whatever its edge, and clears EXPLODED
     * even when this node was not the exploded one.
     */
    private void shrink() {
      Iterator iter = Edge.getConnectedNodes(this).iterator();
      while (iter.hasNext()) {
        Node n = (Node)iter.next();
        if (n.isPath()) {
          continue;
        }
        n.setVisible(false);
      }
      EXPLODED = null;
    }

    /**
     * Used to colour edges. It compares the first index of each node, so indexes 2 and 3 count as
     * joined, and 1 and 3 do not.
     */
    public static boolean isConnectedInPath(Node n1, Node n2) {
      int idx1 = PATH.indexOf(n1);
      int idx2 = PATH.indexOf(n2);
      if (idx1 == -1 || idx2 == -1) {
        return false;
      }
      if (Math.abs(idx2 - idx1) == 1) {
        return true;
      }
      return false;
    }

    private static void translate(int x, int y) {
      if (x == 0 && y == 0) {
        return;
      }
      // Every node is moved, including hidden ones, and cached shapes are moved too, so hit tests
      // stay consistent before the next paint.
      Iterator iter = INSTANCES.values().iterator();
      while (iter.hasNext()) {
        Node n = (Node)iter.next();
        n._x += x;
        n._y += y;
        if (n._shape != null) {
          n._shape = AffineTransform.getTranslateInstance(x, y).createTransformedShape(n._shape);
        }
      }
    }

    public static Dimension getDimension() {
      // The bounds start at 0..MAX_X and 0..MAX_Y, so the result is never smaller than 400 by 400.
      int min_x = 0;
      int min_y = 0;
      int max_x = MAX_X;
      int max_y = MAX_Y;
      Iterator iter = INSTANCES.values().iterator();
      while (iter.hasNext()) {
        Node n = (Node)iter.next();
        // Hidden nodes and nodes never painted do not count toward the size.
        if (!n.isVisible() || n._shape == null) {
          continue;
        }
        Rectangle r = n._shape.getBounds();
        int x1 = (int)r.getX();
        int y1 = (int)r.getY();
        int x = (int)(r.getX() + r.getWidth());
        int y = (int)(r.getY() + r.getHeight());
        max_x = (x > max_x ? x : max_x);
        max_y = (y > max_y ? y : max_y);
        min_x = (x1 < min_x ? x1 : min_x);
        min_y = (y1 < min_y ? y1 : min_y);
      }
      // Side effect: every node is shifted so that no painted shape lies at a negative coordinate.
      // For example, a shape starting at x = -30 moves all nodes right by 30 and widens the result
      // by 30. Bounds come from the shapes cached at the last paint, which translate moves too.
      translate(-min_x, -min_y);
      return new Dimension(max_x - min_x, max_y - min_y);
    }
  }

  private static class Edge {
    private static final Color COLOR_NORMAL = Color.BLACK;
    private static final Color COLOR_SELECTED = Color.RED;
    private static final Stroke STROKE = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);


    /**
     * Edges are undirected: a pair is found under either order of the two node names, and a new
     * edge is stored under the order given.
     */
    public static final Edge instance(Node n1, Node n2) {
      Edge e = (Edge) INSTANCES.get(n1.toString()+"-"+n2.toString());
      if (e == null) {
        e = (Edge) INSTANCES.get(n2.toString()+"-"+n1.toString());
      }
      if (e != null) {
        return e;
      }
      e = new Edge(n1, n2);
      INSTANCES.put(n1.toString()+"-"+n2.toString(), e);
      return e;
    }

    public static final void clear() {
      INSTANCES.clear();
    }

    private static final Map INSTANCES = Collections.synchronizedMap(new HashMap());

    private Node _node1, _node2;

    private Edge(Node n1, Node n2) {
      _node1 = n1;
      _node2 = n2;
    }

    public static boolean exists(Node n1, Node n2) {
      if (!INSTANCES.containsKey(n1.toString()+"-"+n2.toString()) &&
          !INSTANCES.containsKey(n2.toString()+"-"+n1.toString())) {
        return false;
      }
      return true;
    }

    public static Collection getConnectedNodes(Node n) {
      ArrayList set = new ArrayList();
      Iterator iter = INSTANCES.keySet().iterator();
      while (iter.hasNext()) {
        String s = (String)iter.next();
        // Matching is done on node names in the key strings. Each matching edge adds its other end
        // to the result, and a node can appear more than once.
        if (!s.startsWith(n.toString()+"-") &&
            !s.endsWith("-"+n.toString())) {
          continue;
        }
        Edge e = (Edge)INSTANCES.get(s);
        set.add(e._node1 == n
          ? e._node2
          : e._node1
        );
      }
      return set;
    }
    public static void paintAll(Graphics2D g) {
      Iterator iter = INSTANCES.values().iterator();
      while (iter.hasNext()) {
        Edge e = (Edge)iter.next();
        e.paintNode(g);
      }
    }

    public void paintNode(Graphics2D g) {
      // An edge is drawn only while both ends are visible, so shrinking a node also hides its ring
      // lines.
      if (!_node1.isVisible() || !_node2.isVisible()) {
        return;
      }
      // Lines between consecutive path nodes are drawn red, and all others black.
      if (Node.isConnectedInPath(_node1, _node2)) {
        g.setColor(COLOR_SELECTED);
      } else {
        g.setColor(COLOR_NORMAL);
      }
      Stroke stroke = g.getStroke();
      g.setStroke(STROKE);
      Point p1 = _node1.getCenterPosition(g);
      Point p2 = _node2.getCenterPosition(g);
      g.drawLine((int)p1.getX(), (int)p1.getY(), (int)p2.getX(), (int)p2.getY());
      // The caller's stroke is put back so that the nodes painted afterwards are not affected.
      g.setStroke(stroke);
    }
  }

  public Dimension getPreferredScrollableViewportSize() {
    // The viewport asks for the full canvas, which is at least 400 by 400.
    return getPreferredSize();
  }

  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    // Scrolling moves 25 pixels per unit or block, in either direction.
    return 25;
  }

  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 25;
  }

  public boolean getScrollableTracksViewportWidth() {
    // Returning false keeps the canvas at its own preferred size, so an enclosing scroll pane
    // scrolls instead of shrinking it.
    return false;
  }

  public boolean getScrollableTracksViewportHeight() {
    return false;
  }
}
