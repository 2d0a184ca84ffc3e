// Stand-in for the xdbc transformation library's XMLException (the library cannot be had from a registry).
package xdbc.trans.utils;

public class XMLException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLException(Throwable cause) {
		super(cause);
	}

	public XMLException(String message) {
		super(message);
	}
}
