/*
 * Runs queued exports on worker threads, binding each item's thread and credential before
 * ExportManager exports it by ID.
 */
package com.calvodex.ads.fw.onpremise.export;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.executors.processor.ConcurrentQueueProcessor;
import com.calvodex.ads.fw.common.executors.queue.ConcurrentQueueImpl;
import com.calvodex.ads.fw.common.export.ExportManager;

public class ExportProcessor extends ConcurrentQueueProcessor<ExportStatusUpdater>
{
    public ExportProcessor(ConcurrentQueueImpl<ExportStatusUpdater> concurrentQueue)
    {
        super(concurrentQueue);
    }

    @Override
    public void process(ExportStatusUpdater data) throws Exception
    {
        // Recorded so that ExportHistory.removeAll can interrupt this worker.
        data.setThread(Thread.currentThread());

        AuthUtil.setUserCredential(data.getCredential());

        ExportManager.export(data.getExportId());
    }
}
