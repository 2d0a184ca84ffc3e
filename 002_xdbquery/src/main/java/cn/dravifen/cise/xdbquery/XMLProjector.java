package cn.dravifen.cise.xdbquery;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.expr.PathMap;

/**
 * Passes on the parts of a document that the path map shows the query reaches.
 */
public class XMLProjector extends ProxyReceiver {
    private PathMap.PathMapRoot map;

    public XMLProjector(PathMap.PathMapRoot map) {
        this.map = map;
    }
}
