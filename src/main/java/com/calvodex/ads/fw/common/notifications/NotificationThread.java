/*
 * Runs one reflective method call as a Callable, using the object, method name and argument given
 * to the constructor.
 */
package com.calvodex.ads.fw.common.notifications;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

public class NotificationThread implements Callable<Object>,NotificationConstants {
    private Method method;
    private Class<?> implClass;
    private Object instanceObj;
    private Object returnObj;
    private Object params;
    private String mTCall;
    
    public NotificationThread(Object instanceObj,String mTCall, Object params) {
        this.instanceObj = instanceObj;
        this.implClass = instanceObj.getClass();
        this.mTCall = mTCall;
        this.params = params;
    }

    @Override
    public Object call() throws Exception {
        // The lookup searches only the class's own declared methods, by the argument's exact
        // runtime class. A Long argument finds m(Long) but not m(Object).
        method = implClass.getDeclaredMethod(mTCall, params.getClass());
        returnObj = method.invoke(instanceObj,params);
        return returnObj;
    }

}
