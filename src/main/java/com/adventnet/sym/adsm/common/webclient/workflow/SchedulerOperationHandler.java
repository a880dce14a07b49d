/*
 * Runs scheduled task instances on a bounded thread pool: a caller first obtains one of four
 * lazily created handlers, then calls the static execute, which wraps the IDs, locale and thread
 * name in a SchedulerExecution and hands it to the pool. The pool is held in one static field that
 * all handlers share, and every constructor call replaces it, so execute submits to whichever pool
 * was built last. At least one getInstance method must run before execute, since tpe stays null
 * until then.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerOperationHandler {

	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger"); 
	
	private static SchedulerOperationHandler instance = null;
    private static SchedulerOperationHandler automationInstance = null;
    private static volatile SchedulerOperationHandler accInstance = null;
    private static SchedulerOperationHandler delayedTaskInstance = null;
	
	private static ThreadPoolExecutor tpe = null;
	private final int corePoolSize = 5; // current idle thread will not be closed.
	private final int maximumPoolSize = 10; // maximum number of threads at a time.

	/*
	 * create single static global instance
	 */
	public static SchedulerOperationHandler getInstance() {
		// Check, lock, check again: the lock lets construction run at most once per field, and the
		// outer check skips locking once the field is set; the other three getters follow the same
		// pattern.
		if (instance == null) {
			synchronized(SchedulerOperationHandler.class) {
				if (instance == null) {
					instance = new SchedulerOperationHandler();
				}
			}
		}
		return instance;
	}

    public static SchedulerOperationHandler getInstanceForAutomation() {
        if(automationInstance == null){
            synchronized (SchedulerOperationHandler.class){
                if(automationInstance == null){
                    automationInstance = new SchedulerOperationHandler();
                }
            }
        }
        return automationInstance;
    }

	public static SchedulerOperationHandler getInstanceForDelayedTask() {
		if (delayedTaskInstance == null) {
			synchronized (SchedulerOperationHandler.class) {
				if (delayedTaskInstance == null) {
					delayedTaskInstance = new SchedulerOperationHandler();
				}
			}
		}
		return delayedTaskInstance;
	}
	
	public static SchedulerOperationHandler getInstanceForACC() {
		if(accInstance == null) {
			synchronized (SchedulerOperationHandler.class) {
				if(accInstance == null) {
					accInstance = new SchedulerOperationHandler();
				}
			}
		}
		return accInstance;
	}
	/*
	 * create the shared thread pool; idle extra threads are kept for 10 seconds
	 */
	private SchedulerOperationHandler(){

		// The SynchronousQueue holds no waiting tasks, so each submitted task needs an idle or new
		// thread: with 10 tasks already running, an eleventh is rejected.
		tpe = new ThreadPoolExecutor(
				corePoolSize,
				maximumPoolSize,
				10,
				TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>());	 
	}

	/*
	 * execute -> submits a SchedulerExecution task to the pool; returns LIMIT_REACHED when the pool rejects it
	 */
	public static String execute(Long taskInstanceId, Long taskId,Long loginId, Locale locale,String threadName){

        // An empty string means the task was accepted; only a rejection sets LIMIT_REACHED, and
        // any other exception propagates to the caller.
        String stat = "";
		try{
			sIMFLogger.log(Level.INFO, "Creating instance of SchedulerExecution for the TaskInstanceID: "+taskInstanceId);
			SchedulerExecution task = new SchedulerExecution(taskInstanceId,taskId,loginId, locale,threadName);	
			tpe.execute(task);
		}catch(RejectedExecutionException e){
			sIMFLogger.log(Level.SEVERE, "************************Limit Reached************************");
			sIMFLogger.log(Level.SEVERE, "Exception Occured for the TaskInstanceID: "+taskInstanceId+". RejectedExecutionException error message: "+e.getMessage());
			System.out.println("************************Limit Reached************************");
            stat ="LIMIT_REACHED";
			e.printStackTrace();
		}
        return stat;

	}	

}
