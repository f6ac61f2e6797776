/*
 * Shows a library comparison as an HTML summary in a scrollable label, with toolbar buttons that
 * save that HTML to a file or print the label. Summary gathers all statistics once, in its
 * constructor. It reads alpha and the two library totals from the data set's properties and splits
 * the comparison's linked libraries by axis into two Abundance buckets. It then walks every
 * expression comparison to bin tag counts by abundance interval, to count up and down regulated
 * tags under each contour threshold, and to count similarly expressed ones. getSummaryText renders
 * those stored fields through the inner HTML class, and refresh copies the result into the label.
 */
package ca.talralix.discoveryspace.sage;

import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.discoveryspace.sage.kdom.ExpressionComparison;
import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.discoveryspace.sage.kdom.LibraryComparison;
import ca.talralix.discoveryspace.sage.kdom.Tag;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalLink;
import ca.talralix.util.ExceptionViewer;
import ca.talralix.util.FileChooser;
import ca.talralix.util.Printer;
import ca.talralix.util.SystemProperties;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class ComparisonSummaryWidget extends javax.swing.JPanel {
    /**
     * Holds the rendered HTML; its current text is exactly what the save button writes and the
     * print button prints.
     */
    JLabel _jLabelSummary = new JLabel();
    Summary _summary;


    /**
     * The UI is built first, then the statistics are collected, then refresh fills the label, so
     * the widget is complete when the constructor returns.
     */
    public ComparisonSummaryWidget(BiologicalDataSet ecSet, LibraryComparison libComp) {
        jbInit();
        _summary = new Summary(ecSet, libComp, AudicClaverieContours.getDefaultContourValues());
        refresh();
    }
    /**
     * Each contour value is a p threshold that becomes one column of the differentially expressed
     * table; the array's length sets the size of the per-direction count arrays.
     */
    public ComparisonSummaryWidget(BiologicalDataSet ecSet, LibraryComparison libComp, float[] contourValues) {
        jbInit();
        _summary = new Summary(ecSet, libComp, contourValues);
        refresh();
    }


    /**
     * Rebuilds the HTML from statistics collected at construction; the data set is not read again.
     */
    public void refresh() {
        _jLabelSummary.setText(_summary.getSummaryText());
    }


    //Save to file
    private void jButtonSave_actionPerformed(ActionEvent e) {
        File file = FileChooser.getFileForSaving(ComparisonSummaryWidget.this, "html", "", SystemProperties.USER_HOME);
        // A null file means the chooser was cancelled, so nothing is written.
        if (file == null) return;

        // Declared outside the try so the finally block can reach it. If the FileWriter
        // constructor throws, w stays null and the close in finally throws a NullPointerException
        // that the empty catch absorbs.
        Writer w = null;
        try {
            w = new FileWriter(file);
            w.write(_jLabelSummary.getText());
            // The finally block closes the writer a second time; closing an already closed Writer
            // has no effect.
            w.close();
        } catch (IOException x) {
            ExceptionViewer.showErrorDialog(x);
        } finally {
            try {
                w.close();
            } catch (Exception x) {}
        }
    }


    //Print
    private void jButtonPrint_actionPerformed(ActionEvent e) {
        try {
            // A PrinterException is rethrown unchecked, so a print failure leaves the action
            // listener as an exception instead of showing the error dialog that save uses.
            Printer.printComponent(_jLabelSummary);
        } catch (PrinterException x) {
            throw new RuntimeException(x.getMessage(), x);
        }
    }

    /**
     * Lays the panel out with the toolbar at the top and a scroll pane in the centre.
     */
    private void jbInit()  {
        JLabel jLabel1 = new JLabel();
        BorderLayout borderLayout1 = new BorderLayout();
        JScrollPane jScrollPane1 = new JScrollPane();
        JPanel contentPane = this;
        contentPane.setLayout(borderLayout1);
        contentPane.add(createToolBar(), BorderLayout.NORTH);
        contentPane.add(jScrollPane1, BorderLayout.CENTER);
        // The label is the scroll pane's view, so a summary taller than the panel can be scrolled.
        jScrollPane1.getViewport().add(_jLabelSummary);
    }

    /**
     * Each button's anonymous listener only forwards the event to the matching private handler.
     */
    private JToolBar createToolBar() {
        JToolBar jToolBar = new JToolBar(javax.swing.SwingConstants.HORIZONTAL);
        jToolBar.setLayout(new FlowLayout(FlowLayout.LEFT));
        JButton jButtonSave = new JButton(ApplicationResources.getImage("toolbarButtonGraphics/general/Save16.gif"));
        JButton jButtonPrint = new JButton(ApplicationResources.getImage("toolbarButtonGraphics/general/Print16.gif"));
        jToolBar.add(jButtonSave);
        jToolBar.add(jButtonPrint);

        jButtonSave.setToolTipText("Save to File");
        jButtonSave.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        jButtonSave_actionPerformed(event);
                    }
                }
        );

        jButtonPrint.setToolTipText("Print");
        jButtonPrint.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        jButtonPrint_actionPerformed(event);
                    }
                }
        );

        return jToolBar;
    }


    //=========================================
    //class Summary
    //=========================================
    public static class Summary {
        /**
         * The percent pattern multiplies by 100 and keeps at most two decimals, so 0.05 prints as
         * "5%" and 0.1234 as "12.34%".
         */
        private static final DecimalFormat F = new DecimalFormat("##.##%");
        /**
         * Row indices into the first dimension of _differentiallyExpressed.
         */
        private static final int UP_REGULATED = 0;
        private static final int DOWN_REGULATED = 1;

        private final BiologicalDataSet _ecSet;
        private final LibraryComparison _libComp;
        private final float[] _contourValues;

        /**
         * Defaults that collectStats replaces with the names stored on the comparison.
         */
        private String _libXName = "X";
        private String _libYName = "Y";
        private String _libCompName = "";
        private int _libXTagCount;
        private int _libYTagCount;
        private int _uniqueTagCount;
        private double _alpha;
        private Abundance _libXAbundance;
        private Abundance _libYAbundance;
        /**
         * Indexed [direction][contour]: the degeneracy-weighted number of tags in that direction
         * whose p lies below that contour value.
         */
        private int[][] _differentiallyExpressed;
        /**
         * Degeneracy-weighted count of comparisons with p at or above alpha.
         */
        private int _similarlyExpressedCount;

        public Summary(BiologicalDataSet ecSet, LibraryComparison libComp, float[] contourValues) {
            _ecSet = ecSet;
            _contourValues = contourValues;
            _libComp = libComp;

            collectStats();
        }


        //=================================================
        // getSummaryText
        //=================================================
        public String getSummaryText() {
            return new HTML().getHTMLText();
        }


        //=================================================
        // collectStats
        //=================================================
        private void collectStats() {
            // Requires the data set to carry "alpha" as a Double and "total_x" and "total_y" as
            // Integers, and every element to be an ExpressionComparison; otherwise a cast or
            // unboxing fails here.
            int len = _contourValues.length;
            _differentiallyExpressed = new int[][] {new int[len], new int[len]};

            _alpha = ((Double)(_ecSet.getProperty("alpha"))).doubleValue();
            _libXTagCount = ((Integer)_ecSet.getProperty("total_x")).intValue();
            _libYTagCount = ((Integer)_ecSet.getProperty("total_y")).intValue();
            // The ratio of library totals is the dividing line between up and down regulation.
            // With total_x 50000 and total_y 100000 the slope is 2, so a tag with x=3 and y=9
            // (ratio 3) counts as up regulated.
            double slope = (double)_libYTagCount/_libXTagCount;
            _libCompName = (String) _libComp.getProperty(_libComp.FIELD_NAME);
            _libXName = (String) _libComp.getProperty(_libComp.FIELD_NAME_X);
            _libYName = (String) _libComp.getProperty(_libComp.FIELD_NAME_Y);


            Vector xLibs = new Vector();
            Vector yLibs = new Vector();
            Iterator libLinks = _libComp.getInteractions(_libComp.LINK_LIBRARY);
            while (libLinks.hasNext()) {
                BiologicalLink libLink = (BiologicalLink)libLinks.next();
                Library lib = (Library) libLink.getData(_libComp);
                // Only an axis value of "x" selects the X bucket; any other value lands in Y.
                if (libLink.getProperty(ca.talralix.discoveryspace.sage.kdom.LibraryComparison.LibraryLink.FIELD_AXIS).toString().equals("x")) {
                    xLibs.add(lib);
                } else {
                    yLibs.add(lib);
                }
            }
            _libXAbundance = new Abundance(xLibs);
            _libYAbundance = new Abundance(yLibs);

            Iterator iter = _ecSet.iterator();
            while (iter.hasNext()) {
                ExpressionComparison ec = (ExpressionComparison) iter.next();

                // The data points array holds the tag's count in X at index 0 and in Y at index 1.
                int x = ((Integer[]) ec.getProperty(ExpressionComparison.FIELD_DATAPOINTS))[0].intValue();
                int y = ((Integer[]) ec.getProperty(ExpressionComparison.FIELD_DATAPOINTS))[1].intValue();
                double p = ((Double) ec.getProperty(ExpressionComparison.FIELD_P)).doubleValue();
                // Degeneracy weights every comparison in the unique, differential and similar
                // counts.
                int z = ((Number) ec.getProperty(ExpressionComparison.FIELD_DEGENERACY)).intValue();

                _libXAbundance.add(ec, x);
                _libYAbundance.add(ec, y);

                _uniqueTagCount += z;

                // A ratio equal to the slope counts as down regulated. When x is 0, y/x is
                // Infinity for y>0 (up) or NaN for y=0, which fails the comparison and so counts
                // as down.
                int idx = ((double)y/x > slope) ? UP_REGULATED : DOWN_REGULATED;
                // Columns are not exclusive: with contours {0.05, 0.01}, p=0.02 is counted only in
                // column 0, while p=0.001 is counted in both.
                for (int c = 0; c < _contourValues.length; c++) {
                    if (p < _contourValues[c]) {
                        _differentiallyExpressed[idx][c] += z;
                    }
                }
                // A comparison can land in neither group, for example when p is below alpha but
                // not below any contour value.
                if (p >= _alpha) {
                    _similarlyExpressedCount += z;
                }
            }
        }



        //=================================================
        // class HTML
        //=================================================
        class HTML {
            /**
             * Stacks four tables in an outer table: abundance tables for X and Y, the differential
             * table, and the similar table.
             */
            public String getHTMLText() {
                // The library count note is added only when a side merges two or more libraries.
                String tableTileX = "Abundance classes of Tag Species for <b><i>" + _libXName + "</i></b> "
                       + (_libXAbundance.getLibraryCount() < 2 ? "" : "(Contains " + _libXAbundance.getLibraryCount() + " libraries)");
                String tableTileY = "Abundance classes of Tag Species for <b><i>" + _libYName + "</i></b> "
                       + (_libYAbundance.getLibraryCount() < 2 ? "" : "(Contains " + _libYAbundance.getLibraryCount() + " libraries)");
                // Threshold headers show 1 minus the value, so a contour of 0.05 reads "95%". The
                // differential Total row sums the up and down counts column by column.
                return "<html><head><title>" + _libCompName + "</title></head> \n" +
                       "<body bgcolor=#ffffff> \n" +
                       "<h2>&nbsp;" + _libCompName + "</h2> \n" +
                       "<table cellpadding=10 valign=top align=left> \n" +
                       "<tr> \n" +
                       "<td> \n" +
                        tableStart(tableTileX) +
                        tableHeader("Interval", _libXAbundance.getIntervalStrings(), false, true) +
                        tableRow("Tag", _libXAbundance.getCounts(), false, true) +
                        tableRow("Total", _libXAbundance.getTotalCounts(), false, true) +
                        tableEnd() +
                       "</td> \n" +
                       "</tr> \n" +
                       "<tr> \n" +
                       "<td> \n" +
                        tableStart(tableTileY) +
                        tableHeader("Interval", _libYAbundance.getIntervalStrings(), false, true) +
                        tableRow("Tag", _libYAbundance.getCounts(), false, true) +
                        tableRow("Total", _libYAbundance.getTotalCounts(), false, true) +
                        tableEnd() +
                       "</td> \n" +
                       "</tr> \n" +
                       "<tr> \n" +
                       "<td> \n" +
                        tableStart("Differentially Expressed") +
                        tableHeader("", _contourValues) +
                        tableRow("Up Regulated", _differentiallyExpressed[0], true, false) +
                        tableRow("Down Regulated", _differentiallyExpressed[1], true, false) +
                        tableRow("Total", _differentiallyExpressed, true) +
                        tableEnd() +
                       "</td> \n" +
                       "</tr> \n" +
                       "<tr> \n" +
                       "<td> \n" +
                        tableStart("Similarily Expressed") +
                        tableHeader("", "Below " + F.format(1.0 - _alpha), true, false) +
                        tableRow("Total", _similarlyExpressedCount, true) +
                        tableEnd() +
                       "</td> \n" +
                       "</tr> \n" +
                       "</table> \n" +
                       "</body></html> \n";
            }

            private String tableStart() {
                return tableStart("");
            }
            private String tableStart(String tableTitle) {
                return tableStart(tableTitle, "cellspacing=3 cellpadding=3");
            }
            private String tableStart(String tableTitle, String tableTags) {
                return " <table " + tableTags + "> \n" +
                       " <caption align=left><b>" + tableTitle + "</b></caption> \n";
            }
            private String tableEnd() {
                return " </table> \n";
            }
            /**
             * Percentages use float division by _uniqueTagCount, so a zero count gives NaN or
             * Infinity rather than an exception.
             */
            private String tableRow(String name, int value, boolean showPercent) {
                return "  <tr> \n" +
                       "   <th align=left  bgcolor=#999999>" + name + "</th> \n" +
                       "   <td align=right bgcolor=#cccccc>" + value + "</td> \n" +
                       (showPercent ? "   <td align=right bgcolor=#bbbbbb>" + F.format((float)value/_uniqueTagCount) + "</td> \n" : "") +
                       "  </tr> \n";
            }
            /**
             * Each threshold header spans two columns to sit over the count cell and the percent
             * cell that the matching rows emit.
             */
            private String tableHeader(String name, float[] values)  {
                StringBuffer header = new StringBuffer();
                header.append("  <tr bgcolor=#999999> \n")
                      .append("   <th>").append(name).append("</th> \n");
                for (int i = 0; i < values.length; i++) {
                    header.append( "   <th colspan=2>")
                          .append(F.format(1.0f - values[i])).append("</th> \n");
                }
                header.append( "  </tr> \n");
                return header.toString();
            }
            private String tableHeader(String name, Object obj, boolean showPercent, boolean showTotal)  {
                return tableHeader(name, new Object[] {obj}, showPercent, showTotal);
            }
            /**
             * colspan matches the cells that tableRow emits per value: two with percentages, one
             * without.
             */
            private String tableHeader(String name, Object[] objs, boolean showPercent, boolean showTotal)  {
                int colspan = showPercent ? 2 : 1;
                StringBuffer header = new StringBuffer();
                header.append("  <tr bgcolor=#999999> \n")
                      .append("   <th>").append(name).append("</th> \n");
                for (int i = 0; i < objs.length; i++) {
                    header.append( "   <th colspan='").append(colspan).append("'>")
                          .append(objs[i]).append("</th> \n");
                }
                if (showTotal) {
                    header.append( "   <th colspan='").append(colspan).append("'>Total").append("</th> \n");
                }
                header.append( "  </tr> \n");
                return header.toString();
            }
            private String tableRow(String name, Object[] objs)  {
                StringBuffer row = new StringBuffer();
                row.append("  <tr> \n")
                   .append("   <th align=left bgcolor=#999999>").append(name).append("</th> \n");
                for (int i = 0; i < objs.length; i++) {
                    row.append( "   <td align=right bgcolor=#cccccc>")
                       .append(objs[i]).append("</td> \n");
                }
                row.append( "  </tr> \n");
                return row.toString();
            }
            /**
             * total accumulates across all values. When showTotal is set, the total and, if
             * requested, its share of _uniqueTagCount are appended after the per-value cells.
             */
            private String tableRow(String name, int[] values, boolean showPercent, boolean showTotal)  {
                StringBuffer row = new StringBuffer();
                row.append("  <tr> \n")
                   .append("   <th align=left bgcolor=#999999>").append(name).append("</th> \n");

                int total = 0;
                for (int i = 0; i < values.length; i++) {
                    int value = values[i];
                    total += value;
                    row.append( "   <td align=right bgcolor=#cccccc>")
                       .append(value).append("</td> \n");

                    if (showPercent)  {
                        row.append( "   <td align=right bgcolor=#bbbbbb>")
                           .append(F.format((float)value/_uniqueTagCount)).append("</td> \n");
                    }
                }
                
                if (showTotal)  {
                    row.append( "   <td align=right bgcolor=#cccccf>")
                       .append(total).append("</td> \n");

                    if (showPercent)  {
                        row.append( "   <td align=right bgcolor=#bbbbbf>")
                           .append(F.format((float)total/_uniqueTagCount)).append("</td> \n");
                    }
                }

                row.append( "  </tr> \n");
                return row.toString();
            }
            /**
             * Expects exactly two rows of equal length. Because each tag is either up or down,
             * each summed column gives all tags with p below that contour.
             */
            private String tableRow(String name, int[][] values, boolean showPercent)  {
                int len = values[0].length;
                int[] totals = new int[len];
                for (int i = 0; i < len; i++) {
                    totals[i] = values[0][i] + values[1][i];
                }
                return tableRow(name, totals, showPercent, false);
            }
        } //HTML
    }

    //=========================================
    // class Abundance
    //=========================================
    public static class Abundance  {
        /**
         * Ascending lower bounds of the abundance intervals: 1, 2-4, 5-9, 10-99, 100-999 and
         * 1000+.
         */
        private static final int[] I = {1, 2, 5, 10, 100, 1000};

        private final Collection _libraries;
        private final int[] _counts = new int[I.length];
        private final int[] _totalCounts = new int[I.length];

        public Abundance(Collection libraries) {
            _libraries = libraries;
        }

        /**
         * For each tag of the comparison that appears in any of this bucket's libraries, the loop
         * scans the bounds from the top and bins into the first one not above count. A count of 7
         * goes to index 2 (bound 5). A count of 0 matches no bound and is skipped. Each qualifying
         * tag adds once, not by degeneracy.
         */
        public void add(ExpressionComparison ec, int count) {
            Iterator tags = ec.getInteractionData(ExpressionComparison.LINK_TAG);
            while (tags.hasNext()) {
                Tag tag = (Tag) tags.next();
                Iterator libs = tag.getInteractionData(Library.LINK_TAG);
                if (isContained(libs, _libraries)) {
                    for (int i = I.length-1; i >= 0; i--) {
                        if (I[i] <= count) {
                            _counts[i]++;
                            _totalCounts[i] += count;
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Nested linear scan that returns true on the first equals match; an empty iterator or
         * collection gives false.
         */
        private static boolean isContained(Iterator objs, Collection collection) {
            while (objs.hasNext()) {
                Object obj1 = objs.next();
                Iterator objs2 = collection.iterator();
                while (objs2.hasNext()) {
                    Object obj2 = objs2.next();
                    if (obj1.equals(obj2)) return true;
                }
            }
            return false;
        }


        /**
         * Each label runs from a bound to one below the next. For 1 to 1 only "1" is shown, for 2
         * to 4 "2-4" is shown, and the last bound gets "1000+".
         */
        public String[] getIntervalStrings() {
            String[] IStrings = new String[I.length];
            int last = I.length-1;
            for (int i = 0; i < last; i++) {
                int from = I[i];
                int to = I[i+1]-1;
                IStrings[i] = from + ((from < to) ?  "-" + to : "");
            }
            IStrings[last] = I[last] + "+";
            return IStrings;
        }
        /**
         * Returns the static bounds array itself, so a caller that writes into it changes the bins
         * for every Abundance.
         */
        public int[] getIntervals() {
            return I;
        }
        /**
         * Returns the internal arrays, not copies.
         */
        public int[] getCounts() {
            return _counts;
        }
        public int[] getTotalCounts() {
            return _totalCounts;
        }
        /**
         * Sum of tag counts over all intervals.
         */
        public int getCountsSum() {
            return sum(_counts);
        }
        public int getTotalCountsSum() {
            return sum(_totalCounts);
        }
        public int getLibraryCount() {
            return _libraries.size();
        }

        private static int sum(int[] values) {
            int sum = 0;
            for (int i = 0; i < values.length; i++) {
                sum += values[i];
            }
            return sum;
        }
    }
}
