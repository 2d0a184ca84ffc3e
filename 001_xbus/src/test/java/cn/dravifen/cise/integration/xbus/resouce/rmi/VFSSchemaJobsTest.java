/*
 * Builds one folder with a two-sheet workbook, a jar compiled on the fly and an XML file,
 * registers it as vfs resource v1 and the jar alone as v2, and starts the service. The tests then
 * ask XBusServer over the remote call for sheet, column, class and method lists and for XSD
 * schemas. The files are made once in the class setup and shared by every test; only the
 * schema-file test adds a file, and it removes it again.
 */
package cn.dravifen.cise.integration.xbus.resouce.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import cn.dravifen.cise.integration.xbus.XBusTestService;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import net.sf.json.JSONArray;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Spreadsheet, jar and XML file jobs of a vfs resource, called over the started service. */
public class VFSSchemaJobsTest {
	/**
	 * As a class rule the temporary folder lives for the whole class and is deleted after the last
	 * test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		// dir stays static so the schema test can put books.xsd beside books.xml.
		dir = tmp.newFolder("files");
		WritableWorkbook wb = Workbook.createWorkbook(new File(dir, "books.xls"));
		WritableSheet sheet = wb.createSheet("Sheet1", 0);
		// Row 0 holds the headers; row 1 puts a text cell under title and a numeric cell under
		// price, which the column test expects typed VARCHAR and DOUBLE.
		sheet.addCell(new Label(0, 0, "title"));
		sheet.addCell(new Label(1, 0, "price"));
		sheet.addCell(new Label(0, 1, "Kim"));
		sheet.addCell(new jxl.write.Number(1, 1, 7.5));
		// A second sheet makes the sheet list two long, in creation order.
		wb.createSheet("Prices", 1).addCell(new Label(0, 0, "sum"));
		// write puts the cells on disk before close releases the file.
		wb.write();
		wb.close();
		jar(new File(dir, "lib.jar"));
		Files.write(new File(dir, "books.xml").toPath(),
				"<books><book><title>Kim</title></book><book><title>Emma</title></book></books>".getBytes(StandardCharsets.UTF_8));
		Properties settings = new Properties();
		// Each resource is a group of resource.<id>.* keys; v2's path is a single jar rather than
		// a folder.
		settings.setProperty("resource.v1.type", "vfs");
		settings.setProperty("resource.v1.name", "files");
		settings.setProperty("resource.v1.path", dir.getPath());
		settings.setProperty("resource.v2.type", "vfs");
		settings.setProperty("resource.v2.name", "one jar");
		settings.setProperty("resource.v2.path", new File(dir, "lib.jar").getPath());
		// No port is given, so the service binds 1198, the port XBusTestService.call uses by
		// default.
		XBusTestService.start(settings);
	}

	/** pkg.Cls.toXml(String) answers a Document with an item per ';'-separated part of its argument */
	static void jar(File jar) throws Exception {
		// src is also the compiler's output folder, so the class lands at src/pkg/Cls.class.
		File src = tmp.newFolder("src");
		File java = new File(src, "Cls.java");
		Files.write(java.toPath(), ("package pkg; import javax.xml.parsers.*; import org.w3c.dom.*;\n"
				+ "public class Cls { public Document toXml(String v) throws Exception {\n"
				+ " Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();\n"
				+ " Element r = d.createElement(\"items\"); d.appendChild(r);\n"
				+ " for (String p : v.split(\";\")) { Element i = d.createElement(\"item\"); i.setTextContent(p); r.appendChild(i); }\n"
				+ " return d; } }\n").getBytes(StandardCharsets.UTF_8));
		// The compiler answers 0 on success; getSystemJavaCompiler gives null on a runtime without
		// a compiler, and this line then throws.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.getPath(), java.getPath()));
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		// The entry name follows the package path so the class loads as pkg.Cls.
		out.putNextEntry(new JarEntry("pkg/Cls.class"));
		out.write(Files.readAllBytes(new File(src, "pkg/Cls.class").toPath()));
		out.close();
	}

	/**
	 * Every XBusServer call used here answers text, so the result is cast to String.
	 */
	static String call(String method, Object... args) throws Exception {
		return (String) XBusTestService.call("XBusServer", method, args);
	}

	@Test
	public void sheetsAndSheetColumnsOfAWorkbook() throws Exception {
		// An empty third argument with a workbook lists its sheets; naming a sheet lists its
		// header columns as name,type.
		assertEquals("[\"Sheet1\",\"Prices\"]", call("resourcesMeta", "vfs", "v1", "", "books.xls"));
		assertEquals("[\"title,VARCHAR\",\"price,DOUBLE\"]", call("resourcesMeta", "vfs", "v1", "Sheet1", "books.xls"));
	}

	@Test
	public void classesAndMethodsOfAJar() throws Exception {
		// A jar works the same way: an empty argument lists classes, and a class name lists its
		// methods in Method.toString form.
		assertEquals("[\"pkg.Cls\"]", call("resourcesMeta", "vfs", "v1", "", "lib.jar"));
		String methods = call("resourcesMeta", "vfs", "v1", "pkg.Cls", "lib.jar");
		assertTrue(methods, JSONArray.fromString(methods).toString().contains(
				"public org.w3c.dom.Document pkg.Cls.toXml(java.lang.String) throws java.lang.Exception"));
		// The file name is still passed even though this resource's path is the jar itself.
		assertEquals("[\"pkg.Cls\"]", call("resourcesMeta", "vfs", "v2", "", "lib.jar")); // a resource of the jar alone
		assertTrue(call("resourcesMeta", "vfs", "v2", "pkg.Cls", "lib.jar").contains("pkg.Cls.toXml(java.lang.String)"));
	}

	@Test
	public void schemaOfTheXmlAJarMethodAnswers() throws Exception {
		// The last argument is a JSON array holding one parameter string; its red;green part
		// reaches toXml, whose two item elements show up as enumeration values in the schema.
		String xsd = call("schemaMeta", "vfs", "v1", "lib.jar", "pkg.Cls",
				"public org.w3c.dom.Document pkg.Cls.toXml(java.lang.String) throws java.lang.Exception",
				"[\"p::java.lang.String::red;green\"]");
		assertTrue(xsd, xsd.startsWith("<?xml") && xsd.contains("<xs:element name=\"items\""));
		assertTrue(xsd, xsd.contains("name=\"item\"") && xsd.contains("value=\"red\"") && xsd.contains("value=\"green\""));
	}

	@Test
	public void schemaOfAnXmlFileInferredOrBesideIt() throws Exception {
		// With no schema file beside it, the schema is inferred from the XML and lists element
		// names and the text values seen, such as Emma.
		String xsd = call("getFileSchemaAsString", "vfs", "v1", "books.xml");
		assertTrue(xsd, xsd.contains("<xs:element name=\"books\"") && xsd.contains("value=\"Emma\""));
		String given = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"shelf\"/></xs:schema>";
		// A books.xsd next to books.xml is returned in place of the inferred schema, so the answer
		// names shelf and not books.
		Files.write(new File(dir, "books.xsd").toPath(), given.getBytes(StandardCharsets.UTF_8));
		try {
			xsd = call("getFileSchemaAsString", "vfs", "v1", "books.xml");
			assertTrue(xsd, xsd.contains("<xs:element name=\"shelf\"") && !xsd.contains("books"));
		} finally {
			// Deleted in finally so other tests keep finding no schema file there.
			new File(dir, "books.xsd").delete();
		}
	}

	@Test
	public void badFileNamesAndUnknownSheet() throws Exception {
		// An unknown sheet gives an empty list, not an error.
		assertEquals("[]", call("resourcesMeta", "vfs", "v1", "Nosheet", "books.xls"));
		try {
			// A name holding a path is refused with the invalid-file-name message, even when it
			// resolves back into the same folder.
			call("resourcesMeta", "vfs", "v1", "pkg.Cls", "../files/lib.jar");
			fail("a jar name with a path is refused");
		} catch (Exception e) {
			assertTrue(e.toString(), e.getMessage().contains("无效的文件名"));
		}
		try {
			call("getFileSchemaAsString", "vfs", "v1", "../files/books.xml");
			fail("an xml name with a path is refused");
		} catch (Exception e) {
			assertTrue(e.toString(), e.getMessage().contains("无效的文件名"));
		}
	}
}
