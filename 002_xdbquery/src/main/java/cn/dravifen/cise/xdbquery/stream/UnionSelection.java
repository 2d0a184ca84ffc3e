/*
 * Matches wherever either of two selections matches, putting every question to both sides and
 * combining their answers.
 */
package cn.dravifen.cise.xdbquery.stream;

import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;

public class UnionSelection implements Selection {
    private Selection left, right;

    public UnionSelection(Selection left, Selection right) {
        this.left = left;
        this.right = right;
    }

	/**
	 * Bitwise OR of both match kinds, so both sides are always evaluated; for example left 1 and
	 * right 0 give 1, and any non-zero result counts as a match in the watch manager.
	 */
	public int matchesElement(int[] nameStack, int length, int depth) {
        return left.matchesElement(nameStack, length, depth)
                | right.matchesElement(nameStack, length, depth);
    }

    public boolean matchesAttribute(int attCode) throws ValidationException {
    	if( left.matchesAttribute(attCode)||right.matchesAttribute(attCode) )
    		return true;
        return false;
            
    }

    public boolean canMatchAttributes() {
    	if( left.canMatchAttributes()||right.canMatchAttributes() )
    		return true;
    	return false;
    }

    public boolean canMatchElementContent() {
    	if( left.canMatchElementContent()||right.canMatchElementContent() )
    		return true;
    	return false;
    }

    /**
     * The right side is checked only if the left reports no error, so when both fail only the
     * left's message is returned.
     */
    public String typeCheck(ExpressionVisitor visitor, ItemType contextItemType) {
        String err = left.typeCheck(visitor, contextItemType);
        if( err==null )
        	err = right.typeCheck(visitor, contextItemType);
        return err;
    }

    /**
     * The common supertype of both sides can be wider than either side's own type.
     */
    public ItemType getItemType(TypeHierarchy th) {
        return Type.getCommonSuperType(left.getItemType(th), right.getItemType(th), th);
    }

    public void displayExpression(ExpressionPresenter out) {
        out.startElement("union");
        left.displayExpression(out);
        right.displayExpression(out);
        out.endElement();
    }
}
