/*
 * Builds the items of one compliance policy export, either for an analyzer policy or, when the
 * policy is a security posture one or analysis is not supported for the user, for a per-source
 * rules export. init reads the request, loads ComplianceData, resolves names, dates and sources,
 * and runs or waits for analysis. It then sets the design and calls
 * populateComplianceActExportData, which calls populateExportItems once per selected source, or
 * once with no source, to append items to the inherited exportItemList. The design must be set
 * before that call, because getPieChartImage casts getDesign(). getChartDetails and
 * getPieChartImage turn act statuses into counts and a ring chart; getIndexParams feeds the PDF
 * index page.
 */
package com.calvodex.ads.fw.common.compliance.export.handler;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.ComplianceAnalyzerHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceData;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerUtil;
import com.calvodex.ads.fw.common.compliance.common.ComplianceUtil;
import com.calvodex.ads.fw.common.compliance.export.design.ComplianceAnalyzerItextDesign;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.export.adapter.ExportPasswordAdapter;
import com.calvodex.ads.fw.common.export.compliance.ComplianceExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CenterTextMode;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.general.DefaultPieDataset;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance state is filled by init and read by the populate methods and getIndexParams, so init
 * must run before any of them.
 */
public class ComplianceAnalyzerExportData extends ComplianceExportData {

    /**
     * Element IDs of the sources to export, one populate pass each. It stays null for analyzer
     * policies, which get one pass over the whole policy.
     */
    private JSONArray selectedSources;

    private Long policyID;
    private String layoutDescription;
    private String layoutName;

    private static final Logger LOGGER = Logger.getLogger(ComplianceAnalyzerExportData.class.getName());
    private boolean isCustomCompliance = false;

    /**
     * Kept index-aligned with selectedSources: entry i is the label for source i and is read by
     * the same index in populateComplianceActExportData.
     */
    private JSONArray selectedSourcesDisplayNames;
    /**
     * Set from the current time after a fresh analysis, or from the schedule's last executed time.
     * It is left unset when init only waits for an analysis that was already running.
     */
    private Long lastAnalyzedTime;
    /**
     * Shared across passes: populateExportItems overwrites its source filter for each source, so
     * the filter from the last pass remains afterwards.
     */
    private ComplianceData complianceData;

    /**
     * Key under which getChartDetails stores the number of acts, which includes acts that have no
     * ACT_DATA.
     */
    private static final String CHART_TOTAL = "CHART_TOTAL";
    private static final String PERCENTAGE_DELIMITER = "%";

    /**
     * Fixed order of the status rows in the non-PDF percentage table and of the slices in the ring
     * chart.
     */
    private String[] statusKeyPriorityList = {ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getDisplayText(), ComplianceAnalyzerConstants.ResponseStatusCode.ATTENTION.getDisplayText(), ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getDisplayText(), ComplianceAnalyzerConstants.ResponseStatusCode.MANUAL_VERIFICATION.getDisplayText(), ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getDisplayText()};

    @Override
    public void init(Long exportId, JSONObject requestObject) throws Exception {
        super.init(exportId, requestObject);

        // When EXPORT_MODE is absent the mode defaults to 7. Later code treats mode 6 as a summary
        // export.
        setExportMode(requestObject.optInt("EXPORT_MODE", 7));

        policyID = requestObject.getLong("POLICY_ID");
        // An explicit IS_PREDEFINED flag in the request skips the database lookup; custom means
        // not predefined.
        if (requestObject.has("IS_PREDEFINED")) {
            isCustomCompliance = !requestObject.optBoolean("IS_PREDEFINED");
        } else {
            isCustomCompliance = !ComplianceDBUtil.isPredefinedCompliance(policyID);
        }
        complianceData = new ComplianceData(policyID, isCustomCompliance);

        Row layoutRow = complianceData.getDataObject().getFirstRow("ADSLayout");
        Row policyRow = complianceData.getDataObject().getFirstRow("CompliancePolicy");
        // Analyzer mode requires both that the policy is not flagged as security posture and that
        // analysis is supported for this user; everything else takes the per-source path below.
        isAnalyzerCompliance = !(Boolean) policyRow.get("IS_SECURITY_POSTURE") && ComplianceUtil.isAnalysisSupported(policyRow, null, getUserId(), null);
        layoutName = (String) layoutRow.get("LAYOUT_NAME");
        Long layoutId = (Long) layoutRow.get("LAYOUT_ID");
        layoutDescription = (String) layoutRow.get("DESCRIPTION");
        // The layout ID is written back into requestObject, which populateReportExportData
        // receives later for analyzer policies.
        requestObject.put("LAYOUT_ID", layoutId);

        // Scheduled runs that carry EXPORT_NAME are named "<localized layout> <schedule name>".
        // Other runs use the layout name, with a security posture prefix for non-analyzer
        // policies.
        if (isScheduled() && requestObject.has("EXPORT_NAME")) {
            setExportName(resourceBundle.getString(layoutName) + " " + scheduleName);
        } else {
            setExportName((!isAnalyzerCompliance ? resourceBundle.getString("ads.compliance.security_posture") + " - " : "") + resourceBundle.getString(layoutName));
        }
        setExportFolder(ObjectFactory.getServiceProperty("compliance_analyzer_export_dir", "Compliance Analyzer\\"));

        if (isAnalyzerCompliance) {
            // Scheduled analyzer exports register the plain export name. Otherwise the file name
            // gets the export type as its extension in summary mode 6, and ".zip" in every other
            // mode, because those modes bundle individual reports.
            exportAdapter.setExportName(exportId, isScheduled() ? getExportName() : getExportFileName() + "." + (getExportMode() == 6 ? getType() : "zip"));
        } else {
            exportAdapter.setExportName(exportId, getExportName());
        }

        JSONObject dateJson = null;

        if (isAnalyzerCompliance) {
            // A date range already under criteria.DATE wins. Otherwise the top-level DATE is
            // copied into a new criteria object so that later readers of the request find it in
            // one place.
            JSONObject criteriaJson = requestObject.optJSONObject("criteria");
            if (criteriaJson != null && criteriaJson.has("DATE")) {
                dateJson = criteriaJson.getJSONObject("DATE");
            } else {
                dateJson = requestObject.optJSONObject("DATE");
                requestObject.put("criteria", new JSONObject().put("DATE", dateJson));
            }

            setDateInfo(dateJson);
        }

        if (!isAnalyzerCompliance) {
            // Non-analyzer exports build the parallel source arrays from the elements of the first
            // SOURCE_DATA entry configured for the policy.
            String selectedSourceFromClient = requestObject.optString("SELECTED_SOURCE", null);

            JSONArray configuredSourcesArray = complianceData.getSelectedSourceDataForClient().optJSONArray("SOURCE_DATA").getJSONObject(0).getJSONArray("ELEMENTS");

            selectedSources = new JSONArray();

            selectedSourcesDisplayNames = new JSONArray();

            // A single client-chosen source is kept even when no configured element matches it, in
            // which case its ID is used as the display name.
            if (selectedSourceFromClient != null) {
                selectedSources.put(selectedSourceFromClient);

                // The match is case-insensitive and stops at the first element whose ID equals the
                // client's source, so the arrays hold exactly one entry each.
                for (int i = 0; i < configuredSourcesArray.length(); i++) {
                    if (configuredSourcesArray.getJSONObject(i).get("ELEMENT_ID").toString().equalsIgnoreCase(selectedSourceFromClient)) {
                        selectedSourcesDisplayNames.put(configuredSourcesArray.getJSONObject(i).get("ELEMENT_DISPLAY_NAME").toString());
                        break;
                    }
                }
                if (selectedSourcesDisplayNames.length() == 0) {
                    selectedSourcesDisplayNames.put(selectedSourceFromClient);
                }
            } else {
                // Use all configured sources
                for (int i = 0; i < configuredSourcesArray.length(); i++) {
                    selectedSources.put(configuredSourcesArray.getJSONObject(i).get("ELEMENT_ID").toString());
                    selectedSourcesDisplayNames.put(configuredSourcesArray.getJSONObject(i).get("ELEMENT_DISPLAY_NAME").toString());
                }
            }
        }

        //analysis execution
        if (isScheduled() || (requestObject.has("RUN_ANALYSIS") && requestObject.getBoolean("RUN_ANALYSIS"))) {
            try {
                exportAdapter.updateExportStatus(exportId, "STARTED");
                // Analysis is started fresh for scheduled runs or when RUN_ANALYSIS is true. If
                // the start or the wait fails, the status becomes STOPPED and init returns before
                // the design, items or output file are set. An exception is only logged, and init
                // then continues with lastAnalyzedTime unset.
                if (ComplianceSchedulerUtil.initiateAnalysisInSequence(policyID, isCustomCompliance, selectedSources != null ? selectedSources : null, getExportId())) {
                    // Wait for the analysis to finish
                    if (ComplianceSchedulerUtil.waitTillAnalysisCompletes(policyID, isCustomCompliance)) {
                        lastAnalyzedTime = System.currentTimeMillis();
                    } else {
                        LOGGER.log(Level.SEVERE, "There is some problem in running analysis for Policy {0}", policyID);
                        exportAdapter.updateExportStatus(exportId, "STOPPED");
                        return;
                    }
                } else {
                    LOGGER.log(Level.SEVERE, "There is some problem in running analysis for Policy {0}", policyID);
                    exportAdapter.updateExportStatus(exportId, "STOPPED");
                    return;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while Running Analysis schedules", e);
            }

        } else if (ComplianceSchedulerUtil.isAnalysisRunning(policyID, isCustomCompliance)) {
            // Another run of this policy is in progress, so this export marks itself STARTED and
            // blocks until that run ends; the wait's result is not checked.
            exportAdapter.updateExportStatus(exportId, "STARTED");
            ComplianceSchedulerUtil.waitTillAnalysisCompletes(policyID, isCustomCompliance);
        } else {
            // No run is started or pending here, so the export reports the time of the last
            // scheduled execution.
            lastAnalyzedTime = (Long) ComplianceSchedulerUtil.getScheduleDetails(policyID.longValue(), isCustomCompliance).get(ComplianceAnalyzerConstants.RequestConstants.LAST_EXECUTED_TIME);
        }
        ComplianceHandler.setExportLoadingMessage(exportId, null);
        setupdateExportEntries(false);
        // The design has to exist before populateComplianceActExportData, since the PDF header
        // chart reads fonts from it.
        setDesign(new ComplianceAnalyzerItextDesign(getLocale()));
        populateComplianceActExportData();
        // A password is applied only when the adapter implementation is configured and returns a
        // non-null password for this user.
        ExportPasswordAdapter passwordAdapter = ((ExportPasswordAdapter) ObjectFactory.getInstance().getImpl("EXPORT_PASSWORD_IMPL_CLASS"));
        if (passwordAdapter != null) {
            String exportPassword = passwordAdapter.getPassword(getUserId());
            if (exportPassword != null) {
                setPassword(exportPassword);
            }
        }
        if (isAnalyzerCompliance) {
            populateReportExportData(requestObject, 4, true);
        }
        setStartedTime(System.currentTimeMillis());
        // Progress total is 1 for the single analyzer pass, or else one entry per selected source.
        exportAdapter.updateTotalEntries(getExportId(), isAnalyzerCompliance ? 1L : selectedSources.length());
        exportAdapter.updateExportStatus(Long.valueOf(getExportId()), "EXPORTING", getExportName(), getStartedTime());

        // A password-protected CSV is delivered inside a zip.
        boolean isZipNeededForCSV = "csv".equalsIgnoreCase(getType()) && isPasswordProtected();
        // Analyzer exports in mode 7, or as protected CSV, zip their individual reports, and the
        // main file is named "<layout>_<overview>". Only the last branch below opens an output
        // stream on the file adapter.
        if (isAnalyzerCompliance && (7 == getExportMode() || isZipNeededForCSV)) {
            if (isAnalyzerCompliance) {
                createZipForIndividualReports(true);
            }
            setOutFileName(getExportFolder() + getExportFileName(resourceBundle.getString(layoutName) + "_" + resourceBundle.getString("ads.complance.overview")) + "." + getType());
        } else if (!isAnalyzerCompliance && isZipNeededForCSV) {
            // The protected per-source CSV takes a .zip name instead of the CSV extension.
            setOutFileName(getExportFolder() + getExportFileName() + ".zip");
        } else {
            setOutFileName(getExportFolder() + getExportFileName() + "." + getType());
            setOutputStream(ObjectFactory.getInstance().getFileAdapter().writeFile(getUserId(), getOutFileName()));
        }

        if (isAnalyzerCompliance) {
            setReportOverviewExportData();
        }
        setBackgroundPageColor(ComplianceAnalyzerItextDesign.BACKGROUND_COLOR);
    }

    /**
     * Appends the items for one source, or for the whole policy when source is null. A PDF gets a
     * header with a chart, then one tile per act. Other types get a percentage table and an act
     * overview table. Detail tables are collected separately and appended after the source's
     * header and overview items.
     */
    private void populateExportItems(String source, String sourceDisplayName) throws Exception {

        boolean isSummaryExport = getExportMode() == 6;

        // A null source leaves the filter on complianceData unchanged rather than clearing it.
        if (source != null) {
            complianceData.setSelectedSourceFilter(new JSONArray().put(source));
        }
        // All Acts
        JSONArray actList = ComplianceAnalyzerHandler.getComplianceAnalyzerActResults(complianceData, new ResponseBuilder(), resourceBundle, getExportMode() == 6, true, true);
        // Status counts come from this pass's act list only, so each source gets its own chart and
        // percentages.
        JSONObject chartData = getChartDetails(actList);

        boolean isPdfExport = getType().equalsIgnoreCase("pdf");

        if (isPdfExport) {
            JSONObject exportParams = new JSONObject();
            exportParams.put("DESCRIPTION", resourceBundle.getString(layoutDescription));
            // The chart's centre shows the share of successful acts for analyzer policies and of
            // failed acts otherwise. For example, 7 successes out of 10 acts shows 70%.
            exportParams.put("COMPLIANCE_CHART", getPieChartImage(chartData, statusKeyPriorityList, isAnalyzerCompliance ? ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getDisplayText() : ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getDisplayText()));
            ExportItem complianceHeaderItem = new ExportItem();
            // The header is titled with the source name only when more than one source is
            // exported, which is when it needs to be told apart.
            if (source != null && selectedSources.length() > 1) {
                complianceHeaderItem.setTitle(sourceDisplayName);
            }
            complianceHeaderItem.setParams(exportParams);
            complianceHeaderItem.setType("COMPLIANCE_HEADER");
            exportItemList.add(complianceHeaderItem);
        } else {
            JSONArray countOverviewDataList = new JSONArray();
            // Each row is a single comma-joined string under "data", so the first entry acts as
            // the header row.
            countOverviewDataList.put(new JSONObject().put("data", resourceBundle.getString("ads.common.text.status") + "," + resourceBundle.getString("ads.common.text.percentage")));
            int total = chartData.getInt(CHART_TOTAL);
            for (String key : statusKeyPriorityList) {
                // Every priority status gets a row, with 0 for statuses absent from the counts.
                // With 8 acts and 2 in the attention status, the row is "<attention>,25 %".
                countOverviewDataList.put(new JSONObject().put("data", resourceBundle.getString(key) + "," + Math.round((chartData.optDouble(key, 0) / total) * 100) + " " + PERCENTAGE_DELIMITER));
            }
            ExportItem exportItem = new ExportItem();
            // Commas in the source name are escaped because the title sits beside comma-joined row
            // data.
            exportItem.setTitle(getExportName() + (source != null ? " - " + escapeCSV(sourceDisplayName) : ""));
            exportItem.setIndexNeeded(false);
            DataSource dataSource = new ListDataSource();
            dataSource.init(0, getExportId(), new ComplianceExportDataList(countOverviewDataList));
            exportItem.setDataSource(dataSource);
            exportItemList.add(exportItem);
        }

        ArrayList<ExportItem> detailedDataItems = new ArrayList<>();
        JSONArray actOverviewDataList = new JSONArray();

        if (!isPdfExport) {
            // Header row of the overview table: the act column for analyzer policies, the rule
            // column otherwise.
            actOverviewDataList.put(new JSONObject().put("data", resourceBundle.getString(isAnalyzerCompliance ? "ads.compliance.compliance_act" : "ads.compliance.rules") + "," + resourceBundle.getString("ads.common.text.status")));
        }

        for (int index = 0; index < actList.length(); index++) {
            JSONObject actDetails = actList.getJSONObject(index);
            JSONObject actData = actDetails.optJSONObject("ACT_DATA");
            String actName = actDetails.getString("ACT_NAME");
            String actType = actDetails.getString("ACT_TYPE");
            if (source != null) {
                // The source name is stored in the act details, which become the tile params in
                // PDF mode.
                actDetails.put("SELECTED_SOURCE", sourceDisplayName);
            }
            if (isPdfExport) {

                ExportItem complianceTile = new ExportItem();
                complianceTile.setParams(actDetails);
                complianceTile.setType("COMPLIANCE_ACT");
                exportItemList.add(complianceTile);

            } else {
                // An act without ACT_DATA is listed under the default status code 7.
                int status = actData != null ? actData.optInt("STATUS_ID", 7) : 7;
                actOverviewDataList.put(new JSONObject().put("data", resourceBundle.getString(actName) + "," + resourceBundle.getString(ComplianceAnalyzerConstants.ResponseStatusCode.getCode(status).getDisplayText())));

            }
            // Only automatic acts that have result data produce detail tables.
            if ("AUTOMATIC".equalsIgnoreCase(actType) && actData != null) {
                JSONObject resultTypeJson = actData.optJSONObject("RESULT_TYPE");
                JSONArray resultListArray = actData.optJSONArray("RESULT_LIST");
                JSONObject sourceCountDetails = actData.optJSONObject("STATUS_RESULT_TABLE_LIST");

                JSONArray columns = null;
                JSONObject headers = null;

                if (resultTypeJson != null && resultTypeJson.has("COLUMNS")) {
                    columns = resultTypeJson.optJSONArray("COLUMNS");
                    headers = new JSONObject();
                    // Headers are keyed by 1-based column position. COLUMNS ["NAME","STATUS"]
                    // gives {"1":"NAME","2":"STATUS"}.
                    for (int columnIndex = 0; columnIndex < columns.length(); columnIndex++) {
                        headers.put(String.valueOf(columnIndex + 1), columns.opt(columnIndex));
                    }
                }
                // A PDF detail table is added only outside summary mode, with a non-empty result
                // list, and when at least one source failed or could not be verified.
                if (isPdfExport && !isSummaryExport && resultListArray != null && resultListArray.length() > 0 && sourceCountDetails != null && (sourceCountDetails.optInt("FAILED", 0) > 0 || sourceCountDetails.optInt("UNABLE_VERIFY", 0) > 0)) {

                    JSONObject resultTableParams = new JSONObject();
                    resultTableParams.put("headers", headers);
                    resultTableParams.put("tableType", "linear");
                    resultTableParams.put("I18N_TABLE_HEADER_PREFIX", "ads.compliance.analyzer.column.");
                    resultTableParams.put("TITLE_BACKGROUND", false);
                    // The link text joins the source display name and the localized act name with
                    // no separator; with no source the prefix is empty.
                    resultTableParams.put("TITLE_LINK", sourceDisplayName + resourceBundle.getString(actName));
                    // These params name STATUS as the criteria column, list the failed and
                    // unable-to-verify display texts as its values, and set VALUE as the display
                    // key, all for the design's linear table.
                    resultTableParams.put("CRITERIA_COLUMN_KEY", "STATUS");
                    JSONArray criteriaColumnsValues = new JSONArray();
                    criteriaColumnsValues.put(ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getDisplayText());
                    criteriaColumnsValues.put(ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getDisplayText());
                    resultTableParams.put("CRITERIA_COLUMN_VALUES", criteriaColumnsValues);
                    resultTableParams.put("CRITERIA_COLUMN_DISPLAY_KEY", "VALUE");
                    resultTableParams.put("CRITERIA_COLUMN_PRESENT", true);

                    ExportItem resultTableItem = new ExportItem();
                    DataSource resultTableDataSource = new ListDataSource();
                    ComplianceExportDataList complianceExportDataList = new ComplianceExportDataList(resultListArray);
                    resultTableDataSource.init(0, getExportId(), complianceExportDataList);
                    resultTableItem.setDataSource(resultTableDataSource);
                    resultTableItem.setTitle(actName);
                    resultTableItem.setType("ITEM_TABLE");
                    resultTableItem.setParams(resultTableParams);
                    detailedDataItems.add(resultTableItem);
                } else if (!isPdfExport) {
                    // The non-PDF count summary lists, in this order, all, unable to verify,
                    // success and failed, with 0 for any missing count.
                    if (actData.has("STATUS_RESULT_TABLE_LIST")) {
                        JSONObject json = actData.getJSONObject("STATUS_RESULT_TABLE_LIST");
                        JSONArray summaryDataList = new JSONArray();
                        summaryDataList.put(new JSONObject().put("data", resourceBundle.getString("ads.compliance.all_source") + "," + json.optInt("ALL", 0)));
                        summaryDataList.put(new JSONObject().put("data", resourceBundle.getString(ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getDisplayText()) + "," + json.optInt("UNABLE_VERIFY", 0)));
                        summaryDataList.put(new JSONObject().put("data", resourceBundle.getString("ads.compliance.success_source") + "," + json.optInt("SUCCESS", 0)));
                        summaryDataList.put(new JSONObject().put("data", resourceBundle.getString("ads.compliance.failed_source") + "," + json.optInt("FAILED", 0)));

                        ExportItem actResultCountExportItem = new ExportItem();
                        actResultCountExportItem.setTitle(resourceBundle.getString(actDetails.optString("ACT_NAME")) + " - " + resourceBundle.getString("ads.common.text.summary"));
                        DataSource dataSource = new ListDataSource();
                        dataSource.init(0, getExportId(), new ComplianceExportDataList(summaryDataList));
                        actResultCountExportItem.setDataSource(dataSource);
                        actResultCountExportItem.setIndexNeeded(false);
                        detailedDataItems.add(actResultCountExportItem);
                    }
                    // Per-source detail rows are written only outside summary mode, when results
                    // exist, ALL is above zero and the result type defines columns.
                    if (!isSummaryExport && resultListArray != null && resultListArray.length() > 0 && sourceCountDetails != null && sourceCountDetails.optInt("ALL", 0) > 0 && columns != null) {
                        JSONArray summaryDataList = new JSONArray();
                        StringBuilder sourceDetailHeader = new StringBuilder();
                        for (int columnIndex = 0; columnIndex < columns.length(); columnIndex++) {
                            // Header cells are localized from the prefix plus the lowercased
                            // column name, e.g. STATUS becomes
                            // "ads.compliance.analyzer.column.status".
                            sourceDetailHeader.append(resourceBundle.getString("ads.compliance.analyzer.column." + columns.getString(columnIndex).toLowerCase()));
                            if (columnIndex + 1 != columns.length()) {
                                sourceDetailHeader.append(",");
                            }
                        }
                        summaryDataList.put(new JSONObject().put("data", sourceDetailHeader.toString()));
                        for (int j = 0; j < resultListArray.length(); j++) {
                            JSONObject sourceDetailJson = resultListArray.getJSONObject(j);
                            StringBuilder sourceDetailData = new StringBuilder();
                            for (int columnIndex = 0; columnIndex < columns.length(); columnIndex++) {
                                String column = columns.getString(columnIndex);
                                // STATUS holds an object whose VALUE is a bundle key and is
                                // localized. Other columns are taken as raw strings. Every cell is
                                // escaped so that embedded commas cannot shift columns.
                                if (column.equalsIgnoreCase("STATUS")) {
                                    sourceDetailData.append(escapeCSV(resourceBundle.getString(sourceDetailJson.getJSONObject("STATUS").getString("VALUE"))));
                                } else {
                                    sourceDetailData.append(escapeCSV(sourceDetailJson.getString(column)));
                                }
                                if (columnIndex + 1 != columns.length()) {
                                    sourceDetailData.append(",");
                                }
                            }
                            summaryDataList.put(new JSONObject().put("data", sourceDetailData.toString()));
                        }
                        ExportItem ruleDetails = new ExportItem();
                        ruleDetails.setTitle(resourceBundle.getString(actDetails.optString("ACT_NAME")) + " - " + resourceBundle.getString("ads.compliance.export.source_details"));
                        DataSource dataSource = new ListDataSource();
                        dataSource.init(0, getExportId(), new ComplianceExportDataList(summaryDataList));
                        ruleDetails.setDataSource(dataSource);
                        detailedDataItems.add(ruleDetails);
                    }
                }
            } else if ("DOCUMENT".equalsIgnoreCase(actType) && !isSummaryExport && actData != null && actData.has("FILE_ID")) {
                // Uploaded documents are attached to the export under the localized label plus the
                // act name, keeping the original file's extension.
                Long fileId = actData.getLong("FILE_ID");
                String fileName = actData.getString("FILE_NAME");
                ComplianceHandler.addDocumentToExport(fileId, this, formatFileName(resourceBundle.getString("ads.compliance.document_uploaded") + "_" + resourceBundle.getString(actName)) + "." + FilenameUtils.getExtension(fileName));
            } else if ("REPORT".equalsIgnoreCase(actType) && isPdfExport) {
                // Report acts in a PDF become a COMPLIANCE_REPORT item whose rows are the act's
                // REPORT_DATA. The groups generated for the overview are passed with them.
                ExportItem complianceReportItem = new ExportItem();
                complianceReportItem.setType("COMPLIANCE_REPORT");
                JSONArray reportData = actData.getJSONArray("REPORT_DATA");
                DataSource complianceReportDataSource = new ListDataSource();
                ComplianceExportDataList complianceExportDataList = new ComplianceExportDataList(reportData);
                complianceReportDataSource.init(0, getExportId(), complianceExportDataList);
                complianceReportItem.setDataSource(complianceReportDataSource);
                JSONObject reportExportParams = new JSONObject();
                reportExportParams.put("OVERVIEW_GROUPS", overviewGeneratedGroups);
                reportExportParams.put("TITLE_LINK", sourceDisplayName + resourceBundle.getString(actName));
                reportExportParams.put("TITLE", actName);
                reportExportParams.put("TITLE_BACKGROUND", false);
                reportExportParams.put("WARNINGS", actDetails.optJSONArray("WARNINGS"));
                complianceReportItem.setParams(reportExportParams);
                detailedDataItems.add(complianceReportItem);
            }
        }

        // The overview table follows the percentage table, and both precede this source's detail
        // items.
        if (!isPdfExport) {
            ExportItem overviewExportItem = new ExportItem();
            overviewExportItem.setTitle(resourceBundle.getString(isAnalyzerCompliance ? "ads.compliance.export.acts_overview" : "ads.compliance.export.rules_overview"));
            DataSource dataSource = new ListDataSource();
            dataSource.init(0, getExportId(), new ComplianceExportDataList(actOverviewDataList));
            overviewExportItem.setDataSource(dataSource);
            exportItemList.add(overviewExportItem);
        }

        // Appending the details last keeps every tile or overview row of a source ahead of its
        // detail tables.
        exportItemList.addAll(detailedDataItems);
    }

    /**
     * Walks the parallel source arrays by index. With no sources, one pass runs with a null source
     * and an empty display name, so titles and links get no source prefix.
     */
    private void populateComplianceActExportData() throws Exception {

        if (this.selectedSources != null) {
            for (int i = 0; i < this.selectedSources.length(); i++) {
                String source = this.selectedSources.getString(i);
                String sourceDisplayName = this.selectedSourcesDisplayNames.getString(i);
                populateExportItems(source, sourceDisplayName);
            }
        } else {
            populateExportItems(null, "");
        }
    }

    /**
     * Every comma becomes " | ", so "a,b" turns into "a | b". The pattern has no regex
     * metacharacters, so the comma is matched literally.
     */
    private String escapeCSV(String text) {
        return text.replaceAll(",", " | ");
    }

    /**
     * Only PDF exports get index params; any other type receives an empty object.
     */
    @Override
    public JSONObject getIndexParams() {
        JSONObject jsonObject = new JSONObject();
        if ("pdf".equalsIgnoreCase(getType())) {

            JSONArray tableValues = new JSONArray();

            // From and to times are listed only for analyzer policies, since only init's analyzer
            // path stores date info.
            if (this.isAnalyzerCompliance) {
                tableValues.put(new JSONObject().put(resourceBundle.getString("ads.compliance.export.fromTime"), getDateTimefromSeconds(Long.valueOf(getDateInfo().getLong("startDate")))));
                tableValues.put(new JSONObject().put(resourceBundle.getString("ads.compliance.export.toTime"), getDateTimefromSeconds(Long.valueOf(getDateInfo().getLong("endDate")))));
            }

            tableValues.put(new JSONObject().put(resourceBundle.getString("ads.compliance.export.last_analysed_time"), getDateTimefromSeconds(lastAnalyzedTime)));
            tableValues.put(new JSONObject().put(resourceBundle.getString("ads.compliance.export.export_started_time"), getDateTimefromSeconds(Long.valueOf(getStartedTime()))));

            if (scheduleName != null) {
                tableValues.put(new JSONObject().put(resourceBundle.getString("ads.compliance.schedule_name"), scheduleName));
            }
            jsonObject.put("tableValues", tableValues);
            jsonObject.put("reportName", resourceBundle.getString(layoutName));
            jsonObject.put("SELECTED_SOURCE", selectedSourcesDisplayNames);

            // The index image path is built from the server.home system property and a configured
            // relative path, which defaults to empty.
            jsonObject.put("indexImagePath", System.getProperty("server.home") + File.separator + ObjectFactory.getServiceProperty("export.main_image", ""));
        }
        return jsonObject;
    }

    /**
     * Counts acts per status display text and adds the total under CHART_TOTAL. An act without
     * ACT_DATA counts only in the total. For three acts, two successful and one without data, the
     * result is {<success>:2, CHART_TOTAL:3}.
     */
    public JSONObject getChartDetails(JSONArray complianceActs) {
        JSONObject chartDetails = new JSONObject();
        for (int i = 0; i < complianceActs.length(); i++) {
            JSONObject complianceAct = complianceActs.getJSONObject(i).optJSONObject("ACT_DATA");
            if (complianceAct != null) {
                String statusKey = ComplianceAnalyzerConstants.ResponseStatusCode.getCode(complianceAct.optInt("STATUS_ID", 7)).getDisplayText();
                if (!chartDetails.has(statusKey)) {
                    chartDetails.put(statusKey, 1L);
                } else {
                    chartDetails.put(statusKey, chartDetails.getLong(statusKey) + 1L);
                }
            }
        }
        chartDetails.put(CHART_TOTAL, complianceActs.length());
        return chartDetails;
    }

    /**
     * Draws a ring chart of the status counts into a 625×350 RGB image. Slices follow
     * chartValueKeys, but only statuses present in chartData get one. Each slice's legend key is
     * "<localized status> - <rounded percent>%", and the centre text gives the percentage of the
     * criteria status.
     */
    private BufferedImage getPieChartImage(JSONObject chartData, String[] chartValueKeys, String chartPercentageCriteria) {
        ComplianceAnalyzerItextDesign complianceDesign = (ComplianceAnalyzerItextDesign) getDesign();
        DefaultPieDataset pieDataset = new DefaultPieDataset();
        // Arguments: no title, legend on, tooltips on, URLs off. The dataset is filled after
        // creation, and the plot reads it at draw time.
        JFreeChart ringChart = ChartFactory.createRingChart(null, pieDataset, true, true, false);
        ringChart.setBackgroundPaint(ComplianceAnalyzerItextDesign.BACKGROUND_COLOR);
        LegendTitle legend = ringChart.getLegend();
        legend.setBackgroundPaint(ComplianceAnalyzerItextDesign.BACKGROUND_COLOR);
        legend.setPosition(RectangleEdge.RIGHT);
        legend.setPadding(0.0, 15.0, 0.0, 0.0);
        legend.setBorder(0.0, 0.0, 0.0, 0.0);
        legend.setItemFont(complianceDesign.getJavaFont(25));
        legend.setLegendItemGraphicPadding(new RectangleInsets(0.0, 10.0, 0.0, 10.0));
        RingPlot pie = (RingPlot) ringChart.getPlot();
        pie.setSectionDepth(0.17);
        pie.setNoDataMessage(resourceBundle.getString("ads.compliance.no_data"));
        double totalActs = chartData.optDouble(CHART_TOTAL, 0);
        double chartCriteriaActCount = chartData.optDouble(chartPercentageCriteria, 0);
        for (String statusKey : chartValueKeys) {
            if (chartData.has(statusKey)) {
                double statusActValue = chartData.optDouble(statusKey, 0);
                // With 4 of 10 acts in a status, the key becomes "<status> - 40%". The same key is
                // used to set that slice's colour and outline.
                String newStatusKey = resourceBundle.getString(statusKey) + " - " + Math.round((statusActValue / totalActs) * 100) + PERCENTAGE_DELIMITER;
                pieDataset.setValue(newStatusKey, statusActValue);
                pie.setSectionPaint(newStatusKey, ComplianceAnalyzerItextDesign.getColorForStatus(statusKey));
                pie.setSectionOutlineStroke(newStatusKey, new BasicStroke(2.0F));
                pie.setSectionOutlinePaint(newStatusKey, Color.WHITE);
            }
        }
        pie.setShadowPaint(ComplianceAnalyzerItextDesign.BACKGROUND_COLOR);
        pie.setBackgroundPaint(ComplianceAnalyzerItextDesign.BACKGROUND_COLOR);
        pie.setCenterTextMode(CenterTextMode.FIXED);
        // The centre percentage counts the criteria status against all acts. It reads 0% when that
        // status has no count, because optDouble returns 0.
        pie.setCenterText((int) Math.round((chartCriteriaActCount / totalActs) * 100) + PERCENTAGE_DELIMITER);
        pie.setCenterTextFont(complianceDesign.getJavaFont(60));
        // With no slice labels, percentages appear only in the legend keys and the centre text.
        pie.setLabelGenerator(null);
        pie.setSeparatorsVisible(false);
        pie.setLegendItemShape(new Rectangle2D.Double(-10.0, -10.0, 20.0, 20.0));
        pie.setOutlineVisible(false);
        // The image and the drawing rectangle use the same size, so the chart fills the whole
        // image.
        BufferedImage img = new BufferedImage(625, 350, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2.setBackground(ComplianceAnalyzerItextDesign.BACKGROUND_COLOR);
        ringChart.draw(g2, new Rectangle2D.Double(0, 0, 625, 350), new ChartRenderingInfo());
        g2.dispose();
        return img;
    }
}
