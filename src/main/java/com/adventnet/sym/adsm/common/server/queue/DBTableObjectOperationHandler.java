/*
 * Lazily created, process-wide holder of one thread pool that every queue submits its table
 * operations to.
 */
package com.adventnet.sym.adsm.common.server.queue;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DBTableObjectOperationHandler {

    private static DBTableObjectOperationHandler instance = null;
    private ThreadPoolExecutor tpe = null;

    public static DBTableObjectOperationHandler getInstance() {
        if (instance == null) {
            synchronized (DBTableObjectOperationHandler.class) {
                if (instance == null) {
                    instance = new DBTableObjectOperationHandler();
                }
            }
        }
        return instance;
    }

    private DBTableObjectOperationHandler() {
        int corePoolSize = 5;
        int maximumPoolSize = 70;
        // A SynchronousQueue holds no tasks, so each submission is handed straight to a thread.
        // With 70 threads busy, the next task is refused by the default policy with a
        // RejectedExecutionException. Threads above the 5 core threads end after 10 idle seconds.
        this.tpe = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
                10, TimeUnit.SECONDS, new SynchronousQueue());
    }

    public ThreadPoolExecutor getExecutorService() {
        return this.tpe;
    }

}
