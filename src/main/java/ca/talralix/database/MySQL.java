package ca.talralix.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A MySQL (or MariaDB) database over JDBC. sendQuery uses one connection that this object keeps
 * (opened by connect, or by the first query); getConnection opens a new one for the caller.
 */
public class MySQL implements Database {

    private static final String DRIVER = "com.mysql.cj.jdbc.Driver";

    private ConnectionSettings _settings;
    private Connection _connection;

    public void setConnectionSettings(ConnectionSettings settings) {
        _settings = settings;
    }

    /** Loads the JDBC driver. */
    public void initialize() throws SQLException {
        try {
            Class.forName(DRIVER);
        } catch (ClassNotFoundException x) {
            throw new SQLException("The MySQL JDBC driver " + DRIVER + " is not available.", x);
        }
    }

    /** Opens the connection that sendQuery uses, closing an earlier one. */
    public synchronized void connect() throws SQLException {
        if (_connection != null) {
            try {
                _connection.close();
            } catch (SQLException x) {}
            _connection = null;
        }
        _connection = open();
    }

    public Connection getConnection() throws SQLException {
        return open();
    }

    public ResultSet sendQuery(String sql) throws SQLException {
        Connection c;
        synchronized (this) {
            if (_connection == null || _connection.isClosed())
                connect();
            c = _connection;
        }
        Statement s = c.createStatement();
        try {
            s.closeOnCompletion();
            return s.executeQuery(sql);
        } catch (SQLException x) {
            s.close();
            throw x;
        }
    }

    private Connection open() throws SQLException {
        if (_settings == null)
            throw new SQLException("No connection settings have been given.");
        String url = "jdbc:mysql://" + _settings.host + ":" + _settings.port + "/" + _settings.database;
        return DriverManager.getConnection(url, _settings.user, _settings.password);
    }
}
