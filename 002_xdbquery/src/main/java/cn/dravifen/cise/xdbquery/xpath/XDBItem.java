/*
 * Saxon item whose string value is fixed text built from a counter, so 2 gives RelItem:2.
 */
package cn.dravifen.cise.xdbquery.xpath;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class XDBItem implements Item
{
	private String value;

	public XDBItem( int ctr )
	{
		value = "RelItem:" + ctr;
	}

	public String getStringValue()
	{
		return value;
	}

	public CharSequence getStringValueCS()
	{
		// Taking the full length returns the whole value as a CharSequence.
		return value.subSequence( 0, value.length() );
	}

	public SequenceIterator getTypedValue()
	throws XPathException
	{
		return null;
	}
}
