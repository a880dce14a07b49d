/*
 * Holds one static queue of export data, a compliance export processor built on that queue, and a
 * pool executor made from that processor with a limit of maxThreads. getInstance creates the
 * single manager on its first call and asks the pool to add a processor maxThreads times;
 * addNewExport puts data on the shared queue.
 */
package com.calvodex.ads.fw.compliance.export;

import com.calvodex.ads.fw.executors.processor.ProcessorPoolExecutor;
import com.calvodex.ads.fw.executors.processor.ProcessorPoolExecutorImpl;
import com.calvodex.ads.fw.executors.queue.ConcurrentQueueImpl;
import com.calvodex.ads.fw.export.ExportData;
import com.calvodex.ads.fw.export.ExportProcessor;

import java.util.logging.Logger;

public class ComplianceExportManager {

    private static int maxThreads = 5;
    private static final Logger LOGGER = Logger.getLogger(ComplianceExportManager.class.getName());
    /**
     * Static fields initialize in textual order, so the queue must stay above the processor that
     * is built from it.
     */
    private static ConcurrentQueueImpl<ExportData> exportComplianceQueue = new ConcurrentQueueImpl<ExportData>();
    private static ComplianceExportManager complianceExportManager = null;

    private static ExportProcessor exportProcessor = new ComplianceExportProcessor(exportComplianceQueue);
    private static ProcessorPoolExecutor poolExecutor = new ProcessorPoolExecutorImpl<ExportProcessor>(exportProcessor,
            maxThreads);


    /**
     * Processors are added only on the call that creates the instance, so later calls return the
     * same object without adding more; an IllegalAccessException from one addProcessor is printed
     * and the loop goes on.
     */
    public static ComplianceExportManager getInstance() {

        if (complianceExportManager == null) {

            complianceExportManager = new ComplianceExportManager();

            for (int i=0; i<maxThreads; i++) {

                try {
                    poolExecutor.addProcessor();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return complianceExportManager;
    }

    public void addNewExport(ExportData exportData) {

        try {
            // Any exception from add is printed and not rethrown, so the caller gets no signal
            // either way.
            exportComplianceQueue.add(exportData);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
