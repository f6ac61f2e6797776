package ca.talralix.discoveryspace.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.talralix.discoveryspace.kdom.SWISSPROT;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/**
 * GOContext on dropped records: import, associations, the functions of the browser's combo box,
 * back/forward and remove, against the sample ontology. The records are the Swiss-Prot entries
 * of the forestry sample: P10795 (carboxylase, reductive pentose-phosphate cycle, chloroplast),
 * P04778 (chlorophyll binding, light harvesting, chloroplast), P25851 (electron carrier,
 * photosynthesis, chloroplast) and P52410 (no GO terms).
 */
public class GOContextTest {

    private GOContext context;

    @Before
    public void dropRecords() throws Exception {
        context = new GOContext(new GOStore(SampleDatabase.get()), new GOLinkerImpl(SampleDatabase.get()));
        BiologicalDataSet set = new BiologicalDataSet(new BiologicalData[] {
            BiologicalData.instance(SWISSPROT.class, "P10795"), BiologicalData.instance(SWISSPROT.class, "P04778"),
            BiologicalData.instance(SWISSPROT.class, "P25851"), BiologicalData.instance(SWISSPROT.class, "P52410")});
        context.dropObjects(set);
        for (int i = 0; i < 200 && null == context.getCurrentModel(); i++) {
            Thread.sleep(25);
        }
    }

    /** Fires the function with that label and waits until its table is the current one. */
    private GOTableModel run(String label) throws Exception {
        Function[] fs = context.getApplicableFunctions();
        for (int i = 0; i < fs.length; i++) {
            if (label.equals(fs[i].getLabel())) {
                GOTableModel before = context.getCurrentModel();
                fs[i].fire();
                for (int j = 0; j < 400 && before == context.getCurrentModel(); j++) {
                    Thread.sleep(25);
                }
                assertTrue(label + " gave no table", before != context.getCurrentModel());
                return context.getCurrentModel();
            }
        }
        throw new AssertionError("No function " + label);
    }

    /** Column values of all rows, sorted. */
    private static String column(GOTableModel m, int col) {
        TreeSet s = new TreeSet();
        for (int i = 0; i < m.getRowCount(); i++) {
            s.add(String.valueOf(m.getValueAt(i, col)));
        }
        return s.toString();
    }

    /** The rows as "accession direct% total%", sorted. */
    private static String scores(GOTableModel m) {
        TreeSet s = new TreeSet();
        for (int i = 0; i < m.getRowCount(); i++) {
            s.add(m.getValueAt(i, 0) + " " + ((Double) m.getValueAt(i, 5)).intValue() + " " + ((Double) m.getValueAt(i, 6)).intValue());
        }
        return s.toString();
    }

    @Test
    public void importsDroppedRecords() throws Exception {
        GOTableModel m = context.getCurrentModel();
        assertEquals("Set of imported records", m.getLabel());
        assertEquals(ObjectPeer.class, m.getRowClass());
        assertEquals("[P04778, P10795, P25851, P52410]", column(m, 2));
        assertEquals("4 records imported. 4 records now in set", m.getMessage());
        assertEquals(4, m.getSelectedContents().length);
        assertEquals("[P52410]", column(run("Show records without associated terms"), 2));
    }

    /**
     * Terms are scored against the selected records: direct % counts the records annotated with
     * the term, total % also those annotated with a descendant (the ancestor walk).
     */
    @Test
    public void scoresTermsWithAncestralAssociations() throws Exception {
        GOTableModel records = context.getCurrentModel();
        GOTableModel m = run("Show terms with direct associations");
        assertEquals("[GO:0009055 25 25, GO:0009507 75 75, GO:0009765 25 25, GO:0015979 25 75, "
                     + "GO:0016168 25 25, GO:0016984 25 25, GO:0019253 25 25]", scores(m));

        back(records);
        m = run("Show terms with ancestral associations");
        assertEquals(TermScore.class, m.getRowClass());
        String s = scores(m);
        // photosynthesis is reached from its two part-of children as well
        assertTrue(s, s.contains("GO:0044237 0 75"));
        assertTrue(s, s.contains("GO:0008150 0 75"));
        assertTrue(s, s.contains("GO:0003824 0 25"));
        // chloroplast is_a intracellular organelle and part_of cytoplasm: both lines up to the root
        assertTrue(s, s.contains("GO:0043226 0 75"));
        assertTrue(s, s.contains("GO:0005623 0 75"));
        assertTrue(s, s.contains("GO:0005575 0 75"));
        assertEquals(20, m.getRowCount());
        // sorted by depth
        assertEquals(Integer.valueOf(0), m.getValueAt(0, 3));
    }

    /** The ancestor functions on a term table follow is-a and part-of parents as they say. */
    @Test
    public void walksAncestorsOfSelectedTerm() throws Exception {
        GOTableModel m = run("Show terms with direct associations");
        select(m, "GO:0009507");
        assertEquals("[GO:0005737, GO:0043229]", column(run("Show parent terms"), 0));
        back(m);
        assertEquals("[GO:0005575, GO:0005622, GO:0005623, GO:0005737, GO:0043226, GO:0043229]",
                     column(run("Show ancestor terms (excluding selection)"), 0));
        back(m);
        assertEquals("[GO:0005622, GO:0005623, GO:0005737]", column(run("Show PART OF ancestor Terms"), 0));
        back(m);
        assertEquals("[GO:0005575, GO:0043226, GO:0043229]", column(run("Show IS A ancestor terms"), 0));
    }

    /** Records of the last record set that have (or lack) direct or ancestral links to the selected terms. */
    @Test
    public void findsRecordsOfSelectedTerms() throws Exception {
        GOTableModel m = run("Show terms with ancestral associations");
        select(m, "GO:0015979");
        assertEquals("[P25851]", column(run("Show records with direct associations"), 2));
        back(m);
        assertEquals("[P04778, P10795, P25851]", column(run("Show records with ancestral associations"), 2));
        back(m);
        assertEquals("[P52410]", column(run("Show records without associations"), 2));
    }

    /** Backwards and Forwards step along the tables shown; Remove shows the table without the selected rows. */
    @Test
    public void stepsBackAndForthAndRemovesSelection() throws Exception {
        GOTableModel records = context.getCurrentModel();
        GOTableModel terms = run("Show terms with direct associations");
        back(records);
        context.forwards();
        waitFor(terms);

        select(terms, "GO:0009507");
        GOTableModel before = context.getCurrentModel();
        context.removeSelected();
        for (int j = 0; j < 400 && before == context.getCurrentModel(); j++) {
            Thread.sleep(25);
        }
        assertEquals(6, context.getCurrentModel().getRowCount());
        assertTrue(!column(context.getCurrentModel(), 0).contains("GO:0009507"));
        back(terms);
    }

    /** Steps back to m, the previous table. */
    private void back(GOTableModel m) throws Exception {
        context.backwards();
        waitFor(m);
    }

    /** A header click sorts by that column, a second click on it reverses; also on a table that Remove made. */
    @Test
    public void sortsByClickedColumn() throws Exception {
        GOTableModel terms = run("Show terms with direct associations");
        select(terms, "GO:0019253");
        context.removeSelected();
        for (int j = 0; j < 400 && terms == context.getCurrentModel(); j++) {
            Thread.sleep(25);
        }
        GOTableModel m = context.getCurrentModel();
        m.sortBy(0);
        assertEquals("GO:0009055", m.getValueAt(0, 0));
        assertEquals("GO:0016984", m.getValueAt(5, 0));
        m.sortBy(0);
        assertEquals("GO:0016984", m.getValueAt(0, 0));
    }

    private void waitFor(GOTableModel m) throws Exception {
        for (int j = 0; j < 400 && m != context.getCurrentModel(); j++) {
            Thread.sleep(25);
        }
        assertSame(m, context.getCurrentModel());
    }

    /** Selects the rows whose first column is one of the values, as the browser passes a table selection on. */
    private static void select(GOTableModel m, String value) {
        List l = new ArrayList();
        for (int i = 0; i < m.getRowCount(); i++) {
            if (value.equals(m.getValueAt(i, 0))) {
                l.add(Integer.valueOf(i));
            }
        }
        int[] is = new int[l.size()];
        for (int i = 0; i < is.length; i++) {
            is[i] = ((Integer) l.get(i)).intValue();
        }
        m.setSelectedIndices(is);
    }
}
