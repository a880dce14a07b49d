/*
 * Runs a named notification method on a cached instance of the given class, using a fresh
 * single-thread executor, and blocks until it returns a result. Instances live in a static
 * JSONObject keyed by class name and are created on first use with the no-argument constructor, so
 * later calls reuse the same object. NotificationThread performs the actual call.
 */
package com.calvodex.ads.fw.onpremise.notifications;

import com.calvodex.ads.fw.common.notifications.NotificationAdapter;
import com.calvodex.ads.fw.notifications.NotificationThread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * To call all type of Notification Methods for On-Prem Edition
 *
 */
public class OnPremNotificationImpl implements NotificationAdapter {

    private static JSONObject instanceObjects = new JSONObject();

    @Override
    public Object executeMethod(Class<?> implClass, String mTCall, Object params) throws Exception {

    	ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    	String className = implClass.getName();
    	
        try {
        	Object instanceObj;
        	if (instanceObjects.has(className)) {
                instanceObj = instanceObjects.get(className);
        	} else {
            instanceObj = implClass.newInstance();
            	instanceObjects.put(implClass.getName(), instanceObj);
        	}
        	Callable<Object> callable = new NotificationThread(instanceObj, mTCall, params);
        	Future<Object> future = executor.submit(callable);
        	// get() waits for completion, so the call is synchronous; an exception thrown by the
        	// task arrives wrapped in ExecutionException, and the executor is shut down after
        	// every call.
        	return future.get();
        } finally {
        	executor.shutdown();
        }
	}
    
   

}
