/*
 * Exercises the started service end to end. An in-memory H2 database, a file folder, one GBK file
 * and an unreachable web service are registered as resources, with one user. Each test calls
 * XBusServer, UploadManager, UploadImageManager or CatalogKeys over the remote call and checks the
 * JSON or values that come back. All tests share one service and one class setup; the upload test
 * writes under the xbus folder of the working directory, using a fresh library name each run.
 */
package cn.dravifen.cise.integration.xbus.resouce.rmi;

import static cn.dravifen.cise.integration.xbus.XBusTestService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cn.dravifen.cise.integration.xbus.XBusTestService;
import cn.dravifen.cise.integration.xbus.server.rmi.client.test.SARTest;
import cn.dravifen.cise.integration.xbus.server.rmi.client.test.WSTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import xdbc.trans.utils.XMLException;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The service's jobs, started as its start command does and called over the remote-call stand-in. */
public class XBusServiceTest {

	/**
	 * Resource ids used in the resource.<id>.* keys; the list test expects 0db1 before 0db2.
	 */
	static final String DB = "0db1", DB2 = "0db2", FOLDER = "1vfs", FILE = "2vfs";
	static final String WS = "ffaa1131121cd801318f18359bd37d62"; // the id WSTest asks for
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while the JVM runs, so the
	 * service's own connections see the tables made here.
	 */
	static final String URL = "jdbc:h2:mem:xbusdb;DB_CLOSE_DELAY=-1";
	static final String CSV = "title,price\n红楼梦,12\n";
	/**
	 * Held open for the whole class, and used to check the tables the service creates.
	 */
	static Connection keep;
	static String started;

	@BeforeClass
	public static void start() throws Exception {
		File dir = XBusTestService.dir();
		// The first connection creates the in-memory database with this user, so the db resource
		// below must use the same user and password.
		keep = DriverManager.getConnection(URL, "xbus", "pw");
		Statement st = keep.createStatement();
		st.execute("CREATE SCHEMA XBUS");
		st.execute("CREATE TABLE XBUS.AUTHORS(ID INT PRIMARY KEY, NAME VARCHAR(40))");
		st.execute("CREATE TABLE XBUS.BOOKS(ID INT PRIMARY KEY, AUTHOR_ID INT REFERENCES XBUS.AUTHORS(ID))");
		File folder = new File(dir, "files");
		folder.mkdirs();
		// One byte each is enough, since only the names are listed.
		for (String f : new String[] { "books.xml", "books.xls", "lib.jar", "notes.txt" }) {
			Files.write(new File(folder, f).toPath(), new byte[] { 'x' });
		}
		Files.write(new File(folder, "books.csv").toPath(), CSV.getBytes("UTF-8"));
		File gbk = new File(dir, "gbk.csv");
		// The same CSV text as GBK bytes, for the encoding test.
		Files.write(gbk.toPath(), CSV.getBytes(Charset.forName("GBK")));

		Properties p = new Properties();
		// resource() sets type and name and returns p, so one more key can be chained.
		resource(p, DB, "db", "books db").setProperty("resource." + DB + ".url", URL);
		p.setProperty("resource." + DB + ".driver", "org.h2.Driver");
		p.setProperty("resource." + DB + ".user", "xbus");
		p.setProperty("resource." + DB + ".password", "pw");
		// DB2 gets only a URL; the tests only list it.
		resource(p, DB2, "db", "second db").setProperty("resource." + DB2 + ".url", URL);
		resource(p, FOLDER, "vfs", "folder").setProperty("resource." + FOLDER + ".path", folder.getPath());
		resource(p, FILE, "vfs", "one file").setProperty("resource." + FILE + ".path", gbk.getPath());
		// WSTest's expected output is the service, operation and params set here; nothing listens
		// on this endpoint.
		resource(p, WS, "ws", "weather").setProperty("resource." + WS + ".endpoint", "http://localhost:1/none");
		p.setProperty("resource." + WS + ".service", "WeatherService");
		p.setProperty("resource." + WS + ".operation", "getWeather");
		p.setProperty("resource." + WS + ".params", "city");
		// read and write give the libraries that getReadFolds and getWriteFolds answer for this
		// user, in this order.
		p.setProperty("user.admin.password", "<password>");
		p.setProperty("user.admin.read", "lib1,lib2");
		p.setProperty("user.admin.write", "lib1");
		// The start line is kept for typesAndResourceList to check.
		started = XBusTestService.start(p);
	}

	static Properties resource(Properties p, String uuid, String type, String name) {
		p.setProperty("resource." + uuid + ".type", type);
		p.setProperty("resource." + uuid + ".name", name);
		return p;
	}

	@AfterClass
	public static void close() throws Exception {
		keep.close();
	}

	static JSONArray json(Object o) {
		return JSONArray.fromString((String) o);
	}

	@Test
	public void typesAndResourceList() throws Exception {
		assertTrue(started.contains("XBUS RMI远程过程调用服务已启动"));
		// Compared as sets, since the order of the types is not asserted.
		assertEquals(new HashSet(Arrays.asList("db", "ws", "vfs")),
				new HashSet(JSONArray.toList(json(call("XBusServer", "resourcesTypes")))));
		// Only the two db resources come back, DB first.
		JSONArray list = json(call("XBusServer", "resourcesList", "db"));
		assertEquals(2, list.length());
		assertEquals(DB, list.getJSONObject(0).getString("uuid"));
		assertEquals("books db", list.getJSONObject(0).getString("name"));
		assertEquals("second db", list.getJSONObject(1).getString("name"));
	}

	@Test
	public void databaseMeta() throws Exception {
		// With empty arguments a db resource lists its database, the H2 name in upper case.
		// Passing that name lists tables, a table name lists columns as name,type, and an unknown
		// name gives an array holding null rather than an error.
		assertEquals("[\"XBUSDB\"]", call("XBusServer", "resourcesMeta", "db", DB, "", ""));
		JSONArray tables = json(call("XBusServer", "resourcesMeta", "db", DB, "", "XBUSDB"));
		assertTrue(tables.toString(), JSONArray.toList(tables).containsAll(Arrays.asList("AUTHORS", "BOOKS")));
		assertEquals("[\"ID,INTEGER\",\"NAME,CHARACTER VARYING\"]", call("XBusServer", "resourcesMeta", "db", DB, "", "AUTHORS"));
		assertEquals("[null]", call("XBusServer", "resourcesMeta", "db", DB, "", "NOSUCH"));
	}

	@Test
	public void folderAndFileListing() throws Exception {
		// notes.txt is written but not expected in the listing.
		assertEquals(new HashSet(Arrays.asList("books.xml", "books.csv", "books.xls", "lib.jar")),
				new HashSet(JSONArray.toList(json(call("XBusServer", "resourcesMeta", "vfs", FOLDER, "", "")))));
		// A resource whose path is one file lists just that file's name.
		assertEquals("[\"gbk.csv\"]", call("XBusServer", "resourcesMeta", "vfs", FILE, "", ""));
	}

	@Test
	public void csvLinesInTheirEncoding() throws Exception {
		// Each line comes back as a string decoded with the named charset, so both files give the
		// same Chinese text only when the right encoding is named.
		assertEquals("[\"title,price\",\"红楼梦,12\"]", call("XBusServer", "getCSVStream", "vfs", FOLDER, "books.csv", "utf-8"));
		assertEquals("[\"title,price\",\"红楼梦,12\"]", call("XBusServer", "getCSVStream", "vfs", FILE, "gbk.csv", "gbk"));
	}

	@Test
	public void login() throws Exception {
		// The password is checked against user.admin.password in the settings.
		assertEquals(Boolean.TRUE, call("XBusServer", "isLogin", "admin", "<password>"));
		assertEquals(Boolean.FALSE, call("XBusServer", "isLogin", "admin", "wrong"));
	}

	@Test
	public void uploadAndReadBack() throws Exception {
		// nanoTime makes the library name unique, since uploaded files stay on disk between runs.
		String lib = "t" + System.nanoTime();
		// The text is stored as p1.xmt under lib/sub, as the id read back below shows.
		assertEquals("true", call("UploadManager", "uploadfile", lib + "/sub", "p1", "<project>一</project>"));
		byte[] image = { 1, 2, (byte) 200 };
		// The bytes are stored as pic.jpg in the same folder.
		assertEquals("true", call("UploadManager", "ByteToImage", lib + "/sub", image, "pic"));
		JSONArray files = json(call("UploadManager", "getReadableFile", lib));
		// getReadableFile lists the folder entry first, prefixed fold, then the files with their
		// text in bufferStr.
		assertEquals("fold" + lib + "/sub", files.getJSONObject(0).getString("id"));
		assertEquals("<project>一</project>", files.getJSONObject(1).getString("bufferStr"));
		JSONObject one = json(call("UploadManager", "getReadableFileNew", lib + "/sub/p1.xmt")).getJSONObject(0);
		assertEquals(lib + "/sub/p1.xmt", one.getString("id"));
		assertEquals("<project>一</project>", one.getString("bufferStr"));
		// Image bytes come back as a string; ISO-8859-1 maps each byte to one char, so the value
		// 200 survives the round trip.
		String bytes = new String(image, "ISO-8859-1");
		assertEquals(bytes, json(call("UploadManager", "getLibImages", lib)).getJSONObject(1).getString("byteImage"));
		assertEquals(bytes, json(call("UploadManager", "getLibImagesNew", lib + "/sub/pic.jpg")).getJSONObject(0).getString("byteImage"));
		JSONArray folders = json(call("UploadManager", "getReadableFolder", lib));
		assertEquals(1, folders.length());
		assertEquals(lib + "/sub", folders.getJSONObject(0).getString("id"));
		assertEquals("sub", folders.getJSONObject(0).getString("name"));
		assertEquals(new HashSet(Arrays.asList(lib + "/sub/p1.xmt", lib + "/sub/pic.jpg")), new HashSet(Arrays.asList(
				((JSONObject) json(call("UploadManager", "getReadableFiles", lib)).get(0)).getString("id"),
				((JSONObject) json(call("UploadManager", "getReadableFiles", lib)).get(1)).getString("id"))));
		// A wrong password gives [null] rather than an error.
		assertEquals("[\"lib1\",\"lib2\"]", call("UploadManager", "getReadFolds", "admin", "<password>"));
		assertEquals("[\"lib1\"]", call("UploadManager", "getWriteFolds", "admin", "<password>"));
		assertEquals("[null]", call("UploadManager", "getReadFolds", "admin", "wrong"));
		assertEquals("[null]", call("UploadManager", "getWriteFolds", "admin", "wrong"));
		// Any path that leaves the xbus root is refused with an XMLException, both for upload and
		// for each reader in the loop.
		try {
			call("UploadManager", "uploadfile", "../x", "p1", "<project/>");
			fail();
		} catch (XMLException e) {
			assertTrue(e.getMessage().startsWith("path outside xbus"));
		}
		for (String read : new String[] { "getReadableFile", "getReadableFileNew", "getLibImages", "getLibImagesNew",
				"getReadableFolder", "getReadableFiles" }) {
			try {
				call("UploadManager", read, "../x");
				fail(read);
			} catch (XMLException e) {
				assertTrue(e.getMessage().startsWith("path outside xbus"));
			}
		}
		// test answers null for a file that exists; a missing one throws, as errorsReachTheCaller
		// shows.
		assertNull(call("UploadManager", "test", "xbus/" + lib + "/sub/p1.xmt"));
		// UploadImageManager writes xbus/dataflow/<name>.jpeg and answers false, not an exception,
		// for a name that leaves that folder.
		assertEquals(Boolean.TRUE, call("UploadImageManager", "ByteToImage", image, lib));
		assertEquals(Boolean.FALSE, call("UploadImageManager", "ByteToImage", image, "../" + lib));
		assertTrue(Arrays.equals(image, Files.readAllBytes(new File("xbus/dataflow/" + lib + ".jpeg").toPath())));
	}

	@Test
	public void keys() throws Exception {
		// dbKeys gives a table's primary or imported key columns.
		assertEquals("[\"ID\"]", call("CatalogKeys", "dbKeys", DB, "BOOKS", "primary"));
		assertEquals("[\"AUTHOR_ID\"]", call("CatalogKeys", "dbKeys", DB, "BOOKS", "import"));
		// Answers the driver's display name, not the class named in the settings.
		assertEquals("H2 JDBC Driver", call("CatalogKeys", "getDriverClass", DB));
		// createTable runs the SQL whether the catalog argument is empty or names the database;
		// keep then sees the new table.
		call("CatalogKeys", "createTable", DB, "", "CREATE TABLE XBUS.LOANS(ID INT)");
		assertTrue(keep.getMetaData().getTables(null, "XBUS", "LOANS", null).next());
		call("CatalogKeys", "createTable", DB, "XBUSDB", "CREATE TABLE XBUS.FINES(ID INT)"); // the database resourcesMeta names
		assertTrue(keep.getMetaData().getTables(null, "XBUS", "FINES", null).next());
		// The two ends of the one foreign key: AUTHORS for BOOKS with primary, BOOKS for AUTHORS
		// with import.
		assertEquals("[\"AUTHORS\"]", call("CatalogKeys", "getKeyTableName", DB, "BOOKS", "primary"));
		assertEquals("[\"BOOKS\"]", call("CatalogKeys", "getKeyTableName", DB, "AUTHORS", "import"));
		try {
			// An unknown resource id throws an XMLException naming that id.
			call("CatalogKeys", "dbKeys", "nosuch", "BOOKS", "primary");
			fail();
		} catch (XMLException e) {
			assertTrue(e.getMessage().contains("nosuch"));
		}
	}

	@Test
	public void clientPrograms() throws Exception {
		// xbus.host is set before SARTest and WSTest run; their output is compared as one string.
		System.setProperty("xbus.host", "localhost");
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured as UTF-8 and restored in finally even if a client program throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			SARTest.main(new String[0]);
			WSTest.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		// One line per program, in call order: SARTest prints true, WSTest the parse answer of the
		// WS resource.
		assertEquals("true\n[\"WeatherService\",\"getWeather\",[\"city\"]]\n", printed.toString("UTF-8"));
	}

	@Test
	public void errorsReachTheCaller() throws Exception {
		try {
			// Unknown resources, unknown charsets and missing files each reach the caller as
			// XMLException; the charset one names the charset.
			call("XBusServer", "resourcesMeta", "db", "nosuch", "", "");
			fail();
		} catch (XMLException e) {
		}
		try {
			call("XBusServer", "getCSVStream", "vfs", FOLDER, "books.csv", "no-such-encoding");
			fail();
		} catch (XMLException e) {
			assertTrue(e.getMessage().contains("no-such-encoding"));
		}
		try {
			call("UploadManager", "test", "xbus/no-such-file");
			fail();
		} catch (XMLException e) {
		}
	}
}
