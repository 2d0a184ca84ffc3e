package cn.dravifen.cise.xdbquery.stream;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class SequenceExchanger {

    public static class EvaluationThread implements Runnable {
        public EvaluationThread(StreamingCopy exp, PipelineConfiguration pipe, XPathContext context, Conduit conduit) {
        }

        public void run() {
        }
    }

    public static class Consumer implements SequenceIterator {
        public Consumer(Conduit conduit, EvaluationThread eval) {
        }

        public Item next() throws XPathException {
            return null;
        }

        public Item current() {
            return null;
        }

        public int position() {
            return 0;
        }

        public void close() {
        }

        public SequenceIterator getAnother() throws XPathException {
            throw new XPathException("getAnother");
        }

        public int getProperties() {
            return 0;
        }
    }
}
