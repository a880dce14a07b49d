package com.calvodex.ads.fw.common.compliance.analyzer.constants;

/**
 * Keys and codes of the compliance analyzer: the request keys of its schedules, the result code
 * its rule analyzers store for a passed check, and the status of an analysed act (STATUS_ID) with
 * the resource key it is shown with.
 */
public class ComplianceAnalyzerConstants {

    public static final class RequestConstants {
        public static final String LAST_EXECUTED_TIME = "LAST_EXECUTED_TIME";

        private RequestConstants() {
        }
    }

    public static final class ResponseConstants {
        /** RESULT_STATUS / STATUS of a rule result that passed. */
        public static final Long SUCCESS = 1L;

        private ResponseConstants() {
        }
    }

    /**
     * STATUS_ID of an act or rule. Report acts are always SUCCESS (1) and document acts
     * MANUAL_VERIFICATION (2); results merged from several domains stay SUCCESS only when every
     * domain passed, else FAILED (3). An act with no status (7) could not be verified.
     */
    public enum ResponseStatusCode {
        SUCCESS(1, "ads.common.status.success"),
        MANUAL_VERIFICATION(2, "ads.compliance.analyzer.status.manual_verification"),
        FAILED(3, "ads.common.status.failure"),
        ATTENTION(4, "ads.compliance.analyzer.status.attention"),
        UNABLE_TO_VERIFY(7, "ads.compliance.analyzer.status.unable_to_verify");

        private final int status;
        private final String displayText;

        ResponseStatusCode(int status, String displayText) {
            this.status = status;
            this.displayText = displayText;
        }

        public int getStatus() {
            return status;
        }

        /** The resource key the status is shown with. */
        public String getDisplayText() {
            return displayText;
        }

        /** The status of the STATUS_ID; an unknown id counts as UNABLE_TO_VERIFY. */
        public static ResponseStatusCode getCode(int status) {
            for (ResponseStatusCode code : values()) {
                if (code.status == status) {
                    return code;
                }
            }
            return UNABLE_TO_VERIFY;
        }
    }
}
