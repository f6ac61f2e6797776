package ca.talralix.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A database the program queries.
 */
public interface Database {

    /** A connection of the caller's own, which the caller closes. */
    Connection getConnection() throws SQLException;

    /** Runs the query; closing the result set also closes its statement. */
    ResultSet sendQuery(String sql) throws SQLException;
}
