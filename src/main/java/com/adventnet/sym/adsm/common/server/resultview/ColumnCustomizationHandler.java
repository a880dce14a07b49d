/*
 * Keeps each login's chosen columns for result views (ADSMRVToViewColumns, keyed by filter) and
 * for reports (ADSMViewReports, keyed by report), and reads them back for display.
 * insertViewColumns builds a map from each filter to its object ids out of a view configuration,
 * looks up each filter's union flag, clears that login's saved rows for those filters, and then
 * writes the attribute list from RVColumnUtil with priorities. updateColumnList and
 * updateReportsColumnList replace one filter's or one report's columns by deleting and then
 * re-adding them. The read methods join ADSMAttributeDetails to the saved rows or to
 * CVCColumnCustomData, and getAvailableColumnList subtracts the visible list from the full one.
 * Each public method catches exceptions and prints them, so callers get an empty or null result
 * instead of an error.
 */
package com.adventnet.sym.adsm.common.server.resultview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.RVColumnUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColumnCustomizationHandler {

    private static Logger logger = Logger.getLogger(ColumnCustomizationHandler.class.getName());

    /**
     * Deletes every ADSMRVToViewColumns row of this login whose FILTER_ID is one of the table's
     * keys; the object id lists stored as values are ignored. A failure is logged at INFO and
     * swallowed, so insertViewColumns still goes on to insert.
     */
    private static void deleteRows(Hashtable filterIdVsObjectIdList, Long loginId) {
        try {
            Enumeration keys = filterIdVsObjectIdList.keys();
            ArrayList filterIdList =new ArrayList();
            while(keys.hasMoreElements()) {
                // The keys are the Integer FILTER_ID values put in by getFilterIdVsObjectIdList.
                filterIdList.add((Integer)keys.nextElement());
            }
            Criteria criteria = new Criteria(Column.getColumn("ADSMRVToViewColumns", "FILTER_ID"), filterIdList.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMRVToViewColumns", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            logger.log(Level.FINE, "Delete Criteria ::"+criteria);
            CommonUtil.getPersistence().delete(criteria);
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception Occurs while deleting the filterIdVsAttribId table in database for the : "+filterIdVsObjectIdList);
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the saved view columns for every filter found in rvcDataObject. It needs
     * cvcDataObject to hold a CVConfigurationData row, because getFirstRow is read from it, and it
     * needs rvcDataObject to already contain the configuration, sub-tab, summary filter and object
     * mapping tables.
     */
    public static void insertViewColumns(DataObject cvcDataObject, DataObject rvcDataObject, Long loginId, Long reportId,Boolean advancedScheduler,Boolean isRestApi) {
        DataObject dataObj = null;
        try {
            dataObj = CommonUtil.getPersistence().constructDataObject();
            Hashtable filterIdVsObjectIdList = getFilterIdVsObjectIdList(rvcDataObject);
            Hashtable filterIdVsQueryType = getFilterIdVsQueryType(filterIdVsObjectIdList);
            Row cvcDataRow = cvcDataObject.getFirstRow("CVConfigurationData");
            Long cvcDataId = (Long) cvcDataRow.get("CVC_DATA_ID");

            // The old rows of all these filters are removed before any new row is built, so each
            // filter ends up holding only the list computed below.
            deleteRows(filterIdVsObjectIdList, loginId);
            Hashtable attributeIdVsResId = new Hashtable();
            Enumeration keys = filterIdVsObjectIdList.keys();
            while(keys.hasMoreElements()) {
                Integer filterId = (Integer) keys.nextElement();
                ArrayList objectIdList = (ArrayList) filterIdVsObjectIdList.get(filterId);
                Boolean isUnionType = (Boolean) filterIdVsQueryType.get(filterId);
                // A filter with no ADSMRVToQueryMapping row is absent from the map and is treated
                // as non-union.
                if(isUnionType == null) {
                    isUnionType = false;
                }
                ArrayList attribList = RVColumnUtil.getAttributeListFromCVC(cvcDataObject, objectIdList, isUnionType, reportId.intValue(), loginId,advancedScheduler, isRestApi);
                logger.log(Level.FINE, "Going to insert the attributeList for the filterId "+filterId+ " is ::"+attribList);
                // The priority restarts for each filter and is raised before it is set, so it runs
                // 1..n in list order. For example, attributes [5, 9, 2] get priorities 1, 2 and 3.
                int priority = 0;
                for(int innerIndex = 0; innerIndex < attribList.size(); innerIndex++) {
                    Row row = new Row("ADSMRVToViewColumns");
                    row.set("FILTER_ID", filterId);
                    row.set("ATTRIB_ID", (Integer)attribList.get(innerIndex));
                    row.set("LOGIN_ID", loginId);
                    priority++;
                    row.set("PRIORITY", priority);
                    dataObj.addRow(row);
                }
            }
            // Rows for all filters are written in this one add. An exception earlier in the try
            // leaves the delete done with no new rows.
            CommonUtil.getPersistence().add(dataObj);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the ATTRIB_ID values saved for this report and login, sorted by ascending
     * PRIORITY_ID. Only ids inside the object class's inclusive start–end range are kept, so a
     * range of 1000–2000 keeps 1034 and drops 3021. The list is empty when nothing is saved or on
     * error.
     */
    public static ArrayList getReportColumnList(Integer reportId, Integer objectId, Long loginId) {
        ArrayList attribIdList = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMViewReports"));
            ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
            Criteria criteria = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMViewReports", "ATTRIB_ID"), new Integer[]{objClass.getStartRange(), objClass.getEndRange()}, QueryConstants.BETWEEN));
            selectQuery.setCriteria(criteria);
            // A null table with "*" selects all columns; only ATTRIB_ID is read below.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), true));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator iter = dataObject.getRows("ADSMViewReports");
            while(iter.hasNext()) {
                Row row = (Row)iter.next();
                attribIdList.add((Integer)row.get("ATTRIB_ID"));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return attribIdList;
    }

    /**
     * Walks rvcDataObject in memory, not the database: ADSMRVConfiguration rows, then sub-tabs by
     * RV_ID, then summary filters by RV_TAB_ID, then object mappings by FILTER_ID. The result maps
     * each FILTER_ID to its distinct OBJECT_IDs in mapping order. A filter reached twice is
     * overwritten with a list built the same way. An exception returns the map as filled so far.
     */
    private static Hashtable getFilterIdVsObjectIdList(DataObject rvcDataObject) {
        Hashtable filterIdVsObjectIdList = null;
        try {
            filterIdVsObjectIdList = new Hashtable();
            Iterator itr = rvcDataObject.getRows("ADSMRVConfiguration");
            while(itr.hasNext()) {
                Row row = (Row) itr.next();
                Integer rvId = (Integer) row.get("RV_ID");
                Iterator itr1 = rvcDataObject.getRows("ADSMRVSubTabConfiguration",new Criteria(Column.getColumn("ADSMRVSubTabConfiguration", "RV_ID"), rvId, QueryConstants.EQUAL));
                ArrayList objectIdList = new ArrayList();
                while(itr1.hasNext()) {
                    Row subTabrow = (Row) itr1.next();
                    Integer tabId = (Integer)subTabrow.get("RV_TAB_ID");
                    Iterator innerItr = rvcDataObject.getRows("ADSMSummaryFilter",new Criteria(Column.getColumn("ADSMSummaryFilter", "RV_TAB_ID"), tabId, QueryConstants.EQUAL));
                    while(innerItr.hasNext()) {
                        Row filtersRow = (Row) innerItr.next();
                        Integer filterId = (Integer) filtersRow.get("FILTER_ID");

                        Iterator innerItr2 = rvcDataObject.getRows("ADSMRVToObjectTypeMapping",new Criteria(Column.getColumn("ADSMRVToObjectTypeMapping", "FILTER_ID"), filterId, QueryConstants.EQUAL));
                        // A fresh list for each filter keeps one filter's object ids out of the
                        // next filter's list.
                        objectIdList = new ArrayList();
                        while(innerItr2.hasNext()) {
                            Row objectIdMappingRow = (Row) innerItr2.next();
                            Integer objectId = (Integer) objectIdMappingRow.get("OBJECT_ID");
                            // Duplicate mappings are collapsed, so object ids 2, 2, 5 give [2, 5].
                            if(!objectIdList.contains(objectId)) {
                                objectIdList.add(objectId);
                            }
                        }
                        filterIdVsObjectIdList.put(filterId, objectIdList);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return filterIdVsObjectIdList;
    }

    /**
     * Reads IS_UNION for all filter ids with one IN query. Filters without a mapping row are left
     * out of the map. If a filter has several rows, the last one read wins. The map is created
     * only after the query succeeds, so a failed query returns null.
     */
    private static Hashtable getFilterIdVsQueryType(Hashtable filterIdVsObjectIdList) {
        ArrayList filterIdList = new ArrayList();
        Hashtable filterIdVsQueryType = null;
        Enumeration keys = filterIdVsObjectIdList.keys();
        while(keys.hasMoreElements()) {
            Integer filterId = (Integer)keys.nextElement();
            filterIdList.add(filterId);
        }

        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMRVToQueryMapping", "FILTER_ID"), filterIdList.toArray(), QueryConstants.IN);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMRVToQueryMapping", criteria);
            Iterator it = dataObject.getRows("ADSMRVToQueryMapping");
            filterIdVsQueryType = new Hashtable();
            while(it.hasNext()){
                Row row = (Row) it.next();
                filterIdVsQueryType.put((Integer)row.get("FILTER_ID"), (Boolean)row.get("IS_UNION"));
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return filterIdVsQueryType;
    }

    /**
     * Replaces the saved report columns of this login with visibleColumns, giving PRIORITY_ID 1..n
     * in array order; for example, [7, 3] stores 7 with priority 1 and 3 with priority 2. Reports
     * without the O365_ACCOUNT_SEL_COMPONENT component delete only ids inside the object class's
     * range, so columns saved for other object types on the same report survive. Reports that have
     * it delete all rows of this report and login. The ids being inserted are not checked against
     * the range.
     */
    public static void updateReportsColumnList(Integer visibleColumns[], Integer reportId, Long loginId, Integer objectId) {
        try {
            ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
            Criteria criteria = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"),reportId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            if(!CVCUtil.isComponentAvailable(reportId,"O365_ACCOUNT_SEL_COMPONENT")){
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMViewReports","ATTRIB_ID"),new Integer[]{objClass.getStartRange(),objClass.getEndRange()},QueryConstants.BETWEEN));
            }
            logger.log(Level.FINE, "Going to update reportColumnList to ADSMViewReports, Delete Criteria ::"+criteria);
            CommonUtil.getPersistence().delete(criteria);

            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            int priority = 0;
            for(int index = 0; index < visibleColumns.length; index++) {
                Row row = new Row("ADSMViewReports");
                row.set("REPORT_ID",reportId);
                row.set("ATTRIB_ID", visibleColumns[index]);
                row.set("LOGIN_ID", loginId);
                priority++;
                row.set("PRIORITY_ID", priority);
                dataObject.addRow(row);
            }
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces all saved columns of one filter for this login. Priorities follow array order
     * starting at 1, and an empty array leaves the filter with no saved columns.
     */
    public static void updateColumnList(Integer visibleColumns[], Integer filterId, Long loginId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMRVToViewColumns", "FILTER_ID"),filterId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMRVToViewColumns", "LOGIN_ID"), loginId,QueryConstants.EQUAL));
            logger.log(Level.FINE, "UpdateColumnList Delete Criteria ::"+criteria);
            CommonUtil.getPersistence().delete(criteria);

            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            int priority = 0;
            for(int index = 0; index < visibleColumns.length; index++) {
                Row row = new Row("ADSMRVToViewColumns");
                row.set("FILTER_ID",filterId);
                row.set("ATTRIB_ID", visibleColumns[index]);
                row.set("LOGIN_ID", loginId);
                priority++;
                row.set("PRIORITY", priority);
                dataObject.addRow(row);
            }
            CommonUtil.getPersistence().add(dataObject);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the saved columns of a filter for this login as maps holding ATTRIB_DISP_NAME and
     * ATTRIB_ID, ordered by PRIORITY. The inner join drops saved ids that have no
     * ADSMAttributeDetails row. The result is null, not empty, when nothing is saved or on error.
     */
    public static ArrayList<HashMap> getVisibleColumnList(Integer filterId, Long loginId) {
        ArrayList<HashMap> attributeList = null;
        try {
            Table baseTable = Table.getTable("ADSMAttributeDetails");
            Table joinTable = Table.getTable("ADSMRVToViewColumns");
            SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);
            selectQuery.addJoin(new Join(baseTable, joinTable, new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ADSMRVToViewColumns", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMRVToViewColumns", "FILTER_ID"), filterId, QueryConstants.EQUAL));
            String columnNames[] = {"ATTRIB_DISP_NAME", "ATTRIB_ID"};
            for(int i=0;i<columnNames.length;i++) {
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails",columnNames[i]));
            }
            selectQuery.setCriteria(criteria);
            SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMRVToViewColumns", "PRIORITY"), true);
            selectQuery.addSortColumn(sortcolumn);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if(!dataObject.isEmpty()) {
                attributeList= CommonUtil.getListOfHash(dataObject,columnNames,"ADSMAttributeDetails");
            } else {
                logger.log(Level.INFO, "Getting attributelist for without union query dataObject was empty!!!");
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return attributeList;
    }

    /**
     * Lists the columns a union view can offer. The query starts from ADSMSubTabAttributeMapping
     * and left joins the custom data on ATTRIB_ID and the attribute details on UNIQUE_ATTRIB_ID.
     * Because the criteria test CVCColumnCustomData columns, rows without custom data for this
     * cvcDataId and its object ids are dropped. Results are sorted by display name, and the list
     * is empty, not null, when no rows match.
     */
    public static ArrayList<HashMap> getTotalAttributeListForUnionTypeView(Long cvcDataId) {
        ArrayList<HashMap> attribIdList = null;
        try {
            attribIdList = new ArrayList<HashMap>();
            ArrayList objectIdList = CVCUtil.getObjectIdList(cvcDataId);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMSubTabAttributeMapping"));
            Join join1 = new Join("ADSMSubTabAttributeMapping", "CVCColumnCustomData", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.LEFT_JOIN);
            Join join2  = new Join("ADSMSubTabAttributeMapping","ADSMAttributeDetails",new String[]{"UNIQUE_ATTRIB_ID"},new String[]{"ATTRIB_ID"},Join.LEFT_JOIN);
            Criteria baseCriteria = new Criteria(Column.getColumn("CVCColumnCustomData", "OBJECT_ID"), objectIdList.toArray(), QueryConstants.IN);
            baseCriteria = baseCriteria.and(new Criteria(Column.getColumn("CVCColumnCustomData", "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL));
            sq.setCriteria(baseCriteria);
            sq.addJoin(join1);
            sq.addJoin(join2);
            String columnNames[] = {"ATTRIB_DISP_NAME", "ATTRIB_ID"};
            for(int i=0;i<columnNames.length;i++) {
                sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails",columnNames[i]));
            }
            SortColumn sortColumn = new SortColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"), true);
            sq.addSortColumn(sortColumn);
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            if(!dataObject.isEmpty()) {
                attribIdList = CommonUtil.getListOfHash(dataObject,columnNames,"ADSMAttributeDetails");
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return attribIdList;
    }

    /**
     * Returns the columns for the given filterId and cvcDataId that are not in the visible column list.
     */
    public static ArrayList getAvailableColumnList(Integer filterId, Long cvcDataId, ArrayList<HashMap> visibleColumnList, boolean isUnion) {
        ArrayList nonVisibleList = new ArrayList();
        try {
            ArrayList<HashMap> attributeList = null;
            if(isUnion) {
                // Union views take their columns from the sub-tab mapping of the whole
                // configuration; other views take them from the filter's own object ids.
                attributeList = getTotalAttributeListForUnionTypeView(cvcDataId);
            } else {
                attributeList = getTotalColumnList(filterId, cvcDataId);
            }
            for(int i = 0; i < attributeList.size(); i++) {
                HashMap prop =attributeList.get(i);
                // HashMap equality compares every entry, so an attribute counts as visible only
                // when both its display name and its id match a visible entry. A null total list
                // makes size() throw, and the catch then returns the empty list.
                if (!visibleColumnList.contains(prop)){
                    nonVisibleList.add(prop);
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return nonVisibleList;
    }

    /**
     * Returns every column configured under cvcDataId for the object ids that RVUtil gives for
     * this filter, as display-name and id maps sorted by display name. The result is null when no
     * rows match or on error.
     */
    public static ArrayList getTotalColumnList(Integer filterId, Long cvcDataId) {
        ArrayList<HashMap> attributeList = null;
        try {
            ArrayList objectIdList = RVUtil.getObjectIdsList(filterId);
            Table baseTable = Table.getTable("ADSMAttributeDetails");
            Table joinTable = Table.getTable("CVCColumnCustomData");
            SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);
            selectQuery.addJoin(new Join(baseTable, joinTable,new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN));
            Criteria criteria  = new Criteria(Column.getColumn("CVCColumnCustomData", "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("CVCColumnCustomData", "OBJECT_ID"), objectIdList.toArray(), QueryConstants.IN));
            String columnNames[] = {"ATTRIB_DISP_NAME", "ATTRIB_ID"};
            for(int i=0;i<columnNames.length;i++) {
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails",columnNames[i]));
            }
            selectQuery.setCriteria(criteria);
            SortColumn sortColumn = new SortColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_DISP_NAME"),true);
            selectQuery.addSortColumn(sortColumn);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if(!dataObject.isEmpty()) {
                attributeList= CommonUtil.getListOfHash(dataObject,columnNames,"ADSMAttributeDetails");
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return attributeList;
    }

    /**
     * Returns the saved columns of a filter for this login as full JSON descriptions, ordered by
     * PRIORITY, with display names translated through rb. The result is an empty array, not null,
     * when nothing is saved or on error.
     */
    public static JSONArray getViewColumnList(Integer filterId, Long loginId,AdventNetResourceBundle rb) {
        JSONArray attributeList = new JSONArray();
        try {
            Table baseTable = Table.getTable("ADSMAttributeDetails");
            Table joinTable = Table.getTable("ADSMRVToViewColumns");
            SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);
            selectQuery.addJoin(new Join(baseTable, joinTable,new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN));
            Criteria criteria  = new Criteria(Column.getColumn("ADSMRVToViewColumns", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMRVToViewColumns", "FILTER_ID"), filterId, QueryConstants.EQUAL));
            String columnNames[] = {"ATTRIB_DISP_NAME", "ATTRIB_ID"};
            for(int i=0;i<columnNames.length;i++) {
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","*"));
            }
            selectQuery.setCriteria(criteria);
            SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMRVToViewColumns", "PRIORITY"), true);
            selectQuery.addSortColumn(sortcolumn);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if(!dataObject.isEmpty()){
                Iterator it = dataObject.getRows("ADSMAttributeDetails");
                while(it.hasNext()){
                    JSONObject columnProp = new JSONObject();
                    Row r = (Row) it.next();
                    Integer attribId = ((Integer)r.get("ATTRIB_ID"));
                    columnProp.put("ATTRIB_ID",(Integer)r.get("ATTRIB_ID"));
                    columnProp.put("ATTRIB_COLUMN_NAME",(String)r.get("ATTRIB_COLUMN_NAME"));
                    columnProp.put("ATTRIB_LDAP_NAME",(String)r.get("ATTRIB_LDAP_NAME"));
                    // ATTRIB_DISP_NAME holds a resource key, which is replaced here by its
                    // localized text.
                    columnProp.put("ATTRIB_DISP_NAME",rb.getString((String)r.get("ATTRIB_DISP_NAME")));
                    columnProp.put("TABLE_NAME",(String) r.get("TABLE_NAME"));
                    columnProp.put("RELATIONAL_TYPE",(Integer)r.get("RELATIONAL_TYPE"));
                    columnProp.put("DATA_HANDLER_TYPE",(Long)r.get("DATA_HANDLER_TYPE"));
                    columnProp.put("IS_SORT",(Boolean)r.get("IS_SORT"));
                    columnProp.put("SHOW_SEARCH",(String)r.get("SHOW_SEARCH"));
                    columnProp.put("TRANSFORMER_CLASS",(String)r.get("TRANSFORMER_CLASS"));
                    columnProp.put("TRIM_SIZE",(Integer)r.get("TRIM_SIZE"));
                    // A missing help text is written as an empty string, so HELP_TEXT is always
                    // present.
                    columnProp.put("HELP_TEXT",r.get("HELP_TEXT") != null ? (String)r.get("HELP_TEXT") :"");

                    // Only attribute ids 1034 and 3021 get SEARCH_VALUES. It holds three options:
                    // a select prompt with an empty value, then Enabled and Disabled, whose values
                    // are the resource keys and whose labels are the localized text.
                    if(attribId.equals(1034) || attribId.equals(3021)){
                        JSONArray searchValues =  new JSONArray();
                        JSONObject opt =  new JSONObject();
                        opt.put("label",rb.getString("admp.common.text.select_option"));
                        opt.put("value","");
                        searchValues.put(opt);
                        JSONObject opt1 =  new JSONObject();
                        opt1.put("label",rb.getString("admp.reports.user.customized_column_values.Enabled"));
                        opt1.put("value","admp.reports.user.customized_column_values.Enabled");
                        searchValues.put(opt1);
                        JSONObject opt2 =  new JSONObject();
                        opt2.put("label",rb.getString("admp.reports.user.customized_column_values.Disabled"));
                        opt2.put("value","admp.reports.user.customized_column_values.Disabled");
                        searchValues.put(opt2);
                        columnProp.put("SEARCH_VALUES",searchValues);
                    }
                    attributeList.put(columnProp);
                }
            }
            else {
                logger.log(Level.INFO, "Getting attributelist for without union query dataObject was empty!!!");
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return attributeList;
    }
}
