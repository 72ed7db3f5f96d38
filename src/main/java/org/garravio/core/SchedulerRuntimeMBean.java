package org.garravio.core;

/**
 * JMX operations of a SchedulerRuntime, registered as "Scheduler:type=<name>" or under the
 * delegation's JMX name.
 */
public interface SchedulerRuntimeMBean {
	/**
	 * Throws for a job whose canFinalize is false, and that job stays listed.
	 */
	void stopJob(String jobUid);
	void startJob(String jobUid);
	void refreshJob(String jobUid);
	void refreshAllJobs();
	String listJobs();
	String listRunningJobs();
}
