package ca.talralix.kdom;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * The brain's start-up rules: a first start initialises from the registered locations and saves
 * the cache, a later start loads it, and a cache of another version or of changed files is refused.
 */
public class BiologicalBrainTest {

    @Test
    public void theCacheIsKeyedByVersionAndRegisteredFiles() throws Exception {
        File dir = Files.createTempDirectory("kdomgsc").toFile();
        File classes = new File(dir, "classes");
        File cache = new File(dir, "home/brainCache.xml");
        String[] names = {"TestData", "TestData$Gadget", "TestData$Special", "TestData$Part"};
        for (int i = 0; i < names.length; i++) {
            File f = new File(classes, "ca/talralix/kdom/" + names[i] + ".class");
            f.getParentFile().mkdirs();
            InputStream in = getClass().getResourceAsStream(names[i] + ".class");
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            in.close();
        }
        new File(classes, ".svn").mkdirs();
        new File(classes, ".svn/entries").createNewFile();

        BiologicalBrain.addIgnoreFileMask(".svn");
        assertFalse(BiologicalBrain.registerClasses(new File(dir, "missing")));
        assertTrue(BiologicalBrain.registerClasses(classes));
        try {
            BiologicalBrain.loadCache(cache, "v1");
            fail("a missing cache was loaded");
        } catch (FileNotFoundException expected) {
        }

        BiologicalBrain.initialize();
        assertTrue(BiologicalData.ClassNode.instance(TestData.Gadget.class).getAllChildren().contains(TestData.Special.class));
        assertTrue(BiologicalData.getDummyData(TestData.Part.class).getLinkableDefinitions()[0] == TestData.Gadget.LINK_PART);
        BiologicalBrain.saveCache(cache, "v1");
        assertTrue(new String(Files.readAllBytes(cache.toPath())).indexOf("ca.talralix.kdom.TestData$Special") > 0);

        BiologicalBrain.loadCache(cache, "v1");
        try {
            BiologicalBrain.loadCache(cache, "v2");
            fail("a cache of another version was loaded");
        } catch (IllegalStateException expected) {
        }
        new File(classes, ".svn/entries").setLastModified(1000L);
        BiologicalBrain.loadCache(cache, "v1");

        File part = new File(classes, "ca/talralix/kdom/TestData$Part.class");
        part.setLastModified(part.lastModified() - 10000L);
        try {
            BiologicalBrain.loadCache(cache, "v1");
            fail("a cache of changed files was loaded");
        } catch (IllegalStateException expected) {
        }
        BiologicalBrain.loadCache(cache, true);
    }
}
