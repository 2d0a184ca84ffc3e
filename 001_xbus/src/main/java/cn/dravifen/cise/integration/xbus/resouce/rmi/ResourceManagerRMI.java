/*
 * Scheduled job that publishes five service objects for remote calls. It installs a socket
 * factory, configures the cajo remote layer on the RMI port from the server configuration, and
 * binds each object under a fixed name. The objects are created once, in the fields of this job
 * instance. Startup errors are printed as a warning and not rethrown, so the scheduler sees the
 * run as finished.
 */
package cn.dravifen.cise.integration.xbus.resouce.rmi;

import cn.dravifen.cise.integration.xbus.server.rmi.ServerRMI;

import com.actionsoft.application.schedule.IJob;
import com.actionsoft.application.server.conf.AWFConfig;
import com.actionsoft.awf.util.UtilDate;

import gnu.cajo.invoke.Remote;
import gnu.cajo.utils.ItemServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.util.Date;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 用于XBUS数据传输的远程进程调用服务
 * @ClassName: ResourceManagerRMI
 *
 */
public class ResourceManagerRMI implements IJob{
	
	/**
	 * 资源管理器接口
	 */
	private XBusServer xbusServer = new XBusServer();
	private ServerRMI serverRMI = new ServerRMI();
	private UploadManager uploadManager = new UploadManager();
	private UploadImageManager  uploadImageManager = new UploadImageManager();
	private CatalogKeys catalogKeys = new CatalogKeys();

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			RMISocketFactory.setSocketFactory(new RMISocketFactory() // 配置RMI通信所用套接字: 读超时与关闭linger
			{ 
			    public Socket createSocket( String host, int port ) throws IOException
			    {
			        Socket socket = new Socket(host,port );
			        // 600000 ms is a ten-minute read timeout on client sockets. Linger is off, so
			        // close returns at once.
			        socket.setSoTimeout( 600000 );
			        socket.setSoLinger( false, 0 );
			        return socket;
			    }
			    public ServerSocket createServerSocket(int port) throws IOException{
			        return new ServerSocket(port);                       
			    }
			});
			// Configuration must come before the binds below. A non-numeric port throws here, and
			// then nothing is bound.
			Remote.config(null, Integer.parseInt(AWFConfig._awfServerConf.getRmiPort()), null, 0);
			ItemServer.bind(xbusServer, "XBusServer");
			ItemServer.bind(serverRMI, "ServerRMI");
			ItemServer.bind(uploadManager, "UploadManager");
			ItemServer.bind(uploadImageManager, "UploadImageManager");
			ItemServer.bind(catalogKeys, "CatalogKeys");
			System.out.println("信息: ["+UtilDate.datetimeFormat(new Date())+"]XBUS RMI远程过程调用服务已启动");
		} catch (Exception e) {
			System.out.println("警告: ["+UtilDate.datetimeFormat(new Date())+"]XBUS RMI远程过程调用服务启动失败,"+e.getMessage());
		}
	}
	
}
