/*
 * Runs compliance exports in the background. addNewExport puts ExportData on a static queue, and a
 * pool executor built around a ComplianceExportProcessor for that same queue services it. The
 * first getInstance call creates the singleton and adds maxThreads processors to the pool.
 * Processors are added nowhere else, so exports are serviced only after that call.
 */
package com.calvodex.ads.fw.compliance.export;

import com.calvodex.ads.fw.executors.processor.ProcessorPoolExecutor;
import com.calvodex.ads.fw.common.executors.processor.ProcessorPoolExecutorImpl;
import com.calvodex.ads.fw.executors.queue.ConcurrentQueueImpl;
import com.calvodex.ads.fw.export.ExportData;
import com.calvodex.ads.fw.export.ExportProcessor;

import java.util.logging.Logger;

public class ComplianceExportManager
{
    /**
     * Serves both as the pool's size argument and as the number of processors getInstance adds.
     */
    private static int maxThreads = 5;
    private static final Logger LOGGER = Logger.getLogger(ComplianceExportManager.class.getName());
    private static ConcurrentQueueImpl<ExportData> exportComplianceQueue = new ConcurrentQueueImpl<ExportData>();

    private static ComplianceExportManager complianceExportManager=null;
    private static ExportProcessor exportProcessor=new ComplianceExportProcessor(exportComplianceQueue);
    private static ProcessorPoolExecutor poolExecutor=new ProcessorPoolExecutorImpl<ExportData>(exportProcessor,maxThreads);



    public static ComplianceExportManager getInstance()
    {

        if(complianceExportManager==null)
        {
            complianceExportManager = new ComplianceExportManager();

            /* Creating a pool of threads to service the queue */
            for(int data = 0; data < maxThreads; data++)
            {
                try
                {
                    // A failed addProcessor is only printed, so the pool can end up with fewer
                    // processors than maxThreads.
                    poolExecutor.addProcessor();
                }
                catch(IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return complianceExportManager;
    }

    public void addNewExport(ExportData exportData)
    {
        try
        {
            // Failures to enqueue are printed and swallowed; the caller gets no signal that the
            // export was dropped.
            exportComplianceQueue.add(exportData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
