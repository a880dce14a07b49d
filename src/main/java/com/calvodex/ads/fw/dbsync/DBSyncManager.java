/*
 * Transaction callback that runs a named method with a JSON event only after the transaction
 * commits, so only committed database changes reach the log.
 */
package com.calvodex.ads.fw.dbsync;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.json.JSONObject;

public class DBSyncManager implements Synchronization{

    private static Logger out = Logger.getLogger("ADSDBSyncLogger");

    private JSONObject toBePublishedEvent = null;
    private String className,methodName;

    public DBSyncManager(String className,String methodName, JSONObject o) {
        this.toBePublishedEvent = o;
        this.className = className;
        this.methodName=methodName;
    }

    @Override
    public void beforeCompletion() {
        //DO NOTHING HERE
    }

    /**
     * Any status other than STATUS_COMMITTED, such as a rollback, does nothing, and the event is
     * discarded.
     */
    @Override
    public void afterCompletion(int status) {

        try {
            switch(status){                
                case Status.STATUS_COMMITTED:
                    if(toBePublishedEvent!=null)
                    {
                        // The class needs an accessible no-argument constructor. The method is
                        // looked up by the event's exact runtime class, JSONObject, and a static
                        // method is still invoked through the new instance.
                        Class c=Class.forName(className);
                        Object o=c.newInstance();
                        Method m=null;                    
                        m=c.getDeclaredMethod(methodName,toBePublishedEvent.getClass());
                        m.setAccessible(true);
                        m.invoke(o,toBePublishedEvent);                 
                    }
            }
        } catch (Exception ex) {
            // Failures are only printed, since the transaction has already completed.
            ex.printStackTrace();
        }		
    }
}
