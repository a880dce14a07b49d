/*
 * Binds the generic concurrent queue processor to ExportData items, adding nothing beyond handing
 * the queue to its superclass.
 */
package com.calvodex.ads.fw.export;

import com.calvodex.ads.fw.executors.processor.ConcurrentQueueProcessor;
import com.calvodex.ads.fw.executors.queue.ConcurrentQueue;

import java.util.logging.Logger;

public abstract class ExportProcessor extends ConcurrentQueueProcessor<ExportData>{

	private static final Logger LOGGER = Logger.getLogger(ExportProcessor.class.getName());
	
	public ExportProcessor(ConcurrentQueue<ExportData> queue) {
		super(queue);
	}
	
}
