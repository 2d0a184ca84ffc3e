package cn.dravifen.cise.xdbquery.xqj;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
  * <p>A named JDBC connection of an XBusDataSource. The name is the prefix a collection URI uses
  * to select it, as in collection("name:table").</p>
  */
public class XQueryJdbcConnection
{
	private String name;
	private String driverClassName;
	private String url;
	private String user;
	private String password;
	private Connection connection;

	public XQueryJdbcConnection( String name )
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setJdbcDriverClassName( String className )
	{
		driverClassName = className;
	}

	public void setJdbcUrl( String url )
	{
		this.url = url;
	}

	public void setUser( String user )
	{
		this.user = user;
	}

	public String getUser()
	{
		return user;
	}

	public void setPassword( String password )
	{
		this.password = password;
	}

	public String getPassword()
	{
		return password;
	}

	public void setJdbcConnection( Connection con )
	{
		connection = con;
	}

	/** Returns the JDBC connection, opening it from driver, URL, user and password when none was set. */
	public Connection getConnection()
	throws SQLException
	{
		if ( connection == null )
		{
			if ( driverClassName != null )
			{
				try
				{
					Class.forName( driverClassName );
				}
				catch ( ClassNotFoundException e )
				{
					throw new SQLException( "JDBC driver class not found: " + driverClassName, e );
				}
			}
			connection = DriverManager.getConnection( url, user, password );
		}
		return connection;
	}

	public void close()
	throws SQLException
	{
		if ( connection != null )
		{
			connection.close();
		}
		connection = null;
	}
}
