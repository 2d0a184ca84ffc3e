package cn.dravifen.cise.xdbquery.stream;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Orphan;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * Receives the events of a matched element and writes each of its attributes that the selection
 * matches to the output as a parentless attribute node. Attributes of descendant elements are
 * ignored.
 */
public class AttributeCopier extends SequenceReceiver {
    private Selection selection;
    private SequenceWriter out;
    private int level = 0;

    public AttributeCopier(Selection selection, SequenceWriter out) {
        this.selection = selection;
        this.out = out;
        setPipelineConfiguration(out.getPipelineConfiguration());
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        if (level == 1 && selection.matchesAttribute(nameCode)) {
            Orphan att = new Orphan(getConfiguration());
            att.setNodeKind(Type.ATTRIBUTE);
            att.setNameCode(nameCode);
            att.setTypeAnnotation(typeCode);
            att.setStringValue(value.toString());
            out.write(att);
        }
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        level++;
    }

    public void endElement() throws XPathException {
        level--;
    }

    public void startDocument(int properties) throws XPathException {}
    public void endDocument() throws XPathException {}
    public void namespace(int namespaceCode, int properties) throws XPathException {}
    public void startContent() throws XPathException {}
    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {}
    public void processingInstruction(String target, CharSequence data, int locationId, int properties) throws XPathException {}
    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {}
    public void close() throws XPathException {}
    public void append(Item item, int locationId, int copyNamespaces) throws XPathException {}
}
