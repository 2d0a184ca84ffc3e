package cn.dravifen.cise.xdbquery.expression;

import cn.dravifen.cise.xdbquery.XDBAdapterContext;
import cn.dravifen.cise.xdbquery.util.SaxonExpression;

import java.util.Iterator;

import net.sf.saxon.expr.Assignation;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.instruct.Choose;
import net.sf.saxon.sort.SortKeyDefinition;
import net.sf.saxon.sort.TupleExpression;
import net.sf.saxon.sort.TupleSorter;
import net.sf.saxon.trans.XPathException;

public class XDBTupleSorter extends XDBAbstractExpression {
	private boolean needUnNest = false;

	public XDBTupleSorter(XDBAdapterContext adapterContext,
			XDBAbstractExpression parent, Expression refExpr) {
		super(adapterContext, parent, refExpr);
	}

	@Override
	public XDBObjectSetReference processMapping(XDBObjectSetReference context)
			throws XPathException {
		XDBObjectSetReference lastContext = null;

		// Children are mapped before the sort keys, even when no local collection is found below.
		Iterator it = children.iterator();
		while (it.hasNext()) {
			XDBAbstractExpression child = (XDBAbstractExpression) it.next();
			lastContext = child.processMapping(context);
		}

		// 获取当前表达式所在的集合
		XDBCollection localCollection = getLocalCollection();
		TupleSorter ts = (TupleSorter) refExpr;
		// Served Saxon sorts tuples: the for returns (value, key1, key2, ...) and a sort key
		// definition only reads its slot, so the key expressions are taken from that tuple (under
		// a where, in its choice).
		Expression tuple = ts.getBaseExpression();
		while (tuple instanceof Assignation || (tuple instanceof Choose && Choose.isSingleBranchChoice(tuple)))
			tuple = (tuple instanceof Choose) ? ((Choose) tuple).getActions()[0] : ((Assignation) tuple).getAction();
		// ORDER BY sorts the rows a for reads, so none is added when positions count there (a
		// positional filter on the rows, a position variable).
		Expression sorted = ((XDBAbstractExpression) children.get(0)).refExpr;
		if (localCollection == null && tuple instanceof TupleExpression && sorted instanceof ForExpression
				&& ((ForExpression) sorted).getPositionVariableName() == null
				&& readsCollectionRows(((ForExpression) sorted).getSequence(), adapter.config.getTypeHierarchy()))
			localCollection = ((XDBAbstractExpression) children.get(0)).getLocalCollection();
		// Without a local collection no ORDER BY fields are added and needUnNest stays false.
		if (localCollection == null)
			return null;
		needUnNest = true;
		

		SortKeyDefinition[] skds = SaxonExpression.getSortKeyDefinitions(ts);
		SortKeyDefinition skd = null;

		String order = null;
		Expression sortkey = null;
		for (int i = 0; i < skds.length; i++) {
			String orderbyClause = "";
			skd = skds[i];

			// 获取排序域的排序方式
			order = ((StringLiteral) skd.getOrder()).getStringValue();
			sortkey = (tuple instanceof TupleExpression) ? ((TupleExpression) tuple).getComponents()[i + 1] : skd.getSortKey();

			// Each sort key is built and mapped on its own with a null context, so it must resolve
			// to a column by itself.
			XDBAbstractExpression orderTree = adapter.buildNodeTree(null,
					sortkey);
			XDBObjectSetReference keyRef = orderTree.processMapping(null);
			if (keyRef == null) {
				throw new XPathException("排序字段转换错误!");
			}
			String columnName = keyRef.getColumnName();
			// Stops at the first key without a column of the sorted rows' collection (a key of an
			// inner for reads another one); fields already added stay. Keys (a ascending, b
			// descending) add "a ASC", then "b DESC".
			if (columnName == null || keyRef.collection != localCollection) break;

			orderbyClause += columnName;

			if (order.equalsIgnoreCase("ascending")) { // 不区分大小写的比较
				orderbyClause += " ASC";
			} else {
				orderbyClause += " DESC";
			}
			localCollection.addOrderByField(orderbyClause);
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
