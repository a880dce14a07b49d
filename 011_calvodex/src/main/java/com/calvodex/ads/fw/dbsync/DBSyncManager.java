/*
 * A transaction synchronization that, only after a commit with a non-null event, creates the named
 * class through its no-argument constructor and calls the named method with the event. Rolled-back
 * transactions and null events do nothing.
 */
package com.calvodex.ads.fw.dbsync;

import jakarta.transaction.Status;
import jakarta.transaction.Synchronization;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DBSyncManager implements Synchronization {

    private static Logger out = Logger.getLogger("ADSDBSyncLogger");
    private JSONObject toBePublishedEvent = null;
    private String className = null;
    private String methodName = null;

    public DBSyncManager(String className, String methodName, JSONObject o) {
        this.toBePublishedEvent = o;
        this.className = className;
        this.methodName = methodName;
    }

    @Override
    public void afterCompletion(int status) {
        try {
            if (status == Status.STATUS_COMMITTED && toBePublishedEvent != null) {
                Class c = Class.forName(className);
                Object o = c.newInstance();
                // The method is matched on the event's runtime class, declared in that class
                // itself. A static method such as addEvent also works, and the new instance is
                // then unused.
                Method m = c.getDeclaredMethod(methodName, toBePublishedEvent.getClass());
                m.setAccessible(true);
                m.invoke(o, toBePublishedEvent);
            }
        } catch (Exception ex) {
            // Failures are only logged, because the transaction has already completed.
            out.log(Level.INFO, " ", ex);
        }
    }

    @Override
    public void beforeCompletion() {
    }

}
