package cn.dravifen.cise.xdbquery.stream;

import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.event.Sink;
import net.sf.saxon.om.Orphan;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * Receives the events of a matched element and writes each of its attributes that the selection
 * matches to the output as a parentless attribute node. Attributes of descendant elements are
 * ignored.
 */
public class AttributeCopier extends Sink {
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
}
