/*
 * Stand-in for the host platform's resource adapters (not served by a registry): DB opens the
 * JDBC connection of a db resource of the settings file (resource.<uuid>.driver / .url / .user /
 * .password); WS calls the web service of a ws resource (.endpoint / .namespace / .service /
 * .operation / .params).
 */
package com.actionsoft.cc;

import com.actionsoft.application.server.conf.AWFConfig;
import com.actionsoft.cc.connector.ws.ServiceConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Set;

import javax.xml.soap.SOAPMessage;

public class Adapter {

	/**
	 * The setting resource.<uuid>.<key> of a resource of that type; fails for a uuid that names
	 * no resource of the type.
	 */
	static String setting(String uuid, String type, String key) throws CCException {
		AWFConfig conf = AWFConfig._awfServerConf;
		if (uuid == null || !type.equals(conf.getSetting("resource." + uuid + ".type"))) {
			throw new CCException("no " + type + " resource " + uuid);
		}
		return conf.getSetting("resource." + uuid + "." + key);
	}

	public static class DB {
		private final String driver;
		private final String url;
		private final String user;
		private final String password;

		private DB(String uuid) throws CCException {
			driver = setting(uuid, "db", "driver");
			url = setting(uuid, "db", "url");
			user = setting(uuid, "db", "user");
			password = setting(uuid, "db", "password");
		}

		public static DB binding(String uuid) throws CCException {
			return new DB(uuid);
		}

		/** A new connection to the resource's database. */
		public Connection open() throws CCException {
			try {
				if (driver != null && !driver.equals("")) {
					Class.forName(driver);
				}
				return DriverManager.getConnection(url, user == null ? "" : user, password == null ? "" : password);
			} catch (ClassNotFoundException e) {
				throw new CCException("JDBC driver not found: " + driver, e);
			} catch (SQLException e) {
				throw new CCException(e.getMessage(), e);
			}
		}

		/** Closes what is not null, quietly. */
		public static void close(Connection conn, Statement stmt, ResultSet rs) {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	public static class WS {
		private final String uuid;

		private WS(String uuid) throws CCException {
			setting(uuid, "ws", "endpoint");
			this.uuid = uuid;
		}

		public static WS binding(String uuid) throws CCException {
			return new WS(uuid);
		}

		public ServiceConfig getMetaDataObj() throws CCException {
			throw new CCException("web service adapter not available yet: " + uuid);
		}

		public Set getDynamicParameters() throws CCException {
			throw new CCException("web service adapter not available yet: " + uuid);
		}

		public SOAPMessage invoke(Hashtable parameters) throws CCException {
			throw new CCException("web service adapter not available yet: " + uuid);
		}

		public SOAPMessage invoke() throws CCException {
			throw new CCException("web service adapter not available yet: " + uuid);
		}
	}
}
