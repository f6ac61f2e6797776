/*
 * Checks GOStore against the sample database that SampleDatabase.get builds once per JVM. A known
 * accession is read into a Term, and its name, type, depth and four relation arrays are compared.
 * An accession not in the sample gives null rather than a Term.
 */
package ca.talralix.discoveryspace.go;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * GOStore over the sample ontology: terms with their is-a and part-of parents and children.
 */
public class GOStoreTest {

    @Test
    public void readsTermWithParentsAndChildren() throws Exception {
        GOStore store = new GOStore(SampleDatabase.get());
        Term t = store.get("GO:0005737");
        assertEquals("GO:0005737", t.getAccession());
        assertEquals("cytoplasm", t.getName());
        assertEquals("cellular_component", t.getTermType());
        assertEquals(Integer.valueOf(3), t.getDepth());
        assertArrayEquals(new String[0], t.getParentIDsIsA());
        assertArrayEquals(new String[] {"GO:0005622"}, t.getParentIDsPartOf());
        assertArrayEquals(new String[0], t.getChildrenIDsIsA());
        // assertArrayEquals is order-sensitive, so this also fixes the order in which the store
        // returns part-of children, here ascending by accession.
        assertArrayEquals(new String[] {"GO:0005739", "GO:0005777", "GO:0005829", "GO:0009507"},
                          t.getChildrenIDsPartOf());

        t = store.get("GO:0022626");
        assertArrayEquals(new String[] {"GO:0005840"}, t.getParentIDsIsA());
        assertArrayEquals(new String[] {"GO:0005829"}, t.getParentIDsPartOf());
        // a leaf: empty, never null, arrays (the browser walks them unguarded)
        assertArrayEquals(new String[0], t.getChildrenIDsIsA());
        assertArrayEquals(new String[0], t.getChildrenIDsPartOf());
    }

    @Test
    public void unknownAccessionGivesNull() throws Exception {
        // A fresh GOStore over the same shared database, so this case does not depend on any state
        // left by the other test.
        assertNull(new GOStore(SampleDatabase.get()).get("GO:9999999"));
    }
}
