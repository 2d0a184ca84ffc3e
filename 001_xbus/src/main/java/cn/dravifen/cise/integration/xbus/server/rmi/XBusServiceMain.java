package cn.dravifen.cise.integration.xbus.server.rmi;

import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * <p>Discription:[启动XBUS RMI服务: Quartz调度器立即运行一次ResourceManagerRMI]</p>
 */
public class XBusServiceMain {

	public static void main(String[] args) throws Exception {
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		scheduler.scheduleJob(JobBuilder.newJob(ResourceManagerRMI.class).withIdentity("ResourceManagerRMI").build(),
				TriggerBuilder.newTrigger().startNow().build());
		// 调度器线程不是守护线程, 进程一直运行到被停止
		scheduler.start();
	}
}
