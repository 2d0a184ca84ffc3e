package cn.dravifen.cise.xdbquery.expression;

import cn.dravifen.cise.xdbquery.XDBAdapterContext;

import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.trans.XPathException;

/**
 * Let 表达式
 */
public class XDBLetExpression extends XDBAbstractExpression {
	/**
	 * 构造函数
	 * 
	 * @param adapterContext
	 *            XDBAdapter 主执行环境
	 * @param e
	 *            对应的 XQuary 表达式
	 */
	public XDBLetExpression(XDBAdapterContext adapterContext, XDBAbstractExpression parent, LetExpression e) throws XPathException {
		super(adapterContext, parent, e);
	}

	/**
	 * 遍历当前节点，计算 whereSql 子句
	 * 
	 * @param context
	 *            目前执行的 context 上下文
	 * @return 当前的 context 上下文
	 * 
	 * @throws XPathException
	 */
	public XDBObjectSetReference processMapping(XDBObjectSetReference context) throws XPathException {
		XDBAbstractExpression leftExpr = (XDBAbstractExpression)children.get(0);
		// Child 0 is the bound value, and its context is kept as this node's collection reference.
		collectionReference = leftExpr.processMapping(context);

		XDBAbstractExpression rightExpr = (XDBAbstractExpression)children.get(1); 
		// The body is mapped with the same incoming context, not the bound value's context. The
		// incoming context is returned unchanged.
		rightExpr.processMapping(context);
		
		return context;
	}
}
