/*
 * Serves database metadata for the DBProfile resource type. Given a bound database and a resource
 * name, it returns the database name, its table names or one table's columns as a JSON array
 * string. resourcesMeta owns the connection and closes it. getAllDatabaseInfo works on that open
 * connection and closes only the statement and result sets it creates. The file, CSV and schema
 * operations return null for this type.
 */
package cn.dravifen.cise.integration.xbus.resouce.rmi;

import com.actionsoft.cc.Adapter;
import com.actionsoft.cc.connector.db.DBProfile;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;

import xdbc.trans.utils.XMLException;

public class DBResourceManager extends ResourceManager {

	@Override
	public String getType() {
		return DBProfile.getInstance().getType();
	}

	@Override
	public String resourcesMeta(String uuid, String type, String resourceid)throws XMLException {
		Adapter.DB db = null;
		Connection conn = null;
		List dataBaseInfo = null;
		try {
			db = Adapter.DB.binding(uuid);
			conn = db.open();
			/**
			 * resourceid为数据库名时表示获取所有表的信息，
			 * resourceid为表名时表示获取所有字段的信息
			 */
				dataBaseInfo = getAllDatabaseInfo(conn,resourceid);
		} catch (Exception e) {
			throw new XMLException(e);
		} finally {
			Adapter.DB.close(conn, null, null);
		}
		return JSONArray.fromObject(dataBaseInfo).toString();
	}

	/**
	 * Collects every table name first, then chooses the reply. A null or empty name gives a
	 * one-element list holding the database name. A name equal to the database name gives the
	 * table list. A listed table gives "column,type" strings, so column id of type INT becomes
	 * "id,INT". An unknown name gives null.
	 */
	private List<String> getAllDatabaseInfo(Connection con,String resourcename) throws XMLException, SQLException {
		        ResultSet tableSet = null;
				ResultSet tableQuerySet= null;
				ResultSet columns = null;
				ArrayList<String> arraylist = new ArrayList<String>();
				ArrayList<String> tablenamelist = new ArrayList<String>();
				String columnName = null;
				String columnType = null;
				String dbname = null;
				Statement st = null;
			try {
				st = con.createStatement();
				DatabaseMetaData dbMetaData = con.getMetaData();
				// The database name is the login user name on Oracle and the current catalog
				// elsewhere. Oracle and SQL Server tables come from their own catalog views, and
				// all other products use getTables on the current catalog.
				if (dbMetaData.getDatabaseProductName().equals("Oracle")) {
					dbname = dbMetaData.getUserName();
					tableQuerySet = st.executeQuery("select   table_name     from   tabs  where   tablespace_name!='SYSTEM'  ");
					while (tableQuerySet.next()) {
						tablenamelist.add(tableQuerySet.getString(1));
					}
				}else if(dbMetaData.getDatabaseProductName().equals("Microsoft SQL Server")){
					 dbname = con.getCatalog();
					 tableQuerySet = st.executeQuery("select name from sysobjects where type='U'and name<>'dtproperties' ");
					 while (tableQuerySet.next()) {
							tablenamelist.add(tableQuerySet.getString(1));
						}
				}else{
					dbname = con.getCatalog();
					tableSet = dbMetaData.getTables(con.getCatalog(), null, "%" ,null);
					while (tableSet.next()) {
						tablenamelist.add(tableSet.getString("TABLE_NAME"));
					}
				}
				
				if(resourcename!=null&&!resourcename.equals("")){
					if(resourcename.equals(dbname)){
						return tablenamelist;
					}else{
						if(tablenamelist.contains(resourcename)){
							if (dbMetaData.getDatabaseProductName().equals("Oracle")) {
								columns = dbMetaData.getColumns(con.getCatalog(), dbMetaData.getUserName(), resourcename, null);
							}else{
								// Outside Oracle the column lookup uses a null catalog and any
								// schema, so same-named tables in other schemas may add rows.
								columns = dbMetaData.getColumns(null, "%", resourcename, "%");
							}
							while (columns.next()) {
								columnName = columns.getString("COLUMN_NAME");
								columnType = columns.getString("TYPE_NAME");
								arraylist.add(columnName+","+columnType);
							}
							return arraylist;
						}else{
							return null;
						}
					}
				}else{
					arraylist.add(dbname);
					return arraylist;
				}
			}catch (Exception e) {
				throw new XMLException(e);
			}finally{
				if (tableQuerySet != null) {
					tableQuerySet.close();
				}
				if (tableSet != null) {
					tableSet.close();
				}
				if (columns != null) {
					columns.close();
				}
				if (st != null) {
					st.close();
				}
			}
		}

	@Override
	public String getFileSchemaAsString(String uuid, String path) {
		return null;
	}

	@Override
	public String getCSVStream(String uuid, String csvpath, String encoding) {
		return null;
	}

	@Override
	public String schemaMeta(String uuid, String jarName, String className,
			String function, String paramJson) throws Exception {
		return null;
	}
	
}
