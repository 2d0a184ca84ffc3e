/*
 * Stand-in for the host platform's vfs connector profile (not served by a registry): names the
 * resource type "vfs" as the settings file and the client programs use it.
 */
package com.actionsoft.cc.connector.vfs;

public class VFSProfile {
	private static final VFSProfile INSTANCE = new VFSProfile();

	public static VFSProfile getInstance() {
		return INSTANCE;
	}

	public String getType() {
		return "vfs";
	}
}
