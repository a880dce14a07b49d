/*
 * Runs the per-host risk-score job for one scan of one profile. Hosts are processed one at a time,
 * each with its own failure handling, so one bad host does not stop the others. For each host the
 * steps run in a fixed order: read the violation percentages from the per-scan cache or the log
 * store, score the rules, persist the score, push the logs, then drop the cache. One adapter
 * instance is shared by every host and its producer is closed only after the last host.
 */
package com.calvodex.ads.fw.common.risk.riskposture.scoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.risk.riskassessment.RiskAssessmentAdapter;
import com.calvodex.ads.fw.common.risk.riskassessment.RuleDefinition;
import com.calvodex.ads.fw.common.risk.riskassessment.RuleRegistry;
import com.calvodex.ads.fw.common.risk.riskposture.scoring.model.IndicatorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Risk-score rollup for the hosts of a profile. {@link #execute} is handed a Map carrying
 * {@code profileId} and {@code scanTime}.
 *
 * Per host, it reads this scan's rule violation percentages, scores each indicator
 * ({@code indicatorFor}), rolls them up to the source score via
 * {@link RiskScoreCalculator#sourceScore}, persists it on the profile-vs-host mapping row,
 * and indexes per-indicator + source score logs ({@link RiskScoreConstants.LogKeys}).
 */
public class RiskScoreComputation {

    private static final Logger LOGGER = Logger.getLogger(RiskScoreComputation.class.getName());

    private RiskScoreComputation() {
    }

    /**
     * Both inputs must be decimal strings. A missing or non-numeric value makes parseLong throw
     * before any host is touched, and that exception reaches the caller.
     */
    public static void execute(Map<String, String> inputs) {
        long profileId = Long.parseLong(inputs.get(RiskScoreConstants.INPUT_PROFILE_ID));
        long scanTime = Long.parseLong(inputs.get(RiskScoreConstants.INPUT_SCAN_TIME));
        LOGGER.log(Level.INFO, "RiskScoreComputation started - profile: {0}, scanTime: {1}",
                new Object[]{profileId, scanTime});

        RiskAssessmentAdapter raAdapter = RiskAssessmentAdapter.getInstance();
        // A failed host lookup yields an empty list, so the loop runs zero times and the
        // completion log reports 0 hosts.
        List<Long> hostIds = fetchHostsForProfile(profileId);
        for (Long hostId : hostIds) {
            // Any exception from one host is logged here, so the remaining hosts are still scored.
            try {
                computeForHost(IndicatorType.MISCONFIGURATION, raAdapter, profileId, hostId, scanTime);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Risk-score computation failed for host " + hostId + " profile " + profileId, e);
            }
        }
        // Close errors are swallowed so that the completion log is still written.
        try {
            raAdapter.closeProducer();
        } catch (Exception ignored) {
        }
        LOGGER.log(Level.INFO, "RiskScoreComputation completed - profile: {0}, hosts: {1}",
                new Object[]{profileId, hostIds.size()});
    }

    private static void computeForHost(IndicatorType type, RiskAssessmentAdapter raAdapter, long profileId, long hostId, long scanTime) {
        // For example, profile 7, scan time 1000 and host 42 give the name "RA#SCORE#7#1000#42".
        // The same name is used for the read and for the removal in the finally block.
        String cacheName = RiskScoreConstants.CACHE_SCORE_PREFIX + profileId + "#" + scanTime + "#" + hostId;
        try {
            Map<String, String> percentages = readViolationPercentages(raAdapter, cacheName, profileId, hostId, scanTime);
            // With no percentages, nothing is persisted or logged, so the host keeps the
            // RISK_SCORE it had before. The finally block still removes the cache.
            if (percentages.isEmpty()) {
                LOGGER.log(Level.WARNING,
                        "No rule violation percentages available for host {0} profile {1} scanTime {2} — skipping source score",
                        new Object[]{hostId, profileId, scanTime});
                return;
            }

            List<Double> indicatorScores = new ArrayList<>();
            int totalWeight = 0;
            RuleRegistry registry = RuleRegistry.getInstance();
            for (Map.Entry<String, String> entry : percentages.entrySet()) {
                String ruleId = entry.getKey();
                // A non-integer value throws here and aborts the rest of this host. Indicator logs
                // already pushed for earlier rules stay indexed.
                int violationPercentage = Integer.parseInt(entry.getValue());
                RuleDefinition rule = registry.getRule(ruleId);
                // Rules unknown to the registry are ignored, and their weightage is not counted.
                if (rule == null) {
                    continue;
                }
                double indicator = indicatorFor(type, rule, violationPercentage);
                // Zero scores are skipped, so a rule with no violations does not dilute the
                // average. Example: rule A (weight 20, 50%) scores 10 and rule B (weight 30, 0%)
                // is skipped. That gives 10/20*100 = 50; counting B would give 20.
                if (indicator <= 0) {
                    continue;
                }
                indicatorScores.add(indicator);
                totalWeight += rule.getWeightage();
                // Each indicator log is pushed as soon as its rule is scored, before the source
                // score exists.
                indexIndicatorLog(raAdapter, profileId, hostId, ruleId, indicator, scanTime);
            }

            // If every rule was skipped, the list is empty and the score is 0.0. That zero is
            // still persisted and logged.
            double sourceScore = RiskScoreCalculator.sourceScore(indicatorScores, totalWeight);
            // Persist errors are handled inside the call, so the source log below is pushed even
            // when the update fails.
            persistHostScore(profileId, hostId, sourceScore);
            indexSourceLog(raAdapter, profileId, hostId, sourceScore, scanTime);
        } finally {
            // The cache is removed on success, on skip and on exception. A rerun for the same scan
            // therefore goes to the log-store fallback.
            CacheHandler.removeCache(cacheName);
        }
    }

    /**
     * Writes RISK_SCORE only on mapping rows that match both the profile and the host. Failures
     * are logged and not rethrown.
     */
    private static void persistHostScore(long profileId, long hostId, double sourceScore) {
        try {
            UpdateQuery update = new UpdateQueryImpl("RAProfileVsSources");
            Criteria byProfile = new Criteria(Column.getColumn("RAProfileVsSources", "RAProfile_ID"), Long.valueOf(profileId), 0);
            Criteria byHost = new Criteria(Column.getColumn("RAProfileVsSources", "SOURCE_ID"), Long.valueOf(hostId), 0);
            update.setCriteria(byProfile.and(byHost));
            update.setUpdateColumn("RISK_SCORE", sourceScore);
            DBHandler.getPersistenceObject().update(update);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to persist risk score for profile " + profileId + " host " + hostId, e);
        }
    }

    /**
     * Returns a map from rule ID to violation percentage, with the percentage stored as a string.
     * A null or empty cache triggers the fallback query, and a null fallback becomes an empty map,
     * so callers never see null.
     */
    private static Map<String, String> readViolationPercentages(RiskAssessmentAdapter raAdapter, String cacheName, long profileId, long hostId, long scanTime) {
        Map<String, String> cached = CacheHandler.getHash(cacheName);
        if (cached != null && !cached.isEmpty()) {
            return cached;
        }
        // Fallback: read this scan's rule-violation percentages back from ZLogs
        // when the per-scan cache is missing.
        LOGGER.log(Level.WARNING, "Score cache empty for {0} — falling back to ZLogs", cacheName);
        Map<String, String> fallback = raAdapter.queryRuleViolationPercentagesForScan(profileId, hostId, scanTime);
        return fallback == null ? Collections.<String, String>emptyMap() : fallback;
    }

    /**
     * Any type without a case scores 0, which the caller treats as a skipped rule.
     */
    private static double indicatorFor(IndicatorType type, RuleDefinition rule, int violationPercentage) {
        switch (type) {
            case MISCONFIGURATION:
                return MisconfigurationScorer.indicator(rule, violationPercentage);
            default:
                return 0;
        }
    }

    /**
     * The score is rounded to a whole number, so 12.5 is logged as 13. The timestamp is the scan
     * time, so every log from one scan carries the same value.
     */
    private static void indexIndicatorLog(RiskAssessmentAdapter raAdapter, long profileId, long hostId, String ruleId, double indicatorScore, long scanTime) {
        JSONObject log = new JSONObject();
        log.put(RiskScoreConstants.LogKeys.TYPE, RiskScoreConstants.LOG_TYPE_INDICATOR);
        log.put(RiskScoreConstants.LogKeys.PROFILE_ID, profileId);
        log.put(RiskScoreConstants.LogKeys.HOST_ID, hostId);
        log.put(RiskScoreConstants.LogKeys.RULE_ID, ruleId);
        log.put(RiskScoreConstants.LogKeys.SCORE, Math.round(indicatorScore));
        log.put(RiskScoreConstants.LogKeys.TIMESTAMP, scanTime);
        pushLog(raAdapter, log);
    }

    private static void indexSourceLog(RiskAssessmentAdapter raAdapter, long profileId, long hostId, double sourceScore, long scanTime) {
        JSONObject log = new JSONObject();
        log.put(RiskScoreConstants.LogKeys.TYPE, RiskScoreConstants.LOG_TYPE_SOURCE);
        log.put(RiskScoreConstants.LogKeys.PROFILE_ID, profileId);
        log.put(RiskScoreConstants.LogKeys.HOST_ID, hostId);
        // Rounded in the same way as the indicator score, so a source score of 66.67 is logged as
        // 67.
        log.put(RiskScoreConstants.LogKeys.SCORE, Math.round(sourceScore));
        log.put(RiskScoreConstants.LogKeys.TIMESTAMP, scanTime);
        pushLog(raAdapter, log);
    }

    /**
     * Push failures are logged and swallowed, so they never stop scoring or persistence for the
     * host.
     */
    private static void pushLog(RiskAssessmentAdapter raAdapter, JSONObject log) {
        try {
            raAdapter.indexLogs(log);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Risk-score log push failed", e);
        }
    }

    /**
     * Reads the SOURCE_ID of every mapping row for the profile and skips null IDs. Any exception,
     * including a parse failure, is logged and the hosts gathered so far are returned.
     */
    private static List<Long> fetchHostsForProfile(long profileId) {
        List<Long> hostIds = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("RAProfileVsSources"));
            query.addSelectColumn(Column.getColumn("RAProfileVsSources", "RAProfile_ID"));
            query.addSelectColumn(Column.getColumn("RAProfileVsSources", "SOURCE_ID"));
            query.setCriteria(new Criteria(Column.getColumn("RAProfileVsSources", "RAProfile_ID"), Long.valueOf(profileId), 0));
            DataObject resultDO = DBHandler.getPersistenceObject().get(query);
            if (resultDO == null || resultDO.isEmpty()) {
                return hostIds;
            }
            Iterator<Row> rows = resultDO.getRows("RAProfileVsSources");
            while (rows.hasNext()) {
                Row row = rows.next();
                Object hostId = row.get("SOURCE_ID");
                if (hostId != null) {
                    // Going through toString parses the ID whatever numeric type the row returns.
                    hostIds.add(Long.parseLong(hostId.toString()));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to fetch hosts for profile " + profileId, e);
        }
        return hostIds;
    }
}
