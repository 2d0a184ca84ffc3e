package cn.dravifen.cise.xdbquery;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.StandardURIResolver;
import net.sf.saxon.trans.XPathException;

public class UserURIResolver extends StandardURIResolver {
	public UserURIResolver() {
		super();
	}
	/**
	 * base is not consulted. href is used as given as the system ID of a new StreamSource.
	 */
	public Source resolve(String href,String base)
			throws XPathException {
		StreamSource ss = new StreamSource(href);
		return(ss);
	}
}
