/*
 * Adapts items written through SequenceWriter into appends on a SequenceReceiver, each with
 * location id 0 and all namespaces of node items kept.
 */
package cn.dravifen.cise.xdbquery.stream;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * Passes each item written to it on to a SequenceReceiver.
 */
public class SequenceTransmitter extends SequenceWriter {
    private SequenceReceiver out;

    public SequenceTransmitter(SequenceReceiver out) {
        this.out = out;
    }

    public void write(Item item) throws XPathException {
        out.append(item, 0, NodeInfo.ALL_NAMESPACES);
    }
}
