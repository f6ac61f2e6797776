/*
 * Holds one GO term as a plain bean: its text fields, its is-a and part-of parent id lists, and
 * nested reference, gene-product and evidence records. Each setter stores the array it is given
 * without copying it, and each getter returns that same array. toString renders the text fields
 * and the three string lists, but not the references or gene products.
 */
package ca.talralix.discoveryspace.go;

public class GOTerm {

    private String accession;
    private String name;
    private String definition;
    /**
     * The synonyms and both parent-id arrays may stay null; toString prints a null array as empty
     * brackets.
     */
    private String[] synonyms;
    private String[] parentIDsIsA;
    private String[] parentIDsPartOf;
    private GOReference[] references;
    private GOGeneProduct[] geneProducts;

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

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String def) {
        this.definition = def;
    }

    public String[] getSynonyms() {
        return synonyms;
    }

    public void setSynonyms(String[] syns) {
        this.synonyms = syns;
    }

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

    public GOReference[] getReferences() {
        return references;
    }

    public void setReferences(GOReference[] rs) {
        this.references = rs;
    }

    public GOGeneProduct[] getGeneProducts() {
        return geneProducts;
    }

    public void setGeneProducts(GOGeneProduct[] gps) {
        this.geneProducts = gps;
    }

    public String toString() {
        // The text takes the form "GOTerm->Accession=..., Name=..., Definition=...,
        // Synonyms=[...], IsAParents=[...], PartOfParents=[...]".
        StringBuffer buf = new StringBuffer();
        buf.append("GOTerm->Accession=").append(accession);
        buf.append(", Name=").append(name);
        buf.append(", Definition=").append(definition);

        // synonyms
        buf.append(", Synonyms=[");
        // A null array skips the loop, so the brackets print empty; a separator follows every item
        // but the last, so {"a","b"} prints "a, b".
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
        // Is-a parent ids use the same joining rule as the synonyms.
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
        // Part-of parent ids use the same joining rule, and the closing bracket is appended
        // afterwards.
        if(null != parentIDsPartOf) {
            for(int i = 0; i < parentIDsPartOf.length; i++) {
                buf.append(parentIDsPartOf[i]);
                if(i != parentIDsPartOf.length-1) {
                    buf.append(", ");
                }
            }
        }

        buf.append("]");
        return buf.toString();
    }

    /**
     * Pairs a database symbol with a reference string; it is used at the term level and also
     * inside gene products and evidence entries. The fields are public, so they can change without
     * going through the setters.
     */
    public static class GOReference {
        public String databaseSymbol; 
        public String reference;

        public String getDatabaseSymbol() { return databaseSymbol; }
        public void setDatabaseSymbol(String symbol) { this.databaseSymbol = symbol; }

        public String getReference() { return reference; }
        public void setReference(String ref) { this.reference = ref; }
    }

    /**
     * One gene product linked to the term, with its own reference and an array of evidence
     * entries.
     */
    public static class GOGeneProduct {
        public String name;
        public GOReference reference;
        public GOGeneProductEvidence[] evidence;

        public String getName() { return name; }
        public void setName(String n) { this.name = n; }

        public GOReference getReference() { return reference; }
        public void setReference(GOReference r) { this.reference = r; }

        public GOGeneProductEvidence[] getEvidence() { return evidence; }
        public void setEvidence(GOGeneProductEvidence[] e) { this.evidence = e; }
    }

    /**
     * An evidence code together with the reference that supports it.
     */
    public static class GOGeneProductEvidence {
        public String code;
        public GOReference reference;

        public String getCode() { return code; }
        public void setCode(String c) { this.code = c; }

        public GOReference getReference() { return reference; }
        public void setReference(GOReference gr) { this.reference = gr; }
    }

}
