package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;

/**
 * Common base of the gene and transcript databases (LocusLink, RefSeq, MGC, UniGene, WormBase,
 * Ensembl, InParanoid).
 */
public class Gene extends ROOT {
    static {
        BiologicalData.registerDataAsBranch(Gene.class);
    }

    public Gene() {
    }

    public Gene(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }

    public String identity() {
        return "Gene";
    }
}
