package ca.talralix.kdom;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * Test data classes: gadgets named by their key, with a colour their transport supplies and parts
 * linked by a hierarchy link.
 */
public class TestData extends BiologicalData {

    public TestData() {
    }

    public TestData(Object key) throws BiologicalDuplicateException {
        super(key);
    }

    public String identity() {
        return getClass().getName();
    }

    public BiologicalConcept[] getConcepts() {
        return new BiologicalConcept[0];
    }

    public BiologicalDomain[] getDomains() {
        return new BiologicalDomain[] {BiologicalDomain.createDomain("ROOT")};
    }

    public BiologicalAction[] getActions() {
        return new BiologicalAction[0];
    }

    public int compareTo(Object o) {
        return toString().compareTo(o.toString());
    }

    public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition name) {
        return new JLabel(toString());
    }

    public Component getDataSummaryComponent(BiologicalGUIComponentDefinition name) {
        return new JLabel(toString());
    }

    public static class Gadget extends TestData {
        public static final BiologicalField FIELD_COLOUR = BiologicalField.createField("Colour", String.class, "Colour", true);
        public static final BiologicalField FIELD_NAME = BiologicalField.createField(true, "Name", String.class, "Name", true);
        public static final BiologicalLinkDefinition LINK_PART =
            BiologicalLinkDefinition.createDefinition("ca.talralix.kdom.HierarchyLink", "ca.talralix.kdom.TestData$Part");
        /** The lowest fit on side 2 (restrictions added lowest first). */
        public static final BiologicalLinkDefinition LINK_LOW_FIT_SIDE_2 =
            BiologicalLinkDefinition.createDefinition("ca.talralix.kdom.TestData$Fit", "ca.talralix.kdom.TestData$Part", "Lowest side 2");

        static {
            LINK_LOW_FIT_SIDE_2.addLinkRestriction(BiologicalLinkRestriction.createLowestRestriction(Fit.FIELD_POSITION));
            LINK_LOW_FIT_SIDE_2.addLinkRestriction(
                BiologicalLinkRestriction.createSetRestriction(Fit.FIELD_SIDE, new Object[] {new Integer(2)}));
        }

        public Gadget() {
        }

        public Gadget(Object key) throws BiologicalDuplicateException {
            super(key);
        }
    }

    /** Where a part fits on a gadget: a position and a side (1 or 2). */
    public static class Fit extends HierarchyLink {
        public static final BiologicalField FIELD_POSITION = BiologicalField.createField(true, "Position", Integer.class, "Position", true);
        public static final BiologicalField FIELD_SIDE = BiologicalField.createField(true, "Side", Integer.class, "Side", true);

        public Fit(BiologicalLinkDefinition def, BiologicalData a, BiologicalData b) throws BiologicalDuplicateException {
            super(def, a, b);
        }

        public Fit(BiologicalLinkDefinition def, BiologicalData a, BiologicalData b, BiologicalPropertyValue[] values)
            throws BiologicalDuplicateException {
            super(def, a, b, values);
        }
    }

    /** Inherits the gadget's fields; served by the gadgets' transport. */
    public static class Special extends Gadget {
        public static final BiologicalField FIELD_SERIAL = BiologicalField.createField(true, "Serial", Integer.class, "Serial", false);

        public Special() {
        }

        public Special(Object key) throws BiologicalDuplicateException {
            super(key);
        }
    }

    public static class Part extends TestData {
        public static final BiologicalField FIELD_ID = BiologicalField.createField(true, "Id", String.class, "Id", true);

        public Part() {
        }

        public Part(Object key) throws BiologicalDuplicateException {
            super(key);
        }
    }
}
