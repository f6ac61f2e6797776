/*
 * Test data type for a probe: one name field, a link definition to the target type labelled
 * "binds", a single root domain, no concepts or actions, and a label of its identifier as both its
 * summary and rendering component. ScreensTransport resolves its target link.
 */
package ca.talralix.discoveryspace.gui;

import ca.talralix.kdom.BiologicalAction;
import ca.talralix.kdom.BiologicalConcept;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDomain;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;
import ca.talralix.kdom.BiologicalLinkDefinition;

import java.awt.Component;

import javax.swing.JLabel;

/** Test data class: a probe named by FIELD_NAME, linked to ScreensTarget. */
public class ScreensProbe extends BiologicalData {
    public static final BiologicalField FIELD_NAME = BiologicalField.createField(true, "Name", String.class, "Probe name", true);
    /**
     * The link class and the target class are given as class-name strings; ScreensTransport
     * compares incoming definitions against this one to decide which links it can create.
     */
    public static final BiologicalLinkDefinition LINK_TARGET = BiologicalLinkDefinition.createDefinition(
        "ca.talralix.kdom.RelatedLink", "ca.talralix.discoveryspace.gui.ScreensTarget", "binds");

    public ScreensProbe() {}

    public ScreensProbe(Object key) throws BiologicalDuplicateException {
        super(key);
    }

    public String identity() { return "Probe"; }
    public BiologicalConcept[] getConcepts() { return new BiologicalConcept[0]; }
    public BiologicalDomain[] getDomains() { return new BiologicalDomain[] {BiologicalDomain.createDomain("ROOT")}; }
    public BiologicalAction[] getActions() { return new BiologicalAction[0]; }
    /**
     * Orders by string form, so any object with a matching toString compares equal; a null
     * argument throws NullPointerException.
     */
    public int compareTo(Object o) { return toString().compareTo(o.toString()); }
    /**
     * Rendering returns a new label identical to the summary component.
     */
    public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition d) { return getDataSummaryComponent(d); }
    public Component getDataSummaryComponent(BiologicalGUIComponentDefinition d) { return new JLabel(String.valueOf(getIdentifier())); }
}
