/*
 * Turns BiologicalData records into ObjectPeer rows and finds the GO accessions linked to a
 * record, picking one SQL query by the record's runtime kdom type. Each query gets its own
 * connection from the Database, binds a single string parameter and collects the first column of
 * every row. SWISSPROT is the only type that merges two queries, through a set that drops
 * duplicates. Most queries build the accession in SQL as "GO:" followed by a seven-digit
 * zero-padded key, while the SWISSPROT and ENSEMBL queries return the stored column as it is.
 */
package ca.talralix.discoveryspace.go;

import ca.talralix.database.Database;
import ca.talralix.discoveryspace.kdom.ENSEMBL;
import ca.talralix.discoveryspace.kdom.INTERPRO;
import ca.talralix.discoveryspace.kdom.LOCUSLINK;
import ca.talralix.discoveryspace.kdom.MGC;
import ca.talralix.discoveryspace.kdom.REFSEQ;
import ca.talralix.discoveryspace.kdom.SWISSPROT;
import ca.talralix.discoveryspace.kdom.UNIGENE;
import ca.talralix.discoveryspace.kdom.WORMBASE;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Default implementation of a GOLinker
 * @see GOLinker
 */
public class GOLinkerImpl implements GOLinker {
    
    private static final Logger logger = Logger.getLogger(GOLinkerImpl.class.getName());
    
    /**
     * Source of connections; runQuery takes a new one for each query and closes it before
     * returning.
     */
    private Database database;
    
    public GOLinkerImpl(Database db) {
        database = db;
    }
    
    /**
     * Records the ObjectPeer constructor rejects with IllegalArgumentException are logged and
     * skipped, so the array can be shorter than the set; the order follows the set's iterator.
     */
    public ObjectPeer[] toObjectPeers(BiologicalDataSet bds) {
        Vector vec = new Vector();
        Iterator it = bds.iterator();
        while (it.hasNext()) {
            try {
                BiologicalData bd = (BiologicalData)it.next();
                vec.add(new ObjectPeer(bd));
            } catch (IllegalArgumentException iae) {
                logger.warning("Error occurred whilst converting BiologicalData to Gene"+iae.getMessage());
            }
        }
        return (ObjectPeer[])vec.toArray(new ObjectPeer[vec.size()]);
    }
    
    public String[] getReferencedAccessions(ObjectPeer op) throws SQLException {
        String qry = null;
        //value bound to the single query parameter
        String param = null;
        // The first matching instanceof branch wins. LOCUSLINK, INTERPRO and WORMBASE bind the
        // record's accession property, while REFSEQ, MGC, UNIGENE and ENSEMBL bind the peer's id.
        if (op.toBiologicalData() instanceof SWISSPROT) {
            return getSWISSPROTReferencedAccessions(op);
        }
        else if (op.toBiologicalData() instanceof LOCUSLINK) {
            qry = buildLOCUSLINKQuery();
            // String.valueOf turns a null property into the text "null" instead of throwing,
            // unlike the toString call in the INTERPRO branch, which throws NullPointerException
            // on null.
            param = String.valueOf(op.toBiologicalData().getProperty(LOCUSLINK.FIELD_ACCESSION));
        }
        else if (op.toBiologicalData() instanceof INTERPRO) {
            qry = buildINTERPROQuery();
            param = op.toBiologicalData().getProperty(INTERPRO.FIELD_ACCESSION).toString();
        }
        else if (op.toBiologicalData() instanceof REFSEQ) {
            qry = buildREFSEQQuery();
            param = op.getID();
        }
        else if (op.toBiologicalData() instanceof MGC) {
            qry = buildMGCQuery();
            param = op.getID();
        }
        else if (op.toBiologicalData() instanceof UNIGENE) {
            qry = buildUNIGENEQuery(op);
            param = op.getID();
        }
        else if (op.toBiologicalData() instanceof WORMBASE) {
        	qry = buildWORMBASEQuery();
        	param = String.valueOf(op.toBiologicalData().getProperty(WORMBASE.FIELD_ACCESSION));
        }
        else if (op.toBiologicalData() instanceof ENSEMBL) {
        	qry = buildENSEMBLQuery();
        	param = op.getID();
        }
        else {
            // Types with no branch give an empty array, not an exception.
            logger.warning("Link to biological record of type: "+op.toBiologicalData().getClass().getName()+" not implemented");
            return new String[0];
        }
        
        // Outside SWISSPROT the rows are kept as a list, so a GO accession returned twice appears
        // twice.
        List l = runQuery(qry, param);
        return (String[])l.toArray(new String[l.size()]);
    }
    
    /**
     * Runs one query with its single "?" bound to param and returns the first column of each row
     * in result order, as a possibly empty Vector; a SQL NULL is added as null.
     */
    private List runQuery(String qry, String param) throws SQLException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = getConnection();
            stmt = con.prepareStatement(qry);
            stmt.setString(1, param);
            rs = stmt.executeQuery();
            Vector rows = new Vector();
            while (rs.next()) {
                String refAcc = rs.getString(1);
                rows.add(refAcc);
            }
            return rows;
        } finally {
            // Each close has its own catch because any of the three may still be null when an
            // earlier step failed; the NullPointerException is swallowed and the remaining
            // resources are still closed.
            try {
                rs.close();
            } catch (Exception e) {}
            try {
                stmt.close();
            } catch (Exception e) {}
            try {
                con.close();
            } catch (Exception e) {}
        }
    }
    
    /**
     * Unions the direct linkage table with the GOA table for the same accession; the HashSet
     * removes accessions found by both, and the result order is not defined.
     */
    private String[] getSWISSPROTReferencedAccessions(ObjectPeer op) throws SQLException {
        Set set = new HashSet();
        String accession = String.valueOf(op.toBiologicalData().getProperty(SWISSPROT.FIELD_ACCESSION));
        
        set.addAll(runQuery(buildSWISSPROTQuery(), accession));
        String qry = buildSWISSPROTViaGOAQuery();
        List l = runQuery(qry, accession);
        set.addAll(l);
        
        return (String[])set.toArray(new String[set.size()]);
    }
    
    private String buildSWISSPROTQuery() {
        StringBuffer sb = new StringBuffer();
        sb.append("select FKDest__value ");
        sb.append("from SWISSPROT__DATA__LINKAGES$GO where FKSrc__value=?");
        
        return sb.toString();
    }
    
    private String buildSWISSPROTViaGOAQuery() {
        StringBuffer sb = new StringBuffer();
        sb.append("select GO_id ");
        sb.append("from GOA_SPTR__DATA where db_symbol=?");
        
        return sb.toString();
    }
    
    /**
     * LPAD pads the numeric key to seven digits, so a stored 8150 comes back as "GO:0008150".
     */
    private String buildLOCUSLINKQuery() {
        StringBuffer sb = new StringBuffer();
        sb.append("select CONCAT('GO:',LPAD(FKDest__value,7,'0')) from LOCUSLINK__DATA__LINKAGES$GO where FKSrc__value=?");
        
        return sb.toString();
    }
    
    private String buildWORMBASEQuery() {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT CONCAT('GO:',LPAD(FKDest__value,7,'0')) FROM WORMBASE__DATA__LINKAGES$GO WHERE FKSrc__value=?");
        
        return sb.toString();
    }
    
    /**
     * Here GO is the source side of the linkage. The stored InterPro key is rebuilt as "IPR" plus
     * six padded digits before comparing, e.g. 1234 becomes "IPR001234", so the bound accession
     * must be in that form.
     */
    private String buildINTERPROQuery() {
        StringBuffer sb = new StringBuffer();
        sb.append("select CONCAT('GO:',LPAD(FKSrc__value,7,'0')) FROM GO__DATA__LINKAGES$INTERPRO WHERE ");
        sb.append("CONCAT('IPR',LPAD(FKDest__value,6,'0'))=?");
        
        return sb.toString();
    }
    
    /**
     * Goes from RefSeq to LocusLink to GO by joining the two linkage tables on the LocusLink key.
     */
    private String buildREFSEQQuery() {
        StringBuffer sb = new StringBuffer();
        
        sb.append("SELECT CONCAT('GO:',LPAD(LOCUSLINK__DATA__LINKAGES$GO.FKDest__value,7,'0')) ");
        sb.append("FROM LOCUSLINK__DATA__LINKAGES$GO, REFSEQ__DATA__LINKAGES$LOCUSLINK ");
        sb.append("WHERE REFSEQ__DATA__LINKAGES$LOCUSLINK.FKDest__value=");
        sb.append("LOCUSLINK__DATA__LINKAGES$GO.FKSrc__value ");
        sb.append("AND REFSEQ__DATA__LINKAGES$LOCUSLINK.FKSrc__value=?");
        
        return sb.toString();
    }
    
    /**
     * Same two-table join as for RefSeq, starting from the MGC linkage table.
     */
    private String buildMGCQuery() {
        StringBuffer sb = new StringBuffer();
        
        sb.append("SELECT CONCAT('GO:',LPAD(LOCUSLINK__DATA__LINKAGES$GO.FKDest__value,7,'0')) ");
        sb.append("FROM LOCUSLINK__DATA__LINKAGES$GO, MGC__DATA__LINKAGES$LOCUSLINK ");
        sb.append("WHERE MGC__DATA__LINKAGES$LOCUSLINK.FKDest__value=");
        sb.append("LOCUSLINK__DATA__LINKAGES$GO.FKSrc__value ");
        sb.append("AND MGC__DATA__LINKAGES$LOCUSLINK.FKSrc__value=?");
        
        return sb.toString();
    }
    
    private String buildUNIGENEQuery(ObjectPeer op) {
        // The first two characters of the peer's type become a table-name prefix, e.g. type
        // "XYUNIGENE" gives "XYUNIGENE_CLUSTER__DATA__LINKAGES$LOCUSLINK". A type shorter than two
        // characters throws StringIndexOutOfBoundsException. The table name becomes part of the
        // SQL text, and only the accession is bound as a parameter.
        String tableName = op.getType().substring(0,2)+"UNIGENE_CLUSTER__DATA__LINKAGES$LOCUSLINK";
        
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT CONCAT('GO:',LPAD(LOCUSLINK__DATA__LINKAGES$GO.FKDest__value,7,'0')) ");
        sb.append("FROM LOCUSLINK__DATA__LINKAGES$GO, ");
        sb.append(tableName);
        sb.append(" WHERE ");
        sb.append(tableName);
        sb.append(".FKDest__value=");
        sb.append("LOCUSLINK__DATA__LINKAGES$GO.FKSrc__value ");
        sb.append("AND ");
        sb.append(tableName);
        sb.append(".FKSrc__value=?");
        
        return sb.toString();
    }
    
    private String buildENSEMBLQuery() {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT go_id FROM ENSEMBL__DATA__LINKAGES$GO WHERE ensembl_id=?");
        
        return sb.toString();
    }
    
    private Connection getConnection() throws SQLException {
        return database.getConnection();
    }
    
}
