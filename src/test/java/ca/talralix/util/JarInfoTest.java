package ca.talralix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarInfoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The layout's manifest: Implementation-Version and a yyyy-MM-dd Built-Date, reformatted. */
    @Test
    public void readsVersionAndBuildDate() throws Exception {
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "3.1.2");
        m.getMainAttributes().putValue("Built-Date", "2026-12-07");
        File jar = new File(tmp.getRoot(), "app.jar");
        new JarOutputStream(new FileOutputStream(jar), m).close();

        JarInfo ji = new JarInfo(jar.getPath());
        assertEquals("3.1.2", ji.getVersion());
        assertEquals("07.12.2026", ji.getDate("dd.MM.yyyy"));
        assertNull(ji.getVendor());
    }

    /** A missing jar throws IOException, which DISCOVERYspace and ApplicationPlugin.Version catch. */
    @Test(expected = IOException.class)
    public void missingJarThrowsIOException() throws Exception {
        new JarInfo(new File(tmp.getRoot(), "none.jar").getPath());
    }
}
