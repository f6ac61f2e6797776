package ca.talralix.discoveryspace.go;

import ca.talralix.database.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads GO terms from the GO database: GO__DATA holds each term (accession "GO:nnnnnnn", name,
 * term type, depth) and GO__DATA__RELATIONS its is_a and part_of edges (parent, child, type).
 */
public class GOStore {

    private static final String TERM_SQL = "SELECT name, term_type, depth FROM GO__DATA WHERE accession=?";
    private static final String PARENT_SQL = "SELECT parent, relation_type FROM GO__DATA__RELATIONS WHERE child=? ORDER BY parent";
    private static final String CHILD_SQL = "SELECT child, relation_type FROM GO__DATA__RELATIONS WHERE parent=? ORDER BY child";

    private Database database;

    public GOStore(Database db) {
        database = db;
    }

    /**
     * The term with the given accession, or null if the database has none. Its parent and child
     * arrays are never null. Uses one connection per call and closes it, as GOLinkerImpl does.
     */
    public Term get(String accession) throws SQLException {
        Connection con = database.getConnection();
        try {
            Term t = null;
            PreparedStatement ps = con.prepareStatement(TERM_SQL);
            ps.setString(1, accession);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                t = new Term();
                t.setAccession(accession);
                t.setName(rs.getString(1));
                t.setTermType(rs.getString(2));
                int depth = rs.getInt(3);
                t.setDepth(rs.wasNull() ? null : Integer.valueOf(depth));
            }
            ps.close();
            if (null == t) {
                return null;
            }
            List[] parents = readRelations(con, PARENT_SQL, accession);
            t.setParentIDsIsA(toArray(parents[0]));
            t.setParentIDsPartOf(toArray(parents[1]));
            List[] children = readRelations(con, CHILD_SQL, accession);
            t.setChildrenIDsIsA(toArray(children[0]));
            t.setChildrenIDsPartOf(toArray(children[1]));
            return t;
        }
        finally {
            con.close();
        }
    }

    /** Index 0 holds the is_a accessions, index 1 the part_of ones. */
    private static List[] readRelations(Connection con, String sql, String accession) throws SQLException {
        List[] lists = new List[] {new ArrayList(), new ArrayList()};
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setString(1, accession);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            String type = rs.getString(2);
            if ("is_a".equals(type)) {
                lists[0].add(rs.getString(1));
            }
            else if ("part_of".equals(type)) {
                lists[1].add(rs.getString(1));
            }
        }
        ps.close();
        return lists;
    }

    private static String[] toArray(List l) {
        return (String[]) l.toArray(new String[l.size()]);
    }
}
