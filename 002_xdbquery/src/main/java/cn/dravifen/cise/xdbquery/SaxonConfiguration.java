package cn.dravifen.cise.xdbquery;

import cn.dravifen.cise.xdbquery.expression.XDBCollection;
import cn.dravifen.cise.xdbquery.xpath.CollectionURILiteral;

import net.sf.saxon.CollectionURIResolver;
import net.sf.saxon.Configuration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.PathMap;
import net.sf.saxon.functions.Collection;
import net.sf.saxon.query.QueryParser;
import net.sf.saxon.trans.XPathException;

/**
 * Multithreading is switched on because XBusOptimizer.optimizeCopy only tries a streaming copy
 * when config.isMultiThreading() is true.
 */
public final class SaxonConfiguration extends Configuration {
	private transient XDBAdapterContext adapterContext;

	public SaxonConfiguration() {
		super();
		setMultiThreading(true);
	}

	public XDBAdapterContext getAdapterContext() {
		return this.adapterContext;
	}

	/**
	 * Returns its argument, so the call can be used inline.
	 */
	public XDBAdapterContext setAdapterContext(XDBAdapterContext xdbac) {
		adapterContext = xdbac;
		return xdbac;
	}

	public String getProductTitle() {
		return "XBus DBQuery 1.0";
	}

	/**
	 * Returns true for every language code.
	 */
	public final boolean isSchemaAware(int language) {
		return true;
	}

	public ProxyReceiver makeDocumentProjector(PathMap.PathMapRoot map) {
		return new XMLProjector(map);
	}

	/**
	 * With mapping on, a collection() call gets its CollectionURILiteral as soon as it is parsed, so
	 * optimization already knows that each call reads the table anew: served Saxon then leaves the
	 * call where the query has it (in a loop it runs on every pass, its SQL parameters bound in that
	 * pass) instead of evaluating it once outside.
	 */
	public QueryParser newQueryParser(boolean updating) {
		if (updating || adapterContext == null || !adapterContext.mappingEnabled)
			return super.newQueryParser(updating);
		return new QueryParser() {
			protected Expression parseFunctionCall() throws XPathException {
				Expression call = super.parseFunctionCall();
				if (call instanceof Collection)
					CollectionURILiteral.attach((Collection)call, adapterContext);
				return call;
			}
		};
	}

	private static final ThreadLocal nextCollection = new ThreadLocal();

	/**
	 * Names the XDBCollection that answers the next collection() call on this thread (see
	 * CollectionURILiteral).
	 */
	public static void setNextCollection(XDBCollection col) {
		nextCollection.set(col);
	}

	/**
	 * A collection() call is answered by the XDBCollection the adapter built for it. Without one, a
	 * new XDBCollection is built, using the adapter context current at that moment. If construction
	 * throws, the trace is printed and null is returned.
	 */
	public CollectionURIResolver getCollectionURIResolver() {
		XDBCollection col = (XDBCollection)nextCollection.get();
		if (col != null) {
			nextCollection.set(null);
			return col;
		}
		try {
			return new XDBCollection(adapterContext, null, null);
		} catch (XPathException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Created once per configuration on first use, then reused.
	 */
	public Optimizer getOptimizer() {
		if (optimizer == null)
			optimizer = new XBusOptimizer(this);
		return optimizer;
	}
}
