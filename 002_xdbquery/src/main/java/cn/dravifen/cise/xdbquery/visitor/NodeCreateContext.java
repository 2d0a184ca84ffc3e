/*
 * Holds two mutable public references to expression nodes, with no behaviour of its own.
 */
package cn.dravifen.cise.xdbquery.visitor;

import cn.dravifen.cise.xdbquery.expression.XDBAbstractExpression;

public class NodeCreateContext
{
	public XDBAbstractExpression rootRelationalAbstractExpression;
	public XDBAbstractExpression currentParent;
}
