package com.calvodex.ads.fw.common.risk.riskposture.scoring;

public class RiskScoreConstants {

    /** Cache hash prefix for the per (profile, scan, host) rule-violation scan data. */
    public static final String CACHE_SCORE_PREFIX = "RA#SCORE#";
    /** Input key for the risk-score job class. */
    public static final String RISK_SCORE_JOB_CLASS_KEY = "RISK_SCORE_JOB_CLASS";

    /** Scan-scoped input keys handed to {@code RiskScoreComputation}. */
    public static final String INPUT_PROFILE_ID = "profileId";
    public static final String INPUT_SCAN_TIME = "scanTime";

    public static final String LOG_TYPE_INDICATOR = "riskscore_indicator";
    public static final String LOG_TYPE_SOURCE = "riskscore_source";

    /** Ceiling for every computed score — the formula is min(score, 100). */
    public static final double SCORE_CAP = 100.0;

    private RiskScoreConstants() {
    }

    /** Indexed log-record key names. */
    public static final class LogKeys {
        public static final String TYPE = "type";
        public static final String PROFILE_ID = "profile_id";
        public static final String HOST_ID = "host_id";
        /** The rule an indicator score was computed for. */
        public static final String RULE_ID = "rule_id";
        /**
         * Scores are stored under the key "passed", and readers of indexed logs must use this
         * name.
         */
        public static final String SCORE = "passed";
        /**
         * The timestamp key carries the scan time, not the moment the log was written.
         */
        public static final String TIMESTAMP = "_zl_timestamp";

        private LogKeys() {
        }
    }
}
