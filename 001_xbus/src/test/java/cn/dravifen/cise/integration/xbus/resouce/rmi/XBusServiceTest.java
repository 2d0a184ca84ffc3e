package cn.dravifen.cise.integration.xbus.resouce.rmi;

import static cn.dravifen.cise.integration.xbus.XBusTestService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.dravifen.cise.integration.xbus.XBusTestService;
import cn.dravifen.cise.integration.xbus.server.rmi.client.test.SARTest;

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

import net.sf.json.JSONArray;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The service's jobs (#6), started as its start command does and called over the remote-call stand-in. */
public class XBusServiceTest {

	static final String DB = "0db1", DB2 = "0db2", FOLDER = "1vfs", FILE = "2vfs";
	static final String URL = "jdbc:h2:mem:xbusdb;DB_CLOSE_DELAY=-1";
	static final String CSV = "title,price\n红楼梦,12\n";
	static Connection keep;
	static String started;

	@BeforeClass
	public static void start() throws Exception {
		File dir = XBusTestService.dir();
		keep = DriverManager.getConnection(URL, "xbus", "pw");
		Statement st = keep.createStatement();
		st.execute("CREATE SCHEMA XBUS");
		st.execute("CREATE TABLE XBUS.AUTHORS(ID INT PRIMARY KEY, NAME VARCHAR(40))");
		st.execute("CREATE TABLE XBUS.BOOKS(ID INT PRIMARY KEY, AUTHOR_ID INT REFERENCES XBUS.AUTHORS(ID))");
		File folder = new File(dir, "files");
		folder.mkdirs();
		for (String f : new String[] { "books.xml", "books.xls", "lib.jar", "notes.txt" }) {
			Files.write(new File(folder, f).toPath(), new byte[] { 'x' });
		}
		Files.write(new File(folder, "books.csv").toPath(), CSV.getBytes("UTF-8"));
		File gbk = new File(dir, "gbk.csv");
		Files.write(gbk.toPath(), CSV.getBytes(Charset.forName("GBK")));

		Properties p = new Properties();
		resource(p, DB, "db", "books db").setProperty("resource." + DB + ".url", URL);
		p.setProperty("resource." + DB + ".driver", "org.h2.Driver");
		p.setProperty("resource." + DB + ".user", "xbus");
		p.setProperty("resource." + DB + ".password", "pw");
		resource(p, DB2, "db", "second db").setProperty("resource." + DB2 + ".url", URL);
		resource(p, FOLDER, "vfs", "folder").setProperty("resource." + FOLDER + ".path", folder.getPath());
		resource(p, FILE, "vfs", "one file").setProperty("resource." + FILE + ".path", gbk.getPath());
		p.setProperty("user.admin.password", "<password>");
		p.setProperty("user.admin.read", "lib1,lib2");
		p.setProperty("user.admin.write", "lib1");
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
	public void job1TypesAndResourceList() throws Exception {
		assertTrue(started.contains("XBUS RMI远程过程调用服务已启动"));
		assertEquals(new HashSet(Arrays.asList("db", "ws", "vfs")),
				new HashSet(JSONArray.toList(json(call("XBusServer", "resourcesTypes")))));
		JSONArray list = json(call("XBusServer", "resourcesList", "db"));
		assertEquals(2, list.length());
		assertEquals(DB, list.getJSONObject(0).getString("uuid"));
		assertEquals("books db", list.getJSONObject(0).getString("name"));
		assertEquals("second db", list.getJSONObject(1).getString("name"));
	}

	@Test
	public void job2DatabaseMeta() throws Exception {
		assertEquals("[\"XBUSDB\"]", call("XBusServer", "resourcesMeta", "db", DB, "", ""));
		JSONArray tables = json(call("XBusServer", "resourcesMeta", "db", DB, "", "XBUSDB"));
		assertTrue(tables.toString(), JSONArray.toList(tables).containsAll(Arrays.asList("AUTHORS", "BOOKS")));
		assertEquals("[\"ID,INTEGER\",\"NAME,CHARACTER VARYING\"]", call("XBusServer", "resourcesMeta", "db", DB, "", "AUTHORS"));
		assertEquals("[null]", call("XBusServer", "resourcesMeta", "db", DB, "", "NOSUCH"));
	}

	@Test
	public void job3FolderAndFileListing() throws Exception {
		assertEquals(new HashSet(Arrays.asList("books.xml", "books.csv", "books.xls", "lib.jar")),
				new HashSet(JSONArray.toList(json(call("XBusServer", "resourcesMeta", "vfs", FOLDER, "", "")))));
		assertEquals("[\"gbk.csv\"]", call("XBusServer", "resourcesMeta", "vfs", FILE, "", ""));
	}

	@Test
	public void job4CsvLinesInTheirEncoding() throws Exception {
		assertEquals("[\"title,price\",\"红楼梦,12\"]", call("XBusServer", "getCSVStream", "vfs", FOLDER, "books.csv", "utf-8"));
		assertEquals("[\"title,price\",\"红楼梦,12\"]", call("XBusServer", "getCSVStream", "vfs", FILE, "gbk.csv", "gbk"));
	}

	@Test
	public void job5Login() throws Exception {
		assertEquals(Boolean.TRUE, call("XBusServer", "isLogin", "admin", "<password>"));
		assertEquals(Boolean.FALSE, call("XBusServer", "isLogin", "admin", "wrong"));
	}
}
