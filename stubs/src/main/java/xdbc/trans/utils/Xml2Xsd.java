// Stand-in for the xdbc transformation library's Xml2Xsd: hands the schema inference on to Apache XMLBeans' inst2xsd.
package xdbc.trans.utils;

import java.io.File;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.inst2xsd.Inst2Xsd;
import org.apache.xmlbeans.impl.inst2xsd.Inst2XsdOptions;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;

public class Xml2Xsd {
	private static final String TOP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/** the XSD of the XML instance at url; several schema documents (one per namespace) follow the root element's */
	public static String xmltoxsd(String url) throws XMLException {
		try {
			// parsed from the file, so the encoding it declares (as GBK) is honoured
			XmlObject xml = XmlObject.Factory.parse(toFile(url));
			XmlCursor root = xml.newCursor();
			root.toFirstChild();
			String rootNamespace = root.getName().getNamespaceURI();
			root.dispose();
			SchemaDocument[] schemas = Inst2Xsd.inst2xsd(new XmlObject[] { xml }, new Inst2XsdOptions());
			XmlOptions options = new XmlOptions();
			options.setSavePrettyPrint();
			options.setSaveAggressiveNamespaces();
			StringBuffer sb = new StringBuffer();
			// the callers keep the first document: the root element's schema comes first, the others after it in their order
			for (int i = 0; i < schemas.length; i++) {
				String doc = TOP + "\n" + schemas[i].xmlText(options) + "\n";
				String targetNamespace = schemas[i].getSchema().getTargetNamespace();
				if (rootNamespace.equals(targetNamespace == null ? "" : targetNamespace)) {
					sb.insert(0, doc);
				} else {
					sb.append(doc);
				}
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
