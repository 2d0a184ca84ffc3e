/*
 * Starts the service with the host's own job class on a free port, then checks the start line it
 * prints and a login over that port.
 */
package cn.dravifen.cise.integration.xbus.resouce.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.dravifen.cise.integration.xbus.XBusTestService;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Test;
import org.quartz.impl.StdSchedulerFactory;

/** The host's own job (resouce.rmi.ResourceManagerRMI, an IJob) started by XBusServiceMain binds on the settings' port. */
public class HostJobTest {

	@Test
	public void hostJobServesOnTheConfiguredPort() throws Exception {
		// Port 0 lets the system pick a free port; it is released before the service binds it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Properties p = new Properties();
		p.setProperty("rmi.port", String.valueOf(port));
		p.setProperty("user.admin.password", "secret");
		try {
			String line = XBusTestService.start(p, ResourceManagerRMI.class.getName());
			// The start line must be a bracketed timestamp followed by the started message, with
			// nothing else printed.
			assertTrue(line, line.matches("信息: \\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\]XBUS RMI远程过程调用服务已启动\\s*"));
			assertEquals(Boolean.TRUE, XBusTestService.call(port, "XBusServer", "isLogin", "admin", "secret"));
		} finally {
			// Shuts down the shared default scheduler, so the job does not outlive this test in
			// the JVM.
			StdSchedulerFactory.getDefaultScheduler().shutdown();
		}
	}
}
