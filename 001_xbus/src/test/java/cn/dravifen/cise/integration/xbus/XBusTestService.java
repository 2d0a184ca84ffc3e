package cn.dravifen.cise.integration.xbus;

import cn.dravifen.cise.integration.xbus.server.rmi.XBusServiceMain;

import gnu.cajo.invoke.Remote;
import gnu.cajo.invoke.Remote_Stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Test piece: writes the settings file and starts the service as its start command does (XBusServiceMain: a Quartz
 * scheduler running the job given, server.rmi.ResourceManagerRMI when none), then calls the bound objects on localhost:1198 as the client
 * programs do. Once per JVM (the settings are read once, the RMI socket factory is set once); run under
 * flock /tmp/coord/port1198.lock.
 */
public final class XBusTestService {

	private static File dir;

	private XBusTestService() {
	}

	/** A fresh temporary folder of this JVM for the test's files (settings, databases, resource folders). */
	public static synchronized File dir() throws Exception {
		if (dir == null) {
			dir = Files.createTempDirectory("xbus-test").toFile();
		}
		return dir;
	}

	/**
	 * Writes the settings (rmi.port=1198 unless given) to dir()/xbus.properties, points -Dxbus.settings at it, starts
	 * the service with XBusServiceMain's arguments and waits for its start line and for XBusServer to answer on that
	 * port. Gives what the service printed meanwhile (its start line).
	 */
	public static String start(Properties settings, String... args) throws Exception {
		File file = new File(dir(), "xbus.properties");
		if (settings.getProperty("rmi.port") == null) {
			settings.setProperty("rmi.port", "1198");
		}
		OutputStream out = new FileOutputStream(file);
		settings.store(out, null);
		out.close();
		System.setProperty("xbus.settings", file.getPath());
		final PrintStream console = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				printed.write(b);
			}
		}, true, "UTF-8"));
		try {
			XBusServiceMain.main(args);
			long end = System.currentTimeMillis() + 30000;
			while (!printed.toString("UTF-8").contains("XBUS RMI")) { // its start (or failure) line
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("service not started: " + printed.toString("UTF-8"));
				}
				Thread.sleep(100);
			}
			call(Integer.parseInt(settings.getProperty("rmi.port")), "XBusServer", "resourcesTypes");
		} finally {
			System.setOut(console);
		}
		return printed.toString("UTF-8");
	}

	/** Calls a method of an object bound on localhost:1198 (XBusServer, ServerRMI, UploadManager, ...). */
	public static Object call(String item, String method, Object... args) throws Exception {
		return call(1198, item, method, args);
	}

	/** Calls a method of an object bound on localhost:port. */
	public static Object call(int port, String item, String method, Object... args) throws Exception {
		Remote_Stub api = (Remote_Stub) Remote.getItem("//localhost:" + port + "/" + item);
		return api.invoke(method, args);
	}
}
