/*
 * Checks the static listeners on SchedulerRuntime. The statistic listener hears each step of a run
 * along with the job's JobStatistics. The execution listener can veto runs of non-internal jobs.
 * Only non-internal jobs can be paused and resumed. heard and statistics are written from
 * scheduler threads, so they are a synchronized list and a concurrent map, and heardOf locks heard
 * while it reads.
 */
package org.garravio.core;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.garravio.core.JobMetadata.TRIGGER_TYPE;
import org.garravio.core.SchedulerRuntime.JobStatistics;
import org.garravio.core.SchedulerRuntime.Locale;
import org.garravio.core.SchedulerRuntimeDelegation.ExecutionInfo;
import org.junit.Test;

public class ListenersTest {

	/**
	 * Each entry is the uid, a space, then the event type, so heardOf can pick a job's events by
	 * prefix.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, JobStatistics> statistics = new ConcurrentHashMap<String, JobStatistics>();

	private void listenToStatistics() {
		// The listener is static and stays set after this test; statistics keeps only the latest
		// JobStatistics reported for each uid.
		SchedulerRuntime.setStatisticListener((jm, jobUid, js, type) -> {
			heard.add(jobUid + " " + type);
			statistics.put(jobUid, js);
		});
	}

	private List<String> heardOf(String uid) {
		List<String> types = new ArrayList<String>();
		// Iterating a synchronizedList needs the list's own lock, because run threads may add
		// entries meanwhile.
		synchronized (heard) {
			for (String entry : heard) {
				if (entry.startsWith(uid + " ")) {
					// Drops the uid and its space: "ok STARTED" yields STARTED.
					types.add(entry.substring(uid.length() + 1));
				}
			}
		}
		return types;
	}

	@Test
	public void statisticListenerHearsEachStepOfARun() throws Exception {
		listenToStatistics();
		TestEnvironment env = new TestEnvironment();
		env.java("ok", TRIGGER_TYPE.TIME_INTERVAL, "hour:1", env.action(null));
		env.java("fails", TRIGGER_TYPE.TIME_INTERVAL, "hour:1", (jec, ctx) -> {
			throw new IllegalStateException("no");
		});
		SchedulerRuntime rt = env.start("statistics", Locale.EN_US);
		try {
			env.awaitRun("ok", 1);
			env.awaitRun("fails", 1);
			// A successful run reports three events in this order; a failing one adds ERROR
			// between STARTED and FINISEHD.
			assertEquals(Arrays.asList("ADDED", "STARTED", "FINISEHD"), heardOf("ok"));
			assertEquals(Arrays.asList("ADDED", "STARTED", "ERROR", "FINISEHD"), heardOf("fails"));
			JobStatistics failed = statistics.get("fails");
			assertEquals(1, failed.getTotalExecutions());
			assertEquals(1, failed.getTotalErrors());
			assertEquals(ExecutionInfo.STATUS_ERROR, failed.getStatus());
			// JobStatistics.getError gives the exception's message, whereas ExecutionInfo.getError
			// gives the exception itself.
			assertEquals("no", failed.getError());
			assertEquals(ExecutionInfo.STATUS_NORMAL, statistics.get("ok").getStatus());
		} finally {
			rt.stop();
		}
	}

	@Test
	public void executionListenerSkipsOnlyNonInternalJobs() throws Exception {
		// The listener stays set: the runtime reads this static field again while it skips a job.
		final CountDownLatch asked = new CountDownLatch(2);
		// Two countdowns mean both jobs reached the listener. Returning false vetoes every uid
		// starting with gated, yet the internal job still runs, so the veto holds only for
		// non-internal jobs.
		SchedulerRuntime.setExecutionListener(jm -> {
			asked.countDown();
			return !jm.getUid().startsWith("gated");
		});
		TestEnvironment env = new TestEnvironment();
		env.java("gatedInternal", TRIGGER_TYPE.TIME_INTERVAL, "hour:1", env.action(null));
		// setIsInternal(false) makes this a user job; jobs left at the default count as internal
		// here.
		env.java("gatedUser", TRIGGER_TYPE.TIME_INTERVAL, "hour:1", env.action(null)).setIsInternal(false);
		SchedulerRuntime rt = env.start("gate", Locale.EN_US);
		try {
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			assertNotNull(env.awaitRun("gatedInternal", 1));
			assertTrue(env.calls.contains("run gatedInternal"));
			// The vetoed user job never reached beforeExecution.
			assertFalse(env.calls.contains("before gatedUser"));
		} finally {
			rt.stop();
		}
	}

	@Test
	public void onlyUserJobsArePausedAndResumed() throws Exception {
		listenToStatistics();
		TestEnvironment env = new TestEnvironment();
		env.java("pausable", TRIGGER_TYPE.TIME_INTERVAL, "hour:1", env.action(null)).setIsInternal(false);
		env.java("pausableInternal", TRIGGER_TYPE.TIME_INTERVAL, "hour:1", env.action(null));
		SchedulerRuntime rt = env.start("pause", Locale.EN_US);
		try {
			env.awaitRun("pausable", 1);
			SchedulerRuntime.pauseJobInSchedules("pausable");
			// Pausing clears the next execution time that the listener last reported, and resuming
			// sets it again.
			assertNull(statistics.get("pausable").getNextExecution());
			SchedulerRuntime.resumeJob("pausable");
			assertNotNull(statistics.get("pausable").getNextExecution());
			// A second run is expected within ten seconds, although the interval is an hour, so
			// resuming leads to a prompt run.
			env.awaitRun("pausable", 2);
			assertTrue(heardOf("pausable").containsAll(Arrays.asList("PAUSED", "RESUMED", "FINISEHD")));
			assertEquals(2, statistics.get("pausable").getTotalExecutions());
			// Internal jobs reject both pause and resume with an exception.
			assertThrows(Exception.class, () -> SchedulerRuntime.pauseJobInSchedules("pausableInternal"));
			assertThrows(Exception.class, () -> SchedulerRuntime.resumeJob("pausableInternal"));
		} finally {
			rt.stop();
		}
	}
}
