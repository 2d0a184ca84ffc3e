package cn.dravifen.cise.xdbquery.stream;

import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

public class PathSelection implements Selection {

    public int matchesElement(int[] nameStack, int length, int depth) {
        return 0;
    }

    public boolean matchesAttribute(int nameCode) {
        return false;
    }

    public boolean canMatchAttributes() {
        return false;
    }

    public boolean canMatchElementContent() {
        return false;
    }

    public String typeCheck(ExpressionVisitor visitor, ItemType contextItemType) {
        return null;
    }

    public ItemType getItemType() {
        return AnyNodeTest.getInstance();
    }

    public ItemType getItemType(TypeHierarchy th) {
        return getItemType();
    }

    public void displayExpression(ExpressionPresenter out) {
    }
}
