/*
 * Saxon sequence iterator yielding items RelItem:1 to RelItem:3, then null; getAnother restarts
 * from the first.
 */
package cn.dravifen.cise.xdbquery.xpath;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class XDBIterator implements SequenceIterator
{
	private int ctr = 0;

	XDBItem current;

	public XDBIterator()
	{
	}

	public Item next()
	throws XPathException
	{
		ctr++;
		// The counter still increments when exhausted, so position() exceeds 3 afterward while
		// current() keeps the third item.
		if ( ctr > 3 )
		{
			return null;
		}
		current = new XDBItem( ctr );
		return current;
	}

	public Item current()
	{
		return current;
	}

	public int position()
	{
		return ctr;
	}

	public SequenceIterator getAnother()
	throws XPathException
	{
		return new XDBIterator();
	}

	public void close()
	{
	}

	public int getProperties()
	{
		return 0;
	}
}
