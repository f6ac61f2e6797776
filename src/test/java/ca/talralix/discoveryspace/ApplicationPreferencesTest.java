/*
 * The tests round-trip the program-wide settings held by ApplicationPreferences through a
 * temporary SETTINGS file: put a value, save, overwrite it in memory, load, and compare. Because
 * the settings are static and shared by every test, each test reads the current value first and
 * puts it back in a finally block.
 */
package ca.talralix.discoveryspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationPreferencesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A colour chosen in the Settings dialog is saved to SETTINGS and read back at the next start. */
    @Test
    public void colourSettingSurvivesSaveAndLoad() throws Exception {
        File settings = tmp.newFile("SETTINGS");
        // Kept so the shared setting can be put back even when an assertion fails.
        Color before = (Color) ApplicationPreferences.get("COLOR_DESKTOP_BACKGROUND");
        try {
            ApplicationPreferences.put("COLOR_DESKTOP_BACKGROUND", new Color(10, 20, 30));
            ApplicationPreferences.save(settings);
            // Overwriting before load makes the assertion prove that the colour came from the
            // file, not from memory.
            ApplicationPreferences.put("COLOR_DESKTOP_BACKGROUND", Color.white);
            ApplicationPreferences.load(settings);
            assertEquals(new Color(10, 20, 30), ApplicationPreferences.get("COLOR_DESKTOP_BACKGROUND"));
        } finally {
            ApplicationPreferences.put("COLOR_DESKTOP_BACKGROUND", before);
        }
    }

    /** A settings file with an unreadable number skips that line and still loads the others. */
    @Test
    public void unreadableNumberIsSkippedAndTheRestLoads() throws Exception {
        File settings = tmp.newFile("SETTINGS");
        Color before = (Color) ApplicationPreferences.get("COLOR_DESKTOP_BACKGROUND");
        // Nothing in this test puts a new count, so after load the count must still be this value.
        Object count = ApplicationPreferences.get(ApplicationPreferences.INTEGER_DESKTOP_COUNT);
        try {
            ApplicationPreferences.put("COLOR_DESKTOP_BACKGROUND", new Color(10, 20, 30));
            ApplicationPreferences.save(settings);
            String text = new String(Files.readAllBytes(settings.toPath()));
            // Every line of the form "\tINTEGER_DESKTOP_COUNT\t<number>" becomes
            // "\tINTEGER_DESKTOP_COUNT\tsix", keeping the tabs around the key in group 1; the rest
            // of the file stays as saved.
            Files.write(settings.toPath(), text.replaceAll("(\tINTEGER_DESKTOP_COUNT\t)[^\n]*", "$1six").getBytes());
            ApplicationPreferences.put("COLOR_DESKTOP_BACKGROUND", Color.white);
            ApplicationPreferences.load(settings);
            assertEquals(new Color(10, 20, 30), ApplicationPreferences.get("COLOR_DESKTOP_BACKGROUND"));
            // The unreadable line leaves the in-memory count as it was, while the colour on
            // another line still loads.
            assertEquals(count, ApplicationPreferences.get(ApplicationPreferences.INTEGER_DESKTOP_COUNT));
        } finally {
            ApplicationPreferences.put("COLOR_DESKTOP_BACKGROUND", before);
        }
    }

    /** A file setting with no file chosen is saved and read back as none. */
    @Test
    public void fileSettingWithoutAFileSurvivesSaveAndLoad() throws Exception {
        File settings = tmp.newFile("SETTINGS");
        Object before = ApplicationPreferences.get("FILE_DESKTOP_IMAGE");
        try {
            ApplicationPreferences.put("FILE_DESKTOP_IMAGE", null);
            ApplicationPreferences.save(settings);
            // Putting the old value back before load means the assertion passes only if load
            // writes the saved null over it.
            ApplicationPreferences.put("FILE_DESKTOP_IMAGE", before);
            ApplicationPreferences.load(settings);
            assertNull(ApplicationPreferences.get("FILE_DESKTOP_IMAGE"));
        } finally {
            ApplicationPreferences.put("FILE_DESKTOP_IMAGE", before);
        }
    }
}
