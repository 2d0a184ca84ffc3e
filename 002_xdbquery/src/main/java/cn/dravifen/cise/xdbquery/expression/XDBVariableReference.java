/*
 * Resolves a variable reference to the relational reference of the expression it is bound to. The
 * constructor looks up the node for a bound expression. processMapping copies that node's
 * reference through makeContext with no axis, marks this variable as the creator and registers the
 * copy in its collection. When no reference exists, it falls back to the incoming context.
 */
package cn.dravifen.cise.xdbquery.expression;

import cn.dravifen.cise.xdbquery.XDBAdapterContext;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.trans.XPathException;

public class XDBVariableReference extends XDBAbstractExpression {

	private XDBAbstractExpression binding;

	public XDBVariableReference(XDBAdapterContext adapterContext,
			XDBAbstractExpression parent, VariableReference variableRef) throws XPathException {
		super(adapterContext, parent, variableRef);

		Binding bind = variableRef.getBinding();
		if (bind instanceof Expression) {
			binding = adapter.getAcmeNode((Expression) bind);    // 取绑定表达式对应的节点, 在processMapping中被利用
		}
	}

	/**
	 * 沿用绑定表达式的集合引用, 并注册到集合中
	 */
	@Override
	public XDBObjectSetReference processMapping(XDBObjectSetReference context)
			throws XPathException {
		XDBObjectSetReference newContext = null;
		getLocalCollection();
		// binding stays null when the variable's binding is not an Expression.
		if (binding != null) {
			newContext = binding.getCollectionReference();
			if ( newContext != null){
				newContext = newContext.makeContext(adapter, null);
				newContext.creator = this;
			} else {
				newContext = context;
			}
		} else {
			newContext = context;
		}

		// Registration reads newContext.collection, so a reference passed through from the context
		// must carry a collection.
		if (newContext != null) {
			newContext.collection.registerReference(this, newContext);
		}
		return newContext;
	}

}
