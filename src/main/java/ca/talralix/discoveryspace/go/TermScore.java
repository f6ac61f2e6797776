/*
 * Shows one TermPeer and its association and total percentages as a seven-column table row for
 * GOTableModel. The accession, name, type and depth columns are read from the wrapped Term on each
 * call. Column 4 returns a GOGraphModel that the constructor builds once from the two percentages.
 */
package ca.talralix.discoveryspace.go;

public class TermScore implements RowModel {

    private TermPeer term;
    private GOGraphModel bm;
    private Double associationPerc;
    private Double totalPerc;

    public TermScore() {
            // blank constructor
    }

    public TermScore(TermPeer t, Double assoc, Double tot) {
        term = t;
        associationPerc = assoc;
        totalPerc = tot;

        // The percentages are truncated to ints for the graph model, so 37.9 becomes 37; the blank
        // constructor leaves this and every other field null.
        bm = new GOGraphModel(assoc.intValue(), tot.intValue());
    }

    public TermPeer getTermPeer() {
        return term;
    }

    public Double getAssociationPercentage() {
        return associationPerc;
    }

    public Double getTotalPercentage() {
        return totalPerc;
    }

    /** Methods from RowModel **/
	public Object getValueAt(int index) {
            if(0 == index) {
                return term.getTerm().getAccession();
            } else if(1 == index) {
                return term.getTerm().getName();
            } else if(2 == index) {
                return term.getTerm().getTermType();
            } else if(3 == index) {
                return term.getTerm().getDepth();
            } else if(4 == index) {
                return bm;
            } else if(5 == index) {
                return associationPerc;
            } else if(6 == index) {
                return totalPerc;
            }

            // else
            throw new RuntimeException("Column index " + index + " not known");
	}

	/**
	 * Exports every column except the graph model, separated by tabs with no newline at the end; a
	 * null value is printed as "null" by StringBuffer.append.
	 */
	public String toExportFormat() {
        StringBuffer strBuf = new StringBuffer();

        strBuf.append(term.getTerm().getAccession());
        strBuf.append("\t");
        strBuf.append(term.getTerm().getName());
        strBuf.append("\t");
        strBuf.append(term.getTerm().getTermType());
        strBuf.append("\t");
        strBuf.append(term.getTerm().getDepth());
        strBuf.append("\t");
        strBuf.append(associationPerc);
        strBuf.append("\t");
        strBuf.append(totalPerc);

        return strBuf.toString();
	}
}
