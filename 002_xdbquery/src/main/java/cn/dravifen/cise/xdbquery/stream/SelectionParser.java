package cn.dravifen.cise.xdbquery.stream;

import java.util.List;

import net.sf.saxon.expr.Expression;

public class SelectionParser {

    public static PathSelection makePathSelection(Expression exp, List reasonForFailure) {
        reasonForFailure.add("not yet supported");
        return null;
    }
}
