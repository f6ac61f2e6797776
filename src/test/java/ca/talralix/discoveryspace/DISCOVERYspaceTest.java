/*
 * The tests drive one running program through its Swing interface, started once for the whole
 * class, so desktops, preferences and windows are shared between them. Each test disposes the
 * frames it makes and clears the menu selection, because later tests read the open popup from
 * MenuSelectionManager. Work on components runs on the event thread through invokeAndWait, which
 * passes an assertion error back to the test thread wrapped in an InvocationTargetException. The
 * About and exit actions are queued with invokeLater instead, which leaves the test thread free to
 * poll for their dialog with showing() and press one of its buttons.
 */
package ca.talralix.discoveryspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.talralix.discoveryspace.gui.DataViewerWidget;
import ca.talralix.discoveryspace.gui.KDOMTable;
import ca.talralix.discoveryspace.gui.KDOMTableTest;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDragAndDrop;
import ca.talralix.kdom.BiologicalLink;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program started with --force-initialization: KDOM is initialised and cached and the main
 * window opens with its desktops; a window's right-click menu moves it to another desktop, data
 * dropped on a desktop open in a viewer, and quitting asks first.
 */
public class DISCOVERYspaceTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once before any test; every test relies on the main window and desktops that this
        // call creates.
        DISCOVERYspace.main(new String[] {"--force-initialization"});
    }

    @Test
    public void forcedStartCachesKDOMAndOpensTheMainWindow() {
        assertTrue(DISCOVERYspace.getApplicationFrame().isShowing());
        // The cache is looked for in the discoveryspace folder under the user's home directory.
        assertTrue(new File(System.getProperty("user.home"), "discoveryspace" + File.separator + "brainCache.xml").exists());
        // Tests below use getAllDesktops()[1], so at least two desktops are needed.
        assertTrue(DISCOVERYspace.getDesktopCount() > 1);
    }

    @Test
    public void windowMenuMovesTheWindowToAnotherDesktop() throws Exception {
        final ApplicationInternalFrame frame = new ApplicationInternalFrame("QA", true, "A window", true, true, true, true);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame.setSize(200, 100);
                frame.show();
                JDesktopPane first = DISCOVERYspace.getCurrentDesktop();
                assertSame(first, DISCOVERYspace.findInternalFrameDesktop(frame));
                // A right click is simulated as a MOUSE_CLICKED event with BUTTON3 at (20, 10),
                // inside the 200 by 100 frame, with popupTrigger false.
                frame.dispatchEvent(new MouseEvent(frame, MouseEvent.MOUSE_CLICKED, 0, 0, 20, 10, 1, false, MouseEvent.BUTTON3));
                // The first element of the selected path is the popup that the click opened.
                MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
                assertTrue(path.length > 0 && path[0] instanceof JPopupMenu);
                JMenuItem desktop2 = null;
                Component[] items = ((JPopupMenu) path[0]).getComponents();
                for (int i = 0; i < items.length; i++) {
                    // Menu labels count from 1, so "Desktop 2" is getAllDesktops()[1].
                    if (items[i] instanceof JMenuItem && "Desktop 2".equals(((JMenuItem) items[i]).getText()))
                        desktop2 = (JMenuItem) items[i];
                }
                assertNotNull(desktop2);
                desktop2.doClick();
                // Closes the menu state so the next test finds an empty selected path.
                MenuSelectionManager.defaultManager().clearSelectedPath();
                assertSame(DISCOVERYspace.getAllDesktops()[1], DISCOVERYspace.findInternalFrameDesktop(frame));
                // Moving a window does not switch the current desktop.
                assertSame(first, DISCOVERYspace.getCurrentDesktop());
                frame.dispose();
            }
        });
    }

    /** Asking again for a window left on another desktop brings it to this desktop, in front. */
    @Test
    public void reopenedWindowComesFromItsDesktopToTheFront() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JDesktopPane current = DISCOVERYspace.getCurrentDesktop();
                // The second call with the same id must return this same frame.
                ApplicationInternalFrame moved = ApplicationInternalFrame.instance("QA_MOVED", false, "Moved");
                moved.setSize(200, 100);
                moved.show();
                // Leaves the frame on the second desktop before it is asked for again.
                DISCOVERYspace.moveInternalFrame(moved, current, DISCOVERYspace.getAllDesktops()[1]);
                ApplicationInternalFrame other = ApplicationInternalFrame.instance("QA_OTHER", false, "Other");
                other.setSize(200, 100);
                other.show();
                assertSame(moved, ApplicationInternalFrame.instance("QA_MOVED", false, "Moved"));
                assertSame(current, DISCOVERYspace.findInternalFrameDesktop(moved));
                // In a JDesktopPane a lower component index is drawn on top, so moved must now lie
                // in front of other, even though other was shown after it.
                assertTrue(current.getIndexOf(moved) < current.getIndexOf(other));
                moved.dispose();
                other.dispose();
            }
        });
    }

    @Test
    public void dataDroppedOnTheDesktopOpenInAViewer() throws Exception {
        BiologicalDataSet set = new BiologicalDataSet(new BiologicalData[] {
            BiologicalData.instance(KDOMTableTest.Protein.class, "D1"),
            BiologicalData.instance(KDOMTableTest.Protein.class, "D2")}, false);
        // Wraps the two-row set in the transferable that the desktop's drop target receives.
        final Transferable tr = new BiologicalDragAndDrop.BiologicalTransferable(set);
        final JDesktopPane desktop = DISCOVERYspace.getCurrentDesktop();
        final int before = desktop.getAllFrames().length;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Delivers the drop at (30, 30) on the current desktop through the helper in
                // KDOMTableTest.
                KDOMTableTest.drop(desktop.getDropTarget(), new Point(30, 30), tr);
                // Exactly one new frame holds the dropped set.
                assertEquals(before + 1, desktop.getAllFrames().length);
                DataViewerWidget viewer = viewerOf(desktop, BiologicalData.instance(KDOMTableTest.Protein.class, "D1"));
                assertNotNull(viewer);
                // Both dropped data, D1 and D2, appear as rows.
                assertEquals(2, viewer.getTable().getRowCount());
            }
        });
    }

    /** The viewer on the desktop whose set holds the datum. */
    private static DataViewerWidget viewerOf(JDesktopPane desktop, Object datum) {
        JInternalFrame[] frames = desktop.getAllFrames();
        for (int i = 0; i < frames.length; i++) {
            // Every frame on the desktop must have a component at index 0 of its content pane, or
            // getComponent throws.
            Component c = frames[i].getContentPane().getComponent(0);
            // A DataViewerWidget's table model is cast to BiologicalDataSet, so a viewer with any
            // other model would throw.
            if (c instanceof DataViewerWidget && ((BiologicalDataSet) ((DataViewerWidget) c).getTable().getModel()).contains(datum))
                return (DataViewerWidget) c;
        }
        // Null when no viewer on the desktop holds the datum.
        return null;
    }

    /** A right-click on a link column offers to copy the selected rows' linked data to a new viewer. */
    @Test
    public void linkColumnSelectionIsCopiedToANewWindow() throws Exception {
        final KDOMTableTest.Gene g1 = (KDOMTableTest.Gene) BiologicalData.instance(KDOMTableTest.Gene.class, "C1");
        final KDOMTableTest.Gene g2 = (KDOMTableTest.Gene) BiologicalData.instance(KDOMTableTest.Gene.class, "C2");
        // Gene C1 links to protein CP1 and gene C2 to CP2, so a selection of C2 alone should copy
        // only CP2.
        BiologicalLink.instance(KDOMTableTest.Gene.LINK_PROTEIN, g1, BiologicalData.instance(KDOMTableTest.Protein.class, "CP1"));
        BiologicalLink.instance(KDOMTableTest.Gene.LINK_PROTEIN, g2, BiologicalData.instance(KDOMTableTest.Protein.class, "CP2"));
        g1.markLinkAsComplete(KDOMTableTest.Gene.LINK_PROTEIN);
        g2.markLinkAsComplete(KDOMTableTest.Gene.LINK_PROTEIN);
        final BiologicalDataSet set = new BiologicalDataSet(new BiologicalData[] {g1, g2}, false);
        // The added link column is the table's last column, which the click below targets.
        set.addColumn(KDOMTableTest.Gene.LINK_PROTEIN.createColumn(KDOMTableTest.Gene.class));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ApplicationInternalFrame frame = new ApplicationInternalFrame("QA_TABLE", true, "Genes", true, true, true, true);
                DataViewerWidget source = new DataViewerWidget(set, true);
                frame.getContentPane().add(source);
                frame.setSize(300, 200);
                frame.show();
                // Lays the frame out so the table has its size before cell coordinates are taken.
                frame.validate();
                KDOMTable t = source.getTable();
                // Row 1 is gene C2; with only that row selected the copy must hold CP2 and not
                // CP1.
                t.setRowSelectionInterval(1, 1);
                int column = t.getColumnCount() - 1;
                Rectangle cell = t.getCellRect(1, column, true);
                // Clicks 5 pixels inside the link cell of row 1 with BUTTON3.
                t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON3));
                MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
                assertTrue(path.length > 0 && path[0] instanceof JPopupMenu);
                ((JMenuItem) ((JPopupMenu) path[0]).getComponent(0)).doClick();
                MenuSelectionManager.defaultManager().clearSelectedPath();
                DataViewerWidget copy = viewerOf(DISCOVERYspace.getCurrentDesktop(), BiologicalData.instance(KDOMTableTest.Protein.class, "CP2"));
                assertNotNull(copy);
                BiologicalDataSet copied = (BiologicalDataSet) copy.getTable().getModel();
                // The copied set is typed by the linked class, Protein, not by Gene.
                assertSame(KDOMTableTest.Protein.class, copied.getDataClass());
                assertEquals(Arrays.asList(new Object[] {BiologicalData.instance(KDOMTableTest.Protein.class, "CP2")}),
                             Arrays.asList(copied.toArray()));
                frame.dispose();
            }
        });
    }

    /**
     * Searches depth first in component order and returns the first button with exactly that text,
     * or null; a matching button is returned before its own children are searched.
     */
    private static AbstractButton button(Container c, String text) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof AbstractButton && text.equals(((AbstractButton) children[i]).getText()))
                return (AbstractButton) children[i];
            if (children[i] instanceof Container) {
                AbstractButton b = button((Container) children[i], text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** The showing window of that title, waited for up to five seconds. */
    private static Window showing(String title) throws InterruptedException {
        // 100 tries 50 ms apart give the five second limit.
        for (int i = 0; i < 100; i++) {
            Window[] windows = Window.getWindows();
            for (int j = 0; j < windows.length; j++) {
                // Only dialogs and frames have titles here; any other window gets null and never
                // matches.
                String t = windows[j] instanceof JDialog ? ((JDialog) windows[j]).getTitle()
                    : windows[j] instanceof Frame ? ((Frame) windows[j]).getTitle() : null;
                if (windows[j].isShowing() && title.equals(t)) return windows[j];
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Presses the button on the event thread and waits for its action to finish, so it suits only
     * actions that return without waiting on a dialog.
     */
    private static void click(final AbstractButton b) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    /** Fewer desktops take '>>' and its items away; more bring each "Desktop N" item back once, and it switches. */
    @Test
    public void desktopCountShrinksAndGrowsTheExtraDesktopMenu() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Container window = DISCOVERYspace.getApplicationFrame().getContentPane();
                ApplicationPreferences.put(ApplicationPreferences.INTEGER_DESKTOP_COUNT, Integer.valueOf(3));
                // The desktop count follows the preference as soon as it is put.
                assertEquals(3, DISCOVERYspace.getDesktopCount());
                // Three desktops need no '>>' button.
                assertNull(button(window, ">>"));
                ApplicationPreferences.put(ApplicationPreferences.INTEGER_DESKTOP_COUNT, Integer.valueOf(6));
                AbstractButton more = button(window, ">>");
                more.dispatchEvent(new MouseEvent(more, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
                MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
                Component[] items = ((JPopupMenu) path[0]).getComponents();
                // With six desktops the '>>' popup holds exactly two items, "Desktop 5" first, so
                // no item is listed twice.
                assertEquals(2, items.length);
                assertEquals("Desktop 5", ((JMenuItem) items[0]).getText());
                ((JMenuItem) items[1]).doClick();
                MenuSelectionManager.defaultManager().clearSelectedPath();
                // The second item selects the sixth desktop, getAllDesktops()[5], and makes it
                // current.
                assertSame(DISCOVERYspace.getAllDesktops()[5], DISCOVERYspace.getCurrentDesktop());
            }
        });
    }

    /** Help > Help Contents opens the help window, Help > About the version box. */
    @Test
    public void helpMenuOpensTheHelpAndTheAboutBox() throws Exception {
        JMenuBar bar = DISCOVERYspace.getApplicationFrame().getJMenuBar();
        // Help is expected as the last menu of the bar.
        JMenu help = bar.getMenu(bar.getMenuCount() - 1);
        assertEquals("Help", help.getText());
        // Item 0 opens the help window; the About item is taken from index 2.
        click(help.getItem(0));
        Window helpWindow = showing("DISCOVERYspace Help");
        assertNotNull(helpWindow);
        // Hidden, not disposed, so the help window stays available to the program.
        helpWindow.setVisible(false);

        final JMenuItem about = help.getItem(2);
        // Queued rather than waited for, so the test thread can find the About box and press OK.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                about.doClick();
            }
        });
        Window box = showing("About DISCOVERYspace");
        assertNotNull(box);
        click(button((Container) box, "OK"));
    }

    /** View > Log Window shows the program's output; Clear empties it and Hide iconifies the window. */
    @Test
    public void logWindowShowsOutputAndClearsAndHides() throws Exception {
        // View is expected as the second menu of the bar, with the log window as its first item.
        JMenu view = DISCOVERYspace.getApplicationFrame().getJMenuBar().getMenu(1);
        assertEquals("View", view.getText());
        click(view.getItem(0));
        Window log = showing("DISCOVERYspace Execution Log");
        assertNotNull(log);
        // A line written to standard error must show up in the log window's text.
        System.err.println("log window marker");
        System.err.flush();
        final ApplicationLogFrame frame = (ApplicationLogFrame) log;
        // An empty task run with invokeAndWait returns only after everything queued before it on
        // the event thread has run, so updates already queued are done before the text is read.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertTrue(frame.getText().indexOf("log window marker") >= 0);
        click(button(frame.getContentPane(), "Clear"));
        // After Clear the window's text is the empty string.
        assertEquals("", frame.getText());
        click(button(frame.getContentPane(), "Hide"));
        // Hide leaves the window iconified rather than closed.
        assertEquals(Frame.ICONIFIED, frame.getState());
    }

    /** Quit asks for confirmation; "No" leaves the program running. */
    @Test
    public void quitAsksAndNoKeepsTheProgramRunning() throws Exception {
        // Queued with invokeLater so the test thread can find the confirmation dialog and answer
        // it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                DISCOVERYspace.exit();
            }
        });
        Window confirm = showing("Confirm Exit");
        assertNotNull(confirm);
        AbstractButton no = button((Container) confirm, "No");
        assertNotNull(no);
        click(no);
        // Waits for the event thread to finish handling the "No" answer before checking the
        // window.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        // Answering "No" keeps the main window showing.
        assertTrue(DISCOVERYspace.getApplicationFrame().isShowing());
    }
}
