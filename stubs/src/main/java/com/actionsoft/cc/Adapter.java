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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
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

	/**
	 * A ws resource: builds the SOAP request of its operation with SAAJ and calls its endpoint.
	 */
	public static class WS {
		private final ServiceConfig config;

		private WS(String uuid) throws CCException {
			List params = new ArrayList();
			String names = setting(uuid, "ws", "params");
			if (names != null) {
				String[] parts = names.split(",");
				for (int i = 0; i < parts.length; i++) {
					if (!parts[i].trim().equals("")) {
						params.add(parts[i].trim());
					}
				}
			}
			String namespace = setting(uuid, "ws", "namespace");
			config = new ServiceConfig(setting(uuid, "ws", "endpoint"), namespace == null ? "" : namespace,
					setting(uuid, "ws", "service"), setting(uuid, "ws", "operation"), params);
		}

		public static WS binding(String uuid) throws CCException {
			return new WS(uuid);
		}

		public ServiceConfig getMetaDataObj() {
			return config;
		}

		/** The operation's parameter names. */
		public Set getDynamicParameters() {
			return new LinkedHashSet(config.getParams());
		}

		/** Calls the operation with the parameters of the table (name to value), the declared ones first. */
		public SOAPMessage invoke(Hashtable parameters) throws SOAPException {
			SOAPMessage request = MessageFactory.newInstance().createMessage();
			String ns = config.getServiceName().getNamespaceURI();
			String name = config.getOperation().getName();
			SOAPElement op = request.getSOAPBody().addChildElement(ns.equals("") ? new QName(name) : new QName(ns, name, "ns"));
			List names = new ArrayList(config.getParams());
			List others = new ArrayList(parameters.keySet());
			Collections.sort(others);
			others.removeAll(names);
			names.addAll(others);
			for (int i = 0; i < names.size(); i++) {
				Object value = parameters.get(names.get(i));
				if (value != null) {
					String param = (String) names.get(i);
					op.addChildElement(ns.equals("") ? new QName(param) : new QName(ns, param, "ns")).addTextNode(value.toString());
				}
			}
			request.getMimeHeaders().addHeader("SOAPAction", "\"" + ns + (ns.equals("") || ns.endsWith("/") ? "" : "/") + name + "\"");
			request.saveChanges();
			SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
			try {
				return connection.call(request, config.getEndpoint());
			} finally {
				connection.close();
			}
		}

		public SOAPMessage invoke() throws SOAPException {
			return invoke(new Hashtable());
		}
	}
}
