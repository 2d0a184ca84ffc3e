package cn.dravifen.cise.xdbquery.resultset;

/**
 * A failure met while turning a result set into XML events.
 */
public class ParserException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParserException(String msg) {
		super(msg);
	}

	public ParserException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
