/*
 * Defines a gene record type whose accession field holds an Integer. It declares two equivalence
 * links to the SWISSPROT type, and its action list is the parent's actions followed by its own. A
 * static block registers its description and source with BiologicalData.
 */
package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalAction;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalLinkDefinition;

public class INPARANOID extends Gene {
    /**
     * The static block below sets the Integer type and URL on this clone, not on
     * Gene.FIELD_ACCESSION itself.
     */
    public static final BiologicalField FIELD_ACCESSION = (BiologicalField) Gene.FIELD_ACCESSION.clone();
    /**
     * Both links point to the same target type and differ only in their label suffix.
     */
    public static final BiologicalLinkDefinition LINK_SWISSPROT1 = BiologicalLinkDefinition.createDefinition("ca.talralix.kdom.EquivalentLink", "ca.talralix.discoveryspace.kdom.SWISSPROT", " by id");
    public static final BiologicalLinkDefinition LINK_SWISSPROT2 = BiologicalLinkDefinition.createDefinition("ca.talralix.kdom.EquivalentLink", "ca.talralix.discoveryspace.kdom.SWISSPROT", " by accession");
    static {
        FIELD_ACCESSION.setFieldDataType(Integer.class);
        FIELD_ACCESSION.setURL("http://inparanoid.cgb.ki.se/");
    }
    private static BiologicalAction[] ACTIONS = new BiologicalAction[0];

    public INPARANOID() {
    }

    public INPARANOID(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }
    public String identity() {
        return "InParanoid";
    }

    public BiologicalAction[] getActions() {
        BiologicalAction[] ancestor = super.getActions();
        // Since ACTIONS is empty, three inherited actions give a new array of length three with
        // the same entries.
        BiologicalAction[] actions = new BiologicalAction[ancestor.length + ACTIONS.length];
        System.arraycopy(ancestor, 0, actions, 0, ancestor.length);
        System.arraycopy(ACTIONS, 0, actions, ancestor.length, ACTIONS.length);
        return actions;
    }
    static {
        // Resources are keyed by this class.
        BiologicalData.putResource(INPARANOID.class, "DESCRIPTION", "Database of pairwise orthologs");
        BiologicalData.putResource(INPARANOID.class, "SOURCE", "http://inparanoid.cgb.ki.se/");
    }
}
