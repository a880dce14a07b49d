/*
 * Runs one scheduled task on its own thread. run looks up the class name for taskId, instantiates
 * it by reflection through its no-argument constructor, and calls executeTask with a TaskContext
 * built from taskInstanceId. That context carries loginId as its user object and locale as its
 * environment. The constructors only store these fields, so the task runs only once start is
 * called.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;

public class SchedulerExecution extends Thread {
    
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("WFLogger");
    
    Long taskInstanceId = null;
    Long taskId = null;
    /**
     * loginId defaults to 0 and locale to null when a constructor leaves them unset. The
     * three-argument form also keeps the default thread name.
     */
    Long loginId = 0L;
    java.util.Locale locale = null;
    public SchedulerExecution(Long taskInstanceId, Long taskId, String threadName) {
        this.taskInstanceId = taskInstanceId;
        this.taskId = taskId;
        super.setName(threadName);
    }
    
    public SchedulerExecution(Long taskInstanceId, Long taskId, java.util.Locale locale, String threadName) {
        this.taskInstanceId = taskInstanceId;
        this.taskId = taskId;
        this.locale = locale;
        super.setName(threadName);
    }
    
    public SchedulerExecution(Long taskInstanceId, Long taskId, Long loginId) {
        this.taskInstanceId = taskInstanceId;
        this.taskId = taskId;
        this.loginId = loginId;
    }
    
    public SchedulerExecution(Long taskInstanceId, Long taskId, Long loginId, java.util.Locale locale, String threadName) {
        this.taskInstanceId = taskInstanceId;
        this.taskId = taskId;
        this.loginId = loginId;
        this.locale = locale;
        super.setName(threadName);
    }
    
    public void run(){
        TaskContext taskContext = new TaskContext(taskInstanceId);
        String className = SchedulerUtil.getTaskClassName(taskId);
        try 
        {
            // className is trimmed before loading. The class must implement Task, or the cast
            // throws ClassCastException, which none of the catches below handle, so it ends the
            // thread.
            com.adventnet.taskengine.Task task = (com.adventnet.taskengine.Task)Class.forName(className.trim()).newInstance();
            taskContext.setUserObject(loginId);
            taskContext.setEnv(locale);
            logger.log(Level.INFO, new StringBuffer().append("Executing task : ").append(taskId).append(" , with taskInstanceId : ").append(taskInstanceId).append(" by login ").append(loginId).toString());
            task.executeTask(taskContext);
        }
        catch(com.adventnet.taskengine.TaskExecutionException e){
            // Caught failures are printed, and the thread ends without retrying.
            e.printStackTrace();
        }
        catch(java.lang.InstantiationException e ){
            e.printStackTrace();
        }
        catch(java.lang.IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(java.lang.ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
