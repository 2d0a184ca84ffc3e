/*
 * Holds the connection settings for one JDBC datasource and is the top of its metadata subtree.
 * The settings round-trip through a DOM "datasource" element: the Element constructor reads them
 * and makeNode writes them. connect() loads the driver by class name and opens a new connection,
 * and every caller closes it. When the node is expanded, the children are catalogs if the driver
 * supports catalogs in data manipulation, and table types with no catalog if it does not.
 */
package cn.dravifen.cise.xdbquery.editor.models;

import cn.dravifen.cise.xdbquery.editor.gui.ExceptionDisplay;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JDBCDatasource extends MetaItem {
	/**
	 * These are public and mutable; connect() reads driverClass, driverURL, defaultUser and
	 * defaultPassword on every call.
	 */
	public String name, driverClass, driverURL, defaultUser, defaultPassword;
	public boolean defaultJDBCConnection;
	private JMenuItem popupMenuConnect;

	public JDBCDatasource(String name, String dclass, String url, String defUser, String defPwd,
			boolean defaultJDBCConnection) {
		this.name = name;
		this.driverClass = dclass;
		this.driverURL = url;
		this.defaultUser = defUser;
		this.defaultPassword = defPwd;
		this.defaultJDBCConnection = defaultJDBCConnection;
	}

	/**
	 * defaultJDBCConnection becomes true only for the exact text "true"; "TRUE" or "yes" gives
	 * false.
	 */
	public JDBCDatasource(Element el) {
		name = el.getAttribute("name");
		driverClass = el.getAttribute("driverClass");
		driverURL = el.getAttribute("driverURL");
		defaultUser = el.getAttribute("defaultUser");
		defaultPassword = el.getAttribute("defaultPassword");
		String str = el.getAttribute("defaultJDBCConnection");
		defaultJDBCConnection = str.equals("true");
	}

	/**
	 * The copy gets fresh tree node and child collections from the MetaItem field initializers, so
	 * it shares no tree state with this node.
	 */
	public JDBCDatasource cloneDS() {
		return new JDBCDatasource(name, driverClass, driverURL, defaultUser, defaultPassword, defaultJDBCConnection);
	}

	/**
	 * Writes the same attribute names the Element constructor reads, so a saved element reloads
	 * into equal settings.
	 */
	public Element makeNode(Document document) {
		Element dse = document.createElement("datasource");
		dse.setAttribute("name", name);
		dse.setAttribute("driverClass", driverClass);
		dse.setAttribute("driverURL", driverURL);
		dse.setAttribute("defaultUser", defaultUser);
		dse.setAttribute("defaultPassword", defaultPassword);
		if (defaultJDBCConnection)
			dse.setAttribute("defaultJDBCConnection", "true");
		else
			dse.setAttribute("defaultJDBCConnection", "false");
		return dse;
	}

	public void doPopupAction(ActionEvent e) {
	}

	public void populatePopupMenu(JPopupMenu popup) {
	}

	/**
	 * Each call instantiates the driver class by reflection and registers it with DriverManager
	 * before connecting. Any failure while loading the driver is rethrown as an SQLException whose
	 * message names the class.
	 */
	public Connection connect() throws SQLException {
		Driver driver = null;
		try {
			driver = (Driver) Class.forName(driverClass).newInstance();
			DriverManager.registerDriver(driver);
		} catch (Exception e) {
			String msg = e.toString() + "\n\nPlease check that the driver class name " + driverClass
					+ " is correct and" + "\nthat your classpath includes " + driverClass;
			throw new SQLException(msg);
		}
		try {
			return DriverManager.getConnection(driverURL, defaultUser, defaultPassword);
		} catch (SQLException sqle) {
			throw sqle;
		}
	}

	/**
	 * Does nothing for null and ignores close errors, so finally blocks can call it on a
	 * connection that was never opened.
	 */
	public static void close(Connection con) {
		if (con != null) {
			try {
				con.close();
			} catch (SQLException ex) {
			}
		}
	}

	/**
	 * Opens and immediately closes a connection, then shows a success dialog. Any SQLException
	 * from connect() goes to the exception dialog instead.
	 */
	public void testDatasource() {
		try {
			Connection c = connect();
			close(c);
			JOptionPane.showMessageDialog(null, "Datasource " + name + " test completed OK", "", JOptionPane.INFORMATION_MESSAGE);
		} catch (SQLException e) {
			ExceptionDisplay.showException(e);
		}
	}

	public String toString() {
		return name;
	}

	public void populateMetaNodeChildren() {
		Connection con = null;
		try {

			con = connect();
			DatabaseMetaData md = con.getMetaData();

			// Chooses which kind of child this node gets: catalogs when the driver reports catalog
			// support, table types otherwise.
			boolean catalogsSupported = md.supportsCatalogsInDataManipulation();
			if (catalogsSupported) {
				ResultSet rsTypes = md.getCatalogs();
				while (rsTypes.next()) {
					String catName = rsTypes.getString("TABLE_CAT");
					JDBCCatalog tableCat = new JDBCCatalog(this, catName);
					childNodes.add(tableCat);
				}
			} else {
				ResultSet rsTypes = md.getTableTypes();
				while (rsTypes.next()) {
					String typeName = rsTypes.getString("TABLE_TYPE");
					// A null catalog makes the table type list tables without a catalog filter.
					JDBCTableType tableType = new JDBCTableType(this, typeName, null);
					childNodes.add(tableType);
				}
			}

		} catch (SQLException e) {
			ExceptionDisplay.showException(e);
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e1) {
				}
			}
		}
	}

	/**
	 * Manual check against an embedded Derby database: it connects and closes once, then connects
	 * again and walks the catalog and schema result sets.
	 */
	public static void main(String[] args) {
		Connection con = null;
		try {
			JDBCDatasource ds = new JDBCDatasource("TEST", "org.apache.derby.jdbc.EmbeddedDriver",
					"jdbc:derby:C:/db-derby/databases/sampleDB", "user", "password", false);
			close(ds.connect());
			con = ds.connect();
			con.createStatement();

			DatabaseMetaData md = con.getMetaData();
			ResultSet rs = md.getCatalogs();
			while (rs.next()) {
			}

			rs = md.getSchemas();
			while (rs.next()) {
			}
			con.close();
		} catch (Exception e) {
			ExceptionDisplay.showException(e);
		} finally {
			close(con);
		}
	}

}
