/*
 * Saves a project to a temporary file, reopens it from that file, and checks that name, author,
 * data directory and source file come back.
 */
package ca.talralix.discoveryspace;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationProjectTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A saved project reopens with its properties, its data directory still a File. */
    @Test
    public void savedProjectReopens() throws Exception {
        // File.equals compares abstract paths, not the directories they name, so the data
        // directory is taken in canonical form for the comparison at the end.
        File data = tmp.newFolder("data").getCanonicalFile();
        File file = new File(tmp.getRoot(), "p.prj");
        ApplicationProject.instance("Poplar", "Ann", "ESTs", data).save(file);

        ApplicationProject project = ApplicationProject.instance(file);
        assertEquals("Poplar", project.get(ApplicationProject.PROJECT_NAME));
        assertEquals("Ann", project.get(ApplicationProject.PROJECT_AUTHOUR));
        assertEquals(data, project.get(ApplicationProject.PROJECT_DATADIRECTORY));
        // The reopened project reports the file it was read from.
        assertEquals(file, project.getFile());
    }
}
