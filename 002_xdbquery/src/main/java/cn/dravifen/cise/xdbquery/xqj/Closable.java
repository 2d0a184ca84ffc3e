package cn.dravifen.cise.xdbquery.xqj;

import javax.xml.xquery.XQException;

public abstract class Closable
{
	private Closable container = null;
	private boolean closed = false;

	/** Defines an object to which the closure of this is delagated. */
	public final void setClosableContainer( Closable container )
	{
		this.container = container;
	}

	/** Marks this object as closed. */
	public void close()
	{
		closed = true;
	}

	public final boolean isClosed()
	{
		// Closing is passed down lazily. Once the container is closed, the next check calls
		// close(), including any override of it.
		if ( container != null && container.isClosed() )
		{
			close();
		}
		return closed;
	}

	final void checkNotClosed()
	throws XQException
	{
		if ( isClosed() )
		{
			throw new XQException( "The XQJ object has been closed" );
		}
	}
}
