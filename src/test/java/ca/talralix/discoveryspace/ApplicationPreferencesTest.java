package ca.talralix.discoveryspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.io.File;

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
        Color before = (Color) ApplicationPreferences.get("COLOR_DESKTOP_BACKGROUND");
        try {
            ApplicationPreferences.put("COLOR_DESKTOP_BACKGROUND", new Color(10, 20, 30));
            ApplicationPreferences.save(settings);
            ApplicationPreferences.put("COLOR_DESKTOP_BACKGROUND", Color.white);
            ApplicationPreferences.load(settings);
            assertEquals(new Color(10, 20, 30), ApplicationPreferences.get("COLOR_DESKTOP_BACKGROUND"));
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
            ApplicationPreferences.put("FILE_DESKTOP_IMAGE", before);
            ApplicationPreferences.load(settings);
            assertNull(ApplicationPreferences.get("FILE_DESKTOP_IMAGE"));
        } finally {
            ApplicationPreferences.put("FILE_DESKTOP_IMAGE", before);
        }
    }
}
