/*
 * Fallback node for any Saxon expression with no dedicated mapping; it keeps the base behaviour of
 * mapping each child in turn.
 */
package cn.dravifen.cise.xdbquery.expression;

import cn.dravifen.cise.xdbquery.XDBAdapterContext;

import java.util.ArrayList;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trans.XPathException;

/**
 * XAdapter 的默认表达式
 */
public class XDBGenericExpression extends XDBAbstractExpression {
	public ArrayList children;
	public XDBAbstractExpression parent;
	public Expression refExpr;

	/**
	 * 构造函数
	 * 
	 * @param adapterContext
	 *            XDBAdapter 主执行环境
	 * @param e
	 *            对应的 XQuary 表达式
	 */
	public XDBGenericExpression(XDBAdapterContext adapterContext, XDBAbstractExpression parent, Expression e) throws XPathException {
		// The base constructor adds this node to the parent's children.
		super(adapterContext, parent, e);
	}
}
