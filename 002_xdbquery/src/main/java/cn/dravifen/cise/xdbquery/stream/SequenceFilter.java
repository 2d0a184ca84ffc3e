/*
 * Applies a filter to a pushed item sequence before it reaches another SequenceWriter. Each item
 * gets a fresh minor context whose focus is that item alone, and the downstream writer's pipeline
 * configuration is reused.
 */
package cn.dravifen.cise.xdbquery.stream;

import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Passes on only the items for which the filter is true, each item being the context item.
 */
public class SequenceFilter extends SequenceWriter {
    private SequenceWriter out;
    private XPathContext context;
    private Expression filter;

    public SequenceFilter(SequenceWriter out, XPathContext context, Expression filter) {
        this.out = out;
        this.context = context;
        this.filter = filter;
        setPipelineConfiguration(out.getPipelineConfiguration());
    }

    public void write(Item item) throws XPathException {
        XPathContextMinor c = context.newMinorContext();
        SequenceIterator focus = SingletonIterator.makeIterator(item);
        // The iterator is advanced once so the item is current at position 1 before it becomes the
        // focus; otherwise the filter would see no context item.
        focus.next();
        c.setCurrentIterator(focus);
        if (filter.effectiveBooleanValue(c)) {
            out.write(item);
        }
    }
}
