/*
 * Reads and writes per-user favourite and default report rows in FwUserFavouriteReports and
 * FwUserDefaultReports, each row keyed by a user id and the REPORT_ID taken from the request JSON.
 * The read methods put their results into the given ResponseBuilder, and the write methods go
 * straight to persistence through DBHandler. Each method returns an int status that is 0 on
 * success, while addFavorite returns 9000 when the user already has 20 favourites. The methods
 * share no state, so they can be called in any order.
 */
package com.calvodex.ads.fw.common.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavReportsHandler {

    /**
     * Reports whether the (userId, REPORT_ID) pair exists in the favourites table and in the
     * defaults table, as two booleans passed to setStatus. A missing REPORT_ID key makes getLong
     * throw JSONException before any query runs.
     */
    public static int getFavDefStatus(long userId, JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws JSONException, DataAccessException {
        JSONObject result = new JSONObject();
        long reportId = reqJSONObject.getLong("REPORT_ID");
        Criteria crit = new Criteria(Column.getColumn("FwUserFavouriteReports", "USER_ID"), userId, QueryConstants.EQUAL);
        DataObject dobj = DBHandler.getPersistenceObject().get("FwUserFavouriteReports", crit.and(new Criteria(Column.getColumn("FwUserFavouriteReports", "REPORT_ID"), reportId, QueryConstants.EQUAL)));
        // An empty DataObject means the pair is not stored, so the flag is false; this method only
        // reads and creates or removes nothing.
        result.put("IS_FAVOURITE", !dobj.isEmpty());

        crit = new Criteria(Column.getColumn("FwUserDefaultReports", "USER_ID"), userId, QueryConstants.EQUAL);
        dobj = DBHandler.getPersistenceObject().get("FwUserDefaultReports", crit.and(new Criteria(Column.getColumn("FwUserDefaultReports", "REPORT_ID"), reportId, QueryConstants.EQUAL)));
        result.put("IS_DEFAULT", !dobj.isEmpty());
        responseBuilder.setStatus(result);

        return 0;
    }

    /**
     * Builds one entry per favourite report holding ID, NAME and the ICON of the report's
     * category, by joining favourites, reports, groups and categories in one query and then
     * looking up the related rows in the fetched DataObject.
     */
    public static int getFavorites(long userId, ResponseBuilder responseBuilder) throws JSONException, DataAccessException{
        JSONObject result = new JSONObject();
        JSONArray data = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwUserFavouriteReports"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        String[] reportIdCol = {"REPORT_ID"};
        String[] groupIdCol = {"GROUP_ID"};
        String[] categoryIdCol = {"CATEGORY_ID"};
        // These are inner joins, so a favourite whose report, group or category row is missing
        // drops out of the result.
        query.addJoin(new Join("FwUserFavouriteReports", "FwReports", reportIdCol, reportIdCol, Join.INNER_JOIN));
        query.addJoin(new Join("FwReports", "FwReportsGroups", groupIdCol, groupIdCol, Join.INNER_JOIN));
        query.addJoin(new Join("FwReportsGroups", "FwReportsCategories", categoryIdCol, categoryIdCol, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("FwUserFavouriteReports", "USER_ID"), userId, QueryConstants.EQUAL));

        DataObject dobj = DBHandler.getPersistenceObject().get(query);
        // With no favourites, the response still carries DATA as an empty array.
        if(!dobj.isEmpty())
        {
            // Entries come from the FwReports rows of the joined result, one entry per row.
            Iterator<?> it = dobj.getRows("FwReports");
            while(it.hasNext())
            {
                JSONObject favReport = new JSONObject();
                Row row = (Row) it.next();
                long reportId = (Long) row.get("REPORT_ID");
                favReport.put("ID",reportId);
                favReport.put("NAME",row.get("REPORT_NAME"));
                // The variable row is reused. First the report's group row is found by GROUP_ID,
                // then that group's category row by CATEGORY_ID, and ICON is read from the
                // category row.
                row = dobj.getRow("FwReportsGroups", new Criteria(Column.getColumn("FwReportsGroups", "GROUP_ID"), row.get("GROUP_ID"), QueryConstants.EQUAL));
                row = dobj.getRow("FwReportsCategories", new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), row.get("CATEGORY_ID"), QueryConstants.EQUAL));
                favReport.put("ICON", row.get("ICON"));
                data.put(favReport);
            }
        }
        result.put("DATA",data);
        responseBuilder.setResponse(result);
        
        return 0;
    }

    /**
     * Counts the user's stored favourites first. The check is 20 <= count, so with 19 stored the
     * insert goes ahead and makes 20, while with 20 stored it returns 9000 without writing.
     */
    public static int addFavorite(long userId, JSONObject reqJSONObject) throws Exception{
        long reportId = reqJSONObject.getLong("REPORT_ID");
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwUserFavouriteReports"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("FwUserFavouriteReports", "USER_ID"), userId, QueryConstants.EQUAL));
        // a user may have at most 20 favourite reports
        if( 20L <= DBUtilHandler.getTotalCount(query) )
        {
            return  9000;
        }
        
        // No lookup of this REPORT_ID is made before the insert; the new row is written by calling
        // update on a fresh WritableDataObject.
        DataObject dobj = new WritableDataObject();
        Row row = new Row("FwUserFavouriteReports");
        row.set("USER_ID", userId);
        row.set("REPORT_ID", reportId);
        dobj.addRow(row);
        DBHandler.getPersistenceObject().update(dobj);

        return 0;
    }

    /**
     * Deletes the favourite row that matches both the user and REPORT_ID, and returns 0 whenever
     * delete does not throw.
     */
    public static int removeFavorite(long userId, JSONObject reqJSONObject) throws Exception{
        long reportId = reqJSONObject.getLong("REPORT_ID");
        Criteria cri = new Criteria(Column.getColumn("FwUserFavouriteReports", "USER_ID"), userId, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("FwUserFavouriteReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        DBHandler.getPersistenceObject().delete(cri);

        return 0;
    }

    /**
     * Inserts a default-report row for the pair; unlike addFavorite, no count limit is applied
     * first.
     */
    public static int setDefault(long userId, JSONObject reqJSONObject) throws JSONException, DataAccessException{
        long reportId = reqJSONObject.getLong("REPORT_ID");
        DataObject dobj = new WritableDataObject();
        Row row = new Row("FwUserDefaultReports");
        row.set("USER_ID", userId);
        row.set("REPORT_ID", reportId);
        dobj.addRow(row);
        DBHandler.getPersistenceObject().update(dobj);

        return 0;
    }

    /**
     * Works like removeFavorite, but matches against FwUserDefaultReports columns, so only the
     * default-report row is deleted.
     */
    public static int removeDefault(long userId, JSONObject reqJSONObject) throws JSONException, DataAccessException{
        long reportId = reqJSONObject.getLong("REPORT_ID");
        Criteria cri = new Criteria(Column.getColumn("FwUserDefaultReports", "USER_ID"), userId, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("FwUserDefaultReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        DBHandler.getPersistenceObject().delete(cri);

        return 0;
    }

}
