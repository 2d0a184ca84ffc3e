package cn.dravifen.cise.xdbquery.stream;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class AttributeCopier extends SequenceReceiver {
    private Selection selection;
    private SequenceWriter out;

    public AttributeCopier(Selection selection, SequenceWriter out) {
        this.selection = selection;
        this.out = out;
    }

    public void startDocument(int properties) throws XPathException {}
    public void endDocument() throws XPathException {}
    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {}
    public void namespace(int namespaceCode, int properties) throws XPathException {}
    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties) throws XPathException {}
    public void startContent() throws XPathException {}
    public void endElement() throws XPathException {}
    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {}
    public void processingInstruction(String target, CharSequence data, int locationId, int properties) throws XPathException {}
    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {}
    public void close() throws XPathException {}
    public void append(Item item, int locationId, int copyNamespaces) throws XPathException {}
}
