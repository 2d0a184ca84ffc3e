package cn.dravifen.cise.xdbquery.stream;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Runs the push of a StreamingCopy on a second thread and lets the caller pull its items.
 */
public class SequenceExchanger {

    /**
     * Pushes the items of the expression into the conduit, then finishes it, with the error if
     * one occurred.
     */
    public static class EvaluationThread implements Runnable {
        private StreamingCopy exp;
        private PipelineConfiguration pipe;
        private XPathContext context;
        private Conduit conduit;

        public EvaluationThread(StreamingCopy exp, PipelineConfiguration pipe, XPathContext context, Conduit conduit) {
            this.exp = exp;
            this.pipe = pipe;
            this.context = context.newContext();
            this.conduit = conduit;
        }

        public void run() {
            XPathException err = null;
            try {
                SequenceWriter writer = new SequenceWriter() {
                    public void write(Item item) throws XPathException {
                        conduit.put(item);
                    }
                };
                writer.setPipelineConfiguration(pipe);
                context.setReceiver(writer);
                exp.process(context);
            } catch (XPathException e) {
                err = e;
            } catch (Throwable e) {
                // anything else would otherwise look like a normal end of the sequence
                err = new XPathException(e);
            } finally {
                conduit.finish(err);
            }
        }
    }

    /**
     * The caller's end of the conduit. Closing it early ends the evaluation thread.
     */
    public static class Consumer implements SequenceIterator {
        private Conduit conduit;
        private EvaluationThread eval;
        private Item current = null;
        private int position = 0;

        public Consumer(Conduit conduit, EvaluationThread eval) {
            this.conduit = conduit;
            this.eval = eval;
        }

        public Item next() throws XPathException {
            if (position < 0) {
                return null;
            }
            try {
                current = conduit.take();
            } catch (XPathException e) {
                position = -1;
                current = null;
                throw e;
            }
            if (current == null) {
                position = -1;
            } else {
                position++;
            }
            return current;
        }

        public Item current() {
            return current;
        }

        public int position() {
            return position;
        }

        public void close() {
            conduit.close();
        }

        public SequenceIterator getAnother() throws XPathException {
            return eval.exp.iterate(eval.context);
        }

        public int getProperties() {
            return 0;
        }
    }
}
