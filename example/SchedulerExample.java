/*
 * Builds two Java jobs in a map, hands them to a SchedulerRuntime through an in-memory
 * Environment, lets them run for seven seconds, then reads the job listing through the platform
 * MBean server and stops the runtime. The Environment answers loadJobs and loadJob from that one
 * map, so the jobs put in it before create are the ones the runtime sees. Runs in the default
 * transaction mode pass through runWithTransaction, which prints begin and commit lines around
 * them. Runs in manual mode go straight to the runnable, and any database action throws.
 */
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.ObjectName;

import org.garravio.core.JobMetadata;
import org.garravio.core.ScheduledAction;
import org.garravio.core.ScheduledActionContext;
import org.garravio.core.SchedulerRuntime;
import org.garravio.core.SchedulerRuntimeDelegation;
import org.garravio.core.SchedulerRuntimeDelegation.ConnectionHolder;
import org.quartz.JobExecutionContext;

/**
 * The application's part: an in-memory Environment with two Java jobs, one on an interval and one
 * on a cron expression. Runs them for a few seconds, prints the JMX listing and stops.
 */
public class SchedulerExample {

	public static void main(String[] args) throws Exception {
		// LinkedHashMap keeps insertion order, so loadJobs hands back heartbeat before report.
		final Map<String, JobMetadata> jobs = new LinkedHashMap<String, JobMetadata>();

		JobMetadata heartbeat = new JobMetadata("heartbeat", JobMetadata.ACTION_TYPE.JAVA, SchedulerRuntime.Locale.EN_US);
		heartbeat.setDescription("every two seconds");
		heartbeat.setTriggerType(JobMetadata.TRIGGER_TYPE.TIME_INTERVAL);
		// Interval expressions take the form unit:amount; this one repeats every two seconds.
		heartbeat.setTriggerExp("sec:2");
		// No transaction type is set, so this job keeps the default and its runs go through
		// runWithTransaction, between the begin and commit lines.
		heartbeat.setJobAction(new ScheduledAction() {
			public void run(JobExecutionContext jec, ScheduledActionContext ctx) {
				ctx.setInfo("heartbeat at " + new Date());
			}
		});
		jobs.put(heartbeat.getUid(), heartbeat);

		JobMetadata report = new JobMetadata("report", JobMetadata.ACTION_TYPE.JAVA, SchedulerRuntime.Locale.EN_US);
		report.setDescription("every third second");
		report.setTriggerType(JobMetadata.TRIGGER_TYPE.CRON);
		// A Quartz cron expression with a seconds field: it fires at second 0 of each minute and
		// every third second after, so two or three times in the seven-second wait.
		report.setTriggerExp("0/3 * * * * ?");
		// MANUAL sends this job's runs through runWithoutTransaction, so no begin or commit lines
		// are printed for it.
		report.setTxType(JobMetadata.TRANSACTION.MANUAL);
		report.setJobAction(new ScheduledAction() {
			public void run(JobExecutionContext jec, ScheduledActionContext ctx) {
				System.out.println("report ran at " + new Date());
			}
		});
		jobs.put(report.getUid(), report);

		SchedulerRuntimeDelegation delegation = new SchedulerRuntimeDelegation();
		delegation.setEnvironment(new SchedulerRuntimeDelegation.Environment() {
			public Collection<JobMetadata> loadJobs() {
				// Returns the map's live values view, so a job put in the map later shows up on
				// the next load.
				return jobs.values();
			}
			public JobMetadata loadJob(String uid) {
				return jobs.get(uid);
			}
			public ConnectionHolder getConnectionHolder(JobMetadata entry) {
				return null;
			}
			public void runWithTransaction(JobMetadata entry, Runnable runnable) {
				System.out.println("begin transaction for " + entry.getUid());
				runnable.run();
				System.out.println("commit for " + entry.getUid());
			}
			public void runWithoutTransaction(JobMetadata entry, Runnable runnable) {
				runnable.run();
			}
			public void login(JobMetadata entry) {
			}
			public void logout(JobMetadata entry) {
			}
			// Reached only for database jobs, and this example defines none.
			public void executeDatabaseAction(JobMetadata entry, JobExecutionContext jec, ScheduledActionContext ctx) {
				throw new UnsupportedOperationException("this example has no database");
			}
		});

		// Jobs start firing after create with no further call, which is why setEnvironment must
		// come first; the runtime is reachable over JMX as Scheduler:type=example.
		SchedulerRuntime runtime = SchedulerRuntime.create("example", delegation, SchedulerRuntime.Locale.EN_US, null);
		try {
			Thread.sleep(7000);
			// listJobs takes no arguments, hence the empty parameter and signature arrays; the
			// type in the ObjectName must match the name given to create.
			Object listing = ManagementFactory.getPlatformMBeanServer().invoke(
					new ObjectName("Scheduler:type=example"), "listJobs", new Object[0], new String[0]);
			System.out.println(listing);
		} finally {
			// stop sits in finally so the runtime's name is freed even if the JMX call throws.
			runtime.stop();
		}
	}
}
