package cn.dravifen.cise.xdbquery;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;

import org.junit.Test;

/**
 * A document built through SaxonConfiguration.makeDocumentProjector for a query's path map, as
 * Saxon joins it for the context document: the query reads the same from it as from the whole.
 */
public class XMLProjectorTest {
    private static final String SHOP = "<shop><owner><name>Ann</name></owner>"
            + "<item id='1' kind='x'><name>Pen</name><price>2</price><note>n1</note></item>"
            + "<item id='2' kind='y'><name>Ink</name><price>5</price></item><!--c--></shop>";

    private SaxonConfiguration config = new SaxonConfiguration();

    private DocumentInfo build(XQueryExpression exp, boolean projected) throws Exception {
        AugmentedSource src = AugmentedSource.makeAugmentedSource(new StreamSource(new StringReader(SHOP)));
        if (projected) {
            src.addFilter(config.makeDocumentProjector(exp.getPathMap().getContextRoot()));
        }
        return config.buildDocument(src);
    }

    private static String run(XQueryExpression exp, DocumentInfo doc) throws Exception {
        DynamicQueryContext dqc = new DynamicQueryContext(exp.getExecutable().getConfiguration());
        dqc.setContextItem(doc);
        StringBuffer sb = new StringBuffer();
        SequenceIterator it = exp.iterator(dqc);
        for (Item item = it.next(); item != null; item = it.next()) {
            sb.append('[').append(item instanceof NodeInfo ? QueryResult.serialize((NodeInfo)item) : item.getStringValue()).append(']');
        }
        return sb.toString();
    }

    /** The projected document, on which the query gives what it gives on the whole one. */
    private String project(String query) throws Exception {
        XQueryExpression exp = new StaticQueryContext(config).compileQuery(query);
        DocumentInfo doc = build(exp, true);
        assertEquals(run(exp, build(exp, false)), run(exp, doc));
        return QueryResult.serialize(doc).replaceAll("\\s", "");
    }

    @Test
    public void keepsWhatTheQueryReads() throws Exception {
        // child steps, an attribute and an atomized element: other branches, attributes and the comment go
        assertEquals("<shop><itemid=\"1\"><price>2</price></item><itemid=\"2\"><price>5</price></item></shop>",
                project("for $i in /shop/item where $i/price > 3 return $i/@id/string()"));
    }

    @Test
    public void descendantAndReturnedNodes() throws Exception {
        // a descendant step reaches every level; a path's last node keeps its content
        assertEquals("<shop><owner><name>Ann</name></owner><item><name>Pen</name><price/><note/></item>"
                + "<item><name>Ink</name><price/></item></shop>",
                project("//name/string()"));
        // a returned node keeps all of its content
        assertEquals("<shop><itemid=\"1\"kind=\"x\"><name>Pen</name><price>2</price><note>n1</note></item>"
                + "<itemid=\"2\"kind=\"y\"><name>Ink</name><price>5</price></item></shop>",
                project("/shop/item[@kind='x']"));
    }
}
