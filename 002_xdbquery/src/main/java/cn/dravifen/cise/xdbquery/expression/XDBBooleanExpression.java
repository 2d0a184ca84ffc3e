/*
 * Maps an and/or node onto SQL conditions of the collection its rows come from. Both operands are
 * mapped first, and each may push one condition onto that collection's stack. The number of
 * conditions added then decides the result: two are merged with this node's operator, one is
 * withdrawn under or, and none leaves the node unmapped. Clearing an entry with setAcmeNode(...,
 * null) makes canMap return false for that expression.
 */
package cn.dravifen.cise.xdbquery.expression;

import cn.dravifen.cise.xdbquery.XDBAdapterContext;

import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.Token;
import net.sf.saxon.instruct.Choose;
import net.sf.saxon.trans.XPathException;

/**
 * 布尔型表达式
 */
public class XDBBooleanExpression extends XDBAbstractExpression {
	/**
	 * Saxon token of the operator, handed to mergeStackConditions.
	 */
	private int operationType;

	/**
	 * 构造函数
	 * 
	 * @param adapterContext
	 *            XDBAdapter 主执行环境
	 * @param e
	 *            对应的 XQuary 表达式
	 */
	public XDBBooleanExpression(XDBAdapterContext adapterContext, XDBAbstractExpression parent, BooleanExpression e)
			throws XPathException {
		super(adapterContext, parent, e);
		operationType = e.getOperator();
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
			return null;
		// Sizes before the operands run; the differences afterwards say what this node added and
		// how many parameters to pop on withdrawal.
		int orgCondtionStackSize = relCol.getConditionStackSize();
		int orgParamStackSize = relCol.getParameterStackSize();

		XDBAbstractExpression leftExpr = getChild(0);
		// The left result is dropped, so the context returned is the one after the right operand.
		leftExpr.processMapping(context);
		XDBAbstractExpression rightExpr = getChild(1);
		context = rightExpr.processMapping(context);

		int addedConditions = relCol.getConditionStackSize() - orgCondtionStackSize;
		// Example: [AGE > 40 and CITY = 'X'] pushes two conditions, merged into one.
		if (addedConditions == 2) {
			relCol.mergeStackConditions(operationType);
			if (operationType == Token.OR) {
				adapter.setAcmeNode(leftExpr.refExpr, null);
				adapter.setAcmeNode(rightExpr.refExpr, null);
			}
		} else if (addedConditions > 0) {
			// Only one operand mapped: for an or, SQL holding just that side would drop rows the
			// other side keeps, so its condition and parameters are popped.
			if (operationType == Token.OR) {
				adapter.setAcmeNode(refExpr, null);
				relCol.popCondition();
				relCol.popParameters(relCol.getParameterStackSize() - orgParamStackSize);
				adapter.setAcmeNode(leftExpr.refExpr, null);
				adapter.setAcmeNode(rightExpr.refExpr, null);
			}
		} else {
			// Neither operand added a condition, so this node is left to Saxon.
			adapter.setAcmeNode(this.refExpr, null);
		}
		// A choice keeps or drops rows only as a for's where clause (as in XDBGeneralComparison).
		if (getParent().refExpr instanceof Choose && getWhereFor() == null
				&& relCol.getConditionStackSize() > orgCondtionStackSize) {
			adapter.setAcmeNode(refExpr, null);
			relCol.popCondition();
			relCol.popParameters(relCol.getParameterStackSize() - orgParamStackSize);
		}
		return context;
	}

}
