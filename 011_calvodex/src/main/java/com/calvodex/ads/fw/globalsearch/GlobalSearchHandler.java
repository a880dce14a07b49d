/*
 * Records and reads each user's global-search history in the ADSSearchHistory table.
 * Product-specific work goes to a class named by the product parameter GlobalSearchHandlerClass.
 * updateFavoritesSearch inserts or updates one history row per user and menu/tab/subtab/report,
 * keeping a visit count, an average gap in days between visit days and a per-day figure. It then
 * calls deleteOldSearchData, which prunes rows older than 90 days for all users and recomputes the
 * counts of the rest. getFavoriteSearches reads those rows back as a recent list and a frequent
 * list, plus new features from the product class, and every method prints its exceptions rather
 * than throwing.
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
     * The three name fields plus an optional REPORT_ID identify the row. params must carry
     * ACCESSED_TIME_MILLIS, the visit time in epoch milliseconds; if that key is missing, getLong
     * throws and the whole update is skipped and printed.
     */
    public void updateFavoritesSearch(JSONObject params, Long userId) {

        String adsSearchHistory = "ADSSearchHistory";

        try {
            Criteria crit = new Criteria(Column.getColumn(adsSearchHistory, "USER_ID"), userId, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn(adsSearchHistory, "MENU_NAME"), params.optString("MENU_NAME", null), QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn(adsSearchHistory, "TAB_NAME"), params.optString("TAB_NAME", null), QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn(adsSearchHistory, "SUBTAB_NAME"), params.optString("SUBTAB_NAME", null), QueryConstants.EQUAL);

            String report_id = null;
            // REPORT_ID narrows the match only when the key is present, and getInt requires a
            // numeric value, otherwise the exception aborts the update.
            if (params.has("REPORT_ID")) {
                crit = crit.and(Column.getColumn(adsSearchHistory, "REPORT_ID"), params.getInt("REPORT_ID"), QueryConstants.EQUAL);
                report_id = params.optString("REPORT_ID", null);
            }

            DataObject dob = CommonUtil.getPersistence().get(adsSearchHistory, crit);

            Row row = dob.getRow(adsSearchHistory);
            Long accessedTimeMillis = params.getLong("ACCESSED_TIME_MILLIS");
            Timestamp accessedTime = new Timestamp(accessedTimeMillis);

            // On a first visit, count and per-day start at 1 and SEARCH_FREQUENCY starts at 90,
            // the same span as the pruning window. Since the frequent list sorts that column
            // ascending, a fresh entry ranks late until a visit on another day averages it down.
            if (row == null) {
                row = new Row(adsSearchHistory);
                row.set("USER_ID", userId);
                row.set("MENU_NAME", params.optString("MENU_NAME", null));
                row.set("TAB_NAME", params.optString("TAB_NAME", null));
                row.set("SUBTAB_NAME", params.optString("SUBTAB_NAME", null));
                row.set("REPORT_ID", report_id);
                row.set("SEARCH_COUNT", 1);
                row.set("SEARCH_COUNT_PER_DAY", 1);
                row.set("SEARCH_FREQUENCY", 90);
                row.set("LAST_ACCESSED_TIME", accessedTime);
                dob.addRow(row);
                CommonUtil.getPersistence().add(dob);
            } else {

                Long searchCount = (Long) row.get("SEARCH_COUNT");
                Double searchFrequency = (Double) row.get("SEARCH_FREQUENCY");
                Double searchCountPerDay = (Double) row.get("SEARCH_COUNT_PER_DAY");
                Long lastAccessedTimeMillis = ((Timestamp) row.get("LAST_ACCESSED_TIME")).getTime();

                // Both times are moved to local midnight so the gap counts calendar days, not
                // elapsed hours: a visit at 23:00 followed by one at 01:00 the next day gives a
                // gap of 1, while two visits on the same date give 0.
                Calendar cal1 = Calendar.getInstance();
                cal1.setTimeInMillis(lastAccessedTimeMillis);
                cal1.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DATE), 0, 0, 0);
                cal1.set(Calendar.MILLISECOND, 0);

                Calendar cal2 = Calendar.getInstance();
                cal2.setTimeInMillis(accessedTimeMillis);
                cal2.set(cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DATE), 0, 0, 0);
                cal2.set(Calendar.MILLISECOND, 0);

                // Long division drops any remainder before the result is boxed into a Double, so
                // the gap is a whole number of days.
                Double timeDiff = new Double((cal2.getTimeInMillis() - cal1.getTimeInMillis()) / TimeUnit.DAYS.toMillis(1));

                row.set("LAST_ACCESSED_TIME", accessedTime);

                // Repeat visits on the same day leave SEARCH_COUNT and SEARCH_FREQUENCY untouched.
                // A later day folds the gap into the running mean: count 2, frequency 90 and gap 3
                // give (90*2+3)/3 = 61 and count 3.
                if (timeDiff > 0) {
                    searchFrequency = (searchFrequency * searchCount + timeDiff) / (searchCount + 1);
                    searchCount += 1;
                    row.set("SEARCH_COUNT", searchCount);
                    row.set("SEARCH_FREQUENCY", searchFrequency);
                }

                // This amounts to adding 1/searchCount, using the count after any increment above:
                // with count 3 and per-day 1.0 the new value is (3+1)/3 ≈ 1.33.
                searchCountPerDay = (searchCountPerDay * searchCount + 1) / searchCount;
                row.set("SEARCH_COUNT_PER_DAY", searchCountPerDay);
                dob.updateRow(row);
                CommonUtil.getPersistence().update(dob);
            }

            // Pruning runs after every update, including the insert branch, and scans the whole
            // table.
            deleteOldSearchData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads every ADSSearchHistory row regardless of user, deletes those last accessed more than
     * 90 days ago, and rewrites SEARCH_COUNT for the others from their age and average gap.
     */
    public void deleteOldSearchData() {
        try {
            DataObject dtObj = CommonUtil.getPersistence().get("ADSSearchHistory", (Criteria) null);
            Iterator itr = dtObj.getRows("ADSSearchHistory");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long lastAccessedTime = ((Timestamp) row.get("LAST_ACCESSED_TIME")).getTime();
                // The cutoff is recomputed from the current clock for each row, so later rows are
                // judged against a slightly later boundary.
                Long timeMillisBefore3Months = System.currentTimeMillis() - (TimeUnit.DAYS.toMillis(90));

                Boolean isOld = lastAccessedTime < timeMillisBefore3Months;

                if (isOld) {
                    dtObj.deleteRow(row);
                    itr.remove();
                } else {
                    Double searchFrequency = (Double) row.get("SEARCH_FREQUENCY");

                    // The count becomes the number of average gaps between the cutoff and the last
                    // visit, plus one, truncated by longValue: a last visit 30 days ago with
                    // frequency 10 gives 60/10 + 1 = 7.
                    Long searchCount = new Double(((lastAccessedTime - timeMillisBefore3Months) / (searchFrequency * TimeUnit.DAYS.toMillis(1)) + 1)).longValue();
                    row.set("SEARCH_COUNT", searchCount);
                    dtObj.updateRow(row);
                }
            }

            // Deletions and count rewrites are all written back by this one update call.
            CommonUtil.getPersistence().update(dtObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getFavoriteSearches(ResourceBundle rb, Long userId, Long productId) {
        JSONObject favourites = new JSONObject();
        JSONArray recent = new JSONArray();
        JSONArray frequent = new JSONArray();
        try {
            String adsSearchHistory = "ADSSearchHistory";

            SelectQuery sq1 = new SelectQueryImpl(Table.getTable(adsSearchHistory));
            Criteria crit = new Criteria(Column.getColumn(adsSearchHistory, "USER_ID"), userId, QueryConstants.EQUAL);

            sq1.setCriteria(crit);
            sq1.addSelectColumn(Column.getColumn(null, "*"));
            // With the ascending flag false, rows are ordered by LAST_ACCESSED_TIME with the
            // latest visit first, and Range(0, 15) keeps at most 15 of them.
            sq1.addSortColumn(new SortColumn(Column.getColumn(adsSearchHistory, "LAST_ACCESSED_TIME"), false));
            sq1.setRange(new Range(0, 15));
            DataObject[] dtObj = new DataObject[2];

            dtObj[0] = CommonUtil.getPersistence().get(sq1);
            //for default frequent search
            SelectQuery frequentSearchQuery = new SelectQueryImpl(Table.getTable(adsSearchHistory));
            frequentSearchQuery.setCriteria(crit);
            frequentSearchQuery.addSelectColumn(Column.getColumn(null, "*"));
            // A smaller average gap means more frequent use, so SEARCH_FREQUENCY sorts ascending;
            // ties fall to the higher per-day value and then the higher count.
            frequentSearchQuery.addSortColumn(new SortColumn(Column.getColumn(adsSearchHistory, "SEARCH_FREQUENCY"), true));
            frequentSearchQuery.addSortColumn(new SortColumn(Column.getColumn(adsSearchHistory, "SEARCH_COUNT_PER_DAY"), false));
            frequentSearchQuery.addSortColumn(new SortColumn(Column.getColumn(adsSearchHistory, "SEARCH_COUNT"), false));

            frequentSearchQuery.setRange(new Range(0, 15));
            dtObj[1] = CommonUtil.getPersistence().get(frequentSearchQuery);

            Iterator itr = dtObj[0].getRows(adsSearchHistory);

            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                JSONObject menuDetails = new JSONObject();
                menuDetails.put("MENU_NAME", (String) row.get("MENU_NAME"));
                menuDetails.put("TAB_NAME", (String) row.get("TAB_NAME"));
                menuDetails.put("SUBTAB_NAME", (String) row.get("SUBTAB_NAME"));
                // Recent entries omit REPORT_ID when the column is null, while frequent entries
                // below pass the value as it is.
                if (row.get("REPORT_ID") != null) {
                    menuDetails.put("REPORT_ID", (long) row.get("REPORT_ID"));
                }
                recent.put(menuDetails);
            }
            itr = dtObj[1].getRows(adsSearchHistory);

            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                JSONObject menuDetails = new JSONObject();
                menuDetails.put("MENU_NAME", (String) row.get("MENU_NAME"));
                menuDetails.put("TAB_NAME", (String) row.get("TAB_NAME"));
                menuDetails.put("SUBTAB_NAME", (String) row.get("SUBTAB_NAME"));
                menuDetails.put("REPORT_ID", (Object) row.get("REPORT_ID"));
                frequent.put(menuDetails);

            }
            // getNewFeatures on this class delegates to the configured product class.
            favourites.put("NEW_FEATURES", getNewFeatures(productId));
            favourites.put("RECENT_SEARCHES", recent);
            favourites.put("FREQUENT_SEARCHES", frequent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The three result keys are set only at the end of the try block, so a failure anywhere
        // earlier returns an empty object.
        return favourites;
    }

    @Override
    public JSONArray getNewFeatures(Long productId) {
        JSONArray newFeatures = new JSONArray();
        try {
            String className = CommonUtil.getProductParamValue(productId, "GlobalSearchHandlerClass");
            Class cls = Class.forName(className);
            GlobalSearchInterface gs = (GlobalSearchInterface) cls.newInstance();
            newFeatures = gs.getNewFeatures(productId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return newFeatures;
    }

    @Override
    public JSONArray getGlobalSearchData(HttpServletRequest request) {

        JSONArray arr = new JSONArray();
        try {
            // fails early when the params are not valid JSON
            new JSONObject(request.getParameter("params"));
            Long productId = CommonUtil.getProductId();
            // The configured product class builds the actual search tree from the same request.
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
