/*
 * Static helpers that create links between SAGE tags and gene-side records: Unigene clusters,
 * RefSeq entries, SAGEGenie best-tag rows, Ensembl transcripts and Ensembl EST genes. Each method
 * builds one SQL query from the tag sequence or gene accession and sends it through the given
 * Database. For every returned row it obtains a BiologicalData through BiologicalData.instance and
 * calls BiologicalLink.instance with the supplied definition and a few property values. Table
 * names come from the species read off a class name, and each tag or gene value placed inside a
 * quoted literal passes through escapeSql. The methods keep no state between calls.
 */
package ca.talralix.discoveryspace.sage;

import ca.talralix.database.Database;
import ca.talralix.discoveryspace.sage.kdom.LongTag;
import ca.talralix.discoveryspace.sage.kdom.ShortTag;
import ca.talralix.discoveryspace.sage.kdom.Tag;
import ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink;
import ca.talralix.discoveryspace.sage.kdom.TagMappingLink;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalLink;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalPropertyValue;

import java.awt.Point;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

public class TagToGeneMapper {
    /***************************************************************
     **
     ** Maps a BiologicalData-extended HSUNIGENE_CLUSTER
     ** instance to its tags by taking the union of all ESTs
     ** associated with the Unigene cluster.
     ** Creates (or loads existing) ShortTags for the tag
     ** sequences found. Requires a reference to the live database
     ** as a parameter.
     **
     ***************************************************************/

    public static boolean mapHumanUnigeneToTag(Database database, BiologicalData gene,
					       BiologicalLinkDefinition def) throws Exception {
	// Loads the cluster class through the brain class loader without initializing it, and the
	// result is not kept. A ClassNotFoundException leaves the method before any query runs.
	Class.forName("ca.talralix.discoveryspace.kdom.HSUNIGENE",false,BiologicalBrain.getBrainClassLoader());

	// Counts the ESTs that qualify for this cluster: the clone end is 3 or 8, the tag is at
	// position 1, and the row is neither reverse-complemented nor antisense. This total is later
	// stored as FIELD_TOTAL_ESTS on every link the method creates.
	String SQL = new StringBuffer()
	    .append("SELECT COUNT(*) ")
	    .append("FROM HSUNIGENE__TAGS, HSUNIGENE__DATA__LINKAGES$HSUNIGENE_CLUSTER, HSUNIGENE__DATA ")
	    .append("WHERE FKSrc__value=key_value ")
	    .append("AND HSUNIGENE__DATA.id=HSUNIGENE__TAGS.key_value ")
	    .append("AND FKDest__value='").append(escapeSql(gene.getProperty(gene.findField("FIELD_ACCESSION")).toString())).append("' ")
	    .append("AND ( CK$end_$CLONEEND__id=3 OR CK$end_$CLONEEND__id=8 ) ")
	    .append("AND position=1 AND CK$rc_$BOOLEAN__id != 1 AND CK$antisense_$BOOLEAN__id != 1 ")
	    .toString();
	
	ResultSet rs = database.sendQuery(SQL);
	// A COUNT(*) query always yields exactly one row, so next() is not checked here.
	rs.next();
	int cnt = rs.getInt(1);
	rs.close();
	// With no qualifying ESTs the method creates no links and skips the grouped query, and false
	// is its only signal to the caller.
	if (cnt==0) {
	    return false;
	}
	// Both values are built once and the same instances are placed in every link's property array
	// in the loop below.
	BiologicalPropertyValue val1 = BiologicalPropertyValue.instance(TagESTMappingLink.FIELD_TOTAL_ESTS, new Integer(cnt));
	BiologicalPropertyValue val2 = BiologicalPropertyValue.instance(TagESTMappingLink.FIELD_POSITION, new Integer(1));

	// Uses the same filters as the count query but groups them by tag sequence. Because the groups
	// split the same row set, their counts add up to cnt. For example, with cnt=5 split as
	// sequence A:3 and B:2, the loop makes two links carrying ESTS 3 and 2, each with TOTAL_ESTS
	// 5.
	SQL = new StringBuffer()
	    .append("SELECT sequence, COUNT(*) ")
	    .append("FROM HSUNIGENE__TAGS, HSUNIGENE__DATA__LINKAGES$HSUNIGENE_CLUSTER, HSUNIGENE__DATA ")
	    .append("WHERE FKSrc__value=key_value ")
	    .append("AND HSUNIGENE__DATA.id=HSUNIGENE__TAGS.key_value ")
	    .append("AND FKDest__value='").append(escapeSql(gene.getProperty(gene.findField("FIELD_ACCESSION")).toString())).append("' ")
	    .append("AND ( CK$end_$CLONEEND__id=3 OR CK$end_$CLONEEND__id=8 ) ")
	    .append("AND position=1 AND CK$rc_$BOOLEAN__id != 1 AND CK$antisense_$BOOLEAN__id != 1 ")
	    .append("GROUP BY sequence")
	    .toString();
	rs = database.sendQuery(SQL);
	while (rs.next()) {
	    // Obtains the ShortTag keyed by the sequence string from the first column.
	    ShortTag tag = (ShortTag)BiologicalData.instance(ShortTag.class, rs.getString(1));
	    // The link runs from gene to tag, and the EST count comes from the second column of this
	    // row.
	    BiologicalLink.instance(def, gene, tag,
				    new BiologicalPropertyValue[] {
					val1,
					val2,
					// the query keeps sense tags only (antisense != 1); 2 = sense
					BiologicalPropertyValue.instance(TagMappingLink.FIELD_ANTISENSE, new Integer(2)),
					BiologicalPropertyValue.instance(TagESTMappingLink.FIELD_ESTS, new Integer(rs.getInt(2)))
				    });
	}
	rs.close();

	return true;
    }


    /***************************************************************
     **
     ** Maps the provided Tag instance to all HSUNIGENE clusters
     ** it is associated with. The cluster class 'c' is loaded
     ** through the BiologicalBrain class loader and used to type
     ** the linked objects. A reference to the live database is
     ** also required.
     **
     ***************************************************************/

    public static boolean mapTagToHumanUnigene(Database database, ShortTag tag,
					       BiologicalLinkDefinition def) throws Exception {
	// Kept in c because each cluster object linked below is created through this class.
	Class c = Class.forName("ca.talralix.discoveryspace.kdom.HSUNIGENE",false,BiologicalBrain.getBrainClassLoader());
	// Finds every cluster that has a qualifying EST carrying this exact sequence, with the number
	// of such ESTs per cluster. The EST filters here match those in mapHumanUnigeneToTag.
	String SQL = new StringBuffer()
	    .append("SELECT HSUNIGENE__DATA__LINKAGES$HSUNIGENE_CLUSTER.FKDest__value, COUNT(*) FROM ")
	    .append("HSUNIGENE__DATA__LINKAGES$HSUNIGENE_CLUSTER, HSUNIGENE__DATA, HSUNIGENE__TAGS ")
	    .append("WHERE HSUNIGENE__DATA__LINKAGES$HSUNIGENE_CLUSTER.FKSrc__value=HSUNIGENE__DATA.id ")
	    .append("AND HSUNIGENE__TAGS.key_value=HSUNIGENE__DATA.id ")
	    .append("AND position=1 AND CK$rc_$BOOLEAN__id != 1 AND CK$antisense_$BOOLEAN__id != 1 ")
	    .append("AND HSUNIGENE__TAGS.sequence='").append(escapeSql(tag.getProperty(Tag.FIELD_SEQUENCE).toString())).append("' ")
	    .append("AND ( HSUNIGENE__DATA.CK$end_$CLONEEND__id=3 OR HSUNIGENE__DATA.CK$end_$CLONEEND__id=8 ) ")
	    .append("GROUP BY HSUNIGENE__DATA__LINKAGES$HSUNIGENE_CLUSTER.FKDest__value")
	    .toString();

	ResultSet rs = database.sendQuery(SQL);
	// All rows are read into memory and the result set is closed before the loop. The loop issues
	// one new query per cluster and reuses rs, so it never overlaps the first result set.
	ArrayList list = new ArrayList();
	while (rs.next()) {
	    // Point serves only as an int pair, so FKDest__value must be readable as an int.
	    list.add(new Point(rs.getInt(1),rs.getInt(2)));
	}
	rs.close();

	// x holds the cluster id, y the number of matching ESTs
	Iterator i = list.iterator();
	while (i.hasNext()) {
	    Point p = (Point)i.next();
	    // Counts every EST of the cluster with clone end 3 or 8, without the position,
	    // reverse-complement or antisense filters used above. For example, a cluster with 10 such
	    // ESTs, 3 of which carry the tag, gets ESTS 3 and TOTAL_ESTS 10.
	    SQL = new StringBuffer()
		.append("SELECT COUNT(*) FROM HSUNIGENE__DATA, HSUNIGENE__DATA__LINKAGES$HSUNIGENE_CLUSTER ")
		.append("WHERE FKSrc__value=id ")
		.append("AND ( CK$end_$CLONEEND__id=3 OR CK$end_$CLONEEND__id=8 ) ")
		.append("AND FKDest__value=").append((int)p.getX())
		.toString();
	    rs = database.sendQuery(SQL);
	    rs.next();
	    int count = rs.getInt(1);
	    rs.close();
	    // The link direction is tag to cluster here, the reverse of mapHumanUnigeneToTag.
	    BiologicalLink.instance(def, tag,
				    BiologicalData.instance(c, new Integer((int)p.getX())),
				    new BiologicalPropertyValue[] {
					BiologicalPropertyValue.instance(TagESTMappingLink.FIELD_ESTS, new Integer((int)p.getY())),
					BiologicalPropertyValue.instance(TagESTMappingLink.FIELD_TOTAL_ESTS, new Integer(count)),
					BiologicalPropertyValue.instance(TagMappingLink.FIELD_POSITION, new Integer(1)),
					// the query keeps sense tags only (antisense != 1); 2 = sense
					BiologicalPropertyValue.instance(TagMappingLink.FIELD_ANTISENSE, new Integer(2))
				    });
	}

	// Returns true even when no cluster matched.
	return true;
    }


    /***************************************************************
     **
     ** Maps a LongTag to <species>_REFSEQ entries using the local
     ** <species>_REFSEQ__TAGS_LONG table
     **
     ***************************************************************/

    public static boolean mapTagToRefseq(Database database, LongTag tag, BiologicalLinkDefinition def,
					 boolean pos1only) throws Exception {
	// The RefSeq class is not fixed. It is whatever the definition links to the tag's runtime
	// class.
	Class c = def.getLinkedClass(tag.getClass());
	// Takes the species from the text before the first underscore in the simple class name. For
	// example, a class named a.b.XX_REFSEQ gives XX and the table XX_REFSEQ__TAGS_LONG. A name
	// without an underscore is used whole.
	String[] chunks = c.getName().split("\\.");
	String species = chunks[chunks.length-1];
	species = species.split("_")[0];

	// DISTINCT is applied to the key and position pair. An entry that matches at two positions
	// yields two rows and so two link calls, unless pos1only keeps position 1 alone. Ordering by
	// position means lower positions are linked first.
	String SQL = new StringBuffer()
	    .append("SELECT DISTINCT key_value, position AS FIELD_POSITION FROM ")
	    .append(species).append("_REFSEQ__TAGS_LONG ")
	    .append("WHERE sequence='")
	    .append(escapeSql(tag.getProperty(Tag.FIELD_SEQUENCE).toString()))
	    .append("' AND CK$antisense_$BOOLEAN__id != 1 ")
	    .append(pos1only ? "AND position=1 " : "")
	    .append("ORDER BY position")
	    .toString();
	ResultSet rs = database.sendQuery(SQL);
	while (rs.next()) {
	    // key_value must parse as an integer, or Integer.valueOf throws NumberFormatException and
	    // stops the loop, leaving links from earlier rows in place.
	    BiologicalData data = BiologicalData.instance(c, Integer.valueOf(rs.getString(1)));
	    BiologicalLink.instance(def, tag, data, new BiologicalPropertyValue[] {
		BiologicalPropertyValue.instance(TagMappingLink.FIELD_POSITION, new Integer(rs.getInt(2))),
		// the query keeps sense matches only (antisense != 1); 2 = sense
		BiologicalPropertyValue.instance(TagMappingLink.FIELD_ANTISENSE, new Integer(2))
	    });
	}
	rs.close();

	// Returns true even when no rows matched.
	return true;
    }



    /***************************************************************
     **
     ** Maps a <species>_REFSEQ entry to LongTag(s) using the local
     ** <species>_REFSEQ__TAGS_LONG table
     **
     ***************************************************************/


    public static boolean mapRefseqToLongTag(Database database, BiologicalData gene, BiologicalLinkDefinition def,
					     boolean pos1only) throws Exception {
	// Here the species comes from the gene's own class rather than from the definition, using the
	// same first-underscore rule as mapTagToRefseq.
	String[] chunks = gene.getClass().getName().split("\\.");
	String species = chunks[chunks.length-1];
	species = species.split("_")[0];

	// The accession is compared as a quoted string against key_value. Each distinct sequence and
	// position pair yields its own link, ordered by position.
	String SQL = new StringBuffer()
	    .append("SELECT DISTINCT sequence, position AS FIELD_POSITION FROM ")
	    .append(species).append("_REFSEQ__TAGS_LONG ")
	    .append("WHERE key_value='")
	    .append(escapeSql(gene.getProperty(gene.findField("FIELD_ACCESSION"))))
	    .append("' AND CK$antisense_$BOOLEAN__id != 1 ")
	    .append(pos1only ? "AND position=1 " : "")
	    .append("ORDER BY position")
	    .toString();
	ResultSet rs = database.sendQuery(SQL);
	while (rs.next()) {
	    // Obtains the LongTag keyed by the sequence string. The link below runs from gene to tag.
	    LongTag tag = (LongTag)BiologicalData.instance(LongTag.class, rs.getString(1));
	    BiologicalLink.instance(def, gene, tag, new BiologicalPropertyValue[] {
		BiologicalPropertyValue.instance(TagMappingLink.FIELD_POSITION, new Integer(rs.getInt(2))),
		// the query keeps sense matches only (antisense != 1); 2 = sense
		BiologicalPropertyValue.instance(TagMappingLink.FIELD_ANTISENSE, new Integer(2))
	    });
	}
	rs.close();

	return true;
    }


    /***************************************************************
     **
     ** Maps a ShortTag to <species>_REFSEQ entries using the local
     ** <species>_REFSEQ__TAGS table
     **
     ***************************************************************/

    public static boolean mapTagToRefseq(Database database, ShortTag tag, BiologicalLinkDefinition def,
					 boolean pos1only) throws Exception {
	// Same steps as the LongTag overload but reads the table without the _LONG suffix. The
	// compiler picks between the two overloads by the declared type of the tag argument.
	Class c = def.getLinkedClass(tag.getClass());
	String[] chunks = c.getName().split("\\.");
	String species = chunks[chunks.length-1];
	species = species.split("_")[0];

	String SQL = new StringBuffer()
	    .append("SELECT DISTINCT key_value, position AS FIELD_POSITION FROM ")
	    .append(species).append("_REFSEQ__TAGS ")
	    .append("WHERE sequence='")
	    .append(escapeSql(tag.getProperty(Tag.FIELD_SEQUENCE).toString()))
	    .append("' AND CK$antisense_$BOOLEAN__id != 1 ")
	    .append(pos1only ? "AND position=1 " : "")
	    .append("ORDER BY position")
	    .toString();
	// Each row's key_value must parse as an integer, as in the LongTag overload.
	ResultSet rs = database.sendQuery(SQL);
	while (rs.next()) {
	    BiologicalData data = BiologicalData.instance(c, Integer.valueOf(rs.getString(1)));
	    BiologicalLink.instance(def, tag, data, new BiologicalPropertyValue[] {
		BiologicalPropertyValue.instance(TagMappingLink.FIELD_POSITION, new Integer(rs.getInt(2))),
		// the query keeps sense matches only (antisense != 1); 2 = sense
		BiologicalPropertyValue.instance(TagMappingLink.FIELD_ANTISENSE, new Integer(2))
	    });
	}
	rs.close();

	return true;
    }



    /***************************************************************
     **
     ** Maps a <species>_REFSEQ entry to ShortTag(s) using the local
     ** <species>_REFSEQ__TAGS table
     **
     ***************************************************************/


    public static boolean mapRefseqToShortTag(Database database, BiologicalData gene, BiologicalLinkDefinition def,
					      boolean pos1only) throws Exception {
	// The species is taken from the gene's class before the first underscore, and the table read
	// is the short-tag one.
	String[] chunks = gene.getClass().getName().split("\\.");
	String species = chunks[chunks.length-1];
	species = species.split("_")[0];

	String SQL = new StringBuffer()
	    .append("SELECT DISTINCT sequence, position AS FIELD_POSITION FROM ")
	    .append(species).append("_REFSEQ__TAGS ")
	    .append("WHERE key_value='")
	    .append(escapeSql(gene.getProperty(gene.findField("FIELD_ACCESSION"))))
	    .append("' AND CK$antisense_$BOOLEAN__id != 1 ")
	    .append(pos1only ? "AND position=1 " : "")
	    .append("ORDER BY position")
	    .toString();
	ResultSet rs = database.sendQuery(SQL);
	while (rs.next()) {
	    // The cast holds only if BiologicalData.instance returns a ShortTag for ShortTag.class.
	    ShortTag tag = (ShortTag)BiologicalData.instance(ShortTag.class, rs.getString(1));
	    BiologicalLink.instance(def, gene, tag, new BiologicalPropertyValue[] {
		BiologicalPropertyValue.instance(TagMappingLink.FIELD_POSITION, new Integer(rs.getInt(2))),
		// the query keeps sense matches only (antisense != 1); 2 = sense
		BiologicalPropertyValue.instance(TagMappingLink.FIELD_ANTISENSE, new Integer(2))
	    });
	}
	rs.close();

	return true;
    }



    /***************************************************************
     **
     ** Maps a Tag to HUMAN_UNIGENE entries using the local
     ** SAGEGENIE__DATA__$BEST_TAG table.
     **
     ***************************************************************/

    public static boolean mapTagToHumanUnigeneSAGEGenie(Database database, ShortTag tag,
							BiologicalLinkDefinition def) throws Exception {
	// The cluster class comes from the definition, so this method does not load HSUNIGENE itself
	// as the other Unigene methods do.
	Class c = def.getLinkedClass(tag.getClass());

	// Matches the tag sequence against the best-tag table. escapeSql turns the property into text
	// itself, so no toString call is needed. Cluster accessions come back in ascending order.
	String SQL = new StringBuffer()
	    .append("SELECT DISTINCT AK_SAGEGENIE__DATA__$HSUNIGENE__UNIGENE_CLUSTER AS FIELD_ACCESSION ")
	    .append("FROM SAGEGENIE__DATA__$BEST_TAG ")
	    .append("WHERE tag='").append(escapeSql(tag.getProperty(Tag.FIELD_SEQUENCE))).append("' ")
	    .append("ORDER BY FIELD_ACCESSION ASC")
	    .toString();
	ResultSet rs = database.sendQuery(SQL);
	while (rs.next()) {
	    // The accession text must parse as an integer, which becomes the cluster key.
	    BiologicalData data = BiologicalData.instance(c, Integer.valueOf(rs.getString(1)));
	    // The best-tag table has no position or sense columns, so both properties are set to
	    // BLANK_ENTRY.
	    BiologicalLink.instance(def, tag, data, new BiologicalPropertyValue[] {
		BiologicalPropertyValue.instance(TagMappingLink.FIELD_POSITION, BiologicalData.BLANK_ENTRY),
		// no sense is known: blank, as TagMappingLink.init() sets it
		BiologicalPropertyValue.instance(TagMappingLink.FIELD_ANTISENSE, BiologicalData.BLANK_ENTRY)
	    });
	}
	rs.close();

	return true;
    }



    /***************************************************************
     **
     ** Maps a human Unigene cluster to Tag(s) using the local
     ** SAGEGENIE__DATA__$BEST_TAG table.
     **
     ***************************************************************/

    public static boolean mapHumanUnigeneToTagSAGEGenie(Database database, BiologicalData data,
							BiologicalLinkDefinition def) throws Exception {
	// Looks up every distinct best tag recorded for this cluster's accession, in ascending
	// sequence order.
	String SQL = new StringBuffer()
	    .append("SELECT DISTINCT tag AS FIELD_SEQUENCE ")
	    .append("FROM SAGEGENIE__DATA__$BEST_TAG ")
	    .append("WHERE AK_SAGEGENIE__DATA__$HSUNIGENE__UNIGENE_CLUSTER='")
	    .append(escapeSql(data.getProperty(data.findField("FIELD_ACCESSION")))).append("' ")
	    .append("ORDER BY FIELD_SEQUENCE ASC")
	    .toString();
	ResultSet rs = database.sendQuery(SQL);
	while (rs.next()) {
	    ShortTag tag = (ShortTag)BiologicalData.instance(ShortTag.class, rs.getString(1));
	    // The link runs from cluster to tag, the reverse of mapTagToHumanUnigeneSAGEGenie.
	    BiologicalLink.instance(def, data, tag, new BiologicalPropertyValue[] {
		BiologicalPropertyValue.instance(TagMappingLink.FIELD_POSITION, BiologicalData.BLANK_ENTRY),
		// no sense is known: blank, as TagMappingLink.init() sets it
		BiologicalPropertyValue.instance(TagMappingLink.FIELD_ANTISENSE, BiologicalData.BLANK_ENTRY)
	    });
	}
	rs.close();

	return true;
    }


    /***************************************************************
     **
     ** Maps a Tag to human or mouse ENSEMBL transcripts using the
     ** local ENSEMBL_<species>_TRANS__TAGS(_LONG) table
     **
     ***************************************************************/

    public static boolean mapTagToEnsemblTranscript(Database database, Tag tag, BiologicalLinkDefinition def, boolean pos1only) throws Exception {
	// The Ensembl class linked to the tag's class decides both the species and the accession
	// prefix.
	Class c = def.getLinkedClass(tag.getClass());
	String[] chunks = c.getName().split("\\.");
	String species = chunks[chunks.length-1];
	// Species is the second underscore-separated part of the simple class name. For example,
	// X_HUMAN_Y gives HUMAN. A name with no underscore throws ArrayIndexOutOfBoundsException here,
	// before the species check below.
	species = species.split("_")[1];
	String accession_prefix = species.equals("HUMAN") ? "ENST" :
	    species.equals("MOUSE") ? "ENSMUST" :
	    null;
	// Only HUMAN and MOUSE map to a prefix, and any other species ends the call with this
	// exception before a query is sent.
	if (accession_prefix==null) {
	    throw new RuntimeException("Unrecognized ENSEMBL species: "+species);
	}
	// Rebuilds the transcript accession in SQL as the prefix plus the id left-padded with zeros to
	// 11 characters. For example, id 12345 with HUMAN gives ENST00000012345. The runtime tag class
	// picks the table: a ShortTag reads TAGS and any other Tag reads TAGS_LONG. There is no ORDER
	// BY, so row order is up to the server.
	String SQL = new StringBuffer()
	    .append("SELECT DISTINCT CONCAT('")
	    .append(accession_prefix)
	    .append("',LPAD(transcript_id,11,'0')), position FROM ENSEMBL_")
	    .append(species)
	    .append("_TRANS__")
	    .append((tag instanceof ShortTag) ? "TAGS" : "TAGS_LONG")
	    .append(" WHERE sequence='")
	    .append(escapeSql(tag.getProperty(Tag.FIELD_SEQUENCE)))
	    .append("' ")
	    .append(pos1only ? "AND position=1 " : "")
	    .toString();
	ResultSet rs = database.sendQuery(SQL);
	while (rs.next()) {
	    // Unlike the RefSeq methods, the key is the accession string, not an integer.
	    BiologicalData data = BiologicalData.instance(c, rs.getString(1));
	    BiologicalLink.instance(def, tag, data, new BiologicalPropertyValue[] {
		BiologicalPropertyValue.instance(TagMappingLink.FIELD_POSITION, new Integer(rs.getInt(2))),
		// no sense is known: blank, as TagMappingLink.init() sets it
		BiologicalPropertyValue.instance(TagMappingLink.FIELD_ANTISENSE, BiologicalData.BLANK_ENTRY)
	    });
	}
	rs.close();
	// Returns true whenever the species is recognized, matched or not.
	return true;
    }


    /***************************************************************
     **
     ** Maps a human or mouse ENSEMBL transcript to Tag(s) using the
     ** local ENSEMBL_<species>_TRANS__TAGS(_LONG) table
     **
     ***************************************************************/

    public static boolean mapEnsemblTranscriptToTag(Database database, BiologicalData data, BiologicalLinkDefinition def, boolean pos1only) throws Exception {
	// The tag class comes from the definition and decides both which table is read and which class
	// each tag is created as.
	Class tagClass = def.getLinkedClass(data.getClass());

	String[] chunks = data.getClass().getName().split("\\.");
	String species = chunks[chunks.length-1];
	// Species is the second underscore-separated part of the data class's simple name, with the
	// same HUMAN and MOUSE rule as mapTagToEnsemblTranscript.
	species = species.split("_")[1];
	String accession_prefix = species.equals("HUMAN") ? "ENST" :
	    species.equals("MOUSE") ? "ENSMUST" :
	    null;
	if (accession_prefix==null) {
	    throw new RuntimeException("Unrecognized ENSEMBL species: "+species);
	}
	// The WHERE clause pads and prefixes transcript_id on every row to compare it with the stored
	// accession. So the accession must use the same prefix and 11-digit padding, for example
	// ENSMUST00000012345 for a mouse id of 12345.
	String SQL = new StringBuffer()
	    .append("SELECT DISTINCT sequence, position FROM ENSEMBL_")
	    .append(species)
	    .append("_TRANS__")
	    .append((ShortTag.class.isAssignableFrom(tagClass)) ? "TAGS" : "TAGS_LONG")
	    .append(" WHERE CONCAT('")
	    .append(accession_prefix)
	    .append("',LPAD(transcript_id,11,'0'))='")
	    .append(escapeSql(data.getProperty(data.findField("FIELD_ACCESSION"))))
	    .append("' ")
	    .append(pos1only ? "AND position=1 " : "")
	    .toString();
	ResultSet rs = database.sendQuery(SQL);
	while (rs.next()) {
	    // Links run from tag to transcript, the same direction as mapTagToEnsemblTranscript, even
	    // though the transcript is the input here.
	    Tag tag = (Tag)BiologicalData.instance(tagClass, rs.getString(1));
	    BiologicalLink.instance(def, tag, data, new BiologicalPropertyValue[] {
		BiologicalPropertyValue.instance(TagMappingLink.FIELD_POSITION, new Integer(rs.getInt(2))),
		// no sense is known: blank, as TagMappingLink.init() sets it
		BiologicalPropertyValue.instance(TagMappingLink.FIELD_ANTISENSE, BiologicalData.BLANK_ENTRY)
	    });
	}
	rs.close();
	return true;
    }


    /***************************************************************
     **
     ** Maps a Tag to human or mouse ENSEMBL EST genes using the
     ** local ENSEMBL_<species>_ESTGENES__TAGS(_LONG) table
     **
     ***************************************************************/

    public static boolean mapTagToEnsemblESTGene(Database database, Tag tag, BiologicalLinkDefinition def, boolean pos1only) throws Exception {
	// Same pattern as mapTagToEnsemblTranscript but against EST-gene tables, with its own prefixes
	// and gene_id instead of transcript_id.
	Class c = def.getLinkedClass(tag.getClass());
	String[] chunks = c.getName().split("\\.");
	String species = chunks[chunks.length-1];
	species = species.split("_")[1];
	String accession_prefix = species.equals("HUMAN") ? "ENSESTG" :
	    species.equals("MOUSE") ? "ENSMUSESTG" :
	    null;
	if (accession_prefix==null) {
	    throw new RuntimeException("Unrecognized ENSEMBL species: "+species);
	}
	// Example: a human gene_id of 77 becomes ENSESTG00000000077, which is the prefix plus 11
	// padded digits.
	String SQL = new StringBuffer()
	    .append("SELECT DISTINCT CONCAT('")
	    .append(accession_prefix)
	    .append("',LPAD(gene_id,11,'0')), position FROM ENSEMBL_")
	    .append(species)
	    .append("_ESTGENES__")
	    .append((tag instanceof ShortTag) ? "TAGS" : "TAGS_LONG")
	    .append(" WHERE sequence='")
	    .append(escapeSql(tag.getProperty(Tag.FIELD_SEQUENCE)))
	    .append("' ")
	    .append(pos1only ? "AND position=1 " : "")
	    .toString();
	ResultSet rs = database.sendQuery(SQL);
	while (rs.next()) {
	    BiologicalData data = BiologicalData.instance(c, rs.getString(1));
	    // These links carry only a position, with no antisense property at all, unlike the
	    // transcript links that set it to blank.
	    BiologicalLink.instance(def, tag, data, new BiologicalPropertyValue[] {
		BiologicalPropertyValue.instance(TagMappingLink.FIELD_POSITION, new Integer(rs.getInt(2)))
	    });
	}
	rs.close();
	return true;
    }


    /***************************************************************
     **
     ** Maps a human or mouse ENSEMBL EST gene to Tag(s) using the
     ** local ENSEMBL_<species>_ESTGENES__TAGS(_LONG) table
     **
     ***************************************************************/

    public static boolean mapEnsemblESTGeneToTag(Database database, BiologicalData data, BiologicalLinkDefinition def, boolean pos1only) throws Exception {
	// As in mapEnsemblTranscriptToTag, the tag class from the definition chooses between TAGS and
	// TAGS_LONG.
	Class tagClass = def.getLinkedClass(data.getClass());

	String[] chunks = data.getClass().getName().split("\\.");
	String species = chunks[chunks.length-1];
	species = species.split("_")[1];
	String accession_prefix = species.equals("HUMAN") ? "ENSESTG" :
	    species.equals("MOUSE") ? "ENSMUSESTG" :
	    null;
	if (accession_prefix==null) {
	    throw new RuntimeException("Unrecognized ENSEMBL species: "+species);
	}
	// The stored accession must match prefix plus 11-digit zero-padded gene_id exactly, or no rows
	// come back and no links are made.
	String SQL = new StringBuffer()
	    .append("SELECT DISTINCT sequence, position FROM ENSEMBL_")
	    .append(species)
	    .append("_ESTGENES__")
	    .append((ShortTag.class.isAssignableFrom(tagClass)) ? "TAGS" : "TAGS_LONG")
	    .append(" WHERE CONCAT('")
	    .append(accession_prefix)
	    .append("',LPAD(gene_id,11,'0'))='")
	    .append(escapeSql(data.getProperty(data.findField("FIELD_ACCESSION"))))
	    .append("' ")
	    .append(pos1only ? "AND position=1 " : "")
	    .toString();
	ResultSet rs = database.sendQuery(SQL);
	while (rs.next()) {
	    Tag tag = (Tag)BiologicalData.instance(tagClass, rs.getString(1));
	    // Links run from tag to EST gene and carry only the position.
	    BiologicalLink.instance(def, tag, data, new BiologicalPropertyValue[] {
		BiologicalPropertyValue.instance(TagMappingLink.FIELD_POSITION, new Integer(rs.getInt(2)))
	    });
	}
	rs.close();
	return true;
    }


    // Escapes a value for use inside a single-quoted SQL string literal
    private static String escapeSql(Object value) {
	// String.valueOf turns a null into the text null. Backslashes are doubled and single quotes
	// are doubled, so a value such as a'b\c becomes a''b\\c and cannot end the literal early.
	return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

}
