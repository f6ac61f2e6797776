/*
 * Provides internal frames that a static registry keeps unique per id when they are not
 * degenerate, and that swap embedded Java 3D canvases for snapshot images as frames gain and lose
 * focus. The static instance factories consult the registry first, and hasExistingInstance brings
 * an already registered frame to the current desktop and front instead of building a new one. Each
 * constructor calls init, which registers the frame, attaches the shared listeners and hands the
 * frame to DISCOVERYspace. A container listener on the content pane adds the 3D activation
 * listener only while a J3DPanel sits somewhere in the frame, and a right-click popup lets the
 * user rename the frame or move it to another desktop.
 */
package ca.talralix.discoveryspace;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class ApplicationInternalFrame extends JInternalFrame
  {
    /**
     * Maps an id to its live non-degenerate frame; entries are added in init and removed when the
     * frame closes, so a closed frame's id can be reused. Degenerate frames are never stored here.
     */
    private static final HashMap INTERNAL_FRAMES = new HashMap();
    private String _id       = null;
    /**
     * True lets any number of frames share the id; false makes init refuse a second frame under
     * the same id.
     */
    private boolean _degenerate = true;



    /**  Creates an internal frame registered under the given id.
     *   Non-degenerate frames are unique per id.
     *
     *   @param id         The id under which the frame is registered.
     *   @param degenerate If false, only one frame with this id may exist.
     */
    public ApplicationInternalFrame(String id, boolean degenerate)
      {
        // The fields must be set before init, since init checks and registers the frame by _id and
        // _degenerate.
        _id = id;
        _degenerate = degenerate;
        init(); // initialize internal structures.
      }

    /**
     * Each remaining constructor passes the title and window flags to JInternalFrame, then sets
     * the same fields before init reads them.
     */
    public ApplicationInternalFrame(String id, boolean degenerate, String title)
      {
        super(title);
        _id = id;
        _degenerate = degenerate;
        init(); // initialize internal structures.
      }

    public ApplicationInternalFrame(String id, boolean degenerate, String title, boolean resizable)
      {
        super(title, resizable);
        _id = id;
        _degenerate = degenerate;
        init(); // initialize internal structures.
      }

    public ApplicationInternalFrame(String id, boolean degenerate, String title, boolean resizable, boolean closable)
      {
        super(title, resizable, closable);
        _id = id;
        _degenerate = degenerate;
        init(); // initialize internal structures.
      }

    public ApplicationInternalFrame(String id, boolean degenerate, String title, boolean resizable, boolean closable, boolean maximizable)
      {
        super(title, resizable, closable, maximizable);
        _id = id;
        _degenerate = degenerate;
        init(); // initialize internal structures.
      }

    public ApplicationInternalFrame(String id, boolean degenerate, String title, boolean resizable, boolean closable, boolean maximizable, boolean iconifiable)
      {
        super(title, resizable, closable, maximizable, iconifiable);
        _id = id;
        _degenerate = degenerate;
        init(); // initialize internal structures.
      }

    /**
     * With degenerate false and a frame already registered, that frame is returned; otherwise a
     * new frame is built, here titled with the id itself. The overloads below differ only in the
     * constructor they forward to.
     */
    public static final ApplicationInternalFrame instance(String id, boolean degenerate)
      {
        // hasExistingInstance is reached only when degenerate is false, and besides answering it
        // moves the registered frame to the current desktop and raises it.
        if (!degenerate && hasExistingInstance(id)) return (ApplicationInternalFrame)INTERNAL_FRAMES.get(id);
        return new ApplicationInternalFrame(id, degenerate, id);
      }

    public static final ApplicationInternalFrame instance(String id, boolean degenerate, String title)
      {
        if (!degenerate && hasExistingInstance(id)) return (ApplicationInternalFrame)INTERNAL_FRAMES.get(id);
        return new ApplicationInternalFrame(id, degenerate, title);
      }

    public static final ApplicationInternalFrame instance(String id, boolean degenerate, String title, boolean resizable)
      {
        if (!degenerate && hasExistingInstance(id)) return (ApplicationInternalFrame)INTERNAL_FRAMES.get(id);
        return new ApplicationInternalFrame(id, degenerate, title, resizable);
      }

    public static final ApplicationInternalFrame instance(String id, boolean degenerate, String title, boolean resizable, boolean closable)
      {
        if (!degenerate && hasExistingInstance(id)) return (ApplicationInternalFrame)INTERNAL_FRAMES.get(id);
        return new ApplicationInternalFrame(id, degenerate, title, resizable, closable);
      }

    public static final ApplicationInternalFrame instance(String id, boolean degenerate, String title, boolean resizable, boolean closable, boolean maximizable)
      {
        if (!degenerate && hasExistingInstance(id)) return (ApplicationInternalFrame)INTERNAL_FRAMES.get(id);
        return new ApplicationInternalFrame(id, degenerate, title, resizable, closable, maximizable);
      }

    public static final ApplicationInternalFrame instance(String id, boolean degenerate, String title, boolean resizable, boolean closable, boolean maximizable, boolean iconifiable)
      {
        if (!degenerate && hasExistingInstance(id)) return (ApplicationInternalFrame)INTERNAL_FRAMES.get(id);
        return new ApplicationInternalFrame(id, degenerate, title, resizable, closable, maximizable, iconifiable);
      }

    /**  This method is called by the constructors after
     *   the constructor has set up it's own data and called
     *   the super class's constructor.
     */
    private void init()
      {

        // Constructing a non-degenerate frame directly while another with the same id is
        // registered fails here; the instance factories avoid this by returning the registered
        // frame instead.
        if (!_degenerate && INTERNAL_FRAMES.get(_id) != null ) throw new UnsupportedOperationException(
                                              new StringBuffer().append("A frame with the id '")
                                                       .append(_id)
                                                       .append("' already exists.").toString());

        // The entry is removed only through INTERNAL_FRAME_LISTENER's internalFrameClosed.
        if (!_degenerate) INTERNAL_FRAMES.put(_id, this);

        addInternalFrameListener( INTERNAL_FRAME_LISTENER );

        // Watches the content pane so the 3D activation listener is attached only while the frame
        // holds a J3DPanel at any depth.
        getContentPane().addContainerListener(new ContainerListener()
          {
            public void componentAdded(ContainerEvent e)
              {
                InternalFrameListener[] listeners = getInternalFrameListeners();
                // Listener lists accept duplicates, so this check stops another copy being added
                // on every component insertion.
                for (int i = 0; i < listeners.length; i++) if (listeners[i] == INTERNAL_FRAME_3D_LISTENER)
                  {
                    System.out.println("Already have listener.");
                    return;
                  }
                // Searches the whole subtree of the pane that changed, since a J3DPanel may be
                // nested inside other containers.
                for
                  (
                    Iterator iter = getContainerChildren(e.getContainer()).iterator();
                    iter.hasNext();
                  )
                  {
                    Object o = iter.next();
                    if (o instanceof J3DPanel)
                      {
                        addInternalFrameListener(INTERNAL_FRAME_3D_LISTENER);
                        return;
                      }
                  }
              }

            public void componentRemoved(ContainerEvent e)
              {
                InternalFrameListener[] listeners = getInternalFrameListeners();
                boolean found = false;
                for (int i = 0; i < listeners.length; i++) if (listeners[i] == INTERNAL_FRAME_3D_LISTENER)
                  {
                    found = true;
                    break;
                  }
                // Nothing to detach when the 3D listener was never added.
                if (!found) return;
                // Any J3DPanel still found under the content pane keeps the listener attached.
                for
                  (
                    Iterator iter = getContainerChildren(getContentPane()).iterator();
                    iter.hasNext();
                  )
                  {
                    Object o = iter.next();
                    if (o instanceof J3DPanel) return;
                  }
                removeInternalFrameListener(INTERNAL_FRAME_3D_LISTENER);
              }
          });
        // Right-clicks on the frame itself open the desktop popup.
        addMouseListener(MOUSE_LISTENER);

        Component[] comps = getComponents();
        for (int i = 0; i < comps.length; i++)
          {
            // Each direct child except the root pane gets the same listener, since mouse events go
            // to the child under the pointer rather than to the frame.
            if (!(comps[i] instanceof JRootPane)) comps[i].addMouseListener(MOUSE_LISTENER);
          }

        // Registration with DISCOVERYspace comes last, after the listeners are in place.
        DISCOVERYspace.addInternalFrame(this);
      }  // end of ApplicationInternalFrame::init()

    /**
     * Rebuilt on each show so its desktop list matches DISCOVERYspace's desktops at that moment; a
     * single instance is shared by all frames.
     */
    private static final class ChangeDesktopPopup extends JPopupMenu
      {
        /**
         * Static and set on each show, so the shared action listener acts on the frame the popup
         * was last opened for.
         */
        private static JInternalFrame _frame;

        private JLabel jLabel = new JLabel(" Available Desktops:");
        private JMenuItem jMenuItem = new JMenuItem("Rename Window...");
        private JSeparator jSeparator = new JSeparator(JSeparator.HORIZONTAL);

        public ChangeDesktopPopup()
          {
            // Only the rename item gets an action command; desktop items fall back to their text
            // as the command, which the listener parses.
            jMenuItem.addActionListener(AL);
            jMenuItem.setActionCommand("RENAME_WINDOW");
          }

        public void show(Component c, int x, int y)
          {
            // The caller must pass the frame itself; MOUSE_LISTENER resolves a direct child to its
            // parent frame first.
            _frame = (JInternalFrame)c;

            // Clearing first keeps desktop items from piling up across shows; the fixed label,
            // separator and rename item are added again each time.
            removeAll();
            add(jLabel);
            add(jSeparator);

            JDesktopPane[] desktops = DISCOVERYspace.getAllDesktops();
            JDesktopPane  current = DISCOVERYspace.getCurrentDesktop();
            for (int i = 0; i < desktops.length; i++)
              {
                // Labels are one-based: the first desktop shows as Desktop 1, which the listener
                // turns back into index 0.
                JRadioButtonMenuItem item = new JRadioButtonMenuItem("Desktop " + (i + 1), false);
                item.addActionListener(AL);
                if (current == desktops[i]) item.setSelected(true);
                add(item);
              }
            add(jSeparator);
            add(jMenuItem);
            super.show(c, x, y);
          }

        //  ActionListener used in the JPopupMenu - enables renaming and reparenting of
        //  internal frames to different desktops.
        private static java.awt.event.ActionListener AL = new java.awt.event.ActionListener()
          {
            // Dispatches on the command: the rename command opens a dialog, and anything else is
            // treated as a desktop item.
            public void actionPerformed(ActionEvent e)
              {
                //  'Rename Window' button has been selected.
                if (e.getActionCommand().equals("RENAME_WINDOW"))
                  {
                    JTextField jTextField = new JTextField(25);
                    // Prefills the field with the current title; the title changes only when the
                    // dialog returns OK_OPTION.
                    jTextField.setText(_frame.getTitle());
                    JPanel jPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
                    jPanel.add(new JLabel("New Window Name: "));
                    jPanel.add(jTextField);
                    int result = ApplicationDialog.instance
                                                  (
                                                    "Rename Window",
                                                    jPanel,
                                                    ApplicationDialog.BUTTONS_OK_CANCEL
                                                  );
                    if (result == ApplicationDialog.OK_OPTION)
                      {
                        _frame.setTitle(jTextField.getText());
                      }
                    return;
                  }

                JMenuItem item = (JMenuItem)e.getSource();
                // Takes the word after the space, e.g. Desktop 3 yields 3, which selects index 2
                // of getAllDesktops.
                int desktopNum = Integer.parseInt(item.getText().split(" ")[1]);
                JDesktopPane dest = DISCOVERYspace.getAllDesktops()[desktopNum-1];
                // The move starts from the current desktop; choosing the current desktop's own
                // item passes the same pane as both source and destination.
                JDesktopPane src = DISCOVERYspace.getCurrentDesktop();
                DISCOVERYspace.moveInternalFrame(_frame, src, dest);
              }

          };
      }

    /**
     * One popup shared by all frames, built once when the class loads.
     */
    private final static JPopupMenu jPopupMenu = new ChangeDesktopPopup();
    /**
     * Reacts only to the third mouse button and opens the popup at the click's coordinates.
     */
    private static final MouseListener MOUSE_LISTENER = new MouseAdapter()
      {
        public void mouseClicked(MouseEvent e)
          {
            if (e.getButton() == MouseEvent.BUTTON3)
              {
                if (e.getSource() instanceof JInternalFrame)
                  {
                    jPopupMenu.show((Component)e.getSource(), e.getX(), e.getY());
                  }
                else if (((Component)e.getSource()).getParent() instanceof JInternalFrame)
                  {
                    // A click on one of the frame's direct children is redirected to that frame,
                    // so ChangeDesktopPopup receives a JInternalFrame.
                    jPopupMenu.show(((Component)e.getSource()).getParent(), e.getX(), e.getY());
                  }
                else
                  {
                    System.err.println("ApplicationInternalFrame : Can't find internal frame.");
                  }
              }
          }
        public void mousePressed(MouseEvent e) {}
        public void mouseReleased(MouseEvent e) {}
        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}
      };

    /*  This method handles the toggling of lightweight to heavyweight
     *  components for J3DPanel components.  Assumes that all the
     *  J3DPanel components can also be found in the contentPane of
     *  JInternalFrame.
     *
     *  E.g. contentPane( root ) -> J3DPanel -> J3DJPeer, or
     *       contentPane( root ) -> J3DPanel, or
     *
     */
    private boolean _moved = false;
    /**
     * Shows every ApplicationInternalFrame on the current desktop as 3D snapshots and sends it
     * back, then raises this frame above them.
     */
    private void orderFrames()
      {
        Component[] comps = DISCOVERYspace.getCurrentDesktop().getComponents();
        for (int i = 0; i < comps.length; i++)
          {
            if (comps[i] instanceof ApplicationInternalFrame)
              {
                ((ApplicationInternalFrame)comps[i]).make3DComponentsLightweight();
                ((JInternalFrame)comps[i]).moveToBack();
              }
          }
        moveToFront();
      }

    /**
     * Swaps each J3DPanel under the content pane for its snapshot button; panels already
     * lightweight return at once.
     */
    private void make3DComponentsLightweight()
      {
        Component[] comps = getAllComponentChildren();
        for (int i = 0; i < comps.length; i++)
          {
            if (comps[i] instanceof J3DPanel)
              {
                ((J3DPanel)comps[i]).makeLightweight();
              }
          }
      }

    /**
     * Alternate spelling that delegates to center.
     */
    public void centre()
      {
        center();
      }

    /**
     * Centres the frame in whichever desktop holds it, clamping each axis at 0. E.g. an 800x600
     * desktop and a 1000x400 frame give x = -100, clamped to 0, and y = 100.
     */
    public void center()
      {

        JDesktopPane pane = DISCOVERYspace.findInternalFrameDesktop(this);

        Dimension d1 = pane.getSize();
        Dimension d2 = getSize();
        int x = (int)((d1.getWidth() - d2.getWidth())/2);
        int y = (int)((d1.getHeight() - d2.getHeight()) / 2);

        setLocation( (x < 0 ? 0 : x), (y < 0 ? 0 : y) );
      }

    /**
     * Depth-first preorder: each child is listed before its descendants, and every child that is a
     * Container, which includes all Swing components, is descended into.
     */
    private Collection getContainerChildren(Container c)
      {
        ArrayList list = new ArrayList();
        Component[] comps = c.getComponents();
        for (int i = 0; i < comps.length; i++)
          {
            list.add(comps[i]);
            if (comps[i] instanceof Container) list.addAll(getContainerChildren((Container)comps[i]));
          }
        return list;
      }

    /**
     * Flattens the content pane's subtree into an array; the frame's title bar and root pane are
     * not part of it.
     */
    private Component[] getAllComponentChildren()
      {
        Collection collection = getContainerChildren( getContentPane() );
        return (Component[])collection.toArray(new Component[collection.size()]);
      }

    /**
     * Attached per frame by the content-pane listener: on activation each J3DPanel shows its live
     * canvas, and on deactivation it swaps in a snapshot of the canvas.
     */
    private static final InternalFrameListener INTERNAL_FRAME_3D_LISTENER = new InternalFrameListener()
      {
        public void internalFrameOpened(InternalFrameEvent e) {}

        public void internalFrameDeactivated(InternalFrameEvent e)
          {
            Component[] comps = ((ApplicationInternalFrame)e.getInternalFrame()).getAllComponentChildren();
            for (int i = 0; i < comps.length; i++) if (comps[i] instanceof J3DPanel)
              {
                ((J3DPanel)comps[i]).makeLightweight();
              }
          }

        public void internalFrameActivated(InternalFrameEvent e)
          {
            Component[] comps = ((ApplicationInternalFrame)e.getInternalFrame()).getAllComponentChildren();
            for (int i = 0; i < comps.length; i++) if (comps[i] instanceof J3DPanel)
              {
                ((J3DPanel)comps[i]).makeHeavyweight();
              }
          }

        public void internalFrameClosing(InternalFrameEvent e) {}
        public void internalFrameClosed(InternalFrameEvent e) {}
        public void internalFrameIconified(InternalFrameEvent e) {}
        public void internalFrameDeiconified(InternalFrameEvent e) {}
      };

    /**
     * Shared by all frames; its only effect is to drop the closed frame's id from INTERNAL_FRAMES,
     * after which instance builds a fresh frame for that id.
     */
    private static final InternalFrameListener INTERNAL_FRAME_LISTENER = new InternalFrameListener()
      {
        public void internalFrameOpened(InternalFrameEvent e) {}
        public void internalFrameDeactivated(InternalFrameEvent e) {}
        public void internalFrameActivated(InternalFrameEvent e) {}


        public void internalFrameClosing(InternalFrameEvent e) {}
        public void internalFrameClosed(InternalFrameEvent e)
          {

            ApplicationInternalFrame.INTERNAL_FRAMES.remove( ((ApplicationInternalFrame)e.getInternalFrame())._id );

          }
        public void internalFrameIconified(InternalFrameEvent e) {}
        public void internalFrameDeiconified(InternalFrameEvent e) {}

      };

    /**
     * Returns false only when no frame is registered under the id. Otherwise the frame is moved to
     * the current desktop if needed, and once found among that desktop's children every other
     * internal frame is sent back and the frame is de-iconified, raised, shown and focused.
     */
    private static boolean hasExistingInstance(String id)
      {
        ApplicationInternalFrame frame = (ApplicationInternalFrame)INTERNAL_FRAMES.get(id);
        if (frame == null) return false;

        JDesktopPane desktop = DISCOVERYspace.findInternalFrameDesktop(frame);
        JDesktopPane current_desktop = DISCOVERYspace.getCurrentDesktop();
        // Moving before the scan lets the loop below find the frame among the current desktop's
        // children.
        if (desktop != current_desktop) DISCOVERYspace.moveInternalFrame(frame, desktop, current_desktop);

        Component[] comps = current_desktop.getComponents();
        for (int i = 0 ; i < comps.length; i++)
          {

            if (comps[i] instanceof JInternalFrame && comps[i] == frame)
              {
                for (int j = 0; j < comps.length; j++)
                  {
                    if (j != i && comps[j] instanceof JInternalFrame) ((JInternalFrame)comps[j]).moveToBack();
                  }
                // A veto leaves the frame iconified; only a warning is printed, and the frame is
                // still raised and shown.
                if (((JInternalFrame)comps[i]).isIcon()) try { ((JInternalFrame)comps[i]).setIcon(false); } catch (PropertyVetoException ex)
                  {
                    //  Nothing much to do but warn any developers of the exception.
                    System.err.println(new StringBuffer().append("Warning JInternalFrame.setIcon( boolean ): ").append(ex.getMessage()).toString());
                  }
                ((JInternalFrame)comps[i]).moveToFront();
                ((JInternalFrame)comps[i]).setVisible(true);
                ((JInternalFrame)comps[i]).grabFocus();
                return true;
              }
          }

        return true;
      }

    /**
     * Holds either a Java 3D canvas or a borderless button showing a snapshot of it, one at a
     * time. Java 3D is reached only by reflection, so this class loads without it but construction
     * fails when javax.media.j3d.Canvas3D cannot be found.
     */
    public static class J3DPanel extends JPanel
      {
        /**
         * The live canvas, checked in the constructor to be a Canvas3D or a subclass of it.
         */
        private Component canvas3d__heavyweight = null;
        private JButton jButton__lightweight = new JButton();
        private ImageIcon imageIcon__lightweight = new ImageIcon();

        public J3DPanel(Component canvas3D)
          {
            Class canvas3d = null;
            try { canvas3d = Class.forName("javax.media.j3d.Canvas3D"); } catch (ClassNotFoundException ex)
              {
                throw new RuntimeException("Java3D is not installed properly.", ex);
              }
            // Rejects any component that is not a Canvas3D, naming the class actually passed.
            if (!canvas3d.isAssignableFrom(canvas3D.getClass())) throw new IllegalArgumentException
                  (
                    new StringBuffer()
                              .append("Argument was ")
                              .append(canvas3D.getClass().getName())
                              .append(", but class javax.media.j3d.Canvas3D required.")
                              .toString()
                  );
            canvas3d__heavyweight = canvas3D;
            init();
          }

        private void init()
          {
            jButton__lightweight.setBorderPainted(false);
            // A 1x1 grid makes whichever single child is present fill the panel.
            setLayout(new GridLayout(1,1));
            // The panel starts lightweight: the canvas is added only by makeHeavyweight, and the
            // button has no icon until makeLightweight runs.
            add(jButton__lightweight);
          }

        /**
         * Returns early when the canvas is already a child, so repeated activations do not add it
         * twice.
         */
        public void makeHeavyweight()
          {
            Component[] comps = getComponents();
            for (int i = 0; i < comps.length; i++)
              {
                if (comps[i].equals(canvas3d__heavyweight)) return;
              }
            remove(jButton__lightweight);
            add(canvas3d__heavyweight);
          }

        /**
         * Returns early when the button is already showing. The snapshot is read before the canvas
         * is removed, and the same ImageIcon is reused with the new image.
         */
        public void makeLightweight()
          {
            Component[] comps = getComponents();
            for (int i = 0; i < comps.length; i++)
              {
                if (comps[i].equals(jButton__lightweight)) return;
              }
            imageIcon__lightweight.setImage(getCanvasImage());
            jButton__lightweight.setIcon(imageIcon__lightweight);
            remove(canvas3d__heavyweight);
            add(jButton__lightweight);
          }
        /**
         * Reads the canvas's colour buffer by reflection: a RASTER_COLOR Raster with
         * ALLOW_IMAGE_READ, sized to the canvas, is given an RGB ImageComponent2D of the same
         * size, filled by readRaster on the canvas's GraphicsContext3D, and its BufferedImage is
         * returned. Any failure is rethrown wrapped in a RuntimeException.
         */
        public BufferedImage getCanvasImage()
          {
            try
              {
                Object ctx = canvas3d__heavyweight.getClass().getMethod("getGraphicsContext3D", null).invoke(canvas3d__heavyweight, null);

                Class raster_class = Class.forName("javax.media.j3d.Raster");

                Object raster = raster_class.newInstance();
                // These constants are static, so the instance passed to getInt plays no part in
                // the value read.
                int raster_type = raster_class.getDeclaredField("RASTER_COLOR").getInt( raster );
                int raster_cap = raster_class.getDeclaredField("ALLOW_IMAGE_READ").getInt( raster );

                raster_class.getMethod("setType", new Class[] { Integer.TYPE }).invoke( raster, new Object[] { new Integer(raster_type) } );
                raster_class.getMethod("setCapability", new Class[] { Integer.TYPE }).invoke( raster, new Object[] { new Integer(raster_cap) } );
                Dimension d = canvas3d__heavyweight.getSize();
                raster_class.getMethod("setSize", new Class[] { Dimension.class }).invoke(raster, new Object[] { d });

                Class ic2d_class = Class.forName("javax.media.j3d.ImageComponent2D");

                // Matches the ImageComponent2D constructor taking format, width and height as
                // three ints.
                Object ic2d = ic2d_class.getConstructor
                      (
                        new Class[] { Integer.TYPE, Integer.TYPE, Integer.TYPE }
                      )
                      .newInstance
                      (
                        new Object[]
                        {
                          new Integer( ic2d_class.getField("FORMAT_RGB").getInt( null ) ),
                          new Integer( d.width ),
                          new Integer( d.height )
                        }
                      );

                raster_class.getMethod("setImage", new Class[] { ic2d_class }).invoke(raster, new Object[] { ic2d });

                ctx.getClass().getMethod("readRaster", new Class[] { raster_class }).invoke(ctx, new Object[] { raster });

                Object ic2d_result = raster_class.getMethod("getImage", null).invoke(raster, null);

                return (BufferedImage)ic2d_result.getClass().getMethod("getImage", null).invoke(ic2d_result, null);
              }
            catch (Exception ex)
              {
                throw new RuntimeException(ex);
              }
          }
        /**
         * Only prints a warning to standard error; the panel is left unchanged.
         */
        public void refresh()
          {
            System.err.println("WARNING: ApplicationInternalFrame.J3DPanel.refresh() not implemented.");
          }
      }

  }
