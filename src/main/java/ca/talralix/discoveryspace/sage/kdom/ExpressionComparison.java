package ca.talralix.discoveryspace.sage.kdom;

import ca.talralix.expression.sage.Statistics;
import ca.talralix.kdom.BiologicalAction;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;
import ca.talralix.kdom.BiologicalLinkDefinition;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A structure that represents an objects expression in comparison to another objects expression.
 * The number of comparison scales is variable, although most are two.
 *
 */
public class ExpressionComparison extends SAGE {

    //*** STATIC - BEGIN

    /**
     * Constant value representing the vector position of the expression comparison.
     */
    public final static int AXIS_X = 0,
        AXIS_Y = 1;

    /**
     * Field definition.
     * This field defines what the data values comprising the coordinate x,y of the expression comparison
     * are.  The length of this array denotes the number of possible profile indices (or scales)
     * of the expression comparison.
     */
    public static final BiologicalField
        FIELD_DATAPOINTS = BiologicalField.createField(true,"Data values of the comparison",Integer[].class,
                                      "The data values of the comparison.",true);

    /**
     * Field definition.
     * This field defines what the data totals for each axis in the data we are observing.
     * Together with the datapoints (real x-y values), we can use this information to
     * properly scale the actual pattern locations.
     */
    public static final BiologicalField
        FIELD_DATAPOINTS_COUNT = BiologicalField.createField(true,"Data totals of the comparison",Integer[].class,
                                      "The data count for each axis of the comparison.",true);

    /**
     * Field definition.
     * The number of scales of the comparison.
     * (length of FIELD_DATAPOINTS)
     */
    public static final BiologicalField
        FIELD_AXIS_COUNT = BiologicalField.createField("Number of axes",Integer.class,
                                      "The number of axes represented by the comparison.",false);

    /**
     * Field definition.
     * Number of SAGE Tags with this comparison expression level.
     */
    public static final BiologicalField
        FIELD_DEGENERACY = BiologicalField.createField("N(obs)",Integer.class,
                                                       "The number of tags displaying this x-y profile.",false);

    /**
     * Field definition.
     * Audic Claverie alpha value.
     */
    public static final BiologicalField
        FIELD_P = BiologicalField.createField("Audic-Claverie",Double.class,
                                              "The statistical significance of the observation.",true);

    /**
     * KDOM Field, calculated on first request.
     * Chi-Square alpha value (NOT PROVIDED BY SOURCE).
     */
    public static final BiologicalField
        FIELD_CHI = BiologicalField.createField("Chi-Squared Test",Double.class,
                                                "The statistical significance of the observation.",false);

    /**
     * KDOM Field, calculated on first request.
     * G Test alpha value (NOT PROVIDED BY SOURCE).
     */
    public static final BiologicalField
        FIELD_G = BiologicalField.createField("G-Test",Double.class,
                                              "The statistical significance of the observation.",false);

    /**
     * KDOM Field, calculated on first request.
     * Fishers Exact alpha value (NOT PROVIDED BY SOURCE).
     */
    public static final BiologicalField
        FIELD_FISHER = BiologicalField.createField("Fisher's Exact Test",Double.class,
                                              "The statistical significance of the observation.",false);

    /**
     *
     * Fold difference (NOT from source, calculated).
     */
    public static final BiologicalField
        FIELD_FOLD = BiologicalField.createField("Fold Difference",Number.class,false);

    /**
     * Object link definition.
     * The tag associated with this comparison.
     */
    public static final BiologicalLinkDefinition
        LINK_TAG = BiologicalLinkDefinition.createDefinition("ca.talralix.kdom.HierarchyLink","ca.talralix.discoveryspace.sage.kdom.Tag");

    /**
     * This empty array is shared by every instance, so getActions offers no actions.
     */
    private static BiologicalAction[]
        __ACTIONS = new BiologicalAction[0];

    // Both link directions use link rule 2.
    static {
        // The parent-to-target and target-to-parent directions both use rule 2.
        LINK_TAG.setTargetToParentRule(2);
        LINK_TAG.setParentToTargetRule(2);
    }

    //*** STATIC - END
    
    private final static JLabel
        jLabel__summary = new JLabel();

    /**
     * Creates a new instance.
     */
    public ExpressionComparison() {};

    /**
     * Creates an <code>ExpressionComparison</code> instance with the given identity.
     * @exception BiologicalDuplicateException thrown when an attempt to enter a non-unique identity
     * is made.
     */
    public ExpressionComparison(Object dps) throws BiologicalDuplicateException {
        super(dps);
        init();
    }

    /**
     * Initialization routine during construction.
     */
    private void init() {};

    /**
     * The datapoints are read by ID text through the parent. FIELD_P must hold a Number. For
     * example, values [3,7] with p 0.01 give "[axis(1)=3,axis(2)=7] (p=0.01)".
     */
    public String toString() {
        Integer[]
            values = (Integer[])super.getProperty("FIELD_DATAPOINTS");
        StringBuffer
            buffer = new StringBuffer("[");

        for ( int i = 0; i < values.length; i++) {
            buffer.append("axis(").append((i+1)).append(")=").append(values[i]);
            if ( i < values.length - 1 )
                buffer.append(",");
        }

        buffer.append("]");
        buffer.append(" (p=").append(((Number)getProperty(FIELD_P)).doubleValue()).append(")");
        return buffer.toString();
    }

    /**
     * Axis count, degeneracy and fold are computed on every call and never stored. The chi, G and
     * Fisher values are computed on first request and cached with setProperty, so later calls read
     * the stored value. Every other field passes straight to the parent.
     */
    public Object getProperty(BiologicalField field) {
        if (field.getFieldID().equals("FIELD_AXIS_COUNT"))
            return new Integer(((Integer[])super.getProperty("FIELD_DATAPOINTS")).length);
        else if (field.getFieldID().equals("FIELD_DEGENERACY"))
            return new Integer(getInteractionCount(LINK_TAG));
        else if (field.getFieldID().equals("FIELD_FOLD")) {
            // Fold uses only the first two axes. For example, datapoints [6,3] give 2.0. This is
            // double division, so a zero second value gives Infinity, or NaN when both values are
            // zero.
            Integer[]
                values = (Integer[])super.getProperty("FIELD_DATAPOINTS");
            double
                fold = (values[0]).doubleValue() / (values[1]).doubleValue();

            return new Double(fold);
        } else if (field.equals(FIELD_CHI) && !hasProperty(FIELD_CHI)) {
            // statistic types: 1 = chi-squared, 2 = G test, 3 = Fisher's exact
            setProperty(FIELD_CHI,new Double(calculateStatistic(1)));
        } else if (field.equals(FIELD_G) && !hasProperty(FIELD_G)) {
            setProperty(FIELD_G,new Double(calculateStatistic(2)));
        } else if (field.equals(FIELD_FISHER) && !hasProperty(FIELD_FISHER)) { 
            setProperty(FIELD_FISHER,new Double(calculateStatistic(3)));
        }

        return super.getProperty(field);
    }
    
    /**
     * Only axes 0 and 1 of the values and counts are used. FIELD_DATAPOINTS and
     * FIELD_DATAPOINTS_COUNT fall through to the parent in getProperty, so this causes no
     * recursion.
     */
    private double calculateStatistic(int statType) {
        Integer[]
            value = (Integer[])getProperty(FIELD_DATAPOINTS),
            count = (Integer[])getProperty(FIELD_DATAPOINTS_COUNT);
        return Statistics.calculateAlpha(value[0],value[1],count[0],count[1],statType);
    }

    public String identity() { return "SAGE Expression Comparison"; }

    public BiologicalAction[] getActions() {
        return __ACTIONS;
    }

    /**
     * The label is restyled first, then its icon and text are set. For example, values [3,7] with
     * p 0.01 give "3,7 (p=0.01)".
     */
    private JLabel _markupSummaryComponent(JLabel multi) {
        Integer[]
            values = (Integer[])getProperty(FIELD_DATAPOINTS);
        StringBuffer
            buffer = new StringBuffer();

        for ( int i = 0; i < values.length; i++) {
            buffer.append(values[i]);
            if ( i < values.length - 1 )
                buffer.append(",");
        }
        
        buffer.append(" (p=").append(((Number)getProperty(FIELD_P)).doubleValue()).append(")");
        BiologicalData.transformComponentToStandard(multi);

        Icon
            icon = (Icon)getResource("RESOURCE_ICON16");

        multi.setIcon(icon);
        multi.setText(buffer.toString());
        return multi;
    }

    public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition name) {

        // Rendering reuses one static label for every instance. Each call rewrites its text and
        // icon, so an earlier returned label changes. getDataSummaryComponent builds a new label
        // per call, so its result can be kept.
        if (name.equals(BiologicalGUIComponentDefinition.DEFAULT_SUMMARY))
            return _markupSummaryComponent(jLabel__summary);
        else
            throw new UnsupportedOperationException("getDataSummaryRenderingComponent( String ) not defined for " +
                                                       this.getClass().getName() + " class and component '" + name + "'");
    }

    public Component getDataSummaryComponent(BiologicalGUIComponentDefinition name) {

        if (name.equals(BiologicalGUIComponentDefinition.DEFAULT_SUMMARY))
            return _markupSummaryComponent(new JLabel());
        else
            throw new UnsupportedOperationException("getDataSummaryComponent( String ) not defined for " +
                                                       this.getClass().getName() + " class and component '" + name + "'");
    }

    /**
     * Comparisons sort by ascending p, so the smallest p comes first. Any other type falls back to
     * comparing toString text.
     */
    public int compareTo(Object obj) {
        if (obj instanceof ExpressionComparison) {
            double
                value = ((Number)getProperty(FIELD_P)).doubleValue(),
                compareValue = ((Number)((ExpressionComparison)obj).getProperty(FIELD_P)).doubleValue();

            if (value == compareValue)
                return 0;
            else
                return (value < compareValue ? -1 : 1);
        } else
            return toString().compareTo(obj.toString());
    }
}
