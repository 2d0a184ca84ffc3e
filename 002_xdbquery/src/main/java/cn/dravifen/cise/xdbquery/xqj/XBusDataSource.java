package cn.dravifen.cise.xdbquery.xqj;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;

/**
  * <p>An XQDataSource implementation that allows a combination of JDBC and XML resolution in a query.</p>
  */
public class XBusDataSource extends XBusXQDataSource
{

	private ArrayList jdbcConnections = new ArrayList();

	private XQueryJdbcConnection singletonJdbcCon = new XQueryJdbcConnection( null );

	private boolean mappingDisabled;
	private boolean staticCheckEmptySequence;

	public XBusDataSource()
	{
		addJdbcConnection( singletonJdbcCon );
	}

	public void setJdbcDriverClassName( String className )
	{
		singletonJdbcCon.setJdbcDriverClassName( className );
	}


	public void setJdbcUrl( String url )
	{
		singletonJdbcCon.setJdbcUrl( url );
	}

	public void setUser( String userName )
	{
		singletonJdbcCon.setUser( userName );
	}

	public String getUser()
	{
		return singletonJdbcCon.getUser();
	}

	public void setPassword( String password )
	{
		singletonJdbcCon.setPassword( password );
	}

	public String getPassword()
	{
		return singletonJdbcCon.getPassword();
	}

	public void addJdbcConnection( XQueryJdbcConnection jdbcCon )
	{
		if ( !jdbcConnections.contains( jdbcCon ) )
		{
			jdbcConnections.add( jdbcCon );
		}
	}

	public XQConnection getConnection()
	throws XQException
	{
		return new XBusXQConnection( this );
	}

	public XBusXQConnection getConnection( String user, String pwd )
	throws XQException
	{
		return new XBusXQConnection( this, user, pwd );
	}


	/** Turns on/off static checking for the empty sequence. */
	public void setStaticCheckEmptySequence( boolean enabled )
	{
		staticCheckEmptySequence = enabled;
	}

	/** Returns true if checking should flag empty sequences. */
	public boolean getStaticCheckEmptySequence()
	{
		return staticCheckEmptySequence;
	}

	/** Sets the semantics of relational mapping for the duration of this datasource */
	public void setMappingDisabled( boolean disabled )
	{
		mappingDisabled = disabled;
	}

	/** Returns the semantics of relational mapping for the duration of this datasource */
	public boolean getMappingDisabled()
	{
		return mappingDisabled;
	}

	///////////////////////////////////////////////////////////////////////////


	public Connection getJdbcConnection( String collectionURI )
	throws SQLException
	{
		XQueryJdbcConnection selectedJdbcCon = null;
		// The text before the first colon names the connection, so "orders:t1" selects "orders". A
		// URI with no colon names none.
		int index = collectionURI.indexOf( ":" );
		String nameToSelect = null;
		if ( index >= 0 )
		{
			nameToSelect = collectionURI.substring( 0, index );
		}
		int nonNullNames                 = 0;
		XQueryJdbcConnection singletonNamedConnection = null;

		for ( Iterator it = jdbcConnections.iterator(); it.hasNext(); )
		{
			XQueryJdbcConnection con = ( XQueryJdbcConnection )it.next();
			if ( con.getName() == null )
			{
				// An unnamed connection is picked only when no name was asked for and it is the
				// only registered connection.
				if ( ( nameToSelect == null ) && ( jdbcConnections.size() == 1 ) )
				{
					selectedJdbcCon = con;
					break;
				}
			}
			else
			{
				nonNullNames++;
				// Remembers the first named connection as the default for URIs that name none.
				if ( singletonNamedConnection == null )
				{
					singletonNamedConnection = con;
				}
				if ( con.getName().equals( nameToSelect ) )
				{
					selectedJdbcCon = con;
					break;
				}
			}
		}
		// if the collection URI names no connection,
		// but there is a single named jdbc connection, select that one by default.
		if ( ( nonNullNames == 1 ) && ( nameToSelect == null ) )
		{
			selectedJdbcCon = singletonNamedConnection;
		}

		if ( selectedJdbcCon == null )
		{
			// With no name given, more than one named connection makes the choice ambiguous.
			if ( ( nameToSelect == null ) && ( nonNullNames > 1 ) )
			{
				throw new SQLException( "This XQJ datasource contains multiple jdbc connections and therefore requires an XQueryJdbcConnection name to be defined in the collection URI" );
			}
			else
			{
				throw new SQLException( "Datasource does not have a connection defined for name:" + nameToSelect );
			}
		}

		// The selected connection is already in the list, so close() closes it along with the
		// others.
		return selectedJdbcCon.getConnection();
	}

	public void close()
	throws SQLException
	{
		for ( Iterator it = jdbcConnections.iterator(); it.hasNext(); )
		{
			XQueryJdbcConnection con = ( XQueryJdbcConnection )it.next();
			if ( con != null )
			{
				con.close();
				con = null;
			}
			// Removing each entry makes a second close() do nothing. If con.close() throws, the
			// loop stops and the remaining entries are not closed.
			it.remove();
		}
	}

}
