package cn.dravifen.cise.xdbquery.expression;

import cn.dravifen.cise.xdbquery.XDBAdapterContext;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.trans.XPathException;

/**
 * 坐标轴表达式，亦即路径表达式中，各级路径（片段）
 */
public class XDBAxisExpression extends XDBAbstractExpression {
	/**
	 * 构造函数
	 * 
	 * @param adapterContext
	 *            XDBAdapter 主执行环境
	 * @param e
	 *            对应的 XQuary 表达式
	 */
	public XDBAxisExpression(XDBAdapterContext adapterContext, XDBAbstractExpression parent, AxisExpression e)
			throws XPathException {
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
		// A null context means nothing upstream is mapped, so it is passed through unchanged.
		if (context == null)
			return context;
		AxisExpression axisExpr = (AxisExpression) refExpr;
		// Each axis step derives a narrower context from the incoming one, and the next step of
		// the path receives that context.
		return context.makeContext(adapter, axisExpr);
	}

}
