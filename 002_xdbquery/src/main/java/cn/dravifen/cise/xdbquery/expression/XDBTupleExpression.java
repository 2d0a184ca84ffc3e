/*
 * Maps each member of a tuple against the same incoming context, so the members do not feed one
 * another. It returns only the last member's reference, or null when there are no members. The
 * needUnNest flag is kept for callers and changes only through its setter.
 */
package cn.dravifen.cise.xdbquery.expression;

import cn.dravifen.cise.xdbquery.XDBAdapterContext;

import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trans.XPathException;

public class XDBTupleExpression extends XDBAbstractExpression {
	private boolean needUnNest = false;

	public XDBTupleExpression(XDBAdapterContext adapterContext,
			XDBAbstractExpression parent, Expression refExpr) {
		super(adapterContext, parent, refExpr);
	}

	@Override
	public XDBObjectSetReference processMapping(
			XDBObjectSetReference context) throws XPathException {
		XDBObjectSetReference lastContext = null;

		Iterator it = children.iterator();
		while (it.hasNext()) {
			XDBAbstractExpression child = (XDBAbstractExpression) it.next();
			lastContext = child.processMapping(context);
		}
		return lastContext;
	}

	/**
	 * @return the needUnNest
	 */
	public boolean isNeedUnNest() {
		return needUnNest;
	}

	/**
	 * @param needUnNest the needUnNest to set
	 */
	public void setNeedUnNest(boolean needUnNest) {
		this.needUnNest = needUnNest;
	}

}
