package ca.talralix.util;

import java.awt.Component;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A file chooser with extension filters. Saving adds the chosen filter's extension to a name
 * without it and asks before replacing an existing file. The static forms return null when the
 * user cancels.
 */
public class FileChooser extends JFileChooser {

    public FileChooser() {
        super();
    }

    /** A chooser offering files with the given extension (without the dot). */
    public FileChooser(String extension, String description) {
        this(new String[] { extension }, new String[] { description }, null);
    }

    private FileChooser(String[] extensions, String[] descriptions, String startPath) {
        super(startPath);
        FileFilter first = null;
        for (int i = 0; i < extensions.length; i++) {
            String desc = (descriptions[i] == null || descriptions[i].length() == 0)
                ? "*." + extensions[i] : descriptions[i] + " (*." + extensions[i] + ")";
            FileFilter filter = new FileNameExtensionFilter(desc, new String[] { extensions[i] });
            addChoosableFileFilter(filter);
            if (first == null)
                first = filter;
        }
        if (first != null)
            setFileFilter(first);
    }

    /**
     * Shows the save dialog until the user picks a file that is new or may be replaced, or
     * cancels. Afterwards getSelectedFile() gives the file, or null on cancel.
     */
    public File showSaveDialogs(Component parent) {
        while (showSaveDialog(parent) == APPROVE_OPTION) {
            File f = withExtension(getSelectedFile());
            if (!f.exists()) {
                setSelectedFile(f);
                return f;
            }
            int answer = JOptionPane.showConfirmDialog(parent, "The file " + f.getName()
                + " already exists. Replace it?", "Replace file", JOptionPane.YES_NO_CANCEL_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                setSelectedFile(f);
                return f;
            }
            if (answer != JOptionPane.NO_OPTION)
                break;
        }
        setSelectedFile(null);
        return null;
    }

    /**
     * Shows the open dialog, with multiple selection if asked. Afterwards getSelectedFile() gives
     * the file, or null on cancel.
     */
    public File showOpenDialogs(Component parent, boolean multiple) {
        setMultiSelectionEnabled(multiple);
        if (showOpenDialog(parent) == APPROVE_OPTION)
            return getSelectedFile();
        setSelectedFile(null);
        return null;
    }

    /** The file with the extension of the chosen filter added if its name has none of them. */
    private File withExtension(File f) {
        FileFilter filter = getFileFilter();
        if (!(filter instanceof FileNameExtensionFilter))
            return f;
        String[] exts = ((FileNameExtensionFilter) filter).getExtensions();
        String name = f.getName().toLowerCase();
        for (int i = 0; i < exts.length; i++)
            if (name.endsWith("." + exts[i].toLowerCase()))
                return f;
        return new File(f.getPath() + "." + exts[0]);
    }

    public static File getFileForSaving(Component parent, String extension, String description) {
        return getFileForSaving(parent, extension, description, null, null);
    }

    public static File getFileForSaving(Component parent, String[] extensions, String[] descriptions) {
        return new FileChooser(extensions, descriptions, null).showSaveDialogs(parent);
    }

    public static File getFileForSaving(Component parent, String extension, String description,
                                        String startDirectory) {
        return getFileForSaving(parent, extension, description, startDirectory, null);
    }

    public static File getFileForSaving(Component parent, String extension, String description,
                                        String startDirectory, JComponent accessory) {
        FileChooser fc = new FileChooser(new String[] { extension }, new String[] { description },
                                         startDirectory);
        fc.setAccessory(accessory);
        return fc.showSaveDialogs(parent);
    }

    public static File getFileForOpening(Component parent) {
        return getFileForOpening(parent, new String[0], new String[0], null);
    }

    public static File getFileForOpening(Component parent, String[] extensions, String[] descriptions) {
        return getFileForOpening(parent, extensions, descriptions, null);
    }

    /** @param startPath a directory, or a file that is then preselected */
    public static File getFileForOpening(Component parent, String[] extensions, String[] descriptions,
                                         String startPath) {
        FileChooser fc = new FileChooser(extensions, descriptions, null);
        if (startPath != null) {
            File start = new File(startPath);
            if (start.isDirectory())
                fc.setCurrentDirectory(start);
            else
                fc.setSelectedFile(start);
        }
        return fc.showOpenDialogs(parent, false);
    }

    public static File getDirectoryForSaving(Component parent) {
        return getDirectoryForSaving(parent, null);
    }

    /** A directory chosen by the user, or null; startPath is preselected if given. */
    public static File getDirectoryForSaving(Component parent, String startPath) {
        FileChooser fc = new FileChooser();
        fc.setFileSelectionMode(DIRECTORIES_ONLY);
        if (startPath != null)
            fc.setSelectedFile(new File(startPath));
        if (fc.showDialog(parent, "Select") == APPROVE_OPTION)
            return fc.getSelectedFile();
        return null;
    }
}
