/*
 * Turns a request for tag-to-gene links into one TagToGeneMapper call, picked by the group the
 * link definition falls in (UniGene, SAGE Genie, RefSeq or Ensembl) and by whether the datum is a
 * Tag or sits at the gene end. Every call shares one MySQL database, built on first use from the
 * SAGE preferences. For RefSeq and Ensembl, a tag is mapped once per species, with the definition
 * re-instanced for each species class. From the gene end, both the short-tag and the long-tag
 * mappings run. A definition outside all four groups raises
 * UnsupportedNervousSystemOperationException.
 */
package ca.talralix.discoveryspace.sage;

import ca.talralix.database.ConnectionSettings;
import ca.talralix.database.Database;
import ca.talralix.database.MySQL;
import ca.talralix.discoveryspace.ApplicationPreferences;
import ca.talralix.discoveryspace.sage.kdom.LongTag;
import ca.talralix.discoveryspace.sage.kdom.ShortTag;
import ca.talralix.discoveryspace.sage.kdom.Tag;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.UnsupportedNervousSystemOperationException;

import java.sql.SQLException;

/**
 * The tag-to-gene links of the SAGE transport: the link definitions of Tag and ShortTag to human
 * UniGene clusters (ESTs, SAGE Genie), RefSeq entries and Ensembl transcripts, made from either
 * end through TagToGeneMapper over the database of the SAGE plug-in's settings (DBHOST, DBNAME,
 * USERNAME, PASSWORD).
 */
class TagMappingTransport {

    private static final BiologicalLinkDefinition[] UNIGENE = {
        ShortTag.LINK_HSUNIGENE, ShortTag.LINK_HSUNIGENE_SENSE, ShortTag.LINK_HSUNIGENE_ANTISENSE};
    private static final BiologicalLinkDefinition[] SAGE_GENIE = {
        ShortTag.SAGE_GENIE_BEST_GENE, ShortTag.SAGE_GENIE_BEST_TAG};
    private static final BiologicalLinkDefinition[] REFSEQ = {
        Tag.LINK_REFSEQ_ALL, Tag.LINK_REFSEQ_LOW_POS_SENSE, Tag.LINK_REFSEQ_ALL_SENSE,
        Tag.LINK_REFSEQ_LOW_POS_ANTISENSE, Tag.LINK_REFSEQ_ALL_ANTISENSE};
    private static final BiologicalLinkDefinition[] ENSEMBL = {
        Tag.LINK_ENSEMBL_TRANSCRIPT_LOW_POS, Tag.LINK_ENSEMBL_TRANSCRIPT_ALL};

    /** The species classes of RefSeq and Ensembl: the mapper reads its table names from their names. */
    private static final String[] REFSEQ_SPECIES = {
        "ca.talralix.discoveryspace.kdom.HUMAN_REFSEQ", "ca.talralix.discoveryspace.kdom.MOUSE_REFSEQ"};
    private static final String[] ENSEMBL_SPECIES = {
        "ca.talralix.discoveryspace.kdom.ENSEMBL_HUMAN_TRANSCRIPT", "ca.talralix.discoveryspace.kdom.ENSEMBL_MOUSE_TRANSCRIPT"};

    private static MySQL database;

    /**
     * Synchronized so that concurrent first calls build a single connection. The port is fixed at
     * 3306, and the other settings are read once, so later changes to the preferences have no
     * effect on the cached database.
     */
    private static synchronized Database getDatabase() throws SQLException {
        if (database == null) {
            MySQL db = new MySQL();
            db.initialize();
            db.setConnectionSettings(new ConnectionSettings(
                ApplicationPreferences.get(SAGE.IDENTIFIER, "DBHOST").toString(), 3306,
                ApplicationPreferences.get(SAGE.IDENTIFIER, "DBNAME").toString(),
                ApplicationPreferences.get(SAGE.IDENTIFIER, "USERNAME").toString(),
                ApplicationPreferences.get(SAGE.IDENTIFIER, "PASSWORD").toString()));
            // The field is assigned only after initialize and setConnectionSettings have both
            // returned. If either throws, the field stays null and the next call tries again.
            database = db;
        }
        return database;
    }

    /**
     * Membership is tested with equivalentTo rather than identity, so an equivalent definition
     * from another instance still matches. An empty group never matches.
     */
    private static boolean isOneOf(BiologicalLinkDefinition def, BiologicalLinkDefinition[] defs) {
        for (int i = 0; i < defs.length; i++)
            if (defs[i].equivalentTo(def))
                return true;
        return false;
    }

    private static Class speciesClass(String name) throws ClassNotFoundException {
        // Passing false loads the class through the brain's loader without running its static
        // initializers; only the Class object is needed, for def.instance.
        return Class.forName(name, false, BiologicalBrain.getBrainClassLoader());
    }

    /**
     * Makes the links of def for data (a tag, or a gene at the other end).
     *
     * @throws UnsupportedNervousSystemOperationException def is not a tag-to-gene mapping
     */
    static boolean createConnection(BiologicalData data, BiologicalLinkDefinition def) throws Exception {
        // UniGene and SAGE Genie mapping from a tag casts the datum to ShortTag, so a tag reaching
        // those branches must be a ShortTag.
        boolean fromTag = data instanceof Tag;
        if (isOneOf(def, UNIGENE)) {
            return fromTag ? TagToGeneMapper.mapTagToHumanUnigene(getDatabase(), (ShortTag) data, def)
                : TagToGeneMapper.mapHumanUnigeneToTag(getDatabase(), data, def);
        }
        if (isOneOf(def, SAGE_GENIE)) {
            return fromTag ? TagToGeneMapper.mapTagToHumanUnigeneSAGEGenie(getDatabase(), (ShortTag) data, def)
                : TagToGeneMapper.mapHumanUnigeneToTagSAGEGenie(getDatabase(), data, def);
        }
        if (isOneOf(def, REFSEQ)) {
            // The non-short-circuit & runs the long-tag mapping even when the short-tag mapping
            // returns false. The result is true only if both mappings return true.
            if (!fromTag)
                return TagToGeneMapper.mapRefseqToShortTag(getDatabase(), data, def, false)
                    & TagToGeneMapper.mapRefseqToLongTag(getDatabase(), data, def, false);
            // the definition names REFSEQ; each species has its own table
            for (int i = 0; i < REFSEQ_SPECIES.length; i++) {
                // A ClassNotFoundException here stops the loop and propagates, so species later in
                // the array are not mapped. The mapper's return values are ignored, and the method
                // answers true once every species has run.
                BiologicalLinkDefinition species = def.instance(speciesClass(REFSEQ_SPECIES[i]));
                // Any Tag that is not a ShortTag is cast to LongTag.
                if (data instanceof ShortTag)
                    TagToGeneMapper.mapTagToRefseq(getDatabase(), (ShortTag) data, species, false);
                else
                    TagToGeneMapper.mapTagToRefseq(getDatabase(), (LongTag) data, species, false);
            }
            return true;
        }
        if (isOneOf(def, ENSEMBL)) {
            // As with RefSeq, the & makes both the ShortTag and the LongTag targets run, and the
            // result is true only if both succeed.
            if (!fromTag)
                return TagToGeneMapper.mapEnsemblTranscriptToTag(getDatabase(), data, def.instance(ShortTag.class), false)
                    & TagToGeneMapper.mapEnsemblTranscriptToTag(getDatabase(), data, def.instance(LongTag.class), false);
            for (int i = 0; i < ENSEMBL_SPECIES.length; i++)
                TagToGeneMapper.mapTagToEnsemblTranscript(getDatabase(), (Tag) data, def.instance(speciesClass(ENSEMBL_SPECIES[i])), false);
            return true;
        }
        // Reached only when def is equivalent to no member of the four groups.
        throw new UnsupportedNervousSystemOperationException();
    }
}
