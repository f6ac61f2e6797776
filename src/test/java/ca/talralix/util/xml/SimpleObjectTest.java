package ca.talralix.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleObjectTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String SCHEMA =
        "<?xml version=\"1.0\"?>\n"
        + "<plugin id=\"FORESTRY_PLUGIN\">\n"
        + "  <settings>\n"
        + "    <section name=\"Database\">\n"
        + "      <setting id=\"DBHOST\" name=\"Host\">\n"
        + "        <class name=\"java.lang.String\"/>\n"
        + "        <default>127.0.0.1</default>\n"
        + "        <tooltip>Server &amp; port &lt;3306&gt;</tooltip>\n"
        + "      </setting>\n"
        + "      <setting id=\"PORT\" name=\"Port\"><class name=\"java.lang.Integer\"/><hidden/></setting>\n"
        + "    </section>\n"
        + "  </settings>\n"
        + "</plugin>\n";

    /** A plug-in schema reads as nested nodes and is written back to the same tree. */
    @Test
    public void schemaReadsAndSavesBack() throws Exception {
        SimpleObject so = new SimpleObject(new ByteArrayInputStream(SCHEMA.getBytes("UTF-8")));
        check(so);
        File f = new File(tmp.getRoot(), "copy.xml");
        so.save(f);
        check(new SimpleObject(f));
    }

    private void check(SimpleObject so) {
        SimpleObject.Node root = so.getRoot();
        assertEquals("plugin", root.getName());
        assertEquals("FORESTRY_PLUGIN", root.getAttribute("id"));
        SimpleObject.Node[] settings = root.getChild("settings").getChild("section").getChildren("setting");
        assertEquals(2, settings.length);
        assertEquals("DBHOST", settings[0].getAttribute("id"));
        assertEquals("java.lang.String", settings[0].getChild("class").getAttribute("name"));
        assertEquals("127.0.0.1", settings[0].getChild("default").getValue());
        assertEquals("Server & port <3306>", settings[0].getChild("tooltip").getValue());
        assertEquals(1, settings[1].getChildCount("hidden"));
        assertEquals(0, settings[1].getChildCount("default"));
        assertEquals("", settings[1].getChild("hidden").getValue());
        assertNull(settings[1].getAttribute("missing"));
    }

    /**
     * A value that is not a String is read back as its class; leaf text keeps its spaces; a type
     * attribute naming no such class stays an ordinary attribute.
     */
    @Test
    public void valuesKeepTheirClassAndText() throws Exception {
        SimpleObject so = new SimpleObject();
        so.setRoot(new SimpleObject.Node("project"));
        so.getRoot().addChild(new SimpleObject.Node("name", "  two  words "));
        so.getRoot().addChild(new SimpleObject.Node("count", new Integer(7)));
        File f = new File(tmp.getRoot(), "p.prj");
        so.save(f);

        SimpleObject.Node root = new SimpleObject(f).getRoot();
        assertEquals("  two  words ", root.getChild("name").getValue());
        assertEquals(new Integer(7), root.getChild("count").getValue());

        String xml = "<a><b type=\"no.such.Type\">x</b></a>";
        SimpleObject.Node b = new SimpleObject(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getRoot().getChild("b");
        assertEquals("x", b.getValue());
        assertEquals("no.such.Type", b.getAttribute(SimpleObject.TYPE));
    }
}
