package cn.dravifen.cise.integration.xbus.resouce.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.dravifen.cise.integration.xbus.XBusTestService;
import cn.dravifen.cise.integration.xbus.server.rmi.XBusServiceMain;

import gnu.cajo.invoke.Remote;
import gnu.cajo.invoke.Remote_Stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Test;
import org.quartz.impl.StdSchedulerFactory;

/** The host's own job (resouce.rmi.ResourceManagerRMI, an IJob) started by XBusServiceMain binds on the settings' port. */
public class HostJobTest {

	@Test
	public void hostJobServesOnTheConfiguredPort() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Properties p = new Properties();
		p.setProperty("rmi.port", String.valueOf(port));
		p.setProperty("user.admin.password", "secret");
		File file = new File(XBusTestService.dir(), "xbus.properties");
		OutputStream out = new FileOutputStream(file);
		p.store(out, null);
		out.close();
		System.setProperty("xbus.settings", file.getPath());

		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			try {
				XBusServiceMain.main(new String[] { ResourceManagerRMI.class.getName() });
				for (int i = 0; i < 150 && printed.size() == 0; i++) {
					Thread.sleep(200);
				}
			} finally {
				System.setOut(console);
			}
			String line = printed.toString("UTF-8");
			assertTrue(line, line.matches("信息: \\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\]XBUS RMI远程过程调用服务已启动\\s*"));
			Remote_Stub api = (Remote_Stub) Remote.getItem("//localhost:" + port + "/XBusServer");
			assertEquals(Boolean.TRUE, api.invoke("isLogin", new Object[] { "admin", "secret" }));
		} finally {
			StdSchedulerFactory.getDefaultScheduler().shutdown();
		}
	}
}
