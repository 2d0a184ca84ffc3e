// Stand-in for the xdbc library's transformation engine (OperationEngineXBUS); the engine itself is not rebuilt.
// It parses the .xmt project, records its namespaces and schema locations in XMLUtils' lists and answers
// with a short XML report computed from that input.
package xdbc.trans.engine;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import xdbc.trans.utils.XMLException;
import xdbc.trans.utils.XMLUtils;

public class OperationEngineXBUS {
	private Document project;
	private Map variables = new TreeMap();

	/** parses the project; malformed text fails with its parse error */
	public OperationEngineXBUS(String xmt) throws XMLException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
			dbf.setNamespaceAware(true);
			project = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xmt)));
		} catch (Exception e) {
			throw new XMLException(e);
		}
		record(project.getDocumentElement());
	}

	/** records the namespace URIs and the schema locations the project declares */
	private static void record(Element element) {
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())) {
				if (!attr.getValue().equals("") && !XMLUtils.getNamespaceList().contains(attr.getValue())) {
					XMLUtils.getNamespaceList().add(attr.getValue());
				}
			} else if (attr.getLocalName().equals("schemaLocation") || attr.getLocalName().equals("noNamespaceSchemaLocation")) {
				String[] parts = attr.getValue().trim().split("\\s+");
				// schemaLocation holds namespace / location pairs, noNamespaceSchemaLocation a location
				boolean pairs = attr.getLocalName().equals("schemaLocation") && parts.length > 1;
				for (int j = pairs ? 1 : 0; j < parts.length; j += pairs ? 2 : 1) {
					if (!parts[j].equals("") && !XMLUtils.getSchemaLocationList().contains(parts[j])) {
						XMLUtils.getSchemaLocationList().add(parts[j]);
					}
				}
			}
		}
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				record((Element) n);
			}
		}
	}

	public void setVariables(Map map) {
		variables = new TreeMap();
		if (map != null) {
			Iterator it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				variables.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
			}
		}
	}

	/** the report: the project's root name, its operations (no more than limit when limit > 0) and the variables */
	public String doOperation(int limit) throws XMLException {
		try {
			Document out = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
			Element result = out.createElement("result");
			out.appendChild(result);
			Element root = project.getDocumentElement();
			result.setAttribute("project", root.getLocalName() == null ? root.getNodeName() : root.getLocalName());
			int count = 0;
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "operations".equals(localName(n))) {
					for (Node op = n.getFirstChild(); op != null; op = op.getNextSibling()) {
						if (op instanceof Element && (limit <= 0 || count < limit)) {
							Element o = out.createElement("operation");
							o.setAttribute("type", localName(op));
							o.setAttribute("name", ((Element) op).getAttribute("name"));
							result.appendChild(o);
							count++;
						}
					}
				}
			}
			Iterator it = variables.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				Element v = out.createElement("variable");
				v.setAttribute("name", (String) e.getKey());
				v.setTextContent((String) e.getValue());
				result.appendChild(v);
			}
			Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(out), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new XMLException(e);
		}
	}

	private static String localName(Node n) {
		return n.getLocalName() == null ? n.getNodeName() : n.getLocalName();
	}
}
