/*
 * Wraps one reflective call so executeMethod can run it on an executor. getDeclaredMethod finds
 * only a method declared on the instance's own class whose single parameter type equals the
 * argument's class exactly.
 */
package com.calvodex.ads.fw.notifications;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

public class NotificationThread implements Callable<Object>, NotificationConstants {

    private Method method;
    private Class<?> implClass;
    private Object instanceObj;
    private Object returnObj;
    private Object params;
    private String mTCall;

    /**
     * instanceObj and params must be non-null, because their getClass is called here and in call.
     */
    public NotificationThread(Object instanceObj, String mTCall, Object params) {
        this.instanceObj = instanceObj;
        this.implClass = instanceObj.getClass();
        this.mTCall = mTCall;
        this.params = params;
    }

    @Override
    public Object call() throws Exception {
        // Resolves the target method by name and the runtime type of the parameter
        method = implClass.getDeclaredMethod(mTCall, new Class[]{params.getClass()});
        // Lookup failures and exceptions thrown by the target leave call and reach the caller as
        // an ExecutionException from Future.get.
        returnObj = method.invoke(instanceObj, new Object[]{params});
        return returnObj;
    }

}
