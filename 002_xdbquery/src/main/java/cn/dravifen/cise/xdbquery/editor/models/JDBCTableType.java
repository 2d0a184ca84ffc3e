/*
 * Tree node for one table type, such as a driver's table or view type, optionally inside a
 * catalog. When expanded, it opens a connection and lists the tables of only this type. Each table
 * gets a schema-qualified name and this node's catalog, which JDBCTable uses later to look up
 * columns and build queries.
 */
package cn.dravifen.cise.xdbquery.editor.models;

import cn.dravifen.cise.xdbquery.editor.gui.ExceptionDisplay;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JDBCTableType extends MetaItem {
	private String typeName;
	private JDBCDatasource datasource;
	private JDBCCatalog catalog;

	public JDBCTableType(JDBCDatasource ds, String typeName, JDBCCatalog catalog) {
		this.typeName = typeName;
		this.datasource = ds;
		this.catalog = catalog;
	}

	public void populateMetaNodeChildren() throws SQLException {
		Connection c = null;
		try {
			c = datasource.connect();
			DatabaseMetaData md = c.getMetaData();
			String[] tabTypes = new String[1];
			tabTypes[0] = typeName.toString();
			// A schema pattern of "%" matches all schemas when schemas are supported; null leaves
			// schemas out of the search.
			String schemaSearchPattern = md.supportsSchemasInDataManipulation() ? "%" : null;

			String catalogSearchPattern = null;
			if (catalog != null) {
				// The catalog's display text is its name, so it is used here as the exact catalog
				// filter.
				catalogSearchPattern = catalog.toString();
			}
			ResultSet rsTables = md.getTables(catalogSearchPattern, schemaSearchPattern, "%", tabTypes);
			while (rsTables.next()) {
				String tableName = rsTables.getString("TABLE_NAME");
				String schema = rsTables.getString("TABLE_SCHEM");
				if (schema != null) {
					// Makes names like "S.T", which JDBCTable splits back at the first dot.
					tableName = schema + "." + tableName;
				}
				JDBCTable newTable = new JDBCTable(datasource, tableName, catalog);
				childNodes.add(newTable);
			}
		} catch (SQLException e) {
			// errors are shown; children read so far are kept
			ExceptionDisplay.showException(e);
		} finally {
			JDBCDatasource.close(c);
		}
	}

	public String toString() {
		return typeName;
	}

}
