package org.garravio.core;

import org.quartz.JobExecutionContext;

/**
 * Java action of a job, written by the application. An exception thrown here ends the run with
 * error status.
 */
public interface ScheduledAction {
	/**
	 * Checked exceptions may escape; any throw ends the run in error.
	 */
	void run(JobExecutionContext jec, ScheduledActionContext ctx) throws Exception;
}
