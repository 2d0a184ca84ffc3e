package cn.dravifen.cise.xdbquery.resultset;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Passes parser messages to a SAX error handler, located by the reader's locator. Info messages
 * have no SAX counterpart and are dropped.
 */
public class Feedback implements ParserFeedback {
	private ErrorHandler handler;
	private Locator locator;

	public Feedback(ErrorHandler handler, Locator locator) {
		this.handler = handler;
		this.locator = locator;
	}

	public void info(String msg) {
	}

	public void warning(String msg) {
		try {
			handler.warning(new SAXParseException(msg, locator));
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
	}

	public void error(String msg, ParserException e) {
		try {
			handler.error(new SAXParseException(msg, locator, e));
		} catch (SAXException se) {
			throw new RuntimeException(se);
		}
	}
}
