/*
 * Loads one report's stored definition by id and keeps it as plain fields, optionally tied to a
 * view tab. Each constructor stores its arguments and then calls init, which reads the report row
 * and resolves the report type name. Only when a view tab id was given does init also read that
 * tab's limit and view type. The time range and time zone are never read from storage; callers
 * fill them in afterwards through the setters.
 */
package com.calvodex.ads.fw.common.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.reports.util.ViewsUtil;

import java.util.TimeZone;

import org.json.JSONObject;

import static com.calvodex.ads.fw.common.reports.ReportsConstants.*;

public class BaseReports {

    /**
     * These are primitive longs, so an unset range reads as 0. The Long setters must not receive
     * null, because unboxing it throws NullPointerException.
     */
    private long startTime;
    private long endTime;
    private TimeZone timeZone;

    protected Long reportId;
    protected Long viewTabId;
    protected Long reportTypeId = null;
    protected Long viewTypeId = null;
    protected String reportType = null;
    protected String viewType = null;
    protected String reportName = null;
    protected String displayName = null;
    protected boolean isPredefined = true;
    protected boolean isVisible = true;
    protected boolean isRedirectionAllowed = true;
    protected Long limit = null;
    protected String criteria = null;

    public BaseReports(Long reportId) throws Exception{
        this.reportId = reportId;
        init();
    }

    /**
     * The view type given here is kept as is: no view tab id is set, so init skips the tab lookup.
     */
    public BaseReports(Long reportId,String viewType) throws Exception {
        this.reportId = reportId;
        this.viewType = viewType;
        init();
    }

    public BaseReports(Long reportId,Long viewTabId) throws Exception{
        this.reportId = reportId;
        this.viewTabId = viewTabId;
        init();
    }

    private void init() throws Exception{
        // Fetches the rows whose report id equals this report's id, and treats the first of them
        // as the report.
        DataObject dobj = DBHandler.getPersistenceObject().get(REPORTS, new Criteria(Column.getColumn(REPORTS, REPORT_ID), reportId, QueryConstants.EQUAL));
        Row row = dobj.getFirstRow(REPORTS);
        reportName = (String) row.get(REPORT_NAME);
        displayName = (String) row.get(DISPLAY_NAME);
        // A report without a display name shows its internal name instead.
        if(displayName == null)
            displayName = reportName;
        criteria=(String)row.get(CRITERIA);
        // These three columns are unboxed into primitive booleans, so a null value in any of them
        // throws NullPointerException during construction.
        isVisible = (Boolean) row.get(IS_VISIBLE);
        isPredefined = (Boolean) row.get(IS_PREDEFINED);
        isRedirectionAllowed=(Boolean)row.get(IS_REDIRECTION_ALLOWED);
        reportTypeId = (Long) row.get(REPORT_TYPE_ID);
        reportType = (String) ReportsUtil.getReportTypeDetails(reportId,REPORT_TYPE);
        // Only the view tab constructor reaches this branch. Here limit stays null when the tab
        // data has no LIMIT entry.
        if(viewTabId != null){
            JSONObject viewData = ViewsUtil.getViewTabs(reportId,viewTabId).getJSONObject(0);
            limit=viewData.has(LIMIT)?viewData.getLong(LIMIT):null;
            Row viewTypeDetails = (Row) ViewsUtil.getViewTypeDetails(viewTabId,null);
            viewTypeId = (Long) viewTypeDetails.get(VIEW_TYPE_ID);
            viewType = (String) viewTypeDetails.get(VIEW_TYPE);
        }
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    /**
     * Plain difference of the two bounds, in whatever unit they were set in. For example, start
     * 1000 and end 4600 give 3600. The result is negative if the end comes before the start.
     */
    public Long getTimeInterval(){
        return endTime - startTime;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getReportName() {
        return reportName;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public Long getViewTypeId() {
        return viewTypeId;
    }

    public String getReportType() {
        return reportType;
    }

    public String getViewType() {
        return viewType;
    }

    public String getCriteria() {
        return criteria;
    }

    public boolean isPredefined() {
        return isPredefined;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public Long getReportId() {
        return reportId;
    }

    public Long getViewTabId() { return viewTabId; }

    public boolean isRedirectionAllowed() {
        return isRedirectionAllowed;
    }

    public Long getLimit() {
        return limit;
    }
}
