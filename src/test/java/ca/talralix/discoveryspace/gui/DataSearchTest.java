/*
 * Runs a datasource menu item from start to finish. It sets the program's plug-in manager and main
 * frame by reflection, builds the menu item for the ScreensProbe datasource and fires it with
 * "TEST_DATA". It then looks for the data viewer window the item opened inside the main frame. The
 * viewer's one-row set shows that the search found S1. The ScreensTransport connection count shows
 * the link data was fetched.
 */
package ca.talralix.discoveryspace.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.talralix.discoveryspace.DISCOVERYspace;
import ca.talralix.discoveryspace.PluginManager;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDatasource;

import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class DataSearchTest {

    /**
     * A datasource item run with "TEST_DATA" searches all fields for the class's test datum
     * (sql/ScreensProbe.sql), opens the results in a data viewer window and adds all link columns.
     */
    @Test
    public void datasourceSearchOpensAViewerOfTheResults() throws Exception {
        ScreensTransport.register();
        // the program's plug-in manager (no plug-ins) and main window, which data viewer windows open on
        Field pm = DISCOVERYspace.class.getDeclaredField("PLUGIN_MANAGER");
        pm.setAccessible(true);
        // Set only while still null, so a manager already put there by another test in the same
        // JVM is kept.
        if (pm.get(null) == null) pm.set(null, new PluginManager(BiologicalBrain.getBrainClassLoader()));
        // ApplicationFrame is reached by name and its constructor made accessible. It is built on
        // the event thread because it is a Swing frame.
        final Constructor ctor = Class.forName("ca.talralix.discoveryspace.ApplicationFrame").getConstructor();
        ctor.setAccessible(true);
        final JFrame[] main = new JFrame[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    main[0] = (JFrame) ctor.newInstance();
                } catch (Exception x) {
                    throw new RuntimeException(x);
                }
            }
        });
        Field f = DISCOVERYspace.class.getDeclaredField("MAIN_FRAME");
        f.setAccessible(true);
        // Set before the item fires, since the viewer window is opened on this frame and find
        // later searches its content pane.
        f.set(null, main[0]);

        BiologicalDatasource source = null;
        BiologicalDatasource[] sources = BiologicalBrain.getDatasources();
        // Keeps the last datasource whose data class is ScreensProbe. If there is none, source
        // stays null.
        for (int i = 0; i < sources.length; i++) if (sources[i].getDataClass() == ScreensProbe.class) source = sources[i];
        final JMenuItem item = Node.instance(source).generate();
        // The count is taken before the search, so the wait below looks for one connection beyond
        // it no matter what earlier tests did.
        int before = ScreensTransport.INSTANCE.connections;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The listener is called directly so that the action command, which carries the
                // search text, is "TEST_DATA". doClick would send the item's own command instead.
                item.getActionListeners()[0].actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "TEST_DATA"));
            }
        });

        JInternalFrame frame = (JInternalFrame) ImporterWidgetTest.find(main[0].getContentPane(), JInternalFrame.class);
        // The title combines the class name, the field searched and the value found.
        assertEquals("Probe - all fields = S1", frame.getTitle());
        DataViewerWidget viewer = (DataViewerWidget) frame.getContentPane().getComponent(0);
        BiologicalDataSet set = (BiologicalDataSet) viewer.getTable().getModel();
        assertEquals(1, set.size());
        assertEquals(BiologicalData.instance(ScreensProbe.class, "S1"), set.get(0));
        assertTrue(ScreensTransport.INSTANCE.waitForConnections(before + 1));
    }
}
