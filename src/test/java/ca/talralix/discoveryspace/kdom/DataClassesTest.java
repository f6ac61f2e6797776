/*
 * Packs the compiled classes of the data-class package directory into a temporary jar, then
 * registers the jar with BiologicalBrain and initialises the brain once, before any test runs. The
 * tests then look classes up by fully qualified name through the brain. They check the class tree
 * built from those classes, the image pathway's gene link definition, and that per-class resources
 * are read from the right class.
 */
package ca.talralix.discoveryspace.kdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalLinkDefinition;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data classes as DISCOVERYspace gets them: BiologicalBrain registers the data-class jar
 * (ca/talralix/discoveryspace/kdom/** of the build, packed as ca.talralix.kdomgsc.jar is) and
 * initialises.
 */
public class DataClassesTest {

    private static final String PKG = "ca.talralix.discoveryspace.kdom.";

    @BeforeClass
    public static void registerDataClassJar() throws Exception {
        // The class output root is found from where ROOT was loaded; it must be a directory for
        // resolve to reach the package folder inside it.
        Path classes = Paths.get(ROOT.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path dir = classes.resolve("ca/talralix/discoveryspace/kdom");
        File jar = File.createTempFile("ca.talralix.kdomgsc", ".jar");
        jar.deleteOnExit();
        // Files.list is not recursive, so only the entries directly in the package directory are
        // packed; nested classes are included because their class files sit beside their outer
        // class.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.list(dir)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Entry names are made relative to the class root and use '/' on every platform,
                // as jar entries require, so each entry matches its class's resource path.
                out.putNextEntry(new JarEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(p));
                out.closeEntry();
            }
        }
        // Registration must come before initialize so the brain sees these classes when it builds
        // its tables.
        BiologicalBrain.registerClasses(jar);
        BiologicalBrain.initialize();
    }

    @Test
    public void brainBuildsTheClassTreeAndThePathwayLink() {
        Class root = BiologicalBrain.getKDOMClass(PKG + "ROOT");
        Class gene = BiologicalBrain.getKDOMClass(PKG + "Gene");
        Class pathway = BiologicalBrain.getKDOMClass(PKG + "ImagePathway");

        // getAllChildren from ROOT reaches HSUNIGENE but does not list Gene, while Gene's own
        // descendants include HSUNIGENE, so Gene is an inner node, not a leaf.
        assertTrue(BiologicalData.ClassNode.instance(root).getAllChildren().contains(BiologicalBrain.getKDOMClass(PKG + "HSUNIGENE")));
        assertFalse(BiologicalData.ClassNode.instance(root).getAllChildren().contains(gene));
        assertTrue(BiologicalData.ClassNode.instance(gene).getAllChildren().contains(BiologicalBrain.getKDOMClass(PKG + "HSUNIGENE")));
        assertFalse(BiologicalData.isLeaf(gene));

        BiologicalLinkDefinition found = null;
        // Scans the pathway type's linkable definitions by field ID; if several matched, the last
        // one would be kept.
        BiologicalLinkDefinition[] defs = BiologicalData.getDummyData(pathway).getLinkableDefinitions();
        for (int i = 0; i < defs.length; i++) {
            if ("LINK_GENE".equals(defs[i].getFieldID()))
                found = defs[i];
        }
        assertNotNull(found);
        assertSame(pathway, found.getParentClass());
        assertSame(gene, found.getTargetClass());
        // The link class is the pathway's nested region-link class, named in the '$' binary form.
        assertEquals(PKG + "ImagePathway$ImagePathwayRegionLink", found.getLinkClass().getName());
    }

    /** INPARANOID's description and source belong to INPARANOID, not to LocusLink. */
    @Test
    public void inParanoidResourcesStayOnItsOwnClass() {
        Class inparanoid = BiologicalBrain.getKDOMClass(PKG + "INPARANOID");
        // LocusLink is read alongside so the test catches the description leaking onto another
        // class.
        Class locuslink = BiologicalBrain.getKDOMClass(PKG + "LOCUSLINK");

        assertEquals("Database of pairwise orthologs", BiologicalData.getResource(inparanoid, "DESCRIPTION"));
        assertEquals("http://inparanoid.cgb.ki.se/", BiologicalData.getResource(inparanoid, "SOURCE"));
        assertFalse("Database of pairwise orthologs".equals(BiologicalData.getResource(locuslink, "DESCRIPTION")));
    }
}
