/*
 * Stand-in for the host platform's registered-resource record (not served by a registry).
 */
package com.actionsoft.cc.model;

public class CPModel {
	public String _uuid;
	public String _name;
}
