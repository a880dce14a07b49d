/*
 * Serves the compliance reporting screens. It reads policy, layout, act, report-group, report and
 * tab rows through the persistence layer and shapes them into JSON for the client. It also fetches
 * live report data from integrated products. Calls about product state, schedules, exports,
 * authorization and raw data retrieval are forwarded to one ComplianceAdapter, which is resolved
 * once when the class loads. getReportGroupOverviewData and getReportData first preprocess the
 * request and check that the product is integrated and running. They then add report criteria,
 * call getComplianceData and hand the answer to the product's formatter, or return a JSON status
 * or HTML message when a check fails. Many methods log exceptions and return whatever result they
 * had built so far.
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
import com.calvodex.ads.fw.common.compliance.export.handler.ComplianceExportData;
import com.calvodex.ads.fw.common.compliance.export.handler.ComplianceReporterExportData;
import com.calvodex.ads.fw.common.compliance.reporter.adapter.ComplianceAdapter;
import com.calvodex.ads.fw.common.compliance.reporter.formatter.ComplianceDataFormatter;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceReportFieldsUtil;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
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
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceHandler {

    /**
     * The single adapter shared by every delegating method below; it is set once in the static
     * block and holds null if the factory lookup threw.
     */
    private static final ComplianceAdapter COMPLIANCE_ADAPTER;
    private static Logger logger = Logger.getLogger(ComplianceHandler.class.getName());
    /**
     * Lazily filled by handleDemoMode on its first call in demo mode and reused afterwards, so the
     * action list is read only once per class load.
     */
    private static List<String> restrictedDemoActions = null;

    static {
        // Collected in a local first so the final field can be assigned exactly once, in the
        // finally block, whether or not the factory lookup fails.
        ComplianceAdapter complianceAdapter = null;
        try {
            complianceAdapter = (ComplianceAdapter) ObjectFactory.getInstance().getImpl("COMPLIANCE_IMPL_CLASS");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting complaince Adapter", e);
        } finally {
            COMPLIANCE_ADAPTER = complianceAdapter;
        }
    }

    /**
     * Returns a map that always has the keys POLICY_DETAILS and SECURITY_POSTURE, each holding a
     * JSON array. The arrays are filled row by row, so an exception part way through leaves those
     * arrays partly filled rather than empty or null.
     */
    public static HashMap<String, JSONArray> getCompliancePolicies(Long userId, boolean onlyEnabledCompliances, boolean excludeSecurityPosture) {

        JSONArray compliancePolicyDetails = new JSONArray();
        JSONArray securityPostureDetails = new JSONArray();
        HashMap<String, JSONArray> complianceDetails = new HashMap<>();
        complianceDetails.put("POLICY_DETAILS", compliancePolicyDetails);
        complianceDetails.put("SECURITY_POSTURE", securityPostureDetails);

        try {

            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("CompliancePolicy"));
            // The join type passed to the policy-to-layout join depends on excludeSecurityPosture,
            // so the two modes can return different sets of layout rows.
            selectQuery.addJoin(new Join("CompliancePolicy", "ADSLayout", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, excludeSecurityPosture ? 2 : 1));

            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            // Without this flag no criteria is set, so disabled policies are listed too.
            if (onlyEnabledCompliances) {
                Criteria criteria = new Criteria(Column.getColumn("CompliancePolicy", "IS_ENABLED"), true, 0);
                selectQuery.setCriteria(criteria);
            }

            // Rows are read back in this layout-priority order, so both output arrays keep it.
            SortColumn sortColumn = new SortColumn(Column.getColumn("ADSLayout", "PRIORITY_ID"), true);
            selectQuery.addSortColumn(sortColumn);

            DataObject policyDataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator policyIterator = policyDataObject.getRows("CompliancePolicy");

            while (policyIterator.hasNext()) {

                JSONObject individualPolicyDetail = new JSONObject();

                Row policyRow = (Row) policyIterator.next();
                Long policyID = (Long) policyRow.get("POLICY_ID");
                individualPolicyDetail.put("IS_PREDEFINED", policyRow.get("IS_PREDEFINED"));
                individualPolicyDetail.put("POLICY_ID", policyID);
                boolean isSecurityPosture = (boolean) policyRow.get("IS_SECURITY_POSTURE");
                Long layoutID = (Long) policyRow.get("LAYOUT_ID");
                individualPolicyDetail.put("LAYOUT_ID", layoutID);

                // The layout row is taken from the DataObject already fetched, by matching
                // LAYOUT_ID, so each policy costs no extra query.
                Row layoutRow = policyDataObject.getRow("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutID, 0));

                // Only layout names of policies that are not predefined are HTML-escaped;
                // predefined names go into the JSON exactly as stored.
                String layoutName = ((boolean) policyRow.get("IS_PREDEFINED")) ? (String) layoutRow.get("LAYOUT_NAME") : StringUtil.htmlEscape((String) layoutRow.get("LAYOUT_NAME"));
                Long priorityId = (Long) layoutRow.get("PRIORITY_ID");
                // A layout with no USER_ID is reported with POLICY_USER_ID -1.
                Long policyUserId = (layoutRow.get("USER_ID") != null) ? (Long) layoutRow.get("USER_ID") : -1;
                individualPolicyDetail.put("LAYOUT_NAME", layoutName);
                individualPolicyDetail.put("PRIORITY_ID", priorityId);
                individualPolicyDetail.put("POLICY_USER_ID", policyUserId);

                // Routing: a security-posture row goes to SECURITY_POSTURE only when posture is
                // not excluded, and then also gets IS_PROMOTION_REQUIRED and NAME. A posture row
                // with excludeSecurityPosture true matches neither branch and is dropped. Every
                // non-posture row goes to POLICY_DETAILS.
                if (isSecurityPosture && !excludeSecurityPosture) {
                    individualPolicyDetail.put("IS_PROMOTION_REQUIRED", policyRow.get("IS_PROMOTION_REQUIRED"));
                    individualPolicyDetail.put("NAME", layoutName);
                    securityPostureDetails.put(individualPolicyDetail);
                } else if (!isSecurityPosture) {
                    compliancePolicyDetails.put(individualPolicyDetail);
                }
            }

        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getting complaince Policies", ex);
        }

        return complianceDetails;

    }

    /**
     * Returns null when SELECTED_POLICY names a layout that fails the validity or enabled check.
     * When SELECTED_POLICY is absent, it returns an object whose ACT_AND_REPORT_LIST is empty.
     * Otherwise it returns the description, the layout name and the act or group list.
     */
    public static JSONObject getComplianceSpecificReportDetails(Long userId, JSONObject requestJSON, Locale locale) {

        JSONObject responseJSON = new JSONObject();

        JSONArray policyActDetails = new JSONArray();
        try {

            if (requestJSON.has("SELECTED_POLICY")) {

                Long requestedLayoutID = requestJSON.getLong("SELECTED_POLICY");

                // Predefined policies are laid out as acts, each with its own report groups. Other
                // policies produce a single entry that holds all their groups.
                boolean isPredefinedCompliance = ComplianceUtils.isPredefinedCompliance(requestedLayoutID);

                if (ComplianceUtils.isValidComplianceLayoutId(requestedLayoutID) && ComplianceUtils.isComplianceEnabled(userId, requestedLayoutID)) {

                    // A null extra criteria asks for the policy's full data object for this user
                    // and layout.
                    DataObject policyDetailsDO = ComplianceUtils.getPolicyDO(userId, requestedLayoutID, isPredefinedCompliance, (Criteria) null);

                    if (policyDetailsDO != null) {

                        JSONObject actJSONObject;
                        JSONObject groupToPolicyJSONObject;

                        if (isPredefinedCompliance) {
                            // Acts are sorted by ACT_ID inside the DataObject so the output order
                            // does not depend on the order the rows were fetched in.
                            policyDetailsDO.sortRows("CompliancePolicyAct", new SortColumn[]{new SortColumn(Column.getColumn("CompliancePolicyAct", "ACT_ID"), true)});
                            Iterator actIterator = policyDetailsDO.getRows("CompliancePolicyAct");

                            while (actIterator.hasNext()) {

                                Row actRow = (Row) actIterator.next();

                                actJSONObject = new JSONObject();

                                Long actID = (Long) actRow.get("ACT_ID");

                                actJSONObject.put("ACT_NAME", (String) actRow.get("ACT_NAME"));
                                actJSONObject.put("ACT_ID", actID);
                                actJSONObject.put("DESCRIPTION", (String) actRow.get("DESCRIPTION"));

                                // Each link row ties this act to one report-group component. The
                                // groups found for every link are concatenated, so one act's
                                // REPORT_GROUP can combine several components.
                                Iterator actToReportGroupIterator = policyDetailsDO.getRows("CompliancePolicyActToGroup", new Criteria(Column.getColumn("CompliancePolicyActToGroup", "ACT_ID"), actID, 0));

                                JSONArray reportGroupsOverallJSONArray = new JSONArray();

                                while (actToReportGroupIterator.hasNext()) {

                                    Row actToReportGroupRow = (Row) actToReportGroupIterator.next();

                                    Iterator reportGroupIterator = policyDetailsDO.getRows("ComplianceReportGroup", new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), actToReportGroupRow.get("COMPONENT_ID"), 0));

                                    JSONArray reportGroupsJSONArray = getReportGroupDetailsFromIterator(reportGroupIterator, policyDetailsDO, locale);

                                    reportGroupsOverallJSONArray = JSONUtil.concatJSONArray(reportGroupsOverallJSONArray, reportGroupsJSONArray);

                                }
                                actJSONObject.put("REPORT_GROUP", reportGroupsOverallJSONArray);
                                policyActDetails.put(actJSONObject);

                            }

                        } else {

                            // Custom policies have no act rows. Every ADSModuleVsComponent row in
                            // the object contributes its groups to one shared REPORT_GROUP array,
                            // wrapped in a single JSON object.
                            Iterator groupToPolicyIterator = policyDetailsDO.getRows("ADSModuleVsComponent");

                            JSONArray reportGroupsOverallJSONArray = new JSONArray();
                            groupToPolicyJSONObject = new JSONObject();

                            while (groupToPolicyIterator.hasNext()) {
                                Row groupToPolicyRow = (Row) groupToPolicyIterator.next();

                                Iterator reportGroupIterator = policyDetailsDO.getRows("ComplianceReportGroup", new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), groupToPolicyRow.get("COMPONENT_ID"), 0));

                                JSONArray reportGroupsJSONArray = getReportGroupDetailsFromIterator(reportGroupIterator, policyDetailsDO, locale);

                                reportGroupsOverallJSONArray = JSONUtil.concatJSONArray(reportGroupsOverallJSONArray, reportGroupsJSONArray);

                            }

                            groupToPolicyJSONObject.put("REPORT_GROUP", reportGroupsOverallJSONArray);
                            policyActDetails.put(groupToPolicyJSONObject);

                        }

                        // DESCRIPTION is written twice. The policy description is used first, then
                        // it is replaced by the layout description when that is non-null. For
                        // example, a policy description "A" with a layout description "B" ends as
                        // "B", and with a null layout description it stays "A".
                        Row compliancePolicyRow = policyDetailsDO.getRow("CompliancePolicy");

                        String description = "";
                        if (compliancePolicyRow.get("DESCRIPTION") != null) {
                            description = (String) compliancePolicyRow.get("DESCRIPTION");
                        }

                        responseJSON.put("DESCRIPTION", description);

                        Row layoutRow = policyDetailsDO.getRow("ADSLayout");

                        String layoutName = (String) layoutRow.get("LAYOUT_NAME");
                        responseJSON.put("LAYOUT_NAME", layoutName);

                        if (layoutRow.get("DESCRIPTION") != null) {
                            description = (String) layoutRow.get("DESCRIPTION");
                        }

                        responseJSON.put("DESCRIPTION", description);

                    }

                } else {
                    return null;
                }
            }

            // Placed in the response for every request that gets this far, including one without
            // SELECTED_POLICY, where the array is empty.
            responseJSON.put("ACT_AND_REPORT_LIST", policyActDetails);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getting complaince specific Reports", ex);
        }

        return responseJSON;
    }

    /**
     * Shared by the report-detail and left-pane methods. For each report-group row it adds the
     * group id, a localized group name, the product and graph type, and a REPORT_LIST built from
     * the ComplianceReportDetails rows with the same COMPONENT_ID. A failure to load the bundle is
     * logged at FINE and leaves rb null. Any exception inside the loop stops it and returns the
     * groups built so far.
     */
    private static JSONArray getReportGroupDetailsFromIterator(Iterator<Row> reportGroupIterator, DataObject policyDetailsDO, Locale locale) {

        ADSResourceBundle rb = null;

        try {
            rb = I18N.getInstance().getBundle(locale);
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception in getting resource bundle", e);
        }

        JSONArray reportGroupJSONArray = new JSONArray();

        try {

            while (reportGroupIterator.hasNext()) {

                JSONObject reportGroupObject = new JSONObject();

                Row reportGroupRow = reportGroupIterator.next();

                Long groupID = (Long) reportGroupRow.get("COMPONENT_ID");

                // The group's display name comes from the matching ADSModuleVsComponent row, whose
                // COMPONENT_NAME is used as a resource-bundle key.
                Row componentRow = policyDetailsDO.getRow("ADSModuleVsComponent", new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), groupID, 0));

                reportGroupObject.put("GROUP_ID", groupID);
                reportGroupObject.put("GROUP_NAME", rb.getString((String) componentRow.get("COMPONENT_NAME")));
                reportGroupObject.put("PRODUCT_ID", reportGroupRow.get("PRODUCT_ID"));
                reportGroupObject.put("GRAPH_TYPE", reportGroupRow.get("GRAPH_TYPE"));

                JSONArray reportListJSONArray = new JSONArray();

                Iterator reportListIterator = policyDetailsDO.getRows("ComplianceReportDetails", new Criteria(Column.getColumn("ComplianceReportDetails", "COMPONENT_ID"), groupID, 0));

                while (reportListIterator.hasNext()) {

                    Row reportRow = (Row) reportListIterator.next();

                    JSONObject reportJSON = new JSONObject();

                    Long reportId = (Long) reportRow.get("REPORT_ID");
                    reportJSON.put("REPORT_ID", reportId);

                    String reportName = (String) reportRow.get("REPORT_NAME");
                    // Report names are translated only when a bundle was loaded; otherwise the
                    // stored key is sent as the name.
                    if (rb != null) {
                        reportName = rb.getString(reportName);
                    }
                    reportJSON.put("REPORT_NAME", reportName);
                    reportJSON.put("PRODUCT_REPORT_NAME", reportRow.get("PRODUCT_REPORT_NAME"));

                    // Graph details are optional per report. Without a matching row the report
                    // JSON simply has no graph keys.
                    Row reportGraphData = policyDetailsDO.getRow("ComplianceReportGraphDetails", new Criteria(Column.getColumn("ComplianceReportGraphDetails", "REPORT_ID"), reportId, 0));
                    if (reportGraphData != null) {
                        reportJSON.put("REPORT_GRAPH_TYPE", reportGraphData.get("REPORT_GRAPH_TYPE"));
                        // Axis labels are translated only when present. A null axis value is
                        // passed to put, and org.json then leaves the key out of the object.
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
            logger.log(Level.INFO, "", e);
        }

        return reportGroupJSONArray;
    }

    /**
     * Builds the left pane list. A fixed overview entry always comes first, with REPORT_ID -1 and
     * the requested layout id stored under POLICY_ID. The policy's report groups follow it, and
     * are added only when the policy object contains ComplianceReportGroup rows.
     */
    public static JSONArray getComplianceSpecificOverviewLeftPaneDetails(Long userId, JSONObject requestJSON, Locale locale) {

        JSONArray groupDataArray = new JSONArray();

        try {

            if (requestJSON.has("SELECTED_POLICY")) {
                Long requestLayoutId = requestJSON.getLong("SELECTED_POLICY");

                JSONObject policyJSON = new JSONObject();
                policyJSON.put("GROUP_NAME", I18N.getInstance().getBundle(locale).getString("ads.complance.overview"));
                policyJSON.put("REPORT_ID", -1);
                policyJSON.put("POLICY_ID", requestLayoutId);
                groupDataArray.put(policyJSON);

                boolean isPredefinedCompliance = ComplianceUtils.isPredefinedCompliance(requestLayoutId);

                DataObject policyDO = ComplianceUtils.getPolicyDO(userId, requestLayoutId, isPredefinedCompliance, (Criteria) null);

                // Without this table check, a policy with no report groups would be passed to
                // getRows for a table it does not contain; here the list stays at just the
                // overview entry.
                if (policyDO != null && policyDO.containsTable("ComplianceReportGroup")) {
                    Iterator groupIterator = policyDO.getRows("ComplianceReportGroup");

                    JSONArray reportGroupArray = getReportGroupDetailsFromIterator(groupIterator, policyDO, locale);
                    groupDataArray = JSONUtil.concatJSONArray(groupDataArray, reportGroupArray);
                }

            }

        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in compliance Handler", ex);
        }

        return groupDataArray;
    }

    /**
     * Returns the tab details for SELECTED_POLICY. It returns an empty array when that key is
     * missing or the lookup throws.
     */
    public static JSONArray getComplianceTabs(Long userId, JSONObject requestJSON) {

        JSONArray groupDataArray = new JSONArray();

        try {

            if (requestJSON.has("SELECTED_POLICY")) {
                Long requestedLayoutID = requestJSON.getLong("SELECTED_POLICY");

                groupDataArray = ComplianceUtils.getTabsDetails(requestedLayoutID);
            }

        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getting compliance tabs", ex);
        }
        return groupDataArray;
    }

    /**
     * Checks are made in a fixed order. If the product is integrated and the version is supported,
     * the product is running and any child component is running, data is fetched. Otherwise a
     * not-running or unsupported-version message is returned. The child-down message comes last.
     * For example, a running, supported product with child components whose selected child is down
     * skips both else-if branches and ends with the managed-server message. Only JSONException is
     * caught here.
     */
    public static JSONObject getReportGroupOverviewData(Long userId, JSONObject requestJSON, Locale locale) throws BaseStatusCode {
        JSONObject complianceGroupData = new JSONObject();

        try {

            // Runs before any key is read so that later steps see the normalized request.
            ComplianceUtils.preProcessJSONForDataRequest(requestJSON);

            ADSResourceBundle rb = null;

            try {
                rb = I18N.getInstance().getBundle(locale);
            } catch (Exception ex) {
                logger.log(Level.FINE, "Exception in getting resource bundle", ex);
            }

            if (requestJSON.has("PRODUCT_ID")) {
                Long productId = requestJSON.getLong("PRODUCT_ID");
                boolean isProductRunning = ComplianceUtils.isProductRunning(productId);
                // Asks about compliance support, not security posture, for this product's version.
                boolean isProductVersionSupported = isFeatureSupportedByProduct(productId, true, false);

                boolean hasChildProdComp = hasChildComponents(productId);
                boolean isChildProdCompRunning = false;

                // The child check runs only for a running product that has child components; in
                // every other case the flag stays false.
                if (hasChildProdComp && isProductRunning) {
                    // The child check receives SELECTED_COMPONENT, or -1 when the request has
                    // none.
                    isChildProdCompRunning = isChildProdCompRunning(productId, requestJSON, requestJSON.optLong("SELECTED_COMPONENT", -1L));
                }

                JSONObject restAPIResponse = new JSONObject();

                if (ComplianceUtils.isProductIntegrated(productId)) {

                    // The last clause lets products without child components through. Products
                    // with child components pass only when the selected child is running.
                    if (isProductVersionSupported && isProductRunning && !(hasChildProdComp && !isChildProdCompRunning)) {
                        Properties params = new Properties();
                        if (requestJSON.has("REST_API_REQUEST_PARAMETERS")) {
                            Object object = requestJSON.get("REST_API_REQUEST_PARAMETERS");
                            // The class must equal Properties exactly, so a subclass instance
                            // stored under this key is not copied.
                            if (object.getClass().equals(Properties.class)) {
                                Properties restApiParams = (Properties) object;
                                params.putAll(restApiParams);
                            }
                        }

                        JSONObject reportCriteria = ComplianceUtils.getReportCriteria(productId, requestJSON, false);
                        // The computed criteria is written when the request has none. It also
                        // replaces the request's own criteria when it is non-null and marks
                        // ADDITIONAL_CRITERIA true.
                        if (!requestJSON.has("REPORT_CRITERIA") || (reportCriteria != null && reportCriteria.optBoolean("ADDITIONAL_CRITERIA", false))) {
                            requestJSON.put("REPORT_CRITERIA", reportCriteria);
                        }

                        // Removed before serializing, so the flag is not sent to the product.
                        if (requestJSON.has("GET_CRITERIA")) {
                            requestJSON.remove("GET_CRITERIA");
                        }

                        // The request is encoded into params before USER_ID is added. The encoded
                        // copy therefore lacks USER_ID, while the JSON object handed to the
                        // adapter has it.
                        params.put("request", URLEncoder.encode(requestJSON.toString()));
                        requestJSON.put("USER_ID", userId);

                        try {
                            // On failure the error is only logged and restAPIResponse stays the
                            // empty object created above, so processing continues with no data.
                            restAPIResponse = ComplianceHandler.getComplianceData(productId, "GET_COMPLIANCE_DATA", requestJSON, params, null);
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Exception in compliance Handler Action : getting compliance data", e);
                        }

                        if (restAPIResponse != null) {
                            if (restAPIResponse.has("ERROR_CODE")) {
                                String errorCode = restAPIResponse.optString("ERROR_CODE",
                                        null);
                                // Only these three codes produce the no-user message. Any other
                                // error code falls through with complianceGroupData still empty
                                // apart from the request attached next.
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

                        // The request is attached under "request" because checkDomainAvailability
                        // reads REPORT_CRITERIA, LAYOUT_ID and PRODUCT_ID from it.
                        complianceGroupData.put("request", requestJSON);

                        // When the requested domain is not among the product's domains, everything
                        // gathered so far is discarded and replaced by a domain_not_integrated
                        // message.
                        if (!checkDomainAvailability(complianceGroupData.getJSONObject("request"))) {
                            complianceGroupData = new JSONObject();
                            complianceGroupData.put("DATA", "<table><tbody><tr><td height='250'><i class='no-data-icon' style='margin-right:10px'></i></td><td><span class='text-lg'>" + rb.handleGetObject("ads.compliance.no.specific.domain", new String[]{CommonUtil.getProductDisplayName(productId)}) + "</td></tr></tbody></table>");
                            complianceGroupData.put("NAME", "html-component");
                            complianceGroupData.put("responseType", "JSON");
                            complianceGroupData.put("STATUS", "domain_not_integrated");
                            return complianceGroupData;
                        }

                        // Graph shaping is optional and is done by the product's own formatter on
                        // the already assembled response.
                        if (requestJSON.optBoolean("IS_GRAPH_FORMAT_REQUIRED", false)) {
                            complianceGroupData = ComplianceUtils.getFormatHandler(productId).formatGraphData(complianceGroupData, locale);
                        }

                        return complianceGroupData;

                    } else if (!isProductRunning) {
                        // Reached when the product is stopped, regardless of version support,
                        // since this branch is tested before the version branch.
                        complianceGroupData.put("DATA", "<p class='fwdash-no-product fw-w-400 fw-align-left'><i class='no-data-icon'></i><span>" + CommonUtil.getProductDisplayName(productId) + " " + rb.getString("ads.compliance.report.product_should_be_running") + "</span></p>");
                        complianceGroupData.put("STATUS", "not_supported");
                        complianceGroupData.put("responseType", "JSON");
                        complianceGroupData.put("NAME", "html-component");
                        return complianceGroupData;
                    } else if (!isProductVersionSupported) {
                        // Reached only when the product is running but its version does not
                        // support compliance.
                        complianceGroupData.put("DATA", "<p class='fwdash-no-product fw-w-400 fw-align-left'><i class='no-data-icon'></i><span>" + rb.handleGetObject("ads.compliance.product_version_unsupported", new String[]{CommonUtil.getProductDisplayName(productId)}) + "</span></p>");
                        complianceGroupData.put("STATUS", "not_supported");
                        complianceGroupData.put("responseType", "JSON");
                        complianceGroupData.put("NAME", "html-component");
                        return complianceGroupData;
                    }

                    // Reached when the product is running and supported but the selected
                    // managed server is down.
                    if (hasChildProdComp && !isChildProdCompRunning) {
                        complianceGroupData.put("DATA", "<p class='fwdash-no-product fw-w-400 fw-align-left'><i class='no-data-icon'></i><span>" + rb.handleGetObject("ads.compliance.source_not_available.ms_down") + ". " + rb.getString("ads.common.text.go_to") + " <a target='_blank' href='" + getProductURL(productId) + "'>" + rb.getString("ads.compliance.managed_server_settings") + "</a></span></p>");
                        complianceGroupData.put("STATUS", "not_supported");
                        complianceGroupData.put("responseType", "JSON");
                        complianceGroupData.put("NAME", "html-component");
                    }

                } else {
                    // Products that are not integrated get the not_integrated status and no
                    // running or version checks at all.
                    complianceGroupData.put("DATA", "<p class='fwdash-no-product fw-w-400 fw-align-left'><i class='no-data-icon'></i><span>" + CommonUtil.getProductDisplayName(productId) + " " + rb.getString("ads.compliance.report.product_should_be_integrated") + "</span></p>");
                    complianceGroupData.put("STATUS", "not_integrated");
                    complianceGroupData.put("responseType", "JSON");
                    complianceGroupData.put("NAME", "html-component");
                }

            }

        } catch (JSONException e) {
            logger.log(Level.INFO, "Exception in compliance Handler getReportGroupOverviewData ", e);
        }
        return complianceGroupData;
    }

    /**
     * Returns formatted table or graph data for one report. It throws status 7427 when REPORT_ID
     * is missing, 1000 when the product is not integrated, and 7428 when the adapter call throws.
     * JSONException and DataAccessException are logged, and the data gathered so far is returned.
     */
    public static JSONObject getReportData(JSONObject requestJSON, Locale locale) throws BaseStatusCode {

        JSONObject complianceReportData = new JSONObject();

        JSONObject responseJSON = new JSONObject();

        try {

            ADSResourceBundle rb = null;
            try {
                rb = I18N.getInstance().getBundle(locale);
            } catch (Exception ex) {
                logger.log(Level.FINE, "Exception in getting resource bundle", ex);
            }
            ComplianceUtils.preProcessJSONForDataRequest(requestJSON);

            if (requestJSON.has("REPORT_ID")) {

                Long reportId = requestJSON.getLong("REPORT_ID");

                Criteria criteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportId, 0);

                Long productId = 0L;

                if (requestJSON.has("PRODUCT_ID")) {
                    productId = requestJSON.getLong("PRODUCT_ID");
                } else {
                    // When the request has no PRODUCT_ID, the product is the first entry of the id
                    // list found for this report.
                    productId = (Long) (ComplianceUtils.getProductId(criteria, false).get(0));
                }

                // For graph requests, a report whose graph row says no graph is available returns
                // only IS_GRAPH_AVAILABLE false. If the report has no graph table, processing
                // continues normally.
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

                    // A stopped product yields a custom payload flagged IS_SERVER_DOWN.
                    // ERROR_MESSAGE carries a resource key rather than translated text, and
                    // DOMAIN_NAME is a single space.
                    if (!ComplianceUtils.isProductRunning(productId)) {
                        JSONObject data = new JSONObject();
                        data.put("ERROR_MESSAGE", "ads.restapi.error.service_unavailable");
                        data.put("DOMAIN_NAME", " ");
                        data.put("PRODUCT_NAME", CommonUtil.getProductDisplayName(productId));
                        complianceReportData.put("IS_CUSTOM", true);
                        complianceReportData.put("DATA", data);
                        complianceReportData.put("IS_SERVER_DOWN", true);
                        return complianceReportData;
                    }

                    // The view fields are computed from the request and stored back into it before
                    // the criteria are built and the request is serialized.
                    JSONArray viewFields = ComplianceReportFieldsUtil.getViewFields(requestJSON);
                    requestJSON.put("VIEW_FIELDS", viewFields);

                    JSONObject reportCriteria = ComplianceUtils.getReportCriteria(productId, requestJSON, false);

                    // With no criteria in the request, the computed criteria is used only if it
                    // has SELECTED_ELEMENTS. Otherwise the request's own selection is kept, and
                    // the computed criteria, minus its SELECTED_ELEMENTS and SELECTED_GROUPS, is
                    // appended to it. For example, a requested selection of one domain stays that
                    // single domain while other computed keys are added.
                    if (!requestJSON.has("REPORT_CRITERIA")) {
                        if (reportCriteria.has("SELECTED_ELEMENTS")) {
                            requestJSON.put("REPORT_CRITERIA", reportCriteria);
                        }
                    } else {
                        JSONObject requestedReportCriteria = (JSONObject) requestJSON.getJSONObject("REPORT_CRITERIA");
                        reportCriteria.remove("SELECTED_ELEMENTS");
                        reportCriteria.remove("SELECTED_GROUPS");
                        requestedReportCriteria = JSONUtil.appendJSON(requestedReportCriteria, reportCriteria);
                        requestJSON.put("REPORT_CRITERIA", requestedReportCriteria);
                    }

                    // Removed before the request is serialized, so the flag does not reach the
                    // product.
                    if (requestJSON.has("GET_CRITERIA")) {
                        requestJSON.remove("GET_CRITERIA");
                    }

                    ComplianceDataFormatter complianceDataFormatter = ComplianceUtils.getFormatHandler(productId);
                    // The product's formatter builds the base parameters. The operation name and
                    // the URL-encoded request are then added on top of them.
                    Properties params = complianceDataFormatter.formatRequestParameters(requestJSON);
                    params.put("operation", "getComplianceData");
                    params.put("request", URLEncoder.encode(requestJSON.toString()));

                    // LOCALE is added after serialization, so only the adapter's JSON argument
                    // carries it and the encoded request does not.
                    requestJSON.put("LOCALE", locale);

                    try {
                        responseJSON = ComplianceHandler.getComplianceData(productId, "GET_COMPLIANCE_DATA", requestJSON, params, null);
                    } catch (Exception e) {
                        throw BaseStatusCode.getBaseStatusCode(7428);
                    }

                    if (responseJSON != null) {

                        if (responseJSON.has("ERROR_CODE")) {
                            String errorCode = responseJSON.optString("ERROR_CODE", null);
                            // These three codes map to a permission-style "device not available"
                            // answer. Other error codes continue to the formatter with the
                            // response as returned.
                            if (errorCode.equals("00000004") || errorCode.equals("00000008") || errorCode.equals("00000013")) {
                                JSONObject deviceNotAvailable = new JSONObject();
                                deviceNotAvailable.put("availability", false);
                                deviceNotAvailable.put("permissionNotAvailable", true);
                                deviceNotAvailable.put("displayText", rb.getString("ads.restapi.error.reports.no_user_found_description"));
                                complianceReportData.put("deviceNotAvailable", deviceNotAvailable);
                                return complianceReportData;
                            }
                        } else if (responseJSON.has("CUSTOM_MESSAGE")) {
                            JSONObject deviceNotAvailable = new JSONObject();
                            deviceNotAvailable.put("availability", false);
                            deviceNotAvailable.put("displayText", rb.getString(responseJSON.optString("CUSTOM_MESSAGE")));
                            complianceReportData.put("deviceNotAvailable", deviceNotAvailable);
                            return complianceReportData;
                        }

                        responseJSON.put("request", requestJSON);

                        // Graph requests return the graph-formatted result; all other requests end
                        // with the table-formatted one.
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
            logger.log(Level.INFO, "Exception in compliance Handler : getting ReportData", e);
        }

        return complianceReportData;
    }

    /**
     * Converts the boolean save result into status 0 on success or 65535 on failure.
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
     * Lists each tab of the layout with the reports reachable through its containers and
     * components. TOTAL_COUNT is the number of reports collected across all the tab's containers,
     * and SELECTED_COUNT starts at 0. Data access errors become status 7429 and JSON errors status
     * 65535.
     */
    public static JSONArray tabWiseReportList(Long layoutId, Locale locale) throws BaseStatusCode {

        ADSResourceBundle rb = null;

        try {
            rb = I18N.getInstance().getBundle(locale);
        } catch (Exception ex) {
            logger.log(Level.FINE, "Exception in compliance Handler", ex);
        }

        JSONArray responseJSONArray = new JSONArray();
        Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, 0);
        DataObject policyDO = ComplianceUtils.getReportDO(criteria);

        try {

            // When the object lacks the tab or report tables, an empty array is returned instead
            // of an error.
            if (policyDO != null && policyDO.containsTable("ADSLayoutTabs") && policyDO.containsTable("ComplianceReportDetails")) {
                Iterator<Row> tabIterator = policyDO.getRows("ADSLayoutTabs");

                while (tabIterator.hasNext()) {
                    JSONObject tabJSON = new JSONObject();

                    Row tabRow = tabIterator.next();
                    Long tabId = (Long) tabRow.get("TAB_ID");
                    String tabName = (String) tabRow.get("TAB_NAME");
                    tabJSON.put("GROUP_NAME", rb.getString(tabName));
                    tabJSON.put("GROUP_ID", tabId);

                    Iterator<Row> tabVsContainerRowsIterator = policyDO.getRows("ADSTabVsContainer", new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0));

                    JSONArray reportList = new JSONArray();

                    while (tabVsContainerRowsIterator.hasNext()) {
                        Row tabVsContainerRow = tabVsContainerRowsIterator.next();

                        Long containerId = (Long) tabVsContainerRow.get("CONTAINER_ID");
                        // Only one component row is read per container. A container without one
                        // adds nothing.
                        Row containerVsComponentRow = policyDO.getRow("ADSContainerVsComponent", new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), containerId, 0));

                        if (containerVsComponentRow != null) {
                            Long componentId = (Long) containerVsComponentRow.get("COMPONENT_ID");
                            Iterator<Row> reportRows = policyDO.getRows("ComplianceReportDetails", new Criteria(Column.getColumn("ComplianceReportDetails", "COMPONENT_ID"), componentId, 0));

                            while (reportRows.hasNext()) {
                                JSONObject reportJSON = new JSONObject();

                                Row reportRow = reportRows.next();
                                String reportName = (String) reportRow.get("REPORT_NAME");
                                reportName = rb.getString(reportName);
                                Long reportId = (Long) reportRow.get("REPORT_ID");
                                reportJSON.put("ELEMENT_DISPLAY_NAME", reportName);
                                reportJSON.put("ELEMENT_ID", reportId);
                                reportList.put(reportJSON);

                            }
                            // The same reportList instance is stored again for every container, so
                            // ELEMENTS ends up holding the reports of all containers of the tab.
                            // It is absent only if no container had a component row.
                            tabJSON.put("ELEMENTS", reportList);
                        }
                    }

                    tabJSON.put("TOTAL_COUNT", reportList.length());
                    tabJSON.put("SELECTED_COUNT", 0);

                    responseJSONArray.put(tabJSON);

                }

            }

            return responseJSONArray;

        } catch (DataAccessException dae) {
            logger.log(Level.INFO, "Exception in compliance Handler : geting tab wise report list", dae);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (JSONException jse) {
            logger.log(Level.INFO, "Exception in compliance Handler : geting tab wise report list", jse);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }

    }

    /**
     * Passes everything straight to the adapter. The callers here pass a null stream and use the
     * returned JSON.
     */
    public static JSONObject getComplianceData(Long productId, String apiName, JSONObject requestJSON, Properties params, OutputStream outputStream) {

        return COMPLIANCE_ADAPTER.getComplianceData(productId, apiName, requestJSON, params, outputStream);

    }

    /**
     * Like the other one-line delegates below, this relies on the adapter having been resolved in
     * the static block.
     */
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

    public static boolean getComponentAvailability(HashSet<Long> productIdsInTab, ArrayList<Long> runningProductList, JSONObject responseJSON, Locale locale) throws JSONException {
        return COMPLIANCE_ADAPTER.getComponentAvailability(productIdsInTab, runningProductList, responseJSON, locale);
    }

    public static boolean isProductRunning(Long productId) {
        return COMPLIANCE_ADAPTER.isProductRunning(productId);
    }

    /**
     * A missing TAB_ID or REPORT_ID reads as 0 through optLong, so 0 means "not given". A report
     * id takes precedence and copies both display names, using opt, so a missing name leaves the
     * key out. With only a tab id, just SELECTOR_DISPLAY_NAME is copied, and get throws
     * JSONException if it is missing.
     */
    public static JSONObject getCategoryCriteria(Long userId, JSONObject reqJSONObject, Locale locale) throws Exception {
        JSONObject criteriaJSON = COMPLIANCE_ADAPTER.getCategoryCriteria(userId, reqJSONObject, locale);

        long tabID = reqJSONObject.optLong("TAB_ID");
        long reportID = reqJSONObject.optLong("REPORT_ID");

        if (reportID != 0) {
            JSONObject selectorDisplayNamesForReport = ComplianceHandler.getSelectorDisplayNames(tabID, reportID);
            criteriaJSON.put("SUB_HEAD_NAME", selectorDisplayNamesForReport.opt("SUB_HEAD_NAME"));
            criteriaJSON.put("SELECTOR_DISPLAY_NAME", selectorDisplayNamesForReport.opt("SELECTOR_DISPLAY_NAME"));

        } else if (tabID != 0) {
            JSONObject selectorDisplayNamesForReport = ComplianceHandler.getSelectorDisplayNames(tabID, reportID);
            criteriaJSON.put("SELECTOR_DISPLAY_NAME", selectorDisplayNamesForReport.get("SELECTOR_DISPLAY_NAME"));
        }

        return criteriaJSON;
    }

    public static boolean isFeatureSupportedByProduct(Long productId, boolean isCompliance, boolean isSecurityPosture) {
        return COMPLIANCE_ADAPTER.isFeatureSupportedByProduct(productId, isCompliance, isSecurityPosture);
    }

    public static void trackExportStatus(ComplianceReporterExportData exportData, ExportAdapter exportAdapter) throws Exception {
        COMPLIANCE_ADAPTER.trackExportStatus(exportData, exportAdapter);
    }

    public static void saveHistoryAndSendMail(ComplianceExportData complianceExportData) {
        COMPLIANCE_ADAPTER.saveHistoryAndSendMail(complianceExportData);
    }

    public static void postExportProcess(ComplianceReporterExportData exportData){
        COMPLIANCE_ADAPTER.postExportProcess(exportData);
    }

    public static boolean isOperationAuthorized(Object objectData, String action, ResponseBuilder responseBuilder, long userId) {
        return COMPLIANCE_ADAPTER.isOperationAuthorized(objectData, action, responseBuilder, userId);
    }

    /**
     * Returns one entry per export-mode row whose IS_SECURITY_POSTURE matches the argument, each
     * with its display name and mode number.
     */
    public static JSONArray getExportModes(boolean isSecurityPosture) throws DataAccessException, JSONException{
        JSONArray exportModes = new JSONArray();
        DataObject dataObject = CommonUtil.getPersistence().get("ADSComplianceExportModes", new Criteria(Column.getColumn("ADSComplianceExportModes", "IS_SECURITY_POSTURE"), isSecurityPosture, 0));
        Iterator iterator = dataObject.getRows("ADSComplianceExportModes");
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
     * Returns true, and sets status 7426 with the demo-mode message key, only when the server runs
     * in demo mode and the action is restricted. Otherwise it returns false and leaves the
     * response untouched.
     */
    public static boolean handleDemoMode(Object objectData, String action, ResponseBuilder responseBuilder) throws Exception {
        boolean status = false;
        if (CommonUtil.isDemo()) {
            if (ComplianceHandler.restrictedDemoActions == null) {
                String defaultRestrictedDemoActions[] = { "CREATE_COMPLIANCE", "ENABLE_OR_DISABLE", "DELETE_COMPLIANCE", "UPDATE_COMPLIANCE", "addUpdateSchedule", "deleteSchedule", "enableOrDisableSchedule", "RUN_COMPLIANCE_ANALYSIS" };
                // A configured list replaces the defaults entirely. It is split on commas without
                // trimming, so "A, B" yields " B", which must match the action exactly, leading
                // space included.
                String customRestrictedDemoActions = ObjectFactory.getServiceProperty("ads.compliance.custom.restricted_demo_actions", null);
                ComplianceHandler.restrictedDemoActions = (customRestrictedDemoActions != null) ? Arrays.asList(customRestrictedDemoActions.split(",")) : Arrays.asList(defaultRestrictedDemoActions);
            }
            if (ComplianceHandler.restrictedDemoActions.contains(action)) {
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
     * Only criteria named domainList (case-insensitive) are checked; any other criteria returns
     * true. The first selected element is compared, ignoring case, with the ELEMENT_ID of each
     * element in the product's first group. For example, a selection "dom1" matches an element
     * "DOM1".
     */
    public static boolean checkDomainAvailability(JSONObject complianceGroupData) throws BaseStatusCode, JSONException {
        boolean result = false;

        JSONObject reportCriteria = complianceGroupData.getJSONObject("REPORT_CRITERIA");
        if (reportCriteria.has("CRITERIA_NAME") && reportCriteria.getString("CRITERIA_NAME").equalsIgnoreCase("domainList")) {
            ComplianceCriteriaHandler criteriaHandler = ComplianceCriteriaHandler.getInstance();
            JSONObject requestJSON = new JSONObject();
            // LAYOUT_ID and PRODUCT_ID must be stored as Long objects, because casting Object to
            // long unboxes a Long.
            requestJSON.put("LAYOUT_ID", (long) complianceGroupData.get("LAYOUT_ID"));
            JSONObject domainData = criteriaHandler.getReportCriteriaFromProduct(requestJSON, (long) complianceGroupData.get("PRODUCT_ID"));

            JSONArray domainAvailable = domainData.getJSONArray("GROUP_DATA").getJSONObject(0).getJSONArray("ELEMENTS");
            JSONArray requestedDomain = reportCriteria.getJSONArray("SELECTED_ELEMENTS");
            for (int i = 0; i < domainAvailable.length(); i++) {
                if (domainAvailable.getJSONObject(i).getString("ELEMENT_ID").equalsIgnoreCase(requestedDomain.getString(0))) {
                    result = true;
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A BaseStatusCode from the feature check is rethrown unchanged. Any other exception is logged
     * and replaced by the default status code.
     */
    public static void validateFeatureLimit() throws BaseStatusCode {
        try {
            FeatureAdapter featureAdapter = (FeatureAdapter) ObjectFactory.getInstance().getFeatureAdapter();
            featureAdapter.validateFeatureLimit("COMPLIANCE");
        } catch (BaseStatusCode bse) {
            throw bse;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while validating license: ", e);
            throw BaseStatusCode.getBaseStatusCode();
        }
    }

    /**
     * A non-zero report id selects by report; otherwise the tab id is used. The two joins reach
     * tabs from report groups, and with several matching rows the first value of each column
     * decides the names returned.
     */
    public static JSONObject getSelectorDisplayNames(long tabID, long reportID) throws DataAccessException {
        Criteria criteria;
        if (reportID != 0) {
            criteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportID, 0);
        } else {
            criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabID, 0);
        }

        SelectQuery selectQuery = ComplianceUtils.getSelectQueryWithAllTables();
        selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportGroupVsTab", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        selectQuery.addJoin(new Join("ComplianceReportGroupVsTab", "ComplianceTabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(criteria);

        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

        String subHeadName = (String) dataObject.getFirstValue("ComplianceReportGroup", "SUB_HEAD_NAME");
        String selectorDisplay = (String) dataObject.getFirstValue("ComplianceTabs", "SELECTOR_DISPLAY_NAME");
        JSONObject selectorDisplayNames = new JSONObject();
        selectorDisplayNames.put("SUB_HEAD_NAME", subHeadName);
        selectorDisplayNames.put("SELECTOR_DISPLAY_NAME", selectorDisplay);

        return selectorDisplayNames;
    }

    public static void addAdditionalFieldDetails(long productId, JSONObject obj) {
        COMPLIANCE_ADAPTER.addAdditionalFieldDetails(productId, obj);
    }
    public static JSONObject getAnalyzerScheduleDetails(){
        return COMPLIANCE_ADAPTER.getAnalyzerScheduleDetails();
    }

	/**
	 * Forwards to the adapter and returns its answer unchanged.
	 */
	public static boolean isSecurityPostureRestricted() {
		return COMPLIANCE_ADAPTER.isSecurityPostureRestricted();
	}
	
	/**
	 * Passes the request handler to the adapter; nothing is returned.
	 */
	public static void trackModuleUsage(ClientRequestHandler requestHandler) {
		COMPLIANCE_ADAPTER.trackModuleUsage(requestHandler);
	}

};
