package ca.talralix.discoveryspace.go;

import static org.junit.Assert.assertEquals;

import ca.talralix.discoveryspace.kdom.HSUNIGENE;
import ca.talralix.discoveryspace.kdom.INTERPRO;
import ca.talralix.discoveryspace.kdom.LOCUSLINK;
import ca.talralix.discoveryspace.kdom.SWISSPROT;
import ca.talralix.discoveryspace.kdom.TAXONOMY;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

/**
 * GOLinkerImpl over the sample database: which GO terms a record is linked to, by record type.
 */
public class GOLinkerImplTest {

    private static String[] accessions(Class c, Object key) throws Exception {
        BiologicalData bd = BiologicalData.instance(c, key);
        ObjectPeer[] ops = new GOLinkerImpl(SampleDatabase.get()).toObjectPeers(new BiologicalDataSet(new BiologicalData[] {bd}));
        assertEquals(1, ops.length);
        return new GOLinkerImpl(SampleDatabase.get()).getReferencedAccessions(ops[0]);
    }

    private static String sorted(String[] s) {
        return new TreeSet(Arrays.asList(s)).toString();
    }

    /** A Swiss-Prot entry, as the Forestry plug-in links it from an EST, gets its GO terms. */
    @Test
    public void linksSwissProtEntryToItsTerms() throws Exception {
        assertEquals("[GO:0009507, GO:0016984, GO:0019253]", sorted(accessions(SWISSPROT.class, "P10795")));
    }

    /** LocusLink links hold GO numbers, given back as "GO:nnnnnnn" accessions. */
    @Test
    public void formatsLocusLinkTermNumbers() throws Exception {
        assertEquals("[GO:0003723, GO:0003735, GO:0006412, GO:0022626]", sorted(accessions(LOCUSLINK.class, "6175")));
    }

    /** A UniGene cluster is linked through the LocusLink table of its species (class name prefix). */
    @Test
    public void linksUniGeneClusterThroughItsSpeciesTable() throws Exception {
        assertEquals("[GO:0003723, GO:0003735, GO:0006412, GO:0022626]", sorted(accessions(HSUNIGENE.class, Integer.valueOf(546285))));
    }

    /** InterPro entries are matched by their "IPRnnnnnn" accession. */
    @Test
    public void linksInterProEntry() throws Exception {
        assertEquals("[GO:0003735, GO:0005840, GO:0006412]", sorted(accessions(INTERPRO.class, "IPR001790")));
    }

    /** A record type without GO links gives no terms. */
    @Test
    public void otherRecordTypesHaveNoTerms() throws Exception {
        assertEquals("[]", sorted(accessions(TAXONOMY.class, Integer.valueOf(3352))));
    }
}
