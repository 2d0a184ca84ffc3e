/*
 * Stand-in for the host platform's cache of registered resources (not served by a registry): the
 * resources of the settings file (resource.<uuid>.type / .name), in uuid order.
 */
package com.actionsoft.cc.cache;

import com.actionsoft.application.server.conf.AWFConfig;
import com.actionsoft.cc.model.CPModel;

import java.util.Hashtable;

public class CPCache {

	/** Integer keys 0..n-1 to the CPModel of each resource of that type. */
	public static Hashtable getListByType(String type) {
		Hashtable list = new Hashtable();
		AWFConfig conf = AWFConfig._awfServerConf;
		String[] uuids = conf.getIds("resource", "type");
		for (int i = 0; i < uuids.length; i++) {
			if (type.equals(conf.getSetting("resource." + uuids[i] + ".type"))) {
				CPModel m = new CPModel();
				m._uuid = uuids[i];
				m._name = conf.getSetting("resource." + uuids[i] + ".name");
				list.put(Integer.valueOf(list.size()), m);
			}
		}
		return list;
	}
}
