/*
 * Runs one scheduled analysis window for a source and then decides what the source does next. A
 * catch-up requested in the meantime is started; otherwise the source is queued for another
 * scheduled run if a further full window has already elapsed.
 */
package com.calvodex.ads.fw.anomalydetection.analytics.processor;

import com.calvodex.ads.fw.anomalydetection.analytics.AnalyticsTask;
import com.calvodex.ads.fw.anomalydetection.config.AnomalyDetectionSource;
import com.calvodex.ads.fw.anomalydetection.constants.AnomalyDetectionConfigConstants;
import com.calvodex.ads.fw.anomalydetection.util.DateTimeUtil;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class ScheduleAnalyzeProcessor extends AnomalyDetectionProcessor {
    public ScheduleAnalyzeProcessor(AnomalyDetectionSource source, AtomicLong eventsCount, Logger logger) {
        super(source, eventsCount, logger);
    }

    @Override
    public void run() {
        logger.info("Scheduled analytics started for anomalyDetectionSourceId: " + source.getAnomalyDetectionSourceId());
        long startTimeOfAnalyze = System.currentTimeMillis();
        // As in catch-up, a checkpoint of -1 triggers a training pass over the TRAIN_FROM and
        // TRAIN_UP_TO window.
        if (source.getLastUpdateTime() == -1) {
            long startTime = DateTimeUtil.floorRoundOfHour(System.currentTimeMillis()) - AnomalyDetectionConfigConstants.TRAIN_FROM * 24L * 3600000L;
            long endTime = startTime + AnomalyDetectionConfigConstants.TRAIN_UP_TO * 24L * 3600000L;
            startAnalyze(startTime, endTime, true);
        } else {
            long startTime = source.getLastUpdateTime();
            // Windows end on an hour boundary: with a checkpoint of 09:40 and ANALYZE_HOURS of 1,
            // the end is floor(10:40) = 10:00. If that end is still in the future, startAnalyze
            // leaves the checkpoint unchanged.
            long endTime = DateTimeUtil.floorRoundOfHour(startTime + AnomalyDetectionConfigConstants.ANALYZE_HOURS * 3600000L);
            startAnalyze(startTime, endTime);
        }
        source.setScheduledADRunning(false);

        // A catch-up requested while this run was active starts only now, after the scheduled flag
        // has been cleared.
        if (AnalyticsTask.PENDING_CATCHUP_SOURCE_IDS.remove(source.getAnomalyDetectionSourceId())) {
            AnalyticsTask.CATCHUP_SOURCE_IDS.add(source.getAnomalyDetectionSourceId());
            AnalyticsTask.executeCatchUpAnalyzeTask();
        } else if (source.isEnabled() && (source.getLastUpdateTime() + AnomalyDetectionConfigConstants.ANALYZE_HOURS * 3600000L) <= System.currentTimeMillis()) {
            // minLastAnalyzeTime is lowered to this checkpoint if it is earlier, so it holds the
            // earliest checkpoint among the queued sources.
            AnalyticsTask.minLastAnalyzeTime.set(Math.min(AnalyticsTask.minLastAnalyzeTime.get(), source.getLastUpdateTime()));
            AnalyticsTask.SCHEDULED_SOURCE_IDS.add(source.getAnomalyDetectionSourceId());
        }

        logger.info("Scheduled analytics completed in " + (System.currentTimeMillis() - startTimeOfAnalyze) + " ms for anomalyDetectionSourceId: " + source.getAnomalyDetectionSourceId());
    }

}
