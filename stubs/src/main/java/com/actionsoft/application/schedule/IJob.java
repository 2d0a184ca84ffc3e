/*
 * Stand-in for the host platform's scheduled job type (not served by a registry): a job the
 * host runs from its Quartz scheduler.
 */
package com.actionsoft.application.schedule;

import org.quartz.Job;

public interface IJob extends Job {
}
