/*
 * Leaf tree node for one column, built from the current row of a DatabaseMetaData.getColumns
 * result and shown as its name, type, size and nullability.
 */
package cn.dravifen.cise.xdbquery.editor.models;

import java.sql.ResultSet;
import java.sql.SQLException;

public class JDBCTableColumn extends MetaItem {
	private String columnName, typeName;
	private int columnSize;
	private boolean notNullable;

	public JDBCTableColumn(JDBCDatasource ds, ResultSet rs) throws SQLException {
		columnName = rs.getString("COLUMN_NAME");
		typeName = rs.getString("TYPE_NAME");
		columnSize = rs.getInt("COLUMN_SIZE");
		String nul = rs.getString("IS_NULLABLE");
		// The column is marked not nullable only when IS_NULLABLE is exactly "NO"; "YES", an empty
		// value or null leave it nullable.
		if (nul != null && nul.equals("NO")) {
			notNullable = true;
		}
	}

	public void populateMetaNodeChildren() throws SQLException {

	}

	public String toString() {
		String nul = "";
		if (notNullable)
			nul = ", NotNullable";
		// Example: ID, INTEGER, 10, not nullable displays as "ID [INTEGER (10), NotNullable]".
		return columnName + " [" + typeName + " (" + columnSize + ")" + nul + "]";
	}

}
