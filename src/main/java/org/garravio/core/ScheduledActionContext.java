package org.garravio.core;

/**
 * Context of one run of a Java action. The text the action leaves with setInfo becomes the run's
 * execution info.
 */
public class ScheduledActionContext {

	/**
	 * Stays null unless the action calls setInfo.
	 */
	private String info;

	public ScheduledActionContext(SchedulerRuntime runtime, JobMetadata jobMetadata) {
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
