package ca.talralix.kdom;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The data model as the data classes use it: field naming, canonical data, lazy properties and
 * links through a transport.
 */
public class BiologicalDataTest {

    /** Requests the transport got, as "FIELD_ID key" / "LINK_ID key". */
    static final List REQUESTS = new ArrayList();

    /** Transport of the gadgets: colours are looked up, parts are "<key>-1" and "<key>-2". */
    static final BiologicalNervousSystem GADGETS = new BiologicalNervousSystem() {
        protected boolean checkDataAvailable(Class c) {
            return true;
        }

        public BiologicalDataSet populateSet(BiologicalDataSet set, Class c, InitializationAction action,
                                             boolean thread, boolean commit) {
            if (set == null)
                set = new BiologicalDataSet(c);
            set.add(BiologicalData.instance(c, action.getProperty(InitializationAction.VALUE)));
            return set;
        }

        public Object requestInformation(BiologicalContainer requestor, BiologicalField field) throws Exception {
            REQUESTS.add(field.getFieldID() + " " + requestor.getIdentifier());
            if (field.equals(TestData.Gadget.FIELD_COLOUR))
                return "red";
            throw new UnsupportedNervousSystemOperationException();
        }

        public boolean createConnection(BiologicalData data, BiologicalLinkDefinition def) throws Exception {
            REQUESTS.add(def.getFieldID() + " " + data.getIdentifier());
            if (!def.equivalentTo(TestData.Gadget.LINK_PART) || !(data instanceof TestData.Special))
                return false;
            for (int i = 1; i <= 2; i++) {
                BiologicalData part = BiologicalData.instance(TestData.Part.class, data.getIdentifier() + "-" + i);
                def.getLinkClass().getConstructor(new Class[] {BiologicalLinkDefinition.class,
                    BiologicalData.class, BiologicalData.class}).newInstance(new Object[] {def, data, part});
            }
            return true;
        }
    };

    @BeforeClass
    public static void register() {
        BiologicalBrain.setNervousSystem(GADGETS, TestData.Gadget.class);
    }

    @Test
    public void fieldsAreNamedAfterTheirConstantsAndTheFirstIdentifierIsTheKey() {
        BiologicalData special = BiologicalData.getDummyData(TestData.Special.class);
        BiologicalField[] fields = special.getAllFields();
        assertEquals("FIELD_COLOUR", fields[0].getFieldID());
        assertEquals("FIELD_NAME", fields[1].getFieldID());
        assertEquals("FIELD_SERIAL", fields[2].getFieldID());
        assertEquals("LINK_PART", TestData.Gadget.LINK_PART.getFieldID());
        assertSame(TestData.Gadget.class, TestData.Gadget.LINK_PART.getParentClass());
        assertSame(TestData.Part.class, TestData.Gadget.LINK_PART.getTargetClass());

        BiologicalData g = BiologicalData.instance(TestData.Special.class, "s1");
        assertEquals("s1", g.getProperty(TestData.Gadget.FIELD_NAME));
        assertNull(g.getProperty(TestData.Special.FIELD_SERIAL));
    }

    @Test
    public void dataAreCanonicalPerClassAndKey() throws Exception {
        BiologicalData a = BiologicalData.instance(TestData.Gadget.class, "g1");
        assertSame(a, BiologicalData.instance(TestData.Gadget.class, "g1"));
        try {
            new TestData.Gadget("g1");
            fail("duplicate key accepted");
        } catch (BiologicalDuplicateException expected) {
        }
        BiologicalData copy = (BiologicalData) a.clone();
        assertTrue(copy.isEqualTo(a));
        try {
            copy.engage();
            fail("a clone took the key of its original");
        } catch (BiologicalDuplicateException expected) {
        }
        try {
            a.setProperty(TestData.Gadget.FIELD_NAME, "g2");
            fail("the key of an engaged datum changed");
        } catch (UnsupportedOperationException expected) {
        }
        a.disengage();
        a.setProperty(TestData.Gadget.FIELD_NAME, "g2");
        a.engage();
        assertSame(a, BiologicalData.instance(TestData.Gadget.class, "g2"));
        copy.engage();
        assertSame(copy, BiologicalData.instance(TestData.Gadget.class, "g1"));
    }

    @Test
    public void missingPropertiesAreFetchedOnceThroughTheTransport() {
        BiologicalData g = BiologicalData.instance(TestData.Special.class, "s2");
        REQUESTS.clear();
        assertEquals("red", g.getProperty(TestData.Gadget.FIELD_COLOUR));
        assertEquals("red", g.getProperty("FIELD_COLOUR"));
        assertNull(g.getProperty(TestData.Special.FIELD_SERIAL));
        assertEquals("[FIELD_COLOUR s2, FIELD_SERIAL s2]", REQUESTS.toString());
    }

    @Test
    public void linksAreMadeOnceByTheTransportAndSeenFromBothEnds() {
        BiologicalData g = BiologicalData.instance(TestData.Special.class, "s3");
        REQUESTS.clear();
        List parts = new ArrayList(g.getInteractionDataList(TestData.Gadget.LINK_PART));
        assertEquals(2, parts.size());
        assertEquals("s3-1", ((BiologicalData) parts.get(0)).getIdentifier());
        assertEquals(2, g.getInteractionCount(TestData.Gadget.LINK_PART));
        assertEquals("[LINK_PART s3]", REQUESTS.toString());

        BiologicalData part = (BiologicalData) parts.get(0);
        assertEquals("[" + g + "]", part.getInteractionDataList(TestData.Gadget.LINK_PART).toString());
        assertEquals("[LINK_PART s3, LINK_PART s3-1]", REQUESTS.toString());
    }

    @Test
    public void valueRestrictionsApplyBeforeTheLowestValueOne() {
        BiologicalData g = BiologicalData.instance(TestData.Gadget.class, "g5");
        int[][] fits = {{1, 1}, {7, 2}, {5, 2}};
        for (int i = 0; i < fits.length; i++)
            BiologicalLink.instance(TestData.Gadget.LINK_LOW_FIT_SIDE_2, g, BiologicalData.instance(TestData.Part.class, "p" + i),
                new BiologicalPropertyValue[] {
                    BiologicalPropertyValue.instance(TestData.Fit.FIELD_POSITION, new Integer(fits[i][0])),
                    BiologicalPropertyValue.instance(TestData.Fit.FIELD_SIDE, new Integer(fits[i][1]))});
        g.markLinkAsComplete(TestData.Gadget.LINK_LOW_FIT_SIDE_2);
        assertEquals("[p2]", g.getInteractionDataList(TestData.Gadget.LINK_LOW_FIT_SIDE_2).toString());
    }

    @Test
    public void exportedDataAreRebuiltWithTheirLinks() throws Exception {
        BiologicalData g = BiologicalData.instance(TestData.Special.class, "s6");
        g.setProperty(TestData.Special.FIELD_SERIAL, new Integer(6));
        Collection parts = g.getInteractionDataList(TestData.Gadget.LINK_PART);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element xml = g.exportXML(doc, new BiologicalLinkDefinition[] {TestData.Gadget.LINK_PART});
        g.disengage();
        for (Iterator it = parts.iterator(); it.hasNext();)
            ((BiologicalData) it.next()).disengage();

        REQUESTS.clear();
        BiologicalData back = BiologicalData.importXML(xml);
        assertNotSame(g, back);
        assertSame(back, BiologicalData.instance(TestData.Special.class, "s6"));
        assertEquals(new Integer(6), back.getProperty(TestData.Special.FIELD_SERIAL));
        assertEquals(parts.toString(), back.getInteractionDataList(TestData.Gadget.LINK_PART).toString());
        assertEquals("[]", REQUESTS.toString());
    }

    /** A property whose type names another class with a String constructor is not built. */
    @Test
    public void importBuildsOnlyPlainValueTypes() throws Exception {
        BiologicalData g = BiologicalData.instance(TestData.Special.class, "s7");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element xml = g.exportXML(doc, new BiologicalLinkDefinition[0]);
        java.io.File file = new java.io.File(System.getProperty("java.io.tmpdir"), "kdom-import-" + System.nanoTime());
        Element p = doc.createElement("property");
        p.setAttribute("id", "FIELD_NOTE");
        p.setAttribute("type", "java.io.FileOutputStream");
        p.setTextContent(file.getPath());
        xml.appendChild(p);
        BiologicalData.importXML(xml);
        assertTrue(!file.exists());
    }

    @Test
    public void theTransportOfTheNearestSuperclassPopulatesSets() throws Exception {
        BiologicalDataSet set = BiologicalBrain.getNervousSystem(TestData.Special.class).populateSet(
            TestData.Special.class, new InitializationAction("KEYWORD_SEARCH", null, "s4"), false);
        assertEquals(1, set.size());
        assertSame(BiologicalData.instance(TestData.Special.class, "s4"), set.get(0));
    }
}
