/*
 * Quartz job that starts the XBUS remote-call service. It installs a JVM-wide RMI socket factory
 * with a read timeout, configures cajo remoting on localhost port 1198, then binds five server
 * objects under fixed names. Success or failure is only printed to standard output, and exceptions
 * never propagate to Quartz.
 */
package cn.dravifen.cise.integration.xbus.server.rmi;

import cn.dravifen.cise.integration.xbus.resouce.rmi.CatalogKeys;
import cn.dravifen.cise.integration.xbus.resouce.rmi.UploadImageManager;
import cn.dravifen.cise.integration.xbus.resouce.rmi.UploadManager;
import cn.dravifen.cise.integration.xbus.resouce.rmi.XBusServer;

import gnu.cajo.invoke.Remote;
import gnu.cajo.utils.ItemServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.util.Date;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * <p>Discription:[RMI的主监听方法]</p>
 */
public class ResourceManagerRMI implements Job {
	private XBusServer xbusServer = new XBusServer();
	private ServerRMI serverRMI = new ServerRMI();
	private UploadManager uploadManager = new UploadManager();
	private UploadImageManager uploadImageManager = new UploadImageManager();
	private CatalogKeys catalogKeys = new CatalogKeys();

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// setSocketFactory may be called only once per JVM, so a second run of this job throws
		// here and ends in the warning branch without binding anything.
		try {
			// 设置RMI的套接字连接超时时间
			RMISocketFactory.setSocketFactory(new RMISocketFactory() {
				public Socket createSocket(String host, int port) throws IOException { // 创建套接字连接
					Socket socket = new Socket(host, port);
					// 设置套接字读写的超时时间
					socket.setSoTimeout(14555);
					// Alongside the 14555 ms read timeout set above, which makes a blocked read
					// end in SocketTimeoutException, disabling linger lets close() return at once.
					socket.setSoLinger(false, 0);
					return socket;
				}

				public ServerSocket createServerSocket(int port) throws IOException { // 创建服务端套接字
					return new ServerSocket(port);
				}
			});

			// 启动 RMI 服务监听
			Remote.config("localhost", 1198, null, 0);
			// Remote callers look objects up by these exact names, such as "XBusServer" for
			// resource queries and "ServerRMI" for project runs.
			ItemServer.bind(xbusServer, "XBusServer");
			ItemServer.bind(serverRMI, "ServerRMI");
			ItemServer.bind(uploadManager, "UploadManager");
			ItemServer.bind(uploadImageManager, "UploadImageManager");
			ItemServer.bind(catalogKeys, "CatalogKeys");
			System.out.println("信息: ["+ new Date() + "]XBUS RMI远程过程调用服务已启动");
		} catch (Exception e) {
			System.out.println("警告: [" + new Date() + "]XBUS RMI远程过程调用服务启动失败,"	+ e.getMessage());
		}
	}
}
