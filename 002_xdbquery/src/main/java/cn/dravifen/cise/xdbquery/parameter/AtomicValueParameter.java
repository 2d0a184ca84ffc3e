/*
 * Binds one constant XPath atomic value to a JDBC prepared-statement placeholder, choosing the
 * setter from the value's Saxon type: integers go through BigDecimal, floats through setFloat, and
 * strings and every other atomic type are bound as their string value.
 */
package cn.dravifen.cise.xdbquery.parameter;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

public class AtomicValueParameter extends Parameter {
	private AtomicValue value;
	protected AtomicValueParameter(AtomicValue value) {
		super(value);
		this.value=value;
	}
	public void bind(XPathContext xp, PreparedStatement prepStmt, int col)
        throws XPathException, SQLException {
		String strValue=value.getStringValue();
		if(value instanceof StringValue){
			prepStmt.setString(col, strValue);
		}
		// Integers are parsed from their string form into a Java BigDecimal before binding.
		if(value instanceof IntegerValue){
			// BigDecimal keeps integers of any size exact; for example, 12345678901234567890 would
			// overflow a long but binds here unchanged.
			prepStmt.setBigDecimal(col,new BigDecimal(strValue));
			return;
		}
		if(value instanceof FloatValue){
			prepStmt.setFloat(col,((FloatValue)value).getFloatValue());
			return;
		}
		prepStmt.setString(col, strValue);
	}
}
