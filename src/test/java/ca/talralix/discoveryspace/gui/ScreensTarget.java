/*
 * Test data type for the target end of the probe's "binds" link: one name field, a single root
 * domain, no concepts or actions, ordering by string form, and a label of its identifier as its
 * summary view. ScreensTransport creates its instances, keyed by a probe's identifier plus "-t".
 */
package ca.talralix.discoveryspace.gui;

import ca.talralix.kdom.BiologicalAction;
import ca.talralix.kdom.BiologicalConcept;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDomain;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;

import java.awt.Component;

import javax.swing.JLabel;

/** Test data class: a target of ScreensProbe, named by FIELD_NAME. */
public class ScreensTarget extends BiologicalData {
    public static final BiologicalField FIELD_NAME = BiologicalField.createField(true, "Name", String.class, "Target name", true);

    public ScreensTarget() {}

    /**
     * Passes the key to BiologicalData, whose constructor declares BiologicalDuplicateException.
     */
    public ScreensTarget(Object key) throws BiologicalDuplicateException {
        super(key);
    }

    public String identity() { return "Target"; }
    public BiologicalConcept[] getConcepts() { return new BiologicalConcept[0]; }
    public BiologicalDomain[] getDomains() { return new BiologicalDomain[] {BiologicalDomain.createDomain("ROOT")}; }
    public BiologicalAction[] getActions() { return new BiologicalAction[0]; }
    /**
     * Same string-form ordering as ScreensProbe, so a null argument throws here too.
     */
    public int compareTo(Object o) { return toString().compareTo(o.toString()); }
    public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition d) { return getDataSummaryComponent(d); }
    public Component getDataSummaryComponent(BiologicalGUIComponentDefinition d) { return new JLabel(String.valueOf(getIdentifier())); }
}
