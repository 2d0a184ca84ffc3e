/*
 * Schedules one Quartz job on the default scheduler to fire once, at once, then starts the
 * scheduler and returns. The job class is the first argument, or ResourceManagerRMI when there is
 * none.
 */
package cn.dravifen.cise.integration.xbus.server.rmi;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * <p>Discription:[启动XBUS RMI服务: Quartz调度器立即运行一次第一个参数指定的作业类, 未指定时为ResourceManagerRMI]</p>
 */
public class XBusServiceMain {

	public static void main(String[] args) throws Exception {
		// asSubclass throws ClassCastException when the named class is not a Quartz Job.
		Class<? extends Job> job = args.length > 0 ? Class.forName(args[0]).asSubclass(Job.class) : ResourceManagerRMI.class;
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		scheduler.scheduleJob(JobBuilder.newJob(job).withIdentity("ResourceManagerRMI").build(),
				TriggerBuilder.newTrigger().startNow().build());
		// 调度器线程不是守护线程, 进程一直运行到被停止
		scheduler.start();
	}
}
