/*
 * Looks up display fragments for scheduler messages in one of two built-in tables, English or
 * Brazilian Portuguese. Both tables are static, filled once in the class initializer with the same
 * 21 keys taken from I18nKeys, and shared by every instance; each instance only remembers which
 * table to read. Callers such as JobMetadata.toString concatenate these fragments, so their
 * leading commas, spaces, quotes and newlines are part of the text.
 */
package org.garravio.core;

import java.util.HashMap;
import java.util.Map;

public class LocaleStrings {

	/**
	 * This EN_US initializer is always overwritten by the constructor, so the locale passed in
	 * decides the table; a null locale makes getString throw NullPointerException.
	 */
	private SchedulerRuntime.Locale locale = SchedulerRuntime.Locale.EN_US;
	
	public LocaleStrings(SchedulerRuntime.Locale locale) {
		this.locale = locale;
	}
	
	/**
	 * No code writes to either map after class initialization, so all instances read the same
	 * fixed entries.
	 */
	private static Map<String, String> pt_BRStrings = new HashMap<>();
	private static Map<String, String> en_USStrings = new HashMap<>();
	
	static {
		en_USStrings.put(I18nKeys.NO_RUNNING_JOB.getValue(), "There is no running job.");
		en_USStrings.put(I18nKeys.NO_REGISTERED_JOB.getValue(), "There is no registered job.");
		en_USStrings.put(I18nKeys.LISTING_RUNNING_JOBS.getValue(), "Listing all registered jobs...\n\n");
		en_USStrings.put(I18nKeys.TOTAL_EXECUTIONS.getValue(), "Total executions: ");
		en_USStrings.put(I18nKeys.EXECUTIONS.getValue(), "Execution[ last: ");
		en_USStrings.put(I18nKeys.DURATION.getValue(), ", duration: ");
		// Fragments chain: DURATION then NEXT, whose leading (ms) closes the duration value, e.g.
		// ", duration: 120(ms), next: ".
		en_USStrings.put(I18nKeys.NEXT.getValue(), "(ms), next: ");
		en_USStrings.put(I18nKeys.STATUS.getValue(), ", status: ");
		en_USStrings.put(I18nKeys.NORMAL.getValue(), "normal");
		en_USStrings.put(I18nKeys.ERROR.getValue(), "error");
		en_USStrings.put(I18nKeys.EXECUTION_INFO.getValue(), "Execution info:");
		en_USStrings.put(I18nKeys.NO_EXECUTION_REGISTERED.getValue(), "No execution was registered yet\n");
		en_USStrings.put(I18nKeys.NO_JOB_IN_EXECUTION.getValue(), "There is no running job");
		en_USStrings.put(I18nKeys.DESCRIPTION.getValue(), ", description: '");
		// STARTED and STACK_TRACE begin with a newline, so they start new lines inside a single
		// concatenated message.
		en_USStrings.put(I18nKeys.STARTED.getValue(), "\nStarted: ");
		en_USStrings.put(I18nKeys.THREAD.getValue(), ", Thread: ");
		en_USStrings.put(I18nKeys.STACK_TRACE.getValue(), "\nCurrent stack trace:\n");
		// JM_DESCRIPTION opens the quote that JobMetadata.toString closes after appending the
		// description.
		en_USStrings.put(I18nKeys.JM_DESCRIPTION.getValue(), ", description: '");
		en_USStrings.put(I18nKeys.JM_ACTION.getValue(), "action: ");
		en_USStrings.put(I18nKeys.JM_TRIGGER.getValue(), "trigger: ");
		en_USStrings.put(I18nKeys.JM_INTERVAL.getValue(), " interval ");
		
		pt_BRStrings.put(I18nKeys.NO_RUNNING_JOB.getValue(), "Nenhum job em execução.");
		pt_BRStrings.put(I18nKeys.NO_REGISTERED_JOB.getValue(), "Nenhum job cadastrado.");
		pt_BRStrings.put(I18nKeys.LISTING_RUNNING_JOBS.getValue(), "Lista de jobs registrados...\n\n");
		pt_BRStrings.put(I18nKeys.TOTAL_EXECUTIONS.getValue(), "Total de execuções: ");
		pt_BRStrings.put(I18nKeys.EXECUTIONS.getValue(), "Execução [ última: ");
		pt_BRStrings.put(I18nKeys.DURATION.getValue(), ", duração: ");
		pt_BRStrings.put(I18nKeys.NEXT.getValue(), "(ms), próxima: ");
		pt_BRStrings.put(I18nKeys.STATUS.getValue(), ", status: ");
		pt_BRStrings.put(I18nKeys.NORMAL.getValue(), "normal");
		pt_BRStrings.put(I18nKeys.ERROR.getValue(), "error");
		pt_BRStrings.put(I18nKeys.EXECUTION_INFO.getValue(), "Informações de execução: ");
		pt_BRStrings.put(I18nKeys.NO_EXECUTION_REGISTERED.getValue(), "Nenhuma execução registrada \n");
		pt_BRStrings.put(I18nKeys.NO_JOB_IN_EXECUTION.getValue(), "Nenhum job em execução");
		pt_BRStrings.put(I18nKeys.DESCRIPTION.getValue(), ", descrição: '");
		pt_BRStrings.put(I18nKeys.STARTED.getValue(), "\nIniciado em: ");
		pt_BRStrings.put(I18nKeys.THREAD.getValue(), ", Thread: ");
		pt_BRStrings.put(I18nKeys.STACK_TRACE.getValue(), "\nStack trace atual:\n");
		pt_BRStrings.put(I18nKeys.JM_DESCRIPTION.getValue(), ", descrição: '");
		pt_BRStrings.put(I18nKeys.JM_ACTION.getValue(), "ação: ");
		pt_BRStrings.put(I18nKeys.JM_TRIGGER.getValue(), "expressão de gatilho: ");
		pt_BRStrings.put(I18nKeys.JM_INTERVAL.getValue(), " intervalo ");
	}
	
	public String getString(String key) {
		String value;
		// Only EN_US selects the English table; every other locale value, including PT_BR, reads
		// the Portuguese one. A key absent from the chosen table returns null.
		if (locale.equals(SchedulerRuntime.Locale.EN_US)) {
			value = en_USStrings.get(key);
		} else {
			value = pt_BRStrings.get(key);
		}
		return value;
	}
	
}
