/*
 * Holds one report's id, internal name, optional display-name resource key and its group's name
 * and key, used as the sort and search-filter entry when custom reports are paged by name.
 */
package com.calvodex.ads.fw.common.reports.table.data;

public class ReportsData {
    Long reportId;
    String reportName;
    String reportDisplayName;
    String groupName;
    /**
     * The fields are package-private with no setters, and the two group fields have no getters, so
     * they are only set through the constructor.
     */
    String groupDisplayName;
    
    public ReportsData(Long reportId, String reportName, String reportDisplayName, String groupName, String groupDisplayName) {
        this.reportId = reportId;
        this.reportName = reportName;
        this.reportDisplayName = reportDisplayName;
        this.groupName = groupName;
        this.groupDisplayName = groupDisplayName;
    }
    
    public Long getReportId() {
        return reportId;
    }

    public String getReportName() {
        return reportName;
    }
    
    public String getReportDisplayName() {
        return reportDisplayName;
    }
}
