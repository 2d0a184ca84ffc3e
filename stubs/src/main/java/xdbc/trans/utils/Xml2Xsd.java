// Stand-in for the xdbc transformation library's Xml2Xsd: hands the schema inference on to Apache XMLBeans' inst2xsd.
package xdbc.trans.utils;

import java.io.File;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.inst2xsd.Inst2Xsd;
import org.apache.xmlbeans.impl.inst2xsd.Inst2XsdOptions;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;

public class Xml2Xsd {
	private static final String TOP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/** the XSD of the XML instance at url; several schema documents (one per namespace) follow each other */
	public static String xmltoxsd(String url) throws XMLException {
		try {
			// parsed from the file, so the encoding it declares (as GBK) is honoured
			SchemaDocument[] schemas = Inst2Xsd.inst2xsd(new XmlObject[] { XmlObject.Factory.parse(toFile(url)) }, new Inst2XsdOptions());
			XmlOptions options = new XmlOptions();
			options.setSavePrettyPrint();
			options.setSaveAggressiveNamespaces();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < schemas.length; i++) {
				sb.append(TOP).append("\n").append(schemas[i].xmlText(options)).append("\n");
			}
			return sb.toString();
		} catch (Exception e) {
			throw new XMLException(e);
		}
	}

	/** the file of the url forms the callers pass: "file:\\" + path, "file:///" + path, "file:" + path or a plain path */
	static File toFile(String url) {
		String p = url;
		if (p.startsWith("file:")) {
			p = p.substring(5);
			while (p.startsWith("/") || p.startsWith("\\")) {
				p = p.substring(1);
			}
			if (!new File(p).isAbsolute()) {
				p = "/" + p;
			}
		}
		return new File(p);
	}
}
