/*
 * Stand-in for the host platform's ws connector profile (not served by a registry): names the
 * resource type "ws" as the settings file and the client programs use it.
 */
package com.actionsoft.cc.connector.ws;

public class WSProfile {
	private static final WSProfile INSTANCE = new WSProfile();

	public static WSProfile getInstance() {
		return INSTANCE;
	}

	public String getType() {
		return "ws";
	}
}
