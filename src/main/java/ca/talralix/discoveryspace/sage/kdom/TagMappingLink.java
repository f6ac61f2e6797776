/*
 * Models a link that places a SAGE tag at a position on a gene. The link has a required numeric
 * position and an optional Integer sense value, and a sense value of 1 is shown as a minus sign.
 * formatData builds the bracketed text used by toString and toText, while the Swing summary
 * components show the signed position in a one-cell HTML table. Links sort by position and then by
 * sense value.
 */
package ca.talralix.discoveryspace.sage.kdom;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalPropertyValue;
import ca.talralix.kdom.HierarchyLink;

import java.awt.Component;

import javax.swing.JLabel;

public class TagMappingLink extends HierarchyLink
{

    /**
     * compareTo casts this to Number and calls doubleValue, so it must be set on both links being
     * compared.
     */
    public static final BiologicalField FIELD_POSITION = BiologicalField.
	createField(true, "Position", Number.class, "The relative position, from the 3' end of the gene, to the SAGE tag.", true);

    static {
	FIELD_POSITION.setRequired(true);
    }

    /**
     * Not required, so readers must handle three cases: absent, the blank entry, or an Integer.
     * Each method here checks for these cases before using the value.
     */
    public static final BiologicalField FIELD_ANTISENSE = BiologicalField.
	createField(true, "Sense", Integer.class, "Indicates whether the Tag is sense or antisense.", true);

    static {
	FIELD_ANTISENSE.setRequired(false);
    }

    public TagMappingLink(BiologicalLinkDefinition def,
			     BiologicalData initiator,
			     BiologicalData target) throws BiologicalDuplicateException {
	super(def,initiator,target);
	init();
    }

    
    public TagMappingLink(BiologicalLinkDefinition def,
			  BiologicalData initiator,
			  BiologicalData target,
			  BiologicalPropertyValue[] required) throws BiologicalDuplicateException {
	super(def,initiator,target,required);
    }

    public TagMappingLink(BiologicalLinkDefinition def,
			     BiologicalData initiator,
			     BiologicalData target,
			     BiologicalPropertyValue[] required,
			     boolean suppress_checks) throws BiologicalDuplicateException {
	super(def,initiator,target,required,suppress_checks);
    }
    
    public String toString() {
	StringBuffer sb=new StringBuffer();
	sb.append(this.formatData());
	return sb.toString();
    }

    public String toText(Object data) {
	return new StringBuffer().append(data.toString()).append(" ").append(this.formatData()).toString();
    }
    /**
     * Position 42 with sense 1 gives "(-42)", and with a blank sense or a sense of 2 it gives
     * "(42)". A non-Integer sense is ignored here, and a null position is appended as "null".
     */
    public String formatData() {
	StringBuffer sb=new StringBuffer();
	sb.append("(");
	Object o = getProperty(FIELD_ANTISENSE);
	if (o instanceof Integer) {
	    Integer i = (Integer)o;
	    if (1 == i.intValue())
		sb.append("-");
	}
	sb.append(getProperty(FIELD_POSITION));
	sb.append(")");
	return sb.toString();
    }

    public void init() {
	setInitializationProperty(FIELD_ANTISENSE, BiologicalData.BLANK_ENTRY);
    }

    public int compareTo(Object o) {
	if (o instanceof TagMappingLink) {
	    double n1 = ((Number)getProperty(FIELD_POSITION)).doubleValue();
	    double n2 = ((Number)((TagMappingLink)o).getProperty(FIELD_POSITION)).doubleValue();
	    if (n1 < n2) {
		return -1;
	    } else if (n1 > n2) {
		return 1;
	    } else {
		// Equal positions fall back to the sense values, treating anything that is not an Integer
		// as 0. Only the pair 1 and 2 is ordered, with 2 first, so sense 1 against sense 2 returns
		// 1. Any other pair, such as 0 and 1, counts as equal.
		int as1 = 0;
		int as2 = 0;
		Object i = getProperty(FIELD_ANTISENSE);
		if (i instanceof Integer)
		    as1 = ((Integer)i).intValue();
		i = ((TagMappingLink)o).getProperty(FIELD_ANTISENSE);
		if (i instanceof Integer)
		    as2 = ((Integer)i).intValue();
		if (as1==1 && as2==2) {
		    return 1;
		} else if (as1==2 && as2==1) {
		    return -1;
		} else {
		    return 0;
		}
	    }
	} else {
	    return super.compareTo(o);
	}
    }

    /**
     * This label is shared by all instances for rendering, so callers must not keep it: the next
     * rendering call rewrites its text.
     */
    private final static JLabel jLabel__render = new JLabel();
    private JLabel _markupLinkComponent(final JLabel jLabel) {
	// The label omits the brackets that formatData adds, so position 42 with sense 1 shows as
	// "-42".
	String fp = getProperty(FIELD_POSITION).toString();
	Object o = getProperty(FIELD_ANTISENSE);
	// Unlike formatData, this casts any non-null, non-blank value to Number, so a non-numeric value throws.
	if (o != null && o != BiologicalData.BLANK_ENTRY) {
	    Number i = (Number)o;
	    if (1 == i.intValue())
		fp = new StringBuffer().append("-").append(fp).toString();
	}
	StringBuffer label = new StringBuffer();
	label.append("<html><table><tr>");
	label.append(new StringBuffer().append("<td nowrap>").append(fp).append("</td>").toString());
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

}
