/*
 * Plays the application's part for the runtime. The jobs map answers loadJobs and loadJob, and
 * each environment or listener callback appends a "step uid" entry to calls. afterExecution stores
 * the run's ExecutionInfo and wakes awaitRun. awaitRun and afterExecution are both synchronized on
 * this instance, so a waiter sleeps in wait until notifyAll signals that a run has ended. Jobs are
 * added before start because the runtime loads them on create; later changes only take effect
 * through a JMX refresh.
 */
package org.garravio.core;

import java.lang.management.ManagementFactory;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.ObjectName;

import org.garravio.core.SchedulerRuntimeDelegation.ExecutionInfo;
import org.quartz.JobExecutionContext;

/**
 * The application's part in the tests: an in-memory Environment and a JobListener that record what
 * the runtime asks of them.
 */
class TestEnvironment implements SchedulerRuntimeDelegation.Environment, SchedulerRuntimeDelegation.JobListener {

	/**
	 * Concurrent because tests edit it while scheduler threads read it through loadJobs and
	 * loadJob.
	 */
	final Map<String, JobMetadata> jobs = new ConcurrentHashMap<String, JobMetadata>();
	/**
	 * Each entry is a step word, a space, then the uid; the db step adds the target name after the
	 * uid.
	 */
	final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, ExecutionInfo> lastRun = new ConcurrentHashMap<String, ExecutionInfo>();

	/**
	 * A fresh delegation each time, wired to this instance as both environment and job listener,
	 * so one environment can back several runtimes in turn.
	 */
	SchedulerRuntime start(String name, SchedulerRuntime.Locale locale) {
		SchedulerRuntimeDelegation delegation = new SchedulerRuntimeDelegation();
		delegation.setEnvironment(this);
		delegation.setJobListener(this);
		return SchedulerRuntime.create(name, delegation, locale, null);
	}

	/**
	 * triggerType is one of the TRIGGER_TYPE int constants; the job is visible to any runtime that
	 * loads after this call.
	 */
	JobMetadata add(JobMetadata jm, int triggerType, String triggerExp) {
		jm.setTriggerType(triggerType);
		jm.setTriggerExp(triggerExp);
		jobs.put(jm.getUid(), jm);
		return jm;
	}

	JobMetadata java(String uid, int triggerType, String triggerExp, ScheduledAction action) {
		JobMetadata jm = add(new JobMetadata(uid, JobMetadata.ACTION_TYPE.JAVA), triggerType, triggerExp);
		jm.setJobAction(action);
		return jm;
	}

	/** An action that records its run and leaves the given info. */
	ScheduledAction action(final String info) {
		return (jec, ctx) -> {
			// The job key's name is the uid, so entries read like "run auto".
			calls.add("run " + jec.getJobDetail().getKey().getName());
			ctx.setInfo(info);
		};
	}

	/** Waits up to ten seconds for the job's n-th run to end, and returns its ExecutionInfo. */
	synchronized ExecutionInfo awaitRun(String uid, int n) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Counts "after uid" entries, so n counts finished runs, failed ones included; at the
		// deadline the loop ends anyway and returns whatever was stored, possibly null.
		while (Collections.frequency(calls, "after " + uid) < n && System.currentTimeMillis() < end) {
			// wait releases this instance's lock so afterExecution can enter and notify; the 100
			// ms timeout rechecks the deadline even without a notify.
			wait(100);
		}
		return lastRun.get(uid);
	}

	static Object jmx(String runtime, String operation, String... args) throws Exception {
		// Every argument is a String, so the signature repeats String's class name once per
		// argument.
		String[] signature = new String[args.length];
		Arrays.fill(signature, String.class.getName());
		return ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("Scheduler:type=" + runtime), operation, args, signature);
	}

	public Collection<JobMetadata> loadJobs() {
		return jobs.values();
	}

	public JobMetadata loadJob(String uid) {
		return jobs.get(uid);
	}

	public SchedulerRuntimeDelegation.ConnectionHolder getConnectionHolder(JobMetadata entry) {
		return null;
	}

	public void runWithTransaction(JobMetadata entry, Runnable runnable) {
		calls.add("tx " + entry.getUid());
		runnable.run();
	}

	public void runWithoutTransaction(JobMetadata entry, Runnable runnable) {
		calls.add("notx " + entry.getUid());
		runnable.run();
	}

	public void login(JobMetadata entry) {
		calls.add("login " + entry.getUid());
		// Only the login data "bad" fails; the runtime reports that run's error as "Job login
		// error.".
		if ("bad".equals(entry.getLoginData())) {
			throw new SecurityException("bad login");
		}
	}

	public void logout(JobMetadata entry) {
		calls.add("logout " + entry.getUid());
	}

	public void executeDatabaseAction(JobMetadata entry, JobExecutionContext jec, ScheduledActionContext ctx) throws Exception {
		calls.add("db " + entry.getUid() + " " + entry.getTargetName());
		// PRC_FAIL throws so that the error path for procedure jobs can be exercised.
		if ("PRC_FAIL".equals(entry.getTargetName())) {
			throw new SQLException("procedure failed");
		}
	}

	public void beforeExecution(JobMetadata jobMetadata, ExecutionInfo executionInfo) {
		calls.add("before " + jobMetadata.getUid());
	}

	public synchronized void afterExecution(JobMetadata jobMetadata, ExecutionInfo executionInfo) {
		// Stored under the same lock that awaitRun holds, and before notifyAll, so a woken waiter
		// finds this run's info.
		lastRun.put(jobMetadata.getUid(), executionInfo);
		calls.add("after " + jobMetadata.getUid());
		notifyAll();
	}
}
