package cn.dravifen.cise.xdbquery.stream;

import java.util.LinkedList;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * The channel through which the evaluation thread hands items to the consumer. It holds a few
 * items at most, so the producer waits while the consumer lags behind. The producer ends with
 * finish, the consumer with close.
 */
public class Conduit {
    private static final int CAPACITY = 16;

    private LinkedList items = new LinkedList();
    private boolean finished = false;
    private boolean closed = false;
    private XPathException error;

    /**
     * Called by the producer; waits for room. Fails once the consumer has closed, which ends the
     * producer's push.
     */
    public synchronized void put(Item item) throws XPathException {
        while (items.size() >= CAPACITY && !closed) {
            waitHere();
        }
        if (closed) {
            throw new XPathException("The consumer of the streamed sequence has been closed");
        }
        items.addLast(item);
        notifyAll();
    }

    /**
     * Called by the producer when it ends, with the error that ended it or null.
     */
    public synchronized void finish(XPathException err) {
        finished = true;
        error = err;
        notifyAll();
    }

    /**
     * Called by the consumer; waits for the next item. Returns null at the end of the sequence
     * and throws the producer's error once the items before it have been taken.
     */
    public synchronized Item take() throws XPathException {
        while (items.isEmpty() && !finished) {
            waitHere();
        }
        if (!items.isEmpty()) {
            Item item = (Item)items.removeFirst();
            notifyAll();
            return item;
        }
        if (error != null) {
            XPathException err = error;
            error = null;
            throw err;
        }
        return null;
    }

    /**
     * Called by the consumer when it wants no more items.
     */
    public synchronized void close() {
        closed = true;
        items.clear();
        notifyAll();
    }

    private void waitHere() throws XPathException {
        try {
            wait();
        } catch (InterruptedException e) {
            closed = true;
            throw new XPathException(e);
        }
    }
}
