package cn.dravifen.cise.xdbquery.xqj;

import javax.xml.xquery.XQException;

import net.sf.saxon.om.Item;

/**
  * An internal interface giving access to the Saxon item behind an XQItemAccessor.
  */
public interface XBusXQItemAccessor
{

	/**
	  * Return a Saxon version of the reference Item.
	  * @return the Saxon Item corresponding to the reference provided by the XQItemAccessor.
	  */
	public Item getSaxonItem() throws XQException;
	
}
