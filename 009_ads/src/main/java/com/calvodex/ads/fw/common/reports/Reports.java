/*
 * Extends the stored report definition with what is needed to run it: parsed criteria, row and
 * column fields, paging indexes, aggregation flags, and, for some report types, linked reports or
 * a UI table structure. After the base constructor has loaded the report row, init parses the
 * criteria and calls exactly one setup method. It chooses by view type when there is one and by
 * report type otherwise. The setup methods are protected so that subclasses can replace them.
 * Paging, aggregation limit and platform values are set by callers through setters.
 */
package com.calvodex.ads.fw.common.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

import static com.calvodex.ads.fw.common.reports.ReportsConstants.*;

public class Reports extends BaseReports {
    /**
     * Parsed form of the criteria text; it is never null after construction.
     */
    protected JSONObject jsonCriteria;
    private int startIndex = 0;
    private int endIndex = 0;

    private boolean isAggregation = false;
    private int aggregationLimit;

    private boolean isWindows = false;

    /**
     * Filled only by matrixView or setColumnFields, and null on every other path.
     */
    private SingleKeyMultiValHolder<? extends ReportsFieldInfo,String> columnFields = null;
    protected List<? extends ReportsFieldInfo> rowFields = null;
    /**
     * Parallel lists filled by multiReport: the entry at index i of one belongs with the entry at
     * index i of the other.
     */
    protected List<Long> multiReportIds = null;
    protected List<String> multiReportDisplayNames = null;
    protected JSONObject adsUITableStructure = null;
    protected JSONObject adsUITableDetails = null;

    public Reports(Long reportId) throws Exception{
        super(reportId);
        // Runs after the base constructor has finished, so reportType, viewType and viewTabId are
        // already available here.
        init();
    }

    public Reports(Long reportId,Long viewTabId) throws Exception {
        super(reportId,viewTabId);
        init();
    }

    public Reports(Long reportId,String viewType) throws Exception {
        super(reportId,viewType);
        init();
    }

    private void init() throws Exception {
        try {
            jsonCriteria = new JSONObject(criteria);
        } catch (JSONException e) {
            jsonCriteria = new JSONObject();
        }
        // View type takes precedence over report type. The string switch is case-sensitive, so a
        // value must match the uppercase constants exactly; any other non-null value goes to
        // customView.
        if (viewType != null) {
            switch (viewType) {
                case VT_MATRIX:
                    matrixView();
                    break;
                case VT_SUMMARY:
                    summaryView();
                    break;
                case VT_TOP_LEAST:
                    topLeastView();
                    break;
                default:
                    customView();
                    break;
            }
        } else {
            // With no view type, reportType must be non-null, because switching on a null string
            // throws NullPointerException. Types without a case here, such as matrix or quicklink,
            // go to customReport.
            switch (reportType) {
                case RT_NORMAL:
                    normalReport();
                    break;
                case RT_SUMMARY:
                    summaryReport();
                    break;
                case RT_MULTI:
                    multiReport();
                    break;
                case "adstable":
                    adsTableReport();
                    break;
                default:
                    customReport();
                    break;
            }
        }
    }

    public JSONObject getJsonCriteria() {
        return jsonCriteria;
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

    public void setAggregation(boolean aggregation) {
        isAggregation = aggregation;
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

    public void setWindows(boolean windows) {
        isWindows = windows;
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

    /**
     * Returns the field keys in row order; for example, fields keyed a and b give ["a","b"].
     * rowFields must be set first. It stays null after the multi, adstable, top/least and custom
     * setups unless setRowFields is called.
     */
    public String[] getRowFieldsAsString() {
        String[] fields = new String[rowFields.size()];
        for (int i = 0; i < rowFields.size(); i++) {
            ReportsFieldInfo fieldInfo = rowFields.get(i);
            fields[i] = fieldInfo.getFieldKey();
        }
        return fields;
    }

    public List<Long> getMultiReportIds() {
        return multiReportIds;
    }

    public List<String> getMultiReportDisplayNames() {
        return multiReportDisplayNames;
    }

    protected void normalReport() throws Exception {
        rowFields = FieldsUtil.getTableFields(reportId);
    }

    /**
     * Uses only the first view tab of the report and adopts its id, limit and view type, so a
     * report with no view tabs fails here. Because viewType is assigned after init's dispatch, it
     * does not trigger a second setup.
     */
    protected void summaryReport() throws Exception {
        isAggregation = true;
        JSONObject viewTab = ViewsUtil.getViewTabs(reportId).getJSONObject(0);
        viewTabId = viewTab.getLong("ID");
        limit = viewTab.has(LIMIT)?viewTab.getLong(LIMIT):null;
        viewType=(String)ViewsUtil.getViewTypeDetails(viewTabId,VIEW_TYPE);
        rowFields = FieldsUtil.getRowFields(viewTabId);
    }

    protected void multiReport() throws Exception {
        // Each mapping row links this report to one referenced report. For example, rows (11, "A")
        // and (12, "B") give ids [11, 12] and names ["A", "B"].
        DataObject dobj = DBHandler.getPersistenceObject().get(MULTIREPORT_MAPPING, new Criteria(Column.getColumn(MULTIREPORT_MAPPING, REPORT_ID), reportId, QueryConstants.EQUAL));
        Iterator<?> it = dobj.getRows(MULTIREPORT_MAPPING);
        multiReportIds=new ArrayList<>();
        multiReportDisplayNames=new ArrayList<>();
        while (it.hasNext()) {
            Row row = (Row) it.next();
            multiReportIds.add((Long) row.get(REFERENCE_REPORT_ID));
            multiReportDisplayNames.add((String) row.get(DISPLAY_NAME));
        }
    }

    protected void adsTableReport() throws Exception {
        adsUITableDetails = ReportsUtil.getADSUITableDetails(reportId);
        // When no UI table is mapped, both the details and the structure stay null.
        if(adsUITableDetails != null) {
            String adsTableName = adsUITableDetails.getString("NAME");
            TableUniqueIdentifier uniqueIdentifier = new TableUniqueIdentifier(adsTableName);
            adsUITableStructure = ClientTableStructureHandler.getTableStructure(uniqueIdentifier);
        }
    }

    /**
     * Empty hook that subclasses override. It runs from the constructor, so subclass field
     * initializers have not yet run when it is called.
     */
    protected void customReport() throws Exception {}

    protected void matrixView() throws Exception {
        isAggregation = true;
        rowFields = FieldsUtil.getRowFields(viewTabId);
        columnFields = FieldsUtil.getColumnFields(viewTabId);
    }

    protected void summaryView() throws Exception {
        isAggregation = true;
        rowFields = FieldsUtil.getRowFields(viewTabId);
    }

    protected void topLeastView() throws Exception {
        isAggregation = true;
    }

    protected void customView() throws Exception {
        isAggregation = true;
    }
}
