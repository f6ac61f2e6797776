package ca.talralix.database;

import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.sql.SQLException;

import org.junit.Test;

public class MySQLTest {

    /**
     * With no server at the configured port, connect and sendQuery fail with SQLException, the
     * exception ForestryPlugin catches to show its database error message.
     */
    @Test
    public void noServerGivesSQLException() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();

        MySQL db = new MySQL();
        db.setConnectionSettings(new ConnectionSettings("localhost", port, "forestry", "u", "p"));
        db.initialize();
        try {
            db.connect();
            fail("connected to a closed port");
        } catch (SQLException expected) {}
        try {
            db.sendQuery("SELECT 1");
            fail("queried a closed port");
        } catch (SQLException expected) {}
    }
}
