/*
 * Reads JDBC metadata. getConnection loads a driver class by name and opens a connection.
 * getAllDatabaseInfo turns that connection's catalog, schemas, tables or columns into lists of
 * strings, choosing which by its source argument. Callers pass the connection from the first
 * method to the second, and a null connection fails on its first call there.
 */
package cn.dravifen.cise.integration.xbus.server.rmi.client;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class JDBCDemo {
    public JDBCDemo() {
    }

    /**
     * Errors from loading the driver or connecting are printed, not thrown, so a failed connect
     * returns null.
     */
    public Connection getConnection(String driver, String url, String user, String pass) {
        Connection con = null;
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            con = DriverManager.getConnection(url, user, pass);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return con;
    }

    /**
     *传入参数 Connection    以及    source；
     *当source=null的时候，返回数据库名称及schemas名称，
     *
     *         ="databasename = " + 数据库名 时候，返回当前数据库中的所有table
     *
     *         =table名时候，返回table的所有字段名字及类型
     *
     *         其他情况返回null
     * @param con Connection
     * @param source 查询对象
     * @return ArrayList    返回的list数组, 对应于上面参数的过程中所述,返回不同的内容
     */
    public ArrayList<String> getAllDatabaseInfo(Connection con, String source) throws SQLException {
        ArrayList<String> arraylist = new ArrayList<String>();
        ArrayList<String> tablenamelist = new ArrayList<String>();
        String columnname = null;
        String typename = null;
        String schema = null;
        // This exact text selects table-list mode; a catalog named shop gives "databasename =
        // shop".
        String databasename = "databasename = " + con.getCatalog();
        DatabaseMetaData dbMetaData = con.getMetaData();

        // Table names are collected on every call, since both the table-list and column modes need
        // them.
        ResultSet tableSet = dbMetaData.getTables(null, null, "%", null);
        while (tableSet.next()) {
            tablenamelist.add(tableSet.getString("TABLE_NAME"));
        }
        tableSet.close();
        //return schemas names
        if (source == null) {
            int index = 0;
            arraylist.add(databasename);
            ResultSet schemaSet = dbMetaData.getSchemas();
            while (schemaSet.next()) {
                schema = schemaSet.getString(1);
                // Schemas are numbered in result order, as schema0=..., schema1=....
                arraylist.add("schema" + index + "=" + schema);
                index++;
            }
            schemaSet.close();

            return arraylist;
        }

        //return table names
        if (source.equalsIgnoreCase(databasename)) {
            return tablenamelist;
        }

        //return columns names & columns types
        if (tablenamelist.contains(source)) {
            // The "%" schema pattern matches every schema, so same-named tables in several schemas
            // all add their columns.
            ResultSet columnSet = dbMetaData.getColumns(null, "%", source, "%");
            while (columnSet.next()) {
                columnname = columnSet.getString("COLUMN_NAME");
                typename = columnSet.getString("TYPE_NAME");
                // Each entry is the column name and the type name joined by two spaces.
                arraylist.add(columnname + "  " + typename);
            }
            columnSet.close();
            return arraylist;
        }
        return null;
    }

    public static void main(String[] args) throws SQLException {
    }
}
