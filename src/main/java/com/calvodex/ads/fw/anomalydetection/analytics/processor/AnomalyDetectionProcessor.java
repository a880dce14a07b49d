/*
 * Fetches a source's events for a time window in pages and runs each page through all of the
 * source's base models, advancing the source's checkpoint as it goes. Subclasses either pick a
 * window and call startAnalyze, or supply a page directly and call startAnomalyDetectionProcess. A
 * page reaches the models only through the eventList field. Each processed page adds its size to
 * the shared eventsCount counter and records the source id in
 * AnomalyDetectionSourceManager.syncSourceIds.
 */
package com.calvodex.ads.fw.anomalydetection.analytics.processor;

import com.calvodex.ads.fw.anomalydetection.AnomalyDetectionInterface;
import com.calvodex.ads.fw.anomalydetection.analytics.model.Model;
import com.calvodex.ads.fw.anomalydetection.config.AnomalyDetectionSource;
import com.calvodex.ads.fw.anomalydetection.config.AnomalyDetectionSourceManager;
import com.calvodex.ads.fw.anomalydetection.constants.AnomalyDetectionConfigConstants;
import com.calvodex.ads.fw.anomalydetection.util.DateTimeUtil;
import com.calvodex.ads.fw.anomalydetection.util.LogWriter;
import com.calvodex.ads.fw.util.ADSObjectBuilder;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AnomalyDetectionProcessor implements Runnable {
    JSONArray eventList;
    AnomalyDetectionSource source;
    Logger logger;
    AtomicLong eventsCount;

    public AnomalyDetectionProcessor(AnomalyDetectionSource source, AtomicLong eventsCount, Logger logger) {
        this.source = source;
        this.eventsCount = eventsCount;
        this.logger = logger;
    }

    void startAnalyze(long startTime, long endTime) {
        startAnalyze(startTime, endTime, false);
    }

    void startAnalyze(long startTime, long endTime, boolean isTrain) {
        // A window that ends after the current time is skipped entirely, so the checkpoint stays
        // unchanged.
        if (endTime > System.currentTimeMillis()) {
            logger.info("Analyze end time is in future...");
            return;
        }
        logger.info("Fetching data for anomalyDetectionSourceId: " + source.getAnomalyDetectionSourceId() + ", startTime: " + DateTimeUtil.millisToTime(startTime) + ", endTime: " + DateTimeUtil.millisToTime(endTime) + ", isTrain: " + isTrain);
        int fetchFrom = 0;
        JSONObject response;
        JSONObject request = new JSONObject();
        String scrollId = "";
        // The first request asks for SIZE 0 only to learn the COUNT of matching events, and the
        // scroll id starts empty.
        request.put("START_TIME", startTime).put("END_TIME", endTime).put("SCROLL_ID", scrollId).put("FROM_VALUE", fetchFrom).put("SIZE", 0).put("CRITERIA", source.getCriteria());
        AnomalyDetectionInterface anomalyDetectionInterface = null;
        try {
            anomalyDetectionInterface = ADSObjectBuilder.getInstance().getAnomalyDetectionImpl();
        } catch (Exception ex) {
            logger.severe(LogWriter.getStackTrace(ex));
        }
        response = anomalyDetectionInterface.fetchEvents(request, source);
        int totalEventsCount = Integer.parseInt(response.getString("COUNT"));
        logger.info("Total events count : " + totalEventsCount);
        // Pages are sized min(remaining, MAX_FETCH_SIZE), and each response's SCROLL_ID goes into
        // the next request; if MAX_FETCH_SIZE were 1000, a COUNT of 2500 would give pages of 1000,
        // 1000 and 500 with FROM_VALUE 0, 1000 and 2000.
        while (totalEventsCount > 0) {
            int fetchCount = Math.min(totalEventsCount, AnomalyDetectionConfigConstants.MAX_FETCH_SIZE);
            request.put("SCROLL_ID", scrollId).put("FROM_VALUE", fetchFrom).put("SIZE", fetchCount);
            response = anomalyDetectionInterface.fetchEvents(request, source);
            eventList = response.getJSONArray("EVENTS");
            scrollId = response.optString("SCROLL_ID", "");
            totalEventsCount -= fetchCount;
            fetchFrom += fetchCount;
            // An empty page is not analyzed, but the counters have already moved on, so the loop
            // still ends.
            if (eventList.isEmpty()) {
                continue;
            }
            startAnomalyDetectionProcess(isTrain);
        }
        // Reached only when no fetch threw; otherwise the checkpoint stays at the last processed
        // page's final event time.
        source.setLastUpdateTime(endTime);
    }

    void startAnomalyDetectionProcess() {
        startAnomalyDetectionProcess(false);
    }

    void startAnomalyDetectionProcess(boolean isTrain) {
        // A failing model is logged and skipped, so the remaining models still see the page.
        for (Model anomalyModel : source.getBaseModelMap().values()) {
            try {
                anomalyModel.performAnalytics(source, eventList, logger, isTrain);
            } catch (Exception e) {
                logger.severe("Exception occurred in the class " + anomalyModel.getClass().getSimpleName() + "\n" + LogWriter.getStackTrace(e));
            }
        }
        // Takes the TIME of the page's last element as the new checkpoint, so the page must be
        // non-empty.
        long lastEventTime = Long.parseLong(eventList.getJSONObject(eventList.length() - 1).get("TIME").toString());
        source.setLastUpdateTime(lastEventTime);
        eventsCount.getAndAdd(eventList.length());
        AnomalyDetectionSourceManager.syncSourceIds.add(source.getAnomalyDetectionSourceId());
    }
}
