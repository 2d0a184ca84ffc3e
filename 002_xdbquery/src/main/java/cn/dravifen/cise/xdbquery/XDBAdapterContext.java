package cn.dravifen.cise.xdbquery;

import cn.dravifen.cise.xdbquery.expression.XDBAbstractExpression;
import cn.dravifen.cise.xdbquery.expression.XDBCollection;
import cn.dravifen.cise.xdbquery.expression.XDBGenericExpression;
import cn.dravifen.cise.xdbquery.util.SaxonExpression;
import cn.dravifen.cise.xdbquery.visitor.NodeVisitor;
import cn.dravifen.cise.xdbquery.xpath.CollectionURILiteral;
import cn.dravifen.cise.xdbquery.xqj.XBusDataSource;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.functions.Collection;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.SortKeyDefinition;
import net.sf.saxon.sort.TupleSorter;
import net.sf.saxon.trans.XPathException;

public class XDBAdapterContext
{
	public NamePool namePool;
	public XDBAbstractExpression root;
	private Stack dynamicContextStack;
    
	public XBusDataSource datasource;  //the XBus data source instance
    public Configuration config;  //the saxon configuration

	public boolean mappingEnabled;  //is expression mapping enabled. This is from the datasource itself
	public boolean staticCheckEmptySequence;  //is static checking of empty sequence enabled. This is from the datasource itself

	// Served Saxon expressions carry no link to their XDB node, so the links are kept here, keyed by
	// expression identity. close() drops them.
	private Map acmeNodes = new IdentityHashMap();

	public XDBAbstractExpression getAcmeNode(Expression expr) {
		return (XDBAbstractExpression)acmeNodes.get(expr);
	}

	public void setAcmeNode(Expression expr, XDBAbstractExpression node) {
		if (node == null)
			acmeNodes.remove(expr);
		else
			acmeNodes.put(expr, node);
	}
    
    public void setDatasource(XBusDataSource ds) {
    	this.datasource = ds;
    	// mappingEnabled is the inverse of the data source's mapping-disabled flag. ds must not be
    	// null.
    	this.mappingEnabled = !ds.getMappingDisabled();
    	this.staticCheckEmptySequence = ds.getStaticCheckEmptySequence();
    }
	   
    // Custom serialization: no state is written
    private void writeObject(ObjectOutputStream oos) throws IOException {
		System.out.println("");
    }
    
	public XDBAdapterContext() {
		try {
			root = new XDBGenericExpression(this, null, null);
		} catch (XPathException e) {
			e.printStackTrace();
		}
	}

	public void log(Object obj, String message) {
	}

	//Do a recursive visitor of all the tree node (Expression derived class)
	//to create and assign the corresponding newly-created XDBAbstractExpression derived class
	public XDBAbstractExpression buildNodeTree(XDBAbstractExpression parent, Expression expr) throws XPathException {
		//Do visit to create a customized XDBAbstractExpression
		//for the Saxon Expression
		XDBAbstractExpression relExpr = XDBAbstractExpression.createExpression(this, parent, expr);
		// With mapping on, every Saxon node is linked to its XDB node. With mapping off, only
		// collection() calls are linked, which is all setDynamicContext reads.
		if (mappingEnabled) {
			if(expr instanceof Expression)
		    	setAcmeNode(expr, relExpr);
		}else {
			if (expr instanceof Collection)
				setAcmeNode(expr, relExpr);	
		}
		// The URI argument tells SaxonConfiguration, when evaluated, which XDBCollection answers this call
		// (set anew: one given at parsing may name the call it was copied from).
		if (expr instanceof Collection)
			CollectionURILiteral.attach((Collection)expr, this);

		//visit recursively on all the child experession trees
		Iterator it = expr.iterateSubExpressions();
		for (;it.hasNext();) {
			Expression exprChild = (Expression)it.next();
			buildNodeTree(relExpr, exprChild);
		}
		
		// for TupleSorter
		if (expr instanceof TupleSorter) {
			SortKeyDefinition[] skds = SaxonExpression.getSortKeyDefinitions((TupleSorter)expr);
			int i;
			for(i=0; i<skds.length; i++) {
				buildNodeTree(relExpr, skds[i].getSortKey());
			}
			return relExpr;
		}
		
		return relExpr;
	}

	//Bind to the Saxon configuration and create the dynamic context stack
	public void initialize(Configuration config) {
		namePool = config.getNamePool();
		this.config = config;
		// initialize must run before any use of config, namePool or the context stack. All three
		// are set only here.
		dynamicContextStack = new Stack();
	}

	private XDBAbstractExpression processExpression(Expression expr) throws XPathException {
		// Trees for the main query and for each function all hang under the same root, so close()
		// reaches every collection in any of them.
		XDBAbstractExpression root = buildNodeTree(this.root, expr);
		
		if (mappingEnabled) {
			root.processMapping(null);
		}
		
		return root;
	}
	
	public void processMain(Expression main) throws XPathException {
		//build the tree
		processExpression(main);
	}
	
	public void processFunction(String name, Expression functionBody) throws XPathException {
		//build the tree
		processExpression(functionBody);
	}
	
	private boolean expressionIsMapped(XDBAbstractExpression root, Expression e) {
		if (root.refExpr == e) {
			return true;
		}
		int childs = root.children.size();
		int i;
		for(i=0; i<childs; i++){
			XDBAbstractExpression child = (XDBAbstractExpression)root.children.get(i);
			if (expressionIsMapped(child, e))
				return true;
		}
		
		return false;
	}
	
	public void close() {
		try {
			// Walks the whole tree from root and closes each XDBCollection found.
			root.visitNodes(new CloseNodeVisitor());
		}catch (XPathException xp) {
			xp.printStackTrace();
		}
		acmeNodes.clear();
	}
	
	public class CloseNodeVisitor extends NodeVisitor {

	    public boolean preVisit(Object obj) throws XPathException {
	    	if (obj instanceof XDBCollection) {
		    	XDBCollection col = (XDBCollection)obj;
		    	col.close();
	    	}
	        return true;
	    }

	    public boolean postVisit(Object obj) throws XPathException {
	        return true;
	    }

	}
	
	public void setDynamicContext(Expression expr, XPathContextMajor context) throws XPathException {
		class _NodeVisitor extends NodeVisitor {
	    	private XPathContextMajor _context;
	    	public _NodeVisitor(XPathContextMajor context) {
	    		_context = context;
	    	}

		    public boolean preVisit(Object obj) throws XPathException {
		    	// Only collection() calls are touched. Their linked node is null when
		    	// buildNodeTree has not attached one.
		    	if (obj instanceof Collection) {
		    		XDBCollection relCol = (XDBCollection)getAcmeNode((Expression)obj);
		    		if (relCol != null)
		    			relCol.setDynamicContext(_context);
		    	}
		        return true;
		    }

		}
		SaxonExpression.visitNodes(expr, new _NodeVisitor(context));		
	
	}

	public void setErrorLocator(ExpressionLocation loc) {
		errorLineNum = loc.getLineNumber();
		errorColNum = loc.getColumnNumber();
		loc.getSystemId();
	}
	
	private int errorLineNum, errorColNum;
	public String getLocationInfo() {
		// For example, "Line:12 Column:5". Both values are 0 until setErrorLocator is called.
		return "Line:" + errorLineNum + " Column:" + errorColNum;
	}
}
