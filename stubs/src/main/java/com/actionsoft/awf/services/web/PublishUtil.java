/*
 * Stand-in for the host platform's publishing helper (not served by a registry): the folders a
 * user may read or write, from the settings file (user.<uid>.read, user.<uid>.write).
 */
package com.actionsoft.awf.services.web;

import com.actionsoft.application.server.conf.AWFConfig;

public class PublishUtil {

	public static String[] getReadLibs(String uid) {
		return libs("user." + uid + ".read");
	}

	public static String[] getWriteLibs(String uid) {
		return libs("user." + uid + ".write");
	}

	private static String[] libs(String key) {
		String value = AWFConfig._awfServerConf.getSetting(key);
		if (value == null || value.equals("")) {
			return new String[0];
		}
		String[] libs = value.split(",");
		for (int i = 0; i < libs.length; i++) {
			libs[i] = libs[i].trim();
		}
		return libs;
	}
}
