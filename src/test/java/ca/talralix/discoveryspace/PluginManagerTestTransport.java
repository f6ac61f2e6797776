/*
 * Provides a minimal data-transport plug-in for the manager to find as a class file. Only the
 * identifier, name and version return values; the rest return null, an empty array or nothing.
 */
package ca.talralix.discoveryspace;

import ca.talralix.kdom.BiologicalNervousSystem;

import javax.help.HelpSet;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * A data-transport plug-in as a plug-in jar or directory would hold one; PluginManagerTest copies
 * its class file into a plug-in directory.
 */
public class PluginManagerTestTransport implements ApplicationNervousSystemPlugin {
    public String[] getNervousSystemPluginSupportedClasses() { return new String[0]; }
    public BiologicalNervousSystem getNervousSystemPluginNervousSystem() { return null; }
    public PluggableMenuItem[] getPluginMenuItems() { return null; }
    /**
     * Must equal the schema id written by the test and the identifier it asserts.
     */
    public String getPluginIdentifier() { return "TEST_TRANSPORT_PLUGIN"; }
    public String getPluginName() { return "Test transport"; }
    public Version getPluginVersion() { return new Version(null, null, null, "1.0"); }
    public ImageIcon getPluginIcon() { return null; }
    public JComponent getPluginStatusBar() { return null; }
    public String getPluginAuthour() { return null; }
    public JToolBar getPluginToolBar() { return null; }
    public HelpSet getPluginHelpSet() { return null; }
    /**
     * Empty, so loading the plug-in has no side effects.
     */
    public void initializePlugin() {}
}
