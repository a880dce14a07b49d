/*
 * Provides the shared machinery that rule evaluators use to report on one scan. A caller runs init
 * first to set the profile, the scan start time and the adapter, then calls the subclass's
 * evaluate. evaluate is expected to call applyRuleContext for each rule, logResource for each
 * resource it checks, and buildResult with totals, often taken from an EvaluationCounter. Every
 * record goes out through riskAssessmentAdapter.indexLogs. When the adapter asks for risk scores,
 * each rule's violation percentage is also written to a cache hash keyed by profile, scan start
 * time and host.
 */
package com.calvodex.ads.fw.common.risk.riskassessment;

import com.calvodex.ads.fw.common.cache.CacheHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseRARuleEvaluator {

    protected Long profileId;
    protected String ruleId;
    protected Long policyId;
    protected Long hostId;
    protected String ruleType;
    protected long startedTime;
    protected long scanStartTime;
    protected boolean hostBased;
    protected String lastReason;
    private static final Logger LOGGER = Logger.getLogger(BaseRARuleEvaluator.class.getName());

    protected RiskAssessmentAdapter riskAssessmentAdapter;


    /**
     * Must run before buildResult or a non-host-based logResource, because both dereference
     * riskAssessmentAdapter and read profileId and scanStartTime.
     */
    public final void init(Long profileId, String sid, long scanStartTime, RiskAssessmentAdapter riskAssessmentAdapter) throws Exception {
        this.profileId = profileId;
        this.scanStartTime = scanStartTime;
        this.riskAssessmentAdapter = riskAssessmentAdapter;
    }
    public Long getHostId() {
        return hostId;
    }
    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }
    public abstract void evaluate(JSONArray platformArray) throws Exception;

    /**
     * getString and getLong throw JSONException when the key is missing. An id that RuleRegistry
     * does not know gives an empty rule type and a non-host-based rule. Clearing lastReason keeps
     * the previous rule's reason out of this rule's result. Setting startedTime to scanStartTime
     * stamps every record of the scan with the same time.
     */
    protected void applyRuleContext(JSONObject rule) {
        this.ruleId = rule.getString("ruleId");
        this.policyId = rule.getLong("policyId");
        RuleDefinition def = RuleRegistry.getInstance().getRule(ruleId);
        this.ruleType = def != null ? def.getCategoryKey() : "";
        this.hostBased = def != null && def.isHostBased();
        this.lastReason = null;
        this.startedTime = this.scanStartTime;
    }

    protected String getResourceType() {
        return "-";
    }

    /**
     * For host-based rules the four counts are written as 0, whatever values are passed in. A
     * reason appears only if a host-based logResource stored one, since that is the only place
     * lastReason is set. A failed indexLogs call is logged, and the result is still returned.
     */
    protected JSONObject buildResult(int total, int passed, int failed, int unable, String status) {
        JSONObject result = new JSONObject();

        if (hostBased) {
            result.put("total_scanned", 0);
            result.put("passed", 0);
            result.put("failed", 0);
            result.put("unable_to_verify", 0);
        } else {
            result.put("total_scanned", total);
            result.put("passed", passed);
            result.put("failed", failed);
            result.put("unable_to_verify", unable);
        }

        result.put("type", "ruleResult");
        result.put("rule_type", ruleType != null ? ruleType : "");
        result.put("status", status);
        result.put("_zl_timestamp", startedTime);
        result.put("profile_id", profileId);
        result.put("policy_id", policyId);
        result.put("rule_id", ruleId);
        result.put("host_id", hostId);

        if (lastReason != null) {
            result.put("reason", lastReason);
        }

        // The adapter's default isRiskScoreNeeded is false, so percentages are computed and cached
        // only by adapters that override it. A percentage of 0 is left out of the record.
        if(riskAssessmentAdapter.isRiskScoreNeeded()) {
            int percent = computeViolationPercentage(status, passed, failed);

            if (percent > 0) {
                result.put("violation_percentage", percent);
            }

            cacheRuleResultForScoring(percent);
        }

        try{
            riskAssessmentAdapter.indexLogs(result);
        } catch (Exception e) {
          LOGGER.log(Level.SEVERE, "log push not successful", e);
        }

        return result;
    }
    /**
     * Unable-to-verify counts are not part of the denominator. For example, passed 3 and failed 1
     * gives 25, and passed 1 and failed 2 gives 66.67, which rounds to 67. A host-based rule gives
     * 100 on FAILED and 0 otherwise. For non-host rules the status matters only when it is
     * UNABLE_TO_VERIFY.
     */
    private int computeViolationPercentage(String status, int passed, int failed) {
        if ("UNABLE_TO_VERIFY".equals(status)) {
            return 0;
        }
        if (hostBased) {
            return "FAILED".equals(status) ? 100 : 0;
        }
        int total = passed + failed;
        if (total == 0 || failed == 0) {
            return 0;
        }
        return (int) Math.round(((double) failed / total) * 100);
    }

    /**
     * Writes the field ruleId with the percentage as a string, for example key RA#SCORE#7#1000#42
     * for profile 7, scan start 1000 and host 42. Zero percentages and records with missing ids
     * are skipped. A cache failure is only logged as a warning.
     */
    private void cacheRuleResultForScoring(int violationPercentage) {
        if (violationPercentage <= 0) {
            return;
        }

        if (profileId == null || hostId == null || ruleId == null) {
            return;
        }

        try {
            String cacheKey = "RA#SCORE#" + profileId + "#" + scanStartTime + "#" + hostId;
            CacheHandler.putHash(cacheKey, ruleId, String.valueOf(violationPercentage));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to cache rule result for scoring", e);
        }
    }

    protected void logResource(String name, String status, String reason, Long policyId, String region) {
        logResource(name, status, reason, policyId, region, null);
    }

    /**
     * A host-based rule indexes nothing here and only keeps the latest non-empty reason for
     * buildResult. Otherwise one individualResource record is indexed, with a null reason written
     * as "". The policyId parameter is used here, not the field.
     */
    protected void logResource(String name, String status, String reason, Long policyId, String region, String subscriptionId) {
        if (hostBased) {
            if (reason != null && !reason.isEmpty()) {
                lastReason = reason;
            }
            return;
        }

        JSONObject resource = new JSONObject();
        resource.put("resource_name", name);
        resource.put("resource_type", getResourceType());
        resource.put("rule_id", ruleId);
        resource.put("rule_type", ruleType != null ? ruleType : "");
        resource.put("status", status);
        resource.put("reason", reason == null ? "" : reason);
        resource.put("policy_id", policyId);
        resource.put("type", "individualResource");
        resource.put("region",region);
        resource.put("_zl_timestamp", startedTime);
        resource.put("profile_id", profileId);
        resource.put("host_id", hostId);
        try {
            riskAssessmentAdapter.indexLogs(resource);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "log push not successful", e);
        }
    }

    /**
     * Tallies results for buildResult. total is incremented separately, so it does not have to
     * equal the sum of the other three counts.
     */
    public static class EvaluationCounter {
        private int total = 0;
        private int passed = 0;
        private int failed = 0;
        private int unableToVerify = 0;

        public void incrementTotal() {
            this.total++;
        }

        public void incrementPassed() {
            this.passed++;
        }

        public void incrementFailed() {
            this.failed++;
        }

        public void incrementUnableToVerify() {
            this.unableToVerify++;
        }

        public int getTotal() {
            return total;
        }

        public int getPassed() {
            return passed;
        }

        public int getFailed() {
            return failed;
        }

        public int getUnableToVerify() {
            return unableToVerify;
        }

        /**
         * A failure outranks unable-to-verify, and unable-to-verify outranks success. A counter
         * with nothing recorded reports SUCCESS.
         */
        public String getStatus() {
            if (failed > 0) {
                return "FAILED";
            } else if (unableToVerify > 0) {
                return "UNABLE_TO_VERIFY";
            } else {
                return "SUCCESS";
            }
        }
    }
}
