/*
 * Builds a compliance analyzer policy export as PDF or CSV, restricted to selected source domains,
 * and reports progress through the export adapter. init reads the request, loads the policy's
 * ComplianceData and layout, and sets the export name, password, output file, design, source list
 * and display-name map. It can re-run the analysis, then calls populateExportData to fill
 * exportItemList. The fields set in init are read later by populateExportData and getIndexParams,
 * so init must run first. completeModuleExport marks the export finished and, for scheduled runs,
 * hands this object to ComplianceHandler for history and mail.
 */
package com.calvodex.ads.fw.common.compliance.export.handler;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.ComplianceAnalyzerHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceData;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerUtil;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;
import com.calvodex.ads.fw.common.compliance.export.design.ComplianceAnalyzerItextDesign;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.export.adapter.ExportPasswordAdapter;
import com.calvodex.ads.fw.common.export.compliance.ComplianceExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exports a compliance analyzer policy's results as PDF or CSV, one section per selected source
 * domain.
 */
public class ComplianceAnalyzerExportData extends ComplianceExportData {

    /**
     * Domain names the export covers; it sets the ComplianceData filter, the progress total, the
     * CSV per-source loop and the PDF SELECTED_SOURCE parameter. It stays null only when
     * SELECTED_SOURCE is present but is neither a String nor a JSONArray.
     */
    private JSONArray selectedSources;
    /**
     * Maps each domain name from the first SOURCE_DATA group's elements to its
     * ELEMENT_DISPLAY_NAME; CSV section titles and both PDF parameter sets read it.
     */
    private JSONObject sourceVsDisplayNameMap;
    private ComplianceData complianceData;
    private Long policyID;
    private String layoutDescription;
    private static Logger logger = Logger.getLogger(ComplianceAnalyzerExportData.class.getName());
    /**
     * Set only for scheduled exports whose request carries EXPORT_NAME; while null, getIndexParams
     * adds no schedule row.
     */
    private String scheduleName = null;
    private boolean isCustomCompliance = false;

    @Override
    public void init(Long exportID, JSONObject webRequestParams) throws Exception {
        super.init(exportID, webRequestParams);
        // When the request gives no EXPORT_MODE, mode 7 is used; mode 6 later switches results to
        // the alternate form passed to the act results fetch.
        setExportMode(webRequestParams.optInt("EXPORT_MODE", 7));
        // org.json getLong throws when POLICY_ID is absent or not numeric, so a request without a
        // policy fails here before anything is loaded.
        policyID = webRequestParams.getLong("POLICY_ID");
        if (webRequestParams.has("IS_PREDEFINED")) {
            // An explicit IS_PREDEFINED in the request avoids the database lookup; custom means
            // not predefined.
            this.isCustomCompliance = !webRequestParams.optBoolean("IS_PREDEFINED");
        } else {
            this.isCustomCompliance = !ComplianceDBUtil.isPredefinedCompliance(policyID);
        }
        // The layout row's LAYOUT_NAME and DESCRIPTION are used as resource bundle keys below, so
        // each must exist in the bundle or getString throws.
        complianceData = new ComplianceData(policyID, isCustomCompliance);
        Row layoutRow = complianceData.getDataObject().getFirstRow("ADSLayout");
        String layoutName = (String) layoutRow.get("LAYOUT_NAME");
        layoutDescription = (String) layoutRow.get("DESCRIPTION");
        if (this.isScheduled()) {
            if (webRequestParams.has("EXPORT_NAME")) {
                scheduleName = webRequestParams.getString("EXPORT_NAME");
            }
        }
        // The display name is the localized security posture text joined by " - " to the localized
        // layout name. It is registered with the adapter right away under this export's ID.
        setExportName(resourceBundle.getString("ads.compliance.security_posture") + " - " + resourceBundle.getString(layoutName));
        exportAdapter.setExportName(getExportId(), getExportName());
        // The password implementation is optional. When none is configured, or it returns null for
        // this user, the export is left unprotected.
        ExportPasswordAdapter passwordImplObject = (ExportPasswordAdapter) ObjectFactory.getInstance().getImpl("EXPORT_PASSWORD_IMPL_CLASS");
        if (passwordImplObject != null) {
            String exportPassword = passwordImplObject.getPassword(getUserId());
            if (exportPassword != null) {
                setPassword(exportPassword);
            }
        }
        // Files go under the directory from the compliance_analyzer_export_dir service property,
        // defaulting to "Compliance Analyzer".
        String exportPATH = ObjectFactory.getServiceProperty("compliance_analyzer_export_dir", "Compliance Analyzer");
        String fileName = null;
        if (isScheduled()) {
            // Scheduled file names carry the localized layout name and the schedule name joined by
            // an underscore, so separate schedules of one layout get different files.
            fileName = getExportFileName(resourceBundle.getString(layoutName) + "_" + scheduleName);
        } else {
            fileName = getExportFileName();
        }
        // Password-protected CSV gets a .zip name and no stream here; the zip is produced
        // elsewhere.
        if ("csv".equalsIgnoreCase(getType()) && isPasswordProtected()) {
            setOutFileName(exportPATH + File.separator + fileName + "." + "zip");
        } else {
            // The stream is opened through the file adapter for the requesting user, and the same
            // path is recorded as the output file name.
            setOutputStream(ObjectFactory.getInstance().getFileAdapter().writeFile(getUserId(), exportPATH + File.separator + fileName + "." + getType()));
            setOutFileName(exportPATH + File.separator + fileName + "." + getType());
        }
        // populateExportData casts getDesign() to ComplianceAnalyzerItextDesign to compute CSV
        // chart details, so this design must be set before it runs.
        setDesign(new ComplianceAnalyzerItextDesign(getLocale()));
        setBackgroundPageColor(ComplianceAnalyzerItextDesign.BACKGROUND_COLOR);
        // opt returns null when SELECTED_SOURCE is absent, which selects every element of the
        // first source group below.
        Object source = webRequestParams.opt("SELECTED_SOURCE");
        // Assumes the first SOURCE_DATA group holds all selectable elements; a missing array
        // throws out of init.
        JSONArray tempArray = complianceData.getSelectedSourceDataForClient().optJSONArray("SOURCE_DATA").getJSONObject(0).getJSONArray("ELEMENTS");
        sourceVsDisplayNameMap = new JSONObject();
        if (source != null) {
            // A single string source is converted to a domain name, while an array is used
            // unchanged, so array entries must already be domain names.
            if (source instanceof String) {
                selectedSources = new JSONArray().put(ComplianceRuleADGPOUtil.getDomainName((String) source));
            } else if (source instanceof JSONArray) {
                selectedSources = ((JSONArray) source);
            }
        } else {
            try {
                selectedSources = new JSONArray();
                // Each ELEMENT_ID goes through the same domain-name conversion used for the map
                // keys, so every selected source has a display name.
                for (int i = 0; i < tempArray.length(); i++) {
                    selectedSources.put(ComplianceRuleADGPOUtil.getDomainName(tempArray.getJSONObject(i).get("ELEMENT_ID").toString()));
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception while constructing sources during compliance export", ex);
                // The export is marked FAILED but init continues; selectedSources then holds only
                // the domains added before the failure.
                exportAdapter.updateExportStatus(Long.valueOf(getExportId()), "FAILED");
            }
        }
        // Keys are domain names derived from ELEMENT_ID, matching what selectedSources holds, so
        // CSV titles can look up display names by source.
        for (int jsonIndex = 0; jsonIndex < tempArray.length(); jsonIndex++) {
            sourceVsDisplayNameMap.put(ComplianceRuleADGPOUtil.getDomainName(tempArray.getJSONObject(jsonIndex).get("ELEMENT_ID").toString()), tempArray.getJSONObject(jsonIndex).get("ELEMENT_DISPLAY_NAME").toString());
        }
        // Without a source list no filter is applied to the compliance data.
        if (selectedSources != null) {
            complianceData.setSelectedSourceFilter(selectedSources);
        }
        // Scheduled exports always re-run the analysis; && binds tighter than ||, so RUN_ANALYSIS
        // matters only for on-demand exports.
        if (this.isScheduled() || webRequestParams.has("RUN_ANALYSIS") && webRequestParams.getBoolean("RUN_ANALYSIS")) {
            try {
                // Analysis failure or timeout is logged only; the export proceeds with the results
                // already stored.
                if (!ComplianceSchedulerUtil.initiateAnalysisInSequence(policyID, this.isCustomCompliance, selectedSources) || !ComplianceSchedulerUtil.waitTillAnalysisCompletes(policyID, this.isCustomCompliance)) {
                    logger.log(Level.SEVERE, "There is some problem in running analysis for Policy {0}", new Object[]{policyID});
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while Running Analysis schedules - {0}", ex);
            }
        }
        // populateExportData runs inside init, so the export items are already built when init
        // returns.
        setupdateExportEntries(false);
        populateExportData();
    }

    @Override
    public boolean completeModuleExport() {
        try {
            // The status becomes COMPLETED before the mail step. A failure while saving history or
            // mailing is only logged, and the method still returns true.
            exportAdapter.updateExportStatus(Long.valueOf(getExportId()), "COMPLETED");
            if (this.isScheduled()) {
                ComplianceHandler.saveHistoryAndSendMail(this);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Compliance Analyzer Export Issue Occurred when sending mail - {0}", ex);
        }
        return true;
    }

    /**
     * Progress is counted in sources: the total is the number of selected sources, and CSV updates
     * it after each source.
     */
    private void populateExportData() throws Exception {
        setStartedTime(System.currentTimeMillis());
        exportAdapter.updateExportStatus(Long.valueOf(getExportId()), "EXPORTING");
        // Results for all sources are fetched once and shared by the PDF item or by every CSV
        // source iteration. The boolean passed is true only for export mode 6.
        JSONArray actList = ComplianceAnalyzerHandler.getComplianceAnalyzerActResults(complianceData, new ResponseBuilder(), resourceBundle, getExportMode() == 6, false);
        exportAdapter.updateTotalEntries(getExportId(), selectedSources.length());
        // The type is compared case-sensitively here, so only the exact strings "pdf" and "csv"
        // add items.
        if (getType().equals("pdf")) {
            JSONObject params = new JSONObject();
            params.put("DESCRIPTION", resourceBundle.getString(layoutDescription));
            params.put("SELECTED_SOURCE", selectedSources);
            params.put("SELECTED_SOURCE_MAP", sourceVsDisplayNameMap);
            params.put("EXPORT_MODE", getExportMode());
            params.put("EXPORT_ID", getExportId());
            ListDataSource complianceDataSource = new ListDataSource();
            ComplianceExportDataList ruleSummaryList = new ComplianceExportDataList(actList);
            // The whole PDF goes through one item; the design splits it per source using
            // SELECTED_SOURCE and the map.
            complianceDataSource.init(0, 1000L, ruleSummaryList);
            ExportItem ruleSummaryListItem = new ExportItem();
            ruleSummaryListItem.setParams(params);
            ruleSummaryListItem.setType("COMPLIANCE_RULES");
            ruleSummaryListItem.setDataSource(complianceDataSource);
            exportItemList.add(ruleSummaryListItem);
        } else if (getType().equals("csv")) {
            // Each source adds, in order, a status percentage summary, a rules overview, then any
            // per-rule summary and detail tables. The detail tables are collected first so they
            // follow the overview.
            for (int i = 0; i < selectedSources.length(); i++) {
                String source = selectedSources.getString(i);
                // chartDetails maps resource keys to counts for this source; its keys become the
                // row labels of the percentage table.
                JSONObject chartDetails = ((ComplianceAnalyzerItextDesign) getDesign()).getChartDetails(actList, source);
                ExportItem statusSummaryListItem = new ExportItem();
                ArrayList<ExportItem> ruleDetailsTableList = new ArrayList<>();
                JSONArray data = new JSONArray();
                // Every data row is one comma-joined string under the key "data"; the first row is
                // the column header.
                data.put(new JSONObject().put("data", resourceBundle.getString("ads.common.text.status") + "," + resourceBundle.getString("ads.common.text.percentage")));
                // Percentages divide by the sum of all chart counts; with counts 3 and 1, the
                // first shows round(3/4*100) = 75 %. A zero total yields NaN and rounds to 0.
                int total = 0;
                for (String key : chartDetails.keySet()) {
                    total += chartDetails.optInt(key);
                }
                for (String key : chartDetails.keySet()) {
                    data.put(new JSONObject().put("data", resourceBundle.getString(key) + "," + Math.round((chartDetails.optDouble(key) / total) * 100) + " %"));
                }
                ExportItem summary = new ExportItem();
                // getString throws when the source is not a map key, for example when an array
                // entry in SELECTED_SOURCE is not among the first group's domains.
                summary.setTitle(this.getExportName() + " - " + escapeCSV(sourceVsDisplayNameMap.getString(source)));
                summary.setIndexNeeded(false);
                DataSource complianceDataSource = new ListDataSource();
                complianceDataSource.init(0, getExportId(), new ComplianceExportDataList(data));
                summary.setDataSource(complianceDataSource);
                exportItemList.add(summary);
                // data is reset here and reused for the rules overview: one row per rule that has
                // a result for this source.
                data = new JSONArray();
                data.put(new JSONObject().put("data", resourceBundle.getString("ads.compliance.rules") + "," + resourceBundle.getString("ads.common.text.status")));
                for (int actIndex = 0; actIndex < actList.length(); actIndex++) {
                    JSONObject temp = actList.getJSONObject(actIndex);
                    JSONObject actResult = temp.optJSONObject("ACT_DATA");
                    // Rules without a result for this source are left out of this source's CSV
                    // sections.
                    if (actResult != null && actResult.has(source)) {
                        String type = null;
                        if (actResult.has("RESULT_TYPE")) {
                            // The first result column name picks both the detail column header key
                            // and the field read from each result row.
                            type = actResult.getJSONObject("RESULT_TYPE").optJSONArray("COLUMNS").getString(0);
                        }
                        // actResult now switches from the rule's whole result to the entry for
                        // this source, and the later checks read that entry.
                        actResult = actResult.optJSONObject(source);

                        if (actResult != null) {

                            // A missing STATUS_ID falls back to code 7.
                            int statusCode = actResult.optInt("STATUS_ID", 7);
                            // The status text comes from the resource key of the
                            // ResponseStatusCode display text for the code, next to the localized
                            // rule name.
                            data.put(new JSONObject().put("data", resourceBundle.getString(temp.getString("ACT_NAME")) + "," + resourceBundle.getString(ComplianceAnalyzerConstants.ResponseStatusCode.getCode(statusCode).getDisplayText())));
                            if (actResult.has("STATUS_RESULT_TABLE_LIST")) {
                                // The rule summary table lists all, unable-to-verify, success and
                                // failed counts, and any missing count is shown as 0.
                                JSONObject statusCountJSON = actResult.getJSONObject("STATUS_RESULT_TABLE_LIST");
                                JSONArray statusData = new JSONArray();
                                statusData.put(new JSONObject().put("data", resourceBundle.getString("ads.compliance.all_source") + "," + statusCountJSON.optInt("ALL", 0)));
                                statusData.put(new JSONObject().put("data", resourceBundle.getString(ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getDisplayText()) + "," + statusCountJSON.optInt("UNABLE_VERIFY", 0)));
                                statusData.put(new JSONObject().put("data", resourceBundle.getString("ads.compliance.success_source") + "," + statusCountJSON.optInt("SUCCESS", 0)));
                                statusData.put(new JSONObject().put("data", resourceBundle.getString("ads.compliance.failed_source") + "," + statusCountJSON.optInt("FAILED", 0)));
                                ExportItem ruleDetails = new ExportItem();
                                ruleDetails.setTitle(resourceBundle.getString(temp.optString("ACT_NAME")) + " - " + resourceBundle.getString("ads.common.text.summary"));
                                complianceDataSource = new ListDataSource();
                                complianceDataSource.init(0, getExportId(), new ComplianceExportDataList(statusData));
                                ruleDetails.setDataSource(complianceDataSource);
                                ruleDetails.setIndexNeeded(false);
                                ruleDetailsTableList.add(ruleDetails);
                            }
                            // A detail table is built only when the rule declared RESULT_TYPE and
                            // this source has a RESULT_LIST. For a first column "USER_NAME", the
                            // header key is "ads.compliance.analyzer.column.user_name" and each
                            // row reads the USER_NAME field.
                            if (type != null && actResult.has("RESULT_LIST")) {
                                JSONArray result = actResult.getJSONArray("RESULT_LIST");
                                JSONArray sourceStatus = new JSONArray();
                                sourceStatus.put(new JSONObject().put("data", resourceBundle.getString("ads.compliance.analyzer.column." + type.toLowerCase()) + "," + resourceBundle.getString("ads.common.text.status")));
                                for (int i1 = 0; i1 < result.length(); i1++) {
                                    JSONObject temp1 = result.getJSONObject(i1);
                                    // The row value is escaped because it comes from the result
                                    // data. The status is a resource key read from the row's
                                    // STATUS.VALUE.
                                    sourceStatus.put(new JSONObject().put("data", escapeCSV(temp1.optString(type)) + "," + resourceBundle.getString(temp1.optJSONObject("STATUS").optString("VALUE"))));
                                }
                                ExportItem ruleDetails = new ExportItem();
                                ruleDetails.setTitle(resourceBundle.getString(temp.optString("ACT_NAME")) + " - " + resourceBundle.getString("ads.compliance.export.source_details"));
                                complianceDataSource = new ListDataSource();
                                complianceDataSource.init(0, getExportId(), new ComplianceExportDataList(sourceStatus));
                                ruleDetails.setDataSource(complianceDataSource);
                                ruleDetailsTableList.add(ruleDetails);
                            }
                        }
                    }
                }
                // The overview item is added after the percentage summary and before the collected
                // rule tables, keeping the per-source order.
                statusSummaryListItem.setTitle(resourceBundle.getString("ads.compliance.export.rules_overview"));
                complianceDataSource = new ListDataSource();
                complianceDataSource.init(0, getExportId(), new ComplianceExportDataList(data));
                statusSummaryListItem.setDataSource(complianceDataSource);
                exportItemList.add(statusSummaryListItem);
                if (!ruleDetailsTableList.isEmpty()) {
                    exportItemList.addAll(ruleDetailsTableList);
                }
                // Progress counts finished sources; with three sources, the second pass records 2
                // of the total 3 set earlier.
                exportAdapter.updateExportedEntries(getExportId(), i + 1);
            }
        }

    }

    /**
     * CSV rows are built by joining with commas, so commas inside values are replaced to keep the
     * column count; other CSV special characters pass through.
     */
    private String escapeCSV(String comment) {
        // replaceAll treats "," as a regex that matches only a literal comma, so "a,b" becomes "a
        // | b".
        return comment.replaceAll(",", " | ");
    }

    @Override
    public JSONObject getIndexParams() {
        JSONObject params = new JSONObject();
        // Only PDF exports get index page parameters; other types receive an empty object.
        if ("pdf".equalsIgnoreCase(getType())) {
            JSONArray tableValues = new JSONArray();
            // The generation time is the start time recorded in populateExportData, so this
            // reflects when exporting began.
            tableValues.put(new JSONObject().put(resourceBundle.getString("ads.compliance.export.generateTime"), getDateTimefromSeconds(getStartedTime())));
            if (scheduleName != null) {
                tableValues.put(new JSONObject().put(resourceBundle.getString("ads.compliance.schedule_name"), scheduleName));
            }
            params.put("tableValues", tableValues);
            // The report name comes from the superclass getter, which holds the localized name set
            // in init.
            params.put("reportName", super.getExportName());
            params.put("SELECTED_SOURCE", selectedSources);
            params.put("SELECTED_SOURCE_MAP", sourceVsDisplayNameMap);
            // The index image path is the server.home system property joined to the
            // export.main_image service property, which defaults to an empty string.
            params.put("indexImagePath", System.getProperty("server.home") + File.separator + ObjectFactory.getServiceProperty("export.main_image", ""));
            return params;
        }
        return params;
    }
}
