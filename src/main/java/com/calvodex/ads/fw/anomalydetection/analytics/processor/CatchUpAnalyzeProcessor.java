/*
 * Runs the catch-up for one source: it repeatedly analyzes from the stored checkpoint up to the
 * current time, starting with a training window if the source was never analyzed, until the
 * checkpoint is within a minute of now. Afterwards it clears the source's real-time running flag.
 * For an enabled source it then adds the source to AnalyticsTask.REAL_TIME_SOURCE_IDS and
 * registers a log forwarder for it.
 */
package com.calvodex.ads.fw.anomalydetection.analytics.processor;

import com.calvodex.ads.fw.anomalydetection.AnomalyDetectionInterface;
import com.calvodex.ads.fw.anomalydetection.analytics.AnalyticsTask;
import com.calvodex.ads.fw.anomalydetection.config.AnomalyDetectionSource;
import com.calvodex.ads.fw.anomalydetection.constants.AnomalyDetectionConfigConstants;
import com.calvodex.ads.fw.anomalydetection.util.DateTimeUtil;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class CatchUpAnalyzeProcessor extends AnomalyDetectionProcessor {
    public CatchUpAnalyzeProcessor(AnomalyDetectionSource source, AtomicLong eventsCount, Logger logger) {
        super(source, eventsCount, logger);
    }

    @Override
    public void run() {
        logger.info("Catchup analytics started for anomalyDetectionSourceId: " + source.getAnomalyDetectionSourceId());
        long startTimeOfCatchUp = System.currentTimeMillis();
        startCatchUpProcess();
        source.setRealTimeADRunning(false);
        logger.info("Catchup analytics completed in " + (System.currentTimeMillis() - startTimeOfCatchUp) + " ms for anomalyDetectionSourceId: " + source.getAnomalyDetectionSourceId());
        if (source.isEnabled()) {
            AnalyticsTask.REAL_TIME_SOURCE_IDS.add(source.getAnomalyDetectionSourceId());
            // Registration failures are only logged, so run still completes normally.
            try {
                AnomalyDetectionInterface anomalyDetectionInterface = ADSObjectBuilder.getInstance().getAnomalyDetectionImpl();
                List<Long> configuredIds = new ArrayList<>();
                configuredIds.add(source.getAnomalyDetectionSourceId());
                anomalyDetectionInterface.addOrUpdateRTALogForwarder(configuredIds);
                // The profile is synced to all processors only when the FAILOVER_LB_RP feature is
                // configured.
                if(FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")) {
                    anomalyDetectionInterface.syncRTAProfileToALLProcessors(source.getAnomalyDetectionSourceId());
                }
            } catch (Exception ex) {
                logger.severe(LogWriter.getStackTrace(ex));
            }
        }
    }

    void startCatchUpProcess() {
        // Loops until the checkpoint is within one minute of now. If startAnalyze fails, the loop
        // ends and the checkpoint stays where it was.
        while (System.currentTimeMillis() - source.getLastUpdateTime() >= 60000) {
            try {
                long startTime = source.getLastUpdateTime();
                // A checkpoint of -1 means the source was never analyzed, so a training pass
                // covers a window that starts TRAIN_FROM days before the current hour and lasts
                // TRAIN_UP_TO days; the 24L and 3600000L keep the day-to-millisecond arithmetic in
                // long.
                if ( startTime == -1) {
                    startTime = DateTimeUtil.floorRoundOfHour(System.currentTimeMillis()) - AnomalyDetectionConfigConstants.TRAIN_FROM * 24L * 3600000L;
                    long endTime = startTime + AnomalyDetectionConfigConstants.TRAIN_UP_TO * 24L * 3600000L;
                    startAnalyze(startTime, endTime, true);
                } else {
                    // After a full pass the checkpoint equals the end time captured here, so the
                    // loop repeats only if this pass took a minute or more.
                    startAnalyze(startTime, System.currentTimeMillis());
                }
            } catch (Exception e) {
                logger.severe(LogWriter.getStackTrace(e));
                break;
            }
        }
    }
}
