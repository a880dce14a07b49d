/*
 * Analyzes a batch of events handed in by the caller, without fetching anything, by running it
 * straight through the source's models, and then clears the source's real-time running flag.
 */
package com.calvodex.ads.fw.anomalydetection.analytics.processor;

import com.calvodex.ads.fw.anomalydetection.config.AnomalyDetectionSource;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.json.JSONArray;

public class RealTimeAnalyzeProcessor extends AnomalyDetectionProcessor {
    public RealTimeAnalyzeProcessor(AnomalyDetectionSource source, JSONArray eventList, AtomicLong eventsCount, Logger logger) {
        super(source, eventsCount, logger);
        // The batch must be non-empty, because the checkpoint is taken from its last event.
        this.eventList = eventList;
    }

    @Override
    public void run() {
        logger.info("RTA started for anomalyDetectionSourceId: " + source.getAnomalyDetectionSourceId());
        long startTimeOfRTA = System.currentTimeMillis();
        startAnomalyDetectionProcess();
        source.setRealTimeADRunning(false);
        logger.info("RTA completed in " + (System.currentTimeMillis() - startTimeOfRTA) + " ms for anomalyDetectionSourceId: " + source.getAnomalyDetectionSourceId());
    }
}
