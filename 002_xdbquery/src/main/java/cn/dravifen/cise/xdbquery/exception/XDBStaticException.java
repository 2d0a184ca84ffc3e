/*
 * Builds Saxon static errors whose message ends with the offending expression's line number and
 * text, with an optional bracketed code in front.
 */
package cn.dravifen.cise.xdbquery.exception;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trans.StaticError;

/**
 * 静态异常
 *
 */
public class XDBStaticException extends StaticError {
    public XDBStaticException(String code, String msg,Expression expr) {
        // expr must not be null, because its line number and toString are read while the message
        // is built.
        super("[" + code + "]" + msg + " [line:" + expr.getLineNumber() + " " + expr.toString() +"]");
    }

    public XDBStaticException(String msg,Expression expr) {
        super(msg + " [line:" + expr.getLineNumber() + " " + expr.toString() +"]");
    }
}
