/*
 * Drives a runtime through the platform MBean server the way an operator would. It lists running
 * and registered jobs; it stops, starts and refreshes them; and it checks the language an empty
 * runtime answers in. Two latches hold one job in the middle of its action, so the running listing
 * can be read while that job executes.
 */
package org.garravio.core;

import static org.garravio.core.TestEnvironment.jmx;
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.RuntimeMBeanException;

import org.garravio.core.JobMetadata.TRIGGER_TYPE;
import org.garravio.core.SchedulerRuntime.Locale;
import org.junit.Test;

public class JmxOperationsTest {

	@Test
	public void operatorListsAndControlsJobsOverJmx() throws Exception {
		final CountDownLatch holding = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		TestEnvironment env = new TestEnvironment();
		// setCanFinalize(false) marks a job that stopJob refuses; the refusal reaches the JMX
		// caller as RuntimeMBeanException and the job stays listed.
		env.java("fixed", TRIGGER_TYPE.TIME_INTERVAL, "hour:1", env.action("fixed info")).setCanFinalize(false);
		// Counts down holding once the action has begun, then blocks on release, so the job is
		// still running when listRunningJobs is called.
		env.java("held", TRIGGER_TYPE.TIME_INTERVAL, "hour:1", (jec, ctx) -> {
			holding.countDown();
			release.await();
		});
		SchedulerRuntime rt = env.start("jmx", Locale.EN_US);
		try {
			assertTrue(holding.await(10, TimeUnit.SECONDS));
			String running = (String) jmx("jmx", "listRunningJobs");
			assertTrue(running, running.contains("uid: held, description: 'null'\nStarted: "));
			// The running listing includes the worker thread's stack trace, which contains this
			// class because the blocked lambda is defined here.
			assertTrue(running, running.contains("\nCurrent stack trace:\n") && running.contains("JmxOperationsTest"));
			release.countDown();
			env.awaitRun("held", 1);
			env.awaitRun("fixed", 1);
			String list = (String) jmx("jmx", "listJobs");
			assertTrue(list, list.startsWith("Listing all registered jobs...\n\n#1\n"));
			assertTrue(list, list.contains("Total executions: 1\nExecution[ last: "));
			assertTrue(list, list.contains("status: normal]\nExecution info:\nfixed info\n"));

			assertThrows(RuntimeMBeanException.class, () -> jmx("jmx", "stopJob", "fixed"));
			assertTrue(listed("fixed"));
			jmx("jmx", "stopJob", "held");
			assertFalse(listed("held"));
			jmx("jmx", "startJob", "held");
			assertTrue(listed("held"));
			// refreshJob reloads the job from the environment; with the entry gone, the job leaves
			// the listing.
			env.jobs.remove("held");
			jmx("jmx", "refreshJob", "held");
			assertFalse(listed("held"));
			env.java("added", TRIGGER_TYPE.TIME_INTERVAL, "hour:1", env.action(null));
			// refreshAllJobs reloads every job through loadJobs, so it picks up the new entry and
			// keeps fixed.
			jmx("jmx", "refreshAllJobs");
			assertTrue(listed("added") && listed("fixed"));
		} finally {
			// Releasing again covers an assertion failing before the first countDown, so the held
			// action can return before stop.
			release.countDown();
			rt.stop();
		}
	}

	private static boolean listed(String uid) throws Exception {
		return ((String) jmx("jmx", "listJobs")).contains("uid: " + uid + ",");
	}

	@Test
	public void emptyRuntimeAnswersInPortugueseByDefault() throws Exception {
		// A null locale makes the runtime answer in Portuguese.
		SchedulerRuntime rt = new TestEnvironment().start("vazio", null);
		try {
			assertEquals("Nenhum job cadastrado.", jmx("vazio", "listJobs"));
			assertEquals("Nenhum job em execução.", jmx("vazio", "listRunningJobs"));
		} finally {
			rt.stop();
		}
	}
}
