/*
 * Holds one scheduled monitoring report profile for one account. setDetails fills it from the
 * report-profile row and its joined monitor-profile row.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.persistence.Row;

class MonitorReportProfile extends ScheduleReport {

    private Long monitorProfileId = null;
    private Integer reportProfileType = null;

    MonitorReportProfile(Long id, Long accountId) {
        super(id, accountId);
    }

    public void setDetails(Row monitorReportProfileRow, Row monitorProfileRow) {
        this.displayName = (String) monitorReportProfileRow.get("REPORT_PROFILE_NAME");
        // A null description becomes "-".
        this.description = monitorReportProfileRow.get("DESCRIPTION") == null ? "-" : (String) monitorReportProfileRow.get("DESCRIPTION");
        this.name = (String) monitorReportProfileRow.get("REPORT_PROFILE_NAME");
        this.monitorProfileId = (Long) monitorReportProfileRow.get("MONITOR_PROFILE_ID");
        // MONITOR_REPORT_TYPE is stored as a Long and narrowed to int, so it must be non-null.
        this.reportProfileType = ((Long) monitorReportProfileRow.get("MONITOR_REPORT_TYPE")).intValue();
        this.isDeprecated = (Integer) monitorProfileRow.get("DEPRECATION_STATUS") != 0;
    }

    public Long getMonitorProfileId() {
        return monitorProfileId;
    }

    /**
     * This unboxes the field, so it throws if called before setDetails.
     */
    public int getReportProfileType() {
        return reportProfileType;
    }
}
