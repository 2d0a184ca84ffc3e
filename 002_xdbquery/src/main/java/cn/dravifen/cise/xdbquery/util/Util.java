/*
 * Static helpers for debug logging, trimming the outer characters of a string, wrapping exceptions
 * as XQJ or Saxon errors, naming cardinalities and zero-padding numbers. The debug flag is one
 * static shared by every caller, so setDebug changes logging everywhere.
 */
package cn.dravifen.cise.xdbquery.util;

import javax.xml.xquery.XQException;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;

public class Util
{
	/**
	 * Starts true, so log prints to standard output until setDebug(false) is called.
	 */
	private static boolean debug = true;

	public static boolean isDebug()
	{
		return debug;
	}

	public static void setDebug( boolean debug )
	{
		Util.debug = debug;
	}

	public static void log( Object obj, String s )
	{
		if ( debug )
		{
			System.out.println( obj + ":" + s );
		}
	}

	public static String stripQuotes( String in )
	{
		if ( ( in == null ) || ( in.length() < 2 ) )
		{
			return in;
		}

		// Drops the first and last characters without checking what they are, so 'a' gives a, and
		// null or anything shorter than two characters is returned as is.
		return in.substring( 1, in.length() - 1 );
	}

	private static String addLocationInfo( Exception e )
	{
		String loc = "Line:0 Column: 0";

		return loc + "\n" + e.getMessage();
	}

	public static XQException makeXQException( Exception e )
	{
		XQException xqe = new XQException( addLocationInfo( e ) );
		// Reuses the original stack trace so the wrapper shows where the cause was thrown.
		xqe.setStackTrace( e.getStackTrace() );
		return xqe;
	}

	public static XPathException makeXPathException( Exception e )
	{
		XPathException pathEx = new StaticError( e.toString() );
		pathEx.setStackTrace( e.getStackTrace() );
		return pathEx;
	}
	/**
	  * Return a user friendly code for a Cardinality
	  */
	public static String cardDesc( int card )
	{
		String desc = "Card:";
		// Exact equality, so any value other than these four gives just "Card:".
		if ( card == StaticProperty.ALLOWS_ZERO_OR_MORE )
		{
			desc += "ALLOWS_ZERO_OR_MORE";
		}
		if ( card == StaticProperty.ALLOWS_ONE_OR_MORE )
		{
			desc += "ALLOWS_ONE_OR_MORE";
		}
		if ( card == StaticProperty.EMPTY )
		{
			desc += "EMPTY";
		}
		if ( card == StaticProperty.EXACTLY_ONE )
		{
			desc += "EXACTLY ONE";
		}
		return desc;
	}



	public static String padNum( int paramNumber )
	{
		String paramStr = "" + paramNumber;

		while ( paramStr.length() < 3 )
		{
			paramStr = "0" + paramStr;
		}

		return paramStr;
	}


	public static String getProductName()
	{
		return "XDBQuery";
	}


	public static String getProductVersion()
	{
		return "1.01";
	}

}
