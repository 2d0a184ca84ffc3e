package cn.dravifen.cise.xdbquery;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.PathMap;
import net.sf.saxon.om.Axis;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * Passes on the parts of a document that the path map shows the query reaches, and drops the rest.
 * An element is kept when some path of the map reaches it or leads below it; a node that the query
 * returns or atomizes, or where its path ends, is kept with all its content. A map that uses other than downward axes, or
 * whose paths defy analysis, keeps the whole document.
 */
public class XMLProjector extends ProxyReceiver {
    private PathMap.PathMapRoot map;
    private boolean keepEverything;
    private Stack stateStack = new Stack();	// one State per open element, the document's at the bottom
    private int skipDepth = 0;	// depth inside a dropped element

    public XMLProjector(PathMap.PathMapRoot map) {
        this.map = map;
        keepEverything = map.hasUnknownDependencies() || !isDownward(map, new ArrayList());
        stateStack.push(makeState(new ArrayList(), null));
        ((State)stateStack.peek()).nodes.add(map);
        close((State)stateStack.peek(), Type.DOCUMENT, -1);
    }

    private static boolean isDownward(PathMap.PathMapNode node, List seen) {
        if (seen.contains(node)) {
            return true;
        }
        seen.add(node);
        PathMap.PathMapArc[] arcs = node.getArcs();
        for (int i = 0; i < arcs.length; i++) {
            byte axis = arcs[i].getStep().getAxis();
            if (axis != Axis.CHILD && axis != Axis.DESCENDANT && axis != Axis.DESCENDANT_OR_SELF
                    && axis != Axis.SELF && axis != Axis.ATTRIBUTE) {
                return false;
            }
            if (!isDownward(arcs[i].getTarget(), seen)) {
                return false;
            }
        }
        return true;
    }

    private static class State {
        List nodes = new ArrayList();	// map nodes that stand at this node
        List carried = new ArrayList();	// map nodes whose descendant arcs reach below this node
        boolean keepAll;
    }

    /**
     * Builds the state of a node from the map nodes that reach it.
     */
    private State makeState(List reaching, State parent) {
        State s = new State();
        s.keepAll = parent != null && parent.keepAll;
        s.nodes.addAll(reaching);
        return s;
    }

    /**
     * Adds the targets of self and descendant-or-self arcs that match the node itself, then notes
     * what the nodes standing here ask for.
     */
    private void close(State s, int kind, int nameCode) {
        for (int n = 0; n < s.nodes.size(); n++) {
            PathMap.PathMapNode node = (PathMap.PathMapNode)s.nodes.get(n);
            PathMap.PathMapArc[] arcs = node.getArcs();
            // a node the map leads to but not beyond is kept whole: Saxon's map does not mark every
            // use of a node's content (string() for one)
            if (node.isReturnable() || node.isAtomized() || arcs.length == 0) {
                s.keepAll = true;
            }
            for (int i = 0; i < arcs.length; i++) {
                AxisExpression step = arcs[i].getStep();
                byte axis = step.getAxis();
                if ((axis == Axis.SELF || axis == Axis.DESCENDANT_OR_SELF)
                        && matches(step.getNodeTest(), kind, nameCode)
                        && !s.nodes.contains(arcs[i].getTarget())) {
                    s.nodes.add(arcs[i].getTarget());
                }
                if ((axis == Axis.DESCENDANT || axis == Axis.DESCENDANT_OR_SELF) && !s.carried.contains(node)) {
                    s.carried.add(node);
                }
            }
        }
    }

    private static boolean matches(NodeTest test, int kind, int nameCode) {
        return test == null || test.matches(kind, nameCode, -1);
    }

    /**
     * The map nodes that reach a child of kind and name from the state s.
     */
    private List reach(State s, int kind, int nameCode, boolean attribute) {
        List result = new ArrayList();
        for (int n = 0; n < s.nodes.size() + s.carried.size(); n++) {
            boolean own = n < s.nodes.size();
            PathMap.PathMapNode node = (PathMap.PathMapNode)(own ? s.nodes.get(n) : s.carried.get(n - s.nodes.size()));
            PathMap.PathMapArc[] arcs = node.getArcs();
            for (int i = 0; i < arcs.length; i++) {
                AxisExpression step = arcs[i].getStep();
                byte axis = step.getAxis();
                boolean fits = attribute ? (own && axis == Axis.ATTRIBUTE)
                        : (own && axis == Axis.CHILD) || axis == Axis.DESCENDANT || axis == Axis.DESCENDANT_OR_SELF;
                if (fits && matches(step.getNodeTest(), kind, nameCode) && !result.contains(arcs[i].getTarget())) {
                    result.add(arcs[i].getTarget());
                }
            }
        }
        return result;
    }

    private boolean keeps(int kind, int nameCode) {
        if (keepEverything) {
            return true;
        }
        State s = (State)stateStack.peek();
        return s.keepAll || !reach(s, kind, nameCode, kind == Type.ATTRIBUTE).isEmpty();
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        if (skipDepth > 0) {
            skipDepth++;
            return;
        }
        if (!keepEverything) {
            State parent = (State)stateStack.peek();
            State s = makeState(reach(parent, Type.ELEMENT, nameCode, false), parent);
            s.carried.addAll(parent.carried);
            close(s, Type.ELEMENT, nameCode);
            if (!s.keepAll && s.nodes.isEmpty() && s.carried.isEmpty()) {
                skipDepth = 1;
                return;
            }
            stateStack.push(s);
        }
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
        if (skipDepth == 0) {
            nextReceiver.namespace(namespaceCode, properties);
        }
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        if (skipDepth == 0 && keeps(Type.ATTRIBUTE, nameCode)) {
            nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
        }
    }

    public void startContent() throws XPathException {
        if (skipDepth == 0) {
            nextReceiver.startContent();
        }
    }

    public void endElement() throws XPathException {
        if (skipDepth > 0) {
            skipDepth--;
            return;
        }
        if (!keepEverything) {
            stateStack.pop();
        }
        nextReceiver.endElement();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (skipDepth == 0 && keeps(Type.TEXT, -1)) {
            nextReceiver.characters(chars, locationId, properties);
        }
    }

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        if (skipDepth == 0 && keeps(Type.COMMENT, -1)) {
            nextReceiver.comment(chars, locationId, properties);
        }
    }

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
            throws XPathException {
        if (skipDepth == 0 && keeps(Type.PROCESSING_INSTRUCTION, -1)) {
            nextReceiver.processingInstruction(target, data, locationId, properties);
        }
    }
}
