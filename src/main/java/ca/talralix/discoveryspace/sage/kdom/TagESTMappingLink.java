/*
 * Models the link from a SAGE tag to a gene's ESTs. On top of the position and optional sense
 * value from TagMappingLink, it carries two required counts: the ESTs carrying the tag and the
 * gene's total ESTs. The counts set the text form, such as "3/10 (-)", and the sort order, which
 * ranks links by the share of ESTs carrying the tag, highest first. The Swing summary components
 * wrap that text in a one-cell HTML table.
 */
package ca.talralix.discoveryspace.sage.kdom;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;
import ca.talralix.kdom.BiologicalLink;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalPropertyValue;

import java.awt.Component;

import javax.swing.JLabel;

public class TagESTMappingLink extends TagMappingLink
{

    /**
     * Both count fields are typed as Number.
     */
    public static final BiologicalField FIELD_ESTS = BiologicalField.
	createField("Number of ESTs With Tag", Number.class, "The number of ESTs in the collection that a tag maps to.", true);

    public static final BiologicalField FIELD_TOTAL_ESTS = BiologicalField.
	createField("Total Number of ESTs", Number.class, "The total number of ESTs representing a gene.", true);

    static {
	FIELD_ESTS.setRequired(true);
	FIELD_TOTAL_ESTS.setRequired(true);
    }

    /**
     * Only this three-argument form goes through the TagMappingLink constructor that calls init,
     * which presets the sense property to the blank entry.
     */
    public TagESTMappingLink(BiologicalLinkDefinition def,
			     BiologicalData initiator,
			     BiologicalData target) throws BiologicalDuplicateException {
	super(def,initiator,target);
    }

    
    public TagESTMappingLink(BiologicalLinkDefinition def,
			     BiologicalData initiator,
			     BiologicalData target,
			     BiologicalPropertyValue[] required) throws BiologicalDuplicateException {
	super(def,initiator,target,required);
    }

    public TagESTMappingLink(BiologicalLinkDefinition def,
			     BiologicalData initiator,
			     BiologicalData target,
			     BiologicalPropertyValue[] required,
			     boolean suppress_checks) throws BiologicalDuplicateException {
	super(def,initiator,target,required,suppress_checks);
    }

    public String toString() {
	StringBuffer sb=new StringBuffer();
	// With counts 3 and 10 and a sense value of 1, the result is "3/10 (-)".
	sb.append(getProperty(FIELD_ESTS).toString()).
	    append("/").append(getProperty(FIELD_TOTAL_ESTS).toString());
	Object o = getProperty(TagMappingLink.FIELD_ANTISENSE);
	// Blank is tested by identity. Any other non-null value must be an Integer, or the cast throws
	// ClassCastException.
	if (o != null && o != BiologicalData.BLANK_ENTRY) {
	    Integer i = (Integer)o;
	    if (1 == i.intValue())
		sb.append(" (-)");
	}
	return sb.toString();
    }

    public String toText(Object data) {
	// Puts the link text before the data text, the reverse order of TagMappingLink.toText.
	return new StringBuffer().append(toString()).append(" ").append(data.toString()).toString();
    }

    /**
     * This label is shared by every instance for table rendering, so a returned rendering
     * component is rewritten by the next rendering call on any link.
     */
    private final static JLabel jLabel__render = new JLabel();
    private JLabel _markupLinkComponent(final JLabel jLabel) {
	StringBuffer label = new StringBuffer();
	label.append("<html><table><tr>");
	label.append(new StringBuffer().append("<td nowrap>").append(this.toString()).append("</td>").toString());
	label.append("</tr></table></html>");
	jLabel.setText(label.toString());
	BiologicalData.transformComponentToStandard(jLabel);
	return jLabel;
    }

    public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition name) {
	return _markupLinkComponent(jLabel__render);
    }

    public Component getDataSummaryComponent(BiologicalGUIComponentDefinition name) {
	return _markupLinkComponent(new JLabel());
    }

    public int compareTo(Object o) {
        if (o instanceof TagESTMappingLink) {
            // Ratios are taken in double, so 3 of 10 gives 0.3 rather than integer 0. Comparing
            // 0.3 with 0.5 returns 1, which places the higher share first.
            double r1 = ((Number)getProperty(FIELD_ESTS)).doubleValue() /
                ((Number)getProperty(FIELD_TOTAL_ESTS)).doubleValue();

            double r2 = ((Number)((BiologicalLink)o).getProperty(FIELD_ESTS)).doubleValue() /
                ((Number)((BiologicalLink)o).getProperty(FIELD_TOTAL_ESTS)).doubleValue();

            if (r1 == r2)
                return 0;
            else
                return r1 > r2? -1:1;
        } else {
            // Against any other object the superclass ordering applies, which for a plain
            // TagMappingLink is by position.
            return super.compareTo(o);
        }
    }

}
