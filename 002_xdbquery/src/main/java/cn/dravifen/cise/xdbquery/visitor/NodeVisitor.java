package cn.dravifen.cise.xdbquery.visitor;

import net.sf.saxon.trans.XPathException;

/**
  * <p>A visitor to be applied to nodes in the Saxon client program tree during a pre/post -order traversal of the tree.</p>
  *
  */

public abstract class NodeVisitor
{
	/**
	  @param e -the node being visited
	  @return false if caller is required to cancel the visit.
	  */

	public boolean preVisit( Object e ) throws XPathException
	{
		// Both hooks return true by default, so a subclass overrides only the one it needs.
		return true;
	}

	public boolean postVisit( Object e ) throws XPathException
	{
		return true;
	}
}
