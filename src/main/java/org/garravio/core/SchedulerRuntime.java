package org.garravio.core;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.garravio.core.SchedulerRuntimeDelegation.Environment;
import org.garravio.core.SchedulerRuntimeDelegation.ExecutionInfo;
import org.garravio.core.SchedulerRuntimeDelegation.ExecutionListener;
import org.garravio.core.SchedulerRuntimeDelegation.StatisticListener;
import org.garravio.core.SchedulerRuntimeDelegation.StatisticType;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * Esta classe é a classe principal do framework. É ela que carrega
 * e executa os jobs. Para utilizá-la em uma aplicação use o metodo create() 
 * para criar uma nova instancia de scheduler e em seguida use o método stop
 * para parar todos os jobs e descarregar a instancia do scheduler. O
 * parametro SchedulerRuntimeDelegation no metodo create, permite que a 
 * aplicação interaja com o framework.
 */
public class SchedulerRuntime<T> implements SchedulerRuntimeMBean {
	/**
	 * Message language for the listings; the value is the locale code handed to LocaleStrings.
	 */
	public static enum Locale {
		PT_BR("pt_BR"), EN_US("en_US");
		private String value;
		Locale(String value) {
			this.value = value;
		}
		public String getValue() {
			return value;
		}
	}
	
	//
	// INSTANCE MEMBERS
	//
	private Scheduler scheduler;
	private String name;
	private SchedulerRuntimeDelegation runtimeDelegation;
	private ObjectName objectName;
	
	//
	// STATIC MEMBERS
	//
	private final static Map<String, SchedulerRuntime> registeredSchedulers = new HashMap<String, SchedulerRuntime>();
	/**
	 * Statistics keyed by job UID only, so two runtimes running the same UID update one shared
	 * entry.
	 */
	private static Map<String, JobStatistics> jobStatistics = Collections.synchronizedMap(new HashMap<String, JobStatistics>());
	private LocaleStrings localeStrings = null;
	private static StatisticListener statisticListener = null;
	private static ExecutionListener executionListener = null;
	/**
	 * Holds the UIDs of non-internal jobs that were given a trigger expression; pause and resume
	 * refuse any UID not found here.
	 */
	private static Map<String, Boolean> levelUserJobs = new HashMap<String, Boolean>();
	/**
	 * When true, addJob skips every job except those in forceJobsFilter. Set it before create,
	 * because jobs are only loaded at create or refresh time.
	 */
	public static boolean ignoreSchedule = false;
	/**
	 * An empty set means no filter; once it has any entry, only the listed UIDs are scheduled.
	 */
	private static Set<String> onlyJobsFilter = new HashSet<String>();
	private static Set<String> forceJobsFilter = new HashSet<String>(); 
	
	/**
	 * Construtor default. Para criar uma nova instancia de SchedulerRuntime
	 * deve-se usar o metodo create.
	 * @see SchedulerRuntime#create(String, SchedulerRuntimeDelegation, String)
	 */
	private SchedulerRuntime() {}
	
	/**
	 * Permite criar uma nova instancia do agendador. Registra o nome do runtime
	 * na JMX. Para parar o runtime execute o metodo stop.
	 * @param name
	 *            -Nome do agendador. Se for usado mais de um agendador, os nomes
	 *            devem ser diferentes.
	 * @param rt
	 *            - Objeto de delegação usado para que as informações sobre a
	 *            execução dos jobs sejam repassadas para a aplicação e para que
	 *            um contexto seja usado para obtenção de transações e
	 *            conexões JDBC
	 * @param groupName
	 *            - especifica o grupo de jobs do Quartz. Ainda não
	 *            implementado
	 * @return A instancia criada do agendador.
	 */
	public static SchedulerRuntime create(String name, SchedulerRuntimeDelegation rt, String groupName) {
		// A null locale falls back to PT_BR in the overload below.
		return create(name, rt, null, groupName);
	}
	
	/**
	 * Permite criar uma nova instancia do agendador. Registra o nome do runtime
	 * na JMX. Para parar o runtime execute o metodo stop.
	 * @param name
	 *            -Nome do agendador. Se for usado mais de um agendador, os nomes
	 *            devem ser diferentes.
	 * @param rt
	 *            - Objeto de delegação usado para que as informações sobre a
	 *            execução dos jobs sejam repassadas para a aplicação e para que
	 *            um contexto seja usado para obtenção de transações e
	 *            conexões JDBC
	 * @param locale
	 *            - idioma das mensagens; se nulo, usa PT_BR
	 * @param groupName
	 *            - especifica o grupo de jobs do Quartz. Ainda não
	 *            implementado
	 * @return A instancia criada do agendador.
	 */
	public static SchedulerRuntime create(String name, SchedulerRuntimeDelegation rt, Locale locale, String groupName) {
		// Names must be unique while registered; only stop frees a name.
		if (registeredSchedulers.containsKey(name)) {
			throw new IllegalStateException("Scheduler already registered: "+name);
		}
		
		SchedulerRuntime instance = new SchedulerRuntime();
		if (locale != null) {
			instance.localeStrings = new LocaleStrings(locale);
		} else {
			instance.localeStrings = new LocaleStrings(Locale.PT_BR);
		}
		instance.runtimeDelegation = rt;
		instance.name = name;
		// The instance is registered before init, so jobs loaded during init can already reach it
		// through getRegisteredScheduler.
		registeredSchedulers.put(name, instance);
		
		instance.init();
				
		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			ObjectName oName = null;
			// With no JMX name from the delegation, the name becomes "Scheduler:type=<name>", e.g.
			// "Scheduler:type=main". It must be a valid ObjectName, or registration fails with
			// IllegalStateException.
			if (rt.getJmxName() == null) {
				oName = new ObjectName("Scheduler:type="+name);
			} else {
				oName = new ObjectName(rt.getJmxName());
			}
			mbs.registerMBean(instance, oName);
			instance.objectName = oName;
			return instance;
		} catch (Exception e) {
			instance.stop();
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Inicia o scheduler e o mesmo traz os jobs configurados
	 */
	private void init() {
		try {
			// cria uma instancia do scheduler quartz e o inicializa	
			SchedulerFactory schedFactory = new StdSchedulerFactory(getSchedulerFactoryProps());
	        scheduler = schedFactory.getScheduler();
	        // The scheduler is started before the jobs are added, so each trigger can fire as soon
	        // as it is scheduled.
	        scheduler.start();
	        log("initialized, schedulerName: "+name+" schedulerHashCode: "+scheduler.hashCode());	        
	        
	        // carrega todos os jobs configurados
			loadJobs();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Loga mensagem na consola do Java.
	 * @param msg - Mensagem
	 */
	private void log(String msg) {
		System.out.println("[Cuckoo: "+getClass().getName()+"] "+msg);
	}
	
	/**
	 * Para (remove) o job do scheduler.
	 * @param jobUid - Id do job
	 */
	public void stopJobInternal(final String jobUid) {
		// Runs under the job's callback class loader, so any class loading during deletion sees
		// the application's classes.
		doWithCallbacksClassloader(new CodeBlock() {
			public Object call() {
				try {
					log("Stopping job '"+jobUid+"'...");
					// Deleting a missing key is not an error here; Quartz just returns false.
					scheduler.deleteJob(JobKey.jobKey(jobUid));
					return null;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}, jobUid);
	}
		
	/**
	 * Para (remove) o job do scheduler.
	 * @param jobUid - Id do job
	 */
	@Override
	public void stopJob(String jobUid) {
		try {
			// verifica se o job existe,
			JobKey jobKey = JobKey.jobKey(jobUid);
			// An unknown UID returns quietly rather than throwing.
			JobDetail jd = scheduler.getJobDetail(jobKey);
			if (jd == null)
				return; // não existe no scheduler (ignora).

			JobData jobData = JobData.get(jd);
			JobMetadata jbm = jobData.jobMetadata;
			// Jobs whose metadata forbids finalizing can't be stopped over JMX.
			if (!jbm.canFinalize())
				throw new RuntimeException("N\u00ef\u00bf\u00bdo \u00ef\u00bf\u00bd posss\u00ef\u00bf\u00bdvel finalizar este tipo de job.");
			
			// finaliza o job do scheduler.
			stopJobInternal(jobUid);
		} catch (RuntimeException e) {
			throw e;
		}catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Finaliza todos os jobs registrados.
	 */
	public static void stopAllJobs() {
		try {
			for (SchedulerRuntime<?> scheduler : registeredSchedulers.values()) {
				if (scheduler.scheduler != null) {
					// shutdown(false) does not wait for running jobs. The runtimes stay in
					// registeredSchedulers.
					scheduler.scheduler.shutdown(false);
				}
			}
		} catch (RuntimeException e) {
			throw e;
		}catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void startJob(String jobUid) {
		// If the environment returns null for the UID, nothing is started.
		startJob(getEnvironment().loadJob(jobUid));
	}	
	
	/**
	 * Inicia um job novo ou altera um job existente. 
	 * @param jbm - Objeto que contem as informações do job que foi iniciado.
	 */
	private void startJob(final JobMetadata jbm) {
		// se o job não existe sai do metodo.
		if (jbm == null) return;
		
		doWithCallbacksClassloader(new CodeBlock() {
			public Object call() {
				// adiciona o job no scheduler
				addJob(jbm);
				return null;
			}
		}, jbm.getUid());
	}
	
	/**
	 * Pausa o job em todos os schedulers registrados. Somente jobs de nivel
	 * usuario podem ser pausados.
	 * @throws Exception
	 */
	public static void pauseJobInSchedules(String jobId) throws Exception {
		//Faz o PAUSE somente dos jobs criados nos niveis USER
		if (!levelUserJobs.containsKey(jobId)) {
			throw new Exception("Job interno n\u00ef\u00bf\u00bdo pode ser pausado.");			
		}
		for (SchedulerRuntime<?> scheduler : registeredSchedulers.values()) {
			if (scheduler.scheduler != null) {
				JobKey jobKey = JobKey.jobKey(jobId);
				// Runtimes that don't hold the job are skipped, so pausing works with several
				// runtimes registered.
				if(scheduler.scheduler.checkExists(jobKey)){
					scheduler.scheduler.pauseJob(jobKey);
				}
			}
		}
		// Pausing clears the next-execution date in the statistics.
		updateJobStatusStatistics(jobId, StatisticType.PAUSED);
		if (statisticListener != null)
			statisticListener.onStatisticChanged(null, jobId, jobStatistics.get(jobId), StatisticType.PAUSED);
	}
	
	/**
	 * Dispara e retoma o job em todos os schedulers registrados. Somente jobs
	 * de nivel usuario podem ser retomados.
	 * @throws Exception
	 */
	public static void resumeJob(String jobId) throws Exception {
		//Faz o RESUME somente dos jobs criados nos niveis USER
		if (!levelUserJobs.containsKey(jobId)) {
			throw new Exception("Job interno n\u00ef\u00bf\u00bdo pode ser iniciado manualmente.");			
		}
		for (SchedulerRuntime<?> scheduler : registeredSchedulers.values()) {
			if (scheduler.scheduler != null) {
				JobKey jobKey = JobKey.jobKey(jobId);
				if(scheduler.scheduler.checkExists(jobKey)){
					// The job is fired right away first, then its trigger is resumed. That is why
					// the statistics below set the next execution to now.
					scheduler.scheduler.triggerJob(jobKey);
					scheduler.scheduler.resumeJob(jobKey);
				}
			}
		}
		updateJobStatusStatistics(jobId, StatisticType.RESUMED);
		if (statisticListener != null)
			statisticListener.onStatisticChanged(null, jobId, jobStatistics.get(jobId), StatisticType.RESUMED);
	}
	
	/**
	 * Atualiza um job.
	 * @param jobUid - Id do job
	 */
	@Override
	public void refreshJob(final String jobUid) {
		doWithCallbacksClassloader(new CodeBlock() {
			public Object call() {
				JobMetadata jbm = getEnvironment().loadJob(jobUid);
				// A job that no longer exists in the environment is removed from the scheduler
				// rather than re-added.
				if (jbm == null) {
					stopJobInternal(jobUid);
				} else {
					addJob(jbm);
				}
				return null;
			}
		}, jobUid);
	}
	
	/**
	 * Atualiza todos os jobs configurados no scheduler.
	 */
	@Override
	public void refreshAllJobs() {
		doWithCallbacksClassloader(new CodeBlock() {
			public Object call() {
				// carrega todos os jobs do callback.
				getEnvironment().loadJobs();
				try {
					// clear() drops every job and trigger in this scheduler before the reload.
					// Jobs that fail to load are therefore left unscheduled rather than kept with
					// their old settings.
					scheduler.clear(); // remove todas as configurações nesse scheduler
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				
				// recarrega todos os jobs.
				loadJobs();
				return null;
			}
		}, null);
	}
	
	/**
	 * Permite obter uma instancia já registrada do scheduler.
	 * @param name - Nome do runtime.
	 * @return O runtime associado ao nome.
	 */
	public static SchedulerRuntime getRegisteredScheduler(String name) {
		return registeredSchedulers.get(name);
	}
	
	/**
	 * Para todos os jobs, remove todas as referencias deste scheduler e desalocas os
	 * recursos associados.
	 */
	public void stop() {
		try {
			log("shutdown");
			// The name is freed before shutdown, and shutdown failures are swallowed, so stop
			// never throws and the name, with its MBean, can be reused at once.
			registeredSchedulers.remove(name);
			scheduler.shutdown();
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
		} catch (Exception e) {}
	}
	
	/**
	 * Obtem a interface para acesso ao ambiente de execução (transação,
	 * conexões JDBC, etc).
	 * @return O ambiente de execução.
	 */
	private Environment getEnvironment() {
		Environment env = runtimeDelegation.getEnvironment();
		// A delegation that returns no environment makes every job operation fail here.
		if (env == null) {
			throw new IllegalStateException("Null Environment reference on scheduler runtime.");
		}
		
		return env;
	}
	
	/**
	 * Carrega todos os jobs do ambiente e os inicia no scheduler.
	 */
	private void loadJobs() {
		Collection<JobMetadata> jobs = getEnvironment().loadJobs();
		for (JobMetadata jbm : jobs) {
			// One bad job is logged and skipped, so the remaining jobs still load.
			try {
				startJob(jbm);
			} catch (Exception e) {
				log("Error initializing job '"+jbm.getUid()+"': "+e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Executa o bloco de código usando o classloader de callback do job como
	 * context classloader da thread.
	 * @param codeBlock - Bloco de código que será executado.
	 * @param jobUid - ID do job.
	 * @return O retorno do bloco de código.
	 */
	private Object doWithCallbacksClassloader(CodeBlock codeBlock, String jobUid) {
		try {
			// A null class loader runs the block on the current thread's context loader as is.
			ClassLoader cl = runtimeDelegation.getCallbackClassLoader(jobUid);	  	
			if (cl != null) {
				ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
				try {
					Thread.currentThread().setContextClassLoader(cl);
					return codeBlock.call();
				} finally {
					// The previous loader is restored even when the block throws, so pooled Quartz
					// threads don't keep the job's loader.
					Thread.currentThread().setContextClassLoader(oldClassLoader);				  
				}
			}
			return codeBlock.call();
		} catch (Exception e) {
			// Every exception, checked or not, leaves here wrapped in IllegalStateException.
			throwUnchecked(e);
			// unreachable
			return null;
		}
	}

	/**
	 * Helper para throw por exceções...
	 * @param e
	 */
	private static void throwUnchecked(Throwable e) {
		throw new IllegalStateException(e);
	}
	
	/**
	 * Internal interface for code that should execute with a modified
	 * context classloader
	 */
	interface CodeBlock
	{
		Object call() throws Exception;
	}
	
	/**
	 * Adiciona um job no scheduler.
	 * @param jbm - Objeto que contem as informações do job que foi iniciado.
	 */
	private void addJob(JobMetadata jbm) {
		if (ignoreSchedule){
			// With scheduling disabled, a job is added only when its UID is in forceJobsFilter.
			if(!forceJobsFilter.isEmpty() && forceJobsFilter.contains(jbm.getUid())){
				log("Job "+jbm.getUid()+" sendo adicionado for\u00c3\u00a7adamente.");
			} else {
				log("Job "+jbm.getUid()+" sera ignorado pois o schedule esta desabilitado.");
				return;
			}
		}
		//Filtro para iniciar somente os jobs informados em addOnlyJob
		if (onlyJobsFilter.size() > 0 && !onlyJobsFilter.contains(jbm.getUid())) {
			log("Job "+jbm.getUid()+" ignorado pelo onlyJobFilter.");
			return;
		}
		
		// The job key is the bare UID in the default group. Stop, pause and resume all rebuild it
		// with JobKey.jobKey(uid).
		JobDetail jobd = JobBuilder.newJob(JobDelegation.class).withIdentity(jbm.getUid()).build();
		
		JobData jobData = new JobData();
        jobData.env = getEnvironment();
		jobData.jobMetadata = jbm;
		jobData.schedRuntime = this;
		// The JobData object itself goes into the JobDataMap, so each execution sees the same live
		// instance, with its counters and last info.
		jobData.inject(jobd); // injeta o objeto JobData como JobDataMap no job detail
		
		// constroi o scheduler builder de trigger de acordo com o tipo de trigger
		ScheduleBuilder scheduleBuilder = null;
		String timeExpression = jbm.getTriggerExp();
		if (timeExpression != null && timeExpression.length() != 0) {

			//Auxiliar para a decisão da alteração de status dos jobs
			if (!jbm.isInternal()) {
				levelUserJobs.put(jbm.getUid(), true);
			}
			
			switch (jbm.getTriggerType()) {
			case JobMetadata.TRIGGER_TYPE.CRON: // expressão CRON
				try {
					CronExpression.validateExpression(timeExpression);
				} catch (Exception e) {
					throw new IllegalStateException("Invalid CRON expression", e);
				}
				scheduleBuilder = CronScheduleBuilder.cronSchedule(timeExpression);
				break;
			case JobMetadata.TRIGGER_TYPE.TIME_INTERVAL: // intervalo de tempo
				// Both ends are anchored, so the unit is everything before the first ':'.
				Pattern regex = Pattern.compile("^(sec|min|hour):\\d+$", Pattern.CASE_INSENSITIVE);				
				if (!regex.matcher(timeExpression).find()) {
					throw new IllegalStateException("Invalid trigger expression for a time interval job '"+jbm.getUid()+"': "+timeExpression);
				}

				String intervalType = timeExpression.substring(0, timeExpression.indexOf(":")).toLowerCase();
				// Example: "min:15" gives unit "min" and 15, which becomes
				// repeatMinutelyForever(15). A number beyond int range throws
				// NumberFormatException.
				int time = Integer.parseInt(timeExpression.substring(timeExpression.indexOf(":")+1));
				
				if ("sec".equals(intervalType)) {
					scheduleBuilder = SimpleScheduleBuilder.repeatSecondlyForever(time);
				} else if ("min".equals(intervalType)) {
					scheduleBuilder = SimpleScheduleBuilder.repeatMinutelyForever(time);
				} else if ("hour".equals(intervalType)) {
					scheduleBuilder = SimpleScheduleBuilder.repeatHourlyForever(time);
				}
				break;
			default:
				throw new IllegalStateException("Unkown trigger type ("+jbm.getTriggerType()+") on job '"+jbm.getUid()+"'");
			}
			
			// verifica as atributos obrigatórios a acordo com o tipo de acao escolhida
			switch (jbm.getActionType()) {
			case JobMetadata.ACTION_TYPE.JAVA: // código Java
				if (jbm.getJobAction() == null) {
					throw new IllegalStateException("Java JobAction is null on job '"+jbm.getUid()+"'");
				}
				break;
			case JobMetadata.ACTION_TYPE.DB_PROCEDURE: // procedure de banco de dados
				if (jbm.getTargetName() == null) {
					throw new IllegalStateException("Database procedure name is null on job '"+jbm.getUid()+"'");
				}
				break;
			}
			
			// cria o trigger e inclui no scheduler (ou substitui se ja existir).
			Trigger trigger = TriggerBuilder.newTrigger()
				.withIdentity("trigger:"+jbm.getUid())
				.withSchedule(scheduleBuilder)
				.build();
			

			log("adding job [uid: "+jbm.getUid()+", description: "+jbm.getDescription()+"] ...");
			
			try {
				// Any existing job with this UID is deleted first, together with its triggers,
				// because scheduleJob rejects a key that already exists. Re-adding a job therefore
				// replaces it.
				scheduler.deleteJob(JobKey.jobKey(jbm.getUid()));
				// inclui o novo job.
				scheduler.scheduleJob(jobd, trigger);
				
				
				// atualiza os dados de execução do job.
				jobData.lastExecutionInfo = new ExecutionInfo(ExecutionInfo.STATUS_NORMAL, null, null, -1, trigger.getNextFireTime(), "");
				updateJobStatistics(jobData, StatisticType.ADDED);
				if (statisticListener != null)
					statisticListener.onStatisticChanged(jobData.jobMetadata, jobData.jobMetadata.getUid(), jobStatistics.get(jobData.jobMetadata.getUid()), StatisticType.ADDED);
				
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		} else {
			throw new IllegalStateException("Trigger expression is empty on job '"+jbm.getUid()+"'");
		}
	}	
	
	/**
	 * Classe concreta que implementa o Job do Quartz.
	 */
	@DisallowConcurrentExecution
	public static class JobDelegation implements Job {
		public JobData jobDataInstance = null;
		public JobExecutionContext actualJec;
		/**
		 * Errors recorded during an action, keyed by job UID and shared by all jobs; jobBody reads
		 * and clears the entry after the action.
		 */
		private static Map<String, Throwable> errorTrace = new HashMap<String, Throwable>();
		
		public synchronized static void registryError(String jobId, Throwable error) {
			errorTrace.put(jobId,  error);
		}
		
		private synchronized static Throwable getError(String jobId) {
			return errorTrace.get(jobId);
		}
		
		private synchronized static void unregistryError(String jobId) {
			errorTrace.remove(jobId);
		}
		
		/**
		 * É executado pelo agendador do Quartz. Ele que é responsavel pela
		 * execução do JOB.
		 */
		public void execute(JobExecutionContext jec) throws JobExecutionException {
			jobDataInstance = JobData.get(jec.getJobDetail());
			JobData jobData = JobData.get(jec.getJobDetail());
			
			//verifica se existe um ExecutionListener, caso sim permite ou não a execução do job
			boolean canExec = true;
			// A failing listener is only logged, and the job still runs.
			try {
				if (executionListener != null) {
					canExec = executionListener.canExecute(jobData.jobMetadata);
					if (!canExec) {
						// Internal jobs run even when the listener says no.
						if (!jobData.jobMetadata.isInternal()) {
							System.out.println("[Cukoo] job "+jobData.jobMetadata.getUid()+" sendo ignorado pelo execution listener: "+executionListener.getClass().getName());
							return;
						} else {
							System.out.println("[Cukoo] job "+jobData.jobMetadata.getUid()+" n\u00ef\u00bf\u00bdo sera ignorado pois e um job interno.");
						}
					}
				}
			} catch (Exception e) {
				System.out.println("[Cukoo] erro ao verificar o ExecutionListener do scheduler.");
				e.printStackTrace();
			}
			
			jobData.schedRuntime.doWithCallbacksClassloader(new CodeBlock() {
				public Object call() throws Exception {
					jobBody(jec, jobData);
					return null;
				}
			}, jobData.jobMetadata.getUid());
		}
		
		/**
		 * Corpo do JOB do scheduler. Executa a ação do job e atualiza as
		 * estatisticas de execução.
		 * @param jec
		 * @throws JobExecutionException
		 */
		final void jobBody(final JobExecutionContext jec, final JobData jobData) throws JobExecutionException {
			actualJec = jec;
			
			try {			
				//Atualiza estatisticas do JOB para iniciado
				updateJobStatistics(jobData, StatisticType.STARTED);
				if (statisticListener != null)
					statisticListener.onStatisticChanged(jobData.jobMetadata, jobData.jobMetadata.getUid(), jobStatistics.get(jobData.jobMetadata.getUid()), StatisticType.STARTED);
				
				// notifica o job listener antes da execução.
				if (jobData.schedRuntime.runtimeDelegation.getJobListener() != null) {
					jobData.schedRuntime.runtimeDelegation.getJobListener().beforeExecution(jobData.jobMetadata, jobData.lastExecutionInfo);
				}
				
				// Kept so listRunningJobs can report this thread's name and stack.
				jobData.runningThread = Thread.currentThread(); // atualiza a informação da thread em execução
				
				// cria a runnable que conterá a ação do job de acordo com o tipo de ação
				Runnable action = null;
				// A one-element array so the anonymous Runnables can read a context set later. For
				// database actions it stays null, and the info passed on is null.
				final ScheduledActionContext[] ctx = new ScheduledActionContext[1];
				switch (jobData.jobMetadata.getActionType()) {
				case JobMetadata.ACTION_TYPE.JAVA: // código Java
					// cria o contexto da ação.
					ctx[0] = new ScheduledActionContext(jobData.schedRuntime, jobData.jobMetadata);
					action = new Runnable() {
						public void run() {
							try {
								jobData.jobMetadata.getJobAction().run(jec, ctx[0]);
							} catch (Exception e) {
								e.printStackTrace();
								// Exceptions inside the action are caught here and never reach the
								// outer catch. Failure is only detected if an error is later found
								// through getError.
								registryError(jobData.jobMetadata.getUid(), e);
							}
						}
					};
					break;
				case JobMetadata.ACTION_TYPE.DB_PROCEDURE: // procedure de banco de dados
					action = new Runnable() {
						public void run() {
							try {
								jobData.env.executeDatabaseAction(jobData.jobMetadata, jec, ctx[0]);
							} catch (Exception e) {
								registryError(jobData.jobMetadata.getUid(), e);
							}
						}
					}; 
					break;
				}
				
				Throwable error = null;
				int status = ExecutionInfo.STATUS_NORMAL;
				Date startTime = new Date();
				
				try {
					// efetua o login do usuário se necessário.
					if (jobData.jobMetadata.getLoginData() != null) {
						try {
							jobData.env.login(jobData.jobMetadata);
						} catch (Exception e) {
							throw new IllegalStateException("Job login error.", e);
						}
					}
					
					// executa a ação do job com ou sem transação de acordo com a configuração.
					if (jobData.jobMetadata.getTxType() == JobMetadata.TRANSACTION.AUTO) {
						jobData.env.runWithTransaction(jobData.jobMetadata, action);
					} else {
						jobData.env.runWithoutTransaction(jobData.jobMetadata, action);
					}
					
					//verifica se algum erro foi registrado durante a execução do job
					error = getError(jobData.jobMetadata.getUid());
					if (error != null) {
						//Limpa o error trace do job
						unregistryError(jobData.jobMetadata.getUid());
						status = ExecutionInfo.STATUS_ERROR;
						jobData.lastExecutionInfo = new ExecutionInfo(status, error, startTime, System.currentTimeMillis() - startTime.getTime(), jec.getNextFireTime(), ctx[0] != null ? ctx[0].getInfo() : null);
						updateJobStatistics(jobData, StatisticType.ERROR);
						if (statisticListener != null)
							statisticListener.onStatisticChanged(jobData.jobMetadata, jobData.jobMetadata.getUid(), jobStatistics.get(jobData.jobMetadata.getUid()), StatisticType.ERROR);
					}
				} catch (Throwable e) {
					error = e;
					status = ExecutionInfo.STATUS_ERROR;
					jobData.lastExecutionInfo = new ExecutionInfo(status, error, startTime, System.currentTimeMillis() - startTime.getTime(), jec.getNextFireTime(), ctx[0] != null ? ctx[0].getInfo() : null);
					updateJobStatistics(jobData, StatisticType.ERROR);
					if (statisticListener != null)
						statisticListener.onStatisticChanged(jobData.jobMetadata, jobData.jobMetadata.getUid(), jobStatistics.get(jobData.jobMetadata.getUid()), StatisticType.ERROR);
				} finally {
					// efetua o logout de usuário se necessário.
					if (jobData.jobMetadata.getLoginData() != null) {
						try {
							jobData.env.logout(jobData.jobMetadata);
						} catch (Exception e) {}
					}
				}
				
				// cria objeto de informações de execução final
				jobData.lastExecutionInfo = new ExecutionInfo(status, error, startTime, System.currentTimeMillis() - startTime.getTime(), jec.getNextFireTime(), ctx[0] != null ? ctx[0].getInfo() : null);
				jobData.totalExecutions++;
				
				//Atualiza estatisticas do JOB finalizado
				updateJobStatistics(jobData, StatisticType.FINISEHD);
				if (statisticListener != null)
					statisticListener.onStatisticChanged(jobData.jobMetadata, jobData.jobMetadata.getUid(), jobStatistics.get(jobData.jobMetadata.getUid()), StatisticType.FINISEHD);
				
				// notifica o job listener.
				if (jobData.schedRuntime.runtimeDelegation.getJobListener() != null) {
					jobData.schedRuntime.runtimeDelegation.getJobListener().afterExecution(jobData.jobMetadata, jobData.lastExecutionInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Esta classe é usada internamente para armazenar os dados do job dentro
	 * do JobDataMap do Quartz.
	 */
	static class JobData {
		JobMetadata jobMetadata;
		Environment env;
		private SchedulerRuntime schedRuntime;
		private ExecutionInfo lastExecutionInfo;
		private long totalExecutions;
		private Thread runningThread;
		/**
		 * The JobDataMap key that holds this object; inject and get must use the same key.
		 */
		private final static String JOB_DATA_MAP_KEY = "_JOB.DATA$";
		
		private JobData() {}
		
		private void inject(JobDetail jd) {
			jd.getJobDataMap().put(JOB_DATA_MAP_KEY, this);
		}
		
		private static JobData get(JobDetail jd) {
			return (JobData)jd.getJobDataMap().get(JOB_DATA_MAP_KEY);
		}
	}
	
	@Override
	public String listJobs() {
		try {
			Set<JobKey> jobs = scheduler.getJobKeys(GroupMatcher.anyJobGroup());
			StringBuffer result = new StringBuffer();
			
			// An empty scheduler produces only the no-job message.
			if (!jobs.isEmpty()) {
				result.append(localeStrings.getString(I18nKeys.LISTING_RUNNING_JOBS.getValue()));
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				int count = 1;
				for (JobKey jkey : jobs) {
					JobDetail jd = scheduler.getJobDetail(jkey);
					JobData jobData = JobData.get(jd);
					JobMetadata jbm = jobData.jobMetadata;

					result.append("#").append(count++).append("\n");
					result.append(jbm.toString());
					
					String status = "";
					// Jobs that have never run, or that have not been added through addJob, print
					// the no-execution message.
					if (jobData.lastExecutionInfo != null) {
						if (jobData.lastExecutionInfo.getStatus() == ExecutionInfo.STATUS_NORMAL)  {
							status = localeStrings.getString(I18nKeys.NORMAL.getValue());
						} else {
							status = localeStrings.getString(I18nKeys.ERROR.getValue());
						}

						result.append(localeStrings.getString(I18nKeys.TOTAL_EXECUTIONS.getValue())).append(jobData.totalExecutions).append("\n");
						if (jobData.lastExecutionInfo.getStartTime() != null) {
							result.append(localeStrings.getString(I18nKeys.EXECUTIONS.getValue())).append(sdf.format(jobData.lastExecutionInfo.getStartTime()));
						}
						result.append(localeStrings.getString(I18nKeys.DURATION.getValue())).append(jobData.lastExecutionInfo.getDuration());
						result.append(localeStrings.getString(I18nKeys.NEXT.getValue())).append(sdf.format(jobData.lastExecutionInfo.getNextFire()));
						result.append(localeStrings.getString(I18nKeys.STATUS.getValue()));
						result.append(status).append("]\n");
						result.append(localeStrings.getString(I18nKeys.EXECUTION_INFO.getValue()));
						
						if (jobData.lastExecutionInfo.getStatus() == ExecutionInfo.STATUS_ERROR && jobData.lastExecutionInfo.getError() != null) {
							result.append(jobData.lastExecutionInfo.getError());
						}
						
						if (jobData.lastExecutionInfo.getExecInfo() != null) {
							result.append("\n").append(jobData.lastExecutionInfo.getExecInfo());
						}
						
						result.append("\n");
					} else {
						result.append(localeStrings.getString(I18nKeys.NO_EXECUTION_REGISTERED.getValue()));
					}
					
					result.append("----------------------------------------------\n");
				}
			} else {
				result.append(localeStrings.getString(I18nKeys.NO_REGISTERED_JOB.getValue()));
			}
			
			return result.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	
	@Override
	public String listRunningJobs() {
		StringBuffer result = new StringBuffer();
		
		try {
			List<JobExecutionContext> jobs = scheduler.getCurrentlyExecutingJobs();
			// Jobs running on other runtimes are not listed. Errors become the message text rather
			// than being thrown.
			if (jobs != null && !jobs.isEmpty()) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				int count = 1;
				for (JobExecutionContext jec : jobs) {
					JobData jobData = JobData.get(jec.getJobDetail());
					result.append("#").append(count++);
					result.append("\nuid: ").append(jobData.jobMetadata.getUid());
					
					// exibe informações resumidas sobre o job em andamento.
					result.append(localeStrings.getString(I18nKeys.DESCRIPTION.getValue())).append(jobData.jobMetadata.getDescription()).append("'");
					result.append(localeStrings.getString(I18nKeys.STARTED.getValue())).append(sdf.format(jec.getFireTime()));
					result.append(localeStrings.getString(I18nKeys.THREAD.getValue())).append(jobData.runningThread.getName());
					result.append(localeStrings.getString(I18nKeys.STACK_TRACE.getValue()));
					result.append(stackTrace(jobData.runningThread));
					result.append("\n--------------------------------------\n");
				}
			} else {
				result.append(localeStrings.getString(I18nKeys.NO_RUNNING_JOB.getValue()));
			}
		} catch (Exception e) {
			result.append(e.getMessage());
		}
		
		return result.toString();
	}
	
	private String stackTrace(Thread thread) {
		StringBuffer traceBuf = new StringBuffer();
        StackTraceElement[] stackElement = thread.getStackTrace();
        for (int i=0;i<stackElement.length;i++) {
        	String elem = stackElement[i].toString();
        	// Reflection frames are dropped. Proxy class names are replaced, e.g.
        	// "$Proxy12.run(X.java)" becomes "GeneratedProxy.run(X.java)".
        	if (!elem.startsWith("sun.reflect.")) {
        		if (elem.startsWith("$Proxy")) {
        			elem = "GeneratedProxy"+elem.substring(elem.indexOf('.'));
        		}
        		traceBuf.append("\n\t").append(elem);
        	}
		}
        return traceBuf.toString();
	}
	
	public static class JobStatistics {
		private Date lastExecution, nextExecution;
		private String info;
		private int status;
		private long lastExecDuration, averageExecDuration;
		private int totalExecutions;
		private int totalErrors;
		private long totalDuration;
		private String error;
		private Throwable errorTrace;
		private long maxTimeExec, minTimeExec;
		
		public Date getLastExecution() {
			return lastExecution;
		}
		public Date getNextExecution() {
			return nextExecution;
		}
		public String getInfo() {
			return info;
		}
		public int getStatus() {
			return status;
		}
		/**
		 * Setting NORMAL also clears the error message and trace from the last failure.
		 */
		public void setStatus(int status) {
			this.status = status;
			
			if (status == ExecutionInfo.STATUS_NORMAL) {
				error = "";
				errorTrace = null;
			}
		}
		public long getLastExecDuration() {
			return lastExecDuration;
		}
		public long getAverageExecDuration() {
			return averageExecDuration;
		}
		public int getTotalExecutions() {
			return totalExecutions;
		}
		public long getTotalDuration() {
			return totalDuration;
		}
		public String getError() {
			return error;
		}
		public Throwable getErrorTrace() {
			return errorTrace;
		}
		public int gettoTalErrors() {
			return totalErrors;
		}
		/**
		 * Each call counts one more error; only the ERROR update of a failed run calls it.
		 */
		private void setErrorTrace(Throwable ex) {
			status = ExecutionInfo.STATUS_ERROR;
			error = ex.getLocalizedMessage();
			errorTrace = ex;
			
			totalErrors++;
		}
		private void addTotalExecutions() {
			totalExecutions++;
			recalcAvg();
		}
		/**
		 * Maximum and minimum track single runs. A minimum of 0 means "not set yet", and a
		 * duration of -1 never becomes the minimum.
		 */
		private void setLastExecDuration(long lastExecDuration) {
			this.totalDuration += lastExecDuration;
			this.lastExecDuration = lastExecDuration;
			recalcAvg();
			
			if (maxTimeExec < lastExecDuration)
				maxTimeExec = lastExecDuration;
			
			if ((minTimeExec > lastExecDuration || minTimeExec == 0) && lastExecDuration != -1) 
				minTimeExec = lastExecDuration;
		}
		private void recalcAvg() {
			// Integer division over the started count, which includes a run still in progress.
			// Example: 300 ms over two finished runs, with a third just started, gives 300/3 =
			// 100.
			this.averageExecDuration = (this.totalDuration/this.totalExecutions);
		}
		public int getTotalErrors() {
			return totalErrors;
		}
		private void setLastExecution(Date lastExecution) {
			this.lastExecution = lastExecution;
		}
		private void setNextExecution(Date nextExecution) {
			this.nextExecution = nextExecution;
		}
		public long getMaxTimeExec() {
			return maxTimeExec;
		}
		public long getMinTimeExec() {
			return minTimeExec;
		}
	}
	
	private Properties getSchedulerFactoryProps() {
		// The name is resolved against Quartz's own package on the class path. The instance name
		// is overwritten below, whatever the file holds.
		Properties prop = new Properties();
		try (InputStream in = Scheduler.class.getResourceAsStream("quartz.properties")) {
			prop.load(in);
		} catch (IOException e) {
			System.out.println("Erro ao carregar arquivo quartz.properties.");
			e.printStackTrace();
		}
		prop.put("org.quartz.scheduler.instanceName", name);
	
		return prop;
	}
	
	public static void setStatisticListener(StatisticListener stListener) {
		statisticListener = stListener;
	}
	
	/**
	 * Synchronized because jobs on several Quartz threads update the shared map.
	 */
	private static synchronized void updateJobStatistics(SchedulerRuntime.JobData jobData, StatisticType statisticType) {
		// get jobmeta information
		JobMetadata jmd = jobData.jobMetadata;
		ExecutionInfo info = jobData.lastExecutionInfo;
		// The entry is created on first use, at ADDED, so later lookups by UID find it.
		JobStatistics statistic = jobStatistics.get(jmd.getUid());
		if (statistic == null) {
			statistic = new JobStatistics();
			jobStatistics.put(jmd.getUid(), statistic);
		}

		// total of executions, incremented when the job starts
		if (statisticType == StatisticType.STARTED) {
			statistic.addTotalExecutions();
		}

		//status
		if (info.getStatus() == ExecutionInfo.STATUS_ERROR) {
			if (statisticType == StatisticType.ERROR)
				statistic.setErrorTrace(info.getError());
		} else {
			statistic.setStatus(ExecutionInfo.STATUS_NORMAL);
		}

		//execution time
		if (statisticType == StatisticType.FINISEHD) {
			statistic.setLastExecDuration(info.getDuration());
			statistic.setLastExecution(new Date());
		}
		
		// update the next execution time
		statistic.setNextExecution(info.getNextFire());
	}
	
	private static synchronized void updateJobStatusStatistics(String jobId, StatisticType statisticType) {
		JobStatistics statistic = jobStatistics.get(jobId);
		// Jobs with no statistics yet are left untouched.
		if (statistic == null) {
			return;
		}
		
		if (statisticType == StatisticType.PAUSED) { 
			statistic.setNextExecution(null);
		}
		if (statisticType == StatisticType.RESUMED) {
			statistic.setNextExecution(new Date());
		}
	}

	/**
	 * Adiciona o job ao filtro de jobs exclusivos. Se o filtro nao estiver
	 * vazio, apenas os jobs com os UIDs informados serao adicionados ao scheduler.
	 * @param jobId - UID do job.
	 */
	public static void addOnlyJob(String jobId) {
		// It takes effect only for jobs added after this call.
		onlyJobsFilter.add(jobId);	
	}
	
	/**
	 * Adiciona o job ao filtro de jobs forçados. Com o schedule desabilitado
	 * (ignoreSchedule), os jobs deste filtro ainda sao adicionados ao scheduler.
	 * @param jobId - Id do job.
	 */
	public static void addForceJob(String jobId) {
		// Forced jobs are still subject to onlyJobsFilter when it is non-empty.
		forceJobsFilter.add(jobId);	
	}
	
	/**
	 * Utilizado para ser possivel controlar a execucao de JOBs de acordo com alguma informacao
	 * do JobMetadata.
	 * @param listener - Listener
	 */
	public static void setExecutionListener(ExecutionListener listener) {
		executionListener = listener;	
	}
}
