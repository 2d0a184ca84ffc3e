/*
 * Stand-in for the host platform's server configuration (not served by a registry). Reads one
 * Java properties file: the path in system property "xbus.settings", by default xbus.properties
 * in the working directory (example: 001_xbus/xbus.properties). Keys:
 *   rmi.port=1198
 *   resource.<uuid>.type=db|vfs|ws   resource.<uuid>.name=<display name>
 *   db:  resource.<uuid>.driver / .url / .user / .password
 *   vfs: resource.<uuid>.path  (a file or a folder)
 *   ws:  resource.<uuid>.endpoint / .namespace / .service / .operation / .params (comma separated)
 *   user.<uid>.password=<plain text>
 *   user.<uid>.read=<folders, comma separated>   user.<uid>.write=<folders, comma separated>
 */
package com.actionsoft.application.server.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

public class AWFConfig {

	public static final AWFConfig _awfServerConf = new AWFConfig(System.getProperty("xbus.settings", "xbus.properties"));

	private final Properties settings = new Properties();

	private AWFConfig(String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				settings.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			System.err.println("Warning: settings file " + path + " not read: " + e);
		}
	}

	/** The value of a key of the settings file, null when absent. */
	public String getSetting(String key) {
		String value = settings.getProperty(key);
		return value == null ? null : value.trim();
	}

	/** The port the RMI service binds on (key rmi.port). */
	public String getRmiPort() {
		return getSetting("rmi.port");
	}

	/**
	 * The middle parts of the keys "<prefix>.<id>.<suffix>" in sorted order, e.g. the uuids of
	 * the resources (prefix "resource", suffix "type") or the users (prefix "user", suffix "password").
	 */
	public String[] getIds(String prefix, String suffix) {
		TreeSet ids = new TreeSet();
		for (Iterator it = settings.stringPropertyNames().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (key.startsWith(prefix + ".") && key.endsWith("." + suffix)
					&& key.length() > prefix.length() + suffix.length() + 2) {
				ids.add(key.substring(prefix.length() + 1, key.length() - suffix.length() - 1));
			}
		}
		return (String[]) ids.toArray(new String[ids.size()]);
	}
}
