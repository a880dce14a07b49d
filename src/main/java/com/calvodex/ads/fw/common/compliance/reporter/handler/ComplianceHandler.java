/*
 * Serves the compliance reporting screens. It reads policies, acts, report groups, tabs and
 * reports from the persistence layer into JSON for the client, and fetches report data from
 * integrated products. One ComplianceAdapter, loaded once in the static block, backs most members,
 * which forward straight to it; the JSON-building methods also call it for icons, product state
 * and data retrieval. getComplianceSpecificReportDetails and
 * getComplianceSpecificOverviewLeftPaneDetails share getReportGroupDetailsFromIterator.
 * getReportGroupOverviewData and getReportData enrich the caller's request JSON with report
 * criteria before handing it to getComplianceData. Most methods log exceptions and return empty or
 * partly filled JSON instead of throwing.
 */
package com.calvodex.ads.fw.common.compliance.reporter.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerUtil;
import com.calvodex.ads.fw.common.compliance.common.ComplianceUtil;
import com.calvodex.ads.fw.common.compliance.export.handler.ComplianceExportData;
import com.calvodex.ads.fw.common.compliance.reporter.adapter.ComplianceAdapter;
import com.calvodex.ads.fw.common.compliance.reporter.formatter.ComplianceDataFormatter;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceReportFieldsUtil;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, and besides the adapter the only shared state
 * is the demo-action list that handleDemoMode builds on first use.
 */
public class ComplianceHandler {

    /**
     * Assigned once in the static block; it stays null when the factory lookup throws, because the
     * finally block stores whatever was obtained.
     */
    private static final ComplianceAdapter COMPLIANCE_ADAPTER;

    private static final Logger LOGGER = Logger.getLogger(ComplianceHandler.class.getName());

    /**
     * Null until handleDemoMode first runs in demo mode, then reused for every later call; it is
     * not rebuilt, so a changed service property is not picked up.
     */
    private static List<String> restrictedDemoActions = null;

    static {
        // A local is used so that the blank final field is assigned exactly once, in finally,
        // whether the lookup succeeds or throws.
        ComplianceAdapter complianceAdapter = null;
        try {
            // ObjectFactory resolves the implementation registered under COMPLIANCE_IMPL_CLASS; a
            // failure is only logged, so class initialisation still completes.
            complianceAdapter = (ComplianceAdapter) ObjectFactory.getInstance().getImpl("COMPLIANCE_IMPL_CLASS");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting complaince Adapter", e);
        } finally {
            COMPLIANCE_ADAPTER = complianceAdapter;
        }
    }


    /**
     * Builds one JSON object per policy, ordered by the layout's PRIORITY_ID, and adds analysis
     * results only to policies that qualify. onlyEnabledCompliance adds an IS_ENABLED filter, and
     * excludeSecurityPosture filters out security-posture policies. excludeIsSourceConfigured
     * skips loading source data, which leaves IS_SOURCE_CONFIGURED out and also stops the
     * on-demand percentage calculation, since isSourceConfigured then stays false. Any exception
     * ends the loop, and the policies gathered so far are returned.
     */
    public static JSONArray getCompliancePolicies(Long userId, boolean onlyEnabledCompliance, boolean excludeSecurityPosture, boolean excludeIsSourceConfigured) {
        JSONArray compliancePolicyDetails = new JSONArray();
        try {
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("CompliancePolicy"));
            // The join type depends on excludeSecurityPosture; the layout row is needed later for
            // each policy's name, priority and owner.
            selectQuery.addJoin(new Join("CompliancePolicy", "ADSLayout", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, excludeSecurityPosture ? 2 : 1));
            // The results table is joined only when an analyzer feature is on; otherwise the later
            // getRow on FwCompliancePolicyResults finds nothing and the code falls back to
            // getPercentageRow.
            if (isAnalyzerFeatureEnabled()) {
                selectQuery.addJoin(new Join("CompliancePolicy", "FwCompliancePolicyResults", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 1));
            }
            // Selecting every column of every joined table keeps the rows of all those tables in
            // the DataObject, so later getRow calls can read them without new queries.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            // Stays null when neither filter flag is set; DBUtil.andCriteria combines the
            // security-posture filter with whatever was built before it.
            Criteria criteria = null;
            if (onlyEnabledCompliance) {
                criteria = new Criteria(Column.getColumn("CompliancePolicy", "IS_ENABLED"), true, 0);
            }
            if (excludeSecurityPosture) {
                Criteria securityPostureCriteria = new Criteria(Column.getColumn("CompliancePolicy", "IS_SECURITY_POSTURE"), false, 0);
                criteria = DBUtil.andCriteria(criteria, securityPostureCriteria);
            }
            boolean isExtensionFeatureEnabled = ObjectFactory.getInstance().getFeatureAdapter().isEnabled("EXTENSION");
            // The two chained joins link a policy to the installed extension that supplies it;
            // getIconDetails reads those rows to pick an extension icon.
            if (isExtensionFeatureEnabled) {
                selectQuery.addJoin(new Join("CompliancePolicy", "FwComplianceVsInstalledExtension", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 1));
                selectQuery.addJoin(new Join("FwComplianceVsInstalledExtension", "FwInstalledExtensions", new String[]{"EXTENSION_UID"}, new String[]{"UID"}, 1));
            }

            selectQuery.setCriteria(criteria);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSLayout", "PRIORITY_ID"), true));

            DataObject policyDataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator policyIterator = policyDataObject.getRows("CompliancePolicy");
            ADSResourceBundle rb = I18N.getInstance().getBundle();

            // Read once before the loop and used only for the GAP_ANALYSIS_ADD_ON flag of each
            // policy.
            boolean isAnalyzerSupportEnabled = isGapAnalysisFeatureEnabled();
            DataObject sourceDataObject = null;

            // Source configuration for all policies is loaded in one call, with a null argument;
            // each policy is then checked against this DataObject inside the loop.
            if (!excludeIsSourceConfigured) {
                sourceDataObject = ComplianceDBUtil.isSourceConfiguredDataObject(null);
            }

            while (policyIterator.hasNext()) {
                JSONObject individualPolicyDetail = new JSONObject();

                Row policyRow = (Row) policyIterator.next();
                boolean isAnalysisSupported = (boolean) policyRow.get("IS_ANALYSIS_SUPPORTED");
                boolean isSecurityPosture = (boolean) policyRow.get("IS_SECURITY_POSTURE");

                Long policyID = (Long) policyRow.get("POLICY_ID");

                Long layoutID = (Long) policyRow.get("LAYOUT_ID");
                Row layoutRow = policyDataObject.getRow("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutID, 0));

                // Predefined layouts store a resource-bundle key, which is translated; custom
                // layout names are user text and are HTML-escaped instead.
                String layoutName = (boolean) policyRow.get("IS_PREDEFINED") ? rb.getString((String) layoutRow.get("LAYOUT_NAME")) : StringUtil.htmlEscape((String) layoutRow.get("LAYOUT_NAME"));
                // Restricted security-posture policies are matched by the raw LAYOUT_NAME key, not
                // the translated name, and are dropped before any field is filled.
                if (isSecurityPosture && getRestrictedSecurityPosturePolicies().contains((String) layoutRow.get("LAYOUT_NAME"))) {
                    continue;
                }

                individualPolicyDetail.put("IS_PREDEFINED", policyRow.get("IS_PREDEFINED"));
                individualPolicyDetail.put("POLICY_ID", policyID.toString());
                individualPolicyDetail.put("LAYOUT_ID", layoutID.toString());
                individualPolicyDetail.put("LAYOUT_NAME_KEY", (String) layoutRow.get("LAYOUT_NAME"));

                Long priorityId = (Long) layoutRow.get("PRIORITY_ID");
                // Layouts without an owner get -1, so POLICY_USER_ID is always a numeric string.
                Long policyUserId = layoutRow.get("USER_ID") != null ? (Long) layoutRow.get("USER_ID") : -1L;

                individualPolicyDetail.put("LAYOUT_NAME", layoutName);
                individualPolicyDetail.put("PRIORITY_ID", priorityId);
                boolean isSourceConfigured = false;
                if (sourceDataObject != null) {
                    isSourceConfigured = ComplianceDBUtil.isSourceConfigured(sourceDataObject, policyID);
                    individualPolicyDetail.put("IS_SOURCE_CONFIGURED", isSourceConfigured);
                }
                individualPolicyDetail.put("DESCRIPTION", rb.getString(policyRow.get("DESCRIPTION").toString()));
                individualPolicyDetail.put("POLICY_USER_ID", policyUserId.toString());
                individualPolicyDetail.put("ICON_DETAILS", getIconDetails(isExtensionFeatureEnabled, policyDataObject, policyRow));
                // Recomputed so that only admins see analysis support, and only for
                // security-posture policies or policies flagged as analysis-supported. Example: a
                // compliance policy with IS_ANALYSIS_SUPPORTED true, viewed by a non-admin, ends
                // up false here.
                isAnalysisSupported = (isSecurityPosture || isAnalysisSupported) && UserHandler.isAdmin();

                individualPolicyDetail.put("IS_ANALYSIS_SUPPORTED", isAnalysisSupported);
                individualPolicyDetail.put("NAME", layoutName);
                individualPolicyDetail.put("IS_SECURITY_POSTURE", isSecurityPosture);

                // Shown only for analysis-supported compliance policies (never security posture)
                // when the gap-analysis feature is enabled.
                individualPolicyDetail.put("GAP_ANALYSIS_ADD_ON", isAnalysisSupported && !isSecurityPosture && isAnalyzerSupportEnabled);

                // Result details are attached to analysis-supported policies when the add-on
                // parameter is on, and to security-posture policies that the adapter does not
                // restrict; it receives the JSON built so far. Any other compliance policy is
                // added without results, and any other security-posture policy is omitted.
                // Example: a restricted security-posture policy viewed by a non-admin fails both
                // tests and is left out of the list.
                if ((isAnalysisSupported && isGapAnalysisAddOnEnabled()) || (isSecurityPosture && !isSecurityPostureRestricted(individualPolicyDetail))) {
                    individualPolicyDetail.put("IS_PROMOTION_REQUIRED", policyRow.get("IS_PROMOTION_REQUIRED"));
                    // Finds the result row joined to this policy; it is null when no result is
                    // stored or when the results table was not joined.
                    Row percentageRow = policyDataObject.getRow("FwCompliancePolicyResults", policyRow);
                    // When no result is stored but sources are configured, the percentage is
                    // calculated synchronously and then read back; a custom policy is one that is
                    // not predefined.
                    if (percentageRow == null && isSourceConfigured) {
                        boolean isPercentageAnalysisFailed = analyzerPercentageCalculation(policyID, !(boolean) policyRow.get("IS_PREDEFINED"));
                        if (!isPercentageAnalysisFailed) {
                            percentageRow = getPercentageRow(policyID);
                        }
                    }

                    if (percentageRow != null) {
                        // Security-posture policies report the failed share and compliance
                        // policies report the success share.
                        int statusId = isSecurityPosture ? ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus() : ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getStatus();

                        // The PERCENTAGE column holds JSON text with a PERCENTAGE_LIST of entries
                        // carrying STATUS_ID, PERCENTAGE and COUNT. Example: for a compliance
                        // policy whose list holds success at 80 and failed at 20 with COUNT 5,
                        // PERCENTAGE becomes 80 and FAILED_COUNT 5; for security posture
                        // PERCENTAGE would be 20. If several entries share a status, the last one
                        // wins.
                        JSONArray status = new JSONObject((String) percentageRow.get("PERCENTAGE")).getJSONArray("PERCENTAGE_LIST");

                        for (int i = 0; i < status.length(); i++) {
                            if (status.getJSONObject(i).getInt("STATUS_ID") == statusId) {
                                individualPolicyDetail.put("PERCENTAGE", status.getJSONObject(i).getInt("PERCENTAGE"));
                            }
                            if (status.getJSONObject(i).getInt("STATUS_ID") == ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus()) {
                                individualPolicyDetail.put("FAILED_COUNT", status.getJSONObject(i).getInt("COUNT"));
                            }
                        }
                    }


                    HashMap scheduleDetails = ComplianceSchedulerUtil.getScheduleDetails(policyID, ComplianceDBUtil.getComplianceAnalyzerDataObject(policyID, !(boolean) policyRow.get("IS_PREDEFINED")));
                    // Defaulted to false first so the key is always present; it becomes true only
                    // when the schedule status equals RUNNING.
                    individualPolicyDetail.put("IS_ANALYSIS_RUNNING", false);
                    if (scheduleDetails.get("SCHEDULE_STATUS").equals("RUNNING")) {
                        individualPolicyDetail.put("IS_ANALYSIS_RUNNING", true);
                    }
                    compliancePolicyDetails.put(individualPolicyDetail);
                } else if (!isSecurityPosture) {
                    compliancePolicyDetails.put(individualPolicyDetail);
                }

            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in getting compliance Policies", ex);
        }
        return compliancePolicyDetails;
    }

    /**
     * Returns IS_EXTENSION together with either extension icon data or the policy's
     * ICON_CLASS_NAME. isExtension is set only after the icon is stored, so if reading the
     * extension rows or loading the icon throws, the method logs the error and falls back to the
     * class name.
     */
    private static JSONObject getIconDetails(boolean isExtensionFeatureEnabled, DataObject policyDataObject, Row policyRow) throws DataAccessException {
        JSONObject iconDetails = new JSONObject();
        boolean isExtension = false;
        try {
            if (isExtensionFeatureEnabled) {
                Row complianceVsExtnRow = policyDataObject.getRow("FwComplianceVsInstalledExtension", policyRow);
                if (complianceVsExtnRow != null) {
                    Row extensionRow = policyDataObject.getRow("FwInstalledExtensions", complianceVsExtnRow);
                    iconDetails.put("ICON_DATA", getCompliancePolicyExtensionIcon(extensionRow.get("EXTENSION_ID").toString(), complianceVsExtnRow.get("ICON_FILE_NAME").toString()));
                    isExtension = true;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting compliance Policy icon", e);
        }
        if (!isExtension) {
            iconDetails.put("ICON_CLASS_NAME", policyRow.get("ICON_CLASS_NAME"));
        }
        iconDetails.put("IS_EXTENSION", isExtension);
        return iconDetails;
    }

    /**
     * Forwards to the adapter; getIconDetails calls it with the extension's EXTENSION_ID and the
     * link row's ICON_FILE_NAME.
     */
    public static String getCompliancePolicyExtensionIcon(String extensionID, String fileName) {
        return COMPLIANCE_ADAPTER.getCompliancePolicyExtensionIcon(extensionID, fileName);
    }

    /**
     * Runs a separate query for one policy's stored result and returns its first row, or null when
     * there is none or the query fails; getCompliancePolicies uses it after a fresh calculation.
     */
    public static Row getPercentageRow(long policyID) {
        try {
            SelectQuery percentageQuery = new SelectQueryImpl(Table.getTable("FwCompliancePolicyResults"));
            percentageQuery.setCriteria(new Criteria(Column.getColumn("FwCompliancePolicyResults", "POLICY_ID"), policyID, 0));
            percentageQuery.addSelectColumn(Column.getColumn("FwCompliancePolicyResults", "*"));
            DataObject percentageObject = CommonUtil.getPersistence().get(percentageQuery);

            // Returns null when the result holds no rows for the table, rather than asking for a
            // first row that does not exist.
            if (!percentageObject.containsTable("FwCompliancePolicyResults")) {
                return null;
            }
            return percentageObject.getFirstRow("FwCompliancePolicyResults");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception in getting compliance Policy percentage", e);
            return null;
        }
    }

    /**
     * Returns the description, layout name and ACT_AND_REPORT_LIST for the policy in
     * SELECTED_POLICY. It returns null, not empty JSON, when the layout ID is invalid or
     * compliance is not enabled for the user. Without SELECTED_POLICY it returns an object holding
     * only an empty list. Predefined policies produce one entry per act with its report groups;
     * custom policies produce a single entry that holds only REPORT_GROUP.
     */
    public static JSONObject getComplianceSpecificReportDetails(Long userId, JSONObject requestJSON, Locale locale) {
        JSONObject responseJSON = new JSONObject();
        JSONArray policyActDetails = new JSONArray();
        ADSResourceBundle rb = null;
        try {
            rb = I18N.getInstance().getBundle(locale);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting resource bundle", e);
        }
        try {
            if (requestJSON.has("SELECTED_POLICY")) {
                Long requestedLayoutID = requestJSON.getLong("SELECTED_POLICY");
                // Computed before the validity checks, since getPolicyDO needs it to choose which
                // tables to load.
                boolean isPredefinedCompliance = ComplianceUtils.isPredefinedCompliance(requestedLayoutID);

                if (!ComplianceUtils.isValidComplianceLayoutId(requestedLayoutID)) {
                    return null;
                }

                if (!ComplianceUtils.isComplianceEnabled(userId, requestedLayoutID)) {
                    return null;
                }

                DataObject policyDetailsDO = ComplianceUtils.getPolicyDO(userId, requestedLayoutID, isPredefinedCompliance, (Criteria) null);

                if (policyDetailsDO != null) {
                    // Both lists stay empty when their tables are absent, so no group is filtered
                    // out for that reason in getReportGroupDetailsFromIterator.
                    List<Long> componentIds = new ArrayList<>();
                    if (policyDetailsDO.containsTable("ComplianceTabVsProducts")) {
                        componentIds = ComplianceUtil.getUnSupportedACComponentList(policyDetailsDO);
                    }

                    List<Long> notIntegratedProductList = new ArrayList<>();
                    if (policyDetailsDO.containsTable("ADSProducts")) {
                        notIntegratedProductList = ComplianceUtil.getNotIntegratedProductList(policyDetailsDO);
                    }

                    if (isPredefinedCompliance) {
                        // Rows are sorted by ACT_ID and then by PRIORITY_ID; priority decides the
                        // final act order.
                        policyDetailsDO.sortRows("CompliancePolicyAct", new SortColumn[]{new SortColumn(Column.getColumn("CompliancePolicyAct", "ACT_ID"), true)});
                        policyDetailsDO.sortRows("CompliancePolicyAct", new SortColumn[]{new SortColumn(Column.getColumn("CompliancePolicyAct", "PRIORITY_ID"), true)});
                        Iterator actIterator = policyDetailsDO.getRows("CompliancePolicyAct");
                        while (actIterator.hasNext()) {
                            Row actRow = (Row) actIterator.next();
                            JSONObject actJSONObject = new JSONObject();

                            Long actID = (Long) actRow.get("ACT_ID");
                            // Act names and descriptions are bundle keys; rb stays null if loading
                            // the bundle failed.
                            actJSONObject.put("ACT_NAME", rb.getString((String) actRow.get("ACT_NAME")));

                            actJSONObject.put("ACT_ID", actID.toString());
                            actJSONObject.put("DESCRIPTION", rb.getString((String) actRow.get("DESCRIPTION")));

                            // For each act, the report groups of every component linked to it are
                            // appended in link order, giving one flat REPORT_GROUP array per act.
                            Iterator actToReportGroupIterator = policyDetailsDO.getRows("CompliancePolicyActToGroup", new Criteria(Column.getColumn("CompliancePolicyActToGroup", "ACT_ID"), actID, 0));
                            JSONArray reportGroupsOverallJSONArray = new JSONArray();
                            while (actToReportGroupIterator.hasNext()) {
                                Row actToReportGroupRow = (Row) actToReportGroupIterator.next();
                                Iterator reportGroupIterator = policyDetailsDO.getRows("ComplianceReportGroup", new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), actToReportGroupRow.get("COMPONENT_ID"), 0));

                                JSONArray reportGroupsJSONArray = getReportGroupDetailsFromIterator(reportGroupIterator, componentIds, notIntegratedProductList, policyDetailsDO, locale);
                                reportGroupsOverallJSONArray = JSONUtil.concatJSONArray(reportGroupsOverallJSONArray, reportGroupsJSONArray);
                            }

                            actJSONObject.put("REPORT_GROUP", reportGroupsOverallJSONArray);
                            policyActDetails.put(actJSONObject);
                        }
                    } else {
                        // Custom policies have no acts, so the groups of every module component
                        // are gathered into a single wrapper object.
                        Iterator groupToPolicyIterator = policyDetailsDO.getRows("ADSModuleVsComponent");

                        JSONArray reportGroupsOverallJSONArray = new JSONArray();
                        JSONObject groupToPolicyJSONObject = new JSONObject();

                        while (groupToPolicyIterator.hasNext()) {
                            Row groupToPolicyRow = (Row) groupToPolicyIterator.next();

                            Iterator reportGroupIterator = policyDetailsDO.getRows("ComplianceReportGroup", new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), groupToPolicyRow.get("COMPONENT_ID"), 0));

                            JSONArray reportGroupsJSONArray = getReportGroupDetailsFromIterator(reportGroupIterator, componentIds, notIntegratedProductList, policyDetailsDO, locale);
                            reportGroupsOverallJSONArray = JSONUtil.concatJSONArray(reportGroupsOverallJSONArray, reportGroupsJSONArray);
                        }

                        groupToPolicyJSONObject.put("REPORT_GROUP", reportGroupsOverallJSONArray);
                        policyActDetails.put(groupToPolicyJSONObject);
                    }

                    // Takes the first CompliancePolicy and ADSLayout rows, since the DataObject is
                    // loaded for one layout; a null description becomes an empty string before the
                    // bundle lookup.
                    Row compliancePolicyRow = policyDetailsDO.getRow("CompliancePolicy");
                    String description = "";
                    if (compliancePolicyRow.get("DESCRIPTION") != null) {
                        description = (String) compliancePolicyRow.get("DESCRIPTION");
                    }
                    responseJSON.put("DESCRIPTION", rb.getString(description));
                    Row layoutRow = policyDetailsDO.getRow("ADSLayout");
                    String layoutName = (String) layoutRow.get("LAYOUT_NAME");
                    // The layout name is always looked up in the bundle here, whether or not the
                    // policy is predefined.
                    responseJSON.put("LAYOUT_NAME", rb.getString(layoutName));
                }
            }
            responseJSON.put("ACT_AND_REPORT_LIST", policyActDetails);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in getting complaince specific Reports", ex);
        }
        return responseJSON;
    }

    /**
     * Turns each report-group row into GROUP_ID, GROUP_NAME, PRODUCT_ID, GRAPH_TYPE and a
     * REPORT_LIST of its reports, reading all related rows from policyDetailsDO. An exception
     * stops the loop, and the groups built so far are returned.
     */
    private static JSONArray getReportGroupDetailsFromIterator(Iterator<Row> reportGroupIterator, List<Long> componentIds, List<Long> notIntegratedProductIds, DataObject policyDetailsDO, Locale locale) {
        ADSResourceBundle rb = null;
        try {
            rb = I18N.getInstance().getBundle(locale);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting resource bundle", e);
        }
        JSONArray reportGroupJSONArray = new JSONArray();
        try {
            while (reportGroupIterator.hasNext()) {
                JSONObject reportGroupObject = new JSONObject();

                Row reportGroupRow = reportGroupIterator.next();
                Long componentId = (Long) reportGroupRow.get("COMPONENT_ID");
                Long productId = (Long) reportGroupRow.get("PRODUCT_ID");
                // Filtering applies only in integrated-only mode. Example: in that mode, a group
                // whose PRODUCT_ID is in notIntegratedProductIds is skipped even when its
                // component is supported.
                if (isIntegratedReportsSupportedOnly() && (notIntegratedProductIds.contains(productId) || componentIds.contains(componentId))) {
                    continue;
                }

                // Reads the same COMPONENT_ID column as componentId and serves as the group
                // identifier in the output.
                Long groupID = (Long) reportGroupRow.get("COMPONENT_ID");
                Row componentRow = policyDetailsDO.getRow("ADSModuleVsComponent", new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), groupID, 0));

                reportGroupObject.put("GROUP_ID", groupID.toString());
                reportGroupObject.put("GROUP_NAME", rb.getString((String) componentRow.get("COMPONENT_NAME")));
                // String.valueOf turns a missing PRODUCT_ID into the text "null" rather than
                // omitting the key.
                reportGroupObject.put("PRODUCT_ID", String.valueOf(reportGroupRow.get("PRODUCT_ID")));
                reportGroupObject.put("GRAPH_TYPE", reportGroupRow.get("GRAPH_TYPE"));

                JSONArray reportListJSONArray = new JSONArray();

                Iterator reportListIterator = policyDetailsDO.getRows("ComplianceReportDetails", new Criteria(Column.getColumn("ComplianceReportDetails", "COMPONENT_ID"), groupID, 0));
                while (reportListIterator.hasNext()) {
                    Row reportRow = (Row) reportListIterator.next();
                    JSONObject reportJSON = new JSONObject();

                    Long reportId = (Long) reportRow.get("REPORT_ID");
                    reportJSON.put("REPORT_ID", reportId.toString());
                    String reportName = (String) reportRow.get("REPORT_NAME");
                    // Report names are translated only when the bundle loaded; otherwise the raw
                    // key is sent.
                    if (rb != null) {
                        reportName = rb.getString(reportName);
                    }
                    reportJSON.put("REPORT_NAME", reportName);
                    reportJSON.put("PRODUCT_REPORT_NAME", reportRow.get("PRODUCT_REPORT_NAME"));


                    // Graph details are optional per report; axis labels are translated when
                    // present and stay null otherwise.
                    Row reportGraphData = policyDetailsDO.getRow("ComplianceReportGraphDetails", new Criteria(Column.getColumn("ComplianceReportGraphDetails", "REPORT_ID"), reportId, 0));

                    if (reportGraphData != null) {
                        reportJSON.put("REPORT_GRAPH_TYPE", reportGraphData.get("REPORT_GRAPH_TYPE"));
                        reportJSON.put("X_COLUMN", reportGraphData.get("X_COLUMN") != null ? rb.getString((String) reportGraphData.get("X_COLUMN")) : reportGraphData.get("X_COLUMN"));
                        reportJSON.put("Y_COLUMN", reportGraphData.get("Y_COLUMN") != null ? rb.getString((String) reportGraphData.get("Y_COLUMN")) : reportGraphData.get("Y_COLUMN"));
                        reportJSON.put("GRAPH_COLOUR", reportGraphData.get("GRAPH_COLOUR"));
                    }
                    reportListJSONArray.put(reportJSON);
                }
                reportGroupObject.put("REPORT_LIST", reportListJSONArray);
                reportGroupJSONArray.put(reportGroupObject);

            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting ReportGroupDetails", e);
        }
        return reportGroupJSONArray;
    }

    /**
     * Returns the left-pane entries for a policy. The first entry is a fixed overview item with
     * REPORT_ID "-1" and POLICY_ID set to the requested layout ID; after it come all report groups
     * of the policy, filtered as in getReportGroupDetailsFromIterator. Without SELECTED_POLICY, or
     * on error, the array may be empty or hold only the overview item.
     */
    public static JSONArray getComplianceSpecificOverviewLeftPaneDetails(Long userId, JSONObject requestJSON, Locale locale) {
        JSONArray groupDataArray = new JSONArray();
        try {
            if (requestJSON.has("SELECTED_POLICY")) {
                Long requestLayoutId = requestJSON.getLong("SELECTED_POLICY");

                JSONObject policyJSON = new JSONObject();
                policyJSON.put("GROUP_NAME", I18N.getInstance().getBundle(locale).getString("ads.complance.overview"));
                policyJSON.put("REPORT_ID", "-1");
                policyJSON.put("POLICY_ID", requestLayoutId.toString());
                groupDataArray.put(policyJSON);

                boolean isPredefinedCompliance = ComplianceUtils.isPredefinedCompliance(requestLayoutId);

                DataObject policyDO = ComplianceUtils.getPolicyDO(userId, requestLayoutId, isPredefinedCompliance, (Criteria) null);

                // Groups are added only when the policy loaded and has report-group rows;
                // otherwise only the overview item is returned.
                if (policyDO != null && policyDO.containsTable("ComplianceReportGroup")) {
                    List<Long> componentIds = new ArrayList<>();
                    if (policyDO.containsTable("ComplianceTabVsProducts")) {
                        componentIds = ComplianceUtil.getUnSupportedACComponentList(policyDO);
                    }


                    List<Long> notIntegratedProductList = new ArrayList<>();
                    if (policyDO.containsTable("ADSProducts")) {
                        notIntegratedProductList = ComplianceUtil.getNotIntegratedProductList(policyDO);
                    }

                    Iterator groupIterator = policyDO.getRows("ComplianceReportGroup");

                    JSONArray reportGroupArray = getReportGroupDetailsFromIterator(groupIterator, componentIds, notIntegratedProductList, policyDO, locale);
                    groupDataArray = JSONUtil.concatJSONArray(groupDataArray, reportGroupArray);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in compliance Handler", ex);
        }
        return groupDataArray;
    }

    /**
     * Returns the tab details of the layout in SELECTED_POLICY, or an empty array when the key is
     * absent or the lookup throws.
     */
    public static JSONArray getComplianceTabs(Long userId, JSONObject requestJSON) {
        JSONArray groupDataArray = new JSONArray();
        try {
            if (requestJSON.has("SELECTED_POLICY")) {
                Long requestedLayoutID = requestJSON.getLong("SELECTED_POLICY");
                groupDataArray = ComplianceUtils.getTabsDetails(requestedLayoutID);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in getting compliance tabs", ex);
        }
        return groupDataArray;
    }

    /**
     * Returns data for one report group of PRODUCT_ID, or an HTML notice whose STATUS is
     * not_supported, not_integrated or domain_not_integrated. The checks run in this order:
     * integration; then running state, version support and child-component state; then the reply's
     * error code; then domain availability. Only JSONException is caught here, so other runtime
     * failures reach the caller. Without PRODUCT_ID the result is an empty object.
     */
    public static JSONObject getReportGroupOverviewData(Long userId, JSONObject requestJSON, Locale locale) throws BaseStatusCode {
        JSONObject complianceGroupData = new JSONObject();
        try {
            // Mutates requestJSON before any of its keys are read.
            ComplianceUtils.preProcessJSONForDataRequest(requestJSON);
            ADSResourceBundle rb = null;
            try {
                rb = I18N.getInstance().getBundle(locale);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception in getting resource bundle", ex);
            }
            if (requestJSON.has("PRODUCT_ID")) {
                Long productId = requestJSON.getLong("PRODUCT_ID");
                boolean isProductRunning = ComplianceUtils.isProductRunning(productId);
                boolean isProductVersionSupported = isFeatureSupportedByProduct(productId, true, false);

                // Child components are checked only for running products that have them;
                // SELECTED_COMPONENT defaults to -1 when absent.
                boolean hasChildProdComp = hasChildComponents(productId);
                boolean isChildProdCompRunning = false;
                if (hasChildProdComp && isProductRunning) {
                    long selected_component = requestJSON.optLong("SELECTED_COMPONENT", -1L);
                    isChildProdCompRunning = isChildProdCompRunning(productId, requestJSON, selected_component);
                }
                JSONObject restAPIResponse = new JSONObject();
                if (ComplianceUtils.isProductIntegrated(productId)) {
                    // Data is fetched only when the product has no child components or a child is
                    // running. Example: an integrated, supported, running product whose child
                    // components are all down falls through to the managed-server notice below.
                    if (isProductVersionSupported && isProductRunning && !(hasChildProdComp && !isChildProdCompRunning)) {
                        Properties params = new Properties();
                        if (requestJSON.has("REST_API_REQUEST_PARAMETERS")) {
                            Object object = requestJSON.get("REST_API_REQUEST_PARAMETERS");
                            // Only an object whose class is exactly Properties is copied into
                            // params; other values under that key are ignored.
                            if (object.getClass().equals(Properties.class)) {
                                params.putAll((Properties) object);
                            }
                        }
                        // The computed criteria are used when the request has none, or when they
                        // are flagged ADDITIONAL_CRITERIA, in which case they replace the
                        // request's own.
                        JSONObject reportCriteria = ComplianceUtils.getReportCriteria(productId, requestJSON, false);
                        if (!requestJSON.has("REPORT_CRITERIA") || (reportCriteria != null && reportCriteria.optBoolean("ADDITIONAL_CRITERIA", false))) {
                            requestJSON.put("REPORT_CRITERIA", reportCriteria);
                        }
                        // GET_CRITERIA is dropped so it is not serialised into the request sent to
                        // the product.
                        if (requestJSON.has("GET_CRITERIA")) {
                            requestJSON.remove("GET_CRITERIA");
                        }
                        // The request is serialised before USER_ID is added, so USER_ID travels
                        // only in requestJSON, not in the encoded parameter; the one-argument
                        // URLEncoder.encode uses the platform default charset.
                        params.put("request", URLEncoder.encode(requestJSON.toString()));
                        requestJSON.put("USER_ID", userId);
                        try {
                            // A failure is only logged; restAPIResponse then stays an empty object
                            // and processing continues.
                            restAPIResponse = getComplianceData(productId, "GET_COMPLIANCE_DATA", requestJSON, params, null);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception in compliance Handler Action : getting compliance data", e);
                        }
                        if (restAPIResponse != null) {
                            // Three listed error codes produce the no-user notice; any other error
                            // code leaves complianceGroupData as the empty object, which still
                            // goes through the domain check.
                            if (restAPIResponse.has("ERROR_CODE")) {
                                String errorCode = restAPIResponse.optString("ERROR_CODE", null);
                                if (errorCode.equals("00000004") || errorCode.equals("00000008") || errorCode.equals("00000013")) {
                                    complianceGroupData.put("DATA", "<table><tbody><tr><td height='250'><i class='no-data-icon' style='margin-right:10px'></i></td><td><span class='text-lg'>" + rb.getString("ads.restapi.error.reports.no_user_found_description") + "</span></td></tr></tbody></table>");
                                    complianceGroupData.put("STATUS", "not_supported");
                                    complianceGroupData.put("responseType", "JSON");
                                    complianceGroupData.put("NAME", "html-component");
                                    return complianceGroupData;
                                }

                            } else {
                                complianceGroupData = restAPIResponse;
                            }

                        }
                        // Attaching the request lets checkDomainAvailability read its
                        // REPORT_CRITERIA, LAYOUT_ID and PRODUCT_ID, and lets the graph formatter
                        // see the request as well.
                        complianceGroupData.put("request", requestJSON);
                        if (!checkDomainAvailability(complianceGroupData.getJSONObject("request"))){
                            complianceGroupData = new JSONObject();
                            complianceGroupData.put("DATA", "<table><tbody><tr><td height='250'><i class='no-data-icon' style='margin-right:10px'></i></td><td><span class='text-lg'>" + rb.handleGetObject("ads.compliance.no.specific.domain", new String[]{CommonUtil.getProductDisplayName(productId)}) + "</td></tr></tbody></table>");
                            complianceGroupData.put("NAME", "html-component");
                            complianceGroupData.put("responseType", "JSON");
                            complianceGroupData.put("STATUS", "domain_not_integrated");
                            return complianceGroupData;
                        }
                        // Graph formatting is applied only on request; otherwise the product's
                        // reply is returned as received, with the request attached.
                        if (requestJSON.optBoolean("IS_GRAPH_FORMAT_REQUIRED", false)) {
                            complianceGroupData = ComplianceUtils.getFormatHandler(productId).formatGraphData(complianceGroupData, locale);
                        }
                        return complianceGroupData;

                    } else if (!isProductRunning) {
                        // A product that is not running is reported before version support is
                        // checked.
                        complianceGroupData.put("DATA", "<p class='fwdash-no-product fw-w-400 fw-align-left'><i class='no-data-icon'></i><span>" + CommonUtil.getProductDisplayName(productId) + " " + rb.getString("ads.compliance.report.product_should_be_running") + "</span></p>");
                        complianceGroupData.put("STATUS", "not_supported");
                        complianceGroupData.put("responseType", "JSON");
                        complianceGroupData.put("NAME", "html-component");
                        return complianceGroupData;
                    } else if (!isProductVersionSupported) {
                        complianceGroupData.put("DATA", "<p class='fwdash-no-product fw-w-400 fw-align-left'><i class='no-data-icon'></i><span>" + rb.handleGetObject("ads.compliance.product_version_unsupported", new String[]{CommonUtil.getProductDisplayName(productId)}) + "</span></p>");
                        complianceGroupData.put("STATUS", "not_supported");
                        complianceGroupData.put("responseType", "JSON");
                        complianceGroupData.put("NAME", "html-component");
                        return complianceGroupData;
                    } else if (hasChildProdComp && !isChildProdCompRunning) {
                        complianceGroupData.put("DATA", "<p class='fwdash-no-product fw-w-400 fw-align-left'><i class='no-data-icon'></i><span>" + rb.handleGetObject("ads.compliance.source_not_available.ms_down") + ". " + rb.getString("ads.common.text.go_to") + " <a target='_blank' href='" + getProductURL(productId) + "'>" + rb.getString("ads.compliance.managed_server_settings") + "</a></span></p>");
                        complianceGroupData.put("STATUS", "not_supported");
                        complianceGroupData.put("responseType", "JSON");
                        complianceGroupData.put("NAME", "html-component");
                        return complianceGroupData;
                    }
                } else {

                    // This branch does not return early; the notice reaches the final return
                    // unchanged.
                    complianceGroupData.put("DATA", "<p class='fwdash-no-product fw-w-400 fw-align-left'><i class='no-data-icon'></i><span>" + CommonUtil.getProductDisplayName(productId) + " " + rb.getString("ads.compliance.report.product_should_be_integrated") + "</span></p>");
                    complianceGroupData.put("STATUS", "not_integrated");
                    complianceGroupData.put("responseType", "JSON");
                    complianceGroupData.put("NAME", "html-component");

                }
            }

        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception in compliance Handler getReportGroupOverviewData ", e);
        }
        return complianceGroupData;
    }


    /**
     * Returns formatted table or graph data for REPORT_ID. It throws status code 7427 when
     * REPORT_ID is missing, 1000 when the product is not integrated, and 7428 when the data call
     * throws. JSONException and DataAccessException are logged, and whatever was built is
     * returned.
     */
    public static JSONObject getReportData(JSONObject requestJSON, Locale locale) throws BaseStatusCode {
        JSONObject complianceReportData = new JSONObject();
        JSONObject responseJSON = new JSONObject();
        try {
            ADSResourceBundle rb = null;
            try {
                rb = I18N.getInstance().getBundle(locale);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception in getting resource bundle", ex);
            }
            ComplianceUtils.preProcessJSONForDataRequest(requestJSON);
            if (requestJSON.has("REPORT_ID")) {
                Long reportId = requestJSON.getLong("REPORT_ID");
                Criteria criteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportId, 0);
                Long productId = 0L;
                if (requestJSON.has("PRODUCT_ID")) {
                    productId = requestJSON.getLong("PRODUCT_ID");
                } else {
                    // Without PRODUCT_ID, the product is taken as the first ID that getProductId
                    // finds for the report.
                    productId = ComplianceUtils.getProductId(criteria, false).get(0);
                }
                // For graph requests, a report whose graph flag is false returns at once with only
                // IS_GRAPH_AVAILABLE false; a report without graph rows continues.
                if (requestJSON.optBoolean("GET_GRAPH_DATA")) {
                    DataObject dataObject = ComplianceUtils.getReportDO(criteria);
                    if (dataObject != null && dataObject.containsTable("ComplianceReportGraphDetails")) {
                        Boolean isGraphAvailable = (Boolean) dataObject.getFirstValue("ComplianceReportGraphDetails", "IS_REPORT_GRAPH_AVAILABLE");
                        complianceReportData.put("IS_GRAPH_AVAILABLE", isGraphAvailable);
                        if (!isGraphAvailable) {
                            return complianceReportData;
                        }
                    }
                }
                if (ComplianceUtils.isProductIntegrated(productId)) {
                    if (!ComplianceUtils.isProductRunning(productId)) {
                        // A stopped product yields a custom message, with a blank DOMAIN_NAME and
                        // IS_SERVER_DOWN, instead of report data.
                        JSONObject data = new JSONObject();
                        data.put("ERROR_MESSAGE", "ads.restapi.error.service_unavailable");
                        data.put("DOMAIN_NAME", " ");
                        data.put("PRODUCT_NAME", CommonUtil.getProductDisplayName(productId));
                        complianceReportData.put("IS_CUSTOM", true);
                        complianceReportData.put("DATA", data);
                        complianceReportData.put("IS_SERVER_DOWN", true);
                        return complianceReportData;
                    }
                    // VIEW_FIELDS is placed in the request before the formatter builds the
                    // parameters from it.
                    JSONArray viewFields = ComplianceReportFieldsUtil.getViewFields(requestJSON);
                    requestJSON.put("VIEW_FIELDS", viewFields);

                    JSONObject reportCriteria = ComplianceUtils.getReportCriteria(productId, requestJSON, false);
                    // A request without criteria takes the computed ones only if they carry
                    // SELECTED_ELEMENTS. A request with criteria keeps its own selection:
                    // SELECTED_ELEMENTS and SELECTED_GROUPS are removed from the computed criteria
                    // before the rest are appended. Example: a request that selects domain A, with
                    // computed criteria selecting B plus a key X, ends up selecting A and carrying
                    // X.
                    if (!requestJSON.has("REPORT_CRITERIA")) {
                        if (reportCriteria.has("SELECTED_ELEMENTS")) {
                            requestJSON.put("REPORT_CRITERIA", reportCriteria);
                        }
                    } else {
                        JSONObject requestedReportCriteria = requestJSON.getJSONObject("REPORT_CRITERIA");
                        reportCriteria.remove("SELECTED_ELEMENTS");
                        reportCriteria.remove("SELECTED_GROUPS");
                        requestedReportCriteria = JSONUtil.appendJSON(requestedReportCriteria, reportCriteria);
                        requestJSON.put("REPORT_CRITERIA", requestedReportCriteria);
                    }
                    if (requestJSON.has("GET_CRITERIA")) {
                        requestJSON.remove("GET_CRITERIA");
                    }
                    ComplianceDataFormatter complianceDataFormatter = ComplianceUtils.getFormatHandler(productId);
                    // Parameters are built before LOCALE is added, so the locale reaches the
                    // adapter only through requestJSON.
                    Properties params = complianceDataFormatter.formatRequestParameters(requestJSON);
                    requestJSON.put("LOCALE", locale);
                    try {
                        responseJSON = getComplianceData(productId, "GET_COMPLIANCE_DATA", requestJSON, params, null);
                    } catch (Exception e) {
                        throw BaseStatusCode.getBaseStatusCode(7428);
                    }
                    if (responseJSON != null) {
                        // The three listed error codes mark permissionNotAvailable; other error
                        // codes fall through to formatting.
                        if (responseJSON.has("ERROR_CODE")) {
                            String errorCode = responseJSON.optString("ERROR_CODE", null);
                            if (errorCode.equals("00000004") || errorCode.equals("00000008") || errorCode.equals("00000013")) {
                                JSONObject deviceNotAvailable = new JSONObject();
                                deviceNotAvailable.put("availability", false);
                                deviceNotAvailable.put("permissionNotAvailable", true);
                                deviceNotAvailable.put("displayText", rb.getString("ads.restapi.error.reports.no_user_found_description"));
                                complianceReportData.put("deviceNotAvailable", deviceNotAvailable);
                                return complianceReportData;
                            }
                        } else if (responseJSON.has("CUSTOM_MESSAGE")) {
                            // CUSTOM_MESSAGE is treated as a bundle key and shown as the display
                            // text, with availability false.
                            JSONObject deviceNotAvailable = new JSONObject();
                            deviceNotAvailable.put("availability", false);
                            deviceNotAvailable.put("displayText", rb.getString(responseJSON.optString("CUSTOM_MESSAGE")));
                            complianceReportData.put("deviceNotAvailable", deviceNotAvailable);
                            return complianceReportData;
                        }

                        responseJSON.put("request", requestJSON);

                        // Graph requests use formatReportGraphData and return at once; all other
                        // requests use formatReportTableData.
                        if (requestJSON.optBoolean("GET_GRAPH_DATA")) {
                            complianceReportData = complianceDataFormatter.formatReportGraphData(responseJSON, locale);
                            return complianceReportData;
                        }
                        complianceReportData = complianceDataFormatter.formatReportTableData(responseJSON);
                    }
                } else {
                    throw BaseStatusCode.getBaseStatusCode(1000);
                }
            } else {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
        } catch (JSONException | DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception in compliance Handler : getting ReportData", e);
        }
        return complianceReportData;
    }

    /**
     * Maps the save result to status code 0 when it succeeds and 65535 otherwise.
     */
    public static BaseStatusCode saveViewFields(JSONObject reqJSON, Locale locale) {
        boolean status = ComplianceReportFieldsUtil.saveViewFields(reqJSON, locale);
        if (status) {
            return BaseStatusCode.getBaseStatusCode(0);
        }
        return BaseStatusCode.getBaseStatusCode(65535);
    }

    public static JSONArray getViewFields(JSONObject reqJSON) {
        JSONArray fieldsArray = ComplianceReportFieldsUtil.getViewFields(reqJSON);
        return fieldsArray;
    }

    /**
     * Lists each tab of a layout with its reports as ELEMENT_ID and ELEMENT_DISPLAY_NAME, plus
     * TOTAL_COUNT and a SELECTED_COUNT that is always 0. A failed query is only logged and yields
     * an empty array. DataAccessException and JSONException during assembly are rethrown as status
     * codes 7429 and 65535.
     */
    public static JSONArray tabWiseReportList(Long layoutId, Locale locale) throws BaseStatusCode {
        ADSResourceBundle rb = null;
        try {
            rb = I18N.getInstance().getBundle(locale);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in getting resource bundle", ex);
        }
        JSONArray responseJSONArray = new JSONArray();
        Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, 0);
        SelectQueryImpl selectQuery = ComplianceUtils.getSelectQueryWithAllComplianceTables();
        // Products, report groups to tabs, tab criteria and, when advanced configuration is
        // supported, tab products are all joined so that each tab's decisions use one result.
        selectQuery.addJoin(new Join(Table.getTable("ComplianceReportGroup"), Table.getTable("ADSProducts"), new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));

        selectQuery.addJoin(new Join(Table
                .getTable("ComplianceReportGroup"), Table.getTable("ComplianceReportGroupVsTab"), new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 1));

        selectQuery.addJoin(new Join(Table
                .getTable("ComplianceReportGroupVsTab"), Table.getTable("ComplianceTabs"), new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, 1));
        if (isComplianceAdvancedConfigurationSupported()) {
            selectQuery.addJoin(new Join(Table
                    .getTable("ComplianceTabs"), Table.getTable("ComplianceTabVsProducts"), new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, 1));
        }
        selectQuery.addJoin(new Join(Table
                .getTable("ADSLayoutTabs"), Table.getTable("ComplianceCategoryCriteria"), new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(criteria);
        DataObject policyDO = null;
        try {
            policyDO = CommonUtil.getPersistence().get(selectQuery);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception in getting report DO", e);
        }

        try {
            if (policyDO != null && policyDO.containsTable("ADSLayoutTabs") && policyDO.containsTable("ComplianceReportDetails")) {
                Iterator<Row> tabIterator = policyDO.getRows("ADSLayoutTabs");
                while (tabIterator.hasNext()) {
                    JSONObject tabJSON = new JSONObject();
                    Row tabRow = tabIterator.next();
                    // Narrows the result to the rows related to this tab, so its criteria and
                    // products can be read on their own.
                    DataObject subDataObject = policyDO.getDataObject(policyDO.getTableNames(), tabRow);
                    Long productID = null;
                    // A product restriction exists only when tab-product rows are present. It
                    // comes from the tab's non-default criteria if that product is supported, and
                    // otherwise from CommonUtil.getProductId(); without those rows productID stays
                    // null and every product counts.
                    if (subDataObject.containsTable("ComplianceTabVsProducts")) {
                        Row complianceCategoryCriteriaRow = subDataObject.getRow("ComplianceCategoryCriteria");
                        if (complianceCategoryCriteriaRow != null && !ComplianceUtil.isDefaultSourceConfiguration(complianceCategoryCriteriaRow)) {
                            JSONObject reportCriteria = new JSONObject((String) subDataObject.getRow("ComplianceCategoryCriteria").get("REPORT_CRITERIA"));
                            if (reportCriteria.has("PRODUCT_ID") && ComplianceUtil.isProductSupported(reportCriteria.getLong("PRODUCT_ID"), false)) {
                                productID = reportCriteria.getLong("PRODUCT_ID");
                            }
                        }
                        if (productID == null) {
                            productID = CommonUtil.getProductId();
                        }
                    }
                    Iterator<?> productsIterator = subDataObject.getRows("ADSProducts");
                    // In integrated-only mode, a tab is skipped unless at least one of its
                    // products matches the restriction and is supported.
                    if (isIntegratedReportsSupportedOnly()) {
                        boolean componentAvailable = false;
                        while (productsIterator.hasNext()) {
                            Row productRow = (Row) productsIterator.next();
                            Long productId = (Long) productRow.get("PRODUCT_ID");

                            if (((productID == null || productId.equals(productID)) && (ComplianceUtil.isProductSupported(productId, true)))) {
                                componentAvailable = true;
                            }

                        }
                        if (!componentAvailable) {
                            continue;
                        }
                    }
                    Long tabId = (Long) tabRow.get("TAB_ID");
                    String tabName = (String) tabRow.get("TAB_NAME");
                    tabJSON.put("GROUP_NAME", rb.getString(tabName));
                    tabJSON.put("GROUP_ID", tabId.toString());
                    Iterator<Row> tabVsContainerRowsIterator = policyDO.getRows("ADSTabVsContainer", new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0));
                    JSONArray reportList = new JSONArray();
                    while (tabVsContainerRowsIterator.hasNext()) {
                        Row tabVsContainerRow = tabVsContainerRowsIterator.next();

                        Long containerId = (Long) tabVsContainerRow.get("CONTAINER_ID");
                        Row containerVsComponentRow = policyDO.getRow("ADSContainerVsComponent", new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), containerId, 0));
                        if (containerVsComponentRow != null) {
                            Long componentId = (Long) containerVsComponentRow.get("COMPONENT_ID");
                            // Finds the product of the component's report group, to check it
                            // against the tab restriction.
                            Long productId = (Long) policyDO.getRow("ComplianceReportGroup", new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId, 0)).get("PRODUCT_ID");

                            // Skips a component whose product differs from the tab's restricted
                            // product or, in integrated-only mode, whose product is not supported.
                            if (((productID != null) && !(productId.equals(productID))) || ((isIntegratedReportsSupportedOnly()) && ((ComplianceUtil.isProductSupported(productId, true) == false)))) {

                                continue;
                            }
                            Iterator<Row> reportRows = policyDO.getRows("ComplianceReportDetails", new Criteria(Column.getColumn("ComplianceReportDetails", "COMPONENT_ID"), componentId, 0));
                            while (reportRows.hasNext()) {
                                JSONObject reportJSON = new JSONObject();
                                Row reportRow = reportRows.next();
                                String reportName = (String) reportRow.get("REPORT_NAME");
                                reportName = rb.getString(reportName);
                                Long reportId = (Long) reportRow.get("REPORT_ID");
                                reportJSON.put("ELEMENT_DISPLAY_NAME", reportName);
                                reportJSON.put("ELEMENT_ID", reportId.toString());
                                reportList.put(reportJSON);
                            }
                            // The same reportList is stored after each component, so ELEMENTS
                            // accumulates reports across all containers of the tab; a tab with no
                            // matching component has no ELEMENTS key.
                            tabJSON.put("ELEMENTS", reportList);
                        }
                    }
                    // TOTAL_COUNT is taken after all containers are processed, so it counts every
                    // report gathered for the tab.
                    tabJSON.put("TOTAL_COUNT", reportList.length());
                    tabJSON.put("SELECTED_COUNT", 0);
                    responseJSONArray.put(tabJSON);
                }
            }
        } catch (DataAccessException dae) {
            LOGGER.log(Level.SEVERE, "Exception in compliance Handler : getting tab wise report list", dae);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (JSONException jse) {
            LOGGER.log(Level.SEVERE, "Exception in compliance Handler : getting tab wise report list", jse);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        return responseJSONArray;
    }

    /**
     * Single path through which both report methods fetch product data; the callers here pass a
     * null outputStream.
     */
    public static JSONObject getComplianceData(Long productId, String apiName, JSONObject requestJSON, Properties params, OutputStream outputStream) {
        return COMPLIANCE_ADAPTER.getComplianceData(productId, apiName, requestJSON, params, outputStream);
    }

    public static void percentageAnalysis(long complianceId, boolean isCustomCompliance, boolean isRunNowTriggered) {
        COMPLIANCE_ADAPTER.percentageAnalysis(complianceId, isCustomCompliance, isRunNowTriggered);
    }

    public static boolean analyzerPercentageCalculation(long complianceId, boolean isCustomCompliance) {
        return COMPLIANCE_ADAPTER.analyzerPercentageCalculation(complianceId, isCustomCompliance);
    }

    /**
     * When true, tabWiseReportList also joins the tab-to-product table, which enables its per-tab
     * product restriction.
     */
    public static boolean isComplianceAdvancedConfigurationSupported() {
        return COMPLIANCE_ADAPTER.isComplianceAdvancedConfigurationSupported();
    }

    public static boolean includeAdvancedConfigurationTables() {
        return COMPLIANCE_ADAPTER.includeAdvancedConfigurationTables();
    }

    public static boolean isProductPromotionSupported() {
        return COMPLIANCE_ADAPTER.isProductPromotionSupported();
    }

    /**
     * When true, report groups and tabs whose products are not integrated or supported are hidden.
     */
    public static boolean isIntegratedReportsSupportedOnly() {
        return COMPLIANCE_ADAPTER.isIntegratedReportsSupportedOnly();
    }

    public static boolean isPrimaryProductPromotionSupported() {
        return COMPLIANCE_ADAPTER.isPrimaryProductPromotionSupported();
    }

    public static boolean isOnlySameProductReportsAllowed() {
        return COMPLIANCE_ADAPTER.isOnlySameProductReportsAllowed();
    }

    /**
     * Layout name keys in this list are dropped from getCompliancePolicies when the policy is
     * security posture.
     */
    public static List<String> getRestrictedSecurityPosturePolicies() {
        return COMPLIANCE_ADAPTER.getRestrictedSecurityPosturePolicies();
    }

    public static boolean isProductActivated(Long productId) {
        return COMPLIANCE_ADAPTER.isProductActivated(productId);
    }

    public static void addOrUpdateSchedule(Long userId, JSONObject reqJSONObject, Locale locale, ResponseBuilder responseBuilder) throws BaseStatusCode {
        COMPLIANCE_ADAPTER.addOrUpdateSchedule(userId, reqJSONObject, locale, responseBuilder);
    }

    public static void deleteSchedule(Long userId, JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws BaseStatusCode {
        COMPLIANCE_ADAPTER.deleteSchedule(userId, reqJSONObject, responseBuilder);
    }

    public static void deleteScheduleOnComplianceDelete(Long policyID) {
        COMPLIANCE_ADAPTER.deleteScheduleOnComplianceDelete(policyID);
    }

    public static void getScheduleInfo(Long userId, JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws BaseStatusCode {
        COMPLIANCE_ADAPTER.getScheduleInfo(userId, reqJSONObject, responseBuilder);
    }

    public static void enableDisableSchedule(Long userId, JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
        COMPLIANCE_ADAPTER.enableDisableSchedule(userId, reqJSONObject, responseBuilder);
    }


    /**
     * The map carries product-ID sets under productIdsForReport and productIdsForAnalysis, as the
     * overload below builds it.
     */
    public static boolean getComponentAvailability(HashMap<String, HashSet<Long>> productIdsInTab, ArrayList<Long> runningProductList, JSONObject responseJSON, Locale locale) throws JSONException {
        return COMPLIANCE_ADAPTER.getComponentAvailability(productIdsInTab, runningProductList, responseJSON, locale);
    }

    /**
     * For products that only an analysis needs (no report of the tab lists them).
     */
    public static boolean getComponentAvailability(HashSet<Long> productIdsForAnalysis, ArrayList<Long> runningProductList, JSONObject responseJSON, Locale locale) throws JSONException {
        // Supplies an empty report set, so only the analysis products are checked.
        HashMap<String, HashSet<Long>> productIdsInTab = new HashMap<>();
        productIdsInTab.put("productIdsForReport", new HashSet<>());
        productIdsInTab.put("productIdsForAnalysis", productIdsForAnalysis);
        return getComponentAvailability(productIdsInTab, runningProductList, responseJSON, locale);
    }

    public static boolean isProductRunning(Long productId) {
        return COMPLIANCE_ADAPTER.isProductRunning(productId);
    }

    /**
     * Adds selector names from getSelectorDisplayNames to the adapter's criteria. optLong defaults
     * to 0, and 0 means no ID was given. SUB_HEAD_NAME is added only when a report ID is present.
     * Example: TAB_ID 5 with no REPORT_ID looks up by tab and adds only SELECTOR_DISPLAY_NAME.
     */
    public static JSONObject getCategoryCriteria(Long userId, JSONObject reqJSONObject, Locale locale) throws Exception {
        JSONObject criteriaJSON = COMPLIANCE_ADAPTER.getCategoryCriteria(userId, reqJSONObject, locale);
        long tabID = reqJSONObject.optLong("TAB_ID");
        long reportID = reqJSONObject.optLong("REPORT_ID");
        if (reportID != 0 || tabID != 0) {
            JSONObject selectorDisplayNamesForReport = getSelectorDisplayNames(tabID, reportID);
            if (selectorDisplayNamesForReport.has("SELECTOR_DISPLAY_NAME")) {
                criteriaJSON.put("SELECTOR_DISPLAY_NAME", selectorDisplayNamesForReport.get("SELECTOR_DISPLAY_NAME"));
            }
            if (reportID != 0 && selectorDisplayNamesForReport.has("SUB_HEAD_NAME")) {
                criteriaJSON.put("SUB_HEAD_NAME", selectorDisplayNamesForReport.get("SUB_HEAD_NAME"));
            }
        }
        return criteriaJSON;
    }

    public static boolean isFeatureSupportedByProduct(Long productId, boolean isCompliance, boolean isSecurityPosture) {
        return COMPLIANCE_ADAPTER.isFeatureSupportedByProduct(productId, isCompliance, isSecurityPosture);
    }


    public static void trackExportStatus(ComplianceExportData complianceExportData, ExportAdapter exportAdapter) throws Exception {
        COMPLIANCE_ADAPTER.trackExportStatus(complianceExportData, exportAdapter);
    }

    public static void saveHistoryAndSendMail(ComplianceExportData complianceExportData) {
        COMPLIANCE_ADAPTER.saveHistoryAndSendMail(complianceExportData);
    }

    public static void postManagerProcess(JSONObject params) {
        COMPLIANCE_ADAPTER.postManagerProcess(params);
    }

    public static void createAnalysisSchedule(JSONObject params) {
        COMPLIANCE_ADAPTER.postManagerProcess(params);
    }

    public static void postExportProcess(ComplianceExportData complianceExportData) {
        COMPLIANCE_ADAPTER.postExportProcess(complianceExportData);
    }

    /**
     * Toggling the gap-analysis add-on needs an admin; every other action is decided by the
     * adapter. On denial it logs and, when a builder is given, sets status code 7426.
     */
    public static boolean isOperationAuthorized(Object objectData, String action, ResponseBuilder responseBuilder, long userId) {
        boolean isAuthorized = false;

        switch (action) {
            case "enableDisableGapAnalysisAddOn":
                try {
                    // If the admin check throws, isAuthorized stays false and the action is
                    // denied.
                    if (UserHandler.isAdmin(userId)) {
                        isAuthorized = true;
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in checking user admin ", e);
                }
                break;
            default:
                isAuthorized = COMPLIANCE_ADAPTER.isOperationAuthorized(objectData, action, responseBuilder, userId);
                break;
        }

        if (!isAuthorized) {
            LOGGER.log(Level.SEVERE, "Unauthorized User | USER ID: {0} | Action: {1}", new Object[]{userId, action});
            if (responseBuilder != null) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        }

        return isAuthorized;
    }

    /**
     * Returns the export modes stored for either security posture or compliance, each with its
     * DISPLAY_NAME and EXPORT_MODE.
     */
    public static JSONArray getExportModes(boolean isSecurityPosture) throws DataAccessException, JSONException {
        JSONArray exportModes = new JSONArray();
        DataObject dataObject = CommonUtil.getPersistence().get("ADSComplianceExportModes", new Criteria(Column.getColumn("ADSComplianceExportModes", "IS_SECURITY_POSTURE"), isSecurityPosture, 0));
        Iterator iterator = dataObject
                .getRows("ADSComplianceExportModes");
        while (iterator.hasNext()) {
            JSONObject exportOtions = new JSONObject();
            Row row = (Row) iterator.next();
            String exportModeName = (String) row.get("DISPLAY_NAME");
            Long exportMode = (Long) row.get("EXPORT_MODE");
            exportOtions.put("DISPLAY_NAME", exportModeName);
            exportOtions.put("EXPORT_MODE", exportMode);
            exportModes.put(exportOtions);
        }
        return exportModes;
    }


    public static String getProductURL(Long productId) {
        return COMPLIANCE_ADAPTER.getProductURL(productId);
    }

    public static boolean isProductIntegrated(Long productID) {
        return COMPLIANCE_ADAPTER.isProductIntegrated(productID);
    }

    /**
     * Returns true, and sets status code 7426 with a demo-mode message, when the action is blocked
     * in demo mode; outside demo mode it always returns false.
     */
    public static boolean handleDemoMode(Object objectData, String action, ResponseBuilder responseBuilder) throws Exception {

        boolean status = false;
        if (CommonUtil.isDemo()) {
            if (restrictedDemoActions == null) {
                String[] defaultRestrictedDemoActions = {"CREATE_COMPLIANCE", "ENABLE_OR_DISABLE", "DELETE_COMPLIANCE",
                        "UPDATE_COMPLIANCE", "addUpdateSchedule", "deleteSchedule", "enableOrDisableSchedule", "RUN_COMPLIANCE_ANALYSIS"};

                // A configured comma-separated list replaces the defaults entirely; entries are
                // not trimmed. Example: "DELETE_COMPLIANCE,deleteSchedule" blocks only those two
                // actions, while "a, b" would hold " b" with a leading space.
                String customRestrictedDemoActions = ObjectFactory.getServiceProperty("ads.compliance.custom.restricted_demo_actions", null);

                restrictedDemoActions = customRestrictedDemoActions != null ? Arrays.asList(customRestrictedDemoActions.split(",")) : Arrays.asList(defaultRestrictedDemoActions);
            }
            if (restrictedDemoActions.contains(action)) {
                status = true;
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                responseBuilder.setCustomStatusMsg("ads.common.error.demo_mode");
            }
        }
        return status;
    }

    public static boolean isChildProdCompRunning(Long productId, JSONObject requestJSON, long selected_component) {
        return COMPLIANCE_ADAPTER.isChildProdCompRunning(productId, requestJSON, selected_component);
    }

    public static boolean hasChildComponents(Long productId) {
        return COMPLIANCE_ADAPTER.hasChildComponents(productId);
    }

    public static String getTimeZone(String timeZone, Long userId, Locale locale) {
        return COMPLIANCE_ADAPTER.getTimeZone(timeZone, userId, locale);
    }

    /**
     * Receives the request JSON that getReportGroupOverviewData attached. It checks only criteria
     * named domainList, ignoring case, and returns true for any other criteria. The first selected
     * element is compared, ignoring case, with every ELEMENT_ID of the first group the product
     * returns. Example: selection ["corp"] with product elements CORP and lab gives true.
     */
    public static boolean checkDomainAvailability(JSONObject complianceGroupData) throws BaseStatusCode, JSONException {
        boolean result = false;
        JSONObject reportCriteria = complianceGroupData.getJSONObject("REPORT_CRITERIA");
        if (reportCriteria.has("CRITERIA_NAME") && reportCriteria.get("CRITERIA_NAME").toString().equalsIgnoreCase("domainList")) {
            ComplianceCriteriaHandler criteriaHandler = ComplianceCriteriaHandler.getInstance();
            JSONObject requestJSON = new JSONObject();
            // The layout and product IDs are cast to long, so they must be stored as Long values
            // in the request.
            requestJSON.put("LAYOUT_ID", (long) complianceGroupData.get("LAYOUT_ID"));
            requestJSON.put("CRITERIA_NAME", reportCriteria.getString("CRITERIA_NAME"));
            JSONObject domainData = criteriaHandler.getReportCriteriaFromProduct(requestJSON, (long) complianceGroupData.get("PRODUCT_ID"));
            JSONArray domainAvailable = domainData.getJSONArray("GROUP_DATA").getJSONObject(0).getJSONArray("ELEMENTS");
            JSONArray requestedDomain = reportCriteria.getJSONArray("SELECTED_ELEMENTS");
            for (int i = 0; i < domainAvailable.length(); i++) {
                if (domainAvailable.getJSONObject(i).get("ELEMENT_ID").toString().equalsIgnoreCase(requestedDomain.get(0).toString())) {
                    result = true;
                }
            }
        }else{
            result = true;
        }

        return result;
    }

    public static void validateFeatureLimit() throws BaseStatusCode {
        try {
            FeatureAdapter featureAdapter = ObjectFactory.getInstance().getFeatureAdapter();
            featureAdapter.validateFeatureLimit("COMPLIANCE");
        } catch (BaseStatusCode bse) {
            // Status codes raised by the feature adapter are passed on unchanged; any other
            // exception is logged and replaced by the default status code.
            throw bse;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while validating license: ", e);
            throw BaseStatusCode.getBaseStatusCode();
        }
    }

    /**
     * Looks up by report when reportID is non-zero, and by tab otherwise. The inner joins keep
     * only groups linked to a tab. The first group's SUB_HEAD_NAME and the first tab's
     * SELECTOR_DISPLAY_NAME are returned, or an empty object when no group matches.
     */
    public static JSONObject getSelectorDisplayNames(long tabID, long reportID) throws DataAccessException {
        Criteria criteria;
        if (reportID != 0) {
            criteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportID, 0);
        } else {
            criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabID, 0);
        }
        SelectQuery selectQuery = ComplianceUtils.getSelectQueryWithAllComplianceTables();
        selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportGroupVsTab", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        selectQuery.addJoin(new Join("ComplianceReportGroupVsTab", "ComplianceTabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        JSONObject selectorDisplayNames = new JSONObject();
        if (dataObject.size("ComplianceReportGroup") > 0) {
            String subHeadName = (String) dataObject.getFirstValue("ComplianceReportGroup", "SUB_HEAD_NAME");
            String selectorDisplay = (String) dataObject.getFirstValue("ComplianceTabs", "SELECTOR_DISPLAY_NAME");
            selectorDisplayNames.put("SUB_HEAD_NAME", subHeadName);
            selectorDisplayNames.put("SELECTOR_DISPLAY_NAME", selectorDisplay);
        }
    return selectorDisplayNames;
    }

    public static void addAdditionalFieldDetails(long productId, JSONObject obj) {
        COMPLIANCE_ADAPTER.addAdditionalFieldDetails(productId,obj);
    }

    public static JSONObject getAnalyzerScheduleDetails(long policyID) {
        return COMPLIANCE_ADAPTER.getAnalyzerScheduleDetails(policyID);
    }

    public static void addDocumentToExport(Long fileId, ComplianceExportData complianceExportData, String fileName) {
        COMPLIANCE_ADAPTER.addDocumentToExport(fileId, complianceExportData, fileName);
    }

    public static void setExportLoadingMessage(Long exportId, String loadingMessage) {
        COMPLIANCE_ADAPTER.setExportLoadingMessage(exportId, loadingMessage);
    }

    /**
     * Exposes the shared adapter instance, which is null when the static lookup failed.
     */
    public static ComplianceAdapter getComplianceAdapter() {
        return COMPLIANCE_ADAPTER;
    }

    public static boolean isSecurityPostureRestricted(JSONObject requestData) {
        return COMPLIANCE_ADAPTER.isSecurityPostureRestricted(requestData);
    }

    /**
     * Method to track module usage.
     */
    public static void trackModuleUsage(ClientRequestHandler requestHandler) {
        COMPLIANCE_ADAPTER.trackModuleUsage(requestHandler);
    }

    /**
     * To check whether the Analyzer related features are supported or not
     */
    public static boolean isAnalyzerFeatureEnabled() {
        // Analyzer features count as enabled when either the security-posture feature or the
        // gap-analysis feature is on; a failed check yields false.
        try {
            return ObjectFactory.getInstance().getFeatureAdapter().isEnabled("SECURITY_POSTURE") || isGapAnalysisFeatureEnabled();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking isAnalyzerSupportEnabled ", e);
            return false;
        }
    }

    public static boolean isGapAnalysisAddOnEnabled() {
        // Reads a product parameter that defaults to "false"; Boolean.parseBoolean gives true only
        // for "true", ignoring case.
        return Boolean.parseBoolean(CommonUtil.getProductParamValue("COMPLIANCE_GAP_ANALYSIS_ADD_ON", "false"));
    }

    public static boolean isGapAnalysisFeatureEnabled() {
        try {
            // This feature flag is reported as SHOW_ADD_ON, while the product parameter above is
            // reported as ADD_ON_ENABLED.
            return ObjectFactory.getInstance().getFeatureAdapter().isEnabled("COMPLIANCE_GAP_ANALYSIS_ADD_ON");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking isGapAnalysisFeatureEnabled ", e);
            return false;
        }
    }

    public static JSONObject getGapAnalysisDetails() {
        JSONObject gapAnalysisJson = new JSONObject();
        gapAnalysisJson.put("SHOW_ADD_ON", isGapAnalysisFeatureEnabled());
        gapAnalysisJson.put("ADD_ON_ENABLED", isGapAnalysisAddOnEnabled());
        return gapAnalysisJson;
    }

    public static JSONObject getPolicyCreatedByData(Object object, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws Exception {
        return COMPLIANCE_ADAPTER.getPolicyCreatedByData(object, row, additionalArgs);
    }

	public static boolean isSecurityPostureRestricted() {
		return COMPLIANCE_ADAPTER.isSecurityPostureRestricted();
	}

    public static JSONObject getAnalyzerScheduleDetails(){
        return COMPLIANCE_ADAPTER.getAnalyzerScheduleDetails();
    }
}
