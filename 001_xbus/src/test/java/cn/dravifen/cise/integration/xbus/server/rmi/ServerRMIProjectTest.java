/*
 * Starts the service with default settings and sends an XMT project of three operations to
 * ServerRMI.executeProject, checking the text it returns and the error for malformed XML.
 */
package cn.dravifen.cise.integration.xbus.server.rmi;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import cn.dravifen.cise.integration.xbus.XBusTestService;

import org.junit.BeforeClass;
import org.junit.Test;

/** ServerRMI.executeProject called over the started service. */
public class ServerRMIProjectTest {
	/**
	 * Each operation has its own name, so the result text shows which ones ran.
	 */
	static final String XMT = "<project xmlns=\"urn:xmt\"><operations><query name=\"q1\"/><map name=\"m2\"/>"
			+ "<store name=\"s3\"/></operations></project>";

	@BeforeClass
	public static void start() throws Exception {
		XBusTestService.start(new Properties());
	}

	@Test
	public void executeProjectWithAndWithoutVariables() throws Exception {
		// With 2, the result names the first two operations and not the third.
		String limited = (String) XBusTestService.call("ServerRMI", "executeProject", XMT, "2");
		assertTrue(limited, limited.contains("q1") && limited.contains("m2") && !limited.contains("s3"));
		Map variables = new HashMap();
		variables.put("year", "2012");
		// 0 runs all three, and the value from the variables map shows in the result.
		String all = (String) XBusTestService.call("ServerRMI", "executeProject", XMT, "0", variables);
		assertTrue(all, all.contains("s3") && all.contains("2012"));
	}

	@Test
	public void malformedProjectGivesTheParseError() throws Exception {
		try {
			// The parse error message must mention the unclosed operations element.
			XBusTestService.call("ServerRMI", "executeProject", "<project><operations></project>", "2");
			fail("malformed xmt");
		} catch (Exception e) {
			assertTrue(e.toString(), e.getMessage().contains("operations"));
		}
	}
}
