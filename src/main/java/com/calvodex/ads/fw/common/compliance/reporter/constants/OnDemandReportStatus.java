/*
 * Status of an on-demand report, each paired with a message key string that getMessageString
 * returns.
 */
package com.calvodex.ads.fw.common.compliance.reporter.constants;

public enum OnDemandReportStatus {

    NOT_STARTED("ads.compliance.on_demand_report.not_started"),
    STARTED("ads.compliance.on_demand_report.started"),
    FAILED("ads.compliance.on_demand_report.failed"),
    COMPLETED("ads.compliance.on_demand_report.completed"),
    RUNNING("ads.compliance.on_demand_report.running"),
    ;


    OnDemandReportStatus(String message) {
        this.message = message;
    }

    String message;

    public String getMessageString() {
        return this.message;
    }

    /**
     * Maps a status name to its constant by exact, case-sensitive match; any other text gives
     * NOT_STARTED, so "completed" yields NOT_STARTED, and a null argument throws
     * NullPointerException from the switch.
     */
    public static OnDemandReportStatus getOnDemandReportStatus(String status) {
        switch (status) {
            case "NOT_STARTED":
                return NOT_STARTED;
            case "COMPLETED":
                return COMPLETED;
            case "RUNNING":
                return RUNNING;
            case "STARTED":
                return STARTED;
            case "FAILED":
                return FAILED;
            default:
                return OnDemandReportStatus.NOT_STARTED;
        }
    }
}
