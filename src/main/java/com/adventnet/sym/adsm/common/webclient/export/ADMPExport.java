/*
 * Exports report data to files. Each start method collects result rows for one report and fills
 * summary and page-header entries in a shared inputParams map. It then passes rows in batches to
 * subclass hooks, each of which renders a temporary file. mergeFiles combines those files into the
 * data source's stream, its print writer or a storage file, and the temporary files are then
 * deleted. EXPORT_TYPE is read by every start method to choose format branches and is never
 * assigned in this class, so it must hold a format name before any start method runs. The rb and
 * reportName fields are set at the start of each export and read later by helpers, so an instance
 * carries the state of one export at a time.
 */
package com.adventnet.sym.adsm.common.webclient.export;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.RVColumnUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.webclient.csv.CSVUserBean;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.GPOReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.RealLastLogonListener;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportInputUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultInputUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.reports.UsersForGroupsListener;
import com.adventnet.sym.adsm.common.webclient.reports.ZipUtility;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.o365.O365ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A concrete exporter implements seven hooks: three renderers, a merger, a title hook and two
 * file-name providers. The start methods below call them in a fixed order: summary first, then one
 * exportReport call per batch, then mergeFiles.
 */
public abstract class ADMPExport {

    protected static Logger logger = Logger.getLogger("ExportLogger");
    /**
     * Each start method overwrites this from its data source or inputParams before any display
     * text is resolved. fillSummaryParams and getSummaryReport read it afterwards, so they must
     * not be called before a start method has set it.
     */
    protected AdventNetResourceBundle rb;
    /**
     * Only startScheduledReportExport assigns this field. startExport and
     * startMultiInputReportExport use local variables of the same name that shadow it.
     */
    protected String tableKey;
    /**
     * Holds the resolved report name. fillSummaryParams puts it into SUMMARY_PARAMS, and most
     * export paths pass it to ExportUtil.getExportFileName to build the output name.
     */
    protected String reportName;
    protected String EXPORT_TYPE;

    /**
     * Format names are compared with equalsIgnoreCase against EXPORT_TYPE. In a few places
     * contains is used instead, so there a type such as "csvde" also matches CSV_EXPORT.
     */
    final String PDF_EXPORT = "pdf";
    final String XLSX_EXPORT = "xlsx";
    final String CSV_EXPORT = "csv";
    final String HTML_EXPORT = "html";

    /**
     * Derived from EXPORT_STATUS by setIsExportSuccess. Only startScheduledReportExport triggers
     * that, so for the other paths the flag keeps its default false.
     */
    boolean isExportSuccess;
    /**
     * startScheduledReportExport sets this to PROCESSING on entry, to SUCCESS after the output
     * file is merged and closed, and to FAILURE in its catch blocks.
     */
    String EXPORT_STATUS;

    public abstract void addLogoAndTitle(Map inputParams);

    /**
     * subReportColumns and summaryDataList are parallel lists: the i-th column set describes the
     * i-th data list, as getSummaryReport builds them. The result is a page count that callers add
     * to AddToPgNumber. Several xlsx paths call this with two empty lists and a null width list,
     * to emit a summary with no data rows.
     */
    public abstract int fillSummaryReport(Map inputParams, ArrayList subReportColumns, ArrayList summaryDataList, ArrayList columnWidthsList) throws Exception;

    /**
     * Renders one batch of rows to the path in inputParams "filename" and returns the number of
     * pages written. Callers keep the file in the merge list only when the count is above zero,
     * and add the count to AddToPgNumber so the next batch continues the page numbering.
     */
    public abstract int exportReport(Map inputParams, ArrayList columns, ArrayList list, Hashtable multipleValuesSids, Hashtable columnWidths) throws Exception;

    /**
     * Renders a workflow request: the task summary table and every task data source go into the
     * single file named in inputParams "filename".
     */
    public abstract int exportWFRequestReport(Map inputParams, ArrayList taskSummaryColumns, Hashtable taskSummaryColumnWidths, ArrayList taskSummaryData, ArrayList<ExportDataSource> taskResultDataSources) throws Exception;

    /**
     * Combines the temporary files in list order. HTML print-preview callers pass a null stream
     * and a null password here, then send the first listed temporary file to the print writer.
     */
    public abstract void mergeFiles(ArrayList tempFiles, OutputStream output, String password, String fileName) throws Exception;

    /**
     * Supplies the summary file path from the data source's prefix. Callers store it in
     * inputParams "filename" before getSummaryReport runs.
     */
    protected abstract String getSummaryFileName(String tempExportFilePrefix);

    /**
     * Called once per batch or section with the same prefix each time. Every returned path is
     * added to the merge list, so repeated calls are expected to give distinct paths.
     */
    protected abstract String getTempFileName(String tempExportFilePrefix);

    /**
     * Exports a single report interactively. inputParams "reportList" selects the data path.
     * "true" reads report results, optionally limited to chosen or excluded SIDs. "mgmt" reads
     * management-action rows or rows rebuilt from a CSV import. "intersect" does one full read
     * through the listener. Any other value pages through management rows. Each batch goes to its
     * own temporary file, and the files are merged into the data source's output. Every exception
     * is caught and printed, so the caller gets no error signal.
     */
    public void startExport(ExportDataSource exportDS) {
        ArrayList tempExportedFilesList = new ArrayList();
        // Set true only on the CSV branch of "mgmt". fillMultipleValues then skips building its
        // unique-ID map.
        boolean isCSVImport = Boolean.FALSE;
        Map inputParams = exportDS.getInputParams();
        // A missing reportList throws at the first equals call inside the try, so the export ends
        // with a printed stack trace and no output.
        String reportList = (String) inputParams.get("reportList");
        rb = exportDS.getRb();
        int exportCount = 0;
        try {
            // Only the "true" path takes its title from the listener and sets
            // PAGE_FOOTER_POSITION.
            if (reportList.equals("true")) {
                inputParams.put("title", rb.getString(exportDS.getListener().getTitle()));
                inputParams.put("PAGE_FOOTER_POSITION", -750);
            }
            // inputParams "reportName" holds a bundle key, which is resolved here.
            reportName = rb.getString((String) inputParams.get("reportName"));

            // A 1-based row offset. It is used both for paged fetches and as the serial number of
            // a batch's first row, and it grows by getNoOfObjToFetch after each batch. With 500
            // rows per fetch, batches start at 1, 501, 1001.
            int startIndex = 1;

            Integer sortAttributeId = null;
            Integer reportId;
            Long generationId;

            // Request parameters take priority. Without them, the report ID comes from
            // inputParams, the generation comes from the listener, and sortAttributeId stays null.
            if (exportDS.getReqParams() != null) {
                sortAttributeId = exportDS.getReqParams().getSortAttribId();
                reportId = exportDS.getReqParams().getReportId();
                generationId = exportDS.getReqParams().getGenerationId();
            } else {
                reportId = (Integer) inputParams.get("reportId");
                generationId = exportDS.getListener().getGenerationId();
            }
            Properties attributeProp = null;
            String modifyResultColumn = "MESSAGE";
            // The default sort column is the MESSAGE column of the listener's management result
            // table. The CSV-less "mgmt" branch recomputes it for the result table, and the
            // else-if below can replace it.
            Column sortColumn = ReportClientUtil.getSortColumn(exportDS.getListener().getMgmtResultTableName(), modifyResultColumn, exportDS.getColumns());

            // "true" and "intersect" sort through attribute properties rather than sortColumn. A
            // null or -1 attribute falls back to the report's default. If the chosen attribute
            // yields no properties from the export columns, the default is looked up again and
            // used instead.
            if (reportList.equals("true") || reportList.equals("intersect")) {

                if (sortAttributeId == null || sortAttributeId.equals(-1)) {
                    sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, exportDS.getColumns());
                }
                attributeProp = ListenerUtil.getAttributeProp(sortAttributeId, exportDS.getColumns());

                if (attributeProp == null) {
                    sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, exportDS.getColumns());
                    attributeProp = ListenerUtil.getAttributeProp(sortAttributeId, exportDS.getColumns());
                }
            } else if (sortAttributeId != null && !sortAttributeId.equals(new Integer(-1))) {
                Properties sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, exportDS.getColumns());
                if (sortAttributeProp != null) {
                    sortColumn = Column.getColumn((String) sortAttributeProp.get("TABLE_NAME"), (String) sortAttributeProp.get("ATTRIB_COLUMN_NAME"));
                }
            }

            ArrayList list = new ArrayList();
            Hashtable multipleValuesSids = new Hashtable();
            ArrayList tableNames = new ArrayList();
            // Four separate criteria go to the listener. crit selects modified SIDs.
            // columnSearchCriteria carries column search. reportFilterCriteria also drives later
            // pages and the summary counts. dbFilterCriteria comes from custom database-filter
            // JSON.
            Criteria crit = null;
            Criteria columnSearchCriteria = null;
            Criteria reportFilterCriteria = null;
            Criteria dbFilterCriteria = null;
            String isMemberOfOrMembers = "";

            HashMap memberBasedCriteriaMap = new HashMap();
            // Selected SIDs are queried 300 at a time. For example, 650 SIDs give the ranges
            // [0,300), [300,600) and [600,650).
            int CHUNK_SIZE = 300;

            List<String> selectedSIDs = new ArrayList<>();
            String[] selectedSidList = null;
            String[] deSelectedSidList = null;
            List<String> deSelectedSIDs = new ArrayList<>();
            // The keys must match as written, including "selectedSids" versus "deSelectedSIDs". A
            // selection wins over an exclusion. Column search and report filter criteria are built
            // only when neither is present, so a selection or exclusion is exported without the
            // request's column search.
            if (reportList.equals("true")) {
                if (inputParams.containsKey("selectedSids")) {
                    JSONArray arr = (JSONArray) inputParams.get("selectedSids");
                    for (int i = 0; i < arr.length(); i++) {
                        selectedSIDs.add(arr.optString(i));
                    }
                    selectedSidList = selectedSIDs.toArray(new String[selectedSIDs.size()]);
                } else if (inputParams.containsKey("deSelectedSIDs")) {
                    JSONArray arr = (JSONArray) inputParams.get("deSelectedSIDs");
                    for (int i = 0; i < arr.length(); i++) {
                        deSelectedSIDs.add(arr.optString(i));
                    }
                    deSelectedSidList = deSelectedSIDs.toArray(new String[deSelectedSIDs.size()]);
                } else {
                    // The column search criteria pass through the listener twice, and each call
                    // receives the previous result. reportFilterCriteria is built separately from
                    // null and later feeds paging and the summary.
                    columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(exportDS.getColumns(), exportDS.getReqParams(), tableNames);
                    columnSearchCriteria = exportDS.getListener().getReportFilterCriteria(columnSearchCriteria, exportDS.getReqParams(), tableNames);
                    columnSearchCriteria = exportDS.getListener().getReportResultFilterCriteria(columnSearchCriteria, exportDS.getReqParams(), tableNames);

                    reportFilterCriteria = exportDS.getListener().getReportResultFilterCriteria(exportDS.getReqParams(), reportFilterCriteria);
                }
                JSONObject dbFilterDetails = (JSONObject) inputParams.get("dbFilterDetails");
                // dbFilterDetails is optional. getJSONArray throws when the object exists but has
                // no "filters" array, and the outer catch absorbs that.
                JSONArray dbFilters = dbFilterDetails == null ? null : dbFilterDetails.getJSONArray("filters");

                if (dbFilters != null && !dbFilters.isEmpty()) {
                    // The returned map is unpacked into the criteria, the member/members flag and
                    // the two member-based entries. memberBasedCriteriaMap stays empty when there
                    // are no DB filters, and is passed on either way.
                    HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters, tableNames, rb);
                    dbFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");
                    isMemberOfOrMembers = (String) dbCriteriaMap.get("isMemberOfOrMembers");

                    memberBasedCriteriaMap.put("isMembersBasedListPresent", dbCriteriaMap.get("isMembersBasedListPresent"));
                    memberBasedCriteriaMap.put("memberbasedCritList", dbCriteriaMap.get("memberbasedCritList"));
                }
                if ((selectedSidList != null && selectedSidList.length > 0) || (deSelectedSidList != null && deSelectedSidList.length > 0)) {

                    // The result table and its key column are resolved for this generation, so the
                    // SID criteria target the table that actually holds the rows.
                    HashMap tableDetails = ReportResultUtil.getResultTableAndColumn(exportDS.getListener().getResultTableName(), exportDS.getListener().getTableKey(), generationId);
                    String tableName = (String) tableDetails.get("table");
                    String primaryKeyCol = (String) tableDetails.get("column");

                    String[] selectedSidChunkList = null;
                    if (selectedSidList != null && selectedSidList.length > 0) {
                        // Each chunk's rows are appended to the same list through
                        // appendResultToList, starting at row 1 and using the per-fetch limit for
                        // each chunk.
                        for (int currentChunkSize = 0; currentChunkSize < selectedSidList.length; currentChunkSize += CHUNK_SIZE) {
                            selectedSidChunkList = Arrays.copyOfRange(selectedSidList, currentChunkSize, Math.min(selectedSidList.length, currentChunkSize + CHUNK_SIZE));
                            Criteria selectedSidFilterCriteria = ReportResultUtil.getSelectedSidCriteria(tableName, selectedSidChunkList, primaryKeyCol);
                            appendResultToList(exportDS.getListener(), list, exportDS.getReqParams(), exportDS.getColumns(), attributeProp, startIndex, exportDS.getNoOfObjToFetch(), multipleValuesSids, selectedSidFilterCriteria, columnSearchCriteria, dbFilterCriteria, tableNames, isMemberOfOrMembers, memberBasedCriteriaMap, (String) exportDS.getInputParams("viewOf"));
                        }
                        // The criteria for the full SID list replace reportFilterCriteria, so the
                        // summary counts see the whole selection rather than only the last group.
                        reportFilterCriteria = ReportResultUtil.getSelectedSidCriteria(tableName, selectedSidList, primaryKeyCol);
                    } else if ((deSelectedSidList != null && deSelectedSidList.length > 0)) {
                        // An exclusion is sent as one criteria over the whole list, without
                        // chunking. The same criteria become reportFilterCriteria, so later pages
                        // and the summary exclude the same SIDs.
                        Criteria deSelectCriteria = ReportResultUtil.getDeSelectedSidCriteria(tableName, deSelectedSidList, primaryKeyCol);
                        appendResultToList(exportDS.getListener(), list, exportDS.getReqParams(), exportDS.getColumns(), attributeProp, startIndex, exportDS.getNoOfObjToFetch(), multipleValuesSids, deSelectCriteria, columnSearchCriteria, dbFilterCriteria, tableNames, isMemberOfOrMembers, memberBasedCriteriaMap, (String) exportDS.getInputParams("viewOf"));
                        reportFilterCriteria = deSelectCriteria;
                    }

                } else {
                    // With no selection or exclusion, the first page uses reportFilterCriteria,
                    // the same criteria the paging loop uses for later pages.
                    appendResultToList(exportDS.getListener(), list, exportDS.getReqParams(), exportDS.getColumns(), attributeProp, startIndex, exportDS.getNoOfObjToFetch(), multipleValuesSids, reportFilterCriteria, columnSearchCriteria, dbFilterCriteria, tableNames, isMemberOfOrMembers, memberBasedCriteriaMap, (String) exportDS.getInputParams("viewOf"));
                }

            } else if (reportList.equals("mgmt")) {
                // Management exports read every row in one call. CSV-sourced runs rebuild rows and
                // columns through getCSVModifyRows. Other runs fetch modified rows sorted by the
                // result table's modify column, with -1 bounds.
                String ascending = (String) inputParams.get("ascending");
                // The description is hidden for management exports. For xlsx the risk branch below
                // turns it off the same way.
                inputParams.put("showDescription", false);
                String inputSource = (String) inputParams.get("inputSource");
                if (inputSource != null && inputSource.equalsIgnoreCase("csv")) {
                    Hashtable hash = getCSVModifyRows(CSVUserBean.USER_ATTRIBUTE_TABLE, inputParams, generationId);
                    list = (ArrayList) hash.get("resultList");
                    // The CSV path replaces the data source's column list before addStatusColumn
                    // runs, so the status column is added to the CSV-derived columns rather than
                    // the original ones.
                    exportDS.setColumns((ArrayList) hash.get("attributelist"));
                    isCSVImport = Boolean.TRUE;
                } else {
                    modifyResultColumn = exportDS.getModifyResultColumn();
                    sortColumn = ReportClientUtil.getSortColumn(exportDS.getListener().getResultTableName(), modifyResultColumn, exportDS.getColumns());
                    crit = ReportResultUtil.getModifiedSidCriteria(exportDS.getListener().getResultTableName());
                    list = ReportResultUtil.getModifyRows(generationId, exportDS.getListener().getBaseTableName(), exportDS.getListener().getResultTableName(), exportDS.getColumns(), sortColumn, Boolean.valueOf(ascending), -1, -1, multipleValuesSids, crit);
                }
                exportDS.addStatusColumn();

            } else if (reportList.equals("intersect")) {
                // crit is still null here, so resultTableCriteria comes from the request
                // parameters alone. The -1,-1 bounds read every row in one call, which is why the
                // paging loop stops after one pass for "intersect". This branch requires non-null
                // request parameters.
                columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(exportDS.getColumns(), exportDS.getReqParams(), tableNames);

                Criteria resultTableCriteria = exportDS.getListener().getReportResultFilterCriteria(exportDS.getReqParams(), crit);
                list = exportDS.getListener().getRows(exportDS.getColumns(), attributeProp, Boolean.valueOf(exportDS.getReqParams().isSortOrder()), -1, -1, multipleValuesSids, resultTableCriteria, columnSearchCriteria, new ArrayList(), exportDS.getReqParams(), "true", Boolean.FALSE, Boolean.TRUE);
            } else { // modify column values before export

                // Any other reportList value pages through management rows of the management
                // generation, from startIndex and limited by the fetch size. The paging loop
                // repeats this call with the same arguments for later pages.
                crit = ReportResultUtil.getModifiedSidCriteria(exportDS.getListener().getMgmtResultTableName());
                list = ReportResultUtil.getModifyRows(exportDS.getListener().getMgmtGenerationId(), exportDS.getListener().getBaseTableName(), exportDS.getListener().getMgmtResultTableName(), exportDS.getColumns(), sortColumn, Boolean.valueOf(exportDS.getReqParams().isSortOrder()), startIndex, exportDS.getNoOfObjToFetch(), multipleValuesSids, crit, reportId, exportDS.getListener().getTableKey());
                exportDS.addStatusColumn();
            }

            String tableKey = "";
            // Names each row's identity column. Risk reports listed in RiskReportUtil use
            // OBJECT_GUID, and the rest ask getTableKey, which can switch to UNIQUE_ID. The key is
            // stored for the renderer and passed to fillMultipleValues.
            if (RiskReportUtil.O365_RISK_REPORT_IDS.contains(reportId)) {
                tableKey = "OBJECT_GUID";
            } else {
                tableKey = getTableKey(exportDS, generationId);
            }
            inputParams.put("tableKey", tableKey);

            // Starts with the first batch. The paging loop adds each later non-empty batch, and
            // the total is reported to the listener.
            exportCount = list.size();
            inputParams.put("exportCount", exportCount);
            Boolean isRisk = inputParams.containsKey("isRisk") ? (Boolean) inputParams.get("isRisk") : false;

            // Runs before width calculation because calculateWidth measures the multi-valued cells
            // in multipleValuesSids.
            fillMultipleValues(exportDS, multipleValuesSids, list, (String) exportDS.getInputParams("viewOf"), reportList, isCSVImport, reportId, (Long) exportDS.getInputParams("loginId"), tableKey);

            // fillSummaryParams fills SUMMARY_PARAMS first. "mgmt" and "false" exports then get an
            // empty header. Risk exports replace the summary with RISK_PARAMS plus an object
            // count, and other exports get the description and date header.
            fillSummaryParams(inputParams);
            if (reportList.equalsIgnoreCase("mgmt") || reportList.equalsIgnoreCase("false")) {
                inputParams.put("HEADER_PARAMS", new HashMap());
            } else if (isRisk) {
                Map summaryParams = new HashMap();
                if (inputParams.containsKey("RISK_PARAMS")) {
                    // RISK_PARAMS must be a LinkedHashMap. The object count is put into that same
                    // map object, so the caller's map gains the entry too.
                    summaryParams = (LinkedHashMap) inputParams.get("RISK_PARAMS");

                    // The count query is built with null criteria and an empty table list.
                    SelectQuery objectCountQuery = exportDS.getListener().getCountSQ(null, new ArrayList());
                    Integer objectCount = DBUtil.getCount(objectCountQuery);
                    summaryParams.put("admp.risk.report.objects_assessed", objectCount + "");
                    inputParams.put("SUMMARY_PARAMS", summaryParams);
                }

                // PDF risk exports get a header holding only the description, taken from the risk
                // summary. If RISK_PARAMS was absent, summaryParams is an empty map and the value
                // is null. Non-PDF risk exports get no HEADER_PARAMS here.
                if (EXPORT_TYPE.equalsIgnoreCase(PDF_EXPORT)) {
                    HashMap headerParams = new HashMap();
                    headerParams.put(rb.getString("admp.reports_export.pageheader.description"), summaryParams.get("admp.common.attrib_disp_name.desc"));
                    inputParams.put("HEADER_PARAMS", headerParams);
                }
            } else {
                fillPageHeaderParams(inputParams, null);
            }
            int pageColumnWidth = exportDS.getPageColumnWidth();

            // calculateWidth returns per-column widths plus a "maxColumnWidth" entry. Removing
            // that entry leaves only columns in the table, so size() counts them. The result is
            // maxColumnWidth plus 2 for each column and one more; for example, 700 with 8 columns
            // gives 700 + 9*2 = 718 and a page width of 718 + 60 = 778. Without the entry the data
            // source's width is kept.
            Hashtable columnWidths = JRDesignUtil.calculateWidth(exportDS.getColumns(), list, multipleValuesSids, EXPORT_TYPE, null, new Hashtable(), pageColumnWidth, exportDS.isFlexWidth(), ExportUtil.getShowSerialNo(), false, rb, (String) exportDS.getInputParams("viewOf"), (Long) exportDS.getInputParams("loginId"));
            Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
            if (widthValue != null) {
                pageColumnWidth = widthValue + (columnWidths.size() + 1) * 2;
            }
            int pageWidth = pageColumnWidth + 60;
            int AddToPgNumber = 0;
            inputParams.put("AddToPgNumber", AddToPgNumber);
            boolean showReportSummary = ExportUtil.getShowSummary();

            // "true" exports write a summary file when the summary setting is on, and xlsx risk
            // exports always do. Summary pages are added to AddToPgNumber so report pages continue
            // the numbering, and a summary that rendered no pages is left out of the merge.
            if ((reportList.equals("true") && showReportSummary) || (isRisk && EXPORT_TYPE.equalsIgnoreCase(XLSX_EXPORT))) {
                String summaryFile = getSummaryFileName(exportDS.getTempExportFilePrefix());
                inputParams.put("filename", summaryFile);
                
                int pageCount = getSummaryReport(null, inputParams, exportDS.getListener(), null, reportFilterCriteria, columnSearchCriteria, dbFilterCriteria, tableNames, null, (String) exportDS.getInputParams("viewOf"), isMemberOfOrMembers, memberBasedCriteriaMap);
                
                if (pageCount > 0) {
                    tempExportedFilesList.add(summaryFile);
                }
                AddToPgNumber += pageCount;
            }

            // xlsx "mgmt" and "false" exports write an empty summary first, then hide the logo for
            // the data that follows.
            if ((reportList.equals("mgmt") || reportList.equals("false")) && EXPORT_TYPE.equalsIgnoreCase(XLSX_EXPORT)) {
                fillSummaryReport(inputParams, new ArrayList(), new ArrayList(), null); // summary call with no data for xlsx
                inputParams.put("showLogo", false);
            }
            if (reportList.equals("mgmt") && !(EXPORT_TYPE.equalsIgnoreCase(XLSX_EXPORT))) {
                inputParams.put("showLogo", true);
            }
            // This runs after getSummaryReport, which hides the logo for risk exports, so the xlsx
            // risk data still gets a logo and hides the description.
            if (isRisk && EXPORT_TYPE.equalsIgnoreCase(XLSX_EXPORT)) {
                inputParams.put("showLogo", true);
                inputParams.put("showDescription", false);
            }
            // getSummaryReport wrote its own fixed widths into inputParams, so the report widths
            // are written back here before any rows are exported.
            inputParams.put("pageColumnWidth", pageColumnWidth);
            inputParams.put("pageWidth", pageWidth);

            // Each pass exports one page of rows to a new temporary file and then fetches the next
            // page. The loop ends on an empty fetch, and "mgmt", "intersect" and a "true" export
            // of selected SIDs stop after one pass because their rows were already read in full.
            while (!list.isEmpty()) {
                // serialNo tells the renderer where row numbering starts in this batch. Once
                // earlier files have produced pages, the logo is hidden for the rest of the
                // export.
                inputParams.put("serialNo", startIndex);
                inputParams.put("AddToPgNumber", AddToPgNumber);
                if (AddToPgNumber > 0) {
                    inputParams.put("showLogo", false);
                }
                String tempExportFileName = getTempFileName(exportDS.getTempExportFilePrefix());
                inputParams.put("filename", tempExportFileName);
                int pageCount = exportReport(inputParams, exportDS.getColumns(), list, multipleValuesSids, columnWidths);
                if (pageCount > 0) {
                    tempExportedFilesList.add(tempExportFileName);
                }
                AddToPgNumber += pageCount;
                // A new table replaces the one just exported. The next fetch and
                // fillMultipleValues fill it, so entries from the finished batch do not carry
                // over.
                multipleValuesSids = new Hashtable();
                startIndex += exportDS.getNoOfObjToFetch();
                if (reportList.equals("true") && selectedSidList != null && selectedSidList.length > 0) {
                    break;
                }
                if (reportList.equals("true")) {
                    // Later pages for "true" use reportFilterCriteria. A selection was already
                    // read in full by its groups above, so it stops after one pass.
                    list = exportDS.getListener().getRows(exportDS.getColumns(), attributeProp, Boolean.valueOf(exportDS.getReqParams().isSortOrder()), startIndex, exportDS.getNoOfObjToFetch(), multipleValuesSids, reportFilterCriteria, columnSearchCriteria, dbFilterCriteria, tableNames, new ArrayList(), isMemberOfOrMembers, memberBasedCriteriaMap, (String) exportDS.getInputParams("viewOf"));
                } else if (reportList.equals("mgmt") || reportList.equals("intersect")) {
                    break;
                } else {
                    // Other paths fetch the next management page with the same criteria, sort and
                    // report ID. An empty page ends the loop.
                    list = ReportResultUtil.getModifyRows(exportDS.getListener().getMgmtGenerationId(), exportDS.getListener().getBaseTableName(), exportDS.getListener().getMgmtResultTableName(), exportDS.getColumns(), sortColumn, Boolean.valueOf(exportDS.getReqParams().isSortOrder()), startIndex, exportDS.getNoOfObjToFetch(), multipleValuesSids, crit, reportId, exportDS.getListener().getTableKey());
                }
                // Only a non-empty batch updates the count, the multi-values and the widths.
                // Widths are recalculated from the current pageColumnWidth, so a wider batch
                // widens its own file.
                if (!list.isEmpty()) {
                    exportCount = exportCount + list.size();
                    fillMultipleValues(exportDS, multipleValuesSids, list, (String) exportDS.getInputParams("viewOf"), reportList, isCSVImport, reportId, (Long) exportDS.getInputParams("loginId"), tableKey);
                    columnWidths = JRDesignUtil.calculateWidth(exportDS.getColumns(), list, multipleValuesSids, EXPORT_TYPE, null, new Hashtable(), pageColumnWidth, exportDS.isFlexWidth(), ExportUtil.getShowSerialNo(), false, rb, (String) exportDS.getInputParams("viewOf"), (Long) exportDS.getInputParams("loginId"));
                    widthValue = (Integer) columnWidths.remove("maxColumnWidth");
                    if (widthValue != null) {
                        pageColumnWidth = widthValue + (columnWidths.size() + 1) * 2;
                    }
                    pageWidth = pageColumnWidth + 60;
                    inputParams.put("pageColumnWidth", pageColumnWidth);
                    inputParams.put("pageWidth", pageWidth);
                }
            }

            // The listener receives the row total and the final name. The name is built from
            // inputParams "date", inputParams "fileName" and the report name, and the extension
            // comes from the data source for this export type.
            exportDS.getListener().setExportRowCount(exportCount);
            String ext = exportDS.getExtensionType(EXPORT_TYPE);

            String exportFileName = (String) inputParams.get("fileName");
            String exportFileNameWithoutExtension = ExportUtil.getExportFileName((String) inputParams.get("date"), exportFileName, reportName);
            exportFileName = exportFileNameWithoutExtension + "." + ext;

            // HTML print preview without a password merges to no stream, then sends the first
            // temporary file to the print writer. Every other case merges into the data source's
            // stream with its password.
            if (EXPORT_TYPE.equalsIgnoreCase(HTML_EXPORT) && exportDS.isPrintPreview() && !(exportDS.isPasswordPresent())) {

                mergeFiles(tempExportedFilesList, null, null, exportFileNameWithoutExtension);
                ExportUtil.sendFileToWriter((String) tempExportedFilesList.get(0), exportDS.getPrintWriter());

            } else {
                mergeFiles(tempExportedFilesList, exportDS.getOutputStream(), exportDS.getPassword(), exportFileNameWithoutExtension);
            }
            // This is reached only when merging completes. An exception earlier jumps to the catch
            // before this line.
            FileManager.deleteFiles(tempExportedFilesList);
            exportDS.getListener().setExportFileName(exportFileName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds up to two summary tables, one of object counts per domain and one per input. Both are
     * rendered through fillSummaryReport, and the method returns the page count, or 0 when nothing
     * was rendered or any exception occurred. The caller must set inputParams "filename" first.
     * This method overwrites pageColumnWidth and pageWidth in inputParams with fixed summary
     * values, so callers that export rows afterwards set them again.
     */
    protected int getSummaryReport(Long scheduleId, Map inputParams, AbstractListener listener, ReportFilterConfig rfConfig, Criteria reportFilterCriteria, Criteria reportColumnCrit, Criteria dbFilterCriteria, ArrayList reportTables, ArrayList inputList, String viewOf, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap) {
        int pageCount = 0;
        try {
            // Reports with these IDs get no domain table.
            Integer[] excludeDomain = {803, 954, 958, 957, 6052};
            List<Integer> excludeDomainSummary = Arrays.asList(excludeDomain);
            // The summary uses a fixed page width of 595 and ExportUtil.columnWidth, whatever the
            // report data.
            int pageWidth = 595;
            int pageColumnWidth = ExportUtil.columnWidth;
            inputParams.put("pageColumnWidth", pageColumnWidth);
            inputParams.put("pageWidth", pageWidth);
            ArrayList<ArrayList<Properties>> subReportColumns = new ArrayList<ArrayList<Properties>>();
            ArrayList<Properties> domainReportCols = new ArrayList<Properties>();
            ArrayList<Properties> inputReportCols = new ArrayList<Properties>();
            // Each column is a Properties object with a display key and the map key of the row
            // value. VIEW_TYPE, unlike the others, gets its display text already localized.
            Properties column = new Properties();
            column.put("ATTRIB_DISP_NAME", "admp.reports.export.selected_domains");
            column.put("ATTRIB_COLUMN_NAME", "DOMAIN_NAME");
            domainReportCols.add(column);

            column = new Properties();
            column.put("ATTRIB_DISP_NAME", "admp.reports.export.object_count");
            column.put("ATTRIB_COLUMN_NAME", "count");
            domainReportCols.add(column);

            // A null viewOf throws here, so the method returns 0 without a summary.
            if (!viewOf.equalsIgnoreCase("default")) {
                column = new Properties();
                column.put("ATTRIB_DISP_NAME", rb.getString("admp.reports.group_reports.drop_down.view_type"));
                column.put("ATTRIB_COLUMN_NAME", "VIEW_TYPE");
                domainReportCols.add(column);
            }

            column = new Properties();
            column.put("ATTRIB_DISP_NAME", "admp.reports.export.selected_objects");
            column.put("ATTRIB_COLUMN_NAME", "INPUT_NAME");
            inputReportCols.add(column);

            column = new Properties();
            column.put("ATTRIB_DISP_NAME", "admp.reports.export.object_count");
            column.put("ATTRIB_COLUMN_NAME", "count");
            inputReportCols.add(column);

            String domainTable = "ADSMReportDomainDetails";
            String[] domainTableColumns = {"DOMAIN_NAME"};
            Long genId = listener.getGenerationId();
            ArrayList domainList = null;
            ArrayList summaryDataList = new ArrayList();
            Hashtable listenerProps = listener.getProperties();
            Integer reportId = listener.getReportId();
            Boolean isRisk = inputParams.containsKey("isRisk") ? (Boolean) inputParams.get("isRisk") : false;

            if (!(excludeDomainSummary.contains(reportId))) {
                // Interactive non-risk exports use the domains recorded for this generation.
                // Otherwise the scheduler's domains for scheduleId are used, and scheduleId is
                // null for interactive risk exports.
                if (scheduleId == null && !isRisk) {
                    domainList = ListenerUtil.getInputDetails(domainTable, genId, domainTableColumns);
                } else {
                    domainList = SchedulerUtil.getSchedulerDomains(scheduleId);
                }

                // updateDomainObjectCount returns the list with counts under the given filters.
                // The domain table is added only when the list is non-empty, which keeps
                // subReportColumns and summaryDataList aligned.
                if (domainList != null && !domainList.isEmpty()) {
                    domainList = ReportExportInputUtil.updateDomainObjectCount(domainList, (String) listenerProps.get("baseTableName"), (String) listenerProps.get("resultTableName"), genId, (String) listenerProps.get("tableKey"), listener, rfConfig, reportFilterCriteria, reportColumnCrit, dbFilterCriteria, reportTables, isMemberOfOrMembers, memberBasedCriteriaMap, viewOf, rb);
                    summaryDataList.add(domainList);
                    subReportColumns.add(domainReportCols);
                }
            }
            // Listed report IDs get no input table unless the caller passes inputList.
            // startMultiInputReportExport passes its own list, so it bypasses this check.
            ArrayList<Integer> skipReports = new ArrayList(Arrays.asList(520, 523, 522, 21, 12, 13, 6, 8, 9, 24, 7, 14, 111, 113, 112, 211, 207, 212, 905, 904, 903, 702, 703, 25, 26, 213, 201, 1, 527, 529, 6052));
            if (inputList == null && !(skipReports.contains(reportId))) {
                inputList = ReportResultInputUtil.getInputList(genId, listener.getReportId(), rfConfig);
            }
            if (inputList != null && !inputList.isEmpty()) {

                // Called for its effect on inputList, counting each input's objects under the same
                // filters as the domain table.
                ReportExportInputUtil.updateInputObjectCount(inputList, (String) listenerProps.get("resultTableName"), genId, (String) listenerProps.get("tableKey"), reportFilterCriteria, reportColumnCrit, dbFilterCriteria, reportTables, rfConfig, viewOf, isMemberOfOrMembers, memberBasedCriteriaMap);
                summaryDataList.add(inputList);
                subReportColumns.add(inputReportCols);
            }
            // Risk exports call fillSummaryReport even with no tables. Other exports return 0 when
            // both tables are absent.
            if (!(summaryDataList.isEmpty())  || isRisk) {
                ArrayList columnWidthsList = ExportUtil.calcualteSummaryColumnWidths(subReportColumns, summaryDataList, rb);
                pageCount = fillSummaryReport(inputParams, subReportColumns, summaryDataList, columnWidthsList);
            }
            // Hides the logo on later files after a risk summary. startExport turns it back on for
            // xlsx risk data.
            if (isRisk) {
                inputParams.put("showLogo", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pageCount;
    }

    /**
     * Rebuilds management rows for a CSV-driven run. It reads rows of resultTableName for this
     * generation whose USER_INDEX is in inputParams "selectedSIDs". Each row becomes a Hashtable
     * keyed by attribute ID, plus a MESSAGE entry. It returns a Hashtable with "resultList" and
     * "attributelist". Both are put only at the end, so any exception, including a missing SID
     * list, yields an empty Hashtable.
     */
    public Hashtable getCSVModifyRows(String resultTableName, Map inputParams, Long generationId) {
        Hashtable hash = new Hashtable();
        ArrayList resultList = new ArrayList();
        ArrayList attributelist = new ArrayList();

        try {
            ArrayList<Hashtable> resultAttribList = (ArrayList) inputParams.get("resultAttributeList");
            ArrayList<String> selectedSIDsList = (ArrayList) inputParams.get("selectedSIDs");

            // Only headers with an ATTRIB_ID are looked up again by LDAP name to form the export
            // columns. A header whose lookup is empty is left out of the columns but still drives
            // row filling below.
            Iterator iterator = resultAttribList.iterator();
            while (iterator.hasNext()) {
                Hashtable validHeader = (Hashtable) iterator.next();
                if (validHeader.get("ATTRIB_ID") != null) {
                    Hashtable attributeProps = ReportAttributeHandler.getInstance().getAttributeID((String) validHeader.get("ATTRIB_LDAP_NAME"), 0, new Integer(2000));
                    if (!attributeProps.isEmpty()) {
                        attributelist.add(attributeProps);
                    }
                }
            }

            Column col = new Column(resultTableName, "USER_CREATION_ID");
            Criteria crit = new Criteria(col, generationId, 0);
            Criteria crit2 = null;
            ArrayList<Criteria> nestedCriteriaList = new ArrayList<Criteria>();
            int nestedCriteriaCount = 0;
            int limitRange = 500;
            // SIDs are OR-ed into groups of 500. Each full group is parked in nestedCriteriaList
            // and the rest stays in crit2. For example, 1,200 SIDs leave two parked groups and 200
            // in crit2.
            for (Iterator iterator1 = selectedSIDsList.iterator(); iterator1.hasNext();) {
                nestedCriteriaCount++;
                String sid = (String) iterator1.next();
                
                if (crit2 == null) {
                    crit2 = new Criteria(Column.getColumn(resultTableName, "USER_INDEX"), sid, 0);
                } else {
                    crit2 = crit2.or(Column.getColumn(resultTableName, "USER_INDEX"), sid, 0);
                }
                
                if (nestedCriteriaCount >= limitRange) {
                    nestedCriteriaList.add(crit2);
                    crit2 = null;
                    nestedCriteriaCount = 0;
                }
            }

            // ORs the remainder with every parked group. With exactly 1,000 SIDs, crit2 is null
            // after the first loop, so the first parked group becomes the start.
            for (Criteria nestedCriteria : nestedCriteriaList) {
                if (crit2 == null) {
                    crit2 = nestedCriteria;
                } else {
                    crit2 = crit2.or(nestedCriteria);
                }
            }
            // The message condition is on the naming-attributes table, not the query's base table.
            // Both it and the SID condition are AND-ed onto the generation condition.
            Criteria msgCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "CREATION_MESSAGE"), null, 1);
            crit = crit.and(msgCrit);
            crit = crit.and(crit2);

            // All columns are selected and sorted by USER_INDEX ascending, so rows come back in
            // index order.
            SelectQuery query = new SelectQueryImpl(Table.getTable(resultTableName));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            query.addSortColumn(new SortColumn(resultTableName, "USER_INDEX", true));

            DataObject dataObj = CommonUtil.getPersistence().get(query);
            HashMap pwdMap = null;
            // Password values may live in a table named after the generation, for example
            // ADSMUserBUMDetails_42 for generation 42. They are read only when that table is
            // defined.
            String tempTable = "ADSMUserBUMDetails_" + generationId;
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tempTable);
            if (td != null) {
                pwdMap = AddUserHandler.getInstance().getFromBulkUserLayoutTempTable(tempTable);
            }

            if (dataObj != null) {
                Iterator it = dataObj.getRows(resultTableName);
                while (it.hasNext()) {
                    Hashtable hashtable = new Hashtable();
                    Row row = (Row) it.next();
                    Long userIdx = (Long) row.get("USER_INDEX");
                    for (Hashtable attributeProps : resultAttribList) {
                        String columnName = (String) attributeProps.get("ATTRIB_COLUMN_NAME");
                        Integer attributeId = (Integer) attributeProps.get("ATTRIB_ID");
                        // Attribute 1047 takes the password path. The value is masked when
                        // PasswordUtil hides passwords; otherwise it comes from the generation
                        // table by USER_INDEX, and failing that from the row's own column. A null
                        // from any source is stored as "-".
                        if (attributeId != null && attributeId.intValue() == 1047) {
                            String pwdVal = "-";
                            if (PasswordUtil.getHidePasswordValue()) {
                                pwdVal = CommonUtil.getMaskValue();
                            } else if (pwdMap != null && userIdx != null) {
                                pwdVal = (String) pwdMap.get(userIdx);
                            } else {
                                pwdVal = (String) row.get(columnName);
                            }
                            if (pwdVal == null) {
                                hashtable.put(attributeId, "-");
                            } else {
                                hashtable.put(attributeId, pwdVal);
                            }
                        } else if (attributeId != null && row.get(columnName) != null) {
                            hashtable.put(attributeId, (String) row.get(columnName));
                        } else if (columnName.equals("CREATION_MESSAGE")) {
                            hashtable.put("MESSAGE", (String) row.get("CREATION_MESSAGE"));
                        }
                    }
                    resultList.add(hashtable);
                }
            }
            hash.put("resultList", resultList);
            hash.put("attributelist", attributelist);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Scheduled export to storage. Columns, sort and filters come from the data source's
     * ReportFilterConfig. When trustees (inputs) are given, each input becomes its own section;
     * otherwise one table is paged by getNoOfObjToFetch. Everything is merged into one file under
     * the storage path. The method returns a list holding that file's full path, which is empty on
     * failure, and records SUCCESS or FAILURE for getIsExportSuccess.
     */
    public ArrayList startScheduledReportExport(ExportDataSource eds) {
        ArrayList tempExportedFilesList = new ArrayList();
        ArrayList tempExportedReports = new ArrayList();
        EXPORT_STATUS = ExportUtil.PROCESSING;

        try {
            Map inputParams = eds.getInputParams();
            // Runs before any scheduler values are read from the data source.
            eds.initSchedulerParams();

            rb = eds.getRb();
            reportName = ExportUtil.getReportName((String) inputParams.get("reportName"), rb, true);

            ArrayList attributelist = eds.getRfConfig().getSelectedColumnsPropList();
            attributelist = eds.getListener().updateAttributeList(attributelist);
            Properties sortColumnProp = eds.getRfConfig().getSortColumnProp();
            Integer sortAttributeId = -1;
            String ascending = "true";
            int AddToPgNumber = 0;
            // The config's columnID sets the sort. A sortBy of "dsc", in any case, sorts
            // descending. An empty sort property keeps -1 and ascending.
            if (!sortColumnProp.isEmpty()) {
                sortAttributeId = (Integer) sortColumnProp.get("columnID");
                if (((String) sortColumnProp.get("sortBy")).equalsIgnoreCase("dsc")) {
                    ascending = "false";
                }
            }
            Properties attributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributelist);

            Hashtable multipleValuesSids = new Hashtable();
            ArrayList reportFilterTableNames = new ArrayList();

            ArrayList list = new ArrayList();
            Hashtable tableLists = new Hashtable();
            Hashtable multiValuesList = new Hashtable();
            Criteria reportColumnCrit = null;
            Criteria reportFilterCrit = null;
            int exportCount = 0;
            int startIndex = 1;

            ArrayList trusteesList = eds.getTrusteesList();
            tableKey = getTableKey(eds, eds.getListener().getGenerationId());

            // Each input is read in full with -1,-1 bounds and a filter scoped by its INPUT_ID. It
            // is kept under its display name only when it yields rows, and inputs with the same
            // name overwrite each other in tableLists.
            if (trusteesList != null) {
                for (int i = 0; i < trusteesList.size(); i++) {
                    Hashtable inputs = (Hashtable) trusteesList.get(i);
                    Long value = (Long) inputs.get("INPUT_ID");
                    String key = value.toString();
                    // The input's name is read from INPUT_NAME, or from INPUT_PROPERTY_VALUE when
                    // that key is absent.
                    String INPUT_NAME_KEY = inputs.containsKey("INPUT_NAME") ? "INPUT_NAME" : "INPUT_PROPERTY_VALUE";
                    String inputName = (String) inputs.get(INPUT_NAME_KEY);

                    attributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributelist);
                    reportColumnCrit = null;
                    reportFilterCrit = null;
                    // Reset per input so that each input's multi-values stay in their own table in
                    // multiValuesList.
                    multipleValuesSids = new Hashtable();

                    reportFilterCrit = eds.getListener().getScheduledReportFilterCriteria(reportFilterCrit, eds.getRfConfig(), reportFilterTableNames, key);

                    reportColumnCrit = eds.getRfConfig().getColumnFilterCriteria(reportFilterTableNames, "", eds.getLoginId(), eds.getReportId(), null, eds.getListener().getGenerationId(), rb);

                    list = eds.getListener().getRows(attributelist, attributeProp, Boolean.valueOf(ascending), -1, -1, multipleValuesSids, reportFilterCrit, reportColumnCrit, reportFilterTableNames, eds.getRfConfig());

                    inputParams.put("tableKey", eds.getListener().getTableKey());
                    fillMultipleValues(attributelist, multipleValuesSids, tableKey, list, eds.getRfConfig().getViewType());

                    if (list.size() != 0) {
                        tableLists.put(inputName, list);
                        multiValuesList.put(inputName, multipleValuesSids);
                    }
                }
                // Cleared after the loop, so the summary counts are not limited to any single
                // input.
                reportFilterCrit = null;
            } else {
                // Without inputs, the scheduled report filter is combined with the column filter
                // built for the first scheduled domain. Either may be null, and they are AND-ed
                // only when both exist. An empty domain list makes get(0) throw and fails the
                // export.
                reportFilterCrit = eds.getListener().getScheduledReportFilterCriteria(reportFilterCrit, eds.getRfConfig(), reportFilterTableNames);

                ArrayList schDomainNames = SchedulerUtil.getSchedulerDomains(eds.getScheduleId());

                reportColumnCrit = eds.getRfConfig().getColumnFilterCriteria(reportFilterTableNames, (String) schDomainNames.get(0), eds.getLoginId(), eds.getReportId(), null, eds.getListener().getGenerationId(), rb);
                if (reportFilterCrit == null) {
                    reportFilterCrit = (reportColumnCrit != null) ? reportColumnCrit : null;
                } else {
                    reportFilterCrit = (reportColumnCrit != null) ? reportFilterCrit.and(reportColumnCrit) : reportFilterCrit;
                }
                // Report 957 swaps in export columns and reads through getACERows. The paging loop
                // makes the same choice, so every page uses the same reader.
                if (eds.getReportId() == 957) {
                    attributelist = ReportAttributeHandler.getInstance().getExportColumns(attributelist, eds.getReportId());
                    eds.getListener().updateAttributeList(null, attributelist);
                    list = eds.getListener().getACERows(attributelist, attributeProp, Boolean.valueOf(ascending), startIndex, eds.getNoOfObjToFetch(), multipleValuesSids, reportFilterCrit);
                } else {
                    list = eds.getListener().getRows(attributelist, attributeProp, Boolean.valueOf(ascending), startIndex, eds.getNoOfObjToFetch(), multipleValuesSids, null, reportFilterCrit, reportFilterTableNames, true, eds.getRfConfig());
                }
                fillMultipleValues(attributelist, multipleValuesSids, tableKey, list, eds.getRfConfig().getViewType());
            }
            inputParams.put("tableKey", tableKey);

            exportCount = exportCount + list.size();
            eds.getListener().setExportRowCount(exportCount);

            // Unlike the multi-input path, this unboxes inputParams "showSerialNumber" with no
            // default, so the key must be present.
            boolean showSerialNo = (Boolean) inputParams.get("showSerialNumber");
            int pageColumnWidth = eds.getPageColumnWidth();

            // The summary file name is set and the summary and header parameters filled even when
            // the summary setting is off. Pages count only when the summary renders.
            inputParams.put("AddToPgNumber", AddToPgNumber);
            String summaryFile = getSummaryFileName(eds.getTempExportFilePrefix());
            inputParams.put("filename", summaryFile);
            boolean showReportSummary = ExportUtil.getShowSummary();
            fillSummaryParams(inputParams);
            fillPageHeaderParams(inputParams, null);
            if (showReportSummary) {
                int pageCount = getSummaryReport(eds.getRfConfig().getScheduleId(), inputParams, eds.getListener(), eds.getRfConfig(), reportFilterCrit, null, reportColumnCrit, reportFilterTableNames, null, eds.getRfConfig().getViewType(), "", null);

                if (pageCount > 0) {
                    tempExportedFilesList.add(summaryFile);
                }
                AddToPgNumber += pageCount;
            }

            // tableLists is empty when no inputs were given or every input returned no rows. Both
            // cases take the paged single-table path, which exports nothing for an empty list.
            if (tableLists.isEmpty()) {

                // Widths are sized by inputParams "reportType" rather than EXPORT_TYPE. The same
                // maxColumnWidth rule as in startExport turns them into page widths.
                Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, (String) eds.getInputParams("reportType"), pageColumnWidth, eds.isFlexWidth(), showSerialNo, rb);
                Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
                if (widthValue != null) {
                    pageColumnWidth = widthValue + (columnWidths.size() + 1) * 2;
                }

                int pageWidth = pageColumnWidth + 60;
                inputParams.put("pageColumnWidth", pageColumnWidth);
                inputParams.put("pageWidth", pageWidth);

                // This is the same batch loop as startExport: one temporary file per page, with
                // serial numbers continuing by the fetch size.
                while (!list.isEmpty()) {

                    inputParams.put("serialNo", startIndex);
                    inputParams.put("AddToPgNumber", AddToPgNumber);
                    if (AddToPgNumber > 0) {
                        inputParams.put("showLogo", false);
                    }

                    String tempExportFileName = getTempFileName(eds.getTempExportFilePrefix());
                    inputParams.put("filename", tempExportFileName);

                    // The config's view type is copied into viewOf only when it is non-empty.
                    if (eds.getRfConfig().getViewType() != null && !"".equalsIgnoreCase(eds.getRfConfig().getViewType())) {
                        inputParams.put("viewOf", eds.getRfConfig().getViewType());
                    }

                    int pageCount = exportReport(inputParams, attributelist, list, multipleValuesSids, columnWidths);
                    if (pageCount > 0) {
                        tempExportedFilesList.add(tempExportFileName);
                    }
                    AddToPgNumber += pageCount;
                    if (trusteesList != null) {
                        break;
                    }
                    multipleValuesSids = new Hashtable();
                    startIndex += eds.getNoOfObjToFetch();
                    if (eds.getReportId() == 957) {
                        list = eds.getListener().getACERows(attributelist, attributeProp, Boolean.valueOf(ascending), startIndex, eds.getNoOfObjToFetch(), multipleValuesSids, reportFilterCrit);
                    } else {
                        list = eds.getListener().getRows(attributelist, attributeProp, Boolean.valueOf(ascending), startIndex, eds.getNoOfObjToFetch(), multipleValuesSids, null, reportFilterCrit, reportFilterTableNames, eds.getRfConfig());
                    }

                    if (!list.isEmpty()) {
                        exportCount = exportCount + list.size();
                        fillMultipleValues(attributelist, multipleValuesSids, tableKey, list, eds.getRfConfig().getViewType());
                        columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, (String) eds.getInputParams("reportType"), pageColumnWidth, eds.isFlexWidth(), showSerialNo, rb);
                        widthValue = (Integer) columnWidths.remove("maxColumnWidth");
                        if (widthValue != null) {
                            pageColumnWidth = widthValue + (columnWidths.size() + 1) * 2;
                        }
                        pageWidth = pageColumnWidth + 60;
                        inputParams.put("pageColumnWidth", pageColumnWidth);
                        inputParams.put("pageWidth", pageWidth);
                    }
                }

            } else {
                int numberOfObjects = 0;
                for (Enumeration e = tableLists.keys(); e.hasMoreElements();) {
                    // Each input becomes its own file, and for xlsx its own sheet. Its name is
                    // added to the page header under the localized selected-input label and
                    // appended to the title. Hashtable key order is unspecified, so the inputs
                    // come out in no fixed order.
                    if (EXPORT_TYPE.equalsIgnoreCase("xlsx")) {
                        inputParams.put("isNewSheet", true);
                    }
                    String key = (String) e.nextElement();
                    Map otherParams = new HashMap();
                    otherParams.put(rb.getString("admp.reports.common.text.selected_input"), key);
                    fillPageHeaderParams(inputParams, otherParams);

                    list = (ArrayList) tableLists.get(key);

                    if (!(multiValuesList.isEmpty())) {
                        multipleValuesSids = (Hashtable) multiValuesList.get(key);
                    }

                    Hashtable columnWidths = JRDesignUtil.calculateWidth(attributelist, list, multipleValuesSids, (String) eds.getInputParams("reportType"), pageColumnWidth, eds.isFlexWidth(), showSerialNo, rb);
                    Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
                    if (widthValue != null) {
                        pageColumnWidth = widthValue + (columnWidths.size() + 1) * 2;
                    }
                    int pageWidth = pageColumnWidth + 60;
                    inputParams.put("pageColumnWidth", pageColumnWidth);
                    inputParams.put("pageWidth", pageWidth);
                    inputParams.put("AddToPgNumber", AddToPgNumber);
                    try {

                        // CSV-type exports, csvde included, number rows across inputs: after
                        // inputs of 40 and 25 rows, the third starts at 66. Other formats restart
                        // at 1 for each input.
                        if (EXPORT_TYPE.contains(CSV_EXPORT)) {
                            startIndex = 1 + numberOfObjects;
                        }

                        inputParams.put("serialNo", startIndex);
                        inputParams.put("title", rb.getString(eds.getListener().getTitle()) + " : " + key);

                        String tempReportPdfFileName = getTempFileName(eds.getTempExportFilePrefix());
                        inputParams.put("filename", tempReportPdfFileName);

                        if (eds.getRfConfig().getViewType() != null && !"".equalsIgnoreCase(eds.getRfConfig().getViewType())) {
                            inputParams.put("viewOf", eds.getRfConfig().getViewType());
                        }
                        int pageCount = exportReport(inputParams, attributelist, list, multipleValuesSids, columnWidths);
                        if (pageCount > 0) {
                            tempExportedFilesList.add(tempReportPdfFileName);
                        }
                        AddToPgNumber += pageCount;
                        numberOfObjects = numberOfObjects + list.size();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        System.out.println("Input Params After Filling " + inputParams);
                        EXPORT_STATUS = ExportUtil.FAILURE;
                    }
                }
            }

            try {
                eds.getListener().setExportRowCount(exportCount);
                String ext = EXPORT_TYPE;
                // csvde output gets a .csv extension.
                if (ext.equalsIgnoreCase("csvde")) {
                    ext = "csv";
                }
                String exportFileName = eds.getRfConfig().getReportFileName();
                String exportFileNameWithoutExtension = ExportUtil.getExportFileName((String) inputParams.get("date"), exportFileName, reportName);
                Long scheduleId = eds.getScheduleId();
                exportFileName = exportFileNameWithoutExtension + "." + ext;
                // When the schedule creates no extra folder, the schedule name is appended. With
                // overwrite on, the name is passed through replaceFolderSplChars and the file
                // keeps a fixed name. With overwrite off, a yyyy-MM-dd HH.mm.ss timestamp is also
                // appended, so each run gets its own file.
                if (scheduleId != null && SchedulerUtil.getDontCreateExtraFolder(scheduleId)) {
                    String scheduleName = SchedulerUtil.getSchedulerName(scheduleId);
                    if (SchedulerUtil.getFilesOverWrite(scheduleId)) {
                        scheduleName = CommonUtil.replaceFolderSplChars(scheduleName);
                        exportFileName = exportFileNameWithoutExtension + "_" + scheduleName + "." + ext;
                    } else {
                        exportFileName = exportFileNameWithoutExtension + "_" + scheduleName + "_" + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Long.valueOf(Calendar.getInstance().getTimeInMillis())) + "." + ext;
                    }
                }
                String fullPathOfExportedFile = ExportUtil.getStoragePath(eds.getStoragePath()) + exportFileName;
                OutputStream output = ExportUtil.getStorageOutputStream(fullPathOfExportedFile, "");
                String password = null;
                // In this path only PDF output gets the data source's password.
                if (ext.equalsIgnoreCase("pdf")) {
                    password = eds.getPassword();
                }
                mergeFiles(tempExportedFilesList, output, password, exportFileNameWithoutExtension);
                FileManager.deleteFiles(tempExportedFilesList);
                eds.getListener().setExportFileName(exportFileName);
                try {
                    output.close();
                    output.flush();
                } catch (Exception ex1) {
                    System.out.println(ex1.getMessage());
                }
                // The full path is recorded only when merging succeeds, so an empty return list
                // means the export failed.
                tempExportedReports.add(fullPathOfExportedFile);
                EXPORT_STATUS = ExportUtil.SUCCESS;
            } catch (Exception ex) {
                ex.printStackTrace();
                EXPORT_STATUS = ExportUtil.FAILURE;
            }

        } catch (Exception e) {
            e.printStackTrace();
            EXPORT_STATUS = ExportUtil.FAILURE;
        }
        // EXPORT_STATUS is set on every path above, so the flag always reflects this run.
        setIsExportSuccess();
        return tempExportedReports;
    }

    /**
     * Exports one section per input for "true" reports. Each input in inputParams "trusteesList"
     * is read in full with its own filter and becomes a separate section, file and, for xlsx,
     * sheet, in list order. When the request has rvc filters, only inputs they name are exported.
     * Other reportList values export all management rows as one section named after the report. An
     * optional summary of per-input counts comes first. An exception in any section returns
     * without merging.
     */
    public void startMultiInputReportExport(ExportDataSource eds) {

        try {
            ArrayList tempExportedFilesList = new ArrayList();
            Map inputParams = eds.getInputParams();
            Long loginId = (Long) inputParams.get("loginId");
            String reportList = (String) inputParams.get("reportList");
            String viewOf = (String) inputParams.get("viewOf");
            rb = eds.getRb();
            Integer reportId = (Integer) inputParams.get("reportId");
            reportName = rb.getString((String) inputParams.get("reportName"));

            Hashtable multipleValuesSids = null;
            ArrayList tableNames = new ArrayList();
            Criteria crit = null;
            Criteria criteria = null;
            ArrayList inputList = new ArrayList();
            LinkedHashMap<String, ArrayList> tableLists = new LinkedHashMap<>();
            HashMap<String, String> uniqueVsInputMap = new HashMap();
            boolean uniqueRequired = false;
            Hashtable multiValuesList = new Hashtable();
            int AddToPgNumber = 0;
            int exportCount = 0;
            Criteria dbFilterCriteria = null;

            HashMap memberBasedCriteriaMap = new HashMap();
            String isMemberOfOrMembers = "";

            JSONObject dbFilterDetails = (JSONObject) inputParams.get("dbFilterDetails");
            JSONArray dbFilters = dbFilterDetails == null ? null : dbFilterDetails.getJSONArray("filters");

            // Sorting follows the same fallback as startExport: an unset, -1 or unknown attribute
            // falls back to the report default.
            if (reportList.equals("true")) {
                Integer attributeId = eds.getReqParams().getSortAttribId();
                if (attributeId == null || attributeId.equals(new Integer(-1))) {
                    attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, eds.getColumns());
                }
                Properties attributeProp = ListenerUtil.getAttributeProp(attributeId, eds.getColumns());

                if (attributeProp == null) {
                    attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, eds.getColumns());
                    attributeProp = ListenerUtil.getAttributeProp(attributeId, eds.getColumns());
                }
                // The keys of every rvc filter object are gathered before the loop, because the
                // loop overwrites the request's rvc filters for each input. An input is exported
                // only if its INPUT_ID string is among the keys, and an empty key list admits
                // every input.
                JSONArray rvcList = eds.getReqParams().getRvcFilters();
                ArrayList rvcListKeys = new ArrayList();
                for (int rl = 0; rl < rvcList.length(); rl++) {
                    JSONObject inputs = rvcList.getJSONObject(rl);
                    Iterator e = inputs.keys();
                    while (e.hasNext()) {
                        String key = e.next().toString();
                        rvcListKeys.add(key);
                    }
                }
                ArrayList trusteesList = (ArrayList) inputParams.get("trusteesList");
                for (int i = 0; i < trusteesList.size(); i++) {
                    Hashtable inputs = (Hashtable) trusteesList.get(i);
                    Long value = (Long) inputs.get("INPUT_ID");
                    String key = value.toString();
                    String INPUT_NAME_KEY = inputs.containsKey("INPUT_NAME") ? "INPUT_NAME" : "INPUT_PROPERTY_VALUE";
                    // Once any input has an INPUT_OBJECT_ID, section keys are taken through
                    // uniqueVsInputMap. That map holds the input's original name, not the name
                    // rewritten below for permission results.
                    String uniqueInputName = (String) inputs.get("INPUT_OBJECT_ID");
                    String inputName = (String) inputs.get(INPUT_NAME_KEY);
                    if (uniqueInputName != null) {
                        uniqueVsInputMap.put(uniqueInputName, inputName);
                        uniqueRequired = true;
                    }
                    if (!(rvcListKeys.size() <= 0) && !rvcListKeys.contains(key)) {
                        continue;
                    }
                    // inputList records every admitted input's ID and original name. It is later
                    // handed to getSummaryReport for the per-input table.
                    Hashtable hash = new Hashtable();
                    hash.put("INPUT_ID", value);
                    hash.put("INPUT_NAME", inputName);
                    inputList.add(hash);
                    // For the permission-search result table, the input name is JSON whose values
                    // are joined with ", ". For example, two keys with values x and y give "x, y",
                    // in the JSONObject's key order.
                    if (eds.getListener().getResultTableName().equalsIgnoreCase("ADSMSearchPermissionResult")) {
                        JSONObject inputJSON = new JSONObject(inputName);
                        inputName = "";
                        for (Iterator it = inputJSON.keys(); it.hasNext();) {
                            String inputKey = (String) it.next();
                            String inputValue = inputJSON.getString(inputKey);
                            if (!(inputName.equals(""))) {
                                inputName = inputName + ", ";
                            }
                            inputName = inputName + inputValue;
                        }
                    }
                    // For the ACL result table, the columns become export columns and the criteria
                    // come from column search plus result filters. multipleValuesSids is assigned
                    // only in the other branch, and when it is null an empty table is stored for
                    // the section.
                    if (eds.getListener().getResultTableName().equalsIgnoreCase("ADSMACLsReportResult")) {
                        eds.setColumns(ReportAttributeHandler.getInstance().getExportColumns(eds.getColumns(), reportId));
                        crit = ReportResultUtil.getColumnSearchCriteria(eds.getColumns(), eds.getReqParams(), tableNames);
                        criteria = crit;
                        crit = eds.getListener().getReportResultFilterCriteria(eds.getReqParams(), crit);
                        ArrayList list = eds.getListener().getACERows(eds.getColumns(), attributeProp, Boolean.valueOf(eds.getReqParams().isSortOrder()), -1, -1, multipleValuesSids, crit);
                        if (list.size() != 0) {
                            exportCount = exportCount + list.size();
                            tableLists.put((uniqueRequired ? uniqueVsInputMap.get(uniqueInputName) : inputName), list);
                            if (multipleValuesSids != null) {
                                multiValuesList.put((uniqueRequired ? uniqueVsInputMap.get(uniqueInputName) : inputName), multipleValuesSids);
                            } else {
                                multiValuesList.put((uniqueRequired ? uniqueVsInputMap.get(uniqueInputName) : inputName), new Hashtable());
                            }
                        }
                    } else {
                        // Each input gets a fresh multi-value table, column search and DB filters.
                        // The request's rvc filters are then replaced by one {inputId, objectGUID}
                        // entry, so getReportResultFilterCriteria limits rows to this input.
                        multipleValuesSids = new Hashtable();
                        // customization for filter criteria
                        Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(eds.getColumns(), eds.getReqParams(), tableNames);
                        criteria = columnSearchCriteria;

                        if (dbFilters != null && !dbFilters.isEmpty()) {
                            HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters, tableNames, rb);
                            dbFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");
                            isMemberOfOrMembers = (String) dbCriteriaMap.get("isMemberOfOrMembers");

                            memberBasedCriteriaMap.put("isMembersBasedListPresent", dbCriteriaMap.get("isMembersBasedListPresent"));
                            memberBasedCriteriaMap.put("memberbasedCritList", dbCriteriaMap.get("memberbasedCritList"));
                        }
                        JSONArray rvcFilters = new JSONArray();
                        JSONObject json = new JSONObject();
                        json.put("inputId", key);
                        json.put("objectGUID", inputName);
                        rvcFilters.put(json);
                        eds.getReqParams().setRvcFilters(rvcFilters);

                        Criteria resultTableCriteria = eds.getListener().getReportResultFilterCriteria(eds.getReqParams(), crit);

                        ArrayList list;
                        // UsersForGroupsListener is read through the getRows overload that takes
                        // two extra boolean flags, passed here as false and true.
                        if (eds.getListener() instanceof UsersForGroupsListener) {
                            list = eds.getListener().getRows(eds.getColumns(), attributeProp, Boolean.valueOf(eds.getReqParams().isSortOrder()), -1, -1, multipleValuesSids, resultTableCriteria, columnSearchCriteria, dbFilterCriteria, tableNames, false, true, isMemberOfOrMembers, memberBasedCriteriaMap, viewOf);
                        } else {
                            list = eds.getListener().getRows(eds.getColumns(), attributeProp, Boolean.valueOf(eds.getReqParams().isSortOrder()), -1, -1, multipleValuesSids, resultTableCriteria, columnSearchCriteria, dbFilterCriteria, tableNames, isMemberOfOrMembers, memberBasedCriteriaMap, viewOf);
                        }
                        // The key comes from the request's generation and is stored for the
                        // renderer before multi-values are filled for this input.
                        String tableKey = getTableKey(eds, eds.getReqParams().getGenerationId());
                        inputParams.put("tableKey", tableKey);
                        fillMultipleValues(eds, multipleValuesSids, list, viewOf, reportList, false, Integer.valueOf(eds.getReqParams().getReportId()), loginId, tableKey);
                        if (list.size() != 0) {
                            exportCount = exportCount + list.size();
                            tableLists.put(uniqueRequired ? uniqueVsInputMap.get(uniqueInputName) : inputName, list);
                            if (multipleValuesSids != null) {
                                multiValuesList.put(uniqueRequired ? uniqueVsInputMap.get(uniqueInputName) : inputName, multipleValuesSids);
                            } else {
                                multiValuesList.put(uniqueRequired ? uniqueInputName : inputName, new Hashtable());
                            }
                        }
                    }
                }
            } else {
                // Other reportList values read all management rows with no sort column and crit
                // still null. The status column is added, and the rows form one section keyed by
                // reportName.
                multipleValuesSids = new Hashtable();
                ArrayList list = ReportResultUtil.getModifyRows(eds.getListener().getMgmtGenerationId(), eds.getListener().getBaseTableName(), eds.getListener().getMgmtResultTableName(), eds.getColumns(), null, Boolean.valueOf(eds.getReqParams().isSortOrder()), -1, -1, multipleValuesSids, crit);
                eds.addStatusColumn();
                tableLists.put(reportName, list);
                multiValuesList.put(reportName, multipleValuesSids);
                exportCount = exportCount + list.size();
            }

            if (reportList.equals("true")) {
                inputParams.put("title", rb.getString(eds.getListener().getTitle()));
            }
            // The Description label must be in inputParams before fillSummaryParams and
            // fillPageHeaderParams run, because both use it as the label key for desc.
            inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
            // When showSerialNumber is absent, the ExportUtil default applies.
            boolean showSerialNo = inputParams.containsKey("showSerialNumber") ? (boolean) inputParams.get("showSerialNumber") : ExportUtil.getShowSerialNo();
            Integer pageColumnWidth = eds.getPageColumnWidth();
            Integer pageWidth = 0;
            Integer widthValue = 0;

            boolean showSummary = ExportUtil.getShowSummary();
            fillSummaryParams(inputParams);
            fillPageHeaderParams(inputParams, null); 
            // Report 6052 never gets a summary here. The summary receives inputList for the input
            // table, no report filter, and the column search built for the last input.
            if (reportList.equals("true") && (reportId != 6052) && showSummary) {

                String summaryFile = getSummaryFileName(eds.getTempExportFilePrefix());
                inputParams.put("filename", summaryFile);
                
                int pageCount = getSummaryReport(null, inputParams, eds.getListener(), null, null, criteria, dbFilterCriteria, tableNames,inputList, viewOf, isMemberOfOrMembers, memberBasedCriteriaMap);
                if (pageCount > 0) {
                    tempExportedFilesList.add(summaryFile);
                }
                AddToPgNumber += pageCount;
            }

            int numberOfObjects = 0;
            for (Map.Entry<String, ArrayList> e : tableLists.entrySet()) {
                if (EXPORT_TYPE.equalsIgnoreCase(XLSX_EXPORT)) {
                    inputParams.put("isNewSheet", true);
                }
                String key = e.getKey();
                Map otherParams = new HashMap();
                otherParams.put(rb.getString("admp.reports.common.text.selected_input"), key);
                fillPageHeaderParams(inputParams, otherParams);

                ArrayList list = tableLists.get(key);
                if (!(multiValuesList.isEmpty())) {
                    multipleValuesSids = (Hashtable) multiValuesList.get(key);
                }
                // After each section's widths are stored, pageColumnWidth is reset to the data
                // source default, so one wide section does not widen the next.
                Hashtable columnWidths = JRDesignUtil.calculateWidth(eds.getColumns(), list, multipleValuesSids, EXPORT_TYPE, null, new Hashtable(), pageColumnWidth, eds.isFlexWidth(), showSerialNo, false, rb, viewOf);
                widthValue = (Integer) columnWidths.remove("maxColumnWidth");
                if (widthValue != null) {
                    pageColumnWidth = widthValue + (columnWidths.size() + 1) * 2;
                }
                pageWidth = pageColumnWidth + 60;
                inputParams.put("pageColumnWidth", pageColumnWidth);
                inputParams.put("pageWidth", pageWidth);
                pageColumnWidth = eds.getPageColumnWidth();
                inputParams.put("AddToPgNumber", AddToPgNumber);
                try {
                    int startIndex = 1;

                    // CSV-type exports continue numbering across sections: after sections of 10
                    // and 5 rows, the third starts at 16. Other formats start each section at 1.
                    if (EXPORT_TYPE.contains(CSV_EXPORT)) {
                        startIndex = startIndex + numberOfObjects;
                    }
                    inputParams.put("serialNo", startIndex);
                    inputParams.put("AddToPgNumber", AddToPgNumber);
                    if (reportList.equals("true")) {
                        inputParams.put("title", rb.getString(eds.getListener().getTitle()) + " : " + key);
                    }
                    // After the first pages, the logo is hidden for later sections, except in
                    // xlsx.
                    if (AddToPgNumber > 0 && !(EXPORT_TYPE.contains(XLSX_EXPORT))) {
                        inputParams.put("showLogo", false);
                    }

                    String tempExportFileName = getTempFileName(eds.getTempExportFilePrefix());
                    inputParams.put("filename", tempExportFileName);
                    int pageCount = exportReport(inputParams, eds.getColumns(), list, multipleValuesSids, columnWidths);
                    if (pageCount > 0) {
                        tempExportedFilesList.add(tempExportFileName);
                    }
                    AddToPgNumber += pageCount;
                    numberOfObjects = numberOfObjects + list.size();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.println("Input Params After Filling " + inputParams);
                    return;
                }

            }

            eds.getListener().setExportRowCount(exportCount);
            String ext = eds.getExtensionType(EXPORT_TYPE);

            String exportFileName = (String) inputParams.get("fileName");
            String exportFileNameWithoutExtension = ExportUtil.getExportFileName((String) inputParams.get("date"), exportFileName, reportName);
            exportFileName = exportFileNameWithoutExtension + "." + ext;

            // Delivery matches startExport: HTML print preview without a password goes to the
            // print writer, and everything else to the output stream.
            if (EXPORT_TYPE.equalsIgnoreCase(HTML_EXPORT) && eds.isPrintPreview() && !(eds.isPasswordPresent())) {

                mergeFiles(tempExportedFilesList, null, null, exportFileNameWithoutExtension);
                ExportUtil.sendFileToWriter((String) tempExportedFilesList.get(0), eds.getPrintWriter());

            } else {
                mergeFiles(tempExportedFilesList, eds.getOutputStream(), eds.getPassword(), exportFileNameWithoutExtension);
            }

            FileManager.deleteFiles(tempExportedFilesList);
            eds.getListener().setExportFileName(exportFileName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds SUMMARY_PARAMS on each call. Labels are read from inputParams under actionTxt,
     * Description, domainTxt and "Generated at", and the values under modifyType, desc, domain and
     * date. Workflow request exports omit action, description and date. The report name is keyed
     * by a bundle key, is left out for "mgmt" and when reportList is null, and the workflow labels
     * are localized here.
     */
    private void fillSummaryParams(Map inputParams) {
        Map summaryParams = new HashMap();
        try {
            String reportList = (String) inputParams.get("reportList");
            Boolean isWFRequestExport = inputParams.containsKey("isWFRequestExport") ? (Boolean) inputParams.get("isWFRequestExport") : false;

            if (inputParams.get("modifyType") != null && !isWFRequestExport) {
                summaryParams.put(inputParams.get("actionTxt"), inputParams.get("modifyType"));
            }
            if (inputParams.get("desc") != null && !isWFRequestExport) {
                summaryParams.put(inputParams.get("Description"), inputParams.get("desc"));
            }
            if (inputParams.get("domain") != null) {
                summaryParams.put(inputParams.get("domainTxt"), inputParams.get("domain"));
            }
            if (inputParams.get("date") != null && !isWFRequestExport) {
                summaryParams.put(inputParams.get("Generated at"), inputParams.get("date"));
            }
            if (reportList != null && !reportList.equalsIgnoreCase("mgmt")) {
                summaryParams.put("admp.reports.dashboard.report_name", reportName);
            }
            if (inputParams.get("subject") != null) {
                summaryParams.put(rb.getString("admp.workflow.viewrequest.attribname.subject"), inputParams.get("subject"));
            }
            if (inputParams.get("creationTime") != null) {
                summaryParams.put(rb.getString("reports.attributes.creation_time"), inputParams.get("creationTime"));
            }
            if (inputParams.get("createdBy") != null) {
                summaryParams.put(rb.getString("admp.workflow.attrib_disp_name.createdby"), inputParams.get("createdBy"));
            }
            inputParams.put("SUMMARY_PARAMS", summaryParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds HEADER_PARAMS with the description and date, using the same label entries as the
     * summary, then adds otherParams, which win on a key clash. Unlike the summary, nothing is
     * suppressed for workflow requests.
     */
    private void fillPageHeaderParams(Map inputParams, Map otherParams) {
        Map headerParams = new HashMap();
        try {
            if (inputParams.get("desc") != null) {
                headerParams.put(inputParams.get("Description"), inputParams.get("desc"));
            }
            if (inputParams.get("date") != null) {
                headerParams.put(inputParams.get("Generated at"), inputParams.get("date"));
            }
            if (otherParams != null) {
                headerParams.putAll(otherParams);
            }
            inputParams.put("HEADER_PARAMS", headerParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports an advanced report. It picks a data view layout, puts any extra columns into
     * inputParams, and hands file production to AdvancedReportsExportUtil with this exporter, so
     * this class's hooks render each file. Scheduled runs get the file list back without delivery.
     * Interactive runs stream either a zip or the first file. The returned list holds whatever was
     * assigned before any exception.
     */
    public ArrayList startAdvReportExport(ExportDataSource exportDS) {
        ArrayList toBeZippedFiles = new ArrayList();
        try {

            Map inputParams = exportDS.getInputParams();
            // The default is the single-file-by-grouping view. Only report ID 40 reads
            // EXPORT_DATA_VIEW from the export settings.
            String exportViewType = ReportsUtil.getExportDataViewDescription("SINGLE_FILE_BY_GROUPING");
            Integer reportId = (Integer) inputParams.get("REPORT_ID");

            // Here the bundle comes from inputParams "rb", not from the data source.
            rb = (AdventNetResourceBundle) inputParams.get("rb");
            HashMap parameterMap = (HashMap) inputParams.get("PARAMETER_MAP");
            reportName = (String) parameterMap.get("REPORT_NAME");

            int pageColumnWidth = exportDS.getPageColumnWidth();
            int pageWidth = 0;
            HashMap exportParams = (HashMap) inputParams.get("EXPORT_SETTINGS");
            // No widths are calculated at this level; the page is the default column width plus
            // 60.
            pageWidth = pageColumnWidth + 60;

            inputParams.put("pageColumnWidth", pageColumnWidth);
            inputParams.put("pageWidth", pageWidth);

            if (EXPORT_TYPE.equalsIgnoreCase(PDF_EXPORT)) {
                inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
            }
            if (reportId == 40 && exportParams.containsKey("EXPORT_DATA_VIEW")) {
                exportViewType = (String) exportParams.get("EXPORT_DATA_VIEW");
            }
            ArrayList exportViewsList = null;
            if (inputParams.containsKey("EXPORT_VIEWS_LIST")) {
                exportViewsList = (ArrayList) inputParams.get("EXPORT_VIEWS_LIST");
            }
            String exportView = (String) inputParams.get("EXPORT_VIEW");
            boolean isIntersect = (exportView != null && exportView.equals("intersect"));
            inputParams.put("IS_INTERSECT", isIntersect);
            HashMap exportResult = (HashMap) inputParams.get("EXPORT_RESULT");
            String storageDir = (String) inputParams.get("STORAGE_PATH");
            ArrayList cvcOutputFilters = (ArrayList) inputParams.get("CVC_OUTPUT_FILTERS");
            DataObject rvcDataObject = (DataObject) inputParams.get("RVC_DATA_OBJECT");
            inputParams.put("locale", exportDS.getRvReqParams().getLocale());

            // Both flags default to false when absent. Custom reports use application ID 1, and
            // others look it up by report ID.
            boolean isCustomReport = inputParams.containsKey("IS_CUSTOM_REPORT") ? (boolean) inputParams.get("IS_CUSTOM_REPORT") : false;
            boolean isForScheduler = inputParams.containsKey("isScheduledReport") ? (boolean) inputParams.get("isScheduledReport") : false;

            Integer iamAppId = 1;
            if (!isCustomReport) {
                iamAppId = RVColumnUtil.getIamAppIdForReportId(reportId);
            }
            inputParams.put("iamAppId", iamAppId);

            // For separate files, intersect or not chooses the helper. Single-file output always
            // adds an Object Class column (ID 1000000) and, unless intersecting, a
            // members-of-specified-groups column (ID 1000001). The Object Class display name is
            // literal text, not a bundle key.
            if (exportViewType.equalsIgnoreCase(ReportsUtil.getExportDataViewDescription("SEPARATE_FILES"))) {
                if (isIntersect) {
                    toBeZippedFiles = AdvancedReportsExportUtil.exportToSeparateFilesWithIntersect(this, exportViewsList, exportDS.getRvReqParams(), cvcOutputFilters, EXPORT_TYPE, rvcDataObject, storageDir, rb, isForScheduler, exportResult, inputParams);
                } else {
                    toBeZippedFiles = AdvancedReportsExportUtil.exportToSeparateFiles(this, exportViewsList, exportDS.getRvReqParams(), cvcOutputFilters, EXPORT_TYPE, rvcDataObject, storageDir, rb, isForScheduler, exportResult, inputParams);
                }

            } else if (exportViewType.equalsIgnoreCase(ReportsUtil.getExportDataViewDescription("SINGLE_FILE"))) {
                ArrayList columnList = new ArrayList();
                Map m = new HashMap();
                m.put("ATTRIB_DISP_NAME", "Object Class");
                m.put("ATTRIB_COLUMN_NAME", "OBJECT_CLASS");
                m.put("ATTRIB_ID", 1000000);
                columnList.add(m);
                if (exportView == null || !exportView.equals("intersect")) {
                    m = new HashMap();
                    m.put("ATTRIB_ID", 1000001);
                    m.put("ATTRIB_DISP_NAME", rb.getString("admp.reports.common.members_of_specified_groups"));
                    m.put("ATTRIB_COLUMN_NAME", "MEMBER_OF_SPECIFIED_GROUPS");
                    columnList.add(m);
                }
                inputParams.put("ADDITIONAL_COLUMNS", columnList);
                inputParams.put("ADD_OBJ_CLASS_COLUMN", true);
                toBeZippedFiles = AdvancedReportsExportUtil.exportToSingleFile(this, exportViewsList, exportDS.getRvReqParams(), cvcOutputFilters, EXPORT_TYPE, rvcDataObject, storageDir, rb, isForScheduler, exportResult, inputParams);
            } else {
                // The grouping view adds only the members column, and skips it for intersect.
                // Object class is requested through ADD_OBJ_CLASS_COLUMN rather than a column, and
                // the separate-files-with-intersect helper does the export.
                if (exportView == null || !exportView.equals("intersect")) {
                    ArrayList columnList = new ArrayList();
                    Map m = new HashMap();
                    m.put("ATTRIB_ID", 1000001);
                    m.put("ATTRIB_DISP_NAME", rb.getString("admp.reports.common.members_of_specified_groups"));
                    m.put("ATTRIB_COLUMN_NAME", "MEMBER_OF_SPECIFIED_GROUPS");
                    columnList.add(m);
                    inputParams.put("ADDITIONAL_COLUMNS", columnList);
                }
                inputParams.put("ADD_OBJ_CLASS_COLUMN", true);
                toBeZippedFiles = AdvancedReportsExportUtil.exportToSeparateFilesWithIntersect(this, exportViewsList, exportDS.getRvReqParams(), cvcOutputFilters, EXPORT_TYPE, rvcDataObject, storageDir, rb, isForScheduler, exportResult, inputParams);
            }
            // Scheduled runs return before the password lookup and delivery, leaving the files to
            // the caller.
            if (isForScheduler) {
                return toBeZippedFiles;
            }

            String password = PasswordUtil.getExportFilePassword(exportDS.getRvReqParams().getLoginId());
            // Without a password, only separate non-PDF files are zipped, and otherwise the first
            // produced file is saved under the export settings' fileName. A non-empty password
            // always zips.
            if (password == null || password.isEmpty()) {
                if (exportViewType.equalsIgnoreCase(ReportsUtil.getExportDataViewDescription("SEPARATE_FILES")) && !(EXPORT_TYPE.equalsIgnoreCase(PDF_EXPORT))) {
                    ZipUtility.makeZip(storageDir, password, toBeZippedFiles, null, null, exportDS.getOutputStream());
                } else {
                    String exportFileName = (String) exportParams.get("fileName");
                    ExportUtil.saveExportedFile((String) toBeZippedFiles.get(0), "", exportFileName, exportDS.getOutputStream());
                }
            } else {
                ZipUtility.makeZip(storageDir, password, toBeZippedFiles, null, null, exportDS.getOutputStream());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return toBeZippedFiles;
    }

    /**
     * Exports rows built from the report result JSON instead of the database. Each data.tableView
     * entry becomes one row, with its Path under key -1 and the value from GPOReportResultUtil
     * under key -2. All rows go to one file in a single exportReport call, and the output is named
     * from ADMPReport, the date and the report name.
     */
    public void startGPOSettingsExport(ExportDataSource exportDS) {
        ArrayList tempExportedFilesList = new ArrayList();
        Map inputParams = exportDS.getInputParams();
        Long loginId = (Long) inputParams.get("loginId");
        String viewOf = (String) inputParams.get("viewOf");
        rb = exportDS.getRb();
        int exportCount = 0;
        try {
            inputParams.put("title", rb.getString(exportDS.getListener().getTitle()));
            reportName = rb.getString((String) inputParams.get("reportName"));
            int startIndex = 1;
            inputParams.put("viewOf", viewOf);

            Long generationId;
            if (exportDS.getReqParams() != null) {
                generationId = exportDS.getReqParams().getGenerationId();
            } else {
                generationId = exportDS.getListener().getGenerationId();
            }
            ArrayList list = new ArrayList();

            JSONObject reportResult = exportDS.getReportResult();
            // getJSONObject and getJSONArray throw when data or tableView is missing, and the
            // catch ends the export.
            JSONArray tableViewArr = reportResult.getJSONObject("data").getJSONArray("tableView");

            for (int i = 0; i < tableViewArr.length(); i++) {
                JSONObject curObject = tableViewArr.getJSONObject(i);
                Hashtable resultTable = new Hashtable();
                resultTable.put(-1, curObject.getString("Path"));
                resultTable.put(-2, GPOReportResultUtil.getDataFromCurrentObj(curObject));
                list.add(resultTable);
            }

            String tableKey = getTableKey(exportDS, generationId);
            inputParams.put("tableKey", tableKey);
            exportCount = list.size();

            fillSummaryParams(inputParams);
            // HTML output gets no page header parameters.
            if (!(EXPORT_TYPE.equalsIgnoreCase(HTML_EXPORT))) {
                fillPageHeaderParams(inputParams, null);
            }

            int pageColumnWidth = exportDS.getPageColumnWidth();
            // These widths only size the page. The row export below uses the data source's own
            // column widths.
            Hashtable columnWidths = JRDesignUtil.calculateWidth(exportDS.getColumns(), list, new Hashtable(), EXPORT_TYPE, null, new Hashtable(), ExportUtil.columnWidth, false, ExportUtil.getShowSerialNo(), false, rb, "default", loginId);
            Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
            if (widthValue != null) {
                pageColumnWidth = widthValue + (columnWidths.size() + 1) * 2;
            }
            int pageWidth = pageColumnWidth + 60;
            int AddToPgNumber = 0;
            inputParams.put("AddToPgNumber", AddToPgNumber);
            inputParams.put("pageColumnWidth", pageColumnWidth);
            inputParams.put("pageWidth", pageWidth);
            if (EXPORT_TYPE.equalsIgnoreCase(XLSX_EXPORT)) {
                fillSummaryReport(inputParams, new ArrayList(), new ArrayList(), null); // summary call with no data for xlsx
            }

            inputParams.put("serialNo", startIndex);
            inputParams.put("AddToPgNumber", AddToPgNumber);
            if (AddToPgNumber > 0) {
                inputParams.put("showLogo", false);
            }
            String tempExportFileName = getTempFileName(exportDS.getTempExportFilePrefix());
            inputParams.put("filename", tempExportFileName);
            int pageCount = exportReport(inputParams, exportDS.getColumns(), list, new Hashtable(), exportDS.getColumnWidths());
            if (pageCount > 0) {
                tempExportedFilesList.add(tempExportFileName);
            }
            exportDS.getListener().setExportRowCount(exportCount);
            String ext = exportDS.getExtensionType(EXPORT_TYPE);
            String exportFileName = "ADMPReport";
            String exportFileNameWithoutExtension = ExportUtil.getExportFileName((String) inputParams.get("date"), exportFileName, reportName);
            exportFileName = exportFileNameWithoutExtension + "." + ext;

            if (EXPORT_TYPE.equalsIgnoreCase(HTML_EXPORT) && exportDS.isPrintPreview() && !(exportDS.isPasswordPresent())) {
                mergeFiles(tempExportedFilesList, null, null, exportFileNameWithoutExtension);
                ExportUtil.sendFileToWriter((String) tempExportedFilesList.get(0), exportDS.getPrintWriter());
            } else {
                mergeFiles(tempExportedFilesList, exportDS.getOutputStream(), exportDS.getPassword(), exportFileNameWithoutExtension);
            }
            FileManager.deleteFiles(tempExportedFilesList);
            exportDS.getListener().setExportFileName(exportFileName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports rows the data source supplies ready-made, with their columns, widths and
     * multi-values, in one batch with no fetching. The output name is inputParams "fileName" as
     * given, without date-based naming. Unlike the other paths, the listener's row count and file
     * name are not set.
     */
    public void startCustomExport(ExportDataSource exportDS) {
        try {
            ArrayList tempExportedFilesList = new ArrayList();
            Map inputParams = exportDS.getInputParams();
            rb = exportDS.getRb();
            reportName = rb.getString((String) inputParams.get("reportName"));
            try {
                int startIndex = 1;
                ArrayList list = exportDS.getExportData();

                fillSummaryParams(inputParams);
                // Only PDF gets page header parameters here.
                if (EXPORT_TYPE.equalsIgnoreCase(PDF_EXPORT)) {
                    fillPageHeaderParams(inputParams, null);
                }

                int pageColumnWidth = exportDS.getPageColumnWidth();
                Hashtable columnWidths = exportDS.getColumnWidths();
                Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
                if (widthValue != null) {
                    pageColumnWidth = widthValue + (columnWidths.size() + 1) * 2;
                }
                int pageWidth = pageColumnWidth + 60;
                int AddToPgNumber = 0;
                inputParams.put("AddToPgNumber", AddToPgNumber);
                inputParams.put("pageColumnWidth", pageColumnWidth);
                inputParams.put("pageWidth", pageWidth);
                if (EXPORT_TYPE.equalsIgnoreCase(XLSX_EXPORT)) {
                    fillSummaryReport(inputParams, new ArrayList(), new ArrayList(), null); // summary call with no data for xlsx
                }

                inputParams.put("serialNo", startIndex);
                inputParams.put("AddToPgNumber", AddToPgNumber);
                if (AddToPgNumber > 0) {
                    inputParams.put("showLogo", false);
                }
                String tempExportFileName = getTempFileName(exportDS.getTempExportFilePrefix());
                inputParams.put("filename", tempExportFileName);
                int pageCount = exportReport(inputParams, exportDS.getColumns(), list, exportDS.getMultipleValuesSids(), columnWidths);
                if (pageCount > 0) {
                    tempExportedFilesList.add(tempExportFileName);
                }

                String exportFileName = (String) inputParams.get("fileName");

                if (EXPORT_TYPE.equalsIgnoreCase(HTML_EXPORT) && exportDS.isPrintPreview() && !(exportDS.isPasswordPresent())) {

                    mergeFiles(tempExportedFilesList, null, null, exportFileName);
                    ExportUtil.sendFileToWriter((String) tempExportedFilesList.get(0), exportDS.getPrintWriter());

                } else {
                    mergeFiles(tempExportedFilesList, exportDS.getOutputStream(), exportDS.getPassword(), exportFileName);
                }

                FileManager.deleteFiles(tempExportedFilesList);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports a workflow request as a task summary plus one result section per task data source,
     * all written into one file by exportWFRequestReport. The first data source supplies the
     * bundle, temp prefix, print writer, stream and password, so the list must not be empty. The
     * bundle and name are resolved before the try, so a failure there reaches the caller.
     */
    public void startWorkflowRequestExport(Map inputParams, ArrayList taskSummaryColumns, Hashtable taskSummaryColumnWidths, ArrayList taskSummaryData, ArrayList<ExportDataSource> taskResultDataSources) {
        ArrayList tempExportedFilesList = new ArrayList();
        rb = taskResultDataSources.get(0).getRb();
        reportName = rb.getString((String) inputParams.get("reportName"));

        try {
            boolean isNotification = inputParams.containsKey("isNotification") ? (boolean) inputParams.get("isNotification") : false;

            fillSummaryParams(inputParams);
            if (EXPORT_TYPE.equalsIgnoreCase(PDF_EXPORT)) {
                fillPageHeaderParams(inputParams, null);
            }

            inputParams.put("AddToPgNumber", 0);
            String tempExportFileName;
            // Notifications with a storage directory write straight to that directory. For
            // example, storageDir D:\exports with fileName req12 and type pdf gives
            // D:\exports\req12.pdf, and that file is kept after merging.
            if (inputParams.get("storageDir") != null && isNotification) {
                tempExportFileName = inputParams.get("storageDir") + "\\" + inputParams.get("fileName") + "." + EXPORT_TYPE;
            } else {
                tempExportFileName = getTempFileName(taskResultDataSources.get(0).getTempExportFilePrefix());
            }
            inputParams.put("filename", tempExportFileName);
            inputParams.put("serialNo", 1);
            // A bundle key for the renderer's task summary table header.
            inputParams.put("summary_table_header_txt", "admp.workflow.view_request.text.task_details");

            // Only xlsx renders the task summary through fillSummaryReport, wrapped as one-element
            // lists to fit its parallel-list form.
            if (EXPORT_TYPE.equalsIgnoreCase(XLSX_EXPORT)) {
                ArrayList taskSummaryColumnsList = new ArrayList();
                taskSummaryColumnsList.add(taskSummaryColumns);
                ArrayList taskSummaryDataList = new ArrayList();
                taskSummaryDataList.add(taskSummaryData);
                fillSummaryReport(inputParams, taskSummaryColumnsList, taskSummaryDataList, null);
            }

            for (ExportDataSource exportDS : taskResultDataSources) {
                // The widest data source sets the page. For example, sources yielding 500 and 720
                // leave pageColumnWidth 720 and pageWidth 780, and any larger width already in
                // inputParams is kept.
                int pageColumnWidth = exportDS.getPageColumnWidth();
                Hashtable columnWidths = exportDS.getColumnWidths();
                Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
                if (widthValue != null) {
                    pageColumnWidth = widthValue + (columnWidths.size() + 1) * 2;
                }
                int pageWidth = pageColumnWidth + 60;

                // Update only if the new width is bigger than the existing one.
                if (inputParams.containsKey("pageColumnWidth")) {
                    Integer previousPageColumnWidth = (Integer) inputParams.get("pageColumnWidth");
                    if (previousPageColumnWidth < pageColumnWidth) {
                        inputParams.put("pageColumnWidth", pageColumnWidth);
                    }
                } else {
                    inputParams.put("pageColumnWidth", pageColumnWidth);
                }

                if (inputParams.containsKey("pageWidth")) {
                    Integer previousDSPageWidth = (Integer) inputParams.get("pageWidth");
                    if (previousDSPageWidth < pageWidth) {
                        inputParams.put("pageWidth", pageWidth);
                    }
                } else {
                    inputParams.put("pageWidth", pageWidth);
                }
            }

            int pageCount = exportWFRequestReport(inputParams, taskSummaryColumns, taskSummaryColumnWidths, taskSummaryData, taskResultDataSources);
            if (pageCount > 0) {
                tempExportedFilesList.add(tempExportFileName);
            }
            String exportFileName = (String) inputParams.get("fileName");

            if (EXPORT_TYPE.equalsIgnoreCase(HTML_EXPORT) && taskResultDataSources.get(0).isPrintPreview() && !(taskResultDataSources.get(0).isPasswordPresent())) {

                mergeFiles(tempExportedFilesList, null, null, exportFileName);
                ExportUtil.sendFileToWriter((String) tempExportedFilesList.get(0), taskResultDataSources.get(0).getPrintWriter());

            } else {
                mergeFiles(tempExportedFilesList, taskResultDataSources.get(0).getOutputStream(), taskResultDataSources.get(0).getPassword(), exportFileName);
            }

            if (!isNotification) {
                FileManager.deleteFiles(tempExportedFilesList);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats a multi-valued cell. A list is joined with ";" for csv and csvde and with "; "
     * otherwise, so [a, b] gives "a;b" or "a; b". A Hashtable supplies its prebuilt valuesStr. An
     * absent value or an empty result becomes "-".
     */
    String getValue(Hashtable multipleValuesHash, Integer attribId) {
        String value = "";
        Object columnValue = multipleValuesHash.get(attribId);
        if (columnValue instanceof ArrayList) {
            ArrayList values = (ArrayList) columnValue;
            if (values != null) {
                StringBuilder sb = new StringBuilder();
                int k=0;
                for (; k < values.size() ; k++) {
                    // A separator is added only after non-empty text, so ["", "b"] yields "b" with
                    // no leading separator.
                    if (sb.length() != 0) {
                        if (EXPORT_TYPE.equalsIgnoreCase(CSV_EXPORT) || EXPORT_TYPE.equalsIgnoreCase("csvde")) {
                            sb.append(";");
                        } else {
                            sb.append("; ");
                        }
                    }
                    sb.append(values.get(k));
                }
                value = sb.toString();
            }
        }
        if (columnValue instanceof Hashtable) {
            Hashtable values = (Hashtable) columnValue;

            value = (String) values.get("valuesStr");
        }
        if (value.equals("")) {
            value = "-";
        }
        return value;

    }
    
    /**
     * Meaningful only after startScheduledReportExport, which is the only path that updates the
     * flag.
     */
    public boolean getIsExportSuccess() {
        return isExportSuccess;
    }
    
    /**
     * Requires EXPORT_STATUS to be set and compares it case-insensitively, so a PROCESSING or
     * FAILURE status both give false.
     */
    void setIsExportSuccess() {
        if (EXPORT_STATUS.equalsIgnoreCase(ExportUtil.SUCCESS)) {
            isExportSuccess = true;
        } else {
            isExportSuccess = false;
        }
    }

    /**
     * Starts from the listener's key. For result tables that ReportHandler marks as table-name
     * based, a generation with a result table available switches the key to UNIQUE_ID.
     */
    private String getTableKey(ExportDataSource exportDS, Long generationId) {
        String tableKey = exportDS.getListener().getTableKey();
        if (ReportHandler.useTableName(exportDS.getListener().getResultTableName())) {
            String tempTableName = ReportHandler.getResultAvailableForGenerationId(generationId);
            if (tempTableName != null) {
                tableKey = "UNIQUE_ID";
            }
        }
        return tableKey;
    }

    /**
     * Fills multipleValuesSids for the rows in list. For "mgmt" exports it also edits rows:
     * member, memberOf and directReports values go through replaceLinkedValuesForMgmt, password
     * cells are masked for the reset-password report, and policy statuses are appended to MESSAGE
     * for the delete report. getCustomizedMultipleValues runs last on every path.
     */
    private void fillMultipleValues(ExportDataSource exportDS, Hashtable multipleValuesSids, ArrayList list, String viewOf, String reportList, boolean isCSVImport, Integer reportId, Long loginId, String tableKey) {
        // Risk reports listed in RiskReportUtil use their own lookup keyed by OBJECT_ID. Other
        // reports use the given table key and the view.
        if (RiskReportUtil.O365_RISK_REPORT_IDS.contains(reportId)) {
            O365ReportResultUtil.getMultipleValuesForExport(exportDS.getColumns(), multipleValuesSids, "OBJECT_ID", rb);
        } else {
            ReportHandler.getMultipleValues(exportDS.getColumns(), multipleValuesSids, tableKey, null, reportId, list, viewOf);            
        }

        if (reportList.equalsIgnoreCase("mgmt")) {
            JSONObject resultMap = new JSONObject();
            ArrayList<String> uniqueIdList = new ArrayList<>();
            Hashtable<String, ArrayList<JSONObject>> linkedAttributes = new Hashtable<String, ArrayList<JSONObject>>();
            // CSV imports skip this loop, so resultMap and uniqueIdList stay empty. Otherwise each
            // row's OBJECT_GUID is turned into a unique ID that keys the row.
            for (int i = 0; i < list.size() && !isCSVImport; i++) {
                Hashtable hTable = (Hashtable) list.get(i);
                Object guid = hTable.get("OBJECT_GUID");
                String uniqueId = ObjectUVHCache.getInstance().getUniqueIdStr(exportDS.getListener().getBaseTableName(), (String) guid);
                uniqueIdList.add(uniqueId);
                resultMap.put(uniqueId, hTable);
            }
            // Keeps one entry for each of the three LDAP names. A later column with the same name
            // is ignored.
            for (int i = 0; i < exportDS.getColumns().size(); i++) {
                Properties atttributeProp = (Properties) exportDS.getColumns().get(i);
                String ldapName = (String) atttributeProp.get("ATTRIB_LDAP_NAME");
                if ("member".equalsIgnoreCase(ldapName) || "memberOf".equalsIgnoreCase(ldapName) || "directReports".equalsIgnoreCase(ldapName)) {
                    ArrayList<JSONObject> attribList = linkedAttributes.get(ldapName);
                    if (attribList == null) {
                        attribList = new ArrayList<JSONObject>();
                        attribList.add(FcJSONUtility.propertyToJSONObject(atttributeProp));
                        linkedAttributes.put(ldapName, attribList);
                    }
                }
            }
            ReportResultUtil.replaceLinkedValuesForMgmt(loginId, resultMap, linkedAttributes, multipleValuesSids, uniqueIdList, "UNIQUE_ID");
            // Overwrites attribute 1047 in every row with the mask when password hiding is on.
            if (reportId.equals(ReportsUtil.RESET_PASSWORD_USER_MGMT_REPORT_ID) && PasswordUtil.getHidePasswordValue()) {
                Iterator it = list.iterator();

                while (it.hasNext()) {
                    Hashtable row = (Hashtable) it.next();
                    row.put(new Integer(1047), CommonUtil.getMaskValue());
                }
            }
            
            // Each status string is appended to MESSAGE with no separator, in the key-set order of
            // the row's policy map. Rows with no statuses keep their message.
            if (reportId.equals(ReportsUtil.DELETE_USER_MGMT_REPORT_ID)) {
                HashMap<String,HashMap> guidVsPolicyStatusMap = exportDS.getListener().getPolicyStatusMap();
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    Hashtable row = (Hashtable) it.next();
                    if (guidVsPolicyStatusMap.get(row.get("OBJECT_GUID")) != null && !guidVsPolicyStatusMap.get(row.get("OBJECT_GUID")).isEmpty()) {
                        String message = (String)row.get("MESSAGE");
                        Map<String,String> policyStatusMap = guidVsPolicyStatusMap.get(row.get("OBJECT_GUID"));
                        Set<String> policyNames = policyStatusMap.keySet();
                        Iterator<String> iterator = policyNames.iterator();
                        while(iterator.hasNext()){
                            String key = iterator.next();
                            String value = policyStatusMap.get(key);
                            message = message + value;
                        }
                        row.put("MESSAGE", message);
                    }
                }
            }
        }
        ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
    }
    
    /**
     * The scheduled path's variant passes report ID 0 and skips the management row edits.
     */
    private void fillMultipleValues(ArrayList attributelist,Hashtable multipleValuesSids,String tableKey,ArrayList list,String viewOf){
        ReportHandler.getMultipleValues(attributelist, multipleValuesSids, tableKey, null, 0, list, viewOf);
        ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
    }

    /**
     * Fetches one page through the listener's getRows with the given criteria and appends it to
     * list, so startExport can gather several SID chunks into one list. The caller's
     * multipleValuesSids is shared across those calls.
     */
    private void appendResultToList(AbstractListener listener,ArrayList list, ReportReqParams reqParams, ArrayList attributelist, Properties attributeProp, int startIndex, int noOfObjToFetch, Hashtable multipleValuesSids, Criteria resultTableCriteria, Criteria columnSearchCriteria, Criteria dbFiltercriteria, ArrayList tableNames, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap, String viewOf) {
        if(listener instanceof RealLastLogonListener){
            list.addAll(listener.getRows(attributelist, attributeProp, Boolean.valueOf(reqParams.isSortOrder()), startIndex, noOfObjToFetch, multipleValuesSids, resultTableCriteria, columnSearchCriteria, dbFiltercriteria, tableNames, new ArrayList(), isMemberOfOrMembers, memberBasedCriteriaMap,viewOf));
        }else{
            list.addAll(listener.getRows(attributelist, attributeProp, Boolean.valueOf(reqParams.isSortOrder()), startIndex, noOfObjToFetch, multipleValuesSids, resultTableCriteria, columnSearchCriteria, dbFiltercriteria, tableNames, new ArrayList(), isMemberOfOrMembers, memberBasedCriteriaMap,viewOf));
        }
    }
}
