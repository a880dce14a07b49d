/*
 * Supplies the incident home page table's query, sorting, access and filter criteria, and row
 * post-processing through the ClientTableDBModel hooks. getDefaultSelectQuery builds the base
 * incident query with assignee and ticket-tool joins, and selectColumnsForTable adds the aliased
 * IS_CUSTOMIZED columns that customizeSearchResults later reads. getDefaultCriteria limits rows to
 * the requester's assigned incidents unless they may view all of them. getFilterCriteria turns the
 * "request" parameter's filterData into ANDed criteria. customizeSearchResults localizes status
 * and severity, resolves assignee names, flags overdue rows and hands each row to the incident
 * details adapter.
 */
package com.calvodex.ads.fw.common.incident.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.data.provider.IncidentBasicDataProvider;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentHomePageTableModel extends ClientTableDBModel {

    private static final Logger LOGGER = Logger.getLogger(IncidentHomePageTableModel.class.getName());

    @Override
    public SelectQuery getDefaultSelectQuery()
    {
        String[] assignToArray = new String[] { "ASSIGN_TO"};
        String[] userIdArray = new String[] { "USER_ID"};
        //This array contains the common column in both the tables, which we use as the join condition in Join query.
        String[] toolIdArray = new String[] { "TOOL_ID"};
        // The base query is built without extra arguments. Its "*" select column is removed so
        // that only the columns the table framework chooses get selected.
        SelectQuery selectQuery = IncidentDBUtil.getIncidentSelectQuery(null, null);
        selectQuery.removeSelectColumn(Column.getColumn(null, "*"));
        // Joins AaaUser on ADSIncidentVsUser.ASSIGN_TO = USER_ID, so assignee user data can be
        // selected for each incident.
        selectQuery.addJoin(new Join("ADSIncidentVsUser", "AaaUser", assignToArray, userIdArray, 1));
        // Joins the ticket-tool mapping to the management center on the shared TOOL_ID column.
        selectQuery.addJoin(new Join("ADSIncidentVsTicketIntegratedTool", "ADSIncidentManagementCenter", toolIdArray, toolIdArray, 1));
        return selectQuery;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
    {
        // The second argument, false, sorts by creation time descending, so the newest incidents
        // come first.
        return new SortColumn(Column.getColumn("ADSIncidents", "CREATED_TIME"), false);
    }

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException
    {
        // The framework's columns are selected first; the two aliased flags are then appended.
        // customizeSearchResults reads them by these exact alias names, so renaming one breaks
        // translation.
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
        SelectQuery selectQuery = ((ClientTableDBDataAdapter) tableDataAdapter).getSelectQuery();
        Column isCustomizedSeverity = Column.getColumn("ADSIncidentSeverity", "IS_CUSTOMIZED", "ADSIncidentSeverity_IS_CUSTOMIZED");
        Column isCustomizedStatus = Column.getColumn("ADSIncidentStatus", "IS_CUSTOMIZED", "ADSIncidentStatus_IS_CUSTOMIZED");
        selectQuery.addSelectColumn(isCustomizedSeverity);
        selectQuery.addSelectColumn(isCustomizedStatus);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
    {
        Long userId = requestHandler.getUserID();
        boolean isOverallAccessGranted = false;
        try {
            // Any failure of the access check is reported as a BaseStatusCode with the
            // error_while_checking_user_access message key rather than as a raw exception.
            isOverallAccessGranted = IncidentBasicDataProvider.isAccessGrantedForViewingAllIncidents(userId);
        }
        catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(65535, "ads.incident.error_while_checking_user_access");        
        }
        Criteria criteria = null;
        // Users with view-all access get null, meaning this hook adds no restriction. Everyone
        // else is limited by comparing ADSIncidentVsUser.ASSIGN_TO with their own user id.
        if (! isOverallAccessGranted) {
            criteria = new Criteria(Column.getColumn("ADSIncidentVsUser", "ASSIGN_TO"), userId, 0);
        }
        return criteria;
    }

    @Override
    protected Criteria getFilterCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
    {
        Criteria criteria=null;
        // The parameter must be a JSON object whose "filterData" array holds entries like
        // {"key":"ADSIncidentStatus:STATUS","value":[{"key":"..."}]}.
        String request = requestHandler.getRequestParameter("request");
        if (request != null) {
            try {
                JSONObject requestObj = new JSONObject(request);
                // A missing filterData throws a JSONException, which is caught below. Criteria
                // built from earlier entries are still returned.
                JSONArray filterData = new JSONArray(requestObj.get("filterData").toString());
                if (filterData != null && filterData.length() > 0) {
                    for (int i = 0; i < filterData.length(); i++) {
                        String key = filterData.getJSONObject(i).getString("key");
                        JSONArray valueArr = filterData.getJSONObject(i).optJSONArray("value");
                        String[] tableAndColumn = key.split(":");
                        boolean isAssigneeFilter = tableAndColumn[0].equals("ADSIncidentVsUser") && tableAndColumn[1].equals("ASSIGN_TO");
                        boolean isTicketFilter = tableAndColumn[0].equals("ADSIncidentVsTicketIntegratedTool") && tableAndColumn[1].equals("INCIDENT_VS_TICKET_ID");   
                        // Entries with values and a Table:Column key become a value-list criteria.
                        // The ticket filter is handled separately below, because its values are
                        // not used.
                        if(tableAndColumn.length == 2 && valueArr != null && valueArr.length() > 0 && !isTicketFilter) {
                            Object[] valueObjectArray = new Object[valueArr.length()];                  
                            for (int j=0;j<valueArr.length();j++) {
                                Object value = valueArr.getJSONObject(j).get("key");
                                // For the assignee column, a key of -1 is placed in the value list
                                // as null instead of -1. Long.valueOf requires assignee keys to be
                                // numeric.
                                if (isAssigneeFilter && value != null && Long.valueOf(value.toString()) == -1) {
                                    valueObjectArray[j] = null;
                                }
                                else {
                                    valueObjectArray[j] = value;
                                }                    
                            }
                            // Every filter entry is ANDed onto the criteria built so far. A row
                            // must therefore satisfy all selected filters, while values within one
                            // filter are combined into a single criteria.
                            if(criteria!=null)
                            {
                                criteria = criteria.and(Column.getColumn(tableAndColumn[0], tableAndColumn[1]), valueObjectArray,
                                        8);
                            }
                            else
                            {
                                criteria = new Criteria(Column.getColumn(tableAndColumn[0], tableAndColumn[1]), valueObjectArray,
                                        8);
                            }
                        }
                        // The ticket filter ignores any selected values and adds a criteria on
                        // INCIDENT_VS_TICKET_ID compared with null.
                        if(isTicketFilter){
                            if(criteria!=null) {
                                criteria = criteria.and(Column.getColumn(tableAndColumn[0], tableAndColumn[1]), null, 1);
                            }
                            else {
                                criteria = new Criteria(Column.getColumn(tableAndColumn[0], tableAndColumn[1]), null, 1);
                            }
                        }
                    }
                }
            }
            catch (JSONException e) {
                // JSON errors are logged, not thrown, so the table still loads with whatever
                // filter criteria were built before the error.
                LOGGER.log(Level.SEVERE, "Exception while setting filters in criteria : ", e);
            }
        }
        return criteria;         
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode
    {
        ADSResourceBundle adsResourceBundle = null;
        try {
            // A failed bundle lookup aborts the whole response with status 1003.
            adsResourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
        }
        catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(1003);
        }
        String isCustomStatus = "ADSIncidentStatus_IS_CUSTOMIZED";
        String isCustomSeverity = "ADSIncidentSeverity_IS_CUSTOMIZED";
        String statusColumn = "ADSIncidentStatus_STATUS";
        String severityColumn = "ADSIncidentSeverity_SEVERITY";
        String assignedUserColumn = "ADSIncidentVsUser_USER_NAME";
        String assignedUserIdColumn = "ADSIncidentVsUser_ASSIGN_TO";
        String dueDateColumn = "ADSIncidents_DUE_DATE";
        String dueDateClass = "ADSIncidents_DUE_DATE_CLASS";
        // The current time is read once, so every row in a page is judged overdue against the same
        // instant.
        Long currentTime = System.currentTimeMillis();
        
        for (int i = 0; i < resultJsonArray.length(); i++) {
            JSONObject resultObj = null;
            try {
                resultObj = resultJsonArray.getJSONObject(i);    
                //Translating incident status and severity
                String status = resultObj.optString(statusColumn, null);
                String severity = resultObj.optString(severityColumn, null);
                if (! StringUtil.isNullOrEmpty(status)) {
                    // A missing flag counts as not customized, so the value is treated as a bundle
                    // key and translated.
                    if (resultObj.optBoolean(isCustomStatus, false)) {
                        resultObj.put(statusColumn, status);
                    }
                    else {
                        resultObj.put(statusColumn, adsResourceBundle.getString(status));
                    }
                }
                if (! StringUtil.isNullOrEmpty(severity)) {
                    if (resultObj.optBoolean(isCustomSeverity, false)) {
                        resultObj.put(severityColumn, severity);
                    }
                    else {
                        resultObj.put(severityColumn, adsResourceBundle.getString(severity));
                    }
                }
                
                // optString returns "" for a missing name, and such rows show the localized
                // "unassigned" text.
                String assignedUser = resultObj.optString(assignedUserColumn);
                if(StringUtil.isNullOrEmpty(assignedUser)) {
                    resultObj.put(assignedUserColumn, adsResourceBundle.getString("ads.incident.unassigned"));
                }
                else {
                    try {
                        // The stored user name is replaced with the display name for the ASSIGN_TO
                        // id. If that lookup fails, the error is logged and the stored name is
                        // kept.
                        Long assigneeUserId = resultObj.optLong(assignedUserIdColumn);
                        assignedUser = UserHandler.getUserDisplayName(assigneeUserId);
                        resultObj.put(assignedUserColumn, assignedUser);
                    }
                    catch(Exception ee){
                        LOGGER.log(Level.SEVERE, "Error occurred while getting username", ee);                    
                    }
                }
                
                // A missing or non-numeric due date reads as -1 and is never flagged. For example,
                // a due date of 1000 ms with currentTime 2000 ms sets the "text-red" class.
                Long dueDate = resultObj.optLong(dueDateColumn, -1);
                if(dueDate!= -1 && dueDate < currentTime)
                {
                    resultObj.put(dueDateClass, "text-red");
                }
                
                // The adapter gets the row after the changes above, along with the bundle and the
                // requester's time zone.
                IncidentAdapterFactory.getIncidentDetailsAdapter().customizeTableData(resultObj, adsResourceBundle, requestHandler.getTimeZone());
                                
            }
            catch (JSONException e) {
                // A JSON error skips only the rest of this row; later rows are still processed.
                LOGGER.log(Level.SEVERE, "Exception while translating row in result array ", e);
            }
        }
        
        return resultJsonArray;
    }

}
