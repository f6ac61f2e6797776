/*
 * Checks the SAGE transport's links between tags and genes against the sample sage tables. The
 * class setup puts the plug-in's settings schema and registers its nervous system for Tag, and
 * every test needs both before it makes tag instances or searches. The two helpers turn a record's
 * links into sorted strings, either with each link's own text (links) or with the other end only
 * (restricted), so the assertions don't depend on the order in which rows come back. The tests
 * read links from a tag, from a Data search, from genes back to tags, and from the SAGE Genie
 * best-gene link.
 */
package ca.talralix.discoveryspace.sage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.talralix.discoveryspace.ApplicationPreferences;
import ca.talralix.discoveryspace.kdom.HSUNIGENE;
import ca.talralix.discoveryspace.kdom.HUMAN_REFSEQ;
import ca.talralix.discoveryspace.sage.kdom.LongTag;
import ca.talralix.discoveryspace.sage.kdom.ShortTag;
import ca.talralix.discoveryspace.sage.kdom.Tag;
import ca.talralix.discoveryspace.sage.kdom.TagMappingLink;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalCellRenderer;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalLink;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.InitializationAction;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SAGE transport's tag-to-gene links over the sample tables of src/main/db/sage.sql
 * (database `sage`, loaded by db/start-databases.sh), from a tag and from a gene.
 */
public class TagToGeneMapperTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // as at start-up: the plug-in's settings and its transport for the tags
        Method putSchema = ApplicationPreferences.class.getDeclaredMethod("putSchema", new Class[] {InputStream.class});
        // putSchema is reached by reflection, and setAccessible lets invoke call it even if it is
        // not public.
        putSchema.setAccessible(true);
        // The null receiver works because putSchema is static.
        putSchema.invoke(null, new Object[] {SAGE.class.getResourceAsStream("/SAGE.xml")});
        // This registration is what search later finds through
        // BiologicalBrain.getNervousSystem(Tag.class).
        BiologicalBrain.setNervousSystem(SAGE.instance().getNervousSystemPluginNervousSystem(), Tag.class);
    }

    /** "other end: link label" of each link of def, sorted. */
    private static TreeSet links(BiologicalData data, BiologicalLinkDefinition def) {
        // A TreeSet gives a stable sorted toString. Two links with identical text would show up
        // only once.
        TreeSet result = new TreeSet();
        for (Iterator it = data.getInteractions(def); it.hasNext();) {
            BiologicalLink link = (BiologicalLink) it.next();
            // getData(data) gives the end of the link that is not data, for example the cluster
            // when data is the tag.
            BiologicalData other = link.getData(data);
            // Each entry is built as simple class name, accession, a colon, then the link's
            // toString, for example "HSUNIGENE 2001: 2/3".
            result.add(other.getClass().getSimpleName() + " " + other.getProperty(other.findField("FIELD_ACCESSION")) + ": " + link);
        }
        return result;
    }

    private static TreeSet restricted(BiologicalData data, BiologicalLinkDefinition def) {
        TreeSet result = new TreeSet();
        // getInteractionData yields the linked records themselves, so these entries carry no link
        // text.
        for (Iterator it = data.getInteractionData(def); it.hasNext();) {
            BiologicalData other = (BiologicalData) it.next();
            result.add(other.getClass().getSimpleName() + " " + other.getProperty(other.findField("FIELD_ACCESSION")));
        }
        return result;
    }

    @Test
    public void tagMapsToUniGeneClustersAndRefSeqEntries() {
        ShortTag tag = (ShortTag) BiologicalData.instance(ShortTag.class, "CCCATCGTCC");

        // 3' ESTs with the tag at the first position, sense: ESTs with the tag / ESTs of the cluster
        assertEquals("[HSUNIGENE 2001: 2/3, HSUNIGENE 2002: 1/4]", links(tag, ShortTag.LINK_HSUNIGENE).toString());
        // The sense restriction keeps both clusters, and the antisense one keeps none.
        assertEquals("[HSUNIGENE 2001, HSUNIGENE 2002]", restricted(tag, ShortTag.LINK_HSUNIGENE_SENSE).toString());
        assertEquals("[]", restricted(tag, ShortTag.LINK_HSUNIGENE_ANTISENSE).toString());

        // RefSeq entries of every species table with the tag's positions (antisense matches left out)
        assertEquals("[HUMAN_REFSEQ 5001: (1), HUMAN_REFSEQ 5001: (3), HUMAN_REFSEQ 5002: (2), MOUSE_REFSEQ 6003: (4)]",
                     links(tag, Tag.LINK_REFSEQ_ALL).toString());
        // This definition narrows the four RefSeq links to one entry.
        assertEquals("[HUMAN_REFSEQ 5001]", restricted(tag, Tag.LINK_REFSEQ_LOW_POS_SENSE).toString());
        Iterator it = tag.getInteractions(Tag.LINK_REFSEQ_ALL_SENSE);
        // This relies on the first link of the sense-only definition being the one whose
        // FIELD_ANTISENSE value is 2.
        assertEquals(new Integer(2), ((BiologicalLink) it.next()).getProperty(TagMappingLink.FIELD_ANTISENSE));
    }

    /** The search of Data > SAGE Tag: the tag in a set of its own class, whose RefSeq column shows positions; no tag, no row. */
    @Test
    public void tagSearchGivesATagViewerWithRefSeqEntriesAndPositions() throws Exception {
        BiologicalDataSet set = search("CCCATCGTCC");
        assertSame(ShortTag.class, set.getDataClass());
        assertEquals(Arrays.asList(new Object[] {BiologicalData.instance(ShortTag.class, "CCCATCGTCC")}), Arrays.asList(set.toArray()));
        // A longer sequence gives a set of LongTag instead of ShortTag.
        assertSame(LongTag.class, search("CATAATACTGTAGGAAG").getDataClass());
        // A zero sum means both searches found nothing: the sequence ending in N and the
        // nine-letter one each give no row.
        assertEquals(0, search("CCCATCGTCN").size() + search("CCCATCGTC").size());
        set.addColumn(Tag.LINK_REFSEQ_ALL.createColumn(ShortTag.class));
        // The set serves as both the table model and the column model, so the column added above
        // is the last one rendered.
        JTable table = new JTable(set, set);
        String cell = ((JLabel) new BiologicalCellRenderer(set).getTableCellRendererComponent(
            table, null, false, false, 0, set.getColumnCount() - 1)).getText();
        // The RefSeq cell of row 0 shows each accession with its position in parentheses.
        assertTrue(cell, cell.indexOf("5001 (3)") >= 0 && cell.indexOf("6003 (4)") >= 0);
    }

    private static BiologicalDataSet search(String sequence) throws Exception {
        return BiologicalBrain.getNervousSystem(Tag.class).populateSet(Tag.class, new InitializationAction("KEYWORD_SEARCH", Tag.FIELD_SEQUENCE, sequence), true);
    }

    @Test
    public void geneMapsBackToItsTags() {
        HSUNIGENE cluster = (HSUNIGENE) BiologicalData.instance(HSUNIGENE.class, new Integer(2001));
        TreeSet tags = new TreeSet();
        for (Iterator it = cluster.getInteractions(ShortTag.LINK_HSUNIGENE); it.hasNext();) {
            BiologicalLink link = (BiologicalLink) it.next();
            tags.add(link.getData(cluster) + " " + link);
        }
        // The link text from the cluster side matches the text seen from the tag side (2/3).
        assertEquals("[CCCATCGTCC 2/3, GTGAAACCCC 1/3]", tags.toString());

        HUMAN_REFSEQ entry = (HUMAN_REFSEQ) BiologicalData.instance(HUMAN_REFSEQ.class, new Integer(5002));
        tags.clear();
        for (Iterator it = entry.getInteractions(Tag.LINK_REFSEQ_ALL); it.hasNext();) {
            BiologicalLink link = (BiologicalLink) it.next();
            tags.add(link.getData(entry) + " " + link);
        }
        // Each tag's position in entry 5002 appears in parentheses.
        assertEquals("[CCCATCGTCC (2), GTGAAACCCC (1)]", tags.toString());
    }

    @Test
    public void sageGenieGivesTheClustersWhoseBestTagItIs() {
        ShortTag tag = (ShortTag) BiologicalData.instance(ShortTag.class, "TTCATACACC");
        assertEquals("[HSUNIGENE 2003]", restricted(tag, ShortTag.SAGE_GENIE_BEST_GENE).toString());
    }
}
