/*
 * Records and ranks a user's navigation searches in the ADSSearchHistory table and serves them
 * back as recent and frequent lists. updateFavoritesSearch inserts or updates one row per user,
 * menu, tab, subtab and report, keeping an average day gap between visits (SEARCH_FREQUENCY), a
 * visit count and a per-day score. It then calls deleteOldSearchData, which prunes rows unused for
 * 90 days and re-estimates the counts of the rest. getFavoriteSearches reads this state, while
 * new-feature data and global search data come from a product-specific class loaded by reflection.
 */
package com.calvodex.ads.fw.globalsearch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalSearchHandler implements GlobalSearchInterface {

    /**
     * Upserts the history row matching the user and the navigation keys in params; params must
     * carry ACCESSED_TIME_MILLIS, or getLong throws and nothing is saved. Every exception is
     * printed and swallowed, so callers get no failure signal.
     */
    public void updateFavoritesSearch(JSONObject params, Long userId){
        String adsSearchHistory = "ADSSearchHistory";
        try{
            Criteria crit = new Criteria(Column.getColumn(adsSearchHistory, "USER_ID"), userId, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn(adsSearchHistory, "MENU_NAME"), params.optString("MENU_NAME",null), QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn(adsSearchHistory, "TAB_NAME"), params.optString("TAB_NAME",null), QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn(adsSearchHistory, "SUBTAB_NAME"), params.optString("SUBTAB_NAME",null), QueryConstants.EQUAL);
            String report_id = null;
            if(params.has("REPORT_ID")){
                // REPORT_ID joins the match key when present; without it, only rows of that menu,
                // tab and subtab with no REPORT_ID match.
                crit=crit.and(Column.getColumn(adsSearchHistory,"REPORT_ID"), params.getInt("REPORT_ID"),QueryConstants.EQUAL);
                // The string form is kept so that the inserted row carries the same REPORT_ID that
                // was matched on.
                report_id = params.optString("REPORT_ID",null);
            }
            else {
                crit=crit.and(Column.getColumn(adsSearchHistory,"REPORT_ID"), null, QueryConstants.EQUAL);
            }
            DataObject dob = CommonUtil.getPersistence().get(adsSearchHistory, crit);
            Row row = dob.getRow(adsSearchHistory);
            Long accessedTimeMillis =  params.getLong("ACCESSED_TIME_MILLIS");
            Timestamp accessedTime = new Timestamp(accessedTimeMillis);
            if(row == null ){
                row=new Row(adsSearchHistory);
                row.set("USER_ID",userId);
                row.set("MENU_NAME", params.optString("MENU_NAME",null));
                row.set("TAB_NAME", params.optString("TAB_NAME",null));
                row.set("SUBTAB_NAME", params.optString("SUBTAB_NAME",null));
                row.set("REPORT_ID", report_id);
                row.set("SEARCH_COUNT", 1);
                row.set("SEARCH_COUNT_PER_DAY", 1);
                // A first visit starts with a 90-day average gap, the same span that
                // deleteOldSearchData keeps rows for.
                row.set("SEARCH_FREQUENCY", 90);
                row.set("LAST_ACCESSED_TIME", accessedTime);
                dob.addRow(row);
                CommonUtil.getPersistence().add(dob);
            }
            else {
                Long searchCount = (Long)row.get("SEARCH_COUNT");
                Double searchFrequency = (Double)row.get("SEARCH_FREQUENCY");
                Double searchCountPerDay = (Double)row.get("SEARCH_COUNT_PER_DAY");
                Long lastAccessedTimeMillis =((Timestamp)row.get("LAST_ACCESSED_TIME")).getTime();
                Calendar cal1 = Calendar.getInstance();
                cal1.setTimeInMillis(lastAccessedTimeMillis);
                // Both timestamps are truncated to local midnight, so the gap below counts
                // calendar days rather than 24-hour spans.
                cal1.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),cal1.get(Calendar.DATE),0,0,0);
                cal1.set(Calendar.MILLISECOND,0);
                Calendar cal2 = Calendar.getInstance();
                cal2.setTimeInMillis(accessedTimeMillis);
                cal2.set(cal2.get(Calendar.YEAR),cal2.get(Calendar.MONTH),cal2.get(Calendar.DATE),0,0,0);
                cal2.set(Calendar.MILLISECOND,0);
                // Long division happens before the Double wrap, so the gap is a whole number of
                // days, such as 3 for visits on the 1st and the 4th.
                Double timeDiff = new Double((cal2.getTimeInMillis()-cal1.getTimeInMillis())/TimeUnit.DAYS.toMillis(1)) ;
                row.set("LAST_ACCESSED_TIME", accessedTime);
                // A repeat on the same day leaves count and average untouched. Example: average
                // 90, count 1, gap 3 gives (90*1+3)/2 = 46.5 and count 2.
                if(timeDiff > 0) {
                    searchFrequency = (searchFrequency * searchCount + timeDiff) / (searchCount + 1);
                    searchCount += 1;
                    row.set("SEARCH_COUNT", searchCount);
                    row.set("SEARCH_FREQUENCY", searchFrequency);
                }
                // This equals the old value plus 1/searchCount, with searchCount already bumped on
                // a new day. Example: 1.0 with count 2 gives (2+1)/2 = 1.5.
                searchCountPerDay = (searchCountPerDay * searchCount + 1)/searchCount;
                row.set("SEARCH_COUNT_PER_DAY", searchCountPerDay);
                dob.updateRow(row);
                CommonUtil.getPersistence().update(dob);
            }
            // Pruning runs after each recorded visit and scans the whole table for all users, not
            // just this one.
            deleteOldSearchData();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Loads every history row, deletes those last used more than 90 days ago, and rewrites
     * SEARCH_COUNT for the others.
     */
    public void deleteOldSearchData(){
        try {
            DataObject dtObj = CommonUtil.getPersistence().get("ADSSearchHistory",(Criteria)null);
            Iterator itr = dtObj.getRows("ADSSearchHistory");
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                Long lastAccessedTime = ((Timestamp)row.get("LAST_ACCESSED_TIME")).getTime();
                // The cutoff is taken from the clock on each pass, so rows read later in the loop
                // see a slightly later cutoff.
                Long timeMillisBefore3Months = System.currentTimeMillis()- TimeUnit.DAYS.toMillis(90);
                Boolean isOld = lastAccessedTime < timeMillisBefore3Months;
                if(isOld){
                    dtObj.deleteRow(row);
                }
                else{
                    Double searchFrequency =(Double)row.get("SEARCH_FREQUENCY");
                    // Estimates the visits since the cutoff as that span divided by the average
                    // gap, plus one. Example: last use 30 days ago gives a 60-day span, and with
                    // an average of 20 days that is 60/20+1 = 4.
                    Long searchCount = new Double((lastAccessedTime -timeMillisBefore3Months)/(searchFrequency*TimeUnit.DAYS.toMillis(1))+1).longValue();
                    row.set("SEARCH_COUNT",searchCount);
                    dtObj.updateRow(row);
                }
            }
            // Deletions and updates are sent to the store together in one update call.
            CommonUtil.getPersistence().update(dtObj);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds RECENT_SEARCHES and FREQUENT_SEARCHES from the same 15 most recent rows of the user,
     * plus NEW_FEATURES. On an exception the returned object may lack some of these keys.
     */
    public JSONObject getFavoriteSearches(ResourceBundle rb, Long userId, Long productId){
        JSONObject favourites = new JSONObject();
        JSONArray recent= new JSONArray();
        JSONArray frequent = new JSONArray();
        try {
            String adsSearchHistory = "ADSSearchHistory";
            SelectQuery sq1 = new SelectQueryImpl(Table.getTable(adsSearchHistory));
            Criteria crit = new Criteria(Column.getColumn(adsSearchHistory, "USER_ID"), userId, QueryConstants.EQUAL);
            sq1.setCriteria(crit);
            sq1.addSelectColumn(Column.getColumn(null, "*"));
            //Columns order by last accessed time and get top 15 records
            sq1.addSortColumn(new SortColumn(Column.getColumn(adsSearchHistory, "LAST_ACCESSED_TIME"),false));
            // Rows from index 0, at most 15, so a search older than these never shows in either
            // list.
            sq1.setRange(new Range(0, 15));
            DataObject[] dtObj = new DataObject[2];
            dtObj[0] = CommonUtil.getPersistence().get(sq1);
            //Clone recent data for frequent search in next step
            dtObj[1] = (DataObject) dtObj[0].clone();
            // Ascending, so the smallest average gap between visits ranks first. Ties fall to
            // per-day score, then count, then recency, each descending.
            SortColumn sortCol1 = new SortColumn(adsSearchHistory, "SEARCH_FREQUENCY", true);
            SortColumn sortCol2 = new SortColumn(adsSearchHistory, "SEARCH_COUNT_PER_DAY", false);
            SortColumn sortCol3 = new SortColumn(adsSearchHistory, "SEARCH_COUNT", false);
            SortColumn sortCol4 = new SortColumn(adsSearchHistory, "LAST_ACCESSED_TIME", false);
            //Sort recent searches alone based last accessed time
            dtObj[0].sortRows(adsSearchHistory, new SortColumn[]{sortCol4});
            //Sort the data based on search frequency for frequent searches
            dtObj[1].sortRows(adsSearchHistory, new SortColumn[]{sortCol1, sortCol2, sortCol3, sortCol4});
            // The recent list omits REPORT_ID when the row has none.
            Iterator itr = dtObj[0].getRows("ADSSearchHistory");
            //Construct recent search data in a JSONArray
            while (itr.hasNext()){
                Row row=(Row)itr.next();
                JSONObject menuDetails = new JSONObject();
                menuDetails.put("MENU_NAME", (String)row.get("MENU_NAME"));
                menuDetails.put("TAB_NAME",(String)row.get("TAB_NAME"));
                menuDetails.put("SUBTAB_NAME",(String)row.get("SUBTAB_NAME"));
                if(row.get("REPORT_ID") != null) {
                    menuDetails.put("REPORT_ID", (long) row.get("REPORT_ID"));
                }
                recent.put(menuDetails);
            }
            itr = dtObj[1].getRows("ADSSearchHistory");
            //Construct frequent search data in a JSONArray
            while (itr.hasNext()){
                Row row=(Row)itr.next();
                JSONObject menuDetails = new JSONObject();
                menuDetails.put("MENU_NAME", (String)row.get("MENU_NAME"));
                menuDetails.put("TAB_NAME",(String)row.get("TAB_NAME"));
                menuDetails.put("SUBTAB_NAME",(String)row.get("SUBTAB_NAME"));
                // Here REPORT_ID is put unconditionally; org.json's put with a null value removes
                // the key.
                menuDetails.put("REPORT_ID",row.get("REPORT_ID"));
                frequent.put(menuDetails);
            }
            // New features come from the product-specific class, so this call adds a reflective
            // lookup to every favorites request.
            favourites.put("NEW_FEATURES", getNewFeatures(productId));
            favourites.put("RECENT_SEARCHES",recent);
            favourites.put("FREQUENT_SEARCHES",frequent);
        }catch (Exception e){
            e.printStackTrace();
        }
        return favourites;
    }

    /**
     * Looks up the implementation class named by the product parameter GlobalSearchHandlerClass
     * and delegates to it. The class needs a public no-argument constructor, and any failure
     * yields an empty array.
     */
    @Override
    public JSONArray getNewFeatures(Long productId){
        JSONArray newFeatures = new JSONArray();
        try{
            String className = CommonUtil.getProductParamValue(productId, "GlobalSearchHandlerClass");
            Class cls = Class.forName(className);
            GlobalSearchInterface gs = (GlobalSearchInterface)cls.newInstance();
            newFeatures = gs.getNewFeatures(productId);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return newFeatures;
    }

    /**
     * Reads the request parameter "params" as JSON, takes productId from it, and delegates to the
     * product's handler class in the same way.
     */
    @Override
    public JSONArray getGlobalSearchData(HttpServletRequest request) {
        JSONArray arr = new JSONArray();
        try {
            // A missing or malformed params value throws here and the method returns an empty
            // array.
            JSONObject reqParams = new JSONObject(request.getParameter("params"));
            Long productId = reqParams.getLong("productId");
            String className = CommonUtil.getProductParamValue(productId, "GlobalSearchHandlerClass");
            Class cls = Class.forName(className);
            GlobalSearchInterface gs = (GlobalSearchInterface) cls.newInstance();
            arr = gs.getGlobalSearchData(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return arr;
    }
}
