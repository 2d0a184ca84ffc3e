/*
 * Tree node for one table, where the name may be schema-qualified as "schema.table". When
 * expanded, it lists the table's columns as children through a new connection. Its popup menu adds
 * two actions. The first writes an XQuery collection() call for the table. The second reads the
 * column names from metadata and writes a SELECT statement, and each result opens in a new editor.
 */
package cn.dravifen.cise.xdbquery.editor.models;

import cn.dravifen.cise.xdbquery.editor.gui.ExceptionDisplay;
import cn.dravifen.cise.xdbquery.editor.gui.MainFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class JDBCTable extends MetaItem implements ActionListener, Comparable {
	private JDBCDatasource datasource;
	private String tableName;
	private JMenuItem popupMenuGenXQuery, popupMenuGenSQL;
	private JDBCCatalog catalog;

	/**
	 * childNodes is replaced with a list, so the columns keep the driver's order and are not
	 * sorted or de-duplicated by name.
	 */
	public JDBCTable(JDBCDatasource datasource, String tableName, JDBCCatalog catalog) {
		this.datasource = datasource;
		this.tableName = tableName;
		this.catalog = catalog;
		this.childNodes = new ArrayList();
	}

	/**
	 * Adds one column child per row from getColumns. Errors are shown in a dialog and columns read
	 * so far are kept.
	 */
	public void populateMetaNodeChildren() throws SQLException {
		Connection con = null;
		try {
			con = datasource.connect();
			DatabaseMetaData md = con.getMetaData();
			// The name is split at the first dot: "S.T" gives schema S and table T, and "A.B.C"
			// gives schema A and table "B.C".
			int dotIndex = tableName.indexOf('.');
			String schema = null;
			String tbl = tableName;
			if (dotIndex >= 0) {
				schema = tableName.substring(0, dotIndex);
				tbl = tableName.substring(dotIndex + 1, tableName.length());
			}
			String catalogName = null;
			if (catalog != null)
				catalogName = catalog.toString();
			// The "%" pattern matches every column of the table.
			ResultSet rs = md.getColumns(catalogName, schema, tbl, "%");

			while (rs.next()) {
				JDBCTableColumn newColumn = new JDBCTableColumn(datasource, rs);
				childNodes.add(newColumn);
			}

		} catch (SQLException e) {
			// errors are shown; children read so far are kept
			ExceptionDisplay.showException(e);
		} finally {
			JDBCDatasource.close(con);
		}
	}

	/**
	 * Builds collection('ds:cat.table'), the default datasource included, since XDBCollection
	 * needs the prefix; the catalog part is dropped when there is none. Example: source D,
	 * catalog C, table S.T gives collection('D:C.S.T').
	 */
	public void genXQuery() {
		String query = "collection('";
		query += datasource.name + ":";
		String cat = "";
		if (catalog != null)
			cat = catalog.toString() + ".";
		query += cat + tableName + "')";
		// The XQuery editor is opened with no datasource.
		MainFrame.getMainFrame().newEditor(null, null, QueryType.getQueryType("xq"),
				query);
	}

	/**
	 * Builds "SELECT c1, c2 FROM name", with the column names taken in metadata order. The catalog
	 * and schema qualify the FROM name only when the driver supports them in data manipulation.
	 * Example: columns ID and NAME, schema S, table T and schema support only give "SELECT ID,
	 * NAME FROM S.T".
	 */
	public void genSQLQuery() {
		Connection con = null;
		try {
			int dotIndex = tableName.indexOf('.');
			String localTableName = tableName;
			String localSchema = null;
			if (dotIndex >= 0) {
				localSchema = tableName.substring(0, dotIndex);
				localTableName = tableName.substring(dotIndex + 1, tableName.length());
			}
			con = datasource.connect();
			DatabaseMetaData md = con.getMetaData();
			boolean supportsCats = md.supportsCatalogsInDataManipulation();
			boolean supportsSchemas = md.supportsSchemasInDataManipulation();
			String localCatalog = null;
			// The catalog filter is skipped when the driver lacks catalog support, even if this
			// table has a catalog.
			if (supportsCats && catalog != null)
				localCatalog = catalog.toString();
			ResultSet rs = md.getColumns(localCatalog, localSchema, localTableName, "%");
			String sql = "SELECT ";
			int cols = 0;
			while (rs.next()) {
				if (cols > 0)
					sql += ", ";
				String colName = rs.getString("COLUMN_NAME");
				sql += colName;
				cols++;
			}
			String fromName = localTableName;
			if (supportsSchemas && localSchema != null)
				fromName = localSchema + "." + fromName;
			if (supportsCats && catalog != null)
				fromName = catalog + "." + fromName;
			sql += " FROM " + fromName;
			MainFrame.getMainFrame().newEditor(datasource, null,
					QueryType.getQueryType("sql"), sql);
		} catch (SQLException ex) {
			ExceptionDisplay.showException(ex);
		} finally {
			JDBCDatasource.close(con);
		}
	}

	public void actionPerformed(ActionEvent e) {
		// The superclass handles the Refresh item; the checks below handle the two generate items.
		super.actionPerformed(e);
		if (e.getSource() == popupMenuGenXQuery) {
			genXQuery();
		}
		if (e.getSource() == popupMenuGenSQL) {
			genSQLQuery();
		}

	}

	/**
	 * A new menu is built each time, so these fields always refer to the items of the most recent
	 * popup.
	 */
	protected void populatePopupMenu(JPopupMenu popup) {
		popupMenuGenXQuery = new JMenuItem("Generate XQuery query for this table");
		popupMenuGenXQuery.addActionListener(this);
		popup.add(popupMenuGenXQuery);
		popupMenuGenSQL = new JMenuItem("Generate SQL query for this table");
		popup.add(popupMenuGenSQL);
		popupMenuGenSQL.addActionListener(this);
	}

	public String toString() {
		return tableName;

	}

}
