package cn.dravifen.cise.xdbquery.expression;

import cn.dravifen.cise.xdbquery.XDBAdapterContext;

import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.Token;
import net.sf.saxon.trans.XPathException;

/**
 * [] 过滤逻辑下的表达式
 */
public class XDBFilterExpression extends XDBAbstractExpression {
	/**
	 * 构造函数
	 * 
	 * @param adapterContext
	 *            XDBAdapter 主执行环境
	 * @param e
	 *            对应的 XQuary 表达式
	 */
	public XDBFilterExpression(XDBAdapterContext adapterContext, XDBAbstractExpression parent, FilterExpression e)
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
		XDBCollection relCol = getLocalCollection();
		if (relCol == null)
			relCol = ((XDBAbstractExpression) children.get(0)).getLocalCollection();
		// Unlike the comparison and boolean nodes, this returns the context unchanged instead of
		// null.
		if (relCol == null)
			return context;
		int orgStackSize = relCol.getConditionStackSize();

		// A filter node is expected to have exactly two children: the base expression and the
		// predicate.
		XDBAbstractExpression leftExpr = (XDBAbstractExpression) children.get(0);
		context = leftExpr.processMapping(context);
		XDBAbstractExpression rightExpr = (XDBAbstractExpression) children.get(1);
		rightExpr.processMapping(context);
		// Served Saxon still evaluates the predicate on each row it gets and may read any column
		// there (as [../AGE > 40] does), so every column is selected.
		relCol.registerReference(rightExpr, null);

		int addedConditions = relCol.getConditionStackSize() - orgStackSize;
		// When both sides produced a condition, they are joined with AND.
		if (addedConditions == 2) {
			relCol.mergeStackConditions(Token.AND);
		}
		// The base's context becomes this node's collection reference: a predicate such as
		// [string-length(CITY) = 4] ends at a column, not at the rows it keeps.
		this.collectionReference = context;
		return context;
	}
}
