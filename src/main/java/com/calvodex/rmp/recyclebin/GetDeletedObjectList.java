/*
 * Serves recycle-bin data as JSON, either per-type counts of deleted objects for the tile view or
 * a paged list of deleted objects with their backup times. processRequest URL-decodes the req
 * parameter into JSON and branches on the request URI. For the list, the filter becomes a
 * SearchFilter, getQuery builds the paged query, and each row is matched against the domain's
 * backup operations in RMPOperationInfo. getCount supplies the total when the filter asks for it.
 * Object data lives in a per-domain table named RMPObjCurrentInfo_ followed by the domain id, so
 * every query builds that name from the same domain value.
 */
package com.calvodex.rmp.recyclebin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.recovery.SearchFilter;
import com.calvodex.rmp.util.LdapUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDeletedObjectList extends HttpServlet {

    /**
     * Any exception outside the inner list loop is only logged, and the response body is then left
     * empty.
     */
    public void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject reqParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

            if (request.getRequestURI().equals("/recyclebin/getRecycleTileData")) {
                JSONObject tileData = new JSONObject();
                long domainId = reqParams.getLong("domainId");
                // totalObjectsCount uses the combined mask 1023L, while each other tile passes a
                // single ObjectType mask; every count is its own query and falls back to 0 on
                // error.
                tileData.put("totalObjectsCount", getDeletedObjectCount(domainId, 1023L));
                tileData.put("User", getDeletedObjectCount(domainId, ObjectType.User.maskValue.longValue()));
                tileData.put("Group", getDeletedObjectCount(domainId, ObjectType.Group.maskValue.longValue()));
                tileData.put("GroupPolicy", getDeletedObjectCount(domainId, ObjectType.GroupPolicy.maskValue.longValue()));

                response.setContentType("application/json;charset=utf-8");
                response.getWriter().println(tileData);
            } else {

                JSONObject filter = reqParams.getJSONObject("filter");

                SearchFilter searchFilter = SearchFilter.parseRestoreFilter(filter);

                // getQuery cuts the result to one page, so the total for the pager has to come
                // from getCount further down.
                SelectQuery query = getQuery(searchFilter, true);
                RelationalAPI.getInstance().getSelectSQL(query);
                DataObject obj = CommonUtil.getPersistence().get(query);
                // Rows are read back under the per-domain table name, which must match the table
                // getQuery selected from.
                Iterator rows1 = obj.getRows("RMPObjCurrentInfo_" + searchFilter.domain);

                // All backup operations of the domain are loaded once, so each deleted row can
                // find its backup in memory instead of with a query per row.
                SelectQuery operationsQuery = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));

                Criteria operationsDomainID = (new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), searchFilter.domain, 0));

                Criteria OperationTypeCrit = (new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), OperationType.Backup.ordinal(), 0));

                operationsQuery.setCriteria(operationsDomainID.and(OperationTypeCrit));
                operationsQuery.addSelectColumn(Column.getColumn(null, "*"));

                DataObject operationsInfo = CommonUtil.getPersistence().get(operationsQuery);

                JSONArray deletedObjectsList = new JSONArray();

                JSONObject deletedObjectsData = new JSONObject();

                // Used only when a row's BACKUP_ID matches no loaded backup operation.
                long initbackupId = BackupUtil.getInitBackupId(searchFilter.domain);

                try {
                    while (rows1.hasNext()) {
                        Row row1 = (Row) rows1.next();
                        Long objTyp = (Long) row1.get("OBJECT_TYPE");
                        // Rows whose OBJECT_TYPE is 0 are left out of the list.
                        if (objTyp != 0) {

                            // Each entry is a positional array of name, canonical location, object
                            // type, CURRENTINFO_ID and backup start time, so clients read it by
                            // index and the order of the put calls matters.
                            JSONArray jsonObj = new JSONArray();

                            String objDn = row1.get("OBJECT_DN").toString();
                            String objName = row1.get("OBJECT_NAME").toString();
                            String objLocation = LdapUtil.getCanonicalName(objDn, true);

                            jsonObj.put(objName);
                            jsonObj.put(objLocation);
                            jsonObj.put(row1.get("OBJECT_TYPE"));
                            jsonObj.put(row1.get("CURRENTINFO_ID"));

                            // Matches the row's BACKUP_ID against OPERATION_ID among the preloaded
                            // backup operations of this domain.
                            Row operationInfo = operationsInfo.getRow("RMPOperationInfo", new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), row1.get("BACKUP_ID"), 0));

                            // Fall back to the initial backup when the object's backup is not found
                            if (operationInfo == null) {
                                operationInfo = operationsInfo.getRow("RMPOperationInfo", new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), initbackupId, 0));
                            }

                            // If neither the object's backup nor the initial backup is found,
                            // the backup time is written as null.
                            jsonObj.put(operationInfo != null ? DateUtil.getUtcDate((Timestamp) operationInfo.get("START_TIME")) : JSONObject.NULL);

                            deletedObjectsList.put(jsonObj);

                        }
                    }

                    // If the loop throws, this put is skipped and the inner catch only logs, so
                    // the client receives an empty JSON object.
                    deletedObjectsData.put("data", deletedObjectsList);

                    // Without isCountNeeded the response carries only the current page.
                    if (searchFilter.isCountNeeded) {
                        deletedObjectsData.put("count", getCount(searchFilter, true));
                    }
                } catch (Exception e) {
                    Logger.getLogger(GetDeletedObjectList.class.getName()).log(Level.SEVERE, null, e);
                }

                response.getWriter().print(deletedObjectsData);
            }

        } catch (Exception ex) {
            Logger.getLogger(GetDeletedObjectList.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
        }
    }

    /**
     * Keeps rows whose SYNC_STATUS masked with the IsDeleted flag, and whose OBJECT_TYPE masked
     * with the filter's objectMask, each pass the comparison against 0. These rows are then
     * narrowed by the two SearchFilter steps, sorted by OBJECT_NAME ascending and cut to one page.
     */
    public static SelectQuery getQuery(SearchFilter searchFilter, Boolean isDeletedSearch) {
        
        String current = "RMPObjCurrentInfo_" + searchFilter.domain;

        Column isDeleted = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn(current, "SYNC_STATUS"), RMPCommonFlags.IsDeleted.maskValue});
        isDeleted.setType(4);
        Criteria criteria = new Criteria(isDeleted, 0, 5);

        Column objType = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn(current, "OBJECT_TYPE"), searchFilter.objectMask});
        objType.setType(-5);
        criteria = criteria.and(new Criteria(objType, 0, 5));

        // The current-state filter is applied first; isDeletedSearch reaches only the
        // search-filter step.
        criteria = SearchFilter.getCurrentRestoreFilterQuery(searchFilter, criteria);
        criteria = SearchFilter.getRestoreSearchFilterQuery(searchFilter, criteria, isDeletedSearch);

        SelectQuery objIdQuery = new SelectQueryImpl(Table.getTable(current));
        // Paging is done in the query from startingRowNumber for pageSize rows, which is why the
        // full total needs a separate count.
        Range range = new Range(searchFilter.startingRowNumber, searchFilter.pageSize);
        objIdQuery.setRange(range);
        objIdQuery.addSortColumn(new SortColumn(Column.getColumn(current, "OBJECT_NAME"), true));
        objIdQuery.setCriteria(criteria);
        objIdQuery.addSelectColumn(Column.getColumn(current, "*"));

        return objIdQuery;
    }

    /**
     * Returns the OBJECT_DN of the row whose CURRENTINFO_ID equals objGuid in the domain's table,
     * or null when no row matches or the lookup throws.
     */
    public static String getObjectLocation(int objGuid, Long domainId) {
        String objectLocation = null;
        try {

            String current = "RMPObjCurrentInfo_" + domainId;
            SelectQuery query = new SelectQueryImpl(Table.getTable(current));
            Criteria criteria = new Criteria(Column.getColumn(current, "CURRENTINFO_ID"), objGuid, 0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(current, "*"));
            DataObject dataObject = DataAccess.get(query);

            if (dataObject.isEmpty()) {
                return null;
            }

            Row objLocation = dataObject.getFirstRow(current);
            objectLocation = (String) objLocation.get("OBJECT_DN");
            return objectLocation;
        } catch (Exception e) {
            LogWriter.gpo.severe(String.format("GpoUtil.getGpoDetails() Ex: %s", e + LogWriter.getStackTrace(e)));
        }
        return null;
    }

    /**
     * Counts distinct OBJECT_GUID values under the same deleted and type mask tests as getQuery.
     * It uses applyAttributeFilter in place of the current-restore filter and has no range, so the
     * total spans all pages. It returns 0 when the query fails.
     */
    private Long getCount(SearchFilter searchFilter, Boolean isDeletedSearch) {
        Long count = 0L;

        DataSet dataSet = null;
        Connection connection = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();

            String current = "RMPObjCurrentInfo_" + searchFilter.domain;
            Column isDeleted = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn(current, "SYNC_STATUS"), RMPCommonFlags.IsDeleted.maskValue});
            isDeleted.setType(4);
            Criteria criteria = new Criteria(isDeleted, 0, 5);

            Column objType = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn(current, "OBJECT_TYPE"), searchFilter.objectMask});
            objType.setType(-5);
            criteria = criteria.and(new Criteria(objType, 0, 5));

            criteria = SearchFilter.applyAttributeFilter(searchFilter, criteria);
            criteria = SearchFilter.getRestoreSearchFilterQuery(searchFilter, criteria, true);

            SelectQuery objIdQuery = new SelectQueryImpl(Table.getTable(current));
            objIdQuery.setCriteria(criteria);
            objIdQuery.addSelectColumn(Column.getColumn(current, "OBJECT_GUID").distinct().count());

            dataSet = RelationalAPI.getInstance().executeQuery(objIdQuery, connection);
            RelationalAPI.getInstance().getSelectSQL(objIdQuery).toString();

            // The aggregate gives a single row; the loop keeps the last value read.
            while (dataSet.next()) {
                count = dataSet.getAsLong(1);
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe("RecycleBin.Search.doSearch " + e);
        } finally {
            // Runs after both success and failure, so the data set and connection taken above are
            // handed to the closing helper on every path.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return count;
    }

    /**
     * Counts distinct OBJECT_GUID values of deleted objects in one domain whose type passes the
     * objectMask test, with no search filter applied. It returns 0 when no row comes back or the
     * query fails.
     */
    public Long getDeletedObjectCount(long domainId, long objectMask) {
        DataSet dataSet = null;
        Connection connection = null;
        try {
            String currInfoTable = "RMPObjCurrentInfo_" + domainId;
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable(currInfoTable));
            sQuery.addSelectColumn(Column.getColumn(currInfoTable, "OBJECT_GUID").distinct().count());
            Column isDeleted = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn(currInfoTable, "SYNC_STATUS"), RMPCommonFlags.IsDeleted.maskValue});
            isDeleted.setType(4);
            Criteria criteria = new Criteria(isDeleted, 0, 5);
            Column objType = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn(currInfoTable, "OBJECT_TYPE"), objectMask});
            objType.setType(-5);
            criteria = criteria.and(new Criteria(objType, 0, 5));

            sQuery.setCriteria(criteria);

            connection = RelationalAPI.getInstance().getConnection();

            dataSet = RelationalAPI.getInstance().executeQuery(sQuery, connection);
            // Returning here still runs the finally block, so the closing helper is called before
            // the count reaches the caller.
            if (dataSet.next()) {
                return dataSet.getAsLong(1);
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe("GetDeletedObjectList.getDeletedObjectCount() " + e);
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return 0L;
    }

    /**
     * GET and POST are handled identically.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

}
