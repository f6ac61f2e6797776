/*
 * Builds the main window's File, View, Data and Help menus and its tool bar from one set of Action
 * fields, so a menu entry, its shortcut and its tool bar button all run the same listener. Each
 * Action is made by action(), which wraps a plain listener and adds an icon and an optional
 * accelerator; the listeners call the static helpers below for projects, saving and import. The
 * Data menu is filled from the datasources BiologicalBrain reports, grouped through gui.Node, and
 * can get an extra item that fires every datasource item with a test command. Each create method
 * appends one menu, so the order of those calls is the order of the menus.
 */
package ca.talralix.discoveryspace;

import ca.talralix.discoveryspace.gui.DataViewerWidget;
import ca.talralix.discoveryspace.gui.ImporterWidget;
import ca.talralix.discoveryspace.gui.Node;
import ca.talralix.discoveryspace.gui.PreferencesWidget;
import ca.talralix.discoveryspace.gui.ProjectWidget;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDatasource;
import ca.talralix.util.FileChooser;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.help.HelpBroker;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * The menus (File, View, Data, Help) and the tool bar of the main window.
 */
class ApplicationMenuBar extends javax.swing.JMenuBar {
    /**
     * Extension and description handed to the file choosers, both when opening and when saving a
     * project.
     */
    private static final String PROJECT_EXTENSION = "prj";
    private static final String PROJECT_DESCRIPTION = "DISCOVERYspace Project File";

    /**
     * Each of these Action objects is shared by the menus and the tool bar, so a name, icon or
     * accelerator set here shows up in both places.
     */
    private final Action NEW_PROJECT = action("New Project...", ApplicationResources.ICON_GENERAL_NEW16, ApplicationShortcuts.KEYSTROKE_NEW_PROJECT, new ActionListener() {
        public void actionPerformed(ActionEvent e) { ProjectWidget.newProject(); }
    });
    private final Action OPEN_PROJECT = action("Open Project...", ApplicationResources.ICON_GENERAL_OPEN16, ApplicationShortcuts.KEYSTROKE_OPEN_PROJECT, new ActionListener() {
        public void actionPerformed(ActionEvent e) { openProject(); }
    });
    private final Action SAVE_PROJECT = action("Save Project", ApplicationResources.ICON_GENERAL_SAVE16, ApplicationShortcuts.KEYSTROKE_SAVE_PROJECT, new ActionListener() {
        public void actionPerformed(ActionEvent e) { saveProject(false); }
    });
    private final Action SAVE_PROJECT_AS = action("Save Project As...", ApplicationResources.ICON_GENERAL_SAVEAS16, null, new ActionListener() {
        public void actionPerformed(ActionEvent e) { saveProject(true); }
    });
    private final Action IMPORT = action("Import...", ApplicationResources.ICON_GENERAL_IMPORT16, null, new ActionListener() {
        public void actionPerformed(ActionEvent e) { importData(); }
    });
    private final Action SETTINGS = action("Settings...", ApplicationResources.ICON_GENERAL_PREFERENCES16, null, new ActionListener() {
        public void actionPerformed(ActionEvent e) { PreferencesWidget.execute(); }
    });
    private final Action QUIT = action("Quit", ApplicationResources.ICON_BLANK16, ApplicationShortcuts.KEYSTROKE_QUIT, new ActionListener() {
        public void actionPerformed(ActionEvent e) { DISCOVERYspace.exit(); }
    });
    private final Action LOG_WINDOW = action("Log Window", ApplicationResources.ICON_GENERAL_INFORMATION16, null, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Setting the state to NORMAL first restores the log frame if it was iconified; only
            // then is it shown and raised above the other windows.
            DISCOVERYspace.logFrame.setState(Frame.NORMAL);
            DISCOVERYspace.logFrame.setVisible(true);
            DISCOVERYspace.logFrame.toFront();
        }
    });
    private final Action HELP_CONTENTS = action("Help Contents", ApplicationResources.ICON_GENERAL_HELP16, ApplicationShortcuts.KEYSTROKE_HELP, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // If looking up or displaying the help broker throws IllegalArgumentException, the
            // user gets a warning instead; any other exception passes through.
            try {
                ((HelpBroker) ApplicationResources.get(ApplicationResources.APPLICATION_HELPBROKER)).setDisplayed(true);
            } catch (IllegalArgumentException ex) {
                ApplicationResources.reportWarning(new Exception("The help system is not available.", ex));
            }
        }
    });
    private final Action ABOUT = action("About DISCOVERYspace", ApplicationResources.ICON_GENERAL_ABOUT16, null, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // The message puts the version label and the date label on lines of their own, with
            // the desktop icon taken from the resources.
            JOptionPane.showMessageDialog(DISCOVERYspace.getApplicationFrame(),
                                          "DISCOVERYspace\nVersion " + DISCOVERYspace.VERSION_LABEL + "\n" + DISCOVERYspace.DATE_LABEL,
                                          "About DISCOVERYspace", JOptionPane.INFORMATION_MESSAGE,
                                          (Icon) ApplicationResources.get(ApplicationResources.ICON_DESKTOP));
        }
    });

    /** The tool bar of the main window: project, import, settings and help buttons. */
    JToolBar generateToolBar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        // A null entry stands for a separator between groups of buttons.
        Action[] actions = { NEW_PROJECT, OPEN_PROJECT, SAVE_PROJECT, null, IMPORT, SETTINGS, null, HELP_CONTENTS };
        for (int i = 0; i < actions.length; i++) {
            if (actions[i] == null) {
                toolbar.addSeparator();
                continue;
            }
            // Buttons show only the action's small icon; its name becomes the tooltip, and adding
            // the Action itself as the listener makes a click do exactly what the matching menu
            // entry does.
            ApplicationResources.ToolBarButton button = new ApplicationResources.ToolBarButton((Icon) actions[i].getValue(Action.SMALL_ICON));
            button.setToolTipText((String) actions[i].getValue(Action.NAME));
            button.addActionListener(actions[i]);
            toolbar.add(button);
        }
        return toolbar;
    }

    void createFileMenu() {
        JMenu menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        menu.add(NEW_PROJECT);
        menu.add(OPEN_PROJECT);
        menu.add(SAVE_PROJECT);
        menu.add(SAVE_PROJECT_AS);
        menu.addSeparator();
        menu.add(IMPORT);
        menu.addSeparator();
        menu.add(SETTINGS);
        menu.addSeparator();
        menu.add(QUIT);
        add(menu);
    }

    void createViewMenu() {
        JMenu menu = new JMenu("View");
        menu.setMnemonic(KeyEvent.VK_V);
        menu.add(LOG_WINDOW);
        add(menu);
    }

    /** One entry per datasource the brain knows, arranged by data class hierarchy. */
    void createDataMenu() {
        final JMenu menu = new JMenu("Data");
        menu.setMnemonic(KeyEvent.VK_D);
        BiologicalDatasource[] sources = BiologicalBrain.getDatasources();
        // The returned nodes are discarded: each datasource is handed to gui.Node only for the
        // effect of the call, before the tree below BiologicalData is walked.
        for (int i = 0; i < sources.length; i++) Node.instance(sources[i]);
        // the common base class, under which gui.Node files every data class, gets no menu of its own
        for (Iterator iter = Node.instance(BiologicalData.class).getChildren().iterator(); iter.hasNext();) {
            // A child whose generate() returns null adds nothing to the menu.
            JMenuItem item = ((Node) iter.next()).generate();
            if (item != null) menu.add(item);
        }
        // With no items at all the menu still opens, showing one disabled placeholder.
        if (menu.getMenuComponentCount() == 0) {
            JMenuItem none = new JMenuItem("(no data sources)");
            none.setEnabled(false);
            menu.add(none);
        }
        // The menu is declared final so the testing action can pass it to testItems when clicked,
        // reaching every item added above.
        if (DISCOVERYspace.enableTestingMenuItems) {
            menu.addSeparator();
            menu.add(new JMenuItem(new AbstractAction("Test All Data Sources") {
                public void actionPerformed(ActionEvent e) {
                    testItems(menu);
                }
            }));
        }
        add(menu);
    }

    void createHelpMenu() {
        JMenu menu = new JMenu("Help");
        menu.setMnemonic(KeyEvent.VK_H);
        menu.add(HELP_CONTENTS);
        menu.addSeparator();
        menu.add(ABOUT);
        add(menu);
    }

    /** Runs the test search ("TEST_DATA") of every datasource item below the given menu. */
    private static void testItems(JMenu menu) {
        // Submenus are walked recursively. Only items without an Action get the event; the testing
        // item was built from an Action, so it is skipped and the test never re-triggers itself.
        Component[] items = menu.getMenuComponents();
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof JMenu) {
                testItems((JMenu) items[i]);
            } else if (items[i] instanceof JMenuItem && ((JMenuItem) items[i]).getAction() == null) {
                JMenuItem item = (JMenuItem) items[i];
                // Each listener receives an ACTION_PERFORMED event whose command is "TEST_DATA",
                // with the item as its source, in place of a real click.
                ActionListener[] listeners = item.getActionListeners();
                for (int j = 0; j < listeners.length; j++)
                    listeners[j].actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "TEST_DATA"));
            }
        }
    }

    private static void openProject() {
        File f = FileChooser.getFileForOpening(DISCOVERYspace.getApplicationFrame(),
                                               new String[] { PROJECT_EXTENSION }, new String[] { PROJECT_DESCRIPTION });
        // A null file means the user cancelled the chooser.
        if (f == null) return;
        ApplicationProject project = ApplicationProject.instance(f);
        // A null project means the file could not be read as a project; the user is told and the
        // current project is left in place.
        if (project == null) {
            JOptionPane.showMessageDialog(DISCOVERYspace.getApplicationFrame(), f.getName() + " is not a DISCOVERYspace project file.",
                                          "Open Project", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Storing the project under APPLICATION_PROJECT makes it the one that saveProject reads.
        ApplicationResources.put(ApplicationResources.APPLICATION_PROJECT, project);
    }

    /** Saves the open project to its file, or to a file the user chooses. */
    private static void saveProject(boolean choose) {
        ApplicationProject project = (ApplicationProject) ApplicationResources.get(ApplicationResources.APPLICATION_PROJECT);
        File f = project.getFile();
        // choose is true for Save As, which always asks for a file; plain Save asks only when the
        // project has no file yet.
        if (choose || f == null) {
            f = FileChooser.getFileForSaving(DISCOVERYspace.getApplicationFrame(), PROJECT_EXTENSION, PROJECT_DESCRIPTION);
            // Cancelling the chooser returns without saving anything.
            if (f == null) return;
        }
        try {
            project.save(f);
        } catch (IOException ex) {
            // A failed write is reported as a warning, not rethrown.
            ApplicationResources.reportWarning(ex);
        }
    }

    /** Opens the flat-file importer; imported data opens in a data viewer. */
    private static void importData() {
        final ApplicationInternalFrame frame = ApplicationInternalFrame.instance("IMPORTER", false, "Import", true, true, true, true);
        // If the frame returned for "IMPORTER" already has content, it is left as it is instead of
        // a second importer being added to it.
        if (frame.getContentPane().getComponentCount() > 0) return;
        final ImporterWidget widget = new ImporterWidget();
        widget.addImportListener(new ImporterWidget.ImportListener() {
            public void importDone(final BiologicalDataSet set) {
                // A null set does nothing, so the importer stays open.
                if (set == null) return;
                // Closing the importer and building the viewer are queued on the Swing event
                // thread, so they run there whichever thread reported the import.
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        frame.dispose();
                        // The viewer is titled with the identity of the set's data class and holds
                        // a DataViewerWidget, which the one-cell grid stretches over the whole
                        // frame.
                        ApplicationInternalFrame viewer = ApplicationInternalFrame.instance("DATA_VIEWER", true,
                            BiologicalData.identity(set.getDataClass()), true, true, true, true);
                        viewer.getContentPane().setLayout(new GridLayout(1, 1));
                        viewer.getContentPane().add(new DataViewerWidget(set, true));
                        viewer.setSize(300, 300);
                        viewer.show();
                    }
                });
            }
            public void importCancelled() {
                // Cancelling only closes the importer; no viewer is made.
                frame.dispose();
            }
        });
        // The one-cell grid makes the importer fill the 600 by 450 frame.
        frame.getContentPane().setLayout(new GridLayout(1, 1));
        frame.getContentPane().add(widget);
        frame.setSize(600, 450);
        frame.show();
    }

    /**
     * The icon argument is a resource key, looked up through ApplicationResources when the Action
     * is made. The accelerator is set only when a key is given, so passing null leaves the entry
     * without a shortcut.
     */
    private static Action action(String name, String icon, KeyStroke key, final ActionListener listener) {
        Action action = new AbstractAction(name, (Icon) ApplicationResources.get(icon)) {
            public void actionPerformed(ActionEvent e) {
                listener.actionPerformed(e);
            }
        };
        if (key != null) action.putValue(Action.ACCELERATOR_KEY, key);
        return action;
    }
}
