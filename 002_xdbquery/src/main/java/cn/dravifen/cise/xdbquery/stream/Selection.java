package cn.dravifen.cise.xdbquery.stream;

import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;

/**
 * A pattern tested against the elements and attributes of a document as they stream past.
 */
public interface Selection {
    public int matchesElement(int[] nameStack, int length, int depth);
    public boolean matchesAttribute(int nameCode) throws ValidationException;
    public boolean canMatchAttributes();
    public boolean canMatchElementContent();
    public String typeCheck(ExpressionVisitor visitor, ItemType contextItemType);
    public ItemType getItemType(TypeHierarchy th);
    public void displayExpression(ExpressionPresenter out);
}
