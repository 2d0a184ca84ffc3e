package cn.dravifen.cise.xdbquery.expression;

import cn.dravifen.cise.xdbquery.XDBAdapterContext;
import cn.dravifen.cise.xdbquery.util.SaxonExpression;
import cn.dravifen.cise.xdbquery.util.Util;
import cn.dravifen.cise.xdbquery.visitor.NodeVisitor;

import java.util.ArrayList;
import java.util.Iterator;

import net.sf.saxon.expr.Assignation;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.expr.PositionVariable;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.functions.Collection;
import net.sf.saxon.functions.DistinctValues;
import net.sf.saxon.instruct.Block;
import net.sf.saxon.instruct.Choose;
import net.sf.saxon.instruct.FixedElement;
import net.sf.saxon.instruct.UserFunctionParameter;
import net.sf.saxon.sort.DocumentSorter;
import net.sf.saxon.sort.TupleSorter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.TypeHierarchy;

/**
 * 表达式的基类
 */
public abstract class XDBAbstractExpression {
	/**
	 * Each node mirrors one Saxon expression in refExpr, and children keep the order in which
	 * nodes were created.
	 */
	protected XDBAdapterContext adapter;
	public Expression refExpr;
	public ArrayList children;
	private XDBAbstractExpression parent;
	public boolean isClosed = false;
	public XDBObjectSetReference collectionReference;
	/**
	 * The depth is shared by all nodes. dump raises it before printing children and lowers it
	 * afterwards, so it returns to its old value after each subtree.
	 */
	private static int level = 0;

	/**
	 * 构造函数
	 * 
	 * @param adapterContext
	 *            XDBAdapter 主执行环境
	 * @param e
	 *            对应的 XQuary 表达式
	 */
	public XDBAbstractExpression(XDBAdapterContext adapterContext, XDBAbstractExpression parent, Expression e) {
		adapter = adapterContext;
		this.parent = parent;
		refExpr = e;
		children = new ArrayList();
		// A node adds itself to its parent while it is being constructed. A null parent makes this
		// node a root.
		if (parent != null)
			parent.addChild(this);
	}

	public void addChild(XDBAbstractExpression exp) {
		children.add(exp);
	}

	public XDBAbstractExpression getParent() {
		return this.parent;
	}

	/**
	 * 获取当前表达式的执行环境
	 * 
	 * @return XDBAdapterContext 当前执行环境
	 */
	public XDBAdapterContext getAdapterContext() {
		return adapter;
	}

	/**
	 * 设置当前表达式的执行环境
	 * 
	 * @param adapterContext
	 *            当前执行环境
	 * @return 设置后的执行环境
	 */
	public XDBAdapterContext setAdapterContext(XDBAdapterContext adapterContext) {
		this.adapter = adapterContext;
		return adapterContext;
	}

	public void dump(String ctx) {
		StringBuffer sb = new StringBuffer();
		// The indent is two spaces per level. For example, level 2 gives four spaces.
		for (int i = 0; i < level * 2; i++) {
			sb.append(' ');
		}

		Util.log(this, ctx + " " + level + new String(sb) + " " + this + "    SaxonExp:[" + refExpr + "]");
		level++;
		int n = children.size();
		for (int i = 0; i < n; i++) {
			XDBAbstractExpression child = (XDBAbstractExpression) children.get(i);
			child.dump(ctx);
		}
		level--;
	}

	public static XDBAbstractExpression createExpression(XDBAdapterContext adapterContext, XDBAbstractExpression parent, Expression xqueryExpr)
			throws XPathException {
		XDBAbstractExpression expr = null;

		// The first matching instanceof test wins. Any other expression becomes an
		// XDBGenericExpression, which only maps its children.
		if (xqueryExpr instanceof ForExpression)
			expr = new XDBForExpression(adapterContext, parent, (ForExpression) xqueryExpr);
		else if (xqueryExpr instanceof Collection)
			expr = new XDBCollection(adapterContext, parent, xqueryExpr);
		else if (xqueryExpr instanceof GeneralComparison)
			expr = new XDBGeneralComparison(adapterContext, parent, (GeneralComparison) xqueryExpr);
		else if (xqueryExpr instanceof AxisExpression)
			expr = new XDBAxisExpression(adapterContext, parent, (AxisExpression) xqueryExpr);
		else if (xqueryExpr instanceof FilterExpression)
			expr = new XDBFilterExpression(adapterContext, parent, (FilterExpression) xqueryExpr);
		else if (xqueryExpr instanceof BooleanExpression)
			expr = new XDBBooleanExpression(adapterContext, parent, (BooleanExpression) xqueryExpr);
		else if (xqueryExpr instanceof PathExpression)
			expr = new XDBPathExpression(adapterContext, parent, (PathExpression) xqueryExpr);
		else if (xqueryExpr instanceof SlashExpression)
			expr = new XDBPathExpression(adapterContext, parent, (SlashExpression) xqueryExpr);
		else if (xqueryExpr instanceof VariableReference)
			expr = new XDBVariableReference(adapterContext, parent, (VariableReference) xqueryExpr);
		else if (xqueryExpr instanceof LetExpression)
			expr = new XDBLetExpression(adapterContext, parent, (LetExpression) xqueryExpr);
		else if (xqueryExpr instanceof TupleSorter)
			expr = new XDBTupleSorter(adapterContext, parent, xqueryExpr);
		else {
			expr = new XDBGenericExpression(adapterContext, parent, xqueryExpr);
		}

		return expr;
	}

	/**
	 * 访问所有节点，并调用 visitor 处理
	 * 
	 * @param visitor
	 *            处理的接口
	 * @return 中断遍历 返回 false
	 * 
	 * @throws XPathException
	 *             遍历中的异常
	 */
	public boolean visitNodes(NodeVisitor visitor) throws XPathException {
		// A closed node is skipped together with its whole subtree, and it does not stop the
		// traversal.
		if (this.isClosed) {
			return true;
		}
		// When preVisit returns false, the children and postVisit are skipped.
		boolean cancel = !visitor.preVisit(this);
		if (cancel) {
			return false;
		}

		int n = children.size();
		// Children past the starting count are not visited. The loop also stops if the list
		// shrinks. A child's result is ignored, so one child cancelling does not stop its
		// siblings.
		for (int i = 0; i < n && i < children.size(); i++) {
			XDBAbstractExpression child = (XDBAbstractExpression) children.get(i);
			if (child != null) {
				child.visitNodes(visitor);
			}
		}

		cancel = !visitor.postVisit(this);
		return !cancel;
	}

	/**
	 * 遍历所有下级节点，计算 whereSql 子句
	 * 
	 * @param context
	 *            目前执行的 context 上下文
	 * @return 下游的 context 上下文
	 * @throws XPathException
	 */
	public XDBObjectSetReference processMappingAllChildren(XDBObjectSetReference context) throws XPathException {
		// Every child gets the same incoming context, and only the last child's result is
		// returned. A node with no children returns null.
		XDBAbstractExpression child;
		XDBObjectSetReference lastContext = null;
		XDBObjectSetReference lastRead = null;
		boolean severalReads = false;
		Iterator it = children.iterator();
		while (it.hasNext()) {
			child = (XDBAbstractExpression) it.next();
			lastContext = child.processMapping(context);
			if (lastContext != null) {
				severalReads |= lastRead != null && lastRead.collection == lastContext.collection;
				lastRead = lastContext;
			}
		}
		// Children that read the same collection, as in /(NAME, AGE), read more than one column, so
		// no single column stands for this node and every column is selected.
		if (severalReads) {
			lastContext = lastRead.makeContext(adapter, null);
			lastContext.columnName = null;
		}
		return lastContext;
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
		return processMappingAllChildren(context);
	}

	public XDBForExpression getForExpression() {
		XDBAbstractExpression exp = this;
		// The search starts with this node itself and returns null when no ancestor matches.
		while (exp != null) {
			if (exp instanceof XDBForExpression)
				return (XDBForExpression) exp;
			exp = exp.parent;
		}
		return null;
	}

	public XDBPathExpression getPathExpressionParent() {
		XDBAbstractExpression exp = this;
		while (exp != null) {
			if (exp instanceof XDBPathExpression) {
				return (XDBPathExpression) exp;
			}
			exp = exp.parent;
		}
		return null;
	}

	/**
	 * Follows variable bindings back to a collection() call and returns its XDBCollection. Returns
	 * null when the chain ends in anything else.
	 */
	public XDBCollection getLocalCollection() {
		Expression currentRef = null;

		XDBAbstractExpression currentNode = this;
		if (currentNode instanceof XDBVariableReference) {
			currentRef = currentNode.refExpr;
		} else if ((currentNode instanceof XDBForExpression) || (currentNode instanceof XDBLetExpression)) {
			Assignation forDef = (Assignation) currentNode.refExpr;
			Expression sequence = forDef.getSequence();
			Expression start = null;
			while (sequence instanceof DocumentSorter || sequence instanceof FilterExpression)
				sequence = SaxonExpression.getFirstChild(sequence);
			if (sequence instanceof SlashExpression) {
				start = ((SlashExpression) sequence).getStartExpression();
			} else if (sequence instanceof DistinctValues) {
				DistinctValues distinctValues = (DistinctValues) sequence;
				Expression[] arguments = distinctValues.getArguments();
				// Served Saxon reads the path inside an Atomizer (and a document sort); any other
				// argument maps to no collection.
				Expression arg = (arguments.length > 0) ? arguments[0] : null;
				while (arg instanceof Atomizer || arg instanceof DocumentSorter)
					arg = SaxonExpression.getFirstChild(arg);
				if (arg instanceof SlashExpression)
					start = ((SlashExpression) arg).getStartExpression();
			}
			if (start instanceof LocalVariableReference)
				currentRef = start;
			else if (start instanceof Collection)
				return (XDBCollection) adapter.getAcmeNode(start);
		} else {
			// A where clause keeps or drops whole rows of its for's sequence.
			XDBForExpression whereFor = getWhereFor();
			if (whereFor != null)
				return whereFor.getLocalCollection();
			// Any other kind of node starts from the first child of the nearest enclosing path or
			// filter expression.
			do {
				currentNode = currentNode.parent;
				if (currentNode == null)
					return null;
			} while (!(currentNode instanceof XDBPathExpression) && !(currentNode instanceof XDBFilterExpression));

			currentNode = currentNode.getChild(0);
			currentRef = currentNode.refExpr;
			// Served Saxon puts a predicate on the collection() path itself, under a document sort; rows
			// picked by position before it (as [1], [last()]) are not the rows an SQL WHERE leaves.
			while (currentRef instanceof FilterExpression || currentRef instanceof DocumentSorter || currentRef instanceof SlashExpression) {
				if ((currentRef instanceof FilterExpression && ((FilterExpression) currentRef).isPositional(adapter.config.getTypeHierarchy()))
						|| (currentRef instanceof SlashExpression && !(((SlashExpression) currentRef).getStepExpression() instanceof AxisExpression)))
					return null;
				currentRef = SaxonExpression.getFirstChild(currentRef);
			}
			if (currentRef instanceof Collection)
				return (XDBCollection) adapter.getAcmeNode(currentRef);
		}

		if (currentRef == null)
			return null;
		while (true) {
			if (currentRef instanceof LocalVariableReference) {
				Binding binding = ((LocalVariableReference) currentRef).getBinding();
				// Position variables and function parameters have no sequence to follow, so they
				// map to no collection.
				if (binding instanceof PositionVariable || binding instanceof UserFunctionParameter)
					return null;
				Assignation forDef = (Assignation) binding;
				Expression sequence = forDef.getSequence();

				if (sequence instanceof SlashExpression) {
					Expression start = ((SlashExpression) sequence).getStartExpression();
					if (start instanceof LocalVariableReference) {
						currentRef = start;
						continue;
					} else if (start instanceof Collection)
						return ((XDBCollection) adapter.getAcmeNode(start));
					return null;
				} else if (sequence instanceof Collection) {
					// Its rows are restricted only where the variable is read once, outside a loop.
					if (ExpressionTool.getReferenceCount(forDef.getAction(), forDef, false) != 1)
						return null;
					return ((XDBCollection) adapter.getAcmeNode(sequence));
				} else if (sequence instanceof FixedElement) {
					Expression exp = ((FixedElement) sequence).getContentExpression();
					if (exp instanceof LocalVariableReference) {
						currentRef = exp;
						continue;
					}
					// Content that is not a variable reference is cast to Block.
					Block content = (Block) exp;
					Expression[] children = content.getChildren();
					// Only the first child is examined. A collection returns, a variable continues
					// the outer loop, and anything else returns null.
					for (int i = 0; i < children.length; i++) {
						Expression child = children[i];
						if (child instanceof Collection) {
							return ((XDBCollection) adapter.getAcmeNode(child));
						} else if (child instanceof LocalVariableReference) {
							currentRef = child;
							break;
						} else
							return null;
					}
				} else
					return null;
			} else
				return null;
		}
	}

	/**
	 * The for whose where clause this node is, alone or as a part of and/or, or null. With mapping
	 * on, served Saxon leaves such a where a choice with no else that is the for's whole action
	 * (XBusOptimizer.isVariableReplaceableByDot); it must run over a collection's rows, with no
	 * position variable, as its rows are restricted in the SQL.
	 */
	public XDBForExpression getWhereFor() {
		XDBAbstractExpression cond = this;
		while (cond.parent instanceof XDBBooleanExpression)
			cond = cond.parent;
		XDBAbstractExpression choice = cond.parent;
		if (choice == null || !(choice.refExpr instanceof Choose) || !Choose.isSingleBranchChoice(choice.refExpr)
				|| ((Choose) choice.refExpr).getConditions()[0] != cond.refExpr
				|| !(choice.parent instanceof XDBForExpression) || choice.parent.getChild(1) != choice)
			return null;
		ForExpression forExpr = (ForExpression) choice.parent.refExpr;
		if (forExpr.getPositionVariableName() != null
				|| !readsCollectionRows(forExpr.getSequence(), adapter.config.getTypeHierarchy()))
			return null;
		return (XDBForExpression) choice.parent;
	}

	/**
	 * True when seq gives what a collection() call's rows give, one by one: axis steps from the call,
	 * document sorts and predicates that do not count positions (the call alone gives its documents).
	 */
	public static boolean readsCollectionRows(Expression seq, TypeHierarchy th) {
		boolean steps = false;
		while (true) {
			if (seq instanceof FilterExpression && ((FilterExpression) seq).isPositional(th))
				return false;
			if (seq instanceof DocumentSorter || seq instanceof FilterExpression) {
				seq = SaxonExpression.getFirstChild(seq);
			} else if (seq instanceof SlashExpression) {
				Expression step = ((SlashExpression) seq).getStepExpression();
				while (step instanceof FilterExpression && !((FilterExpression) step).isPositional(th))
					step = ((FilterExpression) step).getBaseExpression();
				if (!(step instanceof AxisExpression))
					return false;
				seq = ((SlashExpression) seq).getStartExpression();
				steps = true;
			} else {
				return steps && seq instanceof Collection;
			}
		}
	}

	/**
	 * An index past the end gives null instead of an exception.
	 */
	protected XDBAbstractExpression getChild(int i) {
		int numChild = children.size();
		if (i >= numChild)
			return null;
		return (XDBAbstractExpression) children.get(i);
	}

	/**
	 * 判断当前的节点是否可以做 sql 转换
	 * 
	 * @param expr
	 *            需要判断的节点
	 * @return 是否可以做 sql 转换
	 */
	public boolean canMap(Expression expr) {
		// True only when the expression's acme node is set and its local collection accepts an SQL
		// where clause.
		XDBAbstractExpression relExpr = adapter.getAcmeNode(expr);
		if (relExpr != null) {
			XDBCollection col = relExpr.getLocalCollection();
			if (col == null)
				return false;
			if (col.canMapSQLWhere())
				return true;
		}
		return false;
	}

	public XDBObjectSetReference getCollectionReference() {
		return collectionReference;
	}
}
