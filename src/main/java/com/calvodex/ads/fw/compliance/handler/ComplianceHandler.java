/*
 * Serves the compliance screens: it lists a user's enabled compliance policies, builds the act,
 * report-group and report trees of a selected policy for the left pane and detail views, and
 * builds the category criteria shown on overview pages. Report data itself is fetched from the
 * integrated product through a RestAPI call. Before that call the incoming request JSON is changed
 * in place: REPORT_CRITERIA and VIEW_FIELDS are set and GET_CRITERIA is removed, and then the
 * whole request is serialized as a single parameter. Policy and report structures come from
 * DataObjects filled by ComplianceUtils, and later lookups filter those rows in memory rather than
 * querying again. Product checks (integrated, running, version supported) decide whether the
 * caller gets real data or an HTML or JSON notice explaining why the data is unavailable.
 */
package com.calvodex.ads.fw.compliance.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.compliance.formatter.ComplianceDataFormatter;
import com.calvodex.ads.fw.compliance.util.ComplianceReportFieldsUtil;
import com.calvodex.ads.fw.compliance.util.ComplianceUtils;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields. Several of them catch exceptions, print them and return
 * whatever JSON was built up to that point, so callers can get partial or empty results instead of
 * an error.
 */
public class ComplianceHandler {

    /**
     * Reads ADSLayout joined to CompliancePolicy, filtered on IS_ENABLED true and the given
     * USER_ID. It returns one object per policy with LAYOUT_ID, POLICY_ID and LAYOUT_NAME. The
     * result is an empty array when nothing matches or when any exception is thrown.
     */
    public static JSONArray getCompliancePolicies(Long userId) {

        JSONArray compliancePolicyDetails = new JSONArray();
        JSONObject compliancePolicyJSON = new JSONObject();
        try {
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
            // Joins the two tables on LAYOUT_ID, so each policy row can later find its layout row
            // inside the same DataObject.
            selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 2));
            // Selects every column so that rows of both tables, including LAYOUT_NAME and
            // PRIORITY_ID, are present in the returned DataObject.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("CompliancePolicy", "IS_ENABLED"), true, 0);
            criteria.and(new Criteria(Column.getColumn("CompliancePolicy", "USER_ID"), userId, 0));
            selectQuery.setCriteria(criteria);

            DataObject policyDataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> policyIterator = policyDataObject.getRows("CompliancePolicy");
            while (policyIterator.hasNext()) {

                JSONObject individualPolicyDetail = new JSONObject();
                Row policyRow = policyIterator.next();
                Long layoutID = (Long) policyRow.get("LAYOUT_ID");
                Long policyID = (Long) policyRow.get("POLICY_ID");
                // Looks up the policy's layout row by LAYOUT_ID inside the already loaded
                // DataObject; no second query is made.
                Row layoutRow = policyDataObject.getRow("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutID, 0));
                String layoutName = (String) layoutRow.get("LAYOUT_NAME");
                individualPolicyDetail.put("LAYOUT_ID", layoutID);
                individualPolicyDetail.put("POLICY_ID", policyID);
                individualPolicyDetail.put("LAYOUT_NAME", layoutName);
                // Entries are keyed by the layout's PRIORITY_ID as a string. If two policies share
                // a priority, the later put replaces the earlier one, so only one of them
                // survives. For example, priorities 3, 1 and 3 give two keys, "3" and "1".
                compliancePolicyJSON.put(String.valueOf((Long) layoutRow.get("PRIORITY_ID")), individualPolicyDetail);
            }
            // The keyed object is converted only when at least one policy was found; otherwise the
            // empty array created at the start is returned.
            if (compliancePolicyJSON.length() > 0) {
                compliancePolicyDetails = JSONUtil.getOrderedJSONArray(compliancePolicyJSON);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return compliancePolicyDetails;
    }

    /**
     * Returns DESCRIPTION, LAYOUT_NAME and ACT_AND_REPORT_LIST for the policy in SELECTED_POLICY.
     * A predefined policy yields one entry per act, each holding its report groups. A custom
     * policy yields a single entry holding only REPORT_GROUP. Without SELECTED_POLICY, or when no
     * policy DataObject is found, only an empty ACT_AND_REPORT_LIST is returned.
     */
    public static JSONObject getComplianceSpecificReportDetails(Long userId, JSONObject requestJSON, Locale locale) {

        JSONObject responseJSON = new JSONObject();
        JSONArray policyActDetails = new JSONArray();
        try {
            // Runs before the policy DataObject is read, in the same order as in the left-pane
            // method.
            ComplianceUtils.enableReportGroupsFromProduct();
            if (requestJSON.has("SELECTED_POLICY")) {
                Long requestedLayoutID = requestJSON.getLong("SELECTED_POLICY");
                boolean isPredefinedCompliance = ComplianceUtils.isPredefinedCompliance(requestedLayoutID);

                //We will be getting the dataobject using this method
                DataObject policyDetailsDO = ComplianceUtils.getPolicyDO(userId, requestedLayoutID, isPredefinedCompliance, null);
                // A null DataObject skips all policy-specific keys, and the response then carries
                // only the empty list.
                if (policyDetailsDO != null) {
                    if (isPredefinedCompliance) {

                        Iterator<Row> actIterator = policyDetailsDO.getRows("CompliancePolicyAct");
                        while (actIterator.hasNext()) {

                            Row actRow = actIterator.next();
                            JSONObject actJSONObject = new JSONObject();

                            Long actID = (Long) actRow.get("ACT_ID");
                            actJSONObject.put("ACT_NAME", (String) actRow.get("ACT_NAME"));
                            actJSONObject.put("ACT_ID", actID);
                            actJSONObject.put("DESCRIPTION", (String) actRow.get("DESCRIPTION"));

                            // Finds the act's mapping rows; each mapping row supplies one
                            // COMPONENT_ID, which identifies a report group.
                            Iterator<Row> actToReportGroupIterator = policyDetailsDO.getRows("CompliancePolicyActToGroup", new Criteria(Column.getColumn("CompliancePolicyActToGroup", "ACT_ID"), actID, 0));

                            JSONArray reportGroupsOverallJSONArray = new JSONArray();
                            while (actToReportGroupIterator.hasNext()) {

                                Row actToReportGroupRow = actToReportGroupIterator.next();
                                Iterator<Row> reportGroupIterator = policyDetailsDO.getRows("ComplianceReportGroup", new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), actToReportGroupRow.get("COMPONENT_ID"), 0));
                                JSONArray reportGroupsJSONArray = getReportGroupDetailsFromIterator(reportGroupIterator, policyDetailsDO, locale);
                                // Groups from every mapping of the act are appended into one
                                // array. An act with no mappings gets an empty REPORT_GROUP.
                                reportGroupsOverallJSONArray = JSONUtil.concatJSONArray(reportGroupsOverallJSONArray, reportGroupsJSONArray);
                            }
                            actJSONObject.put("REPORT_GROUP", reportGroupsOverallJSONArray);
                            policyActDetails.put(actJSONObject);
                        }
                    } else {
                        // Custom policies have no acts, so every ADSModuleVsComponent row in the
                        // DataObject is treated as a report group of the policy.
                        Iterator<Row> groupToPolicyIterator = policyDetailsDO.getRows("ADSModuleVsComponent");
                        JSONArray reportGroupsOverallJSONArray = new JSONArray();
                        JSONObject groupToPolicyJSONObject = new JSONObject();

                        while (groupToPolicyIterator.hasNext()) {

                            Row groupToPolicyRow = groupToPolicyIterator.next();
                            Iterator<Row> reportGroupIterator = policyDetailsDO.getRows("ComplianceReportGroup", new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), groupToPolicyRow.get("COMPONENT_ID"), 0));
                            JSONArray reportGroupsJSONArray = getReportGroupDetailsFromIterator(reportGroupIterator, policyDetailsDO, locale);
                            reportGroupsOverallJSONArray = JSONUtil.concatJSONArray(reportGroupsOverallJSONArray, reportGroupsJSONArray);

                        }
                        groupToPolicyJSONObject.put("REPORT_GROUP", reportGroupsOverallJSONArray);
                        // The custom branch adds a single object without ACT_NAME or ACT_ID, so
                        // consumers still receive a list shaped like the act list.
                        policyActDetails.put(groupToPolicyJSONObject);
                    }
                    Row compliancePolicyRow = policyDetailsDO.getRow("CompliancePolicy");
                    String description = "";
                    // A null DESCRIPTION is replaced with an empty string, so the DESCRIPTION key
                    // is always present whenever a policy was found.
                    if (compliancePolicyRow.get("DESCRIPTION") != null) {
                        description = (String) compliancePolicyRow.get("DESCRIPTION");
                    }
                    responseJSON.put("DESCRIPTION", description);
                    Row layoutRow = policyDetailsDO.getRow("ADSLayout");
                    String layoutName = (String) layoutRow.get("LAYOUT_NAME");
                    responseJSON.put("LAYOUT_NAME", layoutName);

                }
            }
            // Added after all branches, so the key is present even when no policy was selected,
            // unless an exception interrupts the method first.
            responseJSON.put("ACT_AND_REPORT_LIST", policyActDetails);
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return responseJSON;
    }

    /**
     * Turns ComplianceReportGroup rows into group objects with GROUP_ID, a localized GROUP_NAME,
     * PRODUCT_ID, GRAPH_TYPE and a REPORT_LIST. All related rows are looked up in the given
     * DataObject, so it must already contain the component, report and graph tables. An exception
     * partway through stops the loop, and the groups finished so far are returned.
     */
    private static JSONArray getReportGroupDetailsFromIterator(Iterator<Row> reportGroupIterator, DataObject policyDetailsDO, Locale locale) {

        ADSResourceBundle rb = null;
        try {
            // A failure to load the bundle is printed and leaves rb null. Report names are then
            // sent as their raw keys.
            rb = I18N.getInstance().getBundle(locale);

        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONArray reportGroupJSONArray = new JSONArray();
        try {
            while (reportGroupIterator.hasNext()) {

                JSONObject reportGroupObject = new JSONObject();
                Row reportGroupRow = reportGroupIterator.next();
                Long groupID = (Long) reportGroupRow.get("COMPONENT_ID");
                // The component row supplies COMPONENT_NAME, which is used as a bundle key for the
                // group's display name.
                Row componentRow = policyDetailsDO.getRow("ADSModuleVsComponent", new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), groupID, 0));

                reportGroupObject.put("GROUP_ID", groupID);
                reportGroupObject.put("GROUP_NAME", rb.getString((String) componentRow.get("COMPONENT_NAME")));
                reportGroupObject.put("PRODUCT_ID", reportGroupRow.get("PRODUCT_ID"));
                reportGroupObject.put("GRAPH_TYPE", reportGroupRow.get("GRAPH_TYPE"));
                JSONArray reportListJSONArray = new JSONArray();

                // Collects every report whose COMPONENT_ID equals this group's id, in the
                // DataObject's row order.
                Iterator<Row> reportListIterator = policyDetailsDO.getRows("ComplianceReportDetails", new Criteria(Column.getColumn("ComplianceReportDetails", "COMPONENT_ID"), groupID, 0));
                while (reportListIterator.hasNext()) {

                    Row reportRow = reportListIterator.next();
                    JSONObject reportJSON = new JSONObject();
                    Long reportId = (Long) reportRow.get("REPORT_ID");
                    reportJSON.put("REPORT_ID", reportId);
                    String reportName = (String) reportRow.get("REPORT_NAME");
                    // Report names are translated only when the bundle loaded; otherwise the
                    // stored key itself becomes REPORT_NAME.
                    if (rb != null) {
                        reportName = rb.getString(reportName);
                    }
                    reportJSON.put("REPORT_NAME", reportName);
                    reportJSON.put("PRODUCT_REPORT_NAME", reportRow.get("PRODUCT_REPORT_NAME"));
                    // Graph settings are optional. When no graph row exists for the report, the
                    // REPORT_GRAPH_TYPE, X_COLUMN, Y_COLUMN and GRAPH_COLOUR keys are simply
                    // absent.
                    Row reportGraphData = policyDetailsDO.getRow("ComplianceReportGraphDetails", new Criteria(Column.getColumn("ComplianceReportGraphDetails", "REPORT_ID"), reportId, 0));
                    if (reportGraphData != null) {
                        reportJSON.put("REPORT_GRAPH_TYPE", reportGraphData.get("REPORT_GRAPH_TYPE"));
                        // Axis names are bundle keys and are translated when present. A null value
                        // passed to org.json put removes the key, so a missing axis leaves no
                        // X_COLUMN or Y_COLUMN entry.
                        reportJSON.put("X_COLUMN", (reportGraphData.get("X_COLUMN") != null) ? rb.getString((String) reportGraphData.get("X_COLUMN")) : reportGraphData.get("X_COLUMN"));
                        reportJSON.put("Y_COLUMN", (reportGraphData.get("Y_COLUMN") != null) ? rb.getString((String) reportGraphData.get("Y_COLUMN")) : reportGraphData.get("Y_COLUMN"));
                        reportJSON.put("GRAPH_COLOUR", reportGraphData.get("GRAPH_COLOUR"));
                    }
                    reportListJSONArray.put(reportJSON);
                }
                reportGroupObject.put("REPORT_LIST", reportListJSONArray);
                reportGroupJSONArray.put(reportGroupObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportGroupJSONArray;
    }

    /**
     * Builds the left pane for SELECTED_POLICY. The first element is always an overview entry,
     * followed by every report group of the policy. Without SELECTED_POLICY the array is empty.
     */
    public static JSONArray getComplianceSpecificOverviewLeftPaneDetails(Long userId, JSONObject requestJSON, Locale locale) {

        JSONArray groupDataArray = new JSONArray();
        try {
            ComplianceUtils.enableReportGroupsFromProduct();

            if (requestJSON.has("SELECTED_POLICY")) {

                Long requestLayoutId = requestJSON.getLong("SELECTED_POLICY");
                JSONObject policyJSON = new JSONObject();
                policyJSON.put("GROUP_NAME", I18N.getInstance().getBundle(locale).getString("ads.complance.overview"));
                // The overview entry carries REPORT_ID -1 and the layout id as POLICY_ID. The
                // group entries that follow have no REPORT_ID key; they have GROUP_ID instead.
                policyJSON.put("REPORT_ID", -1);
                policyJSON.put("POLICY_ID", requestLayoutId);
                groupDataArray.put(policyJSON);

                boolean isPredefinedCompliance = ComplianceUtils.isPredefinedCompliance(requestLayoutId);
                DataObject policyDO = ComplianceUtils.getPolicyDO(userId, requestLayoutId, isPredefinedCompliance, null);

                // Policies with no ComplianceReportGroup table in their DataObject produce only
                // the overview entry.
                if (policyDO != null && policyDO.containsTable("ComplianceReportGroup")) {
                    Iterator<Row> groupIterator = policyDO.getRows("ComplianceReportGroup");
                    JSONArray reportGroupArray = getReportGroupDetailsFromIterator(groupIterator, policyDO, locale);
                    groupDataArray = JSONUtil.concatJSONArray(groupDataArray, reportGroupArray);
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return groupDataArray;
    }

    /**
     * Returns the tab details that ComplianceUtils builds for the layout in SELECTED_POLICY, or an
     * empty array when that key is absent or an exception occurs.
     */
    public static JSONArray getComplianceTabs(Long userId, JSONObject requestJSON) {

        JSONArray groupDataArray = new JSONArray();
        try {
            if (requestJSON.has("SELECTED_POLICY")) {

                Long requestedLayoutID = requestJSON.getLong("SELECTED_POLICY");
                groupDataArray = ComplianceUtils.getTabsDetails(requestedLayoutID);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return groupDataArray;
    }

    /**
     * For the product in PRODUCT_ID, forwards the prepared request to the product and returns its
     * response with the request added under "request", optionally formatted as a graph. When the
     * product is not integrated, not running or not at a supported version, it instead returns an
     * html-component whose STATUS is not_integrated or not_supported. Without PRODUCT_ID it
     * returns an empty object.
     */
    public static JSONObject getReportGroupOverviewData(Long userId, JSONObject requestJSON, Locale locale) throws BaseStatusCode {

        JSONObject complianceGroupData = new JSONObject();
        try {
            // Preprocessing happens before any key of the request is read, so the checks below see
            // the adjusted request.
            ComplianceUtils.preProcessJSONForDataRequest(requestJSON);
            ADSResourceBundle rb = null;
            try {
                rb = I18N.getInstance().getBundle(locale);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (requestJSON.has("PRODUCT_ID")) {

                Long productId = requestJSON.getLong("PRODUCT_ID");
                // Running state and version support are computed before the integration check
                // because the not-running and unsupported messages in the else branch use both.
                boolean isProductRunning = ComplianceUtils.isProductRunning(productId);
                boolean isProductVersionSupported = ComplianceUtils.isProductVersionSupported(productId);
                if (ComplianceUtils.isProductIntegrated(productId)) {

                    if (isProductVersionSupported && isProductRunning) {

                        RestAPI restAPI = new RestAPI();

                        Properties params = new Properties();
                        if (requestJSON.has("REST_API_REQUEST_PARAMETERS")) {
                            // The value stored under REST_API_REQUEST_PARAMETERS must be a
                            // java.util.Properties object placed there by server code. Any other
                            // type fails the cast, and that exception is not caught here.
                            params.putAll((Properties) requestJSON.get("REST_API_REQUEST_PARAMETERS"));
                        }
                        JSONObject reportCriteria = ComplianceUtils.getReportCriteria(productId, requestJSON, false);

                        // Computed criteria replace the request's own criteria only when none were
                        // sent, or when the computed ones carry ADDITIONAL_CRITERIA true. For
                        // example, a request that has REPORT_CRITERIA, while the computed criteria
                        // have ADDITIONAL_CRITERIA false, keeps its own criteria.
                        if (!requestJSON.has("REPORT_CRITERIA") || (reportCriteria != null && reportCriteria.optBoolean("ADDITIONAL_CRITERIA", false))) {
                            requestJSON.put("REPORT_CRITERIA", reportCriteria);
                        }
                        // GET_CRITERIA is removed before the request is serialized, so the product
                        // never receives it.
                        if (requestJSON.has("GET_CRITERIA")) {
                            requestJSON.remove("GET_CRITERIA");
                        }

                        // The whole request JSON travels as one URL-encoded "request" parameter.
                        // Any change made to requestJSON after this point is not sent.
                        params.put("request", URLEncoder.encode(requestJSON.toString()));
                        try {
                            // A failed call is only printed. If no response JSON results, the
                            // method falls through and returns just the echoed request.
                            restAPI.execute(productId, "GET_COMPLIANCE_DATA", params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (restAPI != null && restAPI.getResponseJSON() != null) {
                            JSONObject restAPIResponse = restAPI.getResponseJSON();
                            if (restAPIResponse.has("ERROR_CODE")) {
                                String errorCode = restAPIResponse.getString("ERROR_CODE");
                                // These error codes produce a localized no-data HTML block and an
                                // immediate return. Any other ERROR_CODE leaves the result empty,
                                // because the response is not copied, so only the request echo is
                                // returned.
                                if (errorCode.equals("00000004") || errorCode.equals("00000008") || errorCode.equals("00000013")) {
                                    complianceGroupData.put("DATA", "<table><tbody><tr><td height='250'><i class='no-data-icon' style='margin-right:10px'></i></td><td><span class='text-lg'>" //NO OUTPUTENCODING
                                            + rb.getString("ads.restapi.error.reports.no_user_found_description") + "</span></td></tr></tbody></table>");
                                    complianceGroupData.put("STATUS", "not_supported");
                                    complianceGroupData.put("responseType", "JSON");
                                    complianceGroupData.put("NAME", "html-component");
                                    return complianceGroupData;
                                }
                            } else {
                                // The product's response object itself becomes the result, so the
                                // "request" key added next is written into that same object.
                                complianceGroupData = restAPIResponse;
                            }
                        }
                        complianceGroupData.put("request", requestJSON);
                        if (requestJSON.optBoolean("IS_GRAPH_FORMAT_REQUIRED", false)) {
                            // The product-specific formatter, picked by productId, replaces the
                            // result with its own graph-formatted object.
                            complianceGroupData = ComplianceUtils.getFormatHandler(productId).formatGraphData(complianceGroupData, locale); // Method will be called based on the product ID
                        }
                    } else {
                        // Not running is checked first, so a product that is both stopped and
                        // unsupported gets the must-be-running message.
                        if (!isProductRunning) {
                            complianceGroupData.put("DATA", "<p class='fwdash-no-product fw-w-400 fw-align-left'><i class='no-data-icon'></i><span>" //NO OUTPUTENCODING
                                    + CommonUtil.getProductDisplayName(productId) + " " + rb.getString("ads.compliance.report.product_should_be_running") + "</span></p>");
                            complianceGroupData.put("STATUS", "not_supported");
                            complianceGroupData.put("responseType", "JSON");
                            complianceGroupData.put("NAME", "html-component");
                            return complianceGroupData;

                        } else if (!isProductVersionSupported) {
                            // The unsupported message is filled with the product display name by
                            // the bundle. This branch has no return of its own, but reaches the
                            // same final return.
                            complianceGroupData.put("DATA", "<p class='fwdash-no-product fw-w-400 fw-align-left'><i class='no-data-icon'></i><span>" //NO OUTPUTENCODING
                                    + rb.handleGetObject("ads.compliance.product_version_unsupported", new String[]{CommonUtil.getProductDisplayName(productId)}) + "</span></p>");

                            complianceGroupData.put("STATUS", "not_supported");
                            complianceGroupData.put("responseType", "JSON");
                            complianceGroupData.put("NAME", "html-component");
                        }
                    }

                } else {
                    // A non-integrated product gets a must-be-integrated message with STATUS
                    // not_integrated. Its running and version state are not reported.
                    complianceGroupData.put("DATA", "<p class='fwdash-no-product fw-w-400 fw-align-left'><i class='no-data-icon'></i><span>" //NO OUTPUTENCODING
                            + CommonUtil.getProductDisplayName(productId) + " " + rb.getString("ads.compliance.report.product_should_be_integrated") + "</span></p>");
                    complianceGroupData.put("STATUS", "not_integrated");
                    complianceGroupData.put("responseType", "JSON");
                    complianceGroupData.put("NAME", "html-component");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return complianceGroupData;

    }

    /**
     * Fetches table or graph data for REPORT_ID from the owning product and formats it through
     * that product's ComplianceDataFormatter. It throws status 7427 when REPORT_ID is missing,
     * 1000 when the product is not integrated, and 7428 when the REST call throws. JSON and
     * data-access errors are printed, and whatever was built so far is returned.
     */
    public static JSONObject getReportData(Long userId, JSONObject requestJSON, Locale locale) throws BaseStatusCode {

        JSONObject complianceReportData = new JSONObject();

        try {
            ADSResourceBundle rb = null;
            try {
                rb = I18N.getInstance().getBundle(locale);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            ComplianceUtils.preProcessJSONForDataRequest(requestJSON);

            if (requestJSON.has("REPORT_ID")) {

                Long reportId = requestJSON.getLong("REPORT_ID");
                Criteria criteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportId, 0);
                Long productId = 0L;
                if (requestJSON.has("PRODUCT_ID")) {
                    productId = requestJSON.getLong("PRODUCT_ID");
                } else {
                    // Without PRODUCT_ID, the first product linked to the report is used. An empty
                    // product list makes get(0) throw, and that exception is not caught here.
                    productId = ComplianceUtils.getProductId(criteria, false).get(0);
                }

                // The graph-availability check runs before the integration check. A report without
                // a graph therefore returns only IS_GRAPH_AVAILABLE false, whatever the product's
                // state.
                if (requestJSON.optBoolean("GET_GRAPH_DATA")) {

                    //If graph is not available we will be returning from here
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

                    JSONArray viewFields = ComplianceReportFieldsUtil.getViewFields(requestJSON);

                    // View fields are resolved from the request and stored in it, so they are
                    // serialized into the call to the product.
                    requestJSON.put("VIEW_FIELDS", viewFields);
                    JSONObject reportCriteria = ComplianceUtils.getReportCriteria(productId, requestJSON, false);

                    // When the client sent no criteria, the computed criteria are attached only if
                    // they contain SELECTED_ELEMENTS. Otherwise the request goes out without
                    // REPORT_CRITERIA.
                    if (!requestJSON.has("REPORT_CRITERIA")) {

                        if(reportCriteria.has("SELECTED_ELEMENTS")){
                            requestJSON.put("REPORT_CRITERIA", reportCriteria);
                        }

                    } else {

                        JSONObject requestedReportCriteria = requestJSON.getJSONObject("REPORT_CRITERIA");
                        // SELECTED_ELEMENTS and SELECTED_GROUPS are removed from the computed copy
                        // before merging, so the client's own selection is never overwritten by
                        // the computed one. Only the remaining computed keys are added through
                        // JSONUtil.appendJSON.
                        reportCriteria.remove("SELECTED_ELEMENTS");
                        reportCriteria.remove("SELECTED_GROUPS");
                        requestedReportCriteria = JSONUtil.appendJSON(requestedReportCriteria, reportCriteria);
                        requestJSON.put("REPORT_CRITERIA", requestedReportCriteria);
                    }
                    if (requestJSON.has("GET_CRITERIA")) {
                        requestJSON.remove("GET_CRITERIA");  //We will not send this request to the product
                    }

                    // The formatter is taken before the call because it also builds the base
                    // request parameters and later formats the response.
                    ComplianceDataFormatter complianceDataFormatter = ComplianceUtils.getFormatHandler(productId); //get the formatter object for the product invoking the rest api

                    RestAPI restAPI = new RestAPI();

                    Properties params = complianceDataFormatter.formatRequestParameters(requestJSON);
                    // The operation name is added alongside the formatter's parameters and the
                    // encoded request.
                    params.put("operation", "getComplianceData");
                    params.put("request", URLEncoder.encode(requestJSON.toString()));
                    try {
                        restAPI.execute(productId, "GET_COMPLIANCE_DATA", params);
                    } catch (Exception e) {
                        // Unlike the overview method, any exception from the call is replaced by
                        // status 7428 and ends the request.
                        throw BaseStatusCode.getBaseStatusCode(7428);

                    }
                    JSONObject responseJSON = restAPI.getResponseJSON();
                    // A null response leaves the result an empty object.
                    if (responseJSON != null) {
                        if (responseJSON.has("ERROR_CODE")) {
                            String errorCode = responseJSON.getString("ERROR_CODE");
                            // The same error codes as in the overview method are treated as "no
                            // data". They are reported as a deviceNotAvailable object with
                            // availability false and permissionNotAvailable true, instead of HTML.
                            if (errorCode.equals("00000004") || errorCode.equals("00000008") || errorCode.equals("00000013")) {
                                JSONObject deviceNotAvailable = new JSONObject();
                                deviceNotAvailable.put("availability", false);
                                deviceNotAvailable.put("permissionNotAvailable", true);

                                deviceNotAvailable.put("displayText", rb.getString("ads.restapi.error.reports.no_user_found_description")); //No Outputencoding
                                complianceReportData.put("deviceNotAvailable", deviceNotAvailable);
                                return complianceReportData;
                            }
                        }
                        // The request is echoed into the response before formatting, so the
                        // formatter can read it from there.
                        responseJSON.put("request", requestJSON);
                        // The same GET_GRAPH_DATA flag that chose the availability check also
                        // chooses graph or table formatting.
                        if (requestJSON.optBoolean("GET_GRAPH_DATA")) {
                            complianceReportData = complianceDataFormatter.formatReportGraphData(responseJSON, locale); // Formats the graph
                        } else {
                            complianceReportData = complianceDataFormatter.formatReportTableData(responseJSON); // Formats the table
                        }

                    }
                } else {
                    throw BaseStatusCode.getBaseStatusCode(1000);
                }

            } else {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }

        } catch (JSONException | DataAccessException e) {
            e.printStackTrace();
        }
        return complianceReportData;
    }

    /**
     * Maps the boolean result of saving to status 0 on success and 65535 otherwise.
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
     * Builds the category criteria for an overview page and also writes them into reqJSON as
     * REPORT_CRITERIA. When PRODUCT_ID is absent or 0, products are resolved from TAB_ID or
     * REPORT_ID, their criteria are merged, and each product that gives no criteria is sorted as
     * not integrated, not running or unsupported. The result then gets deviceNotAvailable and
     * componentNotAvailable entries describing those products.
     */
    public static JSONObject getCategoryCriteria(Long userId, JSONObject reqJSON, Locale locale) throws BaseStatusCode {

        JSONObject criteriaJSON = null;
        // A missing PRODUCT_ID reads as 0, which selects the multi-product path.
        Long productID = reqJSON.optLong("PRODUCT_ID", 0L);

        ArrayList<Long> notIntegratedProductList = new ArrayList<Long>();
        ArrayList<Long> notRunningProductList = new ArrayList<Long>();
        ArrayList<Long> unSupportedProductList = new ArrayList<Long>();
        ArrayList<Long> productIdList = new ArrayList<Long>();
        // Starts true and becomes false as soon as one resolved product is integrated, activated
        // and version-supported.
        boolean isComponentNotAvailable = true;

        if (productID == 0L) {

            // When neither TAB_ID nor REPORT_ID is present, a null criteria is passed to the
            // product lookup.
            Criteria criteria = null;
            if (reqJSON.has("TAB_ID")) {
                Long tabId = reqJSON.optLong("TAB_ID", 0L);
                criteria = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0);

            } else if (reqJSON.has("REPORT_ID")) {
                Long reportId = reqJSON.optLong("REPORT_ID", 0L);
                criteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportId, 0);
            }
            productIdList = ComplianceUtils.getProductId(criteria, true);

            // Records the element ids already present in the merged criteria, across all products,
            // so that each id is added only once.
            ArrayList<String> availableElementIdList = new ArrayList<String>();
            for (Long productId : productIdList) {

                // productID ends up holding the last id in the list. Later it supplies the tag
                // name used in the source-not-available text.
                productID = productId;
                // A product id of 0 is skipped and is put in no status list, but it still counts
                // in productIdList.size() for the all-unsupported and all-not-running checks.
                if (productId != 0L) {
                    // A product counts as integrated here only if it is also activated. The
                    // explicit-product path below checks integration alone.
                    boolean isProductIntegrated = ComplianceUtils.isProductIntegrated(productId) && JumpToHandler.isProductActivated(productId);
                    boolean isProductRunning = ComplianceUtils.isProductRunning(productId);
                    if (!isProductIntegrated) {

                        notIntegratedProductList.add(productId);
                        if (isComponentNotAvailable == true) {
                            isComponentNotAvailable = true;
                        }
                    } else if (ComplianceUtils.isProductVersionSupported(productId)) {
                        isComponentNotAvailable = false;
                        JSONObject criteriaJSONForEachProduct = ComplianceUtils.getCategoryCriteriaForOverviewPage(productId, reqJSON);
                        // The first product that returns non-empty criteria becomes the base
                        // object, and the criteria of later products are merged into it.
                        if (criteriaJSON != null && criteriaJSON.length() > 0) {
                            if (criteriaJSONForEachProduct.has("GROUP_DATA")) {
                                try {
                                    JSONArray groupArray = criteriaJSONForEachProduct.getJSONArray("GROUP_DATA");
                                    if (groupArray.length() > 0) {
                                        JSONObject groupObject = groupArray.getJSONObject(0);
                                        JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
                                        for (int j = 0; j < elementsArray.length(); j++) {
                                            JSONObject elementObject = elementsArray.getJSONObject(j);
                                            String elementId = elementObject.getString("ELEMENT_ID");
                                            // For an id that is already known, only the new
                                            // element's ADDITIONAL_CRITERIA is copied onto the
                                            // matching base element; the rest of the new element
                                            // is dropped. The list lookup compares ids exactly,
                                            // while the base-array match ignores case.
                                            if (availableElementIdList.contains(elementId)) {
                                                if (elementObject.has("ADDITIONAL_CRITERIA")) {
                                                    JSONArray existingGroupArray = criteriaJSON.getJSONArray("GROUP_DATA");
                                                    if (existingGroupArray.length() > 0) {
                                                        JSONObject existingGroupObject = existingGroupArray.getJSONObject(0);
                                                        JSONArray existingElementsArray = existingGroupObject.getJSONArray("ELEMENTS");
                                                        for (int k = 0; k < existingElementsArray.length(); k++) {
                                                            JSONObject existingElementObject = existingElementsArray.getJSONObject(k);
                                                            String existingElementId = existingElementObject.getString("ELEMENT_ID");
                                                            if (existingElementId.equalsIgnoreCase(elementId)) {
                                                                existingElementObject.put("ADDITIONAL_CRITERIA", elementObject.get("ADDITIONAL_CRITERIA"));
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                // New elements are appended to the base's first
                                                // group only. For example, base ids A and B merged
                                                // with a product offering B and C give A, B and C,
                                                // with B taking the second product's
                                                // ADDITIONAL_CRITERIA if it has one.
                                                JSONArray existingGroupArray = criteriaJSON.getJSONArray("GROUP_DATA");
                                                if (existingGroupArray.length() > 0) {
                                                    JSONObject existingGroupObject = existingGroupArray.getJSONObject(0);
                                                    JSONArray existingElementsArray = existingGroupObject.getJSONArray("ELEMENTS");
                                                    existingElementsArray.put(elementObject);
                                                }
                                                availableElementIdList.add(elementId);
                                            }
                                        }
                                    }

                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }

                        } else {
                            // A product's criteria become the base only if non-empty, and all of
                            // its element ids are recorded for later merges.
                            if (criteriaJSONForEachProduct != null && criteriaJSONForEachProduct.length() > 0) {
                                criteriaJSON = criteriaJSONForEachProduct;
                                try {
                                    JSONArray groupArray = criteriaJSON.getJSONArray("GROUP_DATA");
                                    if (groupArray.length() > 0) {
                                        JSONObject groupObject = groupArray.getJSONObject(0);
                                        JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
                                        for (int j = 0; j < elementsArray.length(); j++) {
                                            JSONObject elementObject = elementsArray.getJSONObject(j);
                                            String elementId = elementObject.getString("ELEMENT_ID");
                                            if (!availableElementIdList.contains(elementId)) {
                                                availableElementIdList.add(elementId);
                                            }
                                        }
                                    }

                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }

                        }
                    } else {
                        // Running state matters only for integrated but unsupported products; it
                        // splits them into not running and unsupported.
                        if (!isProductRunning) {
                            notRunningProductList.add(productId);
                        } else {
                            unSupportedProductList.add(productId);
                        }

                    }
                }

            }
        } else {
            // With an explicit PRODUCT_ID only integration is checked, and productIdList stays
            // empty. As a result, the unsupported, availability and not-running blocks below never
            // apply to this path.
            boolean isProductIntegrated = ComplianceUtils.isProductIntegrated(productID);
            if (!isProductIntegrated) {
                notIntegratedProductList.add(productID);
            } else {
                criteriaJSON = ComplianceUtils.getCategoryCriteriaForOverviewPage(productID, reqJSON);
            }
        }
        try {

            JSONObject componentNotAvailableJSON = new JSONObject();

            // A null result is replaced by an empty object so the status keys can still be
            // attached and returned.
            if (criteriaJSON == null) {
                criteriaJSON = new JSONObject();
            }
            // The unsupported message is used only when every resolved product is unsupported, and
            // it takes the place of all other notices.
            if (!unSupportedProductList.isEmpty() && unSupportedProductList.size() == productIdList.size()) {
                JSONObject deviceNotAvailable = new JSONObject();
                StringBuffer productDisplayNames = new StringBuffer();
                for (int i = 0; i < unSupportedProductList.size(); i++) {
                    Long productId = unSupportedProductList.get(i);
                    productDisplayNames.append(CommonUtil.getProductDisplayName(productId));
                    // Joins the names with " , " and uses " & " before the last one. For example,
                    // names A, B and C give "A , B & C", and two names give "A & B".
                    if (unSupportedProductList.size() != 0 && ((i + 1) != unSupportedProductList.size())) {
                        if ((i + 2) == unSupportedProductList.size()) {
                            productDisplayNames.append(" & ");
                        } else {
                            productDisplayNames.append(" , ");
                        }
                    }
                }

                deviceNotAvailable.put("availability", false);
                deviceNotAvailable.put("displayText", ComplianceUtils.getMessage(locale, "ads.compliance.product_version_unsupported", productDisplayNames.toString()));
                criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);

            } else {
                // The component notice is built whenever at least one product is not integrated.
                // It carries the componentNotAvailable flag computed above.
                if (!notIntegratedProductList.isEmpty()) {

                    componentNotAvailableJSON.put("componentNotAvailable", isComponentNotAvailable);
                    if (notIntegratedProductList.size() == 1) {

                        Long productId = notIntegratedProductList.get(0);
                        // A single activated but unintegrated product gets download and integrate
                        // links. A single non-activated product is shown as a one-item multiple
                        // list with a try-now link.
                        if (JumpToHandler.isProductActivated(productId)) {

                            componentNotAvailableJSON.put("singleComponent", true);
                            JSONObject singleComponentJSON = new JSONObject();
                            String tagName = CommonUtil.getProductTagName(productId);
                            String productName = CommonUtil.getProductName(productId.toString());
                            singleComponentJSON.put("componentName", productName);
                            singleComponentJSON.put("neededText", "");
                            singleComponentJSON.put("DOWNLOAD_URL", CommonUtil.getDownloadUrl(tagName));
                            JSONObject integrationSettingsObject = CommonUtil.getADSProductDetails("PRODUCT_NAME", productName);
                            // The integrate link passes the product's DISPLAY_NAME, taken from its
                            // product details, as the productName query value.
                            singleComponentJSON.put("INTEGRATE_URL", "#/admin?" + "productName=" + integrationSettingsObject.getString("DISPLAY_NAME"));
                            componentNotAvailableJSON.put("single", singleComponentJSON);
                        } else {

                            componentNotAvailableJSON.put("multipleComponent", true);
                            JSONObject multipleComponentJSON = new JSONObject();
                            JSONArray productsArray = new JSONArray();
                            JSONObject productJSON = new JSONObject();
                            String tagName = CommonUtil.getProductTagName(productId);
                            String displayName = CommonUtil.getProductDisplayName(productId);

                            productJSON.put("TRY_NOW", true);
                            productJSON.put("TAG_NAME", tagName);
                            productJSON.put("DISPLAY_NAME", displayName);
                            productJSON.put("IS_INTEGRATED", false);
                            productJSON.put("TRY_NOW_URL", "/Promotion.do");
                            productsArray.put(productJSON);
                            multipleComponentJSON.put("products", productsArray);
                            componentNotAvailableJSON.put("multiple", multipleComponentJSON);
                        }
                    } else {

                        componentNotAvailableJSON.put("multipleComponent", true);
                        JSONObject multipleComponentJSON = new JSONObject();
                        JSONArray productsArray = new JSONArray();
                        // In the multiple list, an activated product gets a DOWNLOAD_URL, while a
                        // non-activated product gets TRY_NOW and TRY_NOW_URL instead.
                        for (int i = 0; i < notIntegratedProductList.size(); i++) {
                            Long productId = notIntegratedProductList.get(i);
                            JSONObject productJSON = new JSONObject();
                            String tagName = CommonUtil.getProductTagName(productId);
                            String displayName = CommonUtil.getProductDisplayName(productId);
                            productJSON.put("TAG_NAME", tagName);
                            productJSON.put("DISPLAY_NAME", displayName);
                            productJSON.put("IS_INTEGRATED", false);
                            if (JumpToHandler.isProductActivated(productId)) {
                                productJSON.put("DOWNLOAD_URL", CommonUtil.getDownloadUrl(CommonUtil.getProductTagName(productId)));
                            } else {
                                productJSON.put("TRY_NOW_URL", "/Promotion.do");
                                productJSON.put("TRY_NOW", true);
                            }
                            productsArray.put(productJSON);
                        }
                        multipleComponentJSON.put("products", productsArray);
                        componentNotAvailableJSON.put("multiple", multipleComponentJSON);
                    }
                }
                // The availability entry is set only when at least one resolved product is
                // integrated. For example, 2 not-integrated products out of 3 resolved qualifies,
                // while 2 out of 2 does not.
                if (notIntegratedProductList.size() < productIdList.size()) {

                    JSONArray groupArrayFromDB = criteriaJSON.optJSONArray("GROUP_DATA");
                    // Missing or empty GROUP_DATA marks the source as unavailable. The displayText
                    // is a bundle key, not translated here, ending in the criteria name or,
                    // failing that, the tag name of productID.
                    if ((groupArrayFromDB != null && groupArrayFromDB.length() == 0) || groupArrayFromDB == null) {

                        String tagName = CommonUtil.getProductTagName(productID);
                        JSONObject deviceNotAvailable = new JSONObject();
                        String criteriaName = ComplianceUtils.getCriteriaName(reqJSON);

                        deviceNotAvailable.put("availability", false);
                        if (criteriaName != null) {
                            deviceNotAvailable.put("displayText", "ads.compliance.source_not_available." + criteriaName);
                        } else {
                            deviceNotAvailable.put("displayText", "ads.compliance.source_not_available." + tagName);
                        }
                        // The "url" flag is added only when ComplianceUtils allows this user
                        // access for the request.
                        if (ComplianceUtils.isUserAccessAllowed(userId, reqJSON)) {
                            deviceNotAvailable.put("url", "true");
                        }
                        criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
                    } else {
                        JSONObject deviceNotAvailable = new JSONObject();
                        deviceNotAvailable.put("availability", true);
                        criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
                    }
                    // When every resolved product is not running, this translated message replaces
                    // the availability entry set just above. For example, two stopped products
                    // give "A & B" followed by the must-be-running text.
                    if (!notRunningProductList.isEmpty() && notRunningProductList.size() == productIdList.size()) {
                        JSONObject deviceNotAvailable = new JSONObject();
                        StringBuilder productNames = new StringBuilder();
                        for (Long productId : notRunningProductList) {
                            if (productNames.length() != 0) {
                                productNames.append(" & ");
                            }
                            productNames.append(CommonUtil.getProductDisplayName(productId));
                        }
                        deviceNotAvailable.put("displayText", productNames + " " + ComplianceUtils.getMessage(locale, "ads.compliance.report.product_should_be_running"));
                        criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
                    }
                }
            }
            // componentNotAvailable is always set, and it is an empty object when every product is
            // integrated.
            criteriaJSON.put("componentNotAvailable", componentNotAvailableJSON);
            // The final criteria are written back into the caller's request so that later
            // processing of the same request can use them.
            reqJSON.put("REPORT_CRITERIA", criteriaJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return criteriaJSON;
    }

    /**
     * For the layout, returns one entry per ADSLayoutTabs row with a localized GROUP_NAME,
     * GROUP_ID, the tab's reports as ELEMENTS, TOTAL_COUNT and SELECTED_COUNT 0. Data-access
     * errors become status 7429 and JSON errors become status 65535. If either table is missing
     * from the DataObject, the array is empty.
     */
    public static JSONArray tabWiseReportList(Long layoutId, Locale locale) throws BaseStatusCode {

        ADSResourceBundle rb = null;
        try {
            rb = I18N.getInstance().getBundle(locale);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        JSONArray responseJSONArray = new JSONArray();
        Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, 0);

        DataObject policyDO = ComplianceUtils.getReportDO(criteria);

        try {
            if (policyDO != null && policyDO.containsTable("ADSLayoutTabs") && policyDO.containsTable("ComplianceReportDetails")) {

                //Each iteration represents a single tab
                Iterator<Row> tabIterator = policyDO.getRows("ADSLayoutTabs");
                while (tabIterator.hasNext()) {

                    JSONObject tabJSON = new JSONObject();
                    Row tabRow = tabIterator.next();
                    Long tabId = (Long) tabRow.get("TAB_ID");
                    String tabName = (String) tabRow.get("TAB_NAME");
                    tabJSON.put("GROUP_NAME", rb.getString(tabName));
                    tabJSON.put("GROUP_ID", tabId);

                    // A tab reaches its reports through its containers, and each container through
                    // its component.
                    Iterator<Row> tabVsContainerRowsIterator = policyDO.getRows("ADSTabVsContainer", new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0));
                    JSONArray reportList = new JSONArray();

                    //Iterates the containers in each tab
                    while (tabVsContainerRowsIterator.hasNext()) {

                        Row tabVsContainerRow = tabVsContainerRowsIterator.next();
                        Long containerId = (Long) tabVsContainerRow.get("CONTAINER_ID");
                        // Only one component row is taken per container. A container without such
                        // a row adds no reports.
                        Row containerVsComponentRow = policyDO.getRow("ADSContainerVsComponent", new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), containerId, 0));

                        if (containerVsComponentRow != null) {

                            Long componentId = (Long) containerVsComponentRow.get("COMPONENT_ID");

                            //Gives the entire iterator of all reports of that particular component
                            Iterator<Row> reportRows = policyDO.getRows("ComplianceReportDetails", new Criteria(Column.getColumn("ComplianceReportDetails", "COMPONENT_ID"), componentId, 0));

                            //Iterates through each reportID
                            while (reportRows.hasNext()) {

                                JSONObject reportJSON = new JSONObject();
                                Row reportRow = reportRows.next();
                                String reportName = (String) reportRow.get("REPORT_NAME");
                                reportName = rb.getString(reportName);
                                Long reportId = (Long) reportRow.get("REPORT_ID");

                                reportJSON.put("ELEMENT_DISPLAY_NAME", reportName); // No Output encoding
                                reportJSON.put("ELEMENT_ID", reportId);
                                reportList.put(reportJSON);
                            }
                            // The same report list grows across all containers of the tab and is
                            // put again after each one, so it ends up holding every report of the
                            // tab. A tab with no mapped component has no ELEMENTS key.
                            tabJSON.put("ELEMENTS", reportList);
                        }
                    }

                    // TOTAL_COUNT is the number of reports gathered for the tab, and
                    // SELECTED_COUNT always starts at 0.
                    tabJSON.put("TOTAL_COUNT", reportList.length());
                    tabJSON.put("SELECTED_COUNT", 0);
                    responseJSONArray.put(tabJSON);
                }
            }

        } catch (DataAccessException dae) {
            dae.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (JSONException jse) {
            jse.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        return responseJSONArray;
    }
}
