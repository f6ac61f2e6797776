/*
 * Collects the name, author, comments and data directory for a new project in a two-column form
 * and turns them into the application's current project. newProject first offers to save an open
 * project other than the default one, then shows the form in a dialog and, unless cancelled,
 * stores a project built from the fields under APPLICATION_PROJECT. The nested layout reads
 * components in add order as label and field pairs, one pair per row, with labels in a column as
 * wide as the widest label and fields taking the rest of the width.
 */
package ca.talralix.discoveryspace.gui;

import ca.talralix.discoveryspace.ApplicationDialog;
import ca.talralix.discoveryspace.ApplicationProject;
import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.discoveryspace.DISCOVERYspace;
import ca.talralix.discoveryspace.LanguageManager;
import ca.talralix.util.FileChooser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Designed to handle the creation of a new project.
 * Is a JPanel. Adds labelled input components to it and monitors
 * certain aspects of the components.
 */
public class ProjectWidget extends JPanel {
    private JTextField jTextField__name = new JTextField(20);

    private JTextField jTextField__authour = new JTextField(20);

    private JTextArea jTextArea__comments = new JTextArea(3, 20);

    /**
     * Directory chooser whose selected file becomes the new project's data directory.
     */
    private FileChooserPanel fcp__file;

    public ProjectWidget() {
        jTextArea__comments.setWrapStyleWord(true);
        jTextArea__comments.setLineWrap(true);

        initNewWidget();
        
        ApplicationResources.enableHelp(this, "ca.talralix.discoveryspace.gui.ProjectWidget");
    }

    /**
     * Work down the list
     */
    private void initNewWidget() {
        // Components must be added as label then field; WeightedGridLayout throws on an odd count
        // and treats each even-indexed component as a label.
        setLayout(new WeightedGridLayout()); 

        add( new JLabel("Name"));
        add( jTextField__name );
        add( new JLabel(LanguageManager.TXT_AUTHOUR));
        add( jTextField__authour );
        add( new JLabel("Comments"));

        // The layout sizes rows by minimum height, so giving the scroll pane the text area's
        // preferred size as its minimum keeps all three comment rows visible.
        JScrollPane jScrollPane = new JScrollPane(jTextArea__comments);
        jScrollPane.setMinimumSize(jTextArea__comments.getPreferredSize());
        add( jScrollPane );

        add( new JLabel("Data Directory"));
        File f = null;
        // The chooser starts in the working directory, resolved canonically when possible and as
        // an absolute path if that fails.
        try {
            f = new File(".").getCanonicalFile();
        } catch(java.io.IOException ex) {
            f = new File(".").getAbsoluteFile();
        }
        // 1: directories only
        fcp__file = new FileChooserPanel(1, f );
        add( fcp__file );


    }

    /**
     * Creates a new Project Dialog (if needed)
     * and updates the ApplicationResources as needed.
     */
    public static final void newProject() {
        // The prompt appears only when the stored project is some object other than the
        // DEFAULT_PROJECT instance; the check is by reference.
        if(ApplicationResources.hasResource("APPLICATION_PROJECT")) {
            if( ApplicationResources.get("APPLICATION_PROJECT") != ApplicationProject.DEFAULT_PROJECT ) {
                int result = JOptionPane.showConfirmDialog(DISCOVERYspace.getApplicationFrame(),
                    "There is already an open project.\nDo you wish to save this\nproject before creating\na new one?",
                    "Project Already Open", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Cancel abandons creating a project; any other answer besides Yes, such as No or
                // closing the prompt, goes straight to the form without saving.
                if( result == JOptionPane.CANCEL_OPTION )  {
                    return;
                } else if( result == JOptionPane.YES_OPTION ) {
                    //this is a little tricky here.  Need to query the user to get a project File
                    ApplicationProject project = (ApplicationProject) ApplicationResources.get("APPLICATION_PROJECT");
                    // A project that already has a file is saved in place; a failed save reports a
                    // warning and stops, so the unsaved project is not replaced.
                    if( project.getFile() != null ) {
                        try {
                            project.save( project.getFile());
                        } catch( java.io.IOException ex ) {
                            ApplicationResources.reportWarning(ex);
                            return;
                        }
                    } else {
                        File f = FileChooser.getFileForSaving(DISCOVERYspace.getApplicationFrame(), "prj", "DISCOVERYspace Project File");
                        // Cancelling the save chooser restarts newProject from the top so the user
                        // is asked again, and this call returns so the form is not shown a second
                        // time.
                        if(f == null ) {
                            newProject();
                            return;
                        } else {
                            try {
                                project.save(f);
                            } catch(java.io.IOException ex) {
                                ApplicationResources.reportWarning(ex);
                                return;
                            }
                        }
                    }
                } else {
                    //NO or default...  no need to take action...
                }
            }
        }
        ProjectWidget widget = new ProjectWidget();

        // Only an explicit cancel stops here; any other dialog result builds the project from the
        // field values.
        int hresult = ApplicationDialog.instance("Create New Project", widget, ApplicationDialog.BUTTONS_OK_CANCEL);
        if( hresult == JOptionPane.CANCEL_OPTION )
            return;

        ApplicationProject project = ApplicationProject.instance(
            widget.jTextField__name.getText(),
            widget.jTextField__authour.getText(),
            widget.jTextArea__comments.getText(),
            widget.fcp__file.getFile());

        // Replaces whatever project was stored, including the default one.
        ApplicationResources.put("APPLICATION_PROJECT", project);
    }

    /**
     * Two-column layout whose preferred and minimum sizes are cached until adding or removing a
     * component marks them stale.
     */
    private static class WeightedGridLayout implements LayoutManager {
        private static final int PAD = 2;

        private boolean __recalculate = true;
        private java.awt.Dimension __prefDim = null;
        private java.awt.Dimension __minDim = null;

        public void addLayoutComponent(java.lang.String str, Component comp ) {
            __recalculate = true;
        }
    
        public void removeLayoutComponent(java.awt.Component comp ) {
            __recalculate = true;
        }
    
        /**
         * Returns a copy so callers cannot change the cached size.
         */
        public java.awt.Dimension preferredLayoutSize( Container parent ) {
            if( __recalculate ) {
                recalculate(parent);
            }
            return new java.awt.Dimension(__prefDim);
        }
    
        public java.awt.Dimension minimumLayoutSize(Container parent) {
            if( __recalculate )
                recalculate(parent);
            return new java.awt.Dimension(__minDim);
        }

        public void recalculate( Container parent ) {
            java.awt.Component[] comps = parent.getComponents();
            // An odd count is rejected because every label needs a field beside it.
            if( comps.length%2 != 0 )
                throw new RuntimeException("ProjectWidget.WeightGridLayout requires doublet component count.");

            // Height is PAD plus, per row, the taller cell plus PAD. Rows of 20 and 30 give
            // 2+22+32 = 56. Width comes from the label and field columns plus 3*PAD.
            int prefw = 0, minw = 0, labw = 0, fieldw = 0, minh = PAD;
            for( int i=0;i<comps.length; i+=2 ) {
                labw = Math.max(labw, (int) comps[i].getMinimumSize().getWidth());
                int h1 = (int) comps[i].getMinimumSize().getHeight();
                // fieldw holds only the current row; minw keeps the widest field minimum and prefw
                // the widest field preferred width. Labels 40 and 60 with fields of minimum 100
                // and 120 and preferred 150 and 200 give minw 120+6+60 = 186 and prefw 200+6+60 =
                // 266.
                fieldw = (int) comps[i+1].getMinimumSize().getWidth();
                int h2 = (int) comps[i+1].getMinimumSize().getHeight();
                int pw2 = (int) comps[i+1].getPreferredSize().getWidth();

                //height
                minh += h1 > h2 ? h1 : h2;
                minh += PAD;

                minw = fieldw > minw ? fieldw : minw;
                prefw = pw2 > prefw ? pw2 : prefw;
            }
            minw += 3*PAD + labw;
            prefw += 3*PAD + labw;
            __prefDim = new Dimension(prefw, minh);
            __minDim = new Dimension(minw, minh);
            __recalculate = false;
        }

        public void layoutContainer(Container parent) {
            if(__recalculate)
                recalculate(parent);

            Rectangle bounds = parent.getBounds();
            Component[] comps = parent.getComponents();

            int y = PAD;
            int labw = 0, fieldw = 0;
            for( int i=0;i<comps.length;i+= 2) {
                int w = (int) comps[i].getMinimumSize().getWidth();
                labw = w > labw ? w : labw;
            }
            // Fields get the parent's width less the widest label and three pads; a 300-wide
            // parent with 60-wide labels leaves 300-6-60 = 234.
            fieldw = (int)bounds.getWidth() - 3*PAD - labw;

            for( int i=0;i<comps.length;i+=2) {
                int h1 = (int) comps[i].getMinimumSize().getHeight();
                int h2 = (int) comps[i+1].getMinimumSize().getHeight();
                // Each row is as tall as its taller cell and the shorter cell is centred in it; h1
                // 16 and h2 24 put the label 4 pixels down.
                int h = (h1>h2?h1:h2);

                int maxw1 = (int) comps[i].getMaximumSize().getWidth();
                int maxw2 = (int) comps[i+1].getMaximumSize().getWidth();
                //set the bounds...
                Rectangle r1 = new Rectangle(PAD, y + (h-h1)/2, labw > maxw1?maxw1:labw,  h1);
                Rectangle r2 = new Rectangle(PAD + labw + PAD, y + (h-h2)/2, fieldw > maxw2?maxw2:fieldw,  h2);

                comps[i].setBounds(r1);
                comps[i+1].setBounds(r2);
                y += h + PAD;
            }
        }
    }
}
