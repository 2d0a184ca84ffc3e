package cn.dravifen.cise.xdbquery;

import cn.dravifen.cise.xdbquery.expression.XDBAbstractExpression;
import cn.dravifen.cise.xdbquery.stream.Selection;
import cn.dravifen.cise.xdbquery.stream.SelectionParser;
import cn.dravifen.cise.xdbquery.stream.StreamingCopy;
import cn.dravifen.cise.xdbquery.stream.UnionSelection;
import cn.dravifen.cise.xdbquery.xpath.MappableGeneralComparison;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.LazyExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.functions.Collection;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.Document;
import net.sf.saxon.functions.Position;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.instruct.ApplyImports;
import net.sf.saxon.instruct.ApplyTemplates;
import net.sf.saxon.instruct.CallTemplate;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.instruct.GlobalVariable;
import net.sf.saxon.instruct.NextMatch;
import net.sf.saxon.instruct.ResultDocument;
import net.sf.saxon.instruct.UserFunction;
import net.sf.saxon.instruct.UserFunctionParameter;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.GlobalVariableDefinition;
import net.sf.saxon.sort.ConditionalSorter;
import net.sf.saxon.sort.DocumentSorter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;

public class XBusOptimizer extends Optimizer {

	private static final long serialVersionUID = 4087765059210114760L;

	public XBusOptimizer(Configuration config) {
	        super(config);
	    }

	    /**
	     * A general comparison stays one through optimization, so the relational mapping can turn it
	     * into SQL (see MappableGeneralComparison); a position() test, and every comparison with
	     * mapping off, is left to Saxon.
	     */
	    public BinaryExpression makeGeneralComparison(Expression p0, int op, Expression p1, boolean backwardsCompatible) {
	        if (!mappingEnabled() || backwardsCompatible || p0 instanceof Position) {
	            return super.makeGeneralComparison(p0, op, p1, backwardsCompatible);
	        }
	        return new MappableGeneralComparison(p0, op, p1);
	    }

	    /**
	     * With mapping on, the where clause of a for over a collection's rows stays a where (a choice in
	     * the for's action) instead of becoming a predicate: served Saxon would build a plain general
	     * comparison there and rewrite it into a quantified expression, while the relational mapping
	     * turns the where's comparisons into the collection's SQL WHERE (XDBAbstractExpression.getWhereFor).
	     */
	    public boolean isVariableReplaceableByDot(Expression filter, Binding[] binding) {
	        if (mappingEnabled() && binding.length == 1 && binding[0] instanceof ForExpression
	                && XDBAbstractExpression.readsCollectionRows(((ForExpression)binding[0]).getSequence(), config.getTypeHierarchy())) {
	            return false;
	        }
	        return super.isVariableReplaceableByDot(filter, binding);
	    }

	    private boolean mappingEnabled() {
	        XDBAdapterContext adapter = (config instanceof SaxonConfiguration) ? ((SaxonConfiguration)config).getAdapterContext() : null;
	        return adapter != null && adapter.mappingEnabled;
	    }

	    /**
	     * Optimize a copy operation, falling back to a streaming copy
	     * when the standard optimizer offers nothing.
	     *
	     * @param select the expression whose result is to be copied
	     */

	    public Expression optimizeCopy(Expression select) throws XPathException {
	        Expression e = super.optimizeCopy(select);
	        if (e!=null) {
	        	return e;
	        }

	        // Final resort: use a streaming copy operation

	        if (!config.isMultiThreading()) {
	            return null;
	        }

	        // The standard optimizer found nothing, so try a streaming copy. On success the new
	        // expression takes select's location, so errors still point at the source.
	        Expression result = optimizeStreamingCopy(select);

	        if (result != null) {
	            ExpressionTool.copyLocationInfo(select, result);
	            trace("Using streaming copy");
	        }

	        return result;
	    }

	    /**
	     * Attempt to use streaming to perform a deep copy of the input node(s).
	     * @param select the expression that is to be copied (in document order)
	     * @return the converted expression, or null if no conversion is possible
	     * @throws XPathException
	     */

	    public Expression optimizeStreamingCopy(Expression select) throws XPathException {
	        // served Saxon lets collection() give many documents and sorts its paths; the stream
	        // delivers the nodes in that order already, document by document
	        if (select instanceof DocumentSorter && ((DocumentSorter)select).getBaseExpression() instanceof PathExpression
	                && ((PathExpression)((DocumentSorter)select).getBaseExpression()).getFirstStep() instanceof Collection) {
	            select = ((DocumentSorter)select).getBaseExpression();
	        }
	        if (!(select instanceof PathExpression)) {
	            if (select instanceof DocumentSorter) {
	                trace("Cannot use streaming copy: expression is not provably in document order");
	            } else {
	                trace("Cannot use streaming copy: not a path expression");
	            }
	            return null;
	        }
	        TypeHierarchy th = getConfiguration().getTypeHierarchy();

	        PathExpression pexp = (PathExpression)select;
	        Expression start = pexp.getFirstStep();
	        if (start instanceof Doc || start instanceof Document || start instanceof Collection) {
	            // OK
	        } else {
	            trace("Cannot use streaming copy: path must start with call on doc(), document() or collection()");
	            return null;
	        }

	        Expression documentExp = start;
	        Expression rest = pexp.getRemainingSteps();

	        // accumulate any predicates as boolean expressions to be applied to the selected nodes
	        Expression filter = Literal.makeLiteral(BooleanValue.TRUE);

	        // Lift nested unions first, so a/(b|c) becomes a/b|a/c. Each branch can then be
	        // checked and turned into a selection on its own.
	        if (rest instanceof PathExpression) {
	            rest = promoteUnion((PathExpression)rest);
	        }

	        if (rest instanceof VennExpression) {
	            Iterator it;
	            Set components = new HashSet();
	            ((VennExpression)rest).gatherComponents(Token.UNION, components);
	            it = components.iterator();
	            while (it.hasNext()) {
	                Expression exp = (Expression)it.next();
	                ItemType type = exp.getItemType(th);
	                if (th.isSubType(type, NodeKindTest.ELEMENT) || th.isSubType(type, NodeKindTest.ATTRIBUTE)) {
	                    // fine
	                } else {
	                    trace("Cannot use streaming copy: each component of union must return elements or attributes");
	                    return null;
	                }
	            }
	        } else {
	            // With no union, the item type of the whole select decides. Mixing elements and
	            // attributes in one result is rejected.
	            ItemType type = select.getItemType(th);
	            if (th.isSubType(type, NodeKindTest.ELEMENT) || th.isSubType(type, NodeKindTest.ATTRIBUTE)) {
	                // fine
	            } else {
	                trace("Cannot use streaming copy: must be either all-elements or all-attributes");
	                return null;
	            }
	        }

	        // Peel filters from the outside in. Each predicate is ANDed onto filter, which starts
	        // as literal true so the first AND has a left operand. For example, doc(...)/a[p][q]
	        // yields true and q and p, with a as the final selection. The loop ends only by
	        // returning, either with a StreamingCopy or with null.
	        while (true) {
	            FilterExpression fexp = null;
	            if (rest instanceof FilterExpression) {
	                fexp = (FilterExpression)rest;
	            } else if (rest instanceof PathExpression) {
	                fexp = convertToFilterExpression((PathExpression)rest, config.getTypeHierarchy());
	            }

	            if (fexp == null) {
	                List reasonForFailure = new ArrayList();
	                // Only the first reason collected is reported. makeSelection may add several
	                // reasons when both sides of a union fail.
	                Selection selection = makeSelection(rest, reasonForFailure);
	                if (selection == null) {
	                    String msg = "(unspecified reason)";
	                    if (!reasonForFailure.isEmpty()) {
	                        msg = reasonForFailure.get(0).toString();
	                    }
	                    trace("Cannot use streaming copy: " + msg);
	                    return null;
	                }
	                return new StreamingCopy(documentExp, selection, filter);
	            } else {
	                Expression nextFilter = fexp.getFilter();
	                // The combined filter is applied to each selected node during the stream, so a
	                // predicate that reads outside that node's subtree cannot be supported.
	                if (!ExpressionTool.isSubtreeExpression(nextFilter)) {
	                    trace("Cannot use streaming copy: filter looks outside subtree");
	                    return null;
	                }
	                filter = new BooleanExpression(filter, Token.AND, nextFilter);
	                rest = fexp.getBaseExpression();
	            }
	        }
	    }

	    /**
	     * Promote unions within path expressions. A union starting after the first "/" can be promoted
	     * to a union at the first "//" level. For example, region/(apac|emea | dealer/@status) can be
	     * promoted as region/apac|region/emea|region/dealer/@status. (For this to have a chance of working,
	     * the given expression must be a path expression)
	     * @param path
	     * @return an expression that provides the same result, but with higher-level unions promoted to the outermost level.
	     */

	    private static Expression promoteUnion(PathExpression path) {
	        Expression start = path.getFirstStep();
	        Expression rest = path.getRemainingSteps();
	        // Recurse first, so that unions nested deeper in the path rise to this level before
	        // operands are gathered.
	        if (rest instanceof PathExpression) {
	            rest = promoteUnion((PathExpression)rest);
	        }
	        List operands = new ArrayList(3);
	        gatherUnionOperands(rest, operands);
	        if (operands.size() < 2) {
	            // there are no promotable unions, so return the original unchanged
	            return path;
	        }
	        // The first branch reuses start and later branches get a copy, so no expression node
	        // is shared between two parents. For example, with rest = b|c|d, the result is (a/b |
	        // a/c) | a/d.
	        Expression p = new PathExpression(start, (Expression)operands.get(0));
	        for (int i=1; i<operands.size(); i++) {
	            p = new VennExpression(p, Token.UNION,
	                    new PathExpression(start.copy(), (Expression)operands.get(i)));
	        }
	        return p;
	    }

	    /**
	     * Method used by promoteUnion() to deal with nested unions. If unions are nested to the right, this results a relatively
	     * deep stack of expression nodes. The purpose of gatherUnionOperands is to flatten this stack so that things like
	     * (a|b)|c|(d|(e|f)) can be handled easily.
	     * @param exp An expression forming part of a union
	     * @param list A list of all the operands whose values are unioned; built up by the method. First the direct
	     * children of exp are added, except for nested union expressions whose children are added recursively.
	     */

	    private static void gatherUnionOperands(Expression exp, List list) {
	        // Only UNION is flattened. Intersect and except expressions stay single operands.
	        // Operands keep left-to-right order, so (a|b)|c gives [a, b, c].
	        if (exp instanceof VennExpression && ((VennExpression)exp).getOperator()==Token.UNION) {
	            Expression[] operands = ((VennExpression)exp).getOperands();
	            gatherUnionOperands(operands[0], list);
	            gatherUnionOperands(operands[1], list);
	        } else {
	            list.add(exp);
	        }
	    }

	    /**
	     * Convert an expression into a selection.
	     */

	    private static Selection makeSelection(Expression exp, List reasonForFailure) throws XPathException {
	        if (exp instanceof VennExpression && ((VennExpression)exp).getOperator()==Token.UNION) {
	            Expression[] operands = ((VennExpression)exp).getOperands();
	            // Both sides are converted even when the first fails, so reasonForFailure can hold
	            // one entry per failing branch.
	            Selection s0 = makeSelection(operands[0], reasonForFailure);
	            Selection s1 = makeSelection(operands[1], reasonForFailure);
	            if (s0 != null && s1 != null) {
	                return new UnionSelection(s0, s1);
	            } else {
	                return null;
	            }
	        } else if (exp instanceof AxisExpression) {
	            return SelectionParser.makePathSelection(exp, reasonForFailure);
	        } else if (exp instanceof PathExpression) {
	            return SelectionParser.makePathSelection(exp, reasonForFailure);
	        } else {
	            reasonForFailure.add("Expression must be a union, path, or axis expression");
	            return null;
	        }
	    }

	    /**
	     * Suppose a path such as A/B in which the final step is a filter expression
	     * is converted to a path A/(B[P]). Or suppose that A/B has been rewritten (e.g. under some context
	     * item type) so that it is a single filter expression. The two cases are equivalent, except that
	     * there is an addtional step in the first case. If the filter expression contains a positional
	     * predicate, the transformation is not valid.
	     * @param pathExp the path expression whose first operand is an expression, and whose second operand is a
	     * filter expression
	     * @param th the type hierarchy cache
	     * @return a filter expression that selects exactly the same node set as the path expression, or null
	     * if no rewrite is possible
	     */

	    @Override
		public FilterExpression convertToFilterExpression(PathExpression pathExp, TypeHierarchy th) throws XPathException {
	        Expression head = pathExp.getFirstStep();
	        Expression tail = pathExp.getRemainingSteps();
	        List path = new ArrayList(3);
	        path.add(head);
	        // Flatten a right-nested path such as A/(B/(C[P])) into path = [A, B] with tail =
	        // C[P].
	        while (tail instanceof PathExpression) {
	            head = ((PathExpression)tail).getFirstStep();
	            path.add(head);
	            tail = ((PathExpression)tail).getRemainingSteps();
	        }
	        // A positional predicate cannot be moved. Its position would count over the whole path
	        // result instead of over each step's result.
	        if (tail instanceof FilterExpression && !((FilterExpression)tail).isPositional(th)) {
	            Expression predicate = ((FilterExpression)tail).getFilter();
	            Expression last = ((FilterExpression)tail).getBaseExpression();
	            // If the base is itself filtered, as in C[Q][P], the rebuilt path is converted
	            // again so that Q is lifted as well.
	            boolean repeat = (last instanceof FilterExpression);
	            // Rebuild from the last step backwards, giving A/(B/C), so the outer filter then
	            // applies to the whole path.
	            for (int i = path.size()-1; i >= 0; i--) {
	                last = new PathExpression((Expression)path.get(i), last);
	            }
	            if (last instanceof PathExpression && repeat) {
	                FilterExpression e = convertToFilterExpression((PathExpression)last, th);
	                if (e != null) {
	                    last = e;
	                }
	            }
	            if (predicate instanceof BooleanExpression) {
	                // decompose a=1 and b=2 into separate predicates
	                return expandComplexFilter(last, predicate);
	            } else {
	                // This appears to be a no-op. But it ensures that the expression in the filter
	                // predicate is processed the second time round by any preceding/following rules
	                FilterExpression fe = new FilterExpression(last, predicate);
	                ExpressionTool.copyLocationInfo(pathExp, fe);
	                trace("Moved predicate to outer level of path expression: ", fe);
	                return fe;
	            }
	        }
	        return null;
	    }

	    /**
	     * Expand a filter predicate consisting of a series of and clauses
	     * into a series of nested filters
	     * @param base the base expression
	     * @param predicate the predicate
	     * @return the expanded FilterExpression
	     */

	    private FilterExpression expandComplexFilter(Expression base, Expression predicate) {
	        // For example, p and q and r becomes base[p][q][r]. Each new filter takes its location
	        // from the previous base.
	        List list = new ArrayList(4);
	        BooleanExpression.listAndComponents(predicate, list);
	        // expand (a and b) to a[b]
	        for (int i=0; i<list.size(); i++) {
	            FilterExpression fe = new FilterExpression(base, (Expression)list.get(i));
	            ExpressionTool.copyLocationInfo(base, fe);
	            base = fe;
	        }
	        trace("Split composite predicate into multiple predicates: ", base);
	        // The cast holds only when at least one component was listed, because otherwise base
	        // is returned unwrapped.
	        return (FilterExpression)base;

	    }

	    /**
	     * Determine whether a filter expression can be indexed.
	     *
	     * @param filter A boolean expression used as a filter.
	     * @return 1 if the left operand depends on the focus, -1 if the right operand does,
	     *         0 if the filter cannot be indexed.
	     */

	    public int isIndexableFilter(Expression filter) {
	        // Only comparisons with this singleton operator are considered. Every other filter
	        // gives 0.
	        if (filter instanceof ComparisonExpression &&
	                ((ComparisonExpression)filter).getSingletonOperator()==Token.FEQ) {
	            return isIndexableComparison((ComparisonExpression) filter);
	        } else {
	            return 0;
	        }
	    }

	    /**
	     * Determine whether a boolean comparison expression can be indexed.
	     *
	     * @param filter A boolean expression used as a filter.
	     * @return 1 if only the left operand depends on the focus, -1 if only the right operand does,
	     *         and 0 in all other cases.
	     */

	    private static int isIndexableComparison(ComparisonExpression filter) {
	        Expression op0 = filter.getOperands()[0];
	        Expression op1 = filter.getOperands()[1];
	        boolean d0f = ((op0.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) != 0);
	        boolean d0v = ((op0.getDependencies() & StaticProperty.DEPENDS_ON_LOCAL_VARIABLES) != 0);
	        boolean d1f = ((op1.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) != 0);
	        boolean d1v = ((op1.getDependencies() & StaticProperty.DEPENDS_ON_LOCAL_VARIABLES) != 0);

	        // Indexable only when exactly one operand depends on the focus and that operand does
	        // not also depend on runtime variables. For example, @code = 'A' gives 1, 'A' = @code
	        // gives -1, and @a = @b gives 0.
	        if (d0f && !d1f && !d0v) {
	            return 1;
	        } else if (d1f && !d0f && !d1v) {
	            return -1;
	        } else {
	            return 0;
	        }
	    }

	    /**
	     * Devise a condition for performing a "conditional sort" on a path A/B.
	     * @param sorter The document-sorter expression wrapping the path A/B
	     * @param path The path expression A/B that is to be sorted
	     */

	    public Expression makeConditionalDocumentSorter(DocumentSorter sorter, PathExpression path) {
	        Expression head = path.getFirstStep();
	        Expression steps = path.getRemainingSteps();
	        int stepProps = steps.getSpecialProperties();

	        // If the path is of the form $v/XYZ and XYZ returns peer nodes, sorting is
	        // only needed when $v holds more than one item.
	        if (head instanceof VariableReference && (stepProps & StaticProperty.ORDERED_NODESET) != 0) {
	            VariableReference ref = (VariableReference)head.copy();
	            // tail($v, 2) holds the items from position 2 on, so exists() is true only when $v
	            // has two or more items. Sorting then runs only in that case. The reference is
	            // copied so the original tree is not shared.
	            TailExpression tailExp = new TailExpression(ref, 2);
	            FunctionCall exists = SystemFunction.makeSystemFunction("exists", new Expression[]{tailExp});
	            return new ConditionalSorter(exists, sorter);
	        }

	        // In every other case the unconditional sorter is kept.
	        return sorter;
	    }

	    /**
	     * Attempt to inline a function call.
	     * @param functionCall
	     * @param visitor
	     */

	    public Expression tryInlineFunctionCall(UserFunctionCall functionCall, ExpressionVisitor visitor,
	    		ItemType contextItemType) {
	        UserFunction function = functionCall.getFunction();
	        List calledFunctions = new ArrayList(10);
	        ExpressionTool.gatherCalledFunctions(function.getBody(), calledFunctions);
	        // A function is inlined only when its body calls no user functions, creates no result
	        // documents, has an expression size of at most 15, and is not a memo function.
	        boolean isInlineable =
	            calledFunctions.isEmpty() && 
	            // Only inline functions not involved in recursion
	            !maybeCreatesResultDocument(function.getBody()) && 
	            // Only inline functions that don't create result documents (need to trace document events)
	            (ExpressionTool.expressionSize(function.getBody()) <= 15) && 
	            // Only inline functions that aren't too big
	            !function.isMemoFunction();
	            // Only inline functions that aren't memo functions
	            
	        if (isInlineable) {
	            Expression newBody;
	            try {
	                // Some bodies cannot be copied. The call is then kept rather than inlining the
	                // shared original body.
	                newBody = function.getBody().copy();
	            } catch (UnsupportedOperationException err) {
	                return functionCall;
	            }
	            UserFunctionParameter[] params = function.getParameterDefinitions();
	            // handle parameters by creating local variable declarations
	            for (int p=params.length-1; p >= 0; p--) {
	                UserFunctionParameter param = params[p];

	                LetExpression let = new LetExpression();
	                let.setRequiredType(param.getRequiredType());
	                let.setVariableQName(param.getVariableQName());
	                let.setSequence(functionCall.getArguments()[p]);
	                let.setAction(newBody);

	                // fix the references to the variable, converting it from a VariableReference to the required Expression
	                ExpressionTool.rebindVariableReferences(newBody, param, let);
	                newBody = let;

	            }
	            // The inlined tree takes the call's container, so its location and context are
	            // those of the call site.
	            newBody.setContainer(functionCall.getContainer());
	            try {
	                trace("Moved function "
	                        + function.getFunctionName().getDisplayName()
	                        + " inline: ", newBody);
	                // The inlined body is not yet checked, so it goes through the full simplify,
	                // type-check and optimize sequence for the call's context item type.
	                return newBody.simplify(visitor).typeCheck(visitor, contextItemType).optimize(visitor, contextItemType);
	            } catch (XPathException e) {
	                return functionCall;
	                // inline expansion is speculative, so any error here just keeps the original call
	            }

	        } else {
	            return functionCall;
	        }
	    }

	    /**
	     * Ask whether there are any constructs in the query that generate secondary result documents
	     * @param exp the root of the expression tree to be examined
	     * @return true if there are any result-document elements in the tree
	     */

	    private static boolean maybeCreatesResultDocument(Expression exp) {
	        // Template calls and imports count as possible result-document producers, because the
	        // templates they reach are not part of this expression tree.
	        if (exp instanceof ResultDocument ||
	                exp instanceof CallTemplate ||
	                exp instanceof ApplyTemplates ||
	                exp instanceof NextMatch ||
	                exp instanceof ApplyImports) {
	            return true;
	        } else {
	            Iterator iter = exp.iterateSubExpressions();
	            while (iter.hasNext()) {
	                if (maybeCreatesResultDocument((Expression)iter.next())) {
	                    return true;
	                }
	            }
	            return false;
	        }
	    }

	    /**
	        * Decide whether any sub-expressions within the expression tree can
	        * be promoted to a global variable, and if so, promote them
	        */

	       public Expression promoteExpressionsToGlobal(Expression body, ExpressionVisitor visitor) throws XPathException {
	           PromotionOffer offer = new PromotionOffer(this);
	           offer.action = PromotionOffer.EXTRACT_GLOBAL_VARIABLES;
	           offer.visitor = visitor;

	           // A null from promote means nothing was promoted, and the body is returned
	           // unchanged.
	           Expression p = body.promote(offer);
	           if (p != null) {
	               return p;
	           } else {
	               return body;
	           }
	       }

	       /**
	        * Attempt to extract a global variable. The expression is replaced by a variable reference
	        * bound to a newly compiled global variable.
	        */

	       public Expression extractGlobalVariables(Expression body, ExpressionVisitor visitor) throws XPathException {
	           Executable exec = visitor.getExecutable();
	           GlobalVariableDefinition gvd = new GlobalVariableDefinition();
	           gvd.setIsParameter(false);
	           gvd.setSystemId(body.getSystemId());
	           gvd.setLineNumber(body.getLineNumber());
	           // A lazy wrapper is stripped, so the global variable holds the underlying
	           // expression and its type.
	           if (body instanceof LazyExpression) {
	               body = ((LazyExpression)body).getBaseExpression();
	           }
	           gvd.setValueExpression(body);
	           // The declared type is derived from the body's item type and cardinality, so the
	           // type check of the compiled variable accepts the body as it stands.
	           gvd.setRequiredType(
	                   SequenceType.makeSequenceType(
	                    body.getItemType(exec.getConfiguration().getTypeHierarchy()),
	                        body.getCardinality()));
	           StructuredQName varName = new StructuredQName("gg", "http://saxon.sf.net/", "gg" + gvd.hashCode());
	           gvd.setVariableQName(varName);

	           // The slot is allocated in the executable's global variable map before compile,
	           // which receives it.
	           int slot = exec.getGlobalVariableMap().allocateSlotNumber(varName);

	           VariableReference ref = new VariableReference();
	           // The reference returned to the caller is registered with the definition before
	           // compile.
	           gvd.registerReference(ref);

	           GlobalVariable gv = gvd.compile(exec, slot);
	           visitor.setExecutable(exec);
	           gvd.typeCheck(visitor);

	           gv.init(body, varName);

	           trace("Extracted global variable: ", body);
	           return ref;

	       }
}
