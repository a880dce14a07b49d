/*
 * Serves the management table of custom reports, paging it by shown report name instead of by the
 * query's own order. loadResult first reads every matching report with a slim five-column query,
 * filters it by the report and group search terms, sorts it into a TreeSet and keeps only the
 * current page's ids. It then restricts the table query to those ids, resets the offset and lets
 * the base model fetch the rows. customizeSearchResults enriches each fetched row with owner,
 * creator, localized names, enabled flag and action configs from one bulk query, then re-sorts the
 * page by report name. An optional CustomReportsAdapter from ReportsFactory can replace queries,
 * criteria, user info, access configs and results along the way.
 */
package com.calvodex.ads.fw.common.reports.table.model;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.ReportSourceTypes;
import com.calvodex.ads.fw.common.reports.adapter.CustomReportsAdapter;
import com.calvodex.ads.fw.common.reports.table.data.ReportsData;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomReportsManagementTableModel extends ClientTableDBModel {


    private static final Logger LOGGER = Logger.getLogger(CustomReportsManagementTableModel.class.getName());
    
    /**
     * This method is used to get report specific details
     * @param reportIdSet
     * @param customReportsAdapter
     * @return
     * @throws Exception
     */
    private static DataObject getReportsVsUserDO(HashSet<Long> reportIdSet, CustomReportsAdapter customReportsAdapter) throws Exception {
        // Builds one query for all reports on the current page, joining user links, views, view
        // data, type, group and category, so processRows and the adapter can look everything up in
        // memory instead of querying per row.
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
        ReportsUtil.selectReportsGroupsColumns(query);
        ReportsUtil.selectReportsCategoriesColumns(query);
        ReportsUtil.selectReportsVsUsersColumns(query);
        ReportsUtil.selectReportsTypesColumns(query);
        // Adds further columns per table on top of those the ReportsUtil helpers select; the keys
        // REPORT_ID, VIEW_ID and DATA_ID let the DataObject relate rows of these tables.
        HashMap<String, List<String>> tablesToColMapping = new HashMap<>();
        tablesToColMapping.put("FwReports", Arrays.asList("REPORT_ID", "REPORT_TYPE_ID", "IS_PREDEFINED", "SOURCE", "SHARED_TO_ALL"));
        tablesToColMapping.put("FwReportsViews", Arrays.asList("REPORT_ID", "VIEW_ID"));
        tablesToColMapping.put("FwReportsViewsData", Arrays.asList("DATA_ID", "VIEW_ID"));
        ReportsUtil.addSelectColumnsFromMap(query, tablesToColMapping);
        query.addJoin(new Join("FwReports", "FwReportsVsUsers", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
        query.addJoin(new Join("FwReports", "FwReportsViews", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
        query.addJoin(new Join("FwReports", "FwReportsTypes", new String[]{"REPORT_TYPE_ID"}, new String[]{"REPORT_TYPE_ID"}, 1));
        query.addJoin(new Join("FwReports", "FwReportsGroups", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        query.addJoin(new Join("FwReportsGroups", "FwReportsCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsData", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, 1));
    
        // Criteria on SOURCE with the CUSTOM value and on REPORT_ID with the page's id array; the
        // ids come from the result page, so the lookup stays as small as the page.
        Criteria customReportCriteria = new Criteria(Column.getColumn("FwReports", "SOURCE"), ReportSourceTypes.CUSTOM.getValue(), 0);
        query.setCriteria(customReportCriteria.and(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportIdSet.toArray(new Long[0]), 8)));
        // The adapter receives the fully built query and the ids, and the query it returns is the
        // one executed.
        if(customReportsAdapter != null) {
            query = customReportsAdapter.modifyManageCustomReportsReportsVsUserSQ(query, reportIdSet);
        } 
        DataObject reportsVsUserDO = DBHandler.getPersistence().get(query);
        return reportsVsUserDO;
    }

    /**
     * This method is used to process row values of report which is used to put values to display in ui
     * @param resultJsonArray
     * @param reportsVsUserDO
     * @param userID
     * @param customReportsAdapter
     * @throws Exception
     */
    private static void processRows(JSONArray resultJsonArray, DataObject reportsVsUserDO, long userID, CustomReportsAdapter customReportsAdapter) throws Exception {
        // Each JSON row is changed in place: fields are added or overwritten, none removed, so
        // rows keep the base model's columns next to the derived ones.
        ADSResourceBundle i18n = I18N.getInstance().getBundle();
        // Built once, and the same JSONObject instance goes into every row lacking a known owner
        // or creator; changing it through one row changes it in all of them.
        JSONObject inactiveUserDetails = getInactiveUserDetails();
        HashMap<Long, HashMap<String, String>> userIdVsUserInfoMap = null;
        // Without an adapter the map stays null, so every row falls back to the inactive-user
        // details for both owner and creator.
        if(customReportsAdapter != null) {
            userIdVsUserInfoMap = customReportsAdapter.getUserInfoMap();
        }
        for(int i=0; i < resultJsonArray.length(); i++){
            JSONObject eachRow = resultJsonArray.getJSONObject(i);
            Long reportId = eachRow.getLong("FwReports_REPORT_ID");
            // The report's own row supplies SOURCE, which decides below whether a creator is
            // shown.
            Row reportsRow = reportsVsUserDO.getRow("FwReports",new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0));
            long ownerId = getOwnerId(reportId, reportsVsUserDO);
            // The owner is shown only when an owner row exists (id not -1) and the adapter's map
            // knows that user; a map entry without USER_DISPLAY_NAME shows "-".
            if(ownerId != -1 && (userIdVsUserInfoMap != null && userIdVsUserInfoMap.containsKey(ownerId))) {
                eachRow.put("FwReportsVsUsers_REPORT_OWNER", new JSONObject().put("reportOwner", userIdVsUserInfoMap.get(ownerId).getOrDefault("USER_DISPLAY_NAME", "-")));
            } else {
                eachRow.put("FwReportsVsUsers_REPORT_OWNER", inactiveUserDetails);
            }
            Integer sourceValue = (Integer)reportsRow.get("SOURCE");
            // Creator details need all three: a CUSTOM source, an owner row and an entry for the
            // owner in the user map.
            if(sourceValue != null && sourceValue.equals(ReportSourceTypes.CUSTOM.getValue()) && ownerId != -1 && (userIdVsUserInfoMap != null && userIdVsUserInfoMap.containsKey(ownerId))) {
                String createdBy = "-";    
                // USER_MAIL is preferred over USER_NAME, and with neither the text stays "-"; e.g.
                // an entry holding only USER_NAME "admin" yields "admin".
                if(userIdVsUserInfoMap.get(ownerId).containsKey("USER_MAIL"))
                        createdBy = userIdVsUserInfoMap.get(ownerId).get("USER_MAIL");
                else if(userIdVsUserInfoMap.get(ownerId).containsKey("USER_NAME"))
                        createdBy = userIdVsUserInfoMap.get(ownerId).get("USER_NAME");
                eachRow.put("_CREATED_BY", ReportsUtil.getReportCreatedByConfig("fw-s2-icn-instance-user fw-s2-inline-icon", createdBy));
            } else {
                eachRow.put("_CREATED_BY", inactiveUserDetails);   
            }
            // The visible group and report names are replaced by the translation of their
            // DISPLAY_NAME keys when present; sortListByReportName later sorts on this REPORT_NAME
            // value.
            if(eachRow.has("FwReportsGroups_DISPLAY_NAME")) {
                eachRow.put("FwReportsGroups_GROUP_NAME", i18n.getString(eachRow.getString("FwReportsGroups_DISPLAY_NAME")));
            }
            if(eachRow.has("FwReports_DISPLAY_NAME")) {
                eachRow.put("FwReports_REPORT_NAME", i18n.getString(eachRow.getString("FwReports_DISPLAY_NAME")));
            }
            // Stays -1 when no owner row was found.
            eachRow.put("FwReportsVsUsers_REPORT_OWNERID", ownerId);
            eachRow.put("FwReports_VIEW_REPORT", i18n.getString("ads.table.reports.view_report"));
            // Matches the requesting user's own link row for this report, which may differ from
            // the owner's row.
            Criteria userCriteria = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportId, 0).and(new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userID, 0));
            
            Row reportsVsUserRow = reportsVsUserDO.getRow("FwReportsVsUsers", userCriteria);
            /* reports without a row for this user are shown as enabled */
            eachRow.put("FwReportsVsUsers_IS_ENABLED", reportsVsUserRow == null ? true : (boolean) reportsVsUserRow.get("IS_ENABLED"));
            setReportAccessConfigs(customReportsAdapter, userID, reportId, reportsVsUserDO, eachRow);        
        }

    }
    
    /**
     * This method is used to get the report owner id
     * @param reportId
     * @param reportsVsUserDO
     * @return
     * @throws DataAccessException
     */
    private static long getOwnerId(Long reportId, DataObject reportsVsUserDO) throws DataAccessException {
        // Looks for this report's link row flagged IS_OWNER; getRow yields a single Row, so only
        // one owner is read.
        Criteria ownerCriteria = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportId, 0);
        ownerCriteria = ownerCriteria.and(new Criteria(Column.getColumn("FwReportsVsUsers", "IS_OWNER"), true, 0));
        Row ownerRow = reportsVsUserDO.getRow("FwReportsVsUsers", ownerCriteria);
        // -1 stands for no owner row; processRows then shows the inactive-user details for owner
        // and creator.
        long ownerId = (ownerRow != null) ? (long)ownerRow.get("USER_ID") : -1;
        return ownerId;
    }

    /**
     * This method is used to set the report user config to display 
     * @param customReportsAdapter
     * @param userID
     * @param reportId
     * @param reportsVsUserDO
     * @param eachRow
     * @throws Exception
     */
    private static void setReportAccessConfigs(CustomReportsAdapter customReportsAdapter, long userID, Long reportId, DataObject reportsVsUserDO, JSONObject eachRow) throws Exception{
        // Without an adapter all four actions get createAccessConfig(true); with one, each default
        // is replaced by the adapter's answer for this user and report.
        JSONObject cloneAccessConfig = ReportsUtil.createAccessConfig(true);
        JSONObject editAccessConfig = ReportsUtil.createAccessConfig(true);
        JSONObject deleteAccessConfig = ReportsUtil.createAccessConfig(true);
        JSONObject shareAccessConfig = ReportsUtil.createAccessConfig(true);
        if(customReportsAdapter != null) {
            cloneAccessConfig = customReportsAdapter.hasCloneAccess(userID, reportId, reportsVsUserDO);
            editAccessConfig = customReportsAdapter.hasEditAccess(userID, reportId, reportsVsUserDO);
            deleteAccessConfig = customReportsAdapter.hasDeleteAccess(userID, reportId, reportsVsUserDO);
            shareAccessConfig = customReportsAdapter.hasShareAccess(userID, reportId, reportsVsUserDO);
        }
        // All four keys are written on every row, whichever source the configs came from.
        eachRow.put("CLONE_REPORT_CONFIG", cloneAccessConfig);
        eachRow.put("EDIT_REPORT_CONFIG", editAccessConfig);
        eachRow.put("DELETE_REPORT_CONFIG", deleteAccessConfig);
        eachRow.put("SHARE_REPORT_CONFIG", shareAccessConfig);
    }
    
    /**
     * This method is used to get the details that if user info is inactive 
     * @return
     * @throws Exception
     */
    private static JSONObject getInactiveUserDetails() throws Exception{
        // Placeholder for an unknown owner or creator: icon and text CSS classes plus a localized
        // label and tooltip read from the resource bundle at call time.
        ADSResourceBundle i18n = I18N.getInstance().getBundle();
        JSONObject inactiveUserJson =  new JSONObject();
        inactiveUserJson.put("ICON_CLASS", "fw-inline-icon fw-icn-info-xsm fw-mt-m3 opacityn-link");
        inactiveUserJson.put("INACTIVE_USER", i18n.getString("ads.table.reports.inactive_user"));
        inactiveUserJson.put("TOOLTIP_INFO",i18n.getString("ads.table.reports.inactive_user_description"));
        inactiveUserJson.put("TEXT_CLASS", "fw-fc-666");
        return inactiveUserJson;
    }

    @Override
    public SelectQuery getDefaultSelectQuery() {
        // Reports joined to their group and the group's category, sorted on PRIORITY; the
        // FwReportsCategories join is what the SOURCE criteria in addCriteriaForTable refers to.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReports"));
        selectQuery.addJoin(new Join("FwReports", "FwReportsGroups", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
        selectQuery.addJoin(new Join("FwReportsGroups", "FwReportsCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReports", "PRIORITY"), true));
        return selectQuery;
    }

    @Override
    public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException {
        try {
            // Starts with category SOURCE matched to the CUSTOM value; an adapter may return
            // different criteria built from the search JSON and the requesting user's id.
            Criteria c = new Criteria(Column.getColumn("FwReportsCategories", "SOURCE"), ReportSourceTypes.CUSTOM.getValue(), 0);
            CustomReportsAdapter customReportsAdapter = ReportsFactory.getInstance().getCustomReportsAdapter();
            if(customReportsAdapter != null){
                String searchParams = tableRequestHandler.getOptString("SEARCH",null);
                // The adapter's query replaces the table query before the criteria are added, so
                // the criteria go onto the adapter's query.
                SelectQuery defaultSQ = customReportsAdapter.modifyManageCustomReportDefaultSQ(((ClientTableDBDataAdapter) tableDataAdapter).getSelectQuery(), searchParams);
                ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(defaultSQ);
                c = customReportsAdapter.modifyManageCustomReportsCriteria(c, searchParams, requestHandler.getUserID());
            }
            ((ClientTableDBDataAdapter) tableDataAdapter).addCriteria(c);
            super.addCriteriaForTable(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting table criteria for custom reports", e);
        }

    }

    /**
     * Reads every report matching criteria and returns those passing the name search, sorted by
     * shown name; loadResult uses the set's size as the total count and its order for paging.
     */
    private TreeSet<ReportsData> getSortedReportsData(BaseClientTableRequestHandler tableRequestHandler,
            SelectQuery defaultSQ, Criteria criteria) throws Exception{

        ADSResourceBundle i18n = I18N.getInstance().getBundle();
        // SORTTYPE "1" or absent means ascending; any other value reverses the comparator.
        boolean isAsc = tableRequestHandler.getOptString("SORTTYPE", "1").equals("1");

        // Orders by the translated display name, or the raw REPORT_NAME when there is no key, then
        // by report id; the id tie-break keeps TreeSet from dropping one of two reports with the
        // same shown name. This comparison is case-sensitive.
        Comparator<ReportsData> comparator = Comparator
                .comparing((ReportsData reportData) -> (reportData.getReportDisplayName() != null) ? 
                        i18n.getString(reportData.getReportDisplayName()) : reportData.getReportName()).thenComparing(ReportsData::getReportId);

        TreeSet<ReportsData> sortedReportsData = new TreeSet<>(isAsc ? comparator : comparator.reversed());

        // SEARCH is a JSON string whose SEARCH_DATA array holds ID and VALUE entries; only
        // REPORT_NAME and GROUP_NAME terms are used here, and an empty term means no filter.
        String searchParams = tableRequestHandler.getOptString("SEARCH", null);
        String searchedGroupName = "";
        String searchedReportName = "";
        if(searchParams != null) {
            JSONObject searchObj = new JSONObject(searchParams);
            if(searchObj.has("SEARCH_DATA")) {
                JSONArray searchData = searchObj.getJSONArray("SEARCH_DATA");
                for(int i = 0; i < searchData.length(); i++) {
                    JSONObject searchValues = searchData.getJSONObject(i);
                    String id = searchValues.getString("ID");
                    // _CREATED_BY terms and blank values are ignored by this filter.
                    if(!id.equalsIgnoreCase("_CREATED_BY") && searchValues.getString("VALUE").trim().length() > 0) {
                        // The ID is split at its first underscore and the rest is the column, so
                        // "FwReportsGroups_GROUP_NAME" gives "GROUP_NAME"; a later term for the
                        // same column overwrites an earlier one.
                        String[] parts = id.split("_", 2);
                        String columnName = parts[1];
                        if(columnName.equals("REPORT_NAME")) {
                            searchedReportName = searchValues.getString("VALUE").trim();
                        } else if(columnName.equals("GROUP_NAME")) {
                            searchedGroupName = searchValues.getString("VALUE").trim();
                        }
                    }  
                }   
            }
        }

        // The connection is closed by try-with-resources; the DataSet is closed only when
        // iteration ends without an exception.
        try(Connection con = RelationalAPI.getInstance().getConnection();){

            // The select columns are swapped on a clone rather than on defaultSQ, which loadResult
            // later hands to the base model; the five columns added must keep this order for the
            // positional getValue(1..5) reads.
            SelectQuery clonedSq = (SelectQuery) defaultSQ.clone();
            List<Column> selectColumns = clonedSq.getSelectColumns();
            for (Column column : selectColumns) {
                clonedSq.removeSelectColumn(column);
            }
            clonedSq.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
            clonedSq.addSelectColumn(Column.getColumn("FwReports", "REPORT_NAME"));
            clonedSq.addSelectColumn(Column.getColumn("FwReports", "DISPLAY_NAME"));
            clonedSq.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_NAME"));
            clonedSq.addSelectColumn(Column.getColumn("FwReportsGroups", "DISPLAY_NAME"));
            // Uses the criteria from before the page restriction, so every matching report is read
            // and counted, not only one page.
            clonedSq.setCriteria(criteria);
            DataSet dataSet = RelationalAPI.getInstance().executeQuery(clonedSq, con);

            while(dataSet.next()) {

                Long reportId = (Long) dataSet.getValue(1);
                String reportName = dataSet.getValue(2).toString();
                String reportDisplayName = (dataSet.getValue(3) == null) ? null : dataSet.getValue(3).toString();
                String groupName = dataSet.getValue(4).toString();
                String groupDisplayName = (dataSet.getValue(5) == null) ? null : dataSet.getValue(5).toString();
                // Matching is done on the lower-cased translated names, the same text the user
                // sees.
                String translatedGroupnName = (groupDisplayName != null ) ? i18n.getString(groupDisplayName).toLowerCase() : groupName.toLowerCase();
                String translatedReportName = (reportDisplayName != null) ? i18n.getString(reportDisplayName).toLowerCase() : reportName.toLowerCase();

                // A report is kept only if both terms match as case-insensitive substrings; e.g.
                // report term "user" keeps "Inactive Users", and an empty group term keeps every
                // group.
                if((searchedReportName.isEmpty() || translatedReportName.toLowerCase().contains(searchedReportName.toLowerCase()))
                        && ((searchedGroupName.isEmpty() || translatedGroupnName.toLowerCase().contains(searchedGroupName.toLowerCase())) )) {
                    sortedReportsData.add(new ReportsData(reportId, reportName, reportDisplayName, groupName, groupDisplayName)); 
                }
            }
            dataSet.close();
        }

        return sortedReportsData;

    }

    /**
     * Returns the ids at 1-based positions offset to offset+limit-1 of the sorted set; e.g. offset
     * 26 with limit 25 takes the 26th to 50th reports, and the loop stops once the page end is
     * passed. The HashSet keeps no order, so the fetched page is re-sorted later.
     */
    private HashSet<Long> getPaginatedReportIds(TreeSet<ReportsData> sortedReportsData, int offset, int limit){

        int index = 1;
        HashSet<Long> filteredReportIds = new HashSet<>();
        for(ReportsData reportData : sortedReportsData) {
            if(index >= offset && index < offset+limit) {
                filteredReportIds.add(reportData.getReportId());
            }
            index += 1;
            if(index >= offset +limit)
                break;
        }
        return filteredReportIds;
    }

    @Override
    public JSONArray loadResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
        JSONArray resultArray = null;
        // This query object is shared with the data adapter, so the page criteria set below stay
        // on it for the base model's load.
        SelectQuery defaultSQ = ((ClientTableDBDataAdapter) tableDataAdapter).getSelectQuery();
        Criteria criteria = defaultSQ.getCriteria();
        try {
            // Sorting and paging are done here over every matching report, since the sort key is
            // the translated name computed in Java.
            TreeSet<ReportsData> sortedReportsData = getSortedReportsData(tableRequestHandler, defaultSQ, criteria);
            HashSet<Long> filteredReportIds = getPaginatedReportIds(sortedReportsData, tableRequestHandler.getOffset(),tableRequestHandler.getLimit());  
                // With REPORT_ID restricted to the page's ids the base query returns only this
                // page, so the offset is reset to 0 to keep the base model from skipping rows a
                // second time.
                criteria = criteria.and(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), filteredReportIds.toArray(new Long[0]), 8));
                defaultSQ.setCriteria(criteria); 
                tableRequestHandler.setOffset(0); 
                
                resultArray =  super.loadResult(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);
                // The total is the number of reports that passed the search terms, before paging.
                responseBuilder.setTotalCount((long) sortedReportsData.size());
        } catch (Exception e) {
            // Failures are logged and the method returns null.
            LOGGER.log(Level.SEVERE, "Exception while getting reports data sorted by Report Name");
        }

        return resultArray;
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler , BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode{
        try {
            // Collects the page's ids to drive one bulk lookup instead of a query per row.
            HashSet<Long> reportIdSet = ReportsUtil.getReportsIdsFromTableResult(resultJsonArray);
            CustomReportsAdapter customReportsAdapter = ReportsFactory.getInstance().getCustomReportsAdapter();
            /*performing query*/
            DataObject reportsVsUserDO = getReportsVsUserDO(reportIdSet, customReportsAdapter);
            // processRows edits resultJsonArray in place, so rows may be partly enriched when an
            // exception is logged further on.
            processRows(resultJsonArray, reportsVsUserDO, requestHandler.getUserID(), customReportsAdapter);  
           
            if(customReportsAdapter != null) {
                // The adapter may return a different array; it receives the same DataObject used
                // for enrichment.
                resultJsonArray = customReportsAdapter.manageCustomReportsPostProcess(resultJsonArray, reportsVsUserDO);
            }
            // Re-sorting restores name order, since the page was fetched through an unordered id
            // set.
            resultJsonArray = sortListByReportName(tableRequestHandler, resultJsonArray);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting table data for custom reports", e);
        }

        return resultJsonArray;
    }
    
    /**
     * This method is used to get the result sorted by report name
     * @param tableRequestHandler
     * @param resultJsonArray
     * @return
     */
    private static JSONArray sortListByReportName(BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) {
        // Same SORTTYPE rule as getSortedReportsData, so the page follows the requested direction.
        boolean isAsc = tableRequestHandler.getOptString("SORTTYPE", "1").equals("1");
        List<JSONObject> resultList = new ArrayList<>();
        for (int i = 0; i < resultJsonArray.length(); i++) {
            resultList.add(resultJsonArray.getJSONObject(i));
        }
        // Compares the REPORT_NAME left by processRows, ignoring case; a row without it makes
        // getString throw, which customizeSearchResults logs. List.sort is stable, so equal names
        // keep their fetched order.
        resultList.sort((o1, o2) -> {
            String reportName1 = o1.getString("FwReports_REPORT_NAME");
            String reportName2 = o2.getString("FwReports_REPORT_NAME");
            if (isAsc) {
                return reportName1.compareToIgnoreCase(reportName2);
            } else {
                return reportName2.compareToIgnoreCase(reportName1);
            }
        });
        // A new JSONArray is returned, so callers must use the return value.
        resultJsonArray = new JSONArray(resultList);
        return resultJsonArray;
    }
}
