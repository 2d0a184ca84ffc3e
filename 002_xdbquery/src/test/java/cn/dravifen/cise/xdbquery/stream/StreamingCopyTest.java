package cn.dravifen.cise.xdbquery.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.dravifen.cise.xdbquery.SaxonConfiguration;
import cn.dravifen.cise.xdbquery.xqj.XBusDataSource;
import cn.dravifen.cise.xdbquery.xqj.XQueryJdbcConnection;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.xqj.SaxonXQPreparedExpression;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * (# saxon:stream #) through XQJ, joined as QueryEditor.execXQJ joins it: XBusDataSource, a named
 * XQueryJdbcConnection, prepareExpression, executeQuery, writeSequence.
 */
public class StreamingCopyTest {
    /**
     * DB_CLOSE_DELAY=-1 plus the open keep connection keep the CUSTOMERS table alive for every
     * connect.
     */
    private static final String DB = "jdbc:h2:mem:h4stream;DB_CLOSE_DELAY=-1";
    private static Connection keep;
    private static File xml;
    private static String doc;

    @BeforeClass
    public static void setUp() throws Exception {
        keep = DriverManager.getConnection(DB, "sa", "");
        Statement st = keep.createStatement();
        st.execute("create table CUSTOMERS(ID INT, NAME VARCHAR, CITY VARCHAR, AGE INT)");
        st.execute("insert into CUSTOMERS values (1,'Ann','Oslo',34),(2,'Bob','Rome',45),(3,'Cy','Oslo',52)");
        st.close();
        xml = File.createTempFile("h4stream", ".xml");
        FileWriter w = new FileWriter(xml);
        // The nested b (id 3 inside id 2) makes //b find three elements and /r/b two. The x
        // attributes feed the predicate cases.
        w.write("<r><a id='0'>A</a><b id='1' x='1'>B1<c>C1</c></b><b id='2' x='2'>B2<b id='3'>B3</b></b></r>");
        w.close();
        // The doc() call is built from the file's URI and prefixed to each path.
        doc = "doc('" + xml.toURI() + "')";
    }

    @AfterClass
    public static void tearDown() throws Exception {
        keep.close();
        xml.delete();
    }

    private static XQConnection connect(boolean mappingDisabled) throws XQException {
        XBusDataSource ds = new XBusDataSource();
        ds.setStaticCheckEmptySequence(true);
        // With mapping disabled, collection() reads are not mapped to SQL; collectionStart runs
        // both settings.
        ds.setMappingDisabled(mappingDisabled);
        // The connection is named shop, which collection URIs such as shop:CUSTOMERS select.
        XQueryJdbcConnection jcon = new XQueryJdbcConnection("shop");
        jcon.setJdbcDriverClassName("org.h2.Driver");
        jcon.setJdbcUrl(DB);
        jcon.setUser("sa");
        jcon.setPassword("");
        ds.addJdbcConnection(jcon);
        return ds.getConnection();
    }

    private static String run(XQConnection con, String query, boolean streamed) throws Exception {
        XQPreparedExpression expr = con.prepareExpression(query);
        // The query text is the assertion message, and streamed says whether a StreamingCopy must
        // be present in the compiled tree.
        assertEquals(query, streamed, holdsStreamingCopy(expr));
        XQResultSequence result = expr.executeQuery();
        StringWriter sw = new StringWriter();
        // The whole sequence is serialized into one string, then result and expression are closed.
        result.writeSequence(sw, new Properties());
        result.close();
        expr.close();
        return sw.toString();
    }

    /** The streamed query gives what the plain one gives, and only the streamed one holds a StreamingCopy. */
    private static void assertSame(XQConnection con, String before, String path, String after, boolean streamed) throws Exception {
        String plain = run(con, before + path + after, false);
        assertEquals(plain, run(con, before + "(# saxon:stream #) { " + path + " }" + after, streamed));
    }

    private static boolean holdsStreamingCopy(XQPreparedExpression expr) throws Exception {
        // getXQueryExpression is not public on SaxonXQPreparedExpression, so it is reached by
        // reflection.
        Method m = SaxonXQPreparedExpression.class.getDeclaredMethod("getXQueryExpression");
        m.setAccessible(true);
        return holds(((XQueryExpression)m.invoke(expr)).getExpression());
    }

    /**
     * A depth-first search over iterateSubExpressions that returns true at the first StreamingCopy
     * it meets.
     */
    private static boolean holds(Expression exp) {
        if (exp instanceof StreamingCopy) {
            return true;
        }
        for (Iterator it = exp.iterateSubExpressions(); it.hasNext();) {
            if (holds((Expression)it.next())) {
                return true;
            }
        }
        return false;
    }

    private static int evaluationThreads() throws InterruptedException {
        int n = 0;
        // A finished thread may take a moment to end, so the scan is repeated up to 50 times, 100
        // ms apart. It stops early at 0 and otherwise returns the last count.
        for (int wait = 0; wait < 50; wait++) {
            n = 0;
            for (Iterator it = Thread.getAllStackTraces().values().iterator(); it.hasNext();) {
                StackTraceElement[] trace = (StackTraceElement[])it.next();
                for (int i = 0; i < trace.length; i++) {
                    if (trace[i].getClassName().equals(SequenceExchanger.EvaluationThread.class.getName())) {
                        n++;
                        // break counts each thread once, even when several frames of its stack
                        // belong to the class.
                        break;
                    }
                }
            }
            if (n == 0) {
                break;
            }
            Thread.sleep(100);
        }
        return n;
    }

    @Test
    public void streamedPathsGiveTheSameItems() throws Exception {
        XQConnection con = connect(true);
        String[] paths = {"/r/b", "//b", "/r/(a|b)", "/r/b[@x='1']"};
        for (int i = 0; i < paths.length; i++) {
            assertSame(con, "", doc + paths[i], "", true);
        }
        // attributes are streamed as parentless attribute nodes
        assertSame(con, "for $i in ", doc + "/r/b/@id", " return concat(name($i), '=', $i)", true);
        // //@id gives the ids 0 to 3 as strings, the same with and without streaming.
        assertSame(con, "for $i in ", doc + "//@id", " return string($i)", true);
        con.close();
    }

    @Test
    public void refusedPathsRunWithoutStreaming() throws Exception {
        XQConnection con = connect(true);
        // a positional predicate, a predicate that looks outside the node, a start other than doc(),
        // a predicate inside the path
        assertSame(con, "", doc + "/r/b[1]", "", false);
        assertSame(con, "", doc + "/r/b[../a]", "", false);
        assertSame(con, "", "(<r><b>1</b><b>2</b></r>)/b", "", false);
        assertSame(con, "", doc + "/r/b[@x='1']/c", "", false);
        con.close();
    }

    @Test
    public void collectionStart() throws Exception {
        // Mode 0 connects with mapping disabled and mode 1 with it enabled; both must stream from
        // collection().
        for (int mode = 0; mode < 2; mode++) {
            XQConnection con = connect(mode == 0);
            String names = run(con, "(# saxon:stream #) { collection('shop:CUSTOMERS')/CUSTOMERS/NAME }", true);
            // Whitespace is removed because the serializer may indent the elements.
            assertEquals("<NAME>Ann</NAME><NAME>Bob</NAME><NAME>Cy</NAME>", names.replaceAll("\\s", ""));
            assertSame(con, "", "collection('shop:CUSTOMERS')/CUSTOMERS[CITY = 'Oslo']", "", true);
            con.close();
        }
    }

    @Test
    public void pulledAndPushed() throws Exception {
        XQConnection con = connect(true);
        // pulled: the items come over from the evaluation thread
        assertEquals("3", run(con, "count((# saxon:stream #) { " + doc + "//b })", true));
        assertSame(con, "for $b in ", doc + "//b", " where $b/@id > 1 return <n>{string($b)}</n>", true);
        // pushed: the element constructor has the copies written straight into its content
        assertSame(con, "<out>{", doc + "//b", "}</out>", true);
        // Neither pulling nor pushing leaves an evaluation thread behind.
        assertEquals(0, evaluationThreads());
        con.close();
    }

    @Test
    public void errorsReachTheCallerAndEndTheThread() throws Exception {
        XQConnection con = connect(true);
        // The file does not exist, and each error message must name it.
        String missing = "doc('" + new File(xml.getParentFile(), "h4-missing.xml").toURI() + "')//b";
        // The three forms are a bare streamed query, one pulled through count, and one pushed into
        // an element constructor.
        String[] queries = {"(# saxon:stream #) { " + missing + " }",
                "count((# saxon:stream #) { " + missing + " })",
                "<out>{(# saxon:stream #) { " + missing + " }}</out>"};
        for (int i = 0; i < queries.length; i++) {
            try {
                run(con, queries[i], true);
                fail(queries[i]);
            } catch (XQException e) {
                assertTrue(e.getMessage(), e.getMessage().indexOf("h4-missing.xml") >= 0);
            }
        }
        assertEquals(0, evaluationThreads());

        con.close();

        // a consumer closed early ends the thread, though more items wait (Saxon's XQJ result
        // sequence does not close its iterator, so this runs on the configuration)
        StringBuffer big = new StringBuffer("<r>");
        for (int i = 0; i < 500; i++) {
            big.append("<b>").append(i).append("</b>");
        }
        File many = File.createTempFile("h4many", ".xml");
        FileWriter w = new FileWriter(many);
        w.write(big.append("</r>").toString());
        w.close();
        // The query is compiled straight through Saxon, without XQJ, so the iterator itself can be
        // closed.
        SaxonConfiguration config = new SaxonConfiguration();
        XQueryExpression exp = new StaticQueryContext(config).compileQuery("(# saxon:stream #) { doc('" + many.toURI() + "')/r/b }");
        assertTrue(holds(exp.getExpression()));
        SequenceIterator it = exp.iterator(new DynamicQueryContext(config));
        // Only the first of 500 items is read, so 499 are still pending when the iterator closes.
        assertEquals("0", it.next().getStringValue());
        it.close();
        assertEquals(0, evaluationThreads());
        many.delete();
    }
}
