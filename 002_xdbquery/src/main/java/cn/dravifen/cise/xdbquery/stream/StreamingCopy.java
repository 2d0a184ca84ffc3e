package cn.dravifen.cise.xdbquery.stream;

import java.util.Iterator;

import cn.dravifen.cise.xdbquery.SaxonConfiguration;
import cn.dravifen.cise.xdbquery.expression.XDBCollection;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Collection;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.Document;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

/**
 * Pushes the documents from documentExp through a WatchManager and copies the nodes matched by
 * selection to the output, passing them through filter unless it is the constant true.
 */
public class StreamingCopy extends Expression{
	
	private static final long serialVersionUID = 7056939134582017930L;
	Expression documentExp;
    Selection selection;
    Expression filter;

    public StreamingCopy(Expression documentExp, Selection selection, Expression filter) {
        this.documentExp = documentExp;
        this.selection = selection;
        this.filter = filter;
    }
    
    /**
     * Returns a fixed value whatever the operands are.
     */
    protected int computeCardinality() {
        return 13295616;
    }
    
    /**
     * The expression is returned unchanged, so its subexpressions are not optimized here.
     */
    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        return this;
    }

    /**
     * The expression is returned unchanged, so its subexpressions are not type-checked here.
     */
    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        return this;
    }
    
    /**
     * Any rewrite that needs to copy this expression fails with this exception.
     */
    public Expression copy() {
        throw new UnsupportedOperationException("copy");
    }
    
    public Expression promote(PromotionOffer offer) throws XPathException {
        return this;
    }
    
    public void explain(ExpressionPresenter out) {
        out.startElement("streamingCopy");
        out.startElement("document");
        documentExp.explain(out);
        out.endElement();
        out.startElement("selection");
        selection.displayExpression(out);
        out.endElement();
        if (filter != null) {
            out.startElement("filter");
            filter.explain(out);
            out.endElement();
        }
        out.endElement();
    }
    
    /**
     * Only a PathSelection gives a narrower item type. Any other selection, including a
     * UnionSelection, reports any node.
     */
    public ItemType getItemType(TypeHierarchy th) {
        if (selection instanceof PathSelection) {
            return ((PathSelection) selection).getItemType();
        }
        return AnyNodeTest.getInstance();
    }
    
    public int computeDependencies() {
        // the filter's focus dependencies are satisfied by the selected nodes
        return documentExp.getDependencies() | filter.getDependencies() & ~StaticProperty.DEPENDS_ON_FOCUS;
    }


    public int computeSpecialProperties() {
        int prop = StaticProperty.ORDERED_NODESET;
        // The extra property bit is added only when the document expression yields at most one
        // item.
        if (!Cardinality.allowsMany(documentExp.getCardinality())) {
            prop |= StaticProperty.SINGLE_DOCUMENT_NODESET;
        }
        return prop;
    }

  
    public Iterator iterateSubExpressions() {
        return new PairIterator(documentExp, filter);
    }


    /**
     * Both slots are checked, so an expression held in both is replaced in both. Returns false
     * when neither slot holds the original.
     */
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (documentExp == original) {
        	documentExp = replacement;
            found = true;
        }
        if (filter == original) {
        	filter = replacement;
            found = true;
        }
        return found;
    }

    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

   
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // We use two threads. One is responsible for feeding a sequence of documents into a pipeline;
        // the other is responsible for consuming selected nodes from the document tree and creating new
        // results from them. The "conduit" is used as a bidirectional communication channel to pass
        // information between the two threads.

        Conduit conduit = new Conduit();
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        pipe.setHostLanguage(getContainer().getHostLanguage());
        // The evaluation runs on its own thread. The returned consumer is the caller's end of the
        // conduit.
        SequenceExchanger.EvaluationThread eval = new SequenceExchanger.EvaluationThread(this, pipe, context, conduit);
        SequenceExchanger.Consumer consumer = new SequenceExchanger.Consumer(conduit, eval);
        Thread thread = new Thread(eval);
        thread.setDaemon(true);
        thread.start();
        return consumer;
    }

   
    public void process(XPathContext context) throws XPathException {
        // The selected nodes are written to a sequence writer, optionally passed through the filter.

        SequenceReceiver out = context.getReceiver();
        PipelineConfiguration pipe = out.getPipelineConfiguration();
        // Every receiver is wrapped, so the items reach it through append: a SequenceWriter that is
        // building a tree takes them as content. The casts to SequenceWriter below depend on this.
        out = new SequenceTransmitter(out);
        out.setPipelineConfiguration(pipe);

        // A filter that is the constant true adds no SequenceFilter stage.
        if (!Literal.isConstantBoolean(filter, true)) {
            out = new SequenceFilter((SequenceWriter) out, context, filter);
        }

        // Create a Watch and associate it with the selection pattern. The watch will examine
        // the events arriving at the start of the pipeline, looking for nodes that match the selection
        // pattern, and copying them to the sequence writer.

        WatchManager selector = new WatchManager();
        selector.setPipelineConfiguration(pipe);
        // Events the selector passes on are discarded, so only the copies made by the watch reach
        // the output.
        selector.setUnderlyingReceiver(new Sink());
        XPathContext watchContext = context.newContext();
        watchContext.setReceiver(selector);

        // The watch is added before any event arrives, so its origin depth is 0. If documentExp is
        // not a Doc, Document or Collection, nothing is sent and nothing is written.
        Watch watch = new SubtreeCopyWatch(selection, pipe, (SequenceWriter) out);
        // the watch will look for nodes
        selector.addWatch(watch);
            
        // The document expression delivers a sequence of zero or more documents to the selection/copy
        // mechanism. It delivers them using push.
        if (documentExp instanceof Doc) {
            ((Doc) documentExp).sendDocument(context, selector);
        } else if (documentExp instanceof Document) {
            ((Document) documentExp).sendDocuments(context, selector);
        } else if (documentExp instanceof Collection) {
            ((XDBCollection) ((SaxonConfiguration) context.getConfiguration()).getAdapterContext().getAcmeNode(documentExp)).sendDoc(context, selector);
        }
    }
}
