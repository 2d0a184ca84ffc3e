/*
 * Checks JDBCDemo against an in-memory H2 database: it opens a connection, then asks
 * getAllDatabaseInfo about no name, a database line, a table and an unknown table.
 */
package cn.dravifen.cise.integration.xbus.server.rmi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;

import org.junit.Test;

public class JDBCDemoTest {

    @Test
    public void databaseTablesAndColumns() throws Exception {
        JDBCDemo demo = new JDBCDemo();
        Connection con = demo.getConnection("org.h2.Driver", "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1", "sa", "");
        con.createStatement().execute("CREATE TABLE BOOKS(ID INT PRIMARY KEY, TITLE VARCHAR(40))");

        ArrayList<String> info = demo.getAllDatabaseInfo(con, null);
        // With null, the first entry names the database in upper case, followed by schema entries
        // such as PUBLIC.
        assertEquals("databasename = SHOP", info.get(0));
        assertTrue(info.toString().contains("=PUBLIC"));

        // A database line in the printed form, in other case, lists that database's tables.
        assertTrue(demo.getAllDatabaseInfo(con, "DATABASENAME = shop").contains("BOOKS"));

        ArrayList<String> columns = demo.getAllDatabaseInfo(con, "BOOKS");
        // Columns come as name, two spaces, then type.
        assertEquals("ID  INTEGER", columns.get(0));
        assertEquals("TITLE  CHARACTER VARYING", columns.get(1));

        // An unknown name gives null rather than an empty list.
        assertNull(demo.getAllDatabaseInfo(con, "NOSUCH"));
        con.close();
    }
}
