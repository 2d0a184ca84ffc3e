package cn.dravifen.cise.xdbquery;

import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.StandardURIResolver;
import net.sf.saxon.trans.XPathException;

public class UserURIResolver extends StandardURIResolver {
	public UserURIResolver() {
		super();
	}
	/**
	 * href, made absolute against base when base is given, is the system ID of a new StreamSource.
	 */
	public Source resolve(String href,String base)
			throws XPathException {
		StreamSource ss;
		try {
			ss = new StreamSource(Configuration.getPlatform().makeAbsolute(href, base).toString());
		} catch (URISyntaxException e) {
			throw new XPathException(e);
		}
		return(ss);
	}
}
