package cn.dravifen.cise.xdbquery.util;

import cn.dravifen.cise.xdbquery.visitor.NodeVisitor;

import java.lang.reflect.Field;
import java.util.Iterator;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.sort.SortKeyDefinition;
import net.sf.saxon.sort.TupleSorter;
import net.sf.saxon.trans.XPathException;

public class SaxonExpression
{
	/**
	 * Recursion depth of the current dump. The root is printed at level 1.
	 */
	private static int level;
	private static int nodeCount;

	private static void dumpExpNode( Expression expr )
	{
		level++;
		StringBuffer indent = new StringBuffer();
		// Indentation is two spaces per level, for example depth 3 gives 6 spaces.
		for ( int i = 0; i < ( level * 2 ); i++ )
		{
			indent.append( ' ' );
		}

		Util.log( null, "" + level + " " + new String( indent ) + " " + " " + expr );
		nodeCount++;
		Iterator it = expr.iterateSubExpressions();
		while ( it.hasNext() )
		{
			Expression child = ( Expression )it.next();
			dumpExpNode( child );
		}

		// Restoring the level here brings it back to 0 after a dump, so dump() does not need to
		// reset it.
		level--;

	}

	public static void dump( String context, Expression expr )
	{
		Util.log( null, "========" + context + "========" );
		// Only the count is reset. The level is already back at 0 from the previous dump.
		nodeCount = 0;
		dumpExpNode( expr );
		Util.log( null, "Nodes:" + nodeCount );
	}

	/**
	  * Perform a traversal of a node and its children, applying the visitor's
	  * preVisit before and postVisit after the children of each node.
	  * @param parent The node to traverse
	  * @param visitor	the visitor to apply to each node.
	  * @return	false if any part of the traversal couldn't be completed.
	  */
	public static boolean visitNodes( Expression parent, NodeVisitor visitor )
	throws XPathException
	{

		// A false from preVisit skips this node's children and its postVisit.
		boolean cancel = !visitor.preVisit( parent );
		if ( cancel )
		{
			return false;
		}
		for ( Iterator it = parent.iterateSubExpressions(); it.hasNext(); )
		{
			Expression child = ( Expression )it.next();
			// A cancelled subtree stops the whole traversal. Ancestors that are still open never
			// get their postVisit.
			if ( !visitNodes( child, visitor ) )
			{
				return false;
			}
		}

		cancel = !visitor.postVisit( parent );
		return !cancel;
	}

	/**
	  * Given a node, return its parent or null if none exists.
	  * Note this utility makes a basic assumption. That the parent
	  * will be an Expression node if it exists.
	  */
	public static Expression getParent( Expression expr )
	{
		Container par = expr.getContainer();
		if ( par == null )
		{
			return null;
		}
		// A container that is not an Expression gives null, the same as having no container.
		if ( par instanceof Expression )
		{
			return ( Expression )par;
		}
		return null;
	}

	/**
	  * Given a node, return its first child or null if none exists.
	  */
	public static Expression getFirstChild( Expression e )
	{
		Iterator it = e.iterateSubExpressions();
		if ( it.hasNext() )
		{
			return ( Expression )it.next();
		}
		else
		{
			return null;
		}
	}

	/**
	  * Given a node, return its last child or null if none exists.
	  */
	public static Expression getLastChild( Expression e )
	{
		Iterator it = e.iterateSubExpressions();
		Expression last 		= null;

		// Walks every child, because the iterator gives no direct way to reach the last one.
		while ( it.hasNext() )
		{
			last = ( Expression )it.next();
		}
		return last;
	}

	/**
	  *	Given an AxisExpression, return its name. Note I
	  * am assuming that there is only one name test associated
	  * with an Axis. Not fully implemented. Consider for example
	  * union of names for xxx|yyy|zzz.
	  */
	public static String getStepName( AxisExpression e )
	{
		// Parses the name out of the expression's string form.
		String s = e.toString();
		String prefix = "element(";
		int p = s.indexOf( prefix );
		if ( p < 0 )
		{
			return null;
		}
		// Keeps the text after "element(" and drops only the final character. For example
		// "child::element(item)" gives "item".
		s = s.substring( p + prefix.length(), s.length() - 1 );
		return s;
	}

	/**
	  * Return the sort keys of an order by. Served Saxon keeps them in a private field of
	  * TupleSorter with no getter, so the field is read by reflection.
	  */
	public static SortKeyDefinition[] getSortKeyDefinitions( TupleSorter sorter )
	{
		try
		{
			Field f = TupleSorter.class.getDeclaredField( "sortKeyDefinitions" );
			f.setAccessible( true );
			return ( SortKeyDefinition[] )f.get( sorter );
		}
		catch ( Exception e )
		{
			throw new IllegalStateException( e );
		}
	}

}
