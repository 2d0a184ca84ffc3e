package cn.dravifen.cise.xdbquery.xqj;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemAccessor;
import javax.xml.xquery.XQItemType;

import net.sf.saxon.om.Item;

/**
  *	A converter between external Java values and Saxon items.
  */
public interface ObjectConverter
{

	/**
	  * Returns a Java representation of an xs:anyType.
	  * This method is used where a Java datatype is not explicitly indicated in the method invocation.
	  * @return a Java object representing the xs:anyType.
	  * @exception XQException
	  */
	public Object	toObject( XQItemAccessor iaSource ) throws XQException;

	/**
	  *	Converts a Java Object to a Saxon item.
	  * @param	object		The Java Object
	  * @return							The Saxon item resulting from the conversion
	  * @exception XQException
	  */
	public Item convertToItem( Object object )
	throws XQException;

	/**
	 * Same as the one-argument form, but the caller also gives the XQItemType that the resulting
	 * item should take.
	 */
	public Item convertToItem( Object object, XQItemType type )
	throws XQException;


}
