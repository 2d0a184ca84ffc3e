/*
 * Sits at the head of an event pipeline, tracking the element names, namespaces and open receivers
 * of the current path, and tests every registered watch at each start tag. A matching watch is
 * activated, and any receiver it returns is opened and fed copies of all later events until the
 * matched element ends; then the receiver is closed and the watch deactivated. Every event is also
 * passed unchanged to the next receiver. It resolves prefixes from the namespaces in scope, so
 * watches use it as their namespace resolver.
 */
package cn.dravifen.cise.xdbquery.stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

public class WatchManager extends ProxyReceiver implements NamespaceResolver{

    /**
     * The three per-element arrays share elementStackTop as their height and grow together.
     */
    private int[] elementStack = new int[20];		// stack of element name codes
    private int[] receiverCountStack = new int[20];	// parallel stack containing the number of receivers opened for this element
    private int[] namespaceCountStack = new int[20];	// parallel stack containing the number of namespaces declared on this element

    protected int elementStackTop = 0;
    /**
     * Each entry packs a prefix code in the high 16 bits and a URI code in the low 16 bits, which
     * is how getURIForPrefix and iteratePrefixes unpack them.
     */
    private int[] namespaceStack = new int[20];	// stack of namespace codes
    private int namespaceStackTop = 0;
    protected List watchList = new ArrayList(10);
    /**
     * Holds one list of activated watches per open element, pushed on startElement even when empty
     * so that endElement can always pop one.
     */
    protected Stack activeWatchStack = new Stack();

    /**
     * Receivers of all active matches, outermost first; receiverCountStack says how many of them
     * belong to each element.
     */
    private Stack activeReceiverStack = new Stack();
    /**
     * Last location seen; it is passed to deactivate because endElement carries no location.
     */
    private int lastLocationId = 0;

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {
        ValidationException ve = null;
        // Doubles capacity when full; for example, at a depth of 20 the arrays grow to 40.
        if (elementStackTop + 1 > elementStack.length) {
            int[] newElementStack = new int[elementStackTop * 2];
            System.arraycopy(elementStack, 0, newElementStack, 0, elementStackTop);
            elementStack = newElementStack;
            int[] newReceiverCountStack = new int[elementStackTop * 2];
            System.arraycopy(receiverCountStack, 0, newReceiverCountStack, 0, elementStackTop);
            receiverCountStack = newReceiverCountStack;
            int[] newNamespaceCountStack = new int[elementStackTop * 2];
            System.arraycopy(namespaceCountStack, 0, newNamespaceCountStack, 0, elementStackTop);
            namespaceCountStack = newNamespaceCountStack;
        }
        elementStack[elementStackTop] = nameCode;
        receiverCountStack[elementStackTop] = 0;
        namespaceCountStack[elementStackTop++] = 0;
        List activeWatchList = new ArrayList(0);
        // test for matching watches
        for (int i = 0; i < watchList.size(); i++) {
            Watch watch = (Watch)watchList.get(i);
            boolean active = notifyWatch(watch, locationId);
            if (active) {
                activeWatchList.add(watch);
            }
        }
        activeWatchStack.push(activeWatchList);
            
        // offer the event to all matched pipelines
        int totalReceivers = activeReceiverStack.size();
        for (int i = 0; i < totalReceivers; i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            try {
                out.startElement(nameCode, typeCode, locationId, properties);
            } catch (ValidationException err) {
                // A validation failure from one receiver is held so that the remaining receivers
                // and the next receiver still see the event; only the last such error is thrown at
                // the end.
                ve = err;
            }
        }

        // are there any namespaces to notify?
        int newReceivers = receiverCountStack[elementStackTop - 1];
        // The receivers at the top of the stack, the ones opened here, are sent every namespace
        // code in scope, because they missed the declarations on ancestor elements.
        for (int i = totalReceivers - newReceivers; i < totalReceivers; i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            for (int nsIndex = 0; nsIndex < namespaceStackTop; nsIndex++) {
                out.namespace(namespaceStack[nsIndex], 0);
            }
        }

        // offer the event to the next event filter in the chain
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);

        if (ve != null) {
            throw ve;
        }
        lastLocationId = locationId;
	}

    /**
     * Test an element against one watch. If it matches, activate the watch and open its receiver
     *
     * @param watch the watch
     * @param locationId location of this event in compiled stylesheet
     * @throws net.sf.saxon.trans.XPathException
     */

    private boolean notifyWatch(Watch watch, int locationId) throws XPathException {

        // The whole name path down to this element, its length and the watch's origin depth go to
        // the selection; a zero result means no match.
        int matchKind = watch.getSelection().matchesElement(
                elementStack, elementStackTop, watch.getOriginDepth());
        if (matchKind != 0) {
            // we got a match...
            Receiver out = watch.activate(locationId, matchKind);
            // A watch that returns no receiver still counts as active and is deactivated at the
            // element's end.
            if (out != null) {
                out.open();
                activeReceiverStack.push(out);
                // Counting per element lets endElement close exactly the receivers opened here.
                receiverCountStack[elementStackTop - 1]++;
            }
            return true;
        } else {
            return false;
        }
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        for (int i = 0; i < activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.attribute(nameCode, typeCode, value, locationId, properties);
        }
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
        lastLocationId = locationId;
    }
    
    public void namespace(int namespaceCode, int properties) throws XPathException {
        namespaceCountStack[elementStackTop - 1]++;
        if (namespaceStackTop >= namespaceStack.length) {
            int[] newNamespaceStack = new int[namespaceStackTop * 2];
            System.arraycopy(namespaceStack, 0, newNamespaceStack, 0, namespaceStackTop);
            namespaceStack = newNamespaceStack;
        }
        namespaceStack[namespaceStackTop++] = namespaceCode;

        for (int i = 0; i < activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.namespace(namespaceCode, properties);
        }

        nextReceiver.namespace(namespaceCode, properties);
    }
    
	/**
	 * Text is copied to every open receiver before the next receiver sees it, as are comments,
	 * processing instructions and startContent below.
	 */
	public void characters(CharSequence chars, int locationId, int properties)
	throws XPathException {
		// offer the event to all matched pipelines
		for (int i=0; i<activeReceiverStack.size(); i++) {
		    Receiver out = (Receiver)activeReceiverStack.get(i);
		    out.characters(chars, locationId, properties);
		}
		nextReceiver.characters(chars, locationId, properties);
        lastLocationId = locationId;
	}

	public void endElement() throws XPathException {
		// offer the event to all matched pipelines
		for (int i=0; i<activeReceiverStack.size(); i++) {
		    Receiver out = (Receiver)activeReceiverStack.get(i);
		    out.endElement();
		}

		elementStackTop--;
		// Discards the namespaces declared on the element just ended, restoring the in-scope set
		// of its parent.
		namespaceStackTop -= namespaceCountStack[elementStackTop];
		// close all matching pipelines started on the equivalent startElement event
		int drop = receiverCountStack[elementStackTop];
		receiverCountStack[elementStackTop] = 0;
		// Pops in reverse order of opening; the receivers for this element are on top because
		// everything opened deeper has already been popped.
		for (int i=0; i<drop; i++) {
		    Receiver out = (Receiver)activeReceiverStack.pop();
		    out.close();
		}

		// deactivate the watches that matched this element
		List activeWatchList = (List)activeWatchStack.pop();
		for (int i=0; i<activeWatchList.size(); i++) {
		    Watch watch = (Watch)activeWatchList.get(i);
            watch.deactivate(lastLocationId);
		}
		// A watch added at depth d is closed and removed once an element ends and the depth falls
		// back to d; i-- keeps the index on the watch that shifted into the removed slot.
		for (int i=0; i<watchList.size(); i++) {
		    Watch watch = (Watch)watchList.get(i);
		    if (watch.getOriginDepth() == elementStackTop) {
				watch.close();
				watchList.remove(i--);
		    }
		}
		// offer the event to the rest of the pipeline
		nextReceiver.endElement();
	}

	public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
		for (int i=0; i<activeReceiverStack.size(); i++) {
		    Receiver out = (Receiver)activeReceiverStack.get(i);
		    out.comment(chars, locationId, properties);
		}
		nextReceiver.comment(chars, locationId, properties);
	}

	public void processingInstruction(String target, CharSequence data, int locationId, int properties)
	throws XPathException {
		for (int i=0; i<activeReceiverStack.size(); i++) {
		    Receiver out = (Receiver)activeReceiverStack.get(i);
		    out.processingInstruction(target, data, locationId, properties);
		}
		nextReceiver.processingInstruction(target, data, locationId, properties);
	}

	public void startContent() throws XPathException {
		for (int i=0; i<activeReceiverStack.size(); i++) {
		    Receiver out = (Receiver)activeReceiverStack.get(i);
		    out.startContent();
		}
		nextReceiver.startContent();
	}	    
	
    public static final List EMPTY_WATCH_LIST = Collections.EMPTY_LIST;
    
    /**
     * The current depth becomes the watch's origin; the pipeline configuration must already be
     * set, because it is passed on here.
     */
    public void addWatch(Watch watch) {
        watchList.add(watch);
        watch.setPipelineConfiguration(getPipelineConfiguration());
        watch.setNamespaceResolver(this);
        watch.setOriginDepth(elementStackTop);
    }

    public String getURIForPrefix(String prefix, boolean useDefault) {
        NamePool pool = getNamePool();
        // With useDefault false, the empty prefix resolves to no namespace without searching.
        if (!useDefault && prefix.length() == 0) {
            return "";
        }
        int prefixCode = pool.getCodeForPrefix(prefix);
        if (prefixCode == -1) {
            return null;
        }
        // Searches the innermost declarations first, so the nearest binding wins; a URI code of 0
        // marks an undeclaration and stops the search.
        for (int i = namespaceStackTop - 1; i >= 0; i--) {
            if ((namespaceStack[i]>>16) == prefixCode) {
                int uriCode = namespaceStack[i] & 0xffff;
                if (uriCode == 0) {
                    break;
                } else {
                    return pool.getURIFromURICode((short)uriCode);
                }
            }
        }
        // When nothing is found, the default prefix maps to no namespace and any other prefix is
        // unbound.
        if (prefixCode == 0) {
            return "";
        }
        return null;
    }
    
    /**
     * Get an iterator over all the prefixes declared in this namespace context.
     */

    public Iterator iteratePrefixes() {
        NamePool pool = getNamePool();
        Set declaredPrefixes = new HashSet(5);
        IntHashSet undeclaredPrefixes = new IntHashSet(5);
        // Because the scan starts innermost, a prefix undeclared at an inner level hides outer
        // declarations of it, and the set drops duplicates from redeclarations.
        for (int i = namespaceStackTop - 1; i >= 0; i--) {
            int prefixCode = namespaceStack[i] >> 16;
            int uriCode = namespaceStack[i] & 0xffff;
            if (uriCode == 0) {
                undeclaredPrefixes.add(prefixCode);
            } else {
                if (!undeclaredPrefixes.contains(prefixCode)) {
                    declaredPrefixes.add(pool.getPrefixFromNamespaceCode(namespaceStack[i]));
                }
            }
        }
        return declaredPrefixes.iterator();
    }
}
