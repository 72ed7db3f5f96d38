/*
 * Covers SchedulerRuntime end to end through TestEnvironment. It checks that create registers the
 * runtime's name and that stop frees it. It checks the order of environment calls around a Java
 * run in each transaction mode, and which jobs are left out at load. It also covers database runs,
 * failing runs and how JobMetadata prints itself. Most checks wait with awaitRun, then read the
 * steps that TestEnvironment recorded.
 */
package org.garravio.core;

import static org.junit.Assert.*;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.garravio.core.JobMetadata.ACTION_TYPE;
import org.garravio.core.JobMetadata.TRIGGER_TYPE;
import org.garravio.core.SchedulerRuntime.Locale;
import org.garravio.core.SchedulerRuntimeDelegation.ExecutionInfo;
import org.junit.Test;

public class SchedulerRuntimeTest {

	@Test
	public void createRegistersTheRuntimeAndStopFreesItsName() {
		TestEnvironment env = new TestEnvironment();
		SchedulerRuntime rt = env.start("create", null);
		try {
			// create registers the runtime under its name, and a second create with a name still
			// in use throws IllegalStateException.
			assertSame(rt, SchedulerRuntime.getRegisteredScheduler("create"));
			assertThrows(IllegalStateException.class, () -> env.start("create", null));
		} finally {
			rt.stop();
		}
		assertNull(SchedulerRuntime.getRegisteredScheduler("create"));
		// Once stopped, the same name can be created again.
		env.start("create", null).stop();
	}

	@Test
	public void javaJobRunsInItsTransactionModeBetweenLoginAndLogout() throws Exception {
		TestEnvironment env = new TestEnvironment();
		// setLoginData makes the runtime call login and logout around the action; the manual job
		// has no login data, so neither step is recorded for it.
		env.java("auto", TRIGGER_TYPE.TIME_INTERVAL, "sec:1", env.action("auto done")).setLoginData("user");
		env.java("manual", TRIGGER_TYPE.TIME_INTERVAL, "min:1", env.action("manual done")).setTxType(JobMetadata.TRANSACTION.MANUAL);
		SchedulerRuntime rt = env.start("java", Locale.EN_US);
		try {
			assertEquals("auto done", env.awaitRun("auto", 1).getExecInfo());
			assertEquals("manual done", env.awaitRun("manual", 1).getExecInfo());
			// sec:1 keeps repeating, but firstRun keeps only the earliest six steps, which belong
			// to the first run; login comes inside the transaction and logout before it ends.
			assertEquals(Arrays.asList("before", "login", "tx", "run", "logout", "after"), firstRun(env, "auto", 6));
			assertEquals(Arrays.asList("before", "notx", "run", "after"), firstRun(env, "manual", 4));
			assertTrue(rt.listJobs().contains("status: normal]\nExecution info:\nmanual done\n"));
		} finally {
			rt.stop();
		}
	}

	/**
	 * Matches entries by their trailing uid and keeps the word before the first space, so "tx
	 * auto" gives tx; the list is locked while iterated because run threads keep adding to it.
	 */
	private static List<String> firstRun(TestEnvironment env, String uid, int steps) {
		List<String> found = new ArrayList<String>();
		synchronized (env.calls) {
			for (String call : env.calls) {
				if (call.endsWith(" " + uid) && found.size() < steps) {
					found.add(call.substring(0, call.indexOf(' ')));
				}
			}
		}
		return found;
	}

	@Test
	public void cronJobRunsWhileInvalidJobsAreSkipped() throws Exception {
		TestEnvironment env = new TestEnvironment();
		env.java("cron", TRIGGER_TYPE.CRON, "* * * * * ?", env.action("cron ran"));
		// A seconds value of 61 is out of range. day is not an accepted interval unit, an empty
		// expression gives no trigger, and noAction has no action; together with the procedure job
		// without a target, all five are left out while the valid cron job still runs.
		env.java("badCron", TRIGGER_TYPE.CRON, "61 * * * * ?", env.action(null));
		env.java("badUnit", TRIGGER_TYPE.TIME_INTERVAL, "day:1", env.action(null));
		env.java("noTrigger", TRIGGER_TYPE.TIME_INTERVAL, "", env.action(null));
		env.java("noAction", TRIGGER_TYPE.TIME_INTERVAL, "sec:1", null);
		env.add(new JobMetadata("noProcedure", ACTION_TYPE.DB_PROCEDURE), TRIGGER_TYPE.TIME_INTERVAL, "sec:1");
		SchedulerRuntime rt = env.start("cron", Locale.EN_US);
		try {
			assertEquals("cron ran", env.awaitRun("cron", 1).getExecInfo());
			String list = rt.listJobs();
			assertTrue(list.contains("uid: cron,"));
			for (String skipped : new String[] {"badCron", "badUnit", "noTrigger", "noAction", "noProcedure"}) {
				assertFalse(skipped, list.contains("uid: " + skipped + ","));
			}
		} finally {
			rt.stop();
		}
	}

	@Test
	public void databaseJobReachesTheEnvironmentWithItsProcedure() throws Exception {
		TestEnvironment env = new TestEnvironment();
		// The target name reaches executeDatabaseAction, which records it as "db procedure
		// PRC_CLEAN".
		env.add(new JobMetadata("procedure", ACTION_TYPE.DB_PROCEDURE), TRIGGER_TYPE.TIME_INTERVAL, "hour:1").setTargetName("PRC_CLEAN");
		SchedulerRuntime rt = env.start("database", Locale.EN_US);
		try {
			assertEquals(ExecutionInfo.STATUS_NORMAL, env.awaitRun("procedure", 1).getStatus());
			assertTrue(env.calls.contains("db procedure PRC_CLEAN"));
		} finally {
			rt.stop();
		}
	}

	@Test
	public void failingActionProcedureAndLoginEndTheRunInError() throws Exception {
		TestEnvironment env = new TestEnvironment();
		final RuntimeException boom = new RuntimeException("boom");
		env.java("action", TRIGGER_TYPE.TIME_INTERVAL, "hour:1", (jec, ctx) -> {
			throw boom;
		});
		env.add(new JobMetadata("failingProcedure", ACTION_TYPE.DB_PROCEDURE), TRIGGER_TYPE.TIME_INTERVAL, "hour:1").setTargetName("PRC_FAIL");
		// login throws for "bad". The run then ends with the error "Job login error."; logout is
		// still called, but the action is not.
		env.java("login", TRIGGER_TYPE.TIME_INTERVAL, "hour:1", env.action(null)).setLoginData("bad");
		SchedulerRuntime rt = env.start("failures", Locale.EN_US);
		try {
			ExecutionInfo action = env.awaitRun("action", 1);
			assertEquals(ExecutionInfo.STATUS_ERROR, action.getStatus());
			assertSame(boom, action.getError());
			ExecutionInfo procedure = env.awaitRun("failingProcedure", 1);
			assertEquals(ExecutionInfo.STATUS_ERROR, procedure.getStatus());
			// The SQLException thrown by executeDatabaseAction is kept as the run's error.
			assertTrue(procedure.getError() instanceof SQLException);
			assertEquals("Job login error.", env.awaitRun("login", 1).getError().getMessage());
			assertTrue(env.calls.contains("logout login"));
			assertFalse(env.calls.contains("run login"));
			// For an error run, the exception text follows "Execution info:" on the same line,
			// while normal info starts on the next line.
			assertTrue(rt.listJobs().contains("status: error]\nExecution info:java.lang.RuntimeException: boom\n"));
		} finally {
			rt.stop();
		}
	}

	@Test
	public void jobMetadataPrintsInItsLocale() {
		JobMetadata cron = new JobMetadata("a1", ACTION_TYPE.JAVA);
		cron.setDescription("nightly");
		cron.setTriggerExp("0 0 2 * * ?");
		// The two-argument constructor prints in Portuguese, and with no trigger type set the
		// expression is shown as cron.
		assertEquals("uid: a1, descrição: 'nightly'\nação: java -> 'null'\nexpressão de gatilho: cron -> '0 0 2 * * ?'\n", cron.toString());
		JobMetadata interval = new JobMetadata("p1", ACTION_TYPE.DB_PROCEDURE, Locale.EN_US);
		interval.setDescription("purge");
		interval.setTargetName("PRC_PURGE");
		interval.setTriggerType(TRIGGER_TYPE.TIME_INTERVAL);
		interval.setTriggerExp("min:5");
		// The interval label is padded with spaces, and a procedure job shows its target name as
		// the action.
		assertEquals("uid: p1, description: 'purge'\naction: db.procedure -> 'PRC_PURGE'\ntrigger:  interval  -> 'min:5'\n", interval.toString());
	}
}
