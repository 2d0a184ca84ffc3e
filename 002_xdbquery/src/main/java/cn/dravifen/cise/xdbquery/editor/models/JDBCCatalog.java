/*
 * Tree node for one JDBC catalog. When it is expanded, it opens a new connection from its
 * datasource and asks the driver for its table types. It adds one table-type child per type and
 * passes itself along, so the tables listed under each type are filtered to this catalog's name.
 * The connection is closed in the finally block.
 */
package cn.dravifen.cise.xdbquery.editor.models;

import cn.dravifen.cise.xdbquery.editor.gui.ExceptionDisplay;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JDBCCatalog extends MetaItem {
	private String catalogName;
	JDBCDatasource datasource;

	public JDBCCatalog(JDBCDatasource ds, String catName) {
		this.catalogName = catName;
		this.datasource = ds;
	}

	@Override
	public void populateMetaNodeChildren() throws SQLException {
		Connection c = null;
		try {
			c = datasource.connect();
			DatabaseMetaData md = c.getMetaData();
			ResultSet rsTypes = md.getTableTypes();
			while (rsTypes.next()) {
				String typeName = rsTypes.getString("TABLE_TYPE");
				JDBCTableType tableType = new JDBCTableType(datasource, typeName, this);
				childNodes.add(tableType);
			}
		} catch (SQLException e) {
			// errors are shown; children read so far are kept
			ExceptionDisplay.showException(e);
		} finally {
			JDBCDatasource.close(c);
		}
	}

	public String toString() {
		return catalogName;
	}
}
