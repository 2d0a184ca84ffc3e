package cn.dravifen.cise.xdbquery.stream;

import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.om.Axis;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * A path of axis steps from the document node: child and descendant steps that select elements,
 * and optionally an attribute step as the last one. A descendant-or-self::node() step stands for
 * any number of elements, as in a//b.
 */
public class PathSelection implements Selection {

    /**
     * Match kind for an element whose attributes the last step may select.
     */
    private static final int ATTRIBUTE_OWNER = 2;

    private byte[] axes;
    private NodeTest[] tests;

    public PathSelection(byte[] axes, NodeTest[] tests) {
        this.axes = axes;
        this.tests = tests;
    }

    /**
     * The stack holds the names of the open elements, outermost first; the path is matched from
     * the document node, that is from index depth (a negative depth counts as 0).
     */
    public int matchesElement(int[] nameStack, int length, int depth) {
        int last = axes.length;
        int kind = 1;
        if (axes[last-1] == Axis.ATTRIBUTE) {
            last--;
            kind = ATTRIBUTE_OWNER;
        }
        if (matches(nameStack, length, 0, last, depth < 0 ? 0 : depth)) {
            return kind;
        }
        return 0;
    }

    /**
     * True when steps from step up to end take exactly the elements from index up to length.
     */
    private boolean matches(int[] nameStack, int length, int step, int end, int index) {
        if (step == end) {
            return index == length;
        }
        if (axes[step] == Axis.DESCENDANT_OR_SELF) {
            for (int i = index; i <= length; i++) {
                if (matches(nameStack, length, step+1, end, i)) {
                    return true;
                }
            }
            return false;
        }
        // a child step takes the next element only, a descendant step any later one
        int to = (axes[step] == Axis.CHILD ? index+1 : length);
        for (int i = index; i < to && i < length; i++) {
            if (tests[step].matches(Type.ELEMENT, nameStack[i], -1)
                    && matches(nameStack, length, step+1, end, i+1)) {
                return true;
            }
        }
        return false;
    }

    public boolean matchesAttribute(int nameCode) {
        return canMatchAttributes() && tests[tests.length-1].matches(Type.ATTRIBUTE, nameCode, -1);
    }

    public boolean canMatchAttributes() {
        return axes[axes.length-1] == Axis.ATTRIBUTE;
    }

    public boolean canMatchElementContent() {
        return !canMatchAttributes();
    }

    /**
     * The path starts at a document node, so it cannot apply to an atomic context item.
     */
    public String typeCheck(ExpressionVisitor visitor, ItemType contextItemType) {
        if (contextItemType != null && contextItemType.isAtomicType()) {
            return "The context item for a streamed path must be a node";
        }
        return null;
    }

    public ItemType getItemType() {
        return tests[tests.length-1];
    }

    public ItemType getItemType(TypeHierarchy th) {
        return getItemType();
    }

    public void displayExpression(ExpressionPresenter out) {
        out.startElement("pathSelection");
        out.emitAttribute("path", toString());
        out.endElement();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < axes.length; i++) {
            sb.append('/').append(Axis.axisName[axes[i]]).append("::").append(tests[i]);
        }
        return sb.toString();
    }
}
