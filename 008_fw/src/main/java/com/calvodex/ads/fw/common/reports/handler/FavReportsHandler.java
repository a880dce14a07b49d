/*
 * Stores each user's favourite and default reports in FwUserFavouriteReports and
 * FwUserDefaultReports, where each row pairs a USER_ID with a REPORT_ID. Every method is static
 * and returns an int status: 0 on success, or a nonzero code when a rule blocks the change. The
 * two read methods put their JSON into the given ResponseBuilder. The write methods read REPORT_ID
 * from the request JSON and change rows through the persistence object. Favourites are capped per
 * user, and setDefault repoints a user's existing default instead of adding a row.
 */
package com.calvodex.ads.fw.common.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavReportsHandler {
    
    /**
     * Runs one lookup per table for the same user and report and sets a flag for each that is true
     * when any matching row exists. The flags go through setStatus, not setResponse as in
     * getFavorites.
     */
    public static int getFavDefStatus(long userId, JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws JSONException, DataAccessException{
        JSONObject result = new JSONObject();
        long reportId = reqJSONObject.getLong("REPORT_ID");
        Criteria crit = new Criteria(Column.getColumn("FwUserFavouriteReports", "USER_ID"), userId, QueryConstants.EQUAL);
        DataObject dobj = DBHandler.getPersistenceObject().get("FwUserFavouriteReports", crit.and(new Criteria(Column.getColumn("FwUserFavouriteReports", "REPORT_ID"), reportId, QueryConstants.EQUAL)));
        result.put("IS_FAVOURITE", !dobj.isEmpty());
        
        crit = new Criteria(Column.getColumn("FwUserDefaultReports", "USER_ID"), userId, QueryConstants.EQUAL);
        dobj = DBHandler.getPersistenceObject().get("FwUserDefaultReports", crit.and(new Criteria(Column.getColumn("FwUserDefaultReports", "REPORT_ID"), reportId, QueryConstants.EQUAL)));
        result.put("IS_DEFAULT", !dobj.isEmpty());
        
        responseBuilder.setStatus(result);
        return 0;
    }
    
    /**
     * One query joins the favourites to FwReports, FwReportsGroups and FwReportsCategories by
     * their ID columns, so a single fetch holds every row the loop reads. The loop walks the
     * fetched FwReports rows, not the favourite rows.
     */
    public static int getFavorites(long userId, ResponseBuilder responseBuilder) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray data = new JSONArray();
        ADSResourceBundle instance = I18N.getInstance().getBundle(userId);
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwUserFavouriteReports"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        String[] reportIdCol = new String[]{"REPORT_ID"};
        String[] groupIdCol = new String[]{"GROUP_ID"};
        String[] categoryIdCol = new String[]{"CATEGORY_ID"};
        query.addJoin(new Join("FwUserFavouriteReports", "FwReports", reportIdCol, reportIdCol, 2));
        query.addJoin(new Join("FwReports", "FwReportsGroups", groupIdCol, groupIdCol, 2));
        query.addJoin(new Join("FwReportsGroups", "FwReportsCategories", categoryIdCol, categoryIdCol, 2));
        query.setCriteria(new Criteria(Column.getColumn("FwUserFavouriteReports", "USER_ID"), userId, QueryConstants.EQUAL));
        DataObject dobj = DBHandler.getPersistenceObject().get(query);
        if(!dobj.isEmpty()){
            Iterator<?> it = dobj.getRows("FwReports");
            while (it.hasNext()) {
                JSONObject favReport = new JSONObject();
                Row row = (Row) it.next();
                long reportId = (Long) row.get("REPORT_ID");
                favReport.put("ID", reportId);
                String title = (String) row.get("DISPLAY_NAME");
                // DISPLAY_NAME is used when set and REPORT_NAME otherwise. Either one serves as
                // the key looked up in the user's resource bundle.
                if(title == null) title = (String) row.get("REPORT_NAME");
                favReport.put("NAME", instance.getString(title));
                // Steps from report to group to category inside the already fetched DataObject,
                // reusing row each time, to reach the category ICON; no further query runs.
                row = dobj.getRow("FwReportsGroups", new Criteria(Column.getColumn("FwReportsGroups", "GROUP_ID"), row.get("GROUP_ID"), QueryConstants.EQUAL));
                row = dobj.getRow("FwReportsCategories", new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), row.get("CATEGORY_ID"), QueryConstants.EQUAL));
                favReport.put("ICON", row.get("ICON"));
                data.put(favReport);
            }
        }
        // With no favourites, DATA is still present as an empty array.
        result.put("DATA", data);
        responseBuilder.setResponse(result);
        return 0;
    }
    
    public static int addFavorite(long userId, JSONObject reqJSONObject) throws Exception {
        long reportId = reqJSONObject.getLong("REPORT_ID");
        // The property value is converted to a string and parsed as a long, so it may come back as
        // any type whose string form is a number.
        long limit = Long.parseLong(ReportsUtil.getPropertyValue("FAVOURITES_LIMIT", 20).toString());
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwUserFavouriteReports"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("FwUserFavouriteReports", "USER_ID"), userId, QueryConstants.EQUAL));
        // The add is refused with code 11061 once the stored count reaches the limit. For example,
        // with a limit of 20 and 20 stored rows, 20 <= 20 blocks the add, while 19 rows lets it
        // through to make 20.
        if(limit <= DBUtilHandler.getTotalCount(query) ){
            return 11061;
        }            
        DataObject dobj = new WritableDataObject();
        Row row = new Row("FwUserFavouriteReports");
        row.set("USER_ID", userId);
        row.set("REPORT_ID", reportId);
        dobj.addRow(row);
        DBHandler.getPersistenceObject().update(dobj);
        return 0;
    }
    
    public static int removeFavorite(long userId, JSONObject reqJSONObject) throws Exception {
        
        // Deletes by user and report together. A report that is not among the user's favourites
        // matches no rows.
        long reportId = reqJSONObject.getLong("REPORT_ID");
        Criteria cri = new Criteria(Column.getColumn("FwUserFavouriteReports", "USER_ID"), userId, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("FwUserFavouriteReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        DBHandler.getPersistenceObject().delete(cri);
        return 0;
    }
    
    public static int setDefault(long userId, JSONObject reqJSONObject) throws JSONException, DataAccessException{
        // In demo mode the change is refused with code 7426 before the request is even read.
        if(CommonUtil.isDemo()) return 7426;
        long reportId = reqJSONObject.getLong("REPORT_ID");

        Criteria userIdCriteria = new Criteria(Column.getColumn("FwUserDefaultReports", "USER_ID"), userId, QueryConstants.EQUAL);
        Long existingCount = DBUtilHandler.getTotalCount("FwUserDefaultReports", userIdCriteria);

        // The count of the user's rows picks the path. With one or more rows, every row for the
        // user is repointed to the new report, so no second row appears. With none, a single row
        // is inserted.
        if(existingCount > 0) { //its a update
            UpdateQuery updateQuery = new UpdateQueryImpl("FwUserDefaultReports");
            updateQuery.setUpdateColumn("REPORT_ID", reportId);
            updateQuery.setCriteria(userIdCriteria);
            DBHandler.getPersistenceObject().update(updateQuery);
        }else{ // its a insert
            DataObject dobj = new WritableDataObject();
            Row row = new Row("FwUserDefaultReports");
            row.set("USER_ID", userId);
            row.set("REPORT_ID", reportId);
            dobj.addRow(row);
            DBHandler.getPersistenceObject().add(dobj);
        }

        return 0;
    }

    public static int removeDefault(long userId, JSONObject reqJSONObject) throws JSONException, DataAccessException{
        // Clears the default only while it still names the given report. If the user's default was
        // already switched to another report, the criteria match nothing and that default stays.
        long reportId = reqJSONObject.getLong("REPORT_ID");
        Criteria cri = new Criteria(Column.getColumn("FwUserDefaultReports", "USER_ID"), userId, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("FwUserDefaultReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        DBHandler.getPersistenceObject().delete(cri);
        return 0;
    }
}
