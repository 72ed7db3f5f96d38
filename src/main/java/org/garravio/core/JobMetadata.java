/*
 * Describes one scheduled job. The uid and action type are fixed at construction, and the target,
 * trigger, transaction, login, data-source and lifecycle flags are filled in through setters. The
 * nested interfaces hold the int codes stored in actionType, triggerType and txType. A
 * LocaleStrings instance chosen at construction is used only by toString to label the printed
 * summary.
 */
package org.garravio.core;

public class JobMetadata {

	private String uid;
	private String description;
	private int actionType;
	private ScheduledAction jobAction;
	private String targetName;
	/**
	 * Unset int fields default to 0, which equals TRIGGER_TYPE.CRON here and TRANSACTION.AUTO for
	 * txType.
	 */
	private int triggerType;
	private String triggerExp;
	private int txType;
	private String loginData;
    private String dataSourceName;
    private LocaleStrings localeStrings;
    /**
     * These three flags start true; an entry whose setters are never called keeps all three
     * enabled.
     */
    private boolean canFinalize = true;
    private boolean isInternal = true;
    private boolean openJapeSession = true;
	
    public static interface ACTION_TYPE {
		int JAVA = 0;
		int DB_PROCEDURE = 1;
	}
	
	public static interface TRIGGER_TYPE {
		int CRON = 0;
		int TIME_INTERVAL = 1;
	}
	
	public static interface TRANSACTION {
		int AUTO = 0;
		int MANUAL = 1;
	}
	
	/**
	 * Defaults the labels to PT_BR; use the three-argument constructor for another locale.
	 */
	public JobMetadata(String uid, int type) {
		this.uid = uid;
		this.actionType = type;
		this.localeStrings = new LocaleStrings(SchedulerRuntime.Locale.PT_BR);
	}
	
	public JobMetadata(String uid, int type, SchedulerRuntime.Locale locale) {
		this.uid = uid;
		this.actionType = type;
		this.localeStrings = new LocaleStrings(locale);
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ScheduledAction getJobAction() {
		return jobAction;
	}

	public void setJobAction(ScheduledAction jobAction) {
		this.jobAction = jobAction;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getUid() {
		return uid;
	}

	public int getActionType() {
		return actionType;
	}

	public int getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(int triggerType) {
		this.triggerType = triggerType;
	}

	public String getTriggerExp() {
		return triggerExp;
	}

	public void setTriggerExp(String triggerExp) {
		this.triggerExp = triggerExp;
	}
	
	public int getTxType() {
		return txType;
	}

	public void setTxType(int txType) {
		this.txType = txType;
	}

	@Override
	public String toString() {
		// Any actionType other than JAVA, not only DB_PROCEDURE, prints as db.procedure; likewise
		// any non-CRON trigger gets the localized interval label.
		String actionTypeString = (actionType == ACTION_TYPE.JAVA) ? "java" : "db.procedure";
		String triggerTypeString = (triggerType == TRIGGER_TYPE.CRON) ? "cron" : localeStrings.getString(I18nKeys.JM_INTERVAL.getValue());
		StringBuffer b = new StringBuffer();
		// Example with EN_US, uid J1, description D, JAVA target T and cron expression E: "uid:
		// J1, description: 'D'\naction: java -> 'T'\ntrigger: cron -> 'E'\n". A null field prints
		// as null.
		b.append("uid: ").append(uid).append(localeStrings.getString(I18nKeys.JM_DESCRIPTION.getValue()));
		b.append(description).append("'\n");
		b.append(localeStrings.getString(I18nKeys.JM_ACTION.getValue())).append(actionTypeString);
		b.append(" -> '").append(targetName).append("'\n");
		b.append(localeStrings.getString(I18nKeys.JM_TRIGGER.getValue())).append(triggerTypeString);
		b.append(" -> '").append(triggerExp).append("'\n");
		return b.toString();
	}

	public String getLoginData() {
		return loginData;
	}

	public void setLoginData(String loginData) {
		this.loginData = loginData;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}
	
	public boolean canFinalize() {
		return canFinalize;
	}

	public void setCanFinalize(boolean canFinalize) {
		this.canFinalize = canFinalize;
	}
	
	public boolean isInternal() {
		return isInternal;
	}

	public void setIsInternal(boolean isInternal) {
		this.isInternal = isInternal;
	}
	
	public boolean isOpenJapeSession() {
		return openJapeSession;
	}

	public void setOpenJapeSession(boolean openJapeSession) {
		this.openJapeSession = openJapeSession;
	}
}
