package cn.dravifen.cise.xdbquery.parameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;

/**
 * Parameter whose value comes from evaluating an XPath expression at bind time, in the dynamic
 * context passed to bind.
 */
public class ExpressionParameter extends Parameter {
	Expression computedExpr;
	public ExpressionParameter(Expression expr) {
		super(expr);
		computedExpr = expr;
	}

	/**
	 * The expression must yield at most one item, and a second item raises a DynamicError. That
	 * item's string value is always bound as a SQL string, whatever its type; no item binds NULL.
	 */
	protected void bindString(XPathContext xp, PreparedStatement prepStmt, int col) throws XPathException, SQLException {
		SequenceIterator it = computedExpr.iterate(xp);
		Item item = it.next(), itemFinal;
		if ((itemFinal = it.next()) != null)
			throw new DynamicError(
					"Sequence for comparison contains more than one values:"
							+ itemFinal.toString());
		String strValue = item == null ? null : item.getStringValue();
		prepStmt.setString(col, strValue);
	}

	public void bind(XPathContext xp, PreparedStatement prepStmt, int col)
			throws XPathException, SQLException {
		bindString(xp, prepStmt, col);
	}

}
