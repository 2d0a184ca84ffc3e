/*
 * Stand-in for the host platform's cache of signed-in users (not served by a registry): the
 * users of the settings file (user.<uid>.password), in uid order.
 */
package com.actionsoft.awf.organization.cache;

import com.actionsoft.application.server.conf.AWFConfig;
import com.actionsoft.awf.organization.model.UserModel;
import com.actionsoft.awf.util.MD5;

import java.util.Hashtable;

public class UserCache {

	/** Integer keys 0..n-1 to UserModel, the password held as its MD5 digest. */
	public static Hashtable getActiveList() {
		Hashtable list = new Hashtable();
		String[] uids = AWFConfig._awfServerConf.getIds("user", "password");
		for (int i = 0; i < uids.length; i++) {
			UserModel um = new UserModel();
			um._uid = uids[i];
			um._password = new MD5().toDigest(AWFConfig._awfServerConf.getSetting("user." + uids[i] + ".password"));
			list.put(Integer.valueOf(i), um);
		}
		return list;
	}
}
