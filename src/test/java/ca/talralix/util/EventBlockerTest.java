package ca.talralix.util;

import static org.junit.Assert.assertEquals;

import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class EventBlockerTest {

    /** While blocking, mouse presses for a child of a restricted panel are swallowed; afterwards they pass. */
    @Test
    public void blocksInputOnlyWhileEnabled() throws Exception {
        final JPanel panel = new JPanel();
        final JButton button = new JButton();
        panel.add(button);
        final int[] pressed = { 0 };
        button.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                pressed[0]++;
            }
        });
        EventBlocker blocker = EventBlocker.Instance();
        blocker.setRestrictedComponents(new java.awt.Component[] { panel });

        blocker.setBlockingEnabled(true);
        post(button);
        assertEquals(0, pressed[0]);

        blocker.setBlockingEnabled(false);
        post(button);
        assertEquals(1, pressed[0]);
    }

    private static void post(JButton b) throws Exception {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
            new MouseEvent(b, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, false));
        // wait until the queue has dispatched the event
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {}
        });
    }
}
