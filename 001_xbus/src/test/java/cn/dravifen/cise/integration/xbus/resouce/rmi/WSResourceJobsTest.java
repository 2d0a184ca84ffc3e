/*
 * Runs a local HTTP endpoint that plays a SOAP weather service, registers it as ws resource w1 and
 * a closed port as w2, and starts the service. The tests check the parameter listing, the schema
 * inferred from a live answer, and the error from an endpoint that does not answer.
 */
package cn.dravifen.cise.integration.xbus.resouce.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpServer;

import cn.dravifen.cise.integration.xbus.XBusTestService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** Web-service resource jobs against a SOAP endpoint on localhost, called over the started service. */
public class WSResourceJobsTest {
	static HttpServer endpoint;

	@BeforeClass
	public static void start() throws Exception {
		// answers getWeather with an element named after the city it was asked for, holding the length of the name
		endpoint = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The handler parses the request namespace-aware and echoes the city as an element name;
		// if parsing fails, the exception text takes the city's place.
		endpoint.createContext("/weather", exchange -> {
			String city;
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
				dbf.setNamespaceAware(true);
				Document request = dbf.newDocumentBuilder().parse(exchange.getRequestBody());
				city = request.getElementsByTagNameNS("urn:weather", "city").item(0).getTextContent();
			} catch (Exception e) {
				city = e.toString();
			}
			byte[] answer = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<w:getWeatherResponse xmlns:w=\"urn:weather\"><w:" + city + "><w:letters>" + city.length()
					+ "</w:letters></w:" + city + "></w:getWeatherResponse></soap:Body></soap:Envelope>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// The exact body length goes out before the body, and closing the stream ends the
			// exchange.
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		endpoint.start();
		// A port opened and closed at once serves as w2's endpoint, so calls to it meet a refused
		// connection.
		ServerSocket closed = new ServerSocket(0);
		int downPort = closed.getLocalPort();
		closed.close();
		Properties settings = new Properties();
		// Both resources get the same keys and differ only in id, name and endpoint port.
		for (String[] ws : new String[][] { { "w1", "" + endpoint.getAddress().getPort() }, { "w2", "" + downPort } }) {
			settings.setProperty("resource." + ws[0] + ".type", "ws");
			settings.setProperty("resource." + ws[0] + ".name", "weather " + ws[0]);
			settings.setProperty("resource." + ws[0] + ".endpoint", "http://localhost:" + ws[1] + "/weather");
			settings.setProperty("resource." + ws[0] + ".namespace", "urn:weather");
			settings.setProperty("resource." + ws[0] + ".service", "WeatherService");
			settings.setProperty("resource." + ws[0] + ".operation", "getWeather");
			// params gives the operation's parameter names in order; parse reports them as an
			// array.
			settings.setProperty("resource." + ws[0] + ".params", "city,days");
		}
		// No port is given, so the service binds 1198, which XBusTestService.call uses by default.
		XBusTestService.start(settings);
	}

	@AfterClass
	public static void stop() {
		// stop(0) closes at once without waiting for open exchanges.
		endpoint.stop(0);
	}

	@Test
	public void parseAndInvokeGiveParametersAndAnswerSchema() throws Exception {
		// parse answers the service, operation and parameter names as one JSON array; its last
		// argument is empty.
		assertEquals("[\"WeatherService\",\"getWeather\",[\"city\",\"days\"]]",
				XBusTestService.call("XBusServer", "resourcesMeta", "ws", "w1", "parse", ""));
		// invoke takes a JSON array of name,value strings, calls the endpoint and answers an XSD
		// inferred from the reply, so the element named Paris appears in it.
		String xsd = (String) XBusTestService.call("XBusServer", "resourcesMeta", "ws", "w1", "invoke", "[\"city,Paris\"]");
		assertTrue(xsd, xsd.contains("<xs:element name=\"Envelope\"") && xsd.contains("name=\"getWeatherResponse\""));
		assertTrue(xsd, xsd.contains("name=\"Paris\"") && xsd.contains("name=\"letters\""));
	}

	@Test
	public void endpointDown() throws Exception {
		try {
			XBusTestService.call("XBusServer", "resourcesMeta", "ws", "w2", "invoke", "[\"city,Paris\"]");
			fail("the call of an endpoint that is down fails");
		} catch (xdbc.trans.utils.XMLException e) {
			assertTrue(e.toString(), e.getMessage() != null);
		}
	}
}
