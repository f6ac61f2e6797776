package ca.talralix.discoveryspace.go;

/**
 * Columns of a term table, in the order of TermScore.getValueAt. The percentages are declared as
 * Number so that the browser's renderer for Number (two decimals) draws them.
 */
public class TermScoreColumnModel extends GOColumnModel {

    public TermScoreColumnModel() {
        super(TermScore.class,
              new String[] {"Accession", "Name", "Term type", "Depth", "Score", "Direct %", "Total %"},
              new Class[] {String.class, String.class, String.class, Integer.class, GOGraphModel.class,
                           Number.class, Number.class},
              new int[] {90, 300, 130, 50, 150, 70, 70});
    }
}
