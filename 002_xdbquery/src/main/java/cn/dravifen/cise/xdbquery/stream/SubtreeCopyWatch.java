/*
 * Copies each subtree that the selection matches into a tiny tree of its own and hands the
 * finished roots to a sequence writer. The watch manager calls activate when a matching item
 * starts and deactivate when it ends, and each call pushes or pops one entry on builderStack.
 * Output waits until that stack is empty, so nested matches are written together in the order
 * their start tags arrived.
 */
package cn.dravifen.cise.xdbquery.stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.EmptySequence;

public class SubtreeCopyWatch implements Watch {
		
	Selection selection;
	SequenceWriter pusher;
	
	/**
	 * Holds one entry for each activate not yet deactivated: a PendingItem for an element match,
	 * an AttributeCopier otherwise.
	 */
	Stack builderStack = new Stack();
	List pendingOutput = new ArrayList(5);
	PipelineConfiguration pipe;	
	
	int forestSize = 0;
	TinyBuilder previousBuilder;
	
	public SubtreeCopyWatch(Selection selection,
			PipelineConfiguration pipe,
			SequenceWriter pusher) {
		super();
		this.selection = selection;
		this.pipe = pipe;
		this.pusher = pusher;
	}

	public Selection getSelection(){
		return selection;
	}

	public void setPipelineConfiguration(PipelineConfiguration pipe) {
		this.pipe = pipe;
	}

	public void setNamespaceResolver(NamespaceResolver resolver) {
		// NO-OP
	}

	public void setOriginDepth(int depth) {
		// NO-OP		
	}

	/**
	 * With -1 here, the manager's check for closing watches never removes this watch, because that
	 * check compares origin depth with an element depth of zero or more; setOriginDepth is
	 * ignored.
	 */
	public int getOriginDepth() {
		return -1;
	}
	
    public Receiver activate(int locationId, int matchKind) throws ValidationException {
		// bit 1 of the match kind signals an element match
		if ((matchKind&1) != 0) {
		    TinyBuilder builder;
		    if (pendingOutput.isEmpty()) {
		    	// Only an outermost match may reuse the retained builder, and only up to 50 times
		    	// in a row before a fresh one replaces it; a nested match always gets a new
		    	// builder because the outer one is still building.
		    	if (forestSize<50 && previousBuilder!=null) {
		    		// reuse a previous document tree to save memory
		    		builder = previousBuilder;
		    		forestSize++;
		    	} else {
		    		// if the forest is due for recycling, discard it
		    		forestSize = 0;
		    		builder = new TinyBuilder();
		    		if (previousBuilder!=null) {
		    			previousBuilder = null;
		    		}
		    		previousBuilder = builder;
		    	}
		    } else {
		    	builder = new TinyBuilder();
		    }
		    builder.setPipelineConfiguration(pipe);
		    // The slot is reserved now, holding a placeholder, so the root lands at the position
		    // of its start tag even though inner matches finish first.
		    PendingItem item = new PendingItem(pendingOutput.size(), builder);
		    pendingOutput.add(EmptySequence.getInstance());
		    builderStack.push(item);
		    return builder;
		} else {
		    AttributeCopier copier = new AttributeCopier(selection, pusher);
		    builderStack.push(copier);
		    return copier;
		}
	}
	
    public void close() throws XPathException {
		pusher.close();
    }
    
    public void deactivate(int locationId) throws XPathException {
        Object popped = builderStack.pop();
        if (popped instanceof PendingItem) {
		    PendingItem item = (PendingItem)popped;
		    TinyBuilder builder = item.builder;
		    int seq = item.sequence;
		    NodeInfo root = builder.getCurrentRoot();
		    builder.reset();
		    pendingOutput.set(seq, root);
		}
	
		// Example: an outer element matched into slot 0 and an inner one into slot 1; the inner
		// ends first and fills slot 1, then the outer fills slot 0, and only then are both
		// written, outer first.
		if (builderStack.isEmpty()) {
		    for (int i=0; i<pendingOutput.size(); i++) {
		    	pusher.write((NodeInfo)pendingOutput.get(i));
		    }
		    pendingOutput.clear();
		    return;
		}
    }

	private static class PendingItem {
		public int sequence;
		public TinyBuilder builder;
		public PendingItem(int sequence, TinyBuilder builder) {
			this.sequence = sequence;
			this.builder = builder;
		}
	}	
}
