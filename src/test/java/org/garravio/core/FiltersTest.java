/*
 * Checks that the static filters on SchedulerRuntime, set before create, decide which loaded jobs
 * get scheduled. addOnlyJob restricts scheduling to the named uids. With ignoreSchedule set, only
 * jobs named by addForceJob are scheduled.
 */
package org.garravio.core;

import static org.junit.Assert.*;

import org.garravio.core.JobMetadata.TRIGGER_TYPE;
import org.garravio.core.SchedulerRuntime.Locale;
import org.junit.Test;

public class FiltersTest {

	@Test
	public void filtersSetBeforeCreateChooseTheScheduledJobs() {
		TestEnvironment env = new TestEnvironment();
		for (String uid : new String[] {"a", "b", "c"}) {
			env.java(uid, TRIGGER_TYPE.TIME_INTERVAL, "hour:1", env.action(null));
		}
		SchedulerRuntime.addOnlyJob("a");
		SchedulerRuntime.addOnlyJob("c");
		SchedulerRuntime only = env.start("only", Locale.EN_US);
		try {
			String list = only.listJobs();
			assertTrue(list, list.contains("uid: a,") && list.contains("uid: c,"));
			assertFalse(list, list.contains("uid: b,"));
		} finally {
			only.stop();
		}

		// With ignoreSchedule true, only forced jobs are listed, so b and c drop out even though
		// the environment still loads them.
		SchedulerRuntime.ignoreSchedule = true;
		SchedulerRuntime.addForceJob("a");
		SchedulerRuntime forced = env.start("forced", Locale.EN_US);
		try {
			String list = forced.listJobs();
			assertTrue(list, list.contains("uid: a,"));
			assertFalse(list, list.contains("uid: b,") || list.contains("uid: c,"));
			// After stopAllJobs the runtime rejects listJobs with IllegalStateException, yet stop
			// in finally is still expected to succeed.
			SchedulerRuntime.stopAllJobs();
			assertThrows(IllegalStateException.class, forced::listJobs);
		} finally {
			forced.stop();
		}
	}
}
