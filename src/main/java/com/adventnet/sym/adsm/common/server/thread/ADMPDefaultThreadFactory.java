package com.adventnet.sym.adsm.common.server.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Names threads "ADMP_<name>-<n>", with n counting from 1 per factory instance, and applies the
 * configured priority and daemon flag.
 */
public class ADMPDefaultThreadFactory implements ThreadFactory {

    private static Logger logger;

    private final String ADMP_PREFIX = "ADMP_";
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private String name = "";
    /**
     * Priority 5 matches Thread.NORM_PRIORITY, and daemon defaults to false, so the one-argument
     * constructor changes only the name.
     */
    private int priority = 5;
    private Boolean daemon = false;

    static {
        logger = Logger.getLogger(ADMPDefaultThreadFactory.class.getName());
    }

    /**
     * @param name Name of the Executer which is gonna get used as Thread name
     */
    public ADMPDefaultThreadFactory(final String name) {
        this.name = name;
    }

    /**
     * @param name Name of the Executer which is gonna get used as Thread name
     * @param daemon daemon thread value.
     */
    public ADMPDefaultThreadFactory(final String name, final Boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    /**
     * @param name Name of the Executer which is gonna get used as Thread name
     * @param  priority Thread default priority value.
     */
    public ADMPDefaultThreadFactory(final String name, final int priority) {
        this.name = name;
        this.priority= priority;
    }

    /**
     * @param name Name of the Executer which is gonna get used as Thread name
     * @param daemon daemon thread value.
     * @param  priority Thread default priority value.
     */
    public ADMPDefaultThreadFactory(final String name, final Boolean daemon, final int priority) {
        this.name = name ;
        this.priority= priority;
        this.daemon = daemon;
    }

    /**
     * @param r Runnable Object
     * @return Thread object with suitable thread name
     */
    @Override
    public Thread newThread(final Runnable r) {
        final String threadName = ADMP_PREFIX + name +"-"+threadNumber.getAndIncrement();
        final Thread t = new Thread(r);
        t.setName(threadName);
        // A new thread inherits priority and daemon status from the creating thread, so both are
        // reset here to keep threads independent of who created them.
        if(t.getPriority() != priority){
            t.setPriority(priority);
        }
        if(t.isDaemon() != daemon){
            t.setDaemon(daemon);
        }
        // Exceptions escaping run() are logged at SEVERE with the thread name; tasks given through
        // submit() are wrapped by the executor and report failures through their Future instead.
        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(final Thread t, final Throwable e) {
                logger.log(Level.SEVERE, "UncaughtException in Thread \"" + t.getName() + "\" : " + e.getMessage());
                e.printStackTrace();
            }
        });
        logger.log(Level.FINE, "New Thread \""+threadName+"\" created!!");
        return t;
    }
}
