/*
 * Receives info, warning and error messages produced while a parse runs.
 */
package cn.dravifen.cise.xdbquery.resultset;

public interface ParserFeedback {
	public void info(String msg);

	public void warning(String msg);

	public void error(String msg, ParserException e);

}
