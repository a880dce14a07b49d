/*
 * Runs export jobs through one shared queue that a pool of processors drains; all state is static.
 * The first getInstance call creates the manager and adds MAX_THREADS processors to the pool, and
 * addNewExport then enqueues jobs for them.
 */
package com.calvodex.ads.fw.onpremise.export;

import com.calvodex.ads.fw.executors.processor.ProcessorPoolExecutor;
import com.calvodex.ads.fw.common.executors.processor.ProcessorPoolExecutorImpl;
import com.calvodex.ads.fw.common.executors.queue.ConcurrentQueueImpl;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs queued exports on a fixed pool sized by the property ads.export.max_running_limit,
 * defaulting to 5.
 */
public class ExportProcessManager {

	/**
	 * A non-numeric property value makes parseInt throw during class initialisation, so the class
	 * fails to load.
	 */
	private static final int MAX_THREADS = Integer.parseInt(ObjectFactory.getServiceProperty("ads.export.max_running_limit","5"));

	private static ConcurrentQueueImpl<ExportStatusUpdater> exportQueue = new ConcurrentQueueImpl<ExportStatusUpdater>();
	
	//Singleton Export Manager
	private static ExportProcessManager exportProcessManager = null;
    /**
     * Must follow exportQueue: static fields initialise in order, so moving this line up would
     * pass null.
     */
    private static ExportProcessor exportProcessor = new ExportProcessor(exportQueue);
    private static ProcessorPoolExecutor poolExecutor = new ProcessorPoolExecutorImpl<ExportStatusUpdater>(exportProcessor,MAX_THREADS);
    private static Logger logger = Logger.getLogger(ExportProcessManager.class.getName());

    /**
     * Not synchronized: two concurrent first calls could each add MAX_THREADS processors.
     */
    public static ExportProcessManager getInstance(){
        if(exportProcessManager==null) 
        {
        	exportProcessManager = new ExportProcessManager();

        	// A failed addProcessor is logged and the loop goes on, so the pool can end with fewer
        	// than MAX_THREADS processors.
        	for(int i = 0; i < MAX_THREADS; i++) {
        		try {
        			poolExecutor.addProcessor();
        		} catch (IllegalAccessException e) {
        			logger.log(Level.SEVERE, "Exception occurred", e);
        		}
        	}
        }
        return exportProcessManager;
    }
    
    public void addNewExport(ExportStatusUpdater exportStatusUpdater) {
    	try {
			// Any failure is only logged, so the caller is not told the export was not queued.
			exportQueue.add(exportStatusUpdater);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred", e);
		}
    	
    }
}
