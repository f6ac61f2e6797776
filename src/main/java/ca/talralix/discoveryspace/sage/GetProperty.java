/*
 * Static accessors that read typed values out of library comparisons, expression comparisons and
 * comparison datasets by casting their stored properties to String or Number.
 */
package ca.talralix.discoveryspace.sage;

import ca.talralix.discoveryspace.sage.kdom.ExpressionComparison;
import ca.talralix.discoveryspace.sage.kdom.LibraryComparison;
import ca.talralix.kdom.BiologicalDataSet;

class GetProperty {
    // LibraryComparison
    public static String name_x(LibraryComparison comparison) { return (String)comparison.getProperty(LibraryComparison.FIELD_NAME_X); }
    public static String name_y(LibraryComparison comparison) { return (String)comparison.getProperty(LibraryComparison.FIELD_NAME_Y); }
    // ExpressionComparison
    public static int x(ExpressionComparison expression) { return ((Number[])expression.getProperty(ExpressionComparison.FIELD_DATAPOINTS))[0].intValue(); }
    public static int y(ExpressionComparison expression) { return ((Number[])expression.getProperty(ExpressionComparison.FIELD_DATAPOINTS))[1].intValue(); }
    /**
     * Degeneracy is truncated to int, while the p value keeps its double precision.
     */
    public static int z(ExpressionComparison expression) { return ((Number)expression.getProperty(ExpressionComparison.FIELD_DEGENERACY)).intValue(); }
    public static double p(ExpressionComparison expression) { return ((Number)expression.getProperty(ExpressionComparison.FIELD_P)).doubleValue(); }
    // LibraryComparisonDataSet
    public static int total_x(BiologicalDataSet set) { return ((Number)set.getProperty("total_x")).intValue(); }
    public static int total_y(BiologicalDataSet set) { return ((Number)set.getProperty("total_y")).intValue(); }
    public static int max_x(BiologicalDataSet set) { return ((Number)set.getProperty("max_x")).intValue(); }
    public static int max_y(BiologicalDataSet set) { return ((Number)set.getProperty("max_y")).intValue(); }
    public static double alpha(BiologicalDataSet set) { return ((Number)set.getProperty("alpha")).doubleValue(); }
}
