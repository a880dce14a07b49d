/*
 * Gives named access to executors kept in static maps: one cached pool for unnamed tasks,
 * single-thread or fixed-size executors per name, and single-thread or fixed-size scheduled
 * executors per name. The submit and schedule methods create a single-thread executor for a name
 * on first use. A create method must therefore run before the first submit under that name for its
 * pool size to apply. Every executor takes its threads from ADMPDefaultThreadFactory with the name
 * as part of the thread name. Shutdown looks a name up in the plain map first and then in the
 * scheduled map.
 */
package com.adventnet.sym.adsm.common.server.thread;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadHandler {

    private static ThreadPoolExecutor executorService=null;
    private static HashMap<String,ExecutorService> executorServiceMap = new HashMap<>();
    private static HashMap<String, ScheduledExecutorService> scheduledExecutorServiceMap = new HashMap<>();

    private static ThreadPoolExecutor getDefaultExecutorService(){
        if(executorService == null){
            // Zero core threads, no upper bound and a SynchronousQueue mean each submit goes
            // straight to an idle thread or starts a new one; idle threads end after 60 seconds,
            // so the pool shrinks to nothing when quiet.
            executorService=new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ADMPDefaultThreadFactory("default"));
        }
        return executorService;
    }

    public static Future<?> executeTask(final Runnable runnable) {
        return getDefaultExecutorService().submit(runnable);
    }
    
    public static Future<?> executeTask(final Runnable runnable, final String executerName) {
        return getExecutorService(executerName).submit(runnable);
    }
    
    /**
     * Throws if any executor is already registered under the name, whether from an earlier call or
     * from createNewExecutorService, so only the first call for a new name submits; the scheduled
     * map is not checked.
     */
    public static Future<?> executeExclusiveTask(final Runnable runnable, final String executerName) {
        if(executorServiceMap.get(executerName) != null)
        {
            throw new IllegalStateException("Task Already present");
        }
        return getExecutorService(executerName).submit(runnable);
    }
    
    public static ScheduledFuture<?> scheduleTaskWithFixedDelay(final String executerName,final Runnable command, final long initialDelay, final long delay) throws IllegalArgumentException
    {
    	// Both delays are in milliseconds, and delay is measured from the end of one run to the
    	// start of the next; a name with no scheduled executor gets a single-thread one.
    	return getScheduledExecutorService(executerName).scheduleWithFixedDelay(command, initialDelay,delay, TimeUnit.MILLISECONDS);
    }
    
    private static ExecutorService getExecutorService(final String executerName)
    {
        ExecutorService executorService = executorServiceMap.get(executerName);
        if(executorService == null){
            executorService = Executors.newSingleThreadExecutor(new ADMPDefaultThreadFactory(executerName));
            executorServiceMap.put(executerName,executorService);
        }
        return executorService;
    }

    private static ScheduledExecutorService getScheduledExecutorService(final String executerName)
    {
    	ScheduledExecutorService executorService = scheduledExecutorServiceMap.get(executerName);
    	if(executorService == null){
    		executorService = Executors.newSingleThreadScheduledExecutor(new ADMPDefaultThreadFactory(executerName));
    	}
    	scheduledExecutorServiceMap.put(executerName,executorService);
    	return executorService;
    }
    
    public static void createNewExecutorService(final String executerName, final int poolSize)
    {
        // The fixed pool replaces any earlier entry under the name, so later executeTask calls
        // with that name run on up to poolSize threads.
        ExecutorService executorService = Executors.newFixedThreadPool(poolSize,new ADMPDefaultThreadFactory(executerName));
        executorServiceMap.put(executerName,executorService);
    }

    
    
    public static void createNewScheduledExecutorService(final String executerName, final int poolSize)
    {
    	ScheduledExecutorService executorService = Executors.newScheduledThreadPool(poolSize,new ADMPDefaultThreadFactory(executerName));
    	scheduledExecutorServiceMap.put(executerName,executorService);
    }
    
    public static boolean shutdownExecutor(final String executerName){
        return ThreadHandler.shutdownExecutor(executerName, false);
    }

    public static boolean shutdownExecutor(final String executerName, final Boolean force){
        // Anything but Boolean.TRUE, including null, means no force; forced shutdown waits 800
        // milliseconds.
        return ThreadHandler.shutdownExecutor(executerName,Boolean.TRUE.equals(force),800);
    }

    /**
     * The plain map is checked before the scheduled map, so if both hold the name only the plain
     * executor shuts down; false is returned only when neither map has it.
     */
    public static boolean shutdownExecutor(String executerName,Boolean force,int timout){
    	ExecutorService executorService =executorServiceMap.get(executerName);
    	if(executorService==null)
    	{
    		executorService = scheduledExecutorServiceMap.get(executerName);
    	}
        if(executorService == null){
            return false;
        }
        // shutdown refuses new tasks but lets queued ones finish, and without force the method
        // returns at once; with force it waits up to timout milliseconds, then shutdownNow
        // interrupts running tasks, and an interrupt during the wait also leads to shutdownNow.
        executorService.shutdown();
        if(!force){
            return true;
        }
        try{
            if(!executorService.awaitTermination(timout, TimeUnit.MILLISECONDS)){
                executorService.shutdownNow();
            }
        }catch(InterruptedException e){
            executorService.shutdownNow();
        }
        return true;
    }
}
