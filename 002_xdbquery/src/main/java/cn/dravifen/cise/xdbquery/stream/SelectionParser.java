/*
 * Flattens a Saxon path expression into its axis steps, then checks each step in order and copies
 * its axis and node test into the parallel arrays that PathSelection matches against. The first
 * unsupported step ends the check, adding one reason and returning null.
 */
package cn.dravifen.cise.xdbquery.stream;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.om.Axis;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.type.Type;

/**
 * Turns an axis or path expression into a PathSelection.
 */
public class SelectionParser {

    /**
     * Returns null, with the reason added to reasonForFailure, when the expression is not a path
     * of child or descendant steps selecting elements, ending optionally in an attribute step.
     */
    public static PathSelection makePathSelection(Expression exp, List reasonForFailure) {
        // Steps are collected left to right, so index i of the arrays is the i-th step of the
        // path.
        List steps = new ArrayList();
        if (!gatherSteps(exp, steps, reasonForFailure)) {
            return null;
        }
        byte[] axes = new byte[steps.size()];
        NodeTest[] tests = new NodeTest[steps.size()];
        for (int i = 0; i < axes.length; i++) {
            AxisExpression step = (AxisExpression)steps.get(i);
            axes[i] = step.getAxis();
            tests[i] = step.getNodeTest();
            // A step with no node test is treated as matching any node.
            if (tests[i] == null) {
                tests[i] = AnyNodeTest.getInstance();
            }
            boolean isLast = (i == axes.length-1);
            // The attribute axis is accepted only at the end, so attributes are selected only from
            // the last matched element.
            if (axes[i] == Axis.ATTRIBUTE) {
                if (!isLast) {
                    reasonForFailure.add("An attribute step must be the last step of the path");
                    return null;
                }
            } else if (axes[i] == Axis.DESCENDANT_OR_SELF) {
                // //@a comes as descendant-or-self::element()/attribute::a
                boolean beforeAttribute = (i == axes.length-2 && ((AxisExpression)steps.get(i+1)).getAxis() == Axis.ATTRIBUTE);
                // A descendant-or-self step must be followed by another step and test node(), or
                // test element() just before the attribute. For example, a//b gives child::a,
                // descendant-or-self::node(), child::b.
                if (isLast || !(tests[i] == AnyNodeTest.getInstance() || beforeAttribute && tests[i] == NodeKindTest.ELEMENT)) {
                    reasonForFailure.add("descendant-or-self is supported only as descendant-or-self::node() within the path");
                    return null;
                }
            } else if (axes[i] == Axis.CHILD || axes[i] == Axis.DESCENDANT) {
                // Tests such as node() or text() on a child or descendant step have a primitive
                // type other than ELEMENT and are rejected.
                if (tests[i].getPrimitiveType() != Type.ELEMENT) {
                    reasonForFailure.add("Each child or descendant step must select elements");
                    return null;
                }
            } else {
                // Any other axis, such as parent or following, is rejected with its name in the
                // reason.
                reasonForFailure.add("The " + Axis.axisName[axes[i]] + " axis cannot be streamed");
                return null;
            }
        }
        return new PathSelection(axes, tests);
    }

    /**
     * Recursing on the first step and then the remaining steps flattens nested PathExpressions in
     * path order. Any other kind of expression stops the walk.
     */
    private static boolean gatherSteps(Expression exp, List steps, List reasonForFailure) {
        if (exp instanceof AxisExpression) {
            steps.add(exp);
            return true;
        } else if (exp instanceof PathExpression) {
            return gatherSteps(((PathExpression)exp).getFirstStep(), steps, reasonForFailure)
                    && gatherSteps(((PathExpression)exp).getRemainingSteps(), steps, reasonForFailure);
        } else {
            reasonForFailure.add("Each step of the path must be an axis step without predicates");
            return false;
        }
    }
}
