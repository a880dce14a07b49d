/*
 * Loads one report's definition from the FwReports table into fields when constructed, then holds
 * it together with a query time window and time zone that callers set later. Every constructor
 * stores its arguments first and then calls init, so a view tab id or view type passed in is
 * already available while loading. When a view tab id is given, the limit, percentage flag and
 * view type come from that tab instead of the field defaults. Subclasses read and overwrite the
 * protected fields after this loading is done.
 */
package com.calvodex.ads.fw.common.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.reports.util.ComparisonRange;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.reports.util.ViewsUtil;

import java.util.TimeZone;

import org.json.JSONObject;

public class BaseReports {

	/**
	 * Plain long fields default to 0 until set, so getTimeInterval returns the end time itself
	 * when only the end has been set.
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
	protected Integer criteriaLevel = null;
	protected boolean isRedirectionAllowed = true;
	protected Long limit = null;
	protected String criteria = null;
	private boolean isComparisionEnabled;
	private ComparisonRange comparisonRange;
	protected boolean showPercentage = true;

	public BaseReports(Long reportId) throws Exception {
		this.reportId = reportId;
		init();
	}

	public BaseReports(Long reportId, String viewType) throws Exception {
		this.reportId = reportId;
		this.viewType = viewType;
		init();
	}

	public BaseReports(Long reportId, Long viewTabId) throws Exception {
		this.reportId = reportId;
		this.viewTabId = viewTabId;
		init();
	}

	/**
	 * Reads the first FwReports row for reportId. IS_VISIBLE, IS_PREDEFINED and
	 * IS_REDIRECTION_ALLOWED must be non-null, since unboxing a null Boolean into these boolean
	 * fields throws NullPointerException.
	 */
	private void init() throws Exception {

		DataObject dobj = DBHandler.getPersistenceObject().get("FwReports", new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0));
		Row row = dobj.getFirstRow("FwReports");
		reportName = (String) row.get("REPORT_NAME");
		displayName = (String) row.get("DISPLAY_NAME");
		if (displayName == null) {
			displayName = reportName;
		}
		criteria = (String) row.get("CRITERIA");
		criteriaLevel = (Integer) row.get("CRITERIA_LEVEL");
		isVisible = (Boolean) row.get("IS_VISIBLE");
		isPredefined=  (Boolean) row.get("IS_PREDEFINED");
		isRedirectionAllowed = (Boolean) row.get("IS_REDIRECTION_ALLOWED");
		// Comparison is off when the row has no IS_COMPARISON_ENABLED column, and comparisonRange
		// stays null unless comparison is on; an absent COMPARISON_RANGE column falls back to the
		// AUTO code.
		isComparisionEnabled = row.getColumns().contains("IS_COMPARISON_ENABLED")
				? (Boolean) row.get("IS_COMPARISON_ENABLED")
				: false;
		if (isComparisionEnabled) {
			int comparisonRangeCode = row.getColumns().contains("COMPARISON_RANGE")
					? (Integer) row.get("COMPARISON_RANGE")
					: ComparisonRange.AUTO.getValue();
			comparisonRange = ComparisonRange.getComparisonRange(comparisonRangeCode);
		}
		reportTypeId = (Long) row.get("REPORT_TYPE_ID");
		// reportType is looked up through ReportsUtil rather than read from this row.
		reportType = (String) ReportsUtil.getReportTypeDetails(reportId, "REPORT_TYPE");
		// Only the constructor taking a view tab id sets it before this runs; otherwise these view
		// settings keep their defaults, and limit stays null when the tab has no LIMIT key.
		if (viewTabId != null) {
			JSONObject viewData = ViewsUtil.getViewTabs(reportId, viewTabId).getJSONObject(0);
			limit = viewData.has("LIMIT") ? viewData.getLong("LIMIT") : null;
			showPercentage = viewData.getBoolean("SHOW_PERCENTAGE");
			// Called with null as the second argument and cast to a whole Row, whereas Reports
			// passes VIEW_TYPE and casts the result to a String.
			Row viewTypeDetails = (Row) ViewsUtil.getViewTypeDetails(viewTabId, null);
			viewTypeId = (Long) viewTypeDetails.get("VIEW_TYPE_ID");
			viewType = (String) viewTypeDetails.get("VIEW_TYPE");
		}

	}
	public Long getStartTime() {
		return startTime;
	}

	/**
	 * Unboxes its argument, so passing null throws NullPointerException; the same holds for
	 * setEndTime.
	 */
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
	 * Example: start 1000 and end 4000 give 3000; the result is negative if the end precedes the
	 * start.
	 */
	public Long getTimeInterval() {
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

	public Long getViewTabId() {
		return viewTabId;
	}

	public void setRedirectionAllowed(boolean redirectionAllowed) {
		this.isRedirectionAllowed = redirectionAllowed;
	}

	public boolean isRedirectionAllowed() {
		return isRedirectionAllowed;
	}

	public Long getLimit() {
		return limit;
	}

	public boolean isComparisionEnabled() {
		return isComparisionEnabled;
	}

	public void setComparisionEnabled(boolean comparisionEnabled) {
		this.isComparisionEnabled = comparisionEnabled;
	}

	public ComparisonRange getComparisonRange() {
		return comparisonRange;
	}

	public void setComparisonRange(ComparisonRange comparisonRange) {
		this.comparisonRange = comparisonRange;
	}
	public boolean showPercentage(){
		return showPercentage;
	}
	public void setShowPercentage(boolean showPercentage){
		this.showPercentage = showPercentage;
	}
}
