/*
 * Runs queued exports on worker threads. For each item, process records the worker thread on it,
 * sets the item's saved credential on that thread, and starts the export by id.
 */
package com.calvodex.ads.fw.onpremise.export;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.executors.processor.ConcurrentQueueProcessor;
import com.calvodex.ads.fw.common.executors.queue.ConcurrentQueueImpl;
import com.calvodex.ads.fw.common.export.ExportManager;

public class ExportProcessor extends ConcurrentQueueProcessor<ExportStatusUpdater>
{
	
	public ExportProcessor(ConcurrentQueueImpl<ExportStatusUpdater> queue) {
		super(queue);
	}

	@Override
	public void process(ExportStatusUpdater data) throws Exception {
        // Call setter method to store the Thread Reference.
        data.setThread(Thread.currentThread());
        // User Credential for the export thread.
        AuthUtil.setUserCredential(data.getCredential());
        // The thread is stored first so removeAll can interrupt it while the export runs.
        ExportManager.export(data.getExportId());
}
}
