/*
 * Builds the application's main window: a menu bar with a toolbar strip on top, a set of
 * switchable desktop panes in the centre and, along the bottom, a desktop selector with plugin
 * status bars and a memory gauge. Most state is static and so shared by every instance: the
 * desktop list, the current index, the desktop image and the toolbars. setNumberDesktops grows or
 * shrinks that list and keeps the selector buttons, the ">>" popup and the current index
 * consistent with it. A property change listener registered in init reacts to resource, preference
 * and project events by repainting, retitling or resizing the desktop set. Each desktop pane
 * cascades added internal frames and opens a viewer for dropped biological data.
 */
package ca.talralix.discoveryspace;

import ca.talralix.discoveryspace.gui.DataViewerWidget;
import ca.talralix.discoveryspace.gui.PathwayViewerWidget;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDragAndDrop;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * This is the main frame for the entire application.
 */
class ApplicationFrame extends JFrame
{
 /**
  * Holds one ApplicationDesktopPane per desktop, in selector order; index i matches the action
  * command String.valueOf(i) on that desktop's button or menu item.
  */
 private static LinkedList DESKTOP_LIST = new LinkedList();
 /**
  * Zero-based index into DESKTOP_LIST of the desktop shown in the content pane; every pane's
  * "DESKTOP n" label reads it.
  */
 private static int CURRENT_DESKTOP = 0;
 /**
  * Loaded when the class loads and read again in init; the listener replaces it when the
  * IMAGE_DESKTOP resource changes.
  */
 private static ImageIcon DESKTOP_IMAGE = ( ImageIcon ) ApplicationResources.get( "IMAGE_DESKTOP" );
 private static Image DESKTOP_IMAGE_SIZED = ( ( ImageIcon ) ApplicationResources.get( "IMAGE_DESKTOP" ) ).getImage();
 private static boolean BOOLEAN_DESKTOP_TILED = ( ( Boolean ) ApplicationPreferences.get( "BOOLEAN_DESKTOP_TILED" ) ).booleanValue();

 private static JToolBar DESKTOP_TOOLBAR = null;
 /**
  * Holds both the quick toggle buttons and the popup radio items, so at most one desktop choice is
  * selected across the toolbar and the menu.
  */
 private static ButtonGroup DESKTOP_TOOLBAR_BUTTONGROUP = new ButtonGroup();
 private static JPopupMenu DESKTOP_EXTRA_POPUPMENU = null;
 /**
  * Desktops with index 0 to 3 get a toggle button; index 4 and above go into the ">>" popup menu.
  */
 private static final int NUMBER_QUICK_BUTTONS = 4;
 private static JButton DESKTOP_EXTRA_BUTTON = null;

 private static JToolBar TOOLBAR = null;
 /**
  * Fixed size in pixels of each quick toggle button; the ">>" button is 4 pixels wider.
  */
 private static final int BUTTON_WIDTH = 22;
 private static final int BUTTON_HEIGHT = 22;
 
 private static final Font DESKTOP_FONT = new JLabel().getFont().deriveFont( Font.BOLD );
 
 /**
  * Shared by every selector button and menu item; the action command carries the zero-based
  * desktop index, so "2" switches to the third desktop.
  */
 private final ActionListener DESKTOP_SELECTION_ACTION_LISTENER = new ActionListener() {
  public void actionPerformed ( ActionEvent e ) {
   setCurrentDesktop ( Integer.parseInt( e.getActionCommand() ) );
  }
 };
    
 /**
  * Construct the frame
  */
 public ApplicationFrame()
 {
  // The title is set before init, so the window has its title before any listener exists to update
  // it.
  refreshTitle();
  // init creates the desktop list, so it must run before anything here calls getCurrentDesktop.
  init();

  ApplicationMenuBar menubar = new ApplicationMenuBar();
  setJMenuBar ( menubar );
  TOOLBAR = menubar.generateToolBar();
  // The stretching filler must remain the last component of TOOLBAR, because addJToolBar takes the
  // last component as the filler and re-appends it after each added toolbar.
  TOOLBAR.add ( new Box.Filler( new Dimension( 0, 0 ), new Dimension( Integer.MAX_VALUE, 0 ), new Dimension( Integer.MAX_VALUE, 0 ) ) );
  getContentPane().add ( TOOLBAR, BorderLayout.NORTH );
  //*** MENUBAR CREATED
  menubar.createFileMenu();
  menubar.createViewMenu();
  menubar.createDataMenu();
  // Plugins add their menus after File, View and Data and before Help, so Help stays the last
  // menu.
  DISCOVERYspace.getApplicationPluginManager().acquireMenuBarFunctionality ( getJMenuBar() );
  menubar.createHelpMenu();

  // Ensures the first desktop is painted with the image and tiling flag that init loaded.
  refreshDesktopImage();
  getCurrentDesktop().repaint();
 }

 /**
  * Adds a toolbar to the current toolbar arrangement.
  * The toolbar will be inserted after the other toolbars
  * with vertical separators added before it.
  *
  * @param toolbar The toolbar to add.
  * @param align Unused.
  */
 public void addJToolBar ( final JToolBar toolbar, final int align )
 {
  // Takes off the trailing filler so the new toolbar lands before it, then re-appends it so the
  // filler still pushes everything to the left.
  Component filler = TOOLBAR.getComponent ( TOOLBAR.getComponentCount() - 1 );
  TOOLBAR.remove ( filler );
  TOOLBAR.add ( new JSeparator( SwingConstants.VERTICAL ) );
  TOOLBAR.add ( new JSeparator( SwingConstants.VERTICAL ) );
  TOOLBAR.add ( toolbar );
  TOOLBAR.add ( filler );
  // Removes the nested toolbar's own border and dragging so it blends into the main strip.
  toolbar.setBorderPainted ( false );
  toolbar.setBorder ( new EmptyBorder ( 0, 0, 0, 0 ) );
  toolbar.setFloatable ( false );
  TOOLBAR.revalidate();
  TOOLBAR.repaint();
 }

 /**
  * Removes a toolbar from the toolbar arrangement.
  * This method is also responsible for removing
  * the surrounding JSeparator objects added when
  * the toolbar was added.
  *
  * @param toolbar The toolbar to remove.
  */
 public void removeJToolBar ( final JToolBar toolbar )
 {
  // Throws for a toolbar that was never added, before any component is removed.
  int idx = TOOLBAR.getComponentIndex ( toolbar );
  if ( idx == -1 ) {
   throw new IllegalArgumentException ( "Toolbar to remove was not found." );
  }
  // The two separators sit directly before the toolbar; removing index idx - 2 twice takes both,
  // since the second separator slides into that slot after the first removal. With the toolbar at
  // 7, the separators at 5 and 6 go and the toolbar moves to 5.
  TOOLBAR.remove ( idx - 2 );
  TOOLBAR.remove ( idx - 2 );
  TOOLBAR.remove ( toolbar );
  TOOLBAR.revalidate();
  TOOLBAR.repaint();
 }
    
 /**
  * Component initialization.
  */
 private void init()
 {
  // The icon comes from the system class path, not through ApplicationResources.
  setIconImage ( Toolkit.getDefaultToolkit().getImage ( ClassLoader.getSystemResource( "icons/frame.gif" ) ) );
  // Enabling these masks makes the frame receive window and component events in processWindowEvent
  // and processComponentEvent.
  enableEvents( AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK );
  getContentPane().setLayout( new BorderLayout() );
 
  // Create and set the number of desktops.
  setNumberDesktops ( ( ( Integer )ApplicationPreferences.get( "INTEGER_DESKTOP_COUNT" ) ).intValue() );
  // setNumberDesktops has filled DESKTOP_LIST by now, so index 0 exists.
  getContentPane().add( getCurrentDesktop(), BorderLayout.CENTER );


  // Register as a listener to all changes to preferences and resources
  PropertyChangeListener listener = new PropertyChangeListener() {
   public void propertyChange( final PropertyChangeEvent evt ) {
    // ApplicationResources events are recognised by their source being the class object itself;
    // the class is looked up once and cached in resourcesClass.
    if ( ( resourcesClass == null ? resourcesClass = ApplicationFrame.loadClass( "ca.talralix.discoveryspace.ApplicationResources" ) : resourcesClass ).equals( evt.getSource() ) ) {
     // Each branch that handles an event returns, so an event never reaches the checks that follow
     // it.
     if ( evt.getPropertyName().equals( "IMAGE_DESKTOP" ) ) {
      DESKTOP_IMAGE = ( ImageIcon )evt.getNewValue();
      DESKTOP_IMAGE_SIZED = DESKTOP_IMAGE.getImage();
      getCurrentDesktop().repaint();
      return;
     } else if ( evt.getPropertyName().equals( "APPLICATION_PROJECT" ) ) {
      refreshTitle();
      return;
     }
    }
    // Preference names arrive with a DEFAULT_SCHEMA. prefix, unlike the plain keys passed to
    // ApplicationPreferences.get.
    if ( ( preferencesClass == null ? preferencesClass = ApplicationFrame.loadClass( "ca.talralix.discoveryspace.ApplicationPreferences" ) : preferencesClass ).equals( evt.getSource() ) ) {
     if ( evt.getPropertyName().equals( "DEFAULT_SCHEMA.BOOLEAN_DESKTOP_TILED" ) ) {
      BOOLEAN_DESKTOP_TILED = ( ( Boolean )evt.getNewValue() ).booleanValue();
      refreshDesktopImage();
      getCurrentDesktop().repaint();
      return;
     } else if ( evt.getPropertyName().equals( "DEFAULT_SCHEMA.COLOR_DESKTOP_BACKGROUND" ) ) {
      // The colour goes to every desktop, not only the visible one, so switching shows the new
      // colour at once.
      for ( int i = 0; i < DESKTOP_LIST.size(); i++ ) {
       ( ( JDesktopPane )DESKTOP_LIST.get( i ) ).setBackground( ( Color )evt.getNewValue() );
      }
      getCurrentDesktop().repaint();
      return;
     } else if ( evt.getPropertyName().equals( "DEFAULT_SCHEMA.INTEGER_DESKTOP_COUNT" ) ) {
      setNumberDesktops( ( ( Integer )evt.getNewValue() ).intValue() );
      return;
     } else if ( evt.getPropertyName().equals( "DEFAULT_SCHEMA.APPLICATION_TITLE" ) ) {
      refreshTitle();
      return;
     }
    }
    
    // Project events come from project instances, so the test is on the source's class and not on
    // its identity.
    if ( ( projectClass == null ? projectClass = ApplicationFrame.loadClass( "ca.talralix.discoveryspace.ApplicationProject" ) : projectClass ).isAssignableFrom( evt.getSource().getClass() ) ) {
     if ( evt.getPropertyName().equals( "name" ) ) {
      refreshTitle();
      return;
     }
    }
   }
  };

  // One listener serves all three sources; its tests on the event source tell them apart.
  ApplicationResources.addPropertyChangeListener( listener );
  ApplicationPreferences.addPropertyChangeListener( listener );
  ApplicationProject.addPropertyChangeListener( listener );

  // Values are read again after the listener is attached, so a change made before registration is
  // still picked up.
  DESKTOP_IMAGE = ( ImageIcon )ApplicationResources.get( "IMAGE_DESKTOP" );
  DESKTOP_IMAGE_SIZED = ( ( ImageIcon )ApplicationResources.get( "IMAGE_DESKTOP" ) ).getImage();
  BOOLEAN_DESKTOP_TILED = ( ( Boolean )ApplicationPreferences.get( "BOOLEAN_DESKTOP_TILED" ) ).booleanValue();
  repaint();
 }

 /**
  * Updates the title to reflect the current application
  * preferences value.
  */
 private void refreshTitle()
 {
  System.err.println( "REFERESHING TITLE" );
  // The base title comes from preferences; any project other than DEFAULT_PROJECT adds its name,
  // so a title "App" with project "Study" gives "App - Study".
  StringBuffer title = new StringBuffer( ApplicationPreferences.get( "APPLICATION_TITLE" ).toString() );
  ApplicationProject project = ( ApplicationProject )ApplicationResources.get( "APPLICATION_PROJECT" );
  if ( project != ApplicationProject.DEFAULT_PROJECT )
  {
   title.append( " - " ).append( project.get( "name" ).toString() );
  }
  setTitle( title.toString() );
  repaint();
 }

 /**
  * Obtains a reference to the current desktop
  * used by this frame.
  */
 JDesktopPane getCurrentDesktop()
 {
  // Throws if CURRENT_DESKTOP is outside the list; setCurrentDesktop and setNumberDesktops keep it
  // within range.
  return ( JDesktopPane )DESKTOP_LIST.get( CURRENT_DESKTOP );
 }

 /**
  * Obtains an array of all the desktops.
  */
 JDesktopPane[] getAllDesktops()
 {
  // Returns an array sized to the list, so later changes to the list do not change it.
  return ( JDesktopPane[] )DESKTOP_LIST.toArray( new JDesktopPane[ DESKTOP_LIST.size() ] );
 }

 /**
  * Sets the current desktop to one that
  * is specified by the parameter
  */
 private void setCurrentDesktop( final int idx )
 {
  // Rejects any index without a desktop before changing state, so a bad call leaves the shown
  // desktop as it was.
  if ( idx < 0 || idx >= DESKTOP_LIST.size() ) {
   throw new IllegalArgumentException( "Specified desktop index was out of bounds." );
  }
  // The old pane must be taken off while CURRENT_DESKTOP still points to it, because
  // getCurrentDesktop reads the index.
  getContentPane().remove( getCurrentDesktop() );
  CURRENT_DESKTOP = idx;
  getContentPane().add( getCurrentDesktop(), BorderLayout.CENTER );
  // Lays out and repaints at once so the new pane fills the centre without waiting for a resize.
  // The selected button or item is left to the caller.
  getContentPane().doLayout();
  getContentPane().repaint();
 }

 /**
  * Obtains the number of desktops for this
  * application.
  */
 private int getNumberDesktops()
 {
  return DESKTOP_LIST.size();
 }
 
 /**
  * Creates a progress bar showing the memory in use;
  * clicking it forces a garbage collection.
  */
 private JComponent createMemoryMonitor()
 {
  // The range 0 to 1000 gives the gauge tenths of a percent of the maximum heap.
  final JProgressBar progressBar = new JProgressBar( JProgressBar.HORIZONTAL, 0, 1000 );
  progressBar.setBackground( Color.WHITE );
  final StringBuffer buffer = new StringBuffer();
  // Every second the tooltip and bar are refreshed from the Runtime figures; bytes are divided by
  // 1000 for the Kb text.
  new Timer( 1000, new ActionListener() {
   public void actionPerformed( ActionEvent e )
   {
    long total = Runtime.getRuntime().totalMemory();
    long free = Runtime.getRuntime().freeMemory();
    long max = Runtime.getRuntime().maxMemory();
    buffer.delete( 0, buffer.length() );
    buffer.append( "<html><table>" );
    buffer.append( "<tr><td nowrap>" ).append( String.valueOf( ( total - free ) / 1000 ) ).append( "Kb used." ).append( "</td></tr>" );
    buffer.append( "<tr><td nowrap>" ).append( String.valueOf( max / 1000 ) ).append( "Kb available." ).append( "</td></tr>" );
    buffer.append( "<tr><td><font size=-2>Click to force garbage collection.</font></td></tr>" );
    buffer.append( "</html>" );
    progressBar.setToolTipText( buffer.toString() );
    // Used memory is total minus free, as a share of the maximum heap: 64,000,000 used of
    // 256,000,000 gives 0.25, or a value of 250.
    progressBar.setValue( ( int )( ( ( float )( total - free ) / ( max ) )*1000 ) );
   }
  } ).start();
  progressBar.setStringPainted( true );
  // A single-space string keeps the painted-string height without showing a percentage.
  progressBar.setString( " " );
  progressBar.setMaximumSize( progressBar.getMinimumSize() );
  progressBar.addMouseListener( new MouseAdapter() {
   public void mouseClicked( MouseEvent e )
   {
    // The bar turns red and is painted at once so the colour shows before System.gc runs; after
    // the 2 second sleep it turns white again.
    progressBar.setBackground( Color.RED );
    progressBar.paintImmediately( progressBar.getBounds() );
    System.gc();
    try
    {
     Thread.currentThread().sleep( 2000 );
    }
    catch ( InterruptedException ex )
    {
    }
    progressBar.setBackground( Color.WHITE );
    progressBar.repaint();
   }
  } );
  return progressBar;
 }

 /**
  * Sets the number of desktops to that of
  * the integral parameter, creating
  * more desktops and removing old desktops
  * as necessary.
  */
 private void setNumberDesktops ( final int count )
 {
  // At least one desktop must remain; an equal count returns early and changes nothing.
  if ( count < 1 ) {
   throw new IllegalArgumentException( "Specified number of desktops was less than one." );
  }
  int curr_count = DESKTOP_LIST.size();
  if ( curr_count == count ) {
   return;
  }
  
  // The selector toolbar is built only on the first call, with plugin status bars first, then
  // glue, then the memory gauge at the right, and it stays in the content pane's south slot from
  // then on.
  if ( DESKTOP_TOOLBAR == null ) {  
   DESKTOP_TOOLBAR = new JToolBar( "Desktop Selector", SwingConstants.HORIZONTAL );
   DESKTOP_TOOLBAR.setFloatable( false );

   //Adding the information from the plugins as soon as toolbar is created.
   ApplicationPlugin[] plugins = DISCOVERYspace.getApplicationPluginManager().getAllPlugins();
   for ( int i = 0; i < plugins.length; i++ )
   {
    JComponent comp = plugins[ i ].getPluginStatusBar();
    if ( comp != null ) {
     DESKTOP_TOOLBAR.add( comp );
    }
   }

   DESKTOP_TOOLBAR.add( Box.createHorizontalGlue() );
   JPanel panel = new JPanel( new GridLayout( 1, 1, 0, 0 ) );
   panel.setBorder( new EmptyBorder( 0, 4, 0, 4 ) );
   JComponent memory_monitor = createMemoryMonitor();
   panel.add( memory_monitor );
   // Capping the panel at the gauge's maximum size keeps the glue from stretching the gauge.
   panel.setMaximumSize( memory_monitor.getMaximumSize() );
    
   DESKTOP_TOOLBAR.add( panel );
   getContentPane().add( DESKTOP_TOOLBAR, BorderLayout.SOUTH );
  }

  // Growing example: from 1 to 6, indexes 1 to 3 get toggle buttons, and 4 and 5 become the items
  // "Desktop 5" and "Desktop 6", with the ">>" button created when index 4 is reached.
  if ( curr_count < count ) {
   //For the new desktops, setup a listener for toolbar button.
   for ( int i = curr_count; i < count; i++ ) {
    DESKTOP_LIST.add ( createDesktopPane() );
    //Creating the toolbar buttons only for the first NUMBER_QUICK_BUTTONS desktops.
    if ( i < NUMBER_QUICK_BUTTONS ) {
     // The subclass fixes every size query at BUTTON_WIDTH by BUTTON_HEIGHT so the toolbar cannot
     // stretch the button.
     JToggleButton toggleButton = new JToggleButton( ( Icon ) ApplicationResources.get( "ICON_DESKTOP" ) )
     {
      public void paintComponent( final Graphics g )
      {
       super.paintComponent( g );
      }
      public void paintChildren( final Graphics g )
      {
        super.paintChildren( g );
        g.setFont( new Font( getFont().getName(), Font.BOLD, 9 ) );
        g.setColor( Color.WHITE );
        // Draws the one-based desktop number over the icon, taken back from the action command, so
        // command "0" shows 1.
        g.drawString( String.valueOf( Integer.parseInt( getActionCommand() ) + 1 ), 9, 14 );
      }
      public Dimension getMinimumSize()
      {
       return new Dimension( BUTTON_WIDTH, BUTTON_HEIGHT );
      }
      public Dimension getMaximumSize()
      {
       return getMinimumSize();
      }
      public Dimension getPreferredSize()
      {
       return getMinimumSize();
      }
      public Dimension getSize()
      {
       return getMinimumSize();
      }
     };

     toggleButton.setToolTipText( new StringBuffer(). append( "Switch to desktop " ).append( i + 1 ).toString() );
     toggleButton.setActionCommand( String.valueOf( i ) );
     toggleButton.addActionListener( DESKTOP_SELECTION_ACTION_LISTENER );
     DESKTOP_TOOLBAR_BUTTONGROUP.add( toggleButton );
     // Desktop 0 starts selected, matching the initial CURRENT_DESKTOP of 0.
     if ( i == 0 ) {
      toggleButton.setSelected( true );
     }

     DESKTOP_TOOLBAR.add( toggleButton );
    } else {
     //The remaining desktops are selected from a popup menu.
     if ( DESKTOP_EXTRA_POPUPMENU == null ) {
      // The popup and its ">>" button are made together the first time a desktop beyond the quick
      // buttons is added, and the button is placed after the quick buttons.
      DESKTOP_EXTRA_POPUPMENU = new JPopupMenu( "DESKTOP_EXTRA_POPUPMENU" );
      DESKTOP_EXTRA_BUTTON = new JButton( ">>" ) {
       public Dimension getMinimumSize()
       {
        return new Dimension( BUTTON_WIDTH + 4, BUTTON_HEIGHT );
       }
       public Dimension getMaximumSize()
       {
        return getMinimumSize();
       }
       public Dimension getPreferredSize()
       {
        return getMinimumSize();
       }
       public Dimension getSize()
       {
        return getMinimumSize();
       }
      };
      DESKTOP_EXTRA_BUTTON.addMouseListener( new MouseAdapter() {
       public void mouseClicked ( final MouseEvent e ) {
        // Only a full click opens the popup, placed at the click point on the button; the other
        // mouse methods do nothing.
        DESKTOP_EXTRA_POPUPMENU.show( DESKTOP_EXTRA_BUTTON, e.getX(), e.getY() );
       }
       public void mousePressed ( final MouseEvent e )
       {
       }
       public void mouseReleased ( final MouseEvent e )
       {
       }
       public void mouseEntered ( final MouseEvent e )
       {
       }
       public void mouseExited ( final MouseEvent e )
       {
       }
      } );
      DESKTOP_TOOLBAR.add( DESKTOP_EXTRA_BUTTON );
     }
     JMenuItem menuItem = new JRadioButtonMenuItem( new StringBuffer( "Desktop " ).append( i + 1 ).toString(), false );
     menuItem.setToolTipText ( new StringBuffer( "Switch to desktop " ).append( i + 1 ).toString() );
     menuItem.setActionCommand( String.valueOf( i ) );
     menuItem.addActionListener( DESKTOP_SELECTION_ACTION_LISTENER );
     DESKTOP_TOOLBAR_BUTTONGROUP.add( menuItem );
     DESKTOP_EXTRA_POPUPMENU.add( menuItem );
    }
   }
  } else { //Dropping the # of buttons below what it was, need to cascade down.
   // When the visible desktop is about to go, the last remaining desktop is selected and shown
   // first, before the lists shrink.
   if ( CURRENT_DESKTOP >= count ) {
    //Going to have to switch the desktop. Will put it to max.
    //*** SELECT THE DESKTOP
    Enumeration elements = DESKTOP_TOOLBAR_BUTTONGROUP.getElements();
    while ( elements.hasMoreElements() ) {
     AbstractButton button = ( AbstractButton )elements.nextElement();
     if ( button.getActionCommand().equals( String.valueOf( count - 1 ) ) ) {
      button.setSelected( true );
     }
    }
    setCurrentDesktop( count - 1 );
   }

   //*** WANT TO REMOVE ALL THE BUTTONS FROM THE WIDGET
   ArrayList remove_list = new ArrayList();
   // Matches on the action command, so toggle buttons and popup items are handled alike; shrinking
   // from 6 to 3 collects the commands "3", "4" and "5".
   Enumeration elements = DESKTOP_TOOLBAR_BUTTONGROUP.getElements();
   while ( elements.hasMoreElements() ) {
    AbstractButton button = ( AbstractButton )elements.nextElement();
    int desktop_id = Integer.parseInt( button.getActionCommand() );
    if ( desktop_id >= count ) {
     remove_list.add( button );
    }
   }
   Iterator iter = remove_list.iterator();
   while( iter.hasNext() ) {
    AbstractButton button = (AbstractButton)iter.next();   
    // Each button is taken from both the toolbar and the popup, since any one of them lives in
    // only one of those containers.
    DESKTOP_TOOLBAR.remove( button );
    if ( DESKTOP_EXTRA_POPUPMENU != null ) {
     DESKTOP_EXTRA_POPUPMENU.remove( button );
    }
    DESKTOP_TOOLBAR_BUTTONGROUP.remove( button );
   }
   // With no desktops beyond the quick buttons left, '>>' goes; growing again creates it anew.
   if ( count <= NUMBER_QUICK_BUTTONS && DESKTOP_EXTRA_BUTTON != null ) {
    DESKTOP_TOOLBAR.remove( DESKTOP_EXTRA_BUTTON );
    DESKTOP_EXTRA_BUTTON = null;
    DESKTOP_EXTRA_POPUPMENU = null;
   }

   //*** MOVE THE WINDOWS OF THE REMOVED DESKTOPS TO THE LAST REMAINING ONE
   for ( int i = curr_count - 1; i >= count; i-- ) {
    Component[] comps = ( ( JDesktopPane )DESKTOP_LIST.get( i ) ).getComponents();
    for ( int j = 0; j < comps.length; j++ ) {
     JDesktopPane desktop = ( JDesktopPane )DESKTOP_LIST.get( count - 1 );
     if ( comps[ j ] instanceof JInternalFrame ) {
      // Only internal frames move, to the last kept desktop; the pane's add override gives each
      // moved frame a new cascade position.
      desktop.add ( comps[ j ] );
     }
    }
    DESKTOP_LIST.remove( i );
   }
  }
  // The selector changes while the window shows, so it is laid out again.
  DESKTOP_TOOLBAR.revalidate();
  DESKTOP_TOOLBAR.repaint();
 }

 private final static ApplicationDesktopPane createDesktopPane()
 {
  ApplicationDesktopPane pane = new ApplicationDesktopPane();
  // New desktops take the current preference colour; later changes reach them through the
  // listener.
  pane.setBackground( ( Color )ApplicationPreferences.get( "COLOR_DESKTOP_BACKGROUND" ) );
  return pane;
 }

 /*******************************************************************
  * Adds the desktop toolbar to the current desktop pane.
  */
 private void addToolbarToCurrentDesktop()
 {
  // Puts the selector toolbar on the current desktop pane itself, which also takes it out of any
  // container it was in before.
  getCurrentDesktop().add ( DESKTOP_TOOLBAR );
 }

 /*******************************************************************
  * Removes the desktop toolbar from the current desktop pane.
  */
 private void removeDesktopToolbar()
 {
  JDesktopPane desktop = getCurrentDesktop();
  desktop.remove ( DESKTOP_TOOLBAR );
 }

 /**
  * Refreshes the representation for the desktop image
  *   depending on whether it should be tiled or not.
  * Currently performs no work.
  */
 protected void refreshDesktopImage()
 {
  if ( BOOLEAN_DESKTOP_TILED ) {
   return;
  }
 }

 /**
  * Overridden so the application exits when the
  * window is closed.
  */
 protected void processWindowEvent( final WindowEvent e )
 {
  // Closing is passed to DISCOVERYspace.exit instead of the default handling; all other window
  // events go to the superclass.
  if ( e.getID() == WindowEvent.WINDOW_CLOSING ) {
   DISCOVERYspace.exit();
  } else {
   super.processWindowEvent ( e );
  }
 }

 protected void processComponentEvent ( final ComponentEvent e )
 {
  super.processComponentEvent ( e );
  switch ( e.getID() ) {
   case ComponentEvent.COMPONENT_RESIZED :
    // Every resize asks refreshDesktopImage to update the image for the new size.
    refreshDesktopImage();
    break;
  }
 }

 /**
  * Not implemented; always confirms the exit.
  */
 private boolean confirmExit ( )
 {
  System.err.println( "Method DISCOVERYspace.confirmExit() not implemented." );
  return true;
 }
 
 /**
  * Internal Class.
  * <p>
  * Desktop pane that cascades added internal frames, accepts
  *   dropped biological data and paints the desktop image.
  */
 private static class ApplicationDesktopPane extends JDesktopPane
 {
  /**
   * Each new frame is placed one offset further along the diagonal: the first at (16, 16), the
   * second at (32, 32).
   */
  private static final int CASCADE_OFFSET = 16; // Pixels to offset each new window when cascading.
  /**
   * One count per pane, raised for each frame added and lowered when that frame is first moved or
   * is closed, whichever comes first.
   */
  private int CASCADE_COUNT = 0; // Number of windows currently cascaded.
 
  public ApplicationDesktopPane() 
  {
   init();
  }
 
  private void init() 
  {
   BiologicalDragAndDrop.makeComponentDropTarget( this, new BiologicalDragAndDrop.BiologicalDropTarget() {
    public void dragEnter( final DropTargetDragEvent e ) {
    }
    public void dragOver( final DropTargetDragEvent e ) {
    }
    public void dropActionChanged( final DropTargetDragEvent e ) {
    }
    public void dragExit( final DropTargetEvent e ) {
    }
    public void drop( final DropTargetDropEvent e ) {
     try {
      // Only data offered in the BiologicalData flavor is handled; other drops are still completed
      // with true.
      if ( e.getTransferable().isDataFlavorSupported( BiologicalDragAndDrop.getDataFlavor( biologicalDataClass == null ? biologicalDataClass = ApplicationFrame.loadClass( "ca.talralix.kdom.BiologicalData" ) : biologicalDataClass ) ) ) {
       Object o = e.getTransferable().getTransferData( BiologicalDragAndDrop.getDataFlavor( biologicalDataClass == null ? biologicalDataClass = ApplicationFrame.loadClass( "ca.talralix.kdom.BiologicalData" ) : biologicalDataClass ) );
       BiologicalDataSet set = null;
       // A single datum is wrapped in a one-element set, so the code below works on sets only.
       if ( o instanceof BiologicalData ) {
        set = new BiologicalDataSet( new BiologicalData[] { ( BiologicalData )o }, false );
       } else {
        set = ( BiologicalDataSet )o;
       }
   
       //Remove any duplicate slots if any exist
       set.distill();
    
       //*** A SINGLE PATHWAY GOES INTO A PATHWAY VIEWER, ANYTHING ELSE INTO A DATA VIEWER.
       ApplicationInternalFrame frame = new ApplicationInternalFrame( "GENERIC_DATA_VIEW", true, BiologicalData.getDummyData( set.getDataClass() ).identity(), true, true, true, true );
       frame.getContentPane().setLayout( new GridLayout( 1, 1 ) );
       try {
        // The class is looked up through the brain class loader without being initialised; if it
        // cannot be found, the exception is caught and the drop falls through to the generic data
        // viewer.
        Class c = Class.forName( "ca.talralix.discoveryspace.kdom.ImagePathway", false, BiologicalBrain.getBrainClassLoader() );
        // Only a set of exactly one item whose data class is ImagePathway or a subclass gets a
        // pathway viewer, sized by pack.
        if ( set.size() == 1 && c.isAssignableFrom( set.getDataClass() ) ) {
         frame.getContentPane().add( new PathwayViewerWidget( ( BiologicalData )set.get( 0 ) ) );
         frame.setLocation( e.getLocation() );
         frame.pack();
         frame.show();
         e.dropComplete( true );
         return;
        }
       } catch ( ClassNotFoundException ex ) {
        //FALLS THROUGH
       }
   
       frame.getContentPane().add( new DataViewerWidget( set, true ) );
       // Every other set gets a 300 by 300 data viewer at the drop point.
       frame.setSize( 300, 300 );
       frame.setLocation( e.getLocation() );
       frame.show();
       e.dropComplete( true );
       return;
      }
      e.dropComplete( true );
     } catch ( IOException ex ) {
      ex.printStackTrace();
     } catch ( UnsupportedFlavorException ex ) {
      ex.printStackTrace();
     }
    }
    public void signalDropAvailable( final BiologicalDragAndDrop.BiologicalDropClass transferable_class ) {
    }
    public void signalDropUnavailable() {
    }
    // Both drop classes are keyed on BiologicalData: one for a single datum and one for a set.
    private BiologicalDragAndDrop.BiologicalDropClass[] CLASSES = new BiologicalDragAndDrop.BiologicalDropClass[]
    {
     new BiologicalDragAndDrop.BiologicalDataDropClass( biologicalDataClass == null ? biologicalDataClass = ApplicationFrame.loadClass( "ca.talralix.kdom.BiologicalData" ) : biologicalDataClass ),
     new BiologicalDragAndDrop.BiologicalDataSetDropClass( biologicalDataClass == null ? biologicalDataClass = ApplicationFrame.loadClass( "ca.talralix.kdom.BiologicalData" ) : biologicalDataClass )
    };
    public BiologicalDragAndDrop.BiologicalDropClass[] getValidDropClasses()
    {
     return CLASSES;
    }
    public int getValidDropActions()
    {
     return DnDConstants.ACTION_COPY_OR_MOVE;
    }
   } );
  }
 
  /**
   * Routes internal frames to the cascading add; any other component is added directly.
   */
  public Component add( final Component c )
  {
   if ( c instanceof JInternalFrame ) 
   {
    return add( ( JInternalFrame ) c );
   } else {
    return super.add( c );
   }
  }
 
  private Component add( final JInternalFrame frame ) {
   // Position is set before the listener is attached, so this placement does not count as a move.
   frame.setLocation( CASCADE_OFFSET + ( CASCADE_OFFSET * CASCADE_COUNT ), CASCADE_OFFSET + ( CASCADE_OFFSET * CASCADE_COUNT ) );
   CASCADE_COUNT++;
   final ComponentListener listener = new ComponentListener() {
    public void componentHidden( final ComponentEvent e ) {
    }
    public void componentMoved( final ComponentEvent e ) {
     // The first move hands back this frame's cascade slot and detaches the listener, so it runs
     // at most once per frame.
     CASCADE_COUNT--;
     if ( CASCADE_COUNT < 0 ) {
      CASCADE_COUNT = 0;
     }
     frame.removeComponentListener( this );
    }
    public void componentResized( final ComponentEvent e ) {
    }
    public void componentShown( final ComponentEvent e ) {
    }
   };
   frame.addComponentListener( listener );
   frame.addInternalFrameListener( new InternalFrameListener() {
    public void internalFrameOpened( InternalFrameEvent e ) {
    }
    public void internalFrameClosing( InternalFrameEvent e ) {
    }
    public void internalFrameClosed( InternalFrameEvent e ) {
     // If the move listener is still attached, the frame never moved and still holds a slot, which
     // is released here; if it already moved, the slot was freed then.
     ComponentListener[] listeners = frame.getComponentListeners();
     boolean moved = true;
     for ( int i = 0; i < listeners.length; i++ ) {
      if ( listeners[ i ] == listener ) {
       frame.removeComponentListener( listeners[ i ] );
       moved = false;
       break;
      }
     }
     if ( !moved ) {
      CASCADE_COUNT--;
      // The count is clamped so it never goes below zero.
      if ( CASCADE_COUNT < 0 ) {
       CASCADE_COUNT = 0;
      }
     }
     frame.removeInternalFrameListener( this );
    }
    public void internalFrameIconified( InternalFrameEvent e ) {
    }
    public void internalFrameDeiconified( InternalFrameEvent e ) {
    }
    public void internalFrameActivated( InternalFrameEvent e ) {
    }
    public void internalFrameDeactivated( InternalFrameEvent e ) {
    }
   } );

   return super.add( frame );
  }
 
  public void paintComponent ( final Graphics g ) 
  {
   super.paintComponent ( g );
   // The preference colour fills the whole pane after the superclass paints, and the image and
   // label are drawn over it.
   g.setColor( ( Color )ApplicationPreferences.get( "COLOR_DESKTOP_BACKGROUND" ) );
   g.fillRect( 0, 0, getWidth(), getHeight() );
   if ( BOOLEAN_DESKTOP_TILED ) 
   {
    // Tiles start at (0, 0) and step by the icon's width and height until the pane is covered.
    for ( int y = 0; y < getHeight(); y += DESKTOP_IMAGE.getIconHeight() ) {
     for ( int x = 0; x < getWidth(); x += DESKTOP_IMAGE.getIconWidth() ) {
      DESKTOP_IMAGE.paintIcon ( this, g, x, y );
     }
    }
   } else {
    //*** PAINT THE IMAGE CENTERED ON THE DESKTOP.
    int x = getWidth() - DESKTOP_IMAGE_SIZED.getWidth ( this );
    // Half the spare room on each side centres the image: an 800 pixel pane and a 200 pixel image
    // give x = 300.
    x = x / 2;
    int y = getHeight() - DESKTOP_IMAGE_SIZED.getHeight ( this );
    y = y / 2;
    g.drawImage ( DESKTOP_IMAGE_SIZED, x, y, this );
   }
   
   g.setColor ( Color.WHITE );
   g.setFont ( DESKTOP_FONT );
   // The label is measured first so it can be right-aligned 5 pixels from the right and bottom
   // edges; it shows CURRENT_DESKTOP + 1, so index 0 reads "DESKTOP 1".
   Rectangle2D fontRegion = DESKTOP_FONT.getStringBounds( new StringBuffer().append( "DESKTOP " ).append( CURRENT_DESKTOP + 1 ).toString(), ( ( Graphics2D )g ).getFontRenderContext() );
   g.drawString( new StringBuffer().append ( "DESKTOP "  ).append( CURRENT_DESKTOP + 1 ).toString(), ( int )getSize().getWidth() - ( int )fontRegion.getWidth() - 5, ( int )getSize().getHeight() - 5 );
  }
 }
 
 /**
  * Class objects cached on first use by the listener and the drop handler through loadClass.
  */
 static Class resourcesClass, preferencesClass, projectClass, biologicalDataClass;
 static Class loadClass( final String className )
 {
  try {
   return Class.forName( className );
  } catch ( ClassNotFoundException ex ) {
   // A missing class is turned into NoClassDefFoundError, an unchecked error, so callers need no
   // try block.
   throw new NoClassDefFoundError( ex.getMessage() );
  }
 }
}
