/*
 * Maps a two-step path onto relational references. The first child is mapped from the incoming
 * context and the second from the first child's result. The final reference is registered in its
 * collection and kept as this expression's collection reference. The two constructors accept
 * Saxon's PathExpression or SlashExpression form.
 */
package cn.dravifen.cise.xdbquery.expression;

import cn.dravifen.cise.xdbquery.XDBAdapterContext;

import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.trans.XPathException;

public class XDBPathExpression extends XDBAbstractExpression {
    public XDBCollection collection;

    public XDBPathExpression(XDBAdapterContext adapterContext,
            XDBAbstractExpression parent, PathExpression pathExpr) throws XPathException {
    	
        super(adapterContext, parent, pathExpr);
    }

    public XDBPathExpression(XDBAdapterContext adapterContext,
            XDBAbstractExpression parent, SlashExpression slashExpr) throws XPathException {
    	
        super(adapterContext, parent, slashExpr);
    }

    @Override
    public XDBObjectSetReference processMapping(XDBObjectSetReference context)
            throws XPathException {
        XDBAbstractExpression leftExpr, rightExpr;

        XDBObjectSetReference newContext = null;

        // Any non-empty child list must hold at least two entries, because both index 0 and index
        // 1 are read.
        if (children.size() > 0) {
            //先对第一个步骤进行分析
            leftExpr = (XDBAbstractExpression) children.get(0);
            context = leftExpr.processMapping(context);

            //后对第二个步骤进行分析,直接返回 余下步骤的type
            rightExpr = (XDBAbstractExpression) children.get(1);
            newContext = rightExpr.processMapping(context);
        }

        // References created directly by a collection are not registered here.
        if (newContext != null && !(newContext.creator instanceof XDBCollection)) {
            newContext.collection.registerReference(this, newContext);
        }

        // Set even when null, so an empty path clears any earlier reference.
        collectionReference = newContext;
        return newContext;
    }
}
