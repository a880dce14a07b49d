/*
 * Wraps one reflective call as a Callable so it can run on an executor. call() invokes the public
 * method named mTCall on the given instance, with params as its only argument, and returns the
 * result.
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

    public NotificationThread(Object instanceObj, String mTCall, Object params) {
        this.instanceObj = instanceObj;
        this.implClass = instanceObj.getClass();
        this.mTCall = mTCall;
        this.params = params;
    }

    @Override
    public Object call() throws Exception {
        // The lookup uses the exact runtime class of params, so a method declared with a supertype
        // parameter is not found.
        method = implClass.getMethod(mTCall, params.getClass());
        returnObj = method.invoke(this.instanceObj, params);
        return returnObj;
    }
}
