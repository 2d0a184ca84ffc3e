// Stand-in for the xdbc library's XLS JDBC driver (URL "jdbc:xdbc:xls:", property catalogname).
// Answers the catalog and the metadata calls itself from the workbook given to XLSSchema:
// each sheet is a table, its first row the column names, the type names taken from the data cells.
package xdbc.jdbc.xls;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;

import org.h2.tools.SimpleResultSet;

import xdbc.jdbc.xls.store.XLSSchema;

public class XLSDriver implements Driver {
	public static final String URL = "jdbc:xdbc:xls:";

	static {
		try {
			DriverManager.registerDriver(new XLSDriver());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Workbook workbook = XLSSchema.getWorkbook();
		if (workbook == null) {
			throw new SQLException("no workbook given to XLSSchema");
		}
		String catalog = info == null ? null : info.getProperty("catalogname");
		return (Connection) proxy(Connection.class, new XLSConnection(workbook, catalog));
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[] { new DriverPropertyInfo("catalogname", info == null ? null : info.getProperty("catalogname")) };
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	private static Object proxy(Class type, Object target) {
		return Proxy.newProxyInstance(XLSDriver.class.getClassLoader(), new Class[] { type }, new Handler(target));
	}

	/** calls the target's method of the same name and parameters, the others are not supported */
	private static class Handler implements InvocationHandler {
		private final Object target;

		Handler(Object target) {
			this.target = target;
		}

		/**
		 * Only the methods that XLSConnection and XLSMetaData declare answer here: getCatalog,
		 * getMetaData, close, getTables and getColumns. In this stub, createStatement and every
		 * other JDBC method throw SQLFeatureNotSupportedException, so no query can run.
		 */
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Method m;
			try {
				m = target.getClass().getMethod(method.getName(), method.getParameterTypes());
			} catch (NoSuchMethodException e) {
				throw new SQLFeatureNotSupportedException(method.getName());
			}
			try {
				return m.invoke(target, args);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	public static class XLSConnection {
		private final Workbook workbook;
		private final String catalog;

		XLSConnection(Workbook workbook, String catalog) {
			this.workbook = workbook;
			this.catalog = catalog;
		}

		public String getCatalog() {
			return catalog;
		}

		public DatabaseMetaData getMetaData() {
			return (DatabaseMetaData) proxy(DatabaseMetaData.class, new XLSMetaData(this));
		}

		/** nothing is held open: the workbook stays with XLSSchema */
		public void close() {
		}
	}

	public static class XLSMetaData {
		private final XLSConnection conn;

		XLSMetaData(XLSConnection conn) {
			this.conn = conn;
		}

		/**
		 * This stub ignores schemaPattern, while JDBC's getTables filters rows by it. An empty
		 * catalog, which JDBC reads as tables without a catalog, matches only when catalogname is
		 * the empty string.
		 */
		public java.sql.ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) {
			SimpleResultSet rs = new SimpleResultSet();
			rs.addColumn("TABLE_CAT", Types.VARCHAR, 0, 0);
			rs.addColumn("TABLE_SCHEM", Types.VARCHAR, 0, 0);
			rs.addColumn("TABLE_NAME", Types.VARCHAR, 0, 0);
			rs.addColumn("TABLE_TYPE", Types.VARCHAR, 0, 0);
			rs.addColumn("REMARKS", Types.VARCHAR, 0, 0);
			if (!catalogMatches(catalog) || !typeMatches(types)) {
				return rs;
			}
			Sheet[] sheets = conn.workbook.getSheets();
			for (int i = 0; i < sheets.length; i++) {
				if (like(sheets[i].getName(), tableNamePattern)) {
					rs.addRow(new Object[] { conn.catalog, null, sheets[i].getName(), "TABLE", null });
				}
			}
			return rs;
		}

		/**
		 * The result holds 7 of the columns JDBC defines for getColumns, so reading one such as
		 * COLUMN_SIZE or NULLABLE by name fails. As in getTables, schemaPattern is ignored.
		 */
		public java.sql.ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) {
			SimpleResultSet rs = new SimpleResultSet();
			rs.addColumn("TABLE_CAT", Types.VARCHAR, 0, 0);
			rs.addColumn("TABLE_SCHEM", Types.VARCHAR, 0, 0);
			rs.addColumn("TABLE_NAME", Types.VARCHAR, 0, 0);
			rs.addColumn("COLUMN_NAME", Types.VARCHAR, 0, 0);
			rs.addColumn("DATA_TYPE", Types.INTEGER, 0, 0);
			rs.addColumn("TYPE_NAME", Types.VARCHAR, 0, 0);
			rs.addColumn("ORDINAL_POSITION", Types.INTEGER, 0, 0);
			if (!catalogMatches(catalog)) {
				return rs;
			}
			Sheet[] sheets = conn.workbook.getSheets();
			for (int i = 0; i < sheets.length; i++) {
				Sheet sheet = sheets[i];
				if (!like(sheet.getName(), tableNamePattern) || sheet.getRows() == 0) {
					continue;
				}
				Cell[] header = sheet.getRow(0);
				for (int c = 0; c < header.length; c++) {
					String name = header[c].getContents();
					if (name.equals("") || !like(name, columnNamePattern)) {
						continue;
					}
					int type = columnType(sheet, c);
					rs.addRow(new Object[] { conn.catalog, null, sheet.getName(), name, Integer.valueOf(type), typeName(type), Integer.valueOf(c + 1) });
				}
			}
			return rs;
		}

		private boolean catalogMatches(String catalog) {
			return catalog == null || catalog.equals(conn.catalog);
		}

		private static boolean typeMatches(String[] types) {
			if (types == null) {
				return true;
			}
			for (int i = 0; i < types.length; i++) {
				if ("TABLE".equalsIgnoreCase(types[i])) {
					return true;
				}
			}
			return false;
		}
	}

	/** the SQL type of a column from its data cells: one kind of cell gives that kind, mixed or none gives VARCHAR */
	static int columnType(Sheet sheet, int column) {
		if (column >= sheet.getColumns()) {
			return Types.VARCHAR;
		}
		int type = Types.NULL;
		for (int r = 1; r < sheet.getRows(); r++) {
			CellType ct = sheet.getCell(column, r).getType();
			int t;
			if (ct == CellType.EMPTY) {
				continue;
			} else if (ct == CellType.NUMBER || ct == CellType.NUMBER_FORMULA) {
				t = Types.DOUBLE;
			} else if (ct == CellType.DATE || ct == CellType.DATE_FORMULA) {
				t = Types.DATE;
			} else if (ct == CellType.BOOLEAN || ct == CellType.BOOLEAN_FORMULA) {
				t = Types.BOOLEAN;
			} else {
				t = Types.VARCHAR;
			}
			if (type == Types.NULL) {
				type = t;
			} else if (type != t) {
				return Types.VARCHAR;
			}
		}
		return type == Types.NULL ? Types.VARCHAR : type;
	}

	static String typeName(int type) {
		switch (type) {
		case Types.DOUBLE:
			return "DOUBLE";
		case Types.DATE:
			return "DATE";
		case Types.BOOLEAN:
			return "BOOLEAN";
		default:
			return "VARCHAR";
		}
	}

	/** SQL LIKE pattern match (% and _); a null pattern matches everything */
	static boolean like(String value, String pattern) {
		if (pattern == null) {
			return true;
		}
		StringBuffer regex = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++) {
			char ch = pattern.charAt(i);
			if (ch == '%') {
				regex.append(".*");
			} else if (ch == '_') {
				regex.append('.');
			} else {
				// JDBC lets a pattern escape % and _ with the search-string escape, but this stub
				// does not: a backslash matches itself, and a following % or _ is still a
				// wildcard.
				regex.append(Pattern.quote(String.valueOf(ch)));
			}
		}
		return value.matches(regex.toString());
	}
}
