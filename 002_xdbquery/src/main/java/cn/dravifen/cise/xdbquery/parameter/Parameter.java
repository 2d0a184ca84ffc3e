package cn.dravifen.cise.xdbquery.parameter;

import cn.dravifen.cise.xdbquery.sql.Column;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * Base for values bound into a PreparedStatement. Each constructor sets only one of evaluatingExpr
 * and value, so the other stays null.
 */
public abstract class Parameter {
	public int paramNumber;
	// The parameter is either an expression evaluated at run-time
	// to obtain the value bound to the SQL statement...
	public Expression evaluatingExpr;
	// ...or a constant value that is bound directly to the
	// prepared statement.
	public Value value;
	public static final int ANY_TYPE = 88;

	/**
	 * Any expression becomes an ExpressionParameter and is evaluated when bound.
	 */
	public static Parameter makeParameter(Column targetColumn,
			Expression paramExpr) {
		return new ExpressionParameter(paramExpr);
	}

	// Static constructor methods...
	public static Parameter makeParameter(Column targetColumn, Value paramExpr) {
		// Only atomic values can be bound directly. Any other Value yields null, so callers must
		// handle a null result.
		if (paramExpr instanceof Value) {
            if (!(paramExpr instanceof AtomicValue)){
                return null;
            }
            return new AtomicValueParameter((AtomicValue) paramExpr);
		}
		return null;
	}

	// The constructors can't be called directly; use the static
	// makeParameter methods.
	protected Parameter(Expression expr) {
		evaluatingExpr = expr;
	}

	protected Parameter(Value expr) {
		this.value = expr;
	}

	/**
	 * Binds this parameter to the prepared statement at the given column.
	 */
	public abstract void bind(XPathContext xp, PreparedStatement prepStmt,
			int col) throws XPathException, SQLException;

}
