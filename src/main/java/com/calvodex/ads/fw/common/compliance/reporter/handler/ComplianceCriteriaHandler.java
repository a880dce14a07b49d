/*
 * Reads and writes saved compliance report criteria for dashboard layouts, and fetches criteria or
 * extra criteria data from integrated products. setReportCriteria stores a criteria JSON per
 * layout tab or per report group through updateReportCriteriaInDB, and getReportCriteria reads it
 * back, either merging the tab-level criteria with the matching group-level criteria or narrowing
 * the group criteria to selected elements. The read paths first run addContainerRelatedData, which
 * can rewrite LAYOUT_ID and TAB_ID in the caller's request before getCriteriaObjectFromRequest
 * builds the lookup criteria, so request objects passed in are changed in place. The
 * product-facing methods send the request, URL-encoded, to ComplianceHandler.getComplianceData and
 * turn failures into BaseStatusCode errors.
 */
package com.calvodex.ads.fw.common.compliance.reporter.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state; the only static state is the lazily created shared instance and the
 * logger.
 */
public class ComplianceCriteriaHandler {
    /**
     * Stays null until the first getInstance call creates it.
     */
    private static ComplianceCriteriaHandler instance;
    private static final Logger LOGGER = Logger.getLogger(ComplianceCriteriaHandler.class.getName());

    /**
     * Package-private, so classes in this package can still build instances besides the shared
     * one.
     */
    ComplianceCriteriaHandler() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances; every later call
     * returns the same object.
     */
    public static synchronized ComplianceCriteriaHandler getInstance() {
        if (instance == null) {
            instance = new ComplianceCriteriaHandler();
        }
        return instance;
    }

    /**
     * Saves the criteria only when the request has a non-zero LAYOUT_ID and a non-empty
     * REPORT_CRITERIA object, and returns true in that case. Missing keys give false, and so does
     * any JSON or database failure, which is logged rather than thrown.
     */
    public boolean setReportCriteria(JSONObject reqJSON){
        boolean status = false;
        if(reqJSON.has("LAYOUT_ID") && reqJSON.has("REPORT_CRITERIA")) {
            try {
                Long layoutId = reqJSON.getLong("LAYOUT_ID");
                // The criteria object is stored as its JSON text; getJSONObject throws if
                // REPORT_CRITERIA is not an object, which lands in the catch and yields false.
                String reportCriteria = reqJSON.getJSONObject("REPORT_CRITERIA").toString();
                // Comparing with the text of a new empty JSONObject rejects a criteria of {}, so
                // an empty object never overwrites stored criteria.
                if(layoutId != null && layoutId != 0 && reportCriteria != null && !new JSONObject().toString().equals(reportCriteria)) {
                    // TAB_ID wins when both target keys are present. A tab target writes the
                    // category criteria table and a component target writes the report group
                    // criteria table. The component key here is lowercase componentId, while
                    // getReportCriteria reads COMPONENT_ID.
                    if (reqJSON.has("TAB_ID")) {
                        Long tabId = reqJSON.getLong("TAB_ID");
                        updateReportCriteriaInDB(layoutId, "ComplianceCategoryCriteria", "TAB_ID", tabId, reportCriteria);
                    }
                    else if (reqJSON.has("componentId")) {
                        Long componentId = reqJSON.getLong("componentId");
                        updateReportCriteriaInDB(layoutId, "ComplianceReportGroupCriteria", "COMPONENT_ID", componentId, reportCriteria);
                    }
                    // Set once the layout and criteria checks pass, also when neither TAB_ID nor
                    // componentId is present and nothing is written.
                    status = true;
                }
            } catch (JSONException | DataAccessException ex) {
                LOGGER.log(Level.SEVERE, "Exception in setReportCriteria", ex);

            }
        }
        return status;
    }

    /**
     * Returns the stored criteria for a tab or report group. When nothing matches, or a JSON or
     * database error occurs, it returns an empty JSONObject; errors are logged, not thrown.
     */
    public JSONObject getReportCriteria(JSONObject reqJSON){
        JSONObject criteriaJSON = new JSONObject();
        Criteria criteria = null;
        try {
            // Runs first so that a containerId in the request can replace LAYOUT_ID and TAB_ID
            // before they are read below.
            addContainerRelatedData(reqJSON);
            // getLong throws when LAYOUT_ID is absent and no container supplied it, which falls
            // into the catch and returns the empty object.
            Long layoutId = reqJSON.getLong("LAYOUT_ID");
            if (layoutId != null && layoutId != 0) {
                // A component or report id takes precedence; the tab lookup below applies only
                // when neither yields criteria.
                criteria = getCriteriaObjectFromRequest(reqJSON, layoutId);
                if (reqJSON.has("TAB_ID") && criteria == null) {
                    Long tabId = reqJSON.getLong("TAB_ID");
                    if (tabId != null && tabId != 0) {
                        criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, 0);
                        criteria = criteria.and(new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0));
                    }
                }
                if (criteria != null) {
                    // The select query covers the compliance criteria tables, so one fetch returns
                    // category criteria, report groups and group criteria together.
                    SelectQuery selectQuery = ComplianceUtils.getSelectQueryWithComplianceCriteriaTables(true);
                    selectQuery.setCriteria(criteria);
                    DataObject criteriaDO = CommonUtil.getPersistence().get(selectQuery);
                    // Without a category criteria row, the method can only report a missing
                    // criteria name in the else branch further down; otherwise it returns empty.
                    if (criteriaDO != null && criteriaDO.size("ComplianceCategoryCriteria") > 0) {
                        Row criteriaRow = criteriaDO.getRow("ComplianceCategoryCriteria");
                        String reportCriteria = (String) criteriaRow.get("REPORT_CRITERIA");
                        if (reportCriteria != null && !new JSONObject().toString().equals(reportCriteria)) {
                            // The stored category criteria becomes the base result unless the
                            // request carries SELECTED_ELEMENTS and group criteria exist. In that
                            // case the result is built only from the request and the filtered
                            // group criteria.
                            JSONObject reportCriteriaFromRequest = reqJSON.optJSONObject("REPORT_CRITERIA");

                            // Use the stored criteria unless the request carries selected elements to filter on
                            if((reportCriteriaFromRequest != null && !reportCriteriaFromRequest.has("SELECTED_ELEMENTS")) || (reportCriteriaFromRequest == null) || !criteriaDO.containsTable("ComplianceReportGroupCriteria")){
                                criteriaJSON = new JSONObject(reportCriteria);
                            }
                            Long componentId = null;
                            // When there is exactly one report group row and the request has no
                            // COMPONENT_ID, that group's id is used. With any other row count and
                            // no request id, componentId stays null and no group criteria are
                            // merged.
                            if (criteriaDO.size("ComplianceReportGroup") == 1 && !reqJSON.has("COMPONENT_ID")) {
                                Row complianceReportGroupRow = criteriaDO.getRow("ComplianceReportGroup");
                                componentId = (Long) complianceReportGroupRow.get("COMPONENT_ID");
                            } else if (reqJSON.has("COMPONENT_ID")) {
                                componentId = reqJSON.getLong("COMPONENT_ID");
                            }
                            if (criteriaDO.size("ComplianceReportGroupCriteria") > 0 && componentId != null && componentId != 0) {
                                // Picks, from the fetched rows, the group criteria of that
                                // component, so rows of other components returned by the query are
                                // ignored.
                                Criteria reportGroupRowCriteria = new Criteria(Column.getColumn("ComplianceReportGroupCriteria", "COMPONENT_ID"), componentId, 0);
                                Row innerCriteriaRow = criteriaDO.getRow("ComplianceReportGroupCriteria", reportGroupRowCriteria);
                                if (innerCriteriaRow != null) {
                                    // The stored text must be a JSON object; otherwise the
                                    // constructor throws and the catch returns whatever
                                    // criteriaJSON held, which is empty on the SELECTED_ELEMENTS
                                    // path.
                                    JSONObject innerCriteriaJSON = new JSONObject((String) innerCriteriaRow.get("REPORT_CRITERIA"));

                                    if(reportCriteriaFromRequest!=null && reportCriteriaFromRequest.has("SELECTED_ELEMENTS")) {
                                        /*
                                         * Keep only the groups of the stored criteria whose GROUP_ID
                                         * matches one of the selected elements; non-array values are kept as they are.
                                         * */
                                        JSONArray selectedElements = reportCriteriaFromRequest.getJSONArray("SELECTED_ELEMENTS");
                                        // Example: stored
                                        // {"GROUPS":[{"GROUP_ID":5},{"GROUP_ID":7}],"MODE":"all"}
                                        // with SELECTED_ELEMENTS ["7"] gives
                                        // {"GROUPS":[{"GROUP_ID":7}],"MODE":"all"}.
                                        Iterator keys = innerCriteriaJSON.keys();
                                        JSONObject additionalCriteria = new JSONObject();
                                        while(keys.hasNext()){
                                            String key = (String) keys.next();
                                            Object value = innerCriteriaJSON.get(key);
                                            if(value instanceof JSONArray){
                                                JSONArray groupArray = (JSONArray) value;
                                                JSONArray finalGroupArray = new JSONArray();
                                                for(int i=0;i<groupArray.length();i++){
                                                    // Every element of an array value must be a JSON
                                                    // object, otherwise getJSONObject throws; objects
                                                    // without GROUP_ID are dropped.
                                                    JSONObject groupObject = groupArray.getJSONObject(i);
                                                    if(groupObject.has("GROUP_ID")) {
                                                        String groupId = groupObject.get("GROUP_ID").toString();
                                                        // Ids are compared as strings ignoring case, so a
                                                        // numeric 7 matches "7"; a selected id listed twice
                                                        // appends the same group twice.
                                                        for (int j = 0; j < selectedElements.length(); j++) {
                                                            String selectedElementId = selectedElements.get(j).toString();
                                                            if (selectedElementId.equalsIgnoreCase(groupId)) {
                                                                finalGroupArray.put(groupObject);
                                                            }
                                                        }
                                                    }
                                                }
                                                // An array in which no group matched is still
                                                // stored, as an empty array, so its key survives.
                                                additionalCriteria.put(key,finalGroupArray);
                                            }
                                            else additionalCriteria.put(key, value);

                                        }
                                        // When the group criteria had no keys, the request's own
                                        // criteria object becomes the result without being copied.
                                        criteriaJSON = reportCriteriaFromRequest;
                                        // additionalCriteria is empty only when the stored group
                                        // criteria had no keys. Otherwise it is appended, and
                                        // ADDITIONAL_CRITERIA marks that group criteria were
                                        // included.
                                        if(additionalCriteria.length()>0) {
                                            criteriaJSON = JSONUtil.appendJSON(reportCriteriaFromRequest, additionalCriteria);
                                            criteriaJSON.put("ADDITIONAL_CRITERIA",true);

                                        }

                                    }
                                    else criteriaJSON = JSONUtil.appendJSON(criteriaJSON, innerCriteriaJSON);
                                }
                            }
                            // If every branch left the result empty, the stored category criteria
                            // is returned instead.
                            if (criteriaJSON != null && criteriaJSON.length() == 0) {
                                criteriaJSON = new JSONObject(reportCriteria);
                            }
                        }
                    } else if(criteriaDO != null && criteriaDO.getFirstRow("ComplianceReportGroup")!= null && criteriaDO.getRow("ComplianceReportGroup").get("CRITERIA_NAME") == null) {
                        // Signals that a report group exists but has no criteria name, as
                        // {"CRITERIA_NAME": null}.
                        criteriaJSON.put("CRITERIA_NAME", JSONObject.NULL);
                    }
                }
            }
        }
        catch (JSONException | DataAccessException ex){
            LOGGER.log(Level.SEVERE,"Exception in getting report Criteria",ex);
        }

        return criteriaJSON;
    }

    /**
     * Fetches extra criteria data for one additional criteria component from the product that owns
     * it. Returns an empty object when the request names no component or no component row is
     * found. Errors become BaseStatusCode 7429 for database failures, 7427 for JSON problems or
     * missing required parameters, and 7428 when the product call fails.
     */
    public JSONObject getAdditionalCriteria(JSONObject requestJSONObject) throws BaseStatusCode {
        JSONObject responseJSON = new JSONObject();
        try {
            // The component is identified either by CRITERIA_COMPONENT_ID together with
            // COMPONENT_ID, or by CRITERIA_COMPONENT_NAME inside ADDITIONAL_CRITERIA; the id pair
            // is checked first.
            if((requestJSONObject.has("CRITERIA_COMPONENT_ID")  && requestJSONObject.has("COMPONENT_ID")) ||(requestJSONObject.has("ADDITIONAL_CRITERIA") && requestJSONObject.getJSONObject("ADDITIONAL_CRITERIA").has("CRITERIA_COMPONENT_NAME"))) {
                Criteria criteriaComponentCriteria = null;
                long productId = 0;
                if(requestJSONObject.has("CRITERIA_COMPONENT_ID")  && requestJSONObject.has("COMPONENT_ID")){

                    // Resolve the product id from the component id

                    Long criteriaComponentId = requestJSONObject.getLong("CRITERIA_COMPONENT_ID");
                    Long componentId = requestJSONObject.getLong("COMPONENT_ID");
                    Criteria productIdCriteria = new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId, 0);
                    // The product id is the first entry returned for the report group of
                    // COMPONENT_ID.
                    productId = (Long) (ComplianceUtils.getProductId(productIdCriteria, false)).get(0);
                    criteriaComponentCriteria = new Criteria(Column.getColumn("ComplianceAdditionalCriteriaComponent", "CRITERIA_COMPONENT_ID"), criteriaComponentId, 0);


                } else if(requestJSONObject.has("ADDITIONAL_CRITERIA") && requestJSONObject.getJSONObject("ADDITIONAL_CRITERIA").has("CRITERIA_COMPONENT_NAME")){
                    String criteriaComponentName = requestJSONObject.getJSONObject("ADDITIONAL_CRITERIA").optString("CRITERIA_COMPONENT_NAME",null);
                    criteriaComponentCriteria = new Criteria(Column.getColumn("ComplianceAdditionalCriteriaComponent", "CRITERIA_COMPONENT_NAME"), criteriaComponentName, 0);
                }

                // Only the first matching component row is used.
                Row criteriaComponentRow = (CommonUtil.getPersistence().get("ComplianceAdditionalCriteriaComponent", criteriaComponentCriteria)).getRow("ComplianceAdditionalCriteriaComponent");
                if (criteriaComponentRow !=null) {
                    // When a name is present, the product id stored on the component row replaces
                    // the value resolved from COMPONENT_ID, even when the id pair chose the row.
                    if(requestJSONObject.has("ADDITIONAL_CRITERIA") && requestJSONObject.getJSONObject("ADDITIONAL_CRITERIA").has("CRITERIA_COMPONENT_NAME")){
                        productId = (Long) (criteriaComponentRow.get("PRODUCT_ID"));

                    }
                    // ADDITIONAL_REQUEST_PARAMETERS is a comma-separated list of request keys. For
                    // "USER_ID, DOMAIN", the request must contain USER_ID and DOMAIN after
                    // trimming, or 7427 is thrown.
                    String additionRequiredParams = (String) criteriaComponentRow.get("ADDITIONAL_REQUEST_PARAMETERS");
                    if (additionRequiredParams != null) {
                        String additionalParams[] = additionRequiredParams.split(",");
                        for (String additionalParameter : additionalParams) {
                            if (!requestJSONObject.has(additionalParameter.trim())) {
                                throw BaseStatusCode.getBaseStatusCode(7427);
                            }
                        }
                    }

                    String componentName = (String) criteriaComponentRow.get("CRITERIA_COMPONENT_NAME");

                    // Both keys are written into the caller's request before it is serialized, so
                    // the product receives the resolved component name and the action.
                    requestJSONObject.put("CRITERIA_COMPONENT_NAME", componentName);
                    requestJSONObject.put("ACTION", "GET_ADDITIONAL_CRITERIA");
                    Properties params = new Properties();
                    // The whole request, including the keys just added, is URL-encoded and passed
                    // as the request parameter.
                    params.put("request", URLEncoder.encode(requestJSONObject.toString()));
                    try {
                        responseJSON = ComplianceHandler.getComplianceData(productId, "GET_COMPLIANCE_DATA", requestJSONObject, params, null);
                    } catch (Exception e) {
                        // Any failure of the product call is replaced by 7428, and its cause is
                        // not logged here.
                        throw BaseStatusCode.getBaseStatusCode(7428);
                    }

                }
            }
        }catch (DataAccessException dae){
            LOGGER.log(Level.SEVERE,"Exception in getting additional Criteria",dae);
            throw BaseStatusCode.getBaseStatusCode(7429);

        }
        catch (JSONException jse){
            LOGGER.log(Level.SEVERE,"Exception in getting additional Criteria",jse);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        return responseJSON;
    }

    /**
     * Lists the field definitions of one additional criteria component as a JSONArray, one object
     * per field. Returns an empty array when CRITERIA_COMPONENT_ID is absent, zero or not a
     * number, since optLong then gives 0.
     */
    public static JSONArray getCriteriaComponentTableFields(JSONObject reqJSON) throws BaseStatusCode {
        JSONArray fieldJSON = new JSONArray();
        if(reqJSON.has("CRITERIA_COMPONENT_ID")){
            Long criteriaComponentID = reqJSON.optLong("CRITERIA_COMPONENT_ID");
            if(criteriaComponentID != 0){
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComplianceAdditionalCriteriaFields"));
                selectQuery.addSelectColumn(Column.getColumn("ComplianceAdditionalCriteriaFields", "*"));
                Criteria viewFieldCriteria = new Criteria(Column.getColumn("ComplianceAdditionalCriteriaFields", "CRITERIA_COMPONENT_ID"), criteriaComponentID, 0);
                selectQuery.setCriteria(viewFieldCriteria);
                // Sorted on ORDER ascending, so the array follows the configured field order.
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceAdditionalCriteriaFields","ORDER"),true) );
                DataObject criteriaFieldDO = null;
                try{
                    criteriaFieldDO = CommonUtil.getPersistence().get(selectQuery);
                    if(criteriaFieldDO!=null && criteriaFieldDO.containsTable("ComplianceAdditionalCriteriaFields")){
                        Iterator<Row> criteriaFieldRows = criteriaFieldDO.getRows("ComplianceAdditionalCriteriaFields");
                        while(criteriaFieldRows.hasNext()){
                            Row criteriaFieldRow = criteriaFieldRows.next();
                            JSONObject criteriaFieldJSONRow = new JSONObject();
                            // The id is sent as a string through String.valueOf, so a null id
                            // becomes the text "null".
                            criteriaFieldJSONRow.put("CRITERIA_FIELD_ID", String.valueOf(criteriaFieldRow.get("CRITERIA_FIELD_ID")));
                            criteriaFieldJSONRow.put("FIELD_NAME", (String) criteriaFieldRow.get("FIELD_NAME"));
                            criteriaFieldJSONRow.put("DISPLAY_NAME", (String) criteriaFieldRow.get("DISPLAY_NAME"));
                            criteriaFieldJSONRow.put("ID_COLUMN", (Boolean) criteriaFieldRow.get("ID_COLUMN"));
                            criteriaFieldJSONRow.put("IS_SEARCHABLE", (Boolean) criteriaFieldRow.get("IS_SEARCHABLE"));
                            fieldJSON.put(criteriaFieldJSONRow);
                        }
                    }
                }catch (DataAccessException e){
                    LOGGER.log(Level.SEVERE,"Exception in getCriteriaComponentTableFields ",e);
                    throw BaseStatusCode.getBaseStatusCode(7429);
                }
                catch (JSONException e){
                    LOGGER.log(Level.SEVERE,"Exception in getCriteriaComponentTableFields ",e);
                    throw BaseStatusCode.getBaseStatusCode(7427);

                }
            }

        }
        return fieldJSON;
    }

    /**
     * Asks the product for report criteria after first adding the criteria name from the local
     * layout tables to the request. Returns IS_VERSION_UNSUPPORTED when the product is not
     * integrated or lacks the feature, and IS_PRODUCT_RUNNING false when it is not running. JSON
     * or database errors become BaseStatusCode 65535.
     */
    public JSONObject getReportCriteriaFromProduct(JSONObject requestJSON , Long productID) throws BaseStatusCode {
        /*
         * Fetches the report criteria from the product. When the product response carries
         * OVERWRITE_CRITERIA, it is returned together with the criteria name, selector
         * display name and source selection.
         * */
        JSONObject reportCriteria = new JSONObject();
        JSONObject restApiResponse = null;
        // Decides below whether the local lookup is narrowed to this product's report group.
        boolean isAnalysisSupported = requestJSON.optBoolean("IS_ANALYSIS_SUPPORTED");
        if (ComplianceUtils.isProductIntegrated(productID)  && ComplianceHandler.isFeatureSupportedByProduct(productID,true,false)) {
            Properties params = new Properties();
            try {
                addContainerRelatedData(requestJSON);
                if (requestJSON.has("LAYOUT_ID")) {
                    Long layoutId = requestJSON.getLong("LAYOUT_ID");
                    Criteria criteria = null;
                    // optLong gives 0 when TAB_ID is missing, so only a non-zero tab builds the
                    // tab criteria.
                    long tabId = requestJSON.optLong("TAB_ID");
                    String criteriaTableName = null;
                    if (requestJSON.has("TAB_ID") && tabId != 0) {
                        criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, 0);
                        criteria = criteria.and(new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0));
                        // The criteria name is read from the tab row in this case, unless the
                        // product filter below switches the table to the report group.
                        criteriaTableName = "ComplianceTabs";
                    }
                    if (criteria == null) {
                        // Reached only without a usable tab; criteriaTableName is then set only by
                        // the product filter below.
                        criteria = getCriteriaObjectFromRequest(requestJSON, layoutId);
                    }
                    if (criteria != null) {
                        if(!isAnalysisSupported) {
                            criteria = criteria.and(new Criteria(Column.getColumn("ComplianceReportGroup", "PRODUCT_ID"), productID, 0));
                            criteriaTableName = "ComplianceReportGroup";

                        }
                        SelectQuery selectQuery = ComplianceUtils.getSelectQueryWithComplianceCriteriaTables(true);
                        selectQuery.setCriteria(criteria);
                        DataObject criteriaDO = CommonUtil.getPersistence().get(selectQuery);
                        // A name found here is put into the request, so the product sees it and
                        // the fallback branch below can return it.
                        if(criteriaDO.containsTable(criteriaTableName)){
                            Row criteriaRow = criteriaDO.getRow(criteriaTableName);
                            if(criteriaRow != null){
                                String criteriaName = (String) criteriaRow.get("CRITERIA_NAME");
                                if(criteriaName != null){
                                    requestJSON.put("CRITERIA_NAME",criteriaName);
                                }
                            }
                        }

                    }




                }
                if (ComplianceUtils.isProductRunning(productID)) {
                    // GET_CRITERIA asks the product call to return criteria; the flag stays in the
                    // caller's request.
                    requestJSON.put("GET_CRITERIA", true);
                    if (requestJSON.has("REST_API_REQUEST_PARAMETERS")) {
                        // REST_API_REQUEST_PARAMETERS must hold a Properties object, since it is
                        // cast and its entries are merged into the call parameters.
                        params.putAll((Properties) requestJSON.get("REST_API_REQUEST_PARAMETERS"));
                    }
                    params.put("request", URLEncoder.encode(requestJSON.toString()));
                    try {
                        restApiResponse = ComplianceHandler.getComplianceData(productID, "GET_COMPLIANCE_DATA", requestJSON, params, null);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception in getting compliance Data call", e);
                    }
                    if (restApiResponse != null && restApiResponse.has("REPORT_CRITERIA")) {
                        reportCriteria = restApiResponse.getJSONObject("REPORT_CRITERIA");
                        // A non-empty criteria is also written back into the request, where the
                        // caller can read it.
                        if(reportCriteria.length() != 0) requestJSON.put("REPORT_CRITERIA",reportCriteria);
                        if(restApiResponse.has("OVERWRITE_CRITERIA")){
                            // The override fields are added to the returned criteria object, which
                            // is also the object placed in the request when it was non-empty.
                            reportCriteria.put("OVERWRITE_CRITERIA",restApiResponse.get("OVERWRITE_CRITERIA"));
                            reportCriteria.put("CRITERIA_NAME",restApiResponse.get("CRITERIA_NAME"));
                            reportCriteria.put("SELECTOR_DISPLAY_NAME",restApiResponse.get("SELECTOR_DISPLAY_NAME"));
                            reportCriteria.put("SOURCE_SELECTION",restApiResponse.get("SOURCE_SELECTION"));
                        }
                    }
                    else if (restApiResponse != null && restApiResponse.has("ERROR_CODE")) {
                        // The product's error code is passed on as a string rather than thrown.
                        reportCriteria.put("ERROR_CODE",restApiResponse.get("ERROR_CODE").toString());
                    }
                    else reportCriteria.put("CRITERIA_NAME", requestJSON.optString("CRITERIA_NAME",""));
                } else reportCriteria.put("IS_PRODUCT_RUNNING", false);
            } catch (JSONException | DataAccessException jse){
                LOGGER.log(Level.SEVERE, "Exception in getting ReportCriteriaFromProduct", jse);
                throw BaseStatusCode.getBaseStatusCode(65535);
            }
        }
        else{
            try {
                // Marks that the product cannot serve criteria; a JSON failure here is only
                // logged.
                reportCriteria.put("IS_VERSION_UNSUPPORTED",true);
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE,"Exception in getReportCriteriaFromProduct",e);
            }

        }
        return reportCriteria;
    }

    /**
     * Inserts or updates the criteria text for one layout and one target column value in the given
     * table, then saves the change; database errors propagate to setReportCriteria.
     */
    private void updateReportCriteriaInDB(Long layoutId , String updateTableName, String updateColumnName , Long updateColumnValue, String reportCriteria) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn(updateTableName, "LAYOUT_ID"), layoutId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn(updateTableName, updateColumnName), updateColumnValue, 0));
        SelectQuery selectQuery = ComplianceUtils.getSelectQueryWithComplianceCriteriaTables(true);
        selectQuery.setCriteria(criteria);
        DataObject criteriaDO = CommonUtil.getPersistence().get(selectQuery);
        // Only the first matching row is updated when several exist.
        if (criteriaDO != null && criteriaDO.size(updateTableName) > 0) {
            Row criteriaRow = criteriaDO.getRow(updateTableName);
            criteriaRow.set("REPORT_CRITERIA",reportCriteria);
            criteriaDO.updateRow(criteriaRow);
        }
        else if(criteriaDO != null){
            // A new row carries the layout id, the target id and the criteria text; other columns
            // are left to the table's defaults.
            Row criteriaRow = new Row(updateTableName);
            criteriaRow.set("LAYOUT_ID",layoutId);
            criteriaRow.set(updateColumnName,updateColumnValue);
            criteriaRow.set("REPORT_CRITERIA",reportCriteria);
            criteriaDO.addRow(criteriaRow);
        }
        // After addRow the table is present, so this saves the change on both the update path and
        // the insert path.
        if (criteriaDO != null && criteriaDO.containsTable(updateTableName)) {
            CommonUtil.getPersistence().update(criteriaDO);
        }
    }

    /**
     * Resolves a containerId into its layout and tab and writes them into the request as LAYOUT_ID
     * and TAB_ID, replacing any values sent. Does nothing without containerId, or when the
     * container lookup lacks either table.
     */
    private void addContainerRelatedData(JSONObject reqJSON) throws JSONException, DataAccessException {
        if(reqJSON.has("containerId")){
            Long containerId = reqJSON.getLong("containerId");
            Criteria containerCriteria = new Criteria(Column.getColumn("ADSTabVsContainer", "CONTAINER_ID"), containerId, 0);
            // A LAYOUT_ID already in the request narrows the container lookup to that layout.
            if(reqJSON.has("LAYOUT_ID")) {
                containerCriteria = containerCriteria.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"),(long) reqJSON.getLong("LAYOUT_ID"), 0));
            }
            DataObject containerDO = ComplianceUtils.getReportDO(containerCriteria);
            if (containerDO != null && containerDO.containsTable("ADSTabVsContainer") && containerDO.containsTable("ADSLayout")){
                // The first layout row and the first tab row of the fetched object supply the ids.
                Row layoutRow = containerDO.getRow("ADSLayout");
                Long layoutId = (Long) layoutRow.get("LAYOUT_ID");
                reqJSON.put("LAYOUT_ID",layoutId);
                Row tabRow = containerDO.getRow("ADSLayoutTabs");
                Long tabId = (Long) tabRow.get("TAB_ID");
                reqJSON.put("TAB_ID",tabId);

            }
        }

    }

    /**
     * Builds layout-plus-component or layout-plus-report criteria for the criteria query; returns
     * null when neither id is present or the id given is zero.
     */
    private Criteria getCriteriaObjectFromRequest(JSONObject reqJSON, Long layoutId) throws JSONException {
        Criteria criteria = null;
        // COMPONENT_ID takes precedence; REPORT_ID is examined only when COMPONENT_ID is absent,
        // not when it is zero.
        if (reqJSON.has("COMPONENT_ID")) {
            Long componentId = reqJSON.getLong("COMPONENT_ID");
            if (componentId != null && componentId != 0) {
                criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId, 0));
            }
        }
        else if (reqJSON.has("REPORT_ID")) {
            Long reportId = reqJSON.getLong("REPORT_ID");
            if (reportId != null && reportId != 0) {
                if (criteria != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportId, 0));
                }
                else {
                    // Combines the layout with the report details, so stored criteria can be found
                    // by report id.
                    criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportId, 0));
                }
            }
        }
        return criteria;
    }

}
