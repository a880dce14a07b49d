/*
 * Saves and reads compliance report criteria as JSON text, per layout tab in
 * ComplianceCategoryCriteria and per component in ComplianceReportGroupCriteria, and asks an
 * integrated product for criteria or additional-criteria data through
 * ComplianceHandler.getComplianceData. Requests carry LAYOUT_ID plus TAB_ID, COMPONENT_ID
 * (componentId when saving) or REPORT_ID. addContainerRelatedData may first replace LAYOUT_ID and
 * TAB_ID using a containerId. getCriteriaObjectFromRequest then builds the lookup criteria that
 * the read methods run against ComplianceUtils.getSelectQueryWithCriteriaTables. Several methods
 * write keys such as LAYOUT_ID, TAB_ID, CRITERIA_NAME and ACTION back into the caller's request
 * JSON, so the caller sees them after the call. One lazily created instance is shared, and no
 * per-request state is kept in fields.
 */
package com.calvodex.ads.fw.common.compliance.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.util.ComplianceUtils;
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

public class ComplianceCriteriaHandler {

    /**
     * Holds the shared instance; it stays null until the first getInstance call creates it.
     */
    private static ComplianceCriteriaHandler instance = null;
    private static Logger logger = Logger.getLogger( ComplianceCriteriaHandler.class.getName() );

    /**
     * The constructor is package-private, so classes in the same package can still create
     * instances apart from the shared one.
     */
    ComplianceCriteriaHandler()
    {

    }
    /**
     * Synchronized so that two threads calling at once cannot both see null and create two
     * different instances.
     */
    public static synchronized ComplianceCriteriaHandler getInstance()
    {
        if(instance == null)
        {
            instance = new ComplianceCriteriaHandler();
        }
        return instance;
    }

    /**
     * Purpose: To set the criteria in subdetails table
     * @param reqJSON-JSONObject
     * @return true/false-boolean
     */
    public boolean setReportCriteria(JSONObject reqJSON) {
        boolean status = false;
        // Both keys are required; without either one the method returns false and touches no
        // table.
        if (reqJSON.has( "LAYOUT_ID" ) && reqJSON.has( "REPORT_CRITERIA" )) {
            try {
                Long layoutId = reqJSON.getLong( "LAYOUT_ID" );
                String reportCriteria = reqJSON.getJSONObject( "REPORT_CRITERIA" ).toString();
                // An empty REPORT_CRITERIA object serialises to the same text as a new JSONObject,
                // so it is rejected here and false is returned; a zero LAYOUT_ID is rejected the
                // same way.
                if ((layoutId != null && layoutId.longValue() != 0) && ((reportCriteria != null) && (!new JSONObject().toString().equals(reportCriteria)))) {
                    // TAB_ID takes precedence, so the criteria is saved per tab; only when TAB_ID
                    // is absent is the lowercase componentId key used to save per component.
                    if (reqJSON.has( "TAB_ID" )) {
                        Long tabId = reqJSON.getLong( "TAB_ID" );
                        updateReportCriteriaInDB(layoutId, "ComplianceCategoryCriteria", "TAB_ID", tabId, reportCriteria );
                    } else if (reqJSON.has( "componentId" )) {
                        Long componentId = reqJSON.getLong("componentId");
                        updateReportCriteriaInDB(layoutId, "ComplianceReportGroupCriteria", "COMPONENT_ID", componentId, reportCriteria );
                    }
                    status = true;
                }
            } catch (JSONException | DataAccessException ex) {
                logger.log( Level.INFO, "", ex);
            }
        }
        return status;
    }

    /**
     * Purpose: To get the criteria which is saved in subdetails table
     * @param reqJSON-JSONObject
     * @return criteriaJSON-JSONObject
     */
    public JSONObject getReportCriteria(JSONObject reqJSON) {
        JSONObject criteriaJSON = new JSONObject();
        Criteria criteria = null;

        try {
            // Must run before LAYOUT_ID is read, because a containerId in the request overwrites
            // LAYOUT_ID and TAB_ID; a missing LAYOUT_ID makes getLong throw, and the catch below
            // then returns an empty object.
            addContainerRelatedData( reqJSON );
            Long layoutId = reqJSON.getLong( "LAYOUT_ID" );
            if (layoutId != null && layoutId.longValue() != 0) {
                // Criteria by component or report is preferred; the tab-based criteria below is
                // built only when this returns null and a non-zero TAB_ID is present.
                criteria = getCriteriaObjectFromRequest( reqJSON, layoutId );
                if (reqJSON.has( "TAB_ID" ) && criteria == null){
                    Long tabId = reqJSON.getLong( "TAB_ID" );
                    if(tabId != null && tabId.longValue() != 0) {
                        criteria = new Criteria( Column.getColumn( "ComplianceCategoryCriteria", "LAYOUT_ID" ), layoutId, QueryConstants.EQUAL );
                        criteria = criteria.and(new Criteria( Column.getColumn( "ComplianceCategoryCriteria", "TAB_ID" ), tabId, QueryConstants.EQUAL ));
                    }
                }
                if(criteria != null){
                    SelectQuery selectQuery = ComplianceUtils.getSelectQueryWithCriteriaTables();
                    selectQuery.setCriteria(criteria);

                    DataObject criteriaDO = CommonUtil.getPersistence().get(selectQuery);
                    // Nothing is returned unless a category (tab) criteria row was joined, so a
                    // component-level row on its own never produces a result here.
                    if (criteriaDO != null && criteriaDO.size("ComplianceCategoryCriteria") >  0) {
                        Row criteriaRow = criteriaDO.getRow("ComplianceCategoryCriteria");
                        String reportCriteria = (String)criteriaRow.get("REPORT_CRITERIA");
                        if ((reportCriteria != null) && (!new JSONObject().toString().equals(reportCriteria))) {
                            JSONObject reportCriteriaFromRequest =  reqJSON.optJSONObject("REPORT_CRITERIA");
                            // The condition is false only when the request criteria has
                            // SELECTED_ELEMENTS and the result holds the
                            // ComplianceReportGroupCriteria table; in that case the stored
                            // category criteria is not used as the base, and the result is built
                            // from the selected elements further down.
                            if(( reportCriteriaFromRequest != null && !reportCriteriaFromRequest.has("SELECTED_ELEMENTS") ) || ( reportCriteriaFromRequest == null || !criteriaDO.containsTable("ComplianceReportGroupCriteria") )) {
                                criteriaJSON = new JSONObject(reportCriteria);
                            }
                            Long componentId = null;
                            // With exactly one joined report group and no COMPONENT_ID in the
                            // request, that group's id is used. With several groups and no
                            // COMPONENT_ID, componentId stays null and the per-component merge
                            // below is skipped.
                            if(criteriaDO.size("ComplianceReportGroup") == 1  && !reqJSON.has("COMPONENT_ID")){
                                Row complianceReportGroupRow = criteriaDO.getRow("ComplianceReportGroup");
                                componentId = (Long)complianceReportGroupRow.get("COMPONENT_ID");
                            } else if(reqJSON.has("COMPONENT_ID")){
                                componentId = reqJSON.getLong("COMPONENT_ID");
                            }
                            if (criteriaDO.size("ComplianceReportGroupCriteria") > 0 && componentId != null && componentId.longValue() != 0){
                                Criteria reportGroupRowCriteria = new Criteria( Column.getColumn( "ComplianceReportGroupCriteria", "COMPONENT_ID" ), componentId, QueryConstants.EQUAL );
                                // Picks, from the possibly many joined group criteria rows, the
                                // one whose COMPONENT_ID equals the resolved component.
                                Row innerCriteriaRow  = criteriaDO.getRow("ComplianceReportGroupCriteria",reportGroupRowCriteria);
                                if(innerCriteriaRow != null){
                                    JSONObject innerCriteriaJSON = new JSONObject((String)innerCriteriaRow.get("REPORT_CRITERIA" ));
                                    // Filters the stored component criteria by the caller's
                                    // selection. Every array value keeps only the objects whose
                                    // GROUP_ID string matches a selected element, ignoring case,
                                    // and other values are copied as they are. Example: stored
                                    // {"G":[{"GROUP_ID":5},{"GROUP_ID":7}],"M":"x"} with
                                    // SELECTED_ELEMENTS [7] gives {"G":[{"GROUP_ID":7}],"M":"x"}.
                                    // A group that matches two entries of SELECTED_ELEMENTS is
                                    // added twice.
                                    if(reportCriteriaFromRequest != null && reportCriteriaFromRequest.has("SELECTED_ELEMENTS")){
                                        JSONArray selectedElements = reportCriteriaFromRequest.getJSONArray("SELECTED_ELEMENTS");
                                        Iterator keys = innerCriteriaJSON.keys();
                                        JSONObject additionalCriteria = new JSONObject();
                                        while(keys.hasNext()){
                                            String key = (String)keys.next();
                                            Object value = innerCriteriaJSON.get(key);
                                            if(value instanceof JSONArray){
                                                JSONArray groupArray = (JSONArray) value;
                                                JSONArray finalGroupArray = new JSONArray();
                                                for(int i=0; i<groupArray.length(); i++){
                                                    JSONObject groupObject = groupArray.getJSONObject(i);
                                                    // Array entries without GROUP_ID are dropped from
                                                    // the filtered array, because only entries with a
                                                    // matching GROUP_ID are put.
                                                    if(groupObject.has("GROUP_ID")){
                                                        String groupId = groupObject.get("GROUP_ID").toString();
                                                        for(int j =0; j<selectedElements.length(); j++){
                                                            String selectedElementId = selectedElements.get(j).toString();
                                                            if(selectedElementId.equalsIgnoreCase(groupId )){
                                                                finalGroupArray.put(groupObject);
                                                            }
                                                        }
                                                    }
                                                }
                                                additionalCriteria.put(key,finalGroupArray);
                                            } else{
                                                additionalCriteria.put(key,value);
                                            }
                                        }
                                        // In this path the base is the caller's own criteria, not
                                        // the stored category criteria. The filtered stored values
                                        // are appended only when at least one key came out, and
                                        // the result is then flagged ADDITIONAL_CRITERIA true.
                                        criteriaJSON = reportCriteriaFromRequest;
                                        if(additionalCriteria.length() > 0){
                                            criteriaJSON = JSONUtil.appendJSON(reportCriteriaFromRequest,additionalCriteria);
                                            criteriaJSON.put("ADDITIONAL_CRITERIA",true);
                                        }
                                    } else{
                                        // Without a selection, the whole stored component criteria
                                        // is appended to the stored category criteria read above.
                                        criteriaJSON = JSONUtil.appendJSON(criteriaJSON,innerCriteriaJSON);
                                    }
                                }
                            }
                            // Fallback: if the steps above produced an empty object (for example,
                            // SELECTED_ELEMENTS sent but no group criteria row found for the
                            // component), the stored category criteria is returned as it is.
                            if(criteriaJSON != null && criteriaJSON.length() == 0){
                                criteriaJSON = new JSONObject(reportCriteria);
                            }
                        }
                    }
                }
            }
        } catch (JSONException | DataAccessException ex) {
            logger.log( Level.INFO, "Exception in getting report Criteria", ex);
        }
        return criteriaJSON;
    }

    /**
     * Purpose: To get the additionalCriteria info for criteria component which will be used to fill the table
     * @param requestJSONObject
     * @return responseJSON-JSONObject
     */
    public JSONObject getAdditionalCriteria(JSONObject requestJSONObject) throws BaseStatusCode{
        JSONObject responseJSON = new JSONObject();
        try{
            // The criteria component is identified either by the CRITERIA_COMPONENT_ID and
            // COMPONENT_ID pair, which is checked first, or by
            // ADDITIONAL_CRITERIA.CRITERIA_COMPONENT_NAME; when neither is given, an empty object
            // is returned.
            if( (requestJSONObject.has("CRITERIA_COMPONENT_ID") && requestJSONObject.has("COMPONENT_ID")) || ((requestJSONObject.has("ADDITIONAL_CRITERIA") && (requestJSONObject.getJSONObject("ADDITIONAL_CRITERIA").has("CRITERIA_COMPONENT_NAME"))))){
                Criteria criteriaComponentCriteria = null;
                long productId = 0;

                if(requestJSONObject.has("CRITERIA_COMPONENT_ID") && requestJSONObject.has("COMPONENT_ID"))
                {
                    Long criteriaComponentId = requestJSONObject.getLong("CRITERIA_COMPONENT_ID");
                    Long componentId = requestJSONObject.getLong("COMPONENT_ID");
                    Criteria productIdCriteria = new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
                    // The product id comes from the report group that owns COMPONENT_ID; the first
                    // element of the list returned by ComplianceUtils.getProductId is cast to
                    // Long.
                    productId = (Long)ComplianceUtils.getProductId(productIdCriteria,false).get(0);

                    criteriaComponentCriteria =  new Criteria( Column.getColumn("ComplianceAdditionalCriteriaComponent", "CRITERIA_COMPONENT_ID"), criteriaComponentId, QueryConstants.EQUAL);
                }
                else if( requestJSONObject.has("ADDITIONAL_CRITERIA") && (requestJSONObject.getJSONObject("ADDITIONAL_CRITERIA").has("CRITERIA_COMPONENT_NAME")) ){
                    String criteriaComponentName = requestJSONObject.getJSONObject("ADDITIONAL_CRITERIA").optString("CRITERIA_COMPONENT_NAME",null);
                    criteriaComponentCriteria =  new Criteria( Column.getColumn("ComplianceAdditionalCriteriaComponent", "CRITERIA_COMPONENT_NAME"), criteriaComponentName, QueryConstants.EQUAL);
                }

                // If no component row matches, the row is null and an empty response is returned
                // without calling the product.
                Row criteriaComponentRow = CommonUtil.getPersistence().get("ComplianceAdditionalCriteriaComponent",criteriaComponentCriteria).getRow("ComplianceAdditionalCriteriaComponent");
                if(criteriaComponentRow != null){
                    // When the request names the component, the product id is taken from the
                    // component row. This holds even when the id pair was also given, so it
                    // overrides the report group's product id found above.
                    if( requestJSONObject.has("ADDITIONAL_CRITERIA") && (requestJSONObject.getJSONObject("ADDITIONAL_CRITERIA").has("CRITERIA_COMPONENT_NAME")) ) {
                        productId = (Long) criteriaComponentRow.get( "PRODUCT_ID" );
                    }

                    // The column lists request keys, separated by commas, that must be present.
                    // Whitespace around each name is trimmed, and the first missing key throws
                    // status code 7427 before any product call.
                    String additionRequiredParams = (String)criteriaComponentRow.get("ADDITIONAL_REQUEST_PARAMETERS");
                    if(additionRequiredParams != null){
                        String[] additionalParams = additionRequiredParams.split(",");
                        for(String additionalParameter : additionalParams){
                            if(!requestJSONObject.has(additionalParameter.trim())){
                                throw BaseStatusCode.getBaseStatusCode(7427);
                            }
                        }
                    }
                    String componentName = (String)criteriaComponentRow.get("CRITERIA_COMPONENT_NAME");
                    // These keys are added to the request before it is encoded below, so the
                    // product receives the component name and the action in the request parameter.
                    requestJSONObject.put("CRITERIA_COMPONENT_NAME",componentName);
                    requestJSONObject.put( "ACTION", "GET_ADDITIONAL_CRITERIA" );
                    Properties params = new Properties();
                    // The one-argument URLEncoder.encode uses the platform default charset.
                    params.put( "request", URLEncoder.encode( requestJSONObject.toString() ) );
                    try {
                        responseJSON = ComplianceHandler.getComplianceData( productId, "GET_COMPLIANCE_DATA", requestJSONObject, params, null );
                    } catch (Exception e){
                        throw BaseStatusCode.getBaseStatusCode(7428);
                    }
                }
            }
        } catch(DataAccessException dae){
            logger.log(Level.INFO, "Exception in getting addtional Criteria", dae);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (JSONException jse){
            logger.log(Level.INFO, "Exception in getting addtional Criteria", jse);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return responseJSON;
    }

    /**
     * Purpose : To fetch table Fields for Criteria Component to fill the table in additional criteria
     * @param reqJSON - JSONObject
     * @return fieldJSON - JSONArray
     */
    public static JSONArray getCriteriaComponentTableFields(JSONObject reqJSON) throws BaseStatusCode{
        JSONArray fieldJSON =  new JSONArray();
        // A static method, so it can be called without the shared instance. A missing id returns
        // an empty array.
        if (reqJSON.has("CRITERIA_COMPONENT_ID")){
            // optLong yields 0 for a value that is not a number, so a bad id gives an empty array
            // rather than a JSON exception.
            Long criteriaComponentID = reqJSON.optLong("CRITERIA_COMPONENT_ID");
            if (criteriaComponentID != 0){
                SelectQuery selectQuery = new SelectQueryImpl (Table.getTable( "ComplianceAdditionalCriteriaFields" ) );
                selectQuery.addSelectColumn( Column.getColumn( "ComplianceAdditionalCriteriaFields", "*" ) );
                Criteria viewFieldCriteria = new Criteria(Column.getColumn("ComplianceAdditionalCriteriaFields", "CRITERIA_COMPONENT_ID"),criteriaComponentID,QueryConstants.EQUAL);
                selectQuery.setCriteria(viewFieldCriteria);
                // Rows come back ascending by ORDER, so the array is in the column order the table
                // should show.
                selectQuery.addSortColumn( new SortColumn( Column.getColumn("ComplianceAdditionalCriteriaFields","ORDER"), true) );
                DataObject criteriaFieldDO = null;
                try {
                    criteriaFieldDO = CommonUtil.getPersistence().get(selectQuery);
                    if(criteriaFieldDO != null && criteriaFieldDO.containsTable("ComplianceAdditionalCriteriaFields")){
                        Iterator<Row> criteriaFieldRows = criteriaFieldDO.getRows("ComplianceAdditionalCriteriaFields");
                        while (criteriaFieldRows.hasNext()) {
                            Row criteriaFieldRow = criteriaFieldRows.next();
                            JSONObject criteriaFieldJSONRow = new JSONObject();
                            // Each field row becomes one object with its id, name, display name
                            // and the ID_COLUMN and IS_SEARCHABLE flags.
                            criteriaFieldJSONRow.put("CRITERIA_FIELD_ID",(Long)criteriaFieldRow.get("CRITERIA_FIELD_ID"));
                            criteriaFieldJSONRow.put("FIELD_NAME",(String)criteriaFieldRow.get("FIELD_NAME"));
                            criteriaFieldJSONRow.put("DISPLAY_NAME",(String)criteriaFieldRow.get("DISPLAY_NAME"));
                            criteriaFieldJSONRow.put("ID_COLUMN", (Boolean)criteriaFieldRow.get("ID_COLUMN"));
                            criteriaFieldJSONRow.put("IS_SEARCHABLE",(Boolean)criteriaFieldRow.get("IS_SEARCHABLE"));
                            fieldJSON.put(criteriaFieldJSONRow);
                        }
                    }
                } catch (DataAccessException e){
                    logger.log(Level.INFO, "Exception in getCriteriaComponentTableFields ",e);
                    throw BaseStatusCode.getBaseStatusCode(7429);
                } catch (JSONException e) {
                    logger.log(Level.INFO, "Exception in getCriteriaComponentTableFields ",e);
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
            }

        }
        return fieldJSON;
    }

    /**
     * Purpose: To get the report criteria from the integrated product
     * @param requestJSON-JSONObject
     * @param productID-Long
     * @return reportCriteria-JSONObject
     */
    public JSONObject getReportCriteriaFromProduct(JSONObject requestJSON,Long productID) throws BaseStatusCode {
        JSONObject reportCriteria = new JSONObject();
        JSONObject restApiResponse = null;
        // When the product is not integrated or its version is not supported, the only result is
        // IS_VERSION_UNSUPPORTED true, and no query or product call is made.
        if (ComplianceUtils.isProductIntegrated(productID) && ComplianceHandler.isProductVersionSupported(productID)) {
            Properties params = new Properties();
            try {
                addContainerRelatedData( requestJSON );
                if (requestJSON.has( "LAYOUT_ID" )) {
                    Long layoutId = requestJSON.getLong( "LAYOUT_ID" );
                    Criteria criteria = null;
                    // Unlike getReportCriteria, the tab criteria (on ADSLayoutTabs) is tried first
                    // here, and the component or report criteria is the fallback.
                    if (requestJSON.has( "TAB_ID" )) {
                        Long tabId = requestJSON.getLong( "TAB_ID" );
                        if (tabId != null && tabId.longValue() != 0) {
                            criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                            criteria = criteria.and(new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, QueryConstants.EQUAL));
                        }
                    }
                    if (criteria == null) {
                        criteria = getCriteriaObjectFromRequest( requestJSON, layoutId );
                    }

                    if (criteria != null) {
                        // Restricting to this product's report group makes sure that CRITERIA_NAME
                        // is read from the group belonging to the product being asked.
                        criteria = criteria.and(new Criteria( Column.getColumn( "ComplianceReportGroup", "PRODUCT_ID" ), productID, QueryConstants.EQUAL ));
                        SelectQuery selectQuery = ComplianceUtils.getSelectQueryWithCriteriaTables();
                        selectQuery.setCriteria( criteria );
                        DataObject criteriaDO = CommonUtil.getPersistence().get( selectQuery );
                        // CRITERIA_NAME from the first matching group is copied into the request,
                        // so it is sent to the product and can serve as the fallback name below.
                        if (criteriaDO.containsTable( "ComplianceReportGroup" )) {
                            Row reportGroupRow = criteriaDO.getRow( "ComplianceReportGroup" );
                            if (reportGroupRow != null) {
                                String criteriaName = (String) reportGroupRow.get( "CRITERIA_NAME" );
                                if (criteriaName != null) {
                                    requestJSON.put( "CRITERIA_NAME", criteriaName );
                                }
                            }
                        }
                    }
                }
                // The database lookup above runs even when the product is not running; in that
                // case the result is only IS_PRODUCT_RUNNING false.
                if (ComplianceUtils.isProductRunning( productID )) {
                    requestJSON.put( "GET_CRITERIA", true );
                    if (requestJSON.has( "REST_API_REQUEST_PARAMETERS" )) {
                        // The value must be a java.util.Properties stored directly in the JSON
                        // object; its entries are sent beside the encoded request parameter.
                        params.putAll( (Properties) requestJSON.get( "REST_API_REQUEST_PARAMETERS" ) );
                    }
                    // Encoded only after GET_CRITERIA, CRITERIA_NAME and the other changes are in
                    // place, so the product sees all of them.
                    params.put( "request", URLEncoder.encode( requestJSON.toString() ) );
                    try {
                        restApiResponse = ComplianceHandler.getComplianceData( productID, "GET_COMPLIANCE_DATA", requestJSON, params, null );
                    } catch (Exception e) {
                        logger.log( Level.SEVERE, "Exception in getting compliance Data call", e );
                    }
                    if (restApiResponse != null && restApiResponse.has( "REPORT_CRITERIA" )) {
                        reportCriteria = restApiResponse.getJSONObject( "REPORT_CRITERIA" );
                        // Non-empty criteria from the product is also written back into the
                        // caller's request JSON as REPORT_CRITERIA.
                        if (reportCriteria.length() != 0) {
                            requestJSON.put( "REPORT_CRITERIA", reportCriteria );
                        }
                        // When the product sends OVERWRITE_CRITERIA, four of its fields are copied
                        // into the result. get throws if CRITERIA_NAME, SELECTOR_DISPLAY_NAME or
                        // SOURCE_SELECTION is missing, and that ends in status code 65535.
                        if (restApiResponse.has( "OVERWRITE_CRITERIA" )) {
                            reportCriteria.put( "OVERWRITE_CRITERIA", restApiResponse.get( "OVERWRITE_CRITERIA" ) );
                            reportCriteria.put( "CRITERIA_NAME", restApiResponse.get( "CRITERIA_NAME" ) );
                            reportCriteria.put( "SELECTOR_DISPLAY_NAME", restApiResponse.get( "SELECTOR_DISPLAY_NAME" ) );
                            reportCriteria.put( "SOURCE_SELECTION", restApiResponse.get( "SOURCE_SELECTION" ) );
                        }

                    } else {
                        // Without criteria from the product, the result holds only the group's
                        // CRITERIA_NAME, or an empty string when none was found.
                        reportCriteria.put( "CRITERIA_NAME", requestJSON.optString( "CRITERIA_NAME", "" ) );
                    }
                } else {
                    reportCriteria.put( "IS_PRODUCT_RUNNING", false );
                }
            } catch (JSONException | DataAccessException jse) {
                logger.log( Level.SEVERE, "Exception in getting ReportCriteriaFromProduct", jse );
                throw BaseStatusCode.getBaseStatusCode(65535);
            }
        } else {
            try {
                reportCriteria.put("IS_VERSION_UNSUPPORTED", true);
            } catch (JSONException e) {
                logger.log(Level.SEVERE," ",e);
            }
        }
        return reportCriteria;
    }

    /**
     * Purpose: To save the criteria in subdetails table, updating the existing row or adding a new one
     * @param layoutId-Long
     * @param updateTableName-String
     * @param updateColumnName-String
     * @param updateColumnValue-Long
     * @param reportCriteria-String
     * @throws DataAccessException
     */
    private void updateReportCriteriaInDB(Long layoutId,String updateTableName,String updateColumnName,Long updateColumnValue,String reportCriteria) throws DataAccessException {

        // Table and key column come from the caller: ComplianceCategoryCriteria with TAB_ID, or
        // ComplianceReportGroupCriteria with COMPONENT_ID, both scoped by LAYOUT_ID.
        Criteria criteria = new Criteria( Column.getColumn( updateTableName, "LAYOUT_ID" ), layoutId, QueryConstants.EQUAL );
        criteria = criteria.and(new Criteria( Column.getColumn( updateTableName, updateColumnName ), updateColumnValue, QueryConstants.EQUAL ));

        // The filter is applied to the shared joined query from ComplianceUtils, so
        // updateTableName must be one of the tables that query selects.
        SelectQuery selectQuery = ComplianceUtils.getSelectQueryWithCriteriaTables();
        selectQuery.setCriteria(criteria);

        DataObject criteriaDO = CommonUtil.getPersistence().get(selectQuery);
        // Insert-or-update: the first matching row gets the new criteria text, and if there is
        // none a new row is added carrying the layout id, the key value and the criteria.
        if (criteriaDO != null && criteriaDO.size(updateTableName) > 0) {
            Row criteriaRow = criteriaDO.getRow(updateTableName);
            criteriaRow.set("REPORT_CRITERIA", reportCriteria);
            criteriaDO.updateRow(criteriaRow);
        } else if (criteriaDO != null){
            Row criteriaRow = new Row(updateTableName);
            criteriaRow.set("LAYOUT_ID", layoutId);
            criteriaRow.set(updateColumnName, updateColumnValue);
            criteriaRow.set("REPORT_CRITERIA", reportCriteria);
            criteriaDO.addRow(criteriaRow);
        }
        // A single update call writes either the changed row or the added row back to the
        // database.
        if (criteriaDO != null && criteriaDO.containsTable(updateTableName))
        {
            CommonUtil.getPersistence().update(criteriaDO);
        }
    }

    /**
     * Purpose: To add the containerId info to the requestJSON
     * @param reqJSON-JSONObject
     * @throws JSONException
     * @throws DataAccessException
     */
    private void addContainerRelatedData(JSONObject reqJSON) throws JSONException, DataAccessException {
        // Without containerId the request is left unchanged.
        if (reqJSON.has( "containerId" )) {
            Long containerId = reqJSON.getLong( "containerId" );
            Criteria containerCriteria = new Criteria( Column.getColumn( "ADSTabVsContainer", "CONTAINER_ID" ), containerId,QueryConstants.EQUAL );
            // When LAYOUT_ID is also given, the container lookup is limited to that layout.
            if ( reqJSON.has( "LAYOUT_ID" ))
            {
                containerCriteria = containerCriteria.and(new Criteria( Column.getColumn( "ADSLayout", "LAYOUT_ID" ),reqJSON.getLong( "LAYOUT_ID" ),QueryConstants.EQUAL ));
            }
            DataObject containerDO = ComplianceUtils.getReportDO(containerCriteria);
            if(containerDO != null && containerDO.containsTable("ADSTabVsContainer") && containerDO.containsTable("ADSLayout"))
            {
                // The first layout and tab rows found for the container overwrite any LAYOUT_ID
                // and TAB_ID already in the request, which the callers read right after this.
                Row layoutRow = containerDO.getRow("ADSLayout");
                Long layoutId = (Long) layoutRow.get("LAYOUT_ID");
                reqJSON.put("LAYOUT_ID",layoutId);
                Row tabRow = containerDO.getRow("ADSLayoutTabs");
                Long tabId = (Long)tabRow.get("TAB_ID");
                reqJSON.put("TAB_ID",tabId);
            }
        }
    }

    /**
     * Purpose: To get criteria for the layoutID and componentId/REPORT_ID
     * @param reqJSON-JSONObject
     * @param layoutId-Long
     * @return criteria
     * @throws JSONException
     */
    private Criteria getCriteriaObjectFromRequest(JSONObject reqJSON,Long layoutId) throws JSONException
    {
        Criteria criteria = null;
        // COMPONENT_ID takes precedence over REPORT_ID; a zero id of either kind leaves the
        // criteria null.
        if (reqJSON.has( "COMPONENT_ID" )) {
            Long componentId = reqJSON.getLong("COMPONENT_ID");
            if (componentId != null && componentId.longValue() != 0) {
                criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
            }
        } else if (reqJSON.has("REPORT_ID")) {
            Long reportId = reqJSON.getLong("REPORT_ID");
            if (reportId != null && reportId.longValue() != 0) {
                if(criteria != null){
                    criteria = criteria.and(new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
                } else{
                    // Matches the layout together with a report in ComplianceReportDetails, for
                    // requests that identify a report instead of a component.
                    criteria = new Criteria( Column.getColumn( "ADSLayout", "LAYOUT_ID" ), layoutId, QueryConstants.EQUAL );
                    criteria = criteria.and(new Criteria( Column.getColumn( "ComplianceReportDetails", "REPORT_ID" ), reportId, QueryConstants.EQUAL ));
                }
            }
        }
        // Null when no non-zero component or report id is present, which tells callers to fall
        // back to tab-based criteria.
        return criteria;
    }

}
