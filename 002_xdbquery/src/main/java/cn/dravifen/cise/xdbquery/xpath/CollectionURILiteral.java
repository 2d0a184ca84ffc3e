package cn.dravifen.cise.xdbquery.xpath;

import cn.dravifen.cise.xdbquery.SaxonConfiguration;
import cn.dravifen.cise.xdbquery.XDBAdapterContext;
import cn.dravifen.cise.xdbquery.expression.XDBCollection;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Collection;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Stands in for the URI literal of a collection() call. Saxon's collection() evaluates its URI and
 * then at once asks the configuration for a collection URI resolver, so evaluating the URI names
 * the XDBCollection built for this very call as the next resolver on this thread.
 */
public class CollectionURILiteral extends StringLiteral {
	private static final long serialVersionUID = 1L;
	private Collection collectionCall;
	private transient XDBAdapterContext adapter;

	/**
	 * Puts a CollectionURILiteral in place of the call's URI argument when that is a string literal.
	 */
	public static void attach(Collection collectionCall, XDBAdapterContext adapter) {
		Expression[] args = collectionCall.getArguments();
		if (args.length > 0 && args[0] instanceof StringLiteral)
			collectionCall.replaceSubExpression(args[0], new CollectionURILiteral((StringLiteral)args[0], collectionCall, adapter));
	}

	private CollectionURILiteral(StringLiteral uri, Collection collectionCall, XDBAdapterContext adapter) {
		super(uri.getStringValue());
		this.collectionCall = collectionCall;
		this.adapter = adapter;
		setContainer(uri.getContainer());
		setLocationId(uri.getLocationId());
	}

	public Item evaluateItem(XPathContext context) throws XPathException {
		SaxonConfiguration.setNextCollection((XDBCollection)adapter.getAcmeNode(collectionCall));
		return super.evaluateItem(context);
	}

	/**
	 * Not NON_CREATIVE: each evaluation reads the table again into new nodes, so served Saxon moves
	 * no collection() call out of a loop or into a global variable (see
	 * SaxonConfiguration.newQueryParser).
	 */
	public int computeSpecialProperties() {
		return super.computeSpecialProperties() & ~StaticProperty.NON_CREATIVE;
	}

	public Expression copy() {
		return new CollectionURILiteral(this, collectionCall, adapter);
	}
}
