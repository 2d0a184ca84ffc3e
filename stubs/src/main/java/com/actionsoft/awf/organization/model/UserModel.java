/*
 * Stand-in for the host platform's user record (not served by a registry).
 */
package com.actionsoft.awf.organization.model;

public class UserModel {
	public String _uid;
	/** the password as MD5.toDigest gives it */
	public String _password;
}
