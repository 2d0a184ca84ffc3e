/*
 * Maps a for clause. Its sequence, the first child, is mapped from the incoming context and kept
 * as collectionReference. Its action, the second child, is mapped next, so a where clause can push
 * conditions onto the local collection. When that collection then holds two or more conditions,
 * the top two are joined with AND. Helpers test reference identity and binding and find the last
 * sub-expression.
 */
package cn.dravifen.cise.xdbquery.expression;

import cn.dravifen.cise.xdbquery.XDBAdapterContext;
import cn.dravifen.cise.xdbquery.sql.WhereCondition;

import java.util.ArrayList;
import java.util.Iterator;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.trans.XPathException;

/**
 * For 表达式，亦即循环、迭代表达式
 */
public class XDBForExpression extends XDBAbstractExpression {

	/**
	 * Expressions matched by identity in expressionReferencesVars.
	 */
	private ArrayList varReferences = new ArrayList();

	private void findVarDefs(ForExpression forExpr) {
		forExpr.getLocalSlotNumber();
		forExpr.getVariableName();
	}

	/**
	 * 构造函数
	 * 
	 * @param adapterContext
	 *            XDBAdapter 主执行环境
	 * @param e
	 *            对应的 XQuary 表达式
	 */
	public XDBForExpression(XDBAdapterContext adapterContext, XDBAbstractExpression parent, ForExpression e)
			throws XPathException {
		super(adapterContext, parent, e);
		findVarDefs(e);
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

		XDBAbstractExpression path = getChild(0);
		// Kept so getCollectionReference gives the sequence's reference.
		collectionReference = path.processMapping(context);

		XDBObjectSetReference newContext = null;
		XDBCollection relCol = null;

		XDBAbstractExpression condition = getChild(1);
		// The action is mapped from a null context, not the caller's, and its result is not used.
		newContext = condition.processMapping(newContext);
		relCol = getLocalCollection();
		// Swaps the top two, so [A, B] becomes [B, A], before the AND merge; with fewer than two
		// conditions nothing is merged.
		if (relCol != null && relCol.getConditionStackSize() > 1) {
			WhereCondition where1 = relCol.popCondition();
			WhereCondition where2 = relCol.popCondition();
			relCol.pushCondition(where1);
			relCol.pushCondition(where2);
			relCol.mergeStackConditions(Token.AND);
		}
		// The caller's context is returned unchanged.
		return context;
	}

	public boolean expressionReferencesVars(Expression expr) {
		int refs = varReferences.size();
		for (int i = 0; i < refs; i++) {
			VariableReference varReference = (VariableReference) varReferences.get(i);
			// Identity comparison, not equals.
			if (expr == varReference) {
				return true;
			}
		}
		return false;
	}

	public boolean bindsThisVarDef(VariableReference varRef) {
		Binding binding = varRef.getBinding();
		// True only when the binding is this node's own ForExpression object.
		if (binding == refExpr) {
			return true;
		}
		return false;
	}

	public Expression findReturnExpr() {
		// Keeps the last sub-expression iterated; null when there are none.
		Iterator it = refExpr.iterateSubExpressions();
		Expression retExpr = null;
		while (it.hasNext()) {
			retExpr = (Expression) it.next();
		}
		return retExpr;
	}

}
