/*
 * Runs XQuery over one H2 table through XBusDataSource and checks the results, the SQL the
 * database receives, the error messages and connection handling. run repeats the editor's steps:
 * it configures the data source, adds the named JDBC connections (one called shop by default),
 * prepares the query, binds the static bindings, executes and serializes, then strips whitespace
 * between tags so results compare as one string. runBoth asserts that mapping on and mapping off
 * agree, and sqlOf switches on H2 query statistics around a mapped run to collect the statements
 * on CUSTOMERS. bindings is static state read by every run, so boundExternalVariables restores it
 * in finally.
 */
package cn.dravifen.cise.xdbquery.xqj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;
import javax.xml.namespace.QName;

import net.sf.saxon.instruct.Executable;
import net.sf.saxon.instruct.GlobalVariable;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.xqj.SaxonXQPreparedExpression;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs XQuery over an H2 database through XBusDataSource, joined the way QueryEditor.execXQJ joins it.
 */
public class XBusDataSourceTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory table after makeDatabase closes its connection.
	 */
	private static final String URL = "jdbc:h2:mem:h3shop;DB_CLOSE_DELAY=-1";
	/**
	 * ALL selects every row element of the table.
	 */
	private static final String ALL = "collection('shop:CUSTOMERS')/CUSTOMERS";
	/** External variables bound before the queries run: name, value, name, value... */
	private static Object[] bindings = {};

	@BeforeClass
	public static void makeDatabase() throws SQLException {
		Connection c = DriverManager.getConnection(URL, "sa", "");
		Statement st = c.createStatement();
		st.execute("CREATE TABLE CUSTOMERS(ID INT, NAME VARCHAR(40), CITY VARCHAR(40), AGE INT)");
		st.execute("INSERT INTO CUSTOMERS VALUES (1,'Ann','Oslo',34),(2,'Bob','Rome',45),(3,'Cid','Oslo',52),"
				+ "(4,'Dee','Lima',28),(5,'Eve','Rome',61)");
		c.close();
	}

	private static XQueryJdbcConnection shop(String name) {
		// Each call makes a new connection object under the given name, pointing at the same
		// database.
		XQueryJdbcConnection con = new XQueryJdbcConnection(name);
		con.setJdbcDriverClassName("org.h2.Driver");
		con.setJdbcUrl(URL);
		con.setUser("sa");
		con.setPassword("");
		return con;
	}

	/** QueryEditor.execXQJ's steps, with mapping on or off. */
	private static String run(String query, boolean mapping, XQueryJdbcConnection... cons) throws XQException {
		XBusDataSource ds = new XBusDataSource();
		ds.setStaticCheckEmptySequence(true);
		ds.setMappingDisabled(!mapping);
		// When no connections are passed, a single one named shop is used.
		for (XQueryJdbcConnection con : cons.length == 0 ? new XQueryJdbcConnection[] { shop("shop") } : cons)
			ds.addJdbcConnection(con);
		XQConnection xcon = ds.getConnection();
		XQPreparedExpression expr = xcon.prepareExpression(query);
		// The array is walked in pairs: index i is the variable name and i + 1 its value. The
		// empty default binds nothing.
		for (int i = 0; i < bindings.length; i += 2)
			expr.bindObject(new QName((String) bindings[i]), bindings[i + 1], null);
		XQResultSequence result = expr.executeQuery();
		StringWriter sw = new StringWriter();
		result.writeSequence(sw, new Properties());
		result.close();
		expr.close();
		xcon.close();
		// Whitespace between tags is removed and the ends are trimmed, so serializer indentation
		// never affects a comparison.
		return sw.toString().replaceAll(">\\s+<", "><").trim();
	}

	/** Runs with mapping off (the editor's way) and on, which must agree, and gives the result. */
	private static String runBoth(String query) throws XQException {
		String off = run(query, false);
		assertEquals(query, off, run(query, true));
		return off;
	}

	private static String names(String... names) {
		StringBuilder sb = new StringBuilder();
		for (String n : names)
			sb.append("<NAME>").append(n).append("</NAME>");
		return sb.toString();
	}

	/** The SQL statements on CUSTOMERS the database ran while the query ran with mapping on. */
	private static List<String> sqlOf(String query) throws Exception {
		Connection c = DriverManager.getConnection(URL, "sa", "");
		Statement st = c.createStatement();
		// Statistics are switched off and back on before the run and off again after it. Only
		// statements that read CUSTOMERS, with or without the PUBLIC schema, are kept.
		st.execute("SET QUERY_STATISTICS FALSE");
		st.execute("SET QUERY_STATISTICS TRUE");
		run(query, true);
		List<String> sql = new ArrayList<String>();
		ResultSet rs = st.executeQuery("SELECT SQL_STATEMENT FROM INFORMATION_SCHEMA.QUERY_STATISTICS");
		while (rs.next())
			if (rs.getString(1).contains("FROM CUSTOMERS") || rs.getString(1).contains("FROM PUBLIC.CUSTOMERS"))
				sql.add(rs.getString(1));
		st.execute("SET QUERY_STATISTICS FALSE");
		c.close();
		return sql;
	}

	/**
	 * Runs with mapping off and passes only when an XQException is thrown whose message holds
	 * expected.
	 */
	private static void assertFails(String query, String expected, XQueryJdbcConnection... cons) {
		try {
			run(query, false, cons);
			fail("no error for " + query);
		} catch (XQException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}

	@Test
	public void editorWay() throws Exception {
		// [1] picks the first row, and each column becomes a child element named after it.
		assertEquals("<CUSTOMERS><ID>1</ID><NAME>Ann</NAME><CITY>Oslo</CITY><AGE>34</AGE></CUSTOMERS>",
				run("collection('shop:CUSTOMERS')/CUSTOMERS[1]", false));
		// split drops the empty piece after the last closing tag, so five rows give five pieces.
		assertEquals(5, run("collection('shop:CUSTOMERS')", false).split("</CUSTOMERS>").length);
		// Ages over 40 are Bob 45, Cid 52 and Eve 61, listed by name descending.
		assertEquals("<p>Eve</p><p>Cid</p><p>Bob</p>", run("for $c in " + ALL
				+ " where $c/AGE > 40 order by $c/NAME descending return <p>{$c/NAME/text()}</p>", false));
		assertEquals(names("Cid", "Eve"), run("declare function local:older($a) { for $c in " + ALL
				+ " where $c/AGE > $a return $c/NAME }; local:older(50)", false));
		assertEquals(names("Ann", "Bob", "Cid", "Dee", "Eve"),
				run("collection('shop:PUBLIC.CUSTOMERS')/CUSTOMERS/NAME", false));
		// A third URI part is an SQL statement run as given, and only the columns it selects
		// appear.
		assertEquals("<CUSTOMERS><NAME>Bob</NAME></CUSTOMERS><CUSTOMERS><NAME>Cid</NAME></CUSTOMERS>"
				+ "<CUSTOMERS><NAME>Eve</NAME></CUSTOMERS>",
				run("collection('shop:CUSTOMERS:select NAME from CUSTOMERS where AGE > 40')", false));
		// the form JDBCTable.genXQuery writes: datasource, catalog, schema and table
		assertEquals(names("Dee"), run("collection('shop:H3SHOP.PUBLIC.CUSTOMERS')/CUSTOMERS[CITY = 'Lima']/NAME", false));
		// a statement that holds a colon runs whole
		assertEquals("<CUSTOMERS><NAME>Ann</NAME><T>10:30</T></CUSTOMERS>",
				run("collection('shop:CUSTOMERS:select NAME, ''10:30'' AS T from CUSTOMERS where ID = 1')", false));
	}

	@Test
	public void mappingGivesTheSameResults() throws Exception {
		assertEquals(names("Bob", "Cid", "Eve"), runBoth(ALL + "[AGE > 40]/NAME"));
		// the parameter is bound on each pass of the loop: bound once it would give 2 2
		assertEquals("2 4", runBoth("for $a in (50, 30) return count(" + ALL + "[AGE > $a])"));
		assertEquals(names("Bob", "Eve"), runBoth(ALL + "[AGE > 40 and CITY = 'Rome']/NAME"));
		// the right operand is read on the row, not on the left operand's column
		assertEquals(names("Bob", "Cid", "Eve"), runBoth(ALL + "[NAME and AGE > 40]/NAME"));
		// a parameter with no value keeps no row, as the comparison with () does
		assertEquals("0 4", runBoth("for $a in (50, 30) return count(" + ALL + "[AGE > $a[. < 40]])"));
		// a column's ancestors are its row and the document
		assertEquals(names("Ann", "Bob", "Cid", "Dee", "Eve"), runBoth(ALL + "/NAME/ancestor::node()/CUSTOMERS/NAME"));
		assertEquals(names("Ann", "Bob", "Cid", "Dee", "Eve"), runBoth(ALL + "/NAME/ancestor-or-self::node()/CUSTOMERS/NAME"));
		// The parent of NAME is its row, so the ages come back in row order.
		assertEquals("34 45 52 28 61", runBoth("data(" + ALL + "/NAME/parent::CUSTOMERS/AGE)"));
		assertEquals(names("Ann", "Cid", "Dee"), runBoth(ALL + "[AGE < 30 or CITY = 'Oslo']/NAME"));
		assertEquals("<ID>4</ID><ID>1</ID><ID>2</ID><ID>3</ID><ID>5</ID>",
				runBoth("for $c in " + ALL + " order by $c/AGE return $c/ID"));
		// Positions 2 and 3 are Bob and Cid.
		assertEquals(names("Bob", "Cid"), runBoth(ALL + "[position() = 2 to 3]/NAME"));
		// The first row, Ann, is 34, so the second predicate keeps nothing; predicates apply in
		// their written order.
		assertEquals("", runBoth(ALL + "[1][AGE > 40]/NAME"));
		// The first three rows, Ann 34, Bob 45 and Cid 52, sorted by age descending give Cid, Bob,
		// Ann.
		assertEquals(names("Cid", "Bob", "Ann"), runBoth("for $c in " + ALL + "[position() = 1 to 3] order by $c/AGE descending return $c/NAME"));
		assertEquals(names("Ann", "Cid") + "<ID>3</ID><ID>5</ID>",
				runBoth("(" + ALL + "[CITY = 'Oslo']/NAME, " + ALL + "[AGE > 50]/ID)"));
		assertEquals("<n>Cid</n>", runBoth("for $c in " + ALL + "[CITY = 'Oslo'], $d in " + ALL
				+ "[AGE > 50] where $c/ID = $d/ID return <n>{$c/NAME/text()}</n>"));
		// a where restricts the rows unless positions count; a choice with an else restricts none
		assertEquals(names("Cid"), runBoth("for $c in " + ALL + "[CITY = 'Oslo'] where $c/AGE > 40 return $c/NAME"));
		// $i counts positions over all five rows, so the rows over 40 are at 2, 3 and 5.
		assertEquals("2 3 5", runBoth("for $c at $i in " + ALL + " where $c/AGE > 40 return $i"));
		// The then branch keeps Bob and Eve (Rome and over 40); the else branch keeps ID 1, Ann.
		assertEquals(names("Ann", "Bob", "Eve"), runBoth(ALL + "[if (AGE > 40 and CITY = 'Rome') then true() else ID = 1]/NAME"));
		// predicates that stay in XQuery need their columns, and a statement runs as given
		assertEquals(names("Ann", "Dee"), runBoth(ALL + "[not(AGE > 40)]/NAME"));
		assertEquals(names("Ann", "Cid"), runBoth(ALL + "[ID = (1, 3)]/NAME"));
		assertEquals(names("Bob", "Cid", "Eve"), runBoth(ALL + "[40 < AGE]/NAME"));
		// AGE > ID * 10 holds for 34 > 10, 45 > 20, 52 > 30 and 61 > 50, but not for Dee, since 28
		// is not greater than 40.
		assertEquals(names("Ann", "Bob", "Cid", "Eve"), runBoth(ALL + "[AGE > ID * 10]/NAME"));
		assertEquals(names("Bob", "Eve"), runBoth(ALL + "/NAME[../AGE > 40 and ../CITY = 'Rome']"));
		assertEquals(names("Ann", "Bob", "Cid", "Eve"), runBoth(ALL + "[string-length(CITY) = 4][AGE > 30]/NAME"));
		assertEquals(names("Cid", "Eve"), runBoth("collection('shop:CUSTOMERS:select NAME, AGE from CUSTOMERS')/CUSTOMERS[AGE > 50]/NAME"));
		// let keeps the full sequence, so the filtered count is 3 and the plain count is 5.
		assertEquals("3 5", runBoth("let $x := " + ALL + " return (count($x[AGE > 40]), count($x))"));
		assertEquals("<ID>1</ID>" + names("Bob", "Cid") + "<ID>4</ID>" + names("Eve"),
				runBoth("for $c in " + ALL + " return ($c[AGE > 40]/NAME, $c[AGE <= 40]/ID)"));
		assertEquals(names("Cid", "Eve"), runBoth("for $c in collection('shop:CUSTOMERS') return $c/CUSTOMERS[AGE > 50]/NAME"));
		assertEquals("<c>Oslo</c><c>Rome</c><c>Lima</c>", runBoth("for $x in distinct-values(" + ALL + "/CITY) return <c>{$x}</c>"));
		// $c is the whole collection, and the comparison with $c/CUSTOMERS/AGE is true once any
		// age exceeds 50, so every name returns.
		assertEquals(names("Ann", "Bob", "Cid", "Dee", "Eve"), runBoth("for $c in collection('shop:CUSTOMERS') where $c/CUSTOMERS/AGE > 50 return $c/CUSTOMERS/NAME"));
		// a step that reads two columns
		assertEquals("Ann 34 Bob 45 Cid 52 Dee 28 Eve 61", runBoth("data(" + ALL + "/(NAME, AGE))"));
		assertEquals("<CITY>Oslo</CITY><NAME>Bob</NAME><NAME>Cid</NAME><CITY>Lima</CITY><NAME>Eve</NAME>",
				runBoth(ALL + "/(if (AGE > 40) then NAME else CITY)"));
		// $c/CUSTOMERS[2] is the second row, Bob, with ID 2.
		assertEquals(names("Cid", "Eve") + "<ID>2</ID>", runBoth("for $c in collection('shop:CUSTOMERS') return ($c/CUSTOMERS[AGE > 50]/NAME, $c/CUSTOMERS[2]/ID)"));
	}

	@Test
	public void mappedSqlCarriesWhereOrderByAndColumns() throws Exception {
		// Only NAME is selected when the path reads that single column.
		assertEquals("[SELECT NAME FROM PUBLIC.CUSTOMERS]", sqlOf("collection('shop:PUBLIC.CUSTOMERS')/CUSTOMERS/NAME").toString());
		// The literal 40 is sent as a ? parameter rather than written into the statement.
		assertEquals("[SELECT * FROM CUSTOMERS WHERE (AGE > ?)]", sqlOf(ALL + "[AGE > 40]/NAME").toString());
		assertEquals("[SELECT * FROM CUSTOMERS WHERE ((CITY = ?) or (AGE < ?))]",
				sqlOf(ALL + "[AGE < 30 or CITY = 'Oslo']/NAME").toString());
		// The order by clause becomes the statement's ORDER BY.
		assertEquals("[SELECT * FROM CUSTOMERS WHERE (CITY = ?) ORDER BY AGE DESC]",
				sqlOf("for $c in " + ALL + "[CITY = 'Oslo'] order by $c/AGE descending return $c/NAME").toString());
		assertEquals("[SELECT * FROM CUSTOMERS WHERE (AGE > ?)]",
				sqlOf("for $a in (50, 30) return count(" + ALL + "[AGE > $a])").toString());
		// The path predicate and the where clause are joined with and.
		assertEquals("[SELECT * FROM CUSTOMERS WHERE ((CITY = ?) and (AGE > ?)) ORDER BY NAME DESC]",
				sqlOf("for $c in " + ALL + "[CITY = 'Oslo'] where $c/AGE > 40 order by $c/NAME descending return $c/NAME").toString());
		// The two collection reads give two statements; contains is used because their order in
		// the statistics is not fixed.
		List<String> twice = sqlOf("(" + ALL + "[CITY = 'Oslo']/NAME, " + ALL + "[AGE > 50]/ID)");
		assertTrue(twice.toString(), twice.contains("SELECT * FROM CUSTOMERS WHERE (CITY = ?)")
				&& twice.contains("SELECT * FROM CUSTOMERS WHERE (AGE > ?)"));
	}

	@Test
	public void boundExternalVariables() throws Exception {
		try {
			// x is bound to 40, and run binds it on every execution, both in runBoth and in sqlOf.
			bindings = new Object[] { "x", 40 };
			String older = "declare variable $x as xs:integer external; " + ALL + "[AGE > $x]/NAME";
			assertEquals(names("Bob", "Cid", "Eve"), runBoth(older));
			// The bound variable becomes a ? parameter, just as a literal does.
			assertEquals("[SELECT * FROM CUSTOMERS WHERE (AGE > ?)]", sqlOf(older).toString());
			bindings = new Object[] { "city", "Oslo" };
			assertEquals(names("Ann", "Cid"), runBoth("declare variable $city as xs:string external; for $c in " + ALL
					+ " where $c/CITY = $city return $c/NAME"));
		} finally {
			// Reset so that later tests run with no bindings.
			bindings = new Object[0];
		}
	}

	@Test
	public void errorsReachTheCallerAsXQException() throws Exception {
		// A missing table fails with the message that names it.
		assertFails("collection('shop:MISSING')", "[XPST0005]Table MISSING does not exist");
		// A URI without a datasource prefix is refused.
		assertFails("collection('CUSTOMERS')", "Illegal URI in collection");
		assertFails("collection('nope:CUSTOMERS')", "Datasource does not have a connection defined for name:nope");
		// A truncated predicate is a parse error whose message gives the line.
		assertFails("collection('shop:CUSTOMERS')/CUSTOMERS[", "Line:1");
	}

	@Test
	public void noNameWithTwoNamedConnections() throws Exception {
		XBusDataSource ds = new XBusDataSource();
		ds.addJdbcConnection(shop("a"));
		ds.addJdbcConnection(shop("b"));
		try {
			// With two named connections, a URI that names none cannot choose between them.
			ds.getJdbcConnection("CUSTOMERS");
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage().contains("multiple jdbc connections"));
		}
		// a single named connection is the default for a URI that names none, also after it was named
		ds = new XBusDataSource();
		ds.addJdbcConnection(shop("a"));
		// isClosed false means each call handed back a live connection.
		assertFalse(ds.getJdbcConnection("a:CUSTOMERS").isClosed());
		assertFalse(ds.getJdbcConnection("CUSTOMERS").isClosed());
		ds.close();
		// so is the unnamed connection, on every call
		ds = new XBusDataSource();
		ds.setJdbcDriverClassName("org.h2.Driver");
		ds.setJdbcUrl(URL);
		ds.setUser("sa");
		ds.setPassword("");
		assertFalse(ds.getJdbcConnection("CUSTOMERS").isClosed());
		assertFalse(ds.getJdbcConnection("CUSTOMERS").isClosed());
		ds.close();
	}

	@Test
	public void optimizerRewritesGiveRightResults() throws Exception {
		// inlined function whose collection() the optimizer extracts into a global variable
		assertEquals(names("Bob", "Cid", "Eve"),
				runBoth("declare function local:adults() { " + ALL + "[AGE > 40] }; local:adults()/NAME"));
		assertEquals("15", runBoth("declare function local:f($a) { count(" + ALL + ") + $a }; local:f(10)"));
		assertEquals(names("Dee"), runBoth("declare variable $all := " + ALL + "; $all[CITY = 'Lima']/NAME"));
		assertEquals(names("Ann"), runBoth("let $x := " + ALL + " return ($x/NAME)[1]"));
		// an extracted global variable carries the name its slot was allocated under
		XBusDataSource ds = new XBusDataSource();
		ds.addJdbcConnection(shop("shop"));
		XQConnection xcon = ds.getConnection();
		// This is the query from optimizerRewritesGiveRightResults whose collection() read is
		// extracted into a global variable.
		XQPreparedExpression expr = xcon.prepareExpression("declare function local:f($a) { count(" + ALL + ") + $a }; local:f(10)");
		Method m = SaxonXQPreparedExpression.class.getDeclaredMethod("getXQueryExpression");
		m.setAccessible(true);
		Executable exec = ((XQueryExpression) m.invoke(expr)).getExecutable();
		assertFalse(exec.getCompiledGlobalVariables().isEmpty());
		for (Object o : exec.getCompiledGlobalVariables().values()) {
			GlobalVariable gv = (GlobalVariable) o;
			// The name stored at the variable's slot in the global variable map must equal the
			// variable's own QName.
			assertEquals(exec.getGlobalVariableMap().getVariableMap().get(gv.getSlotNumber()), gv.getVariableQName());
		}
		xcon.close();
	}

	@Test
	public void closeClosesTheJdbcConnections() throws Exception {
		XBusDataSource ds = new XBusDataSource();
		XQueryJdbcConnection con = shop("shop");
		ds.addJdbcConnection(con);
		XQConnection xcon = ds.getConnection();
		XQResultSequence result = xcon.prepareExpression("count(" + ALL + ")").executeQuery();
		assertTrue(result.next());
		assertEquals(5, result.getInt());
		// The JDBC connection the query used is taken from the XQueryJdbcConnection, so its state
		// can be checked after xcon.close().
		Connection jdbc = con.getConnection();
		assertFalse(jdbc.isClosed());
		xcon.close();
		// Closing the XQConnection also closes the JDBC connection it opened.
		assertTrue(jdbc.isClosed());
		assertTrue(xcon.isClosed());
	}
}
