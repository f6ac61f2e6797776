/*
 * Holds one ontology term as a plain bean: its accession, name, type and depth, plus parent and
 * child id lists for both the is-a and part-of relations. TermPeer wraps a Term, and TermScore
 * reads its accession, name, type and depth for its table columns. Each setter keeps the array it
 * is given without copying it.
 */
package ca.talralix.discoveryspace.go;

public class Term {

    private String accession;
    private String name;
    private String definition;
    private String[] synonyms;
    private String term_type;
    /**
     * Stored as an Integer, which is Comparable, so GOTableModel's column sort orders depths
     * numerically through compareTo.
     */
    private Integer depth;
    private String[] parentIDsIsA;
    private String[] parentIDsPartOf;
    private String[] childrenIDsIsA;
    private String[] childrenIDsPartOf;

    ////
    // Getter and setters
    ////

    public String getAccession() {
        return accession;
    }

    public void setAccession(String ac) {
        this.accession = ac;
    }

    public String getName() {
        return name;
    }

    public void setName(String n) {
        this.name = n;
    }

    public String getTermType() { return term_type; }

    public void setTermType(String typ) { term_type = typ; }

    public Integer getDepth() { return depth; }

    public void setDepth(Integer dep) { depth = dep; }

    public String[] getParentIDsIsA() {
        return parentIDsIsA;
    }

    public void setParentIDsIsA(String[] ps) {
        this.parentIDsIsA = ps;
    }

    public String[] getParentIDsPartOf() {
        return parentIDsPartOf;
    }

    public void setParentIDsPartOf(String[] ps) {
        this.parentIDsPartOf = ps;
    }

    public String[] getChildrenIDsIsA() {
        return childrenIDsIsA;
    }

    public void setChildrenIDsIsA(String[] ps) {
        this.childrenIDsIsA = ps;
    }

    public String[] getChildrenIDsPartOf() {
        return childrenIDsPartOf;
    }

    public void setChildrenIDsPartOf(String[] ps) {
        this.childrenIDsPartOf = ps;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        // The text covers the accession, name, definition, synonyms and all four id lists; the
        // term type and depth are left out.
        buf.append("Term->Accession=").append(accession);
        buf.append(", Name=").append(name);
        buf.append(", Definition=").append(definition);

        // synonyms
        buf.append(", Synonyms=[");
        // A null array leaves its brackets empty; items are joined with ", " and no trailing
        // separator, so {"x","y"} prints "x, y".
        if(null != synonyms) {
            for(int i = 0; i < synonyms.length; i++) {
                buf.append(synonyms[i]);
                if(i != synonyms.length-1) {
                    buf.append(", ");
                }
            }
        }

        // isa parents
        buf.append("], IsAParents=[");
        if(null != parentIDsIsA) {
            for(int i = 0; i < parentIDsIsA.length; i++) {
                buf.append(parentIDsIsA[i]);
                if(i != parentIDsIsA.length-1) {
                    buf.append(", ");
                }
            }
        }

        // part of parents
        buf.append("], PartOfParents=[");
        if(null != parentIDsPartOf) {
            for(int i = 0; i < parentIDsPartOf.length; i++) {
                buf.append(parentIDsPartOf[i]);
                if(i != parentIDsPartOf.length-1) {
                    buf.append(", ");
                }
            }
        }

        // isa children
        buf.append("], IsAChildren=[");
        // The child id lists follow the same joining rule as the parent lists.
        if(null != childrenIDsIsA) {
            for(int i = 0; i < childrenIDsIsA.length; i++) {
                buf.append(childrenIDsIsA[i]);
                if(i != childrenIDsIsA.length-1) {
                    buf.append(", ");
                }
            }
        }

        // part of children
        buf.append("], PartOfChildren=[");
        if(null != childrenIDsPartOf) {
            for(int i = 0; i < childrenIDsPartOf.length; i++) {
                buf.append(childrenIDsPartOf[i]);
                if(i != childrenIDsPartOf.length-1) {
                    buf.append(", ");
                }
            }
        }

        // Closes the last list, the part-of children.
        buf.append("]");
        return buf.toString();
    }
}
