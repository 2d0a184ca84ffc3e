/*
 * Stand-in for the host platform's db connector profile (not served by a registry): names the
 * resource type "db" as the settings file and the client programs use it.
 */
package com.actionsoft.cc.connector.db;

public class DBProfile {
	private static final DBProfile INSTANCE = new DBProfile();

	public static DBProfile getInstance() {
		return INSTANCE;
	}

	public String getType() {
		return "db";
	}
}
