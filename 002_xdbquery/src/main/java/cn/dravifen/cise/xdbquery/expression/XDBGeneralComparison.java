package cn.dravifen.cise.xdbquery.expression;

import cn.dravifen.cise.xdbquery.XDBAdapterContext;
import cn.dravifen.cise.xdbquery.parameter.Parameter;
import cn.dravifen.cise.xdbquery.sql.WhereCondition;
import cn.dravifen.cise.xdbquery.util.Util;

import java.sql.SQLException;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.RangeExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.Token;
import net.sf.saxon.instruct.Choose;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;

/**
 * 逻辑运算表达式 比如 =，!=等
 */
public class XDBGeneralComparison extends XDBAbstractExpression {

	private int operator;
	private String operatorStr;

	/**
	 * 构造函数
	 * 
	 * @param adapterContext
	 *            XDBAdapter 主执行环境
	 * @param e
	 *            对应的 XQuary 表达式
	 */
	public XDBGeneralComparison(XDBAdapterContext adapterContext, XDBAbstractExpression parent,
			GeneralComparison genComp) throws XPathException {
		super(adapterContext, parent, genComp);
		operator = genComp.getOperator();
		// Operators other than these six leave operatorStr null, and then no SQL condition is
		// built.
		switch (operator) {
		case Token.EQUALS:
			operatorStr = "=";
			break;
		case Token.GT:
			operatorStr = ">";
			break;
		case Token.GE:
			operatorStr = ">=";
			break;
		case Token.LT:
			operatorStr = "<";
			break;
		case Token.LE:
			operatorStr = "<=";
			break;
		case Token.NE:
			operatorStr = "<>";
			break;
		default:
		}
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
		String whereCondition = null;
		XDBObjectSetReference originalContext = context;

		XDBCollection localCollection = getLocalCollection();
		if (localCollection == null)
			return null;

		XDBAbstractExpression leftExp = getChild(0);
		// Served Saxon wraps the left operand in an Atomizer; the mapping reads the step inside it.
		if (leftExp.refExpr instanceof Atomizer)
			leftExp = leftExp.getChild(0);
		Expression exprParent;
		// position() is recognised by its text form.
		if (leftExp.refExpr.toString().equals("position()")) {
			exprParent = getParent().refExpr;
			// Parents whose text begins with this form are not mapped here.
			if (!exprParent.toString().startsWith("(.[(position()")) {
				XDBAbstractExpression rightExpr = getChild(1);
				rightExpr.processMapping(context);
				if (exprParent instanceof FilterExpression) {
					whereCondition = leftExp.refExpr.toString();
					whereCondition += rightExpr.refExpr.toString();
					rightExpr.refExpr.replaceSubExpression(((RangeExpression) rightExpr.refExpr).getOperands()[0], new Literal(new Int64Value(1)));
					// Only a condition built inside a filter is pushed, on the local collection.
					localCollection.pushCondition(new WhereCondition(whereCondition));
				}
			}
		} else {
			// The left side supplies the column context. It is registered with the collection only
			// when directly inside a filter.
			context = leftExp.processMapping(context);
			if (context != null)
				if (getParent() instanceof XDBFilterExpression) {
					context.collection.registerReference(this, context);
				}

			// The right side is read on the same row as the left, as in [40 < AGE] or [AGE > ID].
			XDBAbstractExpression rightExp = getChild(1);
			rightExp.processMapping(originalContext);

			boolean leftSideMappable = (leftExp instanceof XDBPathExpression)
					|| (leftExp instanceof XDBAxisExpression) || (leftExp instanceof XDBVariableReference);

			if (leftSideMappable) {
				boolean isRestrictiveCondition = false;
				exprParent = getParent().refExpr;

				// Only these parent kinds let the comparison restrict rows, so only they get an
				// SQL condition; a choice only as a for's where clause.
				if (exprParent instanceof Choose) {
					isRestrictiveCondition = getWhereFor() != null;
				} else if (exprParent instanceof BooleanExpression) {
					isRestrictiveCondition = true;
				} else if (exprParent instanceof SlashExpression) {
					isRestrictiveCondition = true;
				} else if (exprParent instanceof FilterExpression) {
					isRestrictiveCondition = true;
				}

				// When no context was passed in, the collection's own reference is used.
				XDBObjectSetReference collectionReference = (originalContext != null) ? originalContext
						: localCollection.getCollectionReference();

				// The right side becomes one SQL parameter, bound before any row is read: it must have
				// a single value and must not read the row (as ID * 10 does).
				if ((context != null) && (this.operatorStr != null)
						&& !Cardinality.allowsMany(rightExp.refExpr.getCardinality())
						&& (rightExp.refExpr.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) == 0
						&& (context.collection == getLocalCollection())
						&& ((collectionReference.getType() & XDBObjectSetReference.TABLE_LEVEL) == 0)
						&& (isRestrictiveCondition)) {
					String columnName = context.getColumnName();
					if (columnName != null) {
						String productName = null;
						String rightText = rightExp.refExpr.toString();
						try {
							// The product name is queried on every comparison. On SQLException it
							// stays null, and the parameter path is used.
							productName = localCollection.getJdbcConnection().getMetaData().getDatabaseProductName();
						} catch (SQLException e) {
							e.printStackTrace();
						}
						// Oracle treats an empty string as NULL, so comparing with "" becomes IS
						// NULL for = and IS NOT NULL for any other operator.
						if (("Oracle".equalsIgnoreCase(productName))
								&& ((rightText.equals("\"\"")) || (rightText.equals("string(\"\")")))) {
							if (operatorStr.equals("=")) {
								operatorStr = "is null";
							} else {
								operatorStr = "is not null";
							}
							whereCondition = "(";
							whereCondition = whereCondition + columnName + " " + operatorStr;
							whereCondition = whereCondition + ")";
							context.collection.pushCondition(new WhereCondition(whereCondition));
						} else {
							// Otherwise the right side becomes a bound parameter, written as
							// "@param" plus its padded number.
							Parameter param = localCollection.makeParameter(context.getColumnName(), rightExp.refExpr);
							if (param != null) {
								whereCondition = "(";
								whereCondition = whereCondition + columnName + " " + operatorStr + " ";
								// The Parameter returned by addParamter supplies the number that
								// is used in the condition.
								param = getLocalCollection().addParamter(param);
								whereCondition = whereCondition + "@param" + Util.padNum(param.paramNumber);
								whereCondition = whereCondition + ")";
								context.collection.pushCondition(new WhereCondition(whereCondition));
							}
						}
					}
				}
			}
		}
		// When no condition was built, this comparison is marked unmapped.
		if (whereCondition == null) {
			adapter.setAcmeNode(this.refExpr, null);
		}
		// The caller's context is returned, not the left side's context.
		return originalContext;
	}

}
