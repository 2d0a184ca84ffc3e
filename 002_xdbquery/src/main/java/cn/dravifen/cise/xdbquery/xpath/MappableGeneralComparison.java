package cn.dravifen.cise.xdbquery.xpath;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * A general comparison that optimization leaves a general comparison. Served Saxon 9.1 rewrites
 * a comparison with a singleton side into a quantified expression, which the relational mapping
 * (XDBGeneralComparison) cannot turn into SQL; the evaluation is the same.
 */
public class MappableGeneralComparison extends GeneralComparison {
	private static final long serialVersionUID = 1L;

	public MappableGeneralComparison(Expression p0, int op, Expression p1) {
		super(p0, op, p1);
	}

	public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
		operand0 = visitor.optimize(operand0, contextItemType);
		operand1 = visitor.optimize(operand1, contextItemType);
		return this;
	}

	public Expression copy() {
		MappableGeneralComparison gc = new MappableGeneralComparison(operand0.copy(), operator, operand1.copy());
		gc.comparer = comparer;
		gc.singletonOperator = singletonOperator;
		return gc;
	}
}
