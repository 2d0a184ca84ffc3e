/*
 * Answers schema questions about a database bound by its uuid through Adapter.DB. It returns key
 * columns, the driver name, or tables linked by foreign keys as JSON array strings, and it can
 * also run a DDL statement. Each method opens its own connection, uses DatabaseMetaData or a
 * Statement, and closes the connection in finally, so calls share no state and may come in any
 * order. Any failure, including an unknown uuid, is rethrown wrapped in XMLException.
 */
package cn.dravifen.cise.integration.xbus.resouce.rmi;

import com.actionsoft.cc.Adapter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import net.sf.json.JSONArray;

import xdbc.trans.utils.XMLException;

public class CatalogKeys {
	
	
	/**
	 * nameFrom picks the lookup: "primary" gives the table's primary key columns and "import"
	 * gives the local columns of its foreign keys. Any other value returns null, and a null
	 * nameFrom ends as XMLException.
	 */
	public String dbKeys(String dbuuid, String tableName, String nameFrom) throws XMLException{
		Adapter.DB db = null;
		Connection conn = null;
		DatabaseMetaData dbMetaData = null;
		ResultSet rsPrima = null;
		ResultSet rsImport = null;
		ArrayList<String> PrimaryList = new ArrayList<String>();
		ArrayList<String> ImportList = new ArrayList<String>();
		
		try{
			db = Adapter.DB.binding(dbuuid);
			conn = db.open();
			dbMetaData = conn.getMetaData();
			if(nameFrom.equals("primary")){
				// Column 4 of getPrimaryKeys is COLUMN_NAME. The null catalog and schema put no
				// limit by catalog or schema, so a same-named table elsewhere can add columns.
				rsPrima = dbMetaData.getPrimaryKeys(null, null, tableName);
				while(rsPrima.next()){
					String columnname = rsPrima.getString(4);
					PrimaryList.add(columnname);
				}
				return JSONArray.fromObject(PrimaryList).toString();
			}else if(nameFrom.equals("import")){
				rsImport = dbMetaData.getImportedKeys(null, null, tableName);
				while(rsImport.next()){
					// Column 8 of getImportedKeys is FKCOLUMN_NAME, so a two-column foreign key
					// adds two entries.
					String fkColumnName = rsImport.getString(8);
					ImportList.add(fkColumnName);
				}
				return JSONArray.fromObject(ImportList).toString();
			}else{
				return null;
			}
		}catch(Exception e){
			throw new XMLException(e);
		}finally {
			if(rsPrima!=null){
				try {
					rsPrima.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(rsImport!=null){
				try {
					rsImport.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			Adapter.DB.close(conn, null, null);
		}
	}
	
	public String getDriverClass(String dbuuid) throws XMLException{
		String driverClass = null;
		Adapter.DB db = null;
		Connection conn = null;
		try{
			db = Adapter.DB.binding(dbuuid);
			conn = db.open();
			DatabaseMetaData dbMetaData = conn.getMetaData();
			driverClass = dbMetaData.getDriverName();
		}catch(Exception e){
			throw new XMLException(e);
		}finally{
			Adapter.DB.close(conn, null, null);
		}
		return driverClass;
	}
	
	public void createTable(String dbuuid, String catalog, String bufferStr) throws XMLException{
		Adapter.DB db = null;
		Connection conn = null;
		Statement stmt = null;
		try{
			db = Adapter.DB.binding(dbuuid);
			conn = db.open();
			stmt = conn.createStatement();
			DatabaseMetaData dbMetaData = conn.getMetaData();
			// On Oracle, or when catalog is null or empty, the statement runs against the
			// connection's default catalog.
			if(!dbMetaData.getDatabaseProductName().equals("Oracle")){
				if(catalog!=null&&!catalog.equals("")){
					conn.setCatalog(catalog);
				}
			}
			// bufferStr runs exactly as passed, and its result or update count is discarded.
			stmt.execute(bufferStr);
		}catch(Exception e){
			throw new XMLException(e);
		}finally{
			try {
				if(stmt!=null){
					stmt.close();
				}
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns related table names: "primary" gives the tables this table references
	 * (getImportedKeys column 3, PKTABLE_NAME), and "import" gives the tables referencing it
	 * (getExportedKeys column 7, FKTABLE_NAME). Unlike dbKeys, the search is limited to the
	 * current catalog and a schema equal to the login user name.
	 */
	public String getKeyTableName(String dbuuid, String tableName, String nameFrom) throws XMLException{
		Adapter.DB db = null;
		Connection conn = null;
		DatabaseMetaData dbMetaData = null;
		ResultSet rsPrima = null;
		ResultSet rsImport = null;
		ArrayList<String> PrimaryList = new ArrayList<String>();
		ArrayList<String> ImportList = new ArrayList<String>();
		try{
			db = Adapter.DB.binding(dbuuid);
			conn = db.open();
			dbMetaData = conn.getMetaData();
			if(nameFrom.equals("primary")){
				rsPrima = dbMetaData.getImportedKeys(conn.getCatalog(), dbMetaData.getUserName(), tableName);
				while(rsPrima.next()){
					String tablename = rsPrima.getString(3);
					PrimaryList.add(tablename);
				}
				return JSONArray.fromObject(PrimaryList).toString();
			}else if(nameFrom.equals("import")){
				rsImport = dbMetaData.getExportedKeys(conn.getCatalog(), dbMetaData.getUserName(), tableName);
				while(rsImport.next()){
					String fkTableName = rsImport.getString(7);
					ImportList.add(fkTableName);
				}
				return JSONArray.fromObject(ImportList).toString();
			}else{
				return null;
			}
		}catch(Exception e){
			throw new XMLException(e);
		}finally{
			if(rsPrima!=null){
				try {
					rsPrima.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(rsImport!=null){
				try {
					rsImport.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			Adapter.DB.close(conn, null, null);
		}
	}
}
