package org.garravio.core;

/**
 * Keys of the LocaleStrings tables. Each key's value is its own name, so no two keys share a text.
 */
public enum I18nKeys {
	NO_RUNNING_JOB, NO_REGISTERED_JOB, LISTING_RUNNING_JOBS, TOTAL_EXECUTIONS, EXECUTIONS, DURATION,
	NEXT, STATUS, NORMAL, ERROR, EXECUTION_INFO, NO_EXECUTION_REGISTERED, NO_JOB_IN_EXECUTION,
	DESCRIPTION, STARTED, THREAD, STACK_TRACE, JM_DESCRIPTION, JM_ACTION, JM_TRIGGER, JM_INTERVAL;

	/**
	 * Returns the constant's own name, so STATUS yields "STATUS", a table key.
	 */
	public String getValue() {
		return name();
	}
}
