/*
 * Gives SAX position information by asking the owning ResultSetXMLReader for its url, line and
 * column on each call; the public id is always null.
 */
package cn.dravifen.cise.xdbquery.resultset;

public class Locator
    implements org.xml.sax.Locator {
    protected ResultSetXMLReader rsReader;
    public Locator(ResultSetXMLReader rsxr) {
        rsReader = rsxr;
    }

    public String getPublicId() {
        return null;
    }

    public String getSystemId() {
        return rsReader.getUrl();
    }

    public int getLineNumber() {
        return rsReader.getLineNumber();
    }

    public int getColumnNumber() {
        return rsReader.getColumnNumber();
    }
}
