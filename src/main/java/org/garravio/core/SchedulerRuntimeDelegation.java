/*
 * Bundles the pluggable pieces a scheduler runtime calls out to: an Environment that loads jobs
 * and supplies connections, transaction wrappers and login/logout; a JobListener with before and
 * after hooks; a class loader for callbacks; and a JMX name. It also declares callback types for
 * execution permission checks and statistic changes, and ExecutionInfo, a record of one run with
 * no setters. The holder itself only stores what its setters receive, and every getter returns
 * null until its setter has been called.
 */
package org.garravio.core;

import java.sql.Connection;
import java.util.Collection;
import java.util.Date;

import org.quartz.JobExecutionContext;

public class SchedulerRuntimeDelegation {

	public static interface JobListener {
		void beforeExecution(JobMetadata jobMetadata, ExecutionInfo executionInfo);
		void afterExecution(JobMetadata jobMetadata, ExecutionInfo executionInfo);
	}
	
	public static interface Environment {
		Collection<JobMetadata> loadJobs();
		JobMetadata loadJob(String uid);
		ConnectionHolder getConnectionHolder(JobMetadata entry);
		void runWithTransaction(JobMetadata entry, Runnable runnable);
		void runWithoutTransaction(JobMetadata entry, Runnable runnable);
		void login(JobMetadata entry);
		void logout(JobMetadata entry);
		/**
		 * Runs the database procedure of a DB_PROCEDURE job, named by entry.getTargetName(). The
		 * context is null for these jobs.
		 */
		void executeDatabaseAction(JobMetadata entry, JobExecutionContext jec, ScheduledActionContext ctx) throws Exception;
	}
	
	public static interface ExecutionListener {
		boolean canExecute(JobMetadata entry);
	}
	
	public interface ConnectionHolder {
		Connection get();
		void close();
	}

	public static enum StatisticType {
		ADDED,
		STARTED, FINISEHD, ERROR, PAUSED, RESUMED
	}

	public static interface StatisticListener {
		void onStatisticChanged(JobMetadata jm, String jobUid, SchedulerRuntime.JobStatistics js, StatisticType statisticType);
	}
	
	public static class ExecutionInfo {
		
		private int status;
		private Throwable error;
		private Date startTime;
		private long duration;
		private Date nextFire;
		private String execInfo;
		/**
		 * Status codes for the status field; the constructor accepts any int without checking it
		 * against these.
		 */
		public static int STATUS_ERROR = 0;
		public static int STATUS_NORMAL = 1;
		
		/**
		 * All values are stored as given, with no copying or validation, so the Date references
		 * are shared with the caller and any object argument may be null.
		 */
		public ExecutionInfo(int status, Throwable error, Date startTime, long duration, Date nextFire, String execInfo) {
			this.status = status;
			this.error = error;
			this.startTime = startTime;
			this.duration = duration;
			this.nextFire = nextFire;
			this.execInfo = execInfo;
		}

		public int getStatus() {
			return status;
		}

		public Throwable getError() {
			return error;
		}

		public Date getStartTime() {
			return startTime;
		}

		public long getDuration() {
			return duration;
		}

		public Date getNextFire() {
			return nextFire;
		}
		
		public String getExecInfo() {
			return execInfo;
		}
	}

	private Environment env;
	private JobListener jobListener;
	private ClassLoader callbackClassLoader;
	private String jmxName;
	
	public Environment getEnvironment() {
		return env;
	}

	public void setEnvironment(Environment env) {
		this.env = env;
	}

	public JobListener getJobListener() {
		return jobListener;
	}

	public void setJobListener(JobListener jobListener) {
		this.jobListener = jobListener;
	}

	public ClassLoader getCallbackClassLoader() {
		return callbackClassLoader;
	}
	
	/**
	 * Ignores jobUid: every job gets the single loader set through setCallbackClassLoader.
	 */
	public ClassLoader getCallbackClassLoader(String jobUid) {
		return callbackClassLoader;
	}

	public void setCallbackClassLoader(ClassLoader callbackClassLoader) {
		this.callbackClassLoader = callbackClassLoader;
	}

	public String getJmxName() {
		return jmxName;
	}

	public void setJmxName(String jmxName) {
		this.jmxName = jmxName;
	}
	
}
