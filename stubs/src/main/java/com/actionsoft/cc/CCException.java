/*
 * Stand-in for the host platform's connector exception (not served by a registry).
 */
package com.actionsoft.cc;

public class CCException extends Exception {
	private static final long serialVersionUID = 1L;

	public CCException(String message) {
		super(message);
	}

	public CCException(String message, Throwable cause) {
		super(message, cause);
	}
}
