/*
 * Wraps a Saxon XQJ connection built on its own SaxonConfiguration and routes query compilation
 * through the adapter context. Every prepareExpression overload ends in the string-and-context
 * one. That overload compiles with Saxon, hands the main body, each declared function body and
 * each compiled global variable's select expression to the adapter, and only then wraps the result
 * in Saxon's prepared expression. Compile errors become XQExceptions carrying Saxon's error code
 * and, when a locator exists, the adapter's location text. Item, type, sequence, transaction,
 * expression, metadata and static-context calls go straight to the Saxon connection.
 */
package cn.dravifen.cise.xdbquery.xqj;

import cn.dravifen.cise.xdbquery.SaxonConfiguration;
import cn.dravifen.cise.xdbquery.XDBAdapterContext;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQMetaData;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQSequenceType;
import javax.xml.xquery.XQStaticContext;

import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.instruct.GlobalVariable;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryReader;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.xqj.SaxonXQConnection;
import net.sf.saxon.xqj.SaxonXQDataSource;
import net.sf.saxon.xqj.SaxonXQPreparedExpression;
import net.sf.saxon.xqj.SaxonXQStaticContext;

import org.w3c.dom.Node;
import org.xml.sax.XMLReader;

/**
  * <p>An XQConnection of an XBusDataSource. Each connection has its own SaxonConfiguration and
  * XDBAdapterContext; every query it prepares is compiled on that configuration and then handed to
  * the adapter, which builds an XDBCollection for each collection() call. The prepared expressions,
  * result sequences and the item and type factory are Saxon's own XQJ.</p>
  */
public class XBusXQConnection extends Closable implements XQConnection
{
	private XBusDataSource datasource;
	/**
	 * One configuration is shared by the adapter, every StaticQueryContext made here and Saxon's
	 * connection, so compiled queries and their runtime see the same adapter.
	 */
	private SaxonConfiguration config;
	private XDBAdapterContext adapterContext;
	/**
	 * Target of every forwarded call and owner of the default static context used by the overloads
	 * that take none.
	 */
	private SaxonXQConnection saxonConnection;

	/**
	 * The order matters: the adapter is attached to the configuration and initialized on it before
	 * the Saxon data source is built on that same configuration.
	 */
	public XBusXQConnection( XBusDataSource ds )
	throws XQException
	{
		datasource = ds;
		config = new SaxonConfiguration();
		adapterContext = config.setAdapterContext( new XDBAdapterContext() );
		adapterContext.initialize( config );
		adapterContext.setDatasource( ds );
		saxonConnection = ( SaxonXQConnection )new SaxonXQDataSource( config ).getConnection();
	}

	/** The user and password are those of the datasource's unnamed JDBC connection. */
	public XBusXQConnection( XBusDataSource ds, String user, String pwd )
	throws XQException
	{
		// The datasource is set up first, then the credentials are stored on the datasource object
		// itself, not on this connection.
		this( ds );
		ds.setUser( user );
		ds.setPassword( pwd );
	}

	public XQPreparedExpression prepareExpression( String xquery )
	throws XQException
	{
		// Without explicit properties, the Saxon connection's static context supplies the base URI
		// and also becomes the prepared expression's static context.
		return prepareExpression( xquery, saxonConnection.getStaticContext() );
	}

	/** Only the base URI of the given static context is applied to the compilation. */
	public XQPreparedExpression prepareExpression( String xquery, XQStaticContext properties )
	throws XQException
	{
		// Checked before the nulls, so a closed connection fails the same way whatever the
		// arguments.
		checkNotClosed();
		if ( xquery == null || properties == null )
		{
			throw new XQException( "Query and static context must not be null" );
		}
		XQueryExpression exp = null;
		try
		{
			// A new StaticQueryContext per call means no settings from one compilation carry over
			// into the next.
			StaticQueryContext sqc = new StaticQueryContext( config );
			// A null or empty base URI leaves the configuration's default in place rather than
			// setting an empty one.
			if ( properties.getBaseURI() != null && properties.getBaseURI().length() > 0 )
			{
				sqc.setBaseURI( properties.getBaseURI() );
			}
			// Compilation, including Saxon's optimization, finishes before the adapter sees the
			// tree, so the adapter works on the final expression shape.
			exp = sqc.compileQuery( xquery );
			adapterContext.processMain( exp.getExpression() );
			// Function bodies are handed over with the function's display name, so collection()
			// calls inside user functions are processed as well as those in the main body.
			for ( Iterator it = exp.getStaticContext().getGlobalFunctionLibrary().getFunctionDefinitions(); it.hasNext(); )
			{
				XQueryFunction fn = ( XQueryFunction )it.next();
				adapterContext.processFunction( fn.getDisplayName(), fn.getUserFunction().getBody() );
			}
			// The optimizer may move a collection() call into a global variable of its own.
			HashMap globals = exp.getExecutable().getCompiledGlobalVariables();
			// A query whose executable has no compiled global variables yields null here, so the
			// loop is skipped.
			if ( globals != null )
			{
				for ( Iterator it = globals.values().iterator(); it.hasNext(); )
				{
					GlobalVariable var = ( GlobalVariable )it.next();
					// An external variable has no select expression.
					if ( var.getSelectExpression() != null )
					{
						// The variable's display name plays the role a function name plays above,
						// so a collection() call moved into a global variable is still handed to
						// the adapter.
						adapterContext.processFunction( var.getVariableQName().getDisplayName(), var.getSelectExpression() );
					}
				}
			}
		}
		catch ( XPathException e )
		{
			String msg = e.getMessage();
			// A compile error keeps its line and column.
			if ( e.getLocator() != null )
			{
				// The locator is copied into an ExpressionLocation held by the adapter, and
				// getLocationInfo then describes that position for the message.
				adapterContext.setErrorLocator( new ExpressionLocation( e.getLocator() ) );
				msg += " " + adapterContext.getLocationInfo();
			}
			// The Saxon error code's local part becomes the XQException's vendor code, and the
			// original exception stays reachable as the cause.
			XQException xqe = new XQException( msg, e.getErrorCodeLocalPart() );
			xqe.initCause( e );
			throw xqe;
		}
		// Static contexts from another XQJ implementation are replaced by the connection's own;
		// only their base URI was used above.
		SaxonXQStaticContext sc = ( properties instanceof SaxonXQStaticContext ) ? ( SaxonXQStaticContext )properties
				: ( SaxonXQStaticContext )saxonConnection.getStaticContext();
		// Each prepared expression gets a fresh DynamicQueryContext on the shared configuration,
		// so variable bindings of one expression do not reach another.
		return new SaxonXQPreparedExpression( saxonConnection, exp, sc, new DynamicQueryContext( config ) ) {};
	}

	public XQPreparedExpression prepareExpression( Reader xquery )
	throws XQException
	{
		return prepareExpression( xquery, saxonConnection.getStaticContext() );
	}

	public XQPreparedExpression prepareExpression( Reader xquery, XQStaticContext properties )
	throws XQException
	{
		// Reader and stream input are read to a string first, so all compilation and adapter
		// processing happens in the string overload.
		return prepareExpression( readQuery( new StreamSource( xquery ) ), properties );
	}

	public XQPreparedExpression prepareExpression( InputStream xquery )
	throws XQException
	{
		return prepareExpression( xquery, saxonConnection.getStaticContext() );
	}

	public XQPreparedExpression prepareExpression( InputStream xquery, XQStaticContext properties )
	throws XQException
	{
		return prepareExpression( readQuery( new StreamSource( xquery ) ), properties );
	}

	/** Saxon reads the query text; a stream's encoding comes from its version declaration, else UTF-8. */
	private String readQuery( StreamSource source )
	throws XQException
	{
		try
		{
			return QueryReader.readSourceQuery( source, config.getNameChecker() );
		}
		catch ( XPathException e )
		{
			// Unlike compile errors, a read failure carries only Saxon's message, with no error
			// code and no location.
			XQException xqe = new XQException( e.getMessage() );
			xqe.initCause( e );
			throw xqe;
		}
	}

	/**
	  * Closes the adapter, and so the JDBC connection of every collection, then Saxon's connection
	  * and the datasource's JDBC connections.
	  */
	public void close()
	{
		// A second close does nothing, so the adapter and datasource are not closed twice.
		if ( isClosed() )
		{
			return;
		}
		super.close();
		// The adapter goes first, before Saxon's connection and the datasource are shut.
		adapterContext.close();
		try
		{
			saxonConnection.close();
			// Skipped if Saxon's connection throws, so the datasource's JDBC connections then stay
			// open.
			datasource.close();
		}
		catch ( SQLException e )
		{
			// A SQLException here is printed and swallowed, so callers of close() never see it.
			e.printStackTrace();
		}
	}

	// The rest is Saxon's connection, which this one closes.

	public XQItem createItemFromAtomicValue( String value, XQItemType type ) throws XQException
	{
		// Items are created by Saxon's connection on the shared configuration; this class adds
		// nothing to them.
		return saxonConnection.createItemFromAtomicValue( value, type );
	}

	public XQItem createItemFromString( String value, XQItemType type ) throws XQException
	{
		return saxonConnection.createItemFromString( value, type );
	}

	public XQItem createItemFromDocument( String value, String baseURI, XQItemType type ) throws XQException
	{
		return saxonConnection.createItemFromDocument( value, baseURI, type );
	}

	public XQItem createItemFromDocument( Reader value, String baseURI, XQItemType type ) throws XQException
	{
		return saxonConnection.createItemFromDocument( value, baseURI, type );
	}

	public XQItem createItemFromDocument( InputStream value, String baseURI, XQItemType type ) throws XQException
	{
		return saxonConnection.createItemFromDocument( value, baseURI, type );
	}

	public XQItem createItemFromDocument( XMLStreamReader value, XQItemType type ) throws XQException
	{
		return saxonConnection.createItemFromDocument( value, type );
	}

	public XQItem createItemFromDocument( XMLReader value, XQItemType type ) throws XQException
	{
		return saxonConnection.createItemFromDocument( value, type );
	}

	public XQItem createItemFromDocument( Source value, XQItemType type ) throws XQException
	{
		return saxonConnection.createItemFromDocument( value, type );
	}

	public XQItem createItemFromObject( Object value, XQItemType type ) throws XQException
	{
		return saxonConnection.createItemFromObject( value, type );
	}

	public XQItem createItemFromBoolean( boolean value, XQItemType type ) throws XQException
	{
		return saxonConnection.createItemFromBoolean( value, type );
	}

	public XQItem createItemFromByte( byte value, XQItemType type ) throws XQException
	{
		return saxonConnection.createItemFromByte( value, type );
	}

	public XQItem createItemFromDouble( double value, XQItemType type ) throws XQException
	{
		return saxonConnection.createItemFromDouble( value, type );
	}

	public XQItem createItemFromFloat( float value, XQItemType type ) throws XQException
	{
		return saxonConnection.createItemFromFloat( value, type );
	}

	public XQItem createItemFromInt( int value, XQItemType type ) throws XQException
	{
		return saxonConnection.createItemFromInt( value, type );
	}

	public XQItem createItemFromLong( long value, XQItemType type ) throws XQException
	{
		return saxonConnection.createItemFromLong( value, type );
	}

	public XQItem createItemFromNode( Node value, XQItemType type ) throws XQException
	{
		return saxonConnection.createItemFromNode( value, type );
	}

	public XQItem createItemFromShort( short value, XQItemType type ) throws XQException
	{
		return saxonConnection.createItemFromShort( value, type );
	}

	public XQItem createItem( XQItem item ) throws XQException
	{
		return saxonConnection.createItem( item );
	}

	public XQSequence createSequence( XQSequence s ) throws XQException
	{
		return saxonConnection.createSequence( s );
	}

	public XQSequence createSequence( Iterator i ) throws XQException
	{
		return saxonConnection.createSequence( i );
	}

	public XQItemType createAtomicType( int baseType ) throws XQException
	{
		return saxonConnection.createAtomicType( baseType );
	}

	public XQItemType createAtomicType( int baseType, QName typeName, URI schemaURI ) throws XQException
	{
		return saxonConnection.createAtomicType( baseType, typeName, schemaURI );
	}

	public XQItemType createAttributeType( QName nodeName, int baseType ) throws XQException
	{
		return saxonConnection.createAttributeType( nodeName, baseType );
	}

	public XQItemType createAttributeType( QName nodeName, int baseType, QName typeName, URI schemaURI ) throws XQException
	{
		return saxonConnection.createAttributeType( nodeName, baseType, typeName, schemaURI );
	}

	public XQItemType createSchemaAttributeType( QName nodeName, int baseType, URI schemaURI ) throws XQException
	{
		return saxonConnection.createSchemaAttributeType( nodeName, baseType, schemaURI );
	}

	public XQItemType createCommentType() throws XQException
	{
		return saxonConnection.createCommentType();
	}

	public XQItemType createDocumentElementType( XQItemType elementType ) throws XQException
	{
		return saxonConnection.createDocumentElementType( elementType );
	}

	public XQItemType createDocumentSchemaElementType( XQItemType elementType ) throws XQException
	{
		return saxonConnection.createDocumentSchemaElementType( elementType );
	}

	public XQItemType createDocumentType() throws XQException
	{
		return saxonConnection.createDocumentType();
	}

	public XQItemType createElementType( QName nodeName, int baseType ) throws XQException
	{
		return saxonConnection.createElementType( nodeName, baseType );
	}

	public XQItemType createElementType( QName nodeName, int baseType, QName typeName, URI schemaURI, boolean allowNill ) throws XQException
	{
		return saxonConnection.createElementType( nodeName, baseType, typeName, schemaURI, allowNill );
	}

	public XQItemType createSchemaElementType( QName nodeName, int baseType, URI schemaURI ) throws XQException
	{
		return saxonConnection.createSchemaElementType( nodeName, baseType, schemaURI );
	}

	public XQItemType createItemType() throws XQException
	{
		return saxonConnection.createItemType();
	}

	public XQItemType createNodeType() throws XQException
	{
		return saxonConnection.createNodeType();
	}

	public XQItemType createProcessingInstructionType( String piTarget ) throws XQException
	{
		return saxonConnection.createProcessingInstructionType( piTarget );
	}

	public XQSequenceType createSequenceType( XQItemType item, int occurrence ) throws XQException
	{
		return saxonConnection.createSequenceType( item, occurrence );
	}

	public XQItemType createTextType() throws XQException
	{
		return saxonConnection.createTextType();
	}

	/**
	 * Transaction calls reach only Saxon's connection; nothing here passes them on to the
	 * datasource's JDBC connections.
	 */
	public void setAutoCommit( boolean autoCommit ) throws XQException
	{
		saxonConnection.setAutoCommit( autoCommit );
	}

	public boolean getAutoCommit() throws XQException
	{
		return saxonConnection.getAutoCommit();
	}

	public void commit() throws XQException
	{
		saxonConnection.commit();
	}

	public void rollback() throws XQException
	{
		saxonConnection.rollback();
	}

	public XQExpression createExpression() throws XQException
	{
		// Expressions made this way skip prepareExpression, so this class never hands their
		// collection() calls to the adapter.
		return saxonConnection.createExpression();
	}

	public XQExpression createExpression( XQStaticContext properties ) throws XQException
	{
		return saxonConnection.createExpression( properties );
	}

	public XQMetaData getMetaData() throws XQException
	{
		return saxonConnection.getMetaData();
	}

	public XQStaticContext getStaticContext() throws XQException
	{
		return saxonConnection.getStaticContext();
	}

	public void setStaticContext( XQStaticContext properties ) throws XQException
	{
		// Changing this context changes the base URI and static context that the no-properties
		// prepareExpression overloads use from then on.
		saxonConnection.setStaticContext( properties );
	}
}
