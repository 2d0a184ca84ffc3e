// Stand-in for the xdbc transformation library's XMLUtils (JDOM 1 and JAXP), written from the calls of 001_xbus.
package xdbc.trans.utils;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLUtils {
	private static List namespaceList = new ArrayList();
	private static List schemaLocationList = new ArrayList();

	/** namespace URIs declared by the project being run */
	public static List getNamespaceList() {
		return namespaceList;
	}

	/** schema locations declared by the project being run */
	public static List getSchemaLocationList() {
		return schemaLocationList;
	}

	public static String doc2Str(DOMSource source) throws XMLException {
		try {
			Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter w = new StringWriter();
			t.transform(source, new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new XMLException(e);
		}
	}

	public static Element string2Element(String xml) throws XMLException {
		try {
			return new SAXBuilder().build(new StringReader(xml)).detachRootElement();
		} catch (Exception e) {
			throw new XMLException(e);
		}
	}

	public static String element2String(Element element) {
		return new XMLOutputter(Format.getRawFormat()).outputString(element);
	}

	public static void save(Element element, String path) throws XMLException {
		Document doc = element.getDocument();
		if (doc == null) {
			doc = new Document(element);
		}
		try {
			OutputStream out = new FileOutputStream(path);
			try {
				new XMLOutputter(Format.getPrettyFormat()).output(doc, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			throw new XMLException(e);
		}
	}

	public static Document getDocumentFromXmlFile(String url) throws XMLException {
		try {
			return new SAXBuilder().build(Xml2Xsd.toFile(url));
		} catch (Exception e) {
			throw new XMLException(e);
		}
	}

	public static String doucument2String(Document doc) {
		return new XMLOutputter(Format.getPrettyFormat()).outputString(doc);
	}
}
