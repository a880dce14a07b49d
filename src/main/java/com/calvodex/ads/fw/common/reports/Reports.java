/*
 * Extends the base report with the field layout a report needs: row, column and data fields,
 * multi-report references or an ADS table structure, plus paging indexes and an aggregation flag.
 * Each constructor lets the base class load the report row, then parses its criteria text as JSON
 * and picks a loader by view type if one is known, otherwise by report type. Matrix and summary
 * loaders switch aggregation on and fill the field lists from the view tab; the protected loaders
 * can be overridden for product-specific layouts.
 */
package com.calvodex.ads.fw.common.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.reports.util.ViewsUtil;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.common.util.SingleKeyMultiValHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides details about the report and it's fields
 */
public class Reports extends BaseReports {
	protected JSONObject jsonCriteria;
	private int startIndex = 0;
	private int endIndex = 0;
	private boolean isAggregation = false;
	private int aggregationLimit;
	private boolean isWindows = false;
	private Long userId; // Helpful to pass user details to reports

	private SingleKeyMultiValHolder<? extends ReportsFieldInfo, String> columnFields = null;
	protected List<? extends ReportsFieldInfo> rowFields = null;
	protected ArrayList<? extends ReportsFieldInfo> dataFields = null;

	protected List<Long> multiReportIds = null;
	protected List<String> multiReportDisplayNames = null;
	protected JSONObject adsUITableStructure = null;
	protected JSONObject adsUITableDetails = null;

	public Reports(Long reportId) throws Exception {
		super(reportId);
		init();
	}

	public Reports(Long reportId, Long viewTabId) throws Exception {
		super(reportId, viewTabId);
		init();
	}

	public Reports(Long reportId, String viewType) throws Exception {
		super(reportId, viewType);
		init();
	}

	/**
	 * Runs after BaseReports has loaded the row and after this class's field initializers, so
	 * values set here are not reset to their declared defaults. Null, empty or malformed criteria
	 * text leaves jsonCriteria as an empty object, since org.json rejects text that is not a JSON
	 * object.
	 */
	private void init() throws Exception {
		try {
			jsonCriteria = new JSONObject(criteria != null ? criteria : "");
		} catch (JSONException e) {
			jsonCriteria = new JSONObject();
		}
		if (viewType != null) {
			switch (viewType) {
			case "MATRIX":
				matrixView();
				break;
			case "SUMMARY":
				summaryView();
				break;
			case "TOPLEAST":
				topLeastView();
				break;
			default:
				customView();
				break;
			}
		} else {
			// reportType must be non-null here, since a switch on a null String throws
			// NullPointerException; unknown types go to customReport.
			switch (reportType) {
			case "normal":
				normalReport();
				break;

			case "summary":
				summaryReport();
				break;

			case "multi":
				multiReport();
				break;

			case "adstable":
				adsTableReport();
				break;

			case "matrix":
				matrixReport();
				break;

			default:
				customReport();
				break;
			}
		}
	}

	public JSONObject getJsonCriteria() {
		return this.jsonCriteria;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public boolean isAggregation() {
		return isAggregation;
	}

	public void setAggregation(boolean isAggregation) {
		this.isAggregation = isAggregation;
	}

	public int getAggregationLimit() {
		return aggregationLimit;
	}

	public void setAggregationLimit(int aggregationLimit) {
		this.aggregationLimit = aggregationLimit;
	}

	public boolean isWindows() {
		return isWindows;
	}

	public void setWindows(boolean isWindows) {
		this.isWindows = isWindows;
	}

	public SingleKeyMultiValHolder<? extends ReportsFieldInfo, String> getColumnFields() {
		return columnFields;
	}

	public void setColumnFields(SingleKeyMultiValHolder<? extends ReportsFieldInfo, String> columnFields) {
		this.columnFields = columnFields;
	}

	public List<? extends ReportsFieldInfo> getRowFields() {
		return rowFields;
	}

	public void setRowFields(List<? extends ReportsFieldInfo> rowFields) {
		this.rowFields = rowFields;
	}

	public List<? extends ReportsFieldInfo> getDataFields() {
		return dataFields;
	}

	/**
	 * rowFields must be set first; keys keep list order, so fields keyed "user" then "time" give
	 * ["user", "time"].
	 */
	public String[] getRowFieldsAsString() {

		String[] arr = new String[rowFields.size()];
		for (int i = 0; i < rowFields.size(); i++) {
			ReportsFieldInfo fieldInfo = rowFields.get(i);
			arr[i] = fieldInfo.getFieldKey();
		}

		return arr;

	}

	/**
	 * Same mapping over dataFields, which in this class only the summary loaders and setDataFields
	 * assign.
	 */
	public String[] getDataFieldsAsString() {

		String[] arr = new String[dataFields.size()];
		for (int i = 0; i < dataFields.size(); i++) {
			ReportsFieldInfo fieldInfo = dataFields.get(i);
			arr[i] = fieldInfo.getFieldKey();
		}
		return arr;

	}
	public List<Long> getMultiReportIds() {
		return multiReportIds;
	}

	public List<String> getMultiReportDisplayNames() {
		return multiReportDisplayNames;
	}

	public void setDataFields(ArrayList<? extends ReportsFieldInfo> dataFields) {
		this.dataFields = dataFields;
	}

	public ArrayList<? extends ReportsFieldInfo> getdataFields() {
		return dataFields;
	}

	protected void normalReport() throws Exception {

		rowFields = FieldsUtil.getTableFields(reportId);
	}

	/**
	 * Uses the first view tab of the report and copies its id, limit and view type into the base
	 * fields, so later code sees them as if a view tab id had been passed; limit is null when the
	 * tab has no LIMIT key.
	 */
	protected void matrixReport() throws Exception {

		isAggregation = true;
		JSONObject viewTab = ViewsUtil.getViewTabs(reportId).getJSONObject(0);
		viewTabId = viewTab.getLong("ID");
		limit = viewTab.has("LIMIT") ? viewTab.getLong("LIMIT") : null;
		viewType = (String) ViewsUtil.getViewTypeDetails(viewTabId, "VIEW_TYPE");
		rowFields = FieldsUtil.getRowFields(viewTabId);
		columnFields = FieldsUtil.getColumnFields(viewTabId);
	}

	protected void summaryReport() throws Exception {

		isAggregation = true;
		JSONObject viewTab = ViewsUtil.getViewTabs(reportId).getJSONObject(0);
		viewTabId = viewTab.getLong("ID");
		limit = viewTab.has("LIMIT") ? viewTab.getLong("LIMIT") : null;
		// Unlike matrixReport, this also takes the percentage flag from the tab.
		showPercentage = viewTab.getBoolean("SHOW_PERCENTAGE");
		viewType = (String) ViewsUtil.getViewTypeDetails(viewTabId, "VIEW_TYPE");
		rowFields = FieldsUtil.getRowFields(viewTabId);
		dataFields = FieldsUtil.getDataFields(viewTabId);
	}

	/**
	 * Rows are sorted on PRIORITY before iterating, and both lists are filled in one pass, so the
	 * id and display name at the same index come from the same mapping row.
	 */
	protected void multiReport() throws Exception {

		DataObject dobj = DBHandler.getPersistenceObject().get("FwMultiReportMapping", new Criteria(Column.getColumn("FwMultiReportMapping", "REPORT_ID"), reportId, 0));
		dobj.sortRows("FwMultiReportMapping", new SortColumn[] { new SortColumn("FwMultiReportMapping", "PRIORITY", true) });
		Iterator<?> it = dobj.getRows("FwMultiReportMapping");
		multiReportIds = new ArrayList<Long>();
		multiReportDisplayNames = new ArrayList<String>();
		while (it.hasNext()) {
			Row row = (Row) it.next();
			multiReportIds.add((Long) row.get("REFERENCE_REPORT_ID"));
			multiReportDisplayNames.add((String) row.get("DISPLAY_NAME"));
		}

	}

	/**
	 * When no table details are found, adsUITableStructure stays null; otherwise the structure is
	 * looked up by the table NAME.
	 */
	protected void adsTableReport() throws Exception {
		adsUITableDetails = ReportsUtil.getADSUITableDetails(reportId);
		if (adsUITableDetails != null) {
			String adsTableName = adsUITableDetails.getString("NAME");
			TableUniqueIdentifier uniqueIdentifier = new TableUniqueIdentifier(adsTableName);
			adsUITableStructure = ClientTableStructureHandler.getTableStructure(uniqueIdentifier);
		}
	}

	/**
	 * A subclass override runs from the Reports constructor, before the subclass's own field
	 * initializers, so it must not rely on those fields.
	 */
	protected void customReport() throws Exception {

		// need to override the method if you want to provide some customisation
	}

	/**
	 * Uses viewTabId as set by the base constructor; with the view-type constructor it is still
	 * null when this runs.
	 */
	protected void matrixView() throws Exception {

		isAggregation = true;
		rowFields = FieldsUtil.getRowFields(viewTabId);
		columnFields = FieldsUtil.getColumnFields(viewTabId);
	}

	protected void summaryView() throws Exception {

		isAggregation = true;
		rowFields = FieldsUtil.getRowFields(viewTabId);
		dataFields = FieldsUtil.getDataFields(viewTabId);
	}

	/**
	 * Sets only the aggregation flag; the field lists stay null unless a subclass fills them.
	 */
	protected void topLeastView() throws Exception {

		isAggregation = true;
		// creating method to  override by productspecific classes

	}

	protected void customView() throws Exception {

		isAggregation = true;
		// creating method to  override by productspecific classes

	}
	public void setUserID(Long userID){
		this.userId = userID;
	}
	public Long getUserID(){
		return userId;
	}

}
