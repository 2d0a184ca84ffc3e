package cn.dravifen.cise.xdbquery.resultset;

/**
 * Writes parser messages to System.err. Errors are always written, warnings from level 1 and
 * info messages from level 2.
 */
public class DefaultParserFeedback implements ParserFeedback {
	private int level;

	public DefaultParserFeedback(int level) {
		this.level = level;
	}

	public void info(String msg) {
		if (level >= 2)
			System.err.println(msg);
	}

	public void warning(String msg) {
		if (level >= 1)
			System.err.println("Warning: " + msg);
	}

	public void error(String msg, ParserException e) {
		System.err.println("Error: " + msg + (e == null ? "" : " " + e.getMessage()));
	}
}
