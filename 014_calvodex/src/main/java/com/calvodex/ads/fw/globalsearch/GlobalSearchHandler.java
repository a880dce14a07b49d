/*
 * Keeps a per-user history of opened search targets in the ADSSearchHistory table and turns it
 * into recent and frequent lists. The product-specific search tree and new-feature list are
 * delegated to the class named by the product parameter GlobalSearchHandlerClass, which is
 * instantiated by reflection. Each visit either inserts a row or updates its running statistics,
 * then prunes and rescales the whole table.
 */
package com.calvodex.ads.fw.globalsearch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
	
	public void updateFavoritesSearch(JSONObject params,Long userId){
		String adsSearchHistory = "ADSSearchHistory";
		try {
			// A row is identified by user, menu, tab and subtab, plus the report id when params
			// carry one; without REPORT_ID the lookup does not narrow by report.
			Criteria crit = new Criteria(Column.getColumn(adsSearchHistory, "USER_ID"), userId, 0);
			crit = crit.and(Column.getColumn(adsSearchHistory, "MENU_NAME"), params.getString("MENU_NAME"), 0);
			crit = crit.and(Column.getColumn(adsSearchHistory, "TAB_NAME"), params.getString("TAB_NAME"), 0);
			crit = crit.and(Column.getColumn(adsSearchHistory, "SUBTAB_NAME"), params.getString("SUBTAB_NAME"), 0);
			String report_id = null;
			if(params.has("REPORT_ID")){
				crit = crit.and(Column.getColumn(adsSearchHistory, "REPORT_ID"), params.getInt("REPORT_ID"), 0);
				report_id = params.getString("REPORT_ID");
			}
			DataObject dob = CommonUtil.getPersistence().get(adsSearchHistory, crit);
			Row row = dob.getRow(adsSearchHistory);		

			Long accessedTimeMillis= params.getLong("ACCESSED_TIME_MILLIS");
			Timestamp accessedTime = new Timestamp(accessedTimeMillis);
			if(row == null){
				row=new Row(adsSearchHistory);
				row.set("USER_ID", userId);
				row.set("MENU_NAME", params.getString("MENU_NAME"));
				row.set("TAB_NAME", params.getString("TAB_NAME"));
				row.set("SUBTAB_NAME", params.getString("SUBTAB_NAME"));
				row.set("REPORT_ID", report_id);
				row.set("SEARCH_COUNT", 1);
				row.set("SEARCH_COUNT_PER_DAY", 1);
				// A first visit starts with a 90-day average gap between visits, the same window
				// that deleteOldSearchData keeps.
				row.set("SEARCH_FREQUENCY", 90);
				row.set("LAST_ACCESSED_TIME", accessedTime);
				dob.addRow(row);
				CommonUtil.getPersistence().add(dob);
			} else {
				Long searchCount = (Long) row.get("SEARCH_COUNT");
				Double searchFrequency = (Double) row.get("SEARCH_FREQUENCY");
				Double searchCountPerDay = (Double) row.get("SEARCH_COUNT_PER_DAY");
				Long lastAccessedTimeMillis = ((Timestamp) row.get("LAST_ACCESSED_TIME")).getTime();
				Calendar cal1 = Calendar.getInstance();
				cal1.setTimeInMillis(lastAccessedTimeMillis);
				cal1.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DATE), 0, 0, 0);
				cal1.set(Calendar.MILLISECOND, 0);
				Calendar cal2 = Calendar.getInstance();
				cal2.setTimeInMillis(accessedTimeMillis);
				cal2.set(cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DATE), 0, 0, 0);
				cal2.set(Calendar.MILLISECOND, 0);
				// Both times are cut to local midnight first, so this counts calendar days
				// crossed: a last access at 23:00 Monday and a new access at 01:00 Tuesday give 1,
				// and two visits on the same day give 0.
				Double timeDiff = new Double((cal2.getTimeInMillis() - cal1.getTimeInMillis()) / TimeUnit.DAYS.toMillis(1));
				row.set("LAST_ACCESSED_TIME", accessedTime);
				if(timeDiff > 0){
					// Running mean of the day gaps: frequency 90, count 1 and gap 2 give
					// (90*1+2)/2 = 46 and count 2; same-day visits leave both unchanged.
					searchFrequency = (searchFrequency * searchCount + timeDiff) / (searchCount + 1);
					searchCount++;
					row.set("SEARCH_COUNT", searchCount);
					row.set("SEARCH_FREQUENCY", searchFrequency);
				}
				// Adds 1/count to the per-day value, using the count just incremented when the day
				// changed: 1.0 with count 2 becomes 1.5.
				searchCountPerDay = (searchCountPerDay * searchCount + 1) / searchCount;
				row.set("SEARCH_COUNT_PER_DAY", searchCountPerDay);
				dob.updateRow(row);
				CommonUtil.getPersistence().update(dob);
			}	
			// Runs after every recorded visit and rewrites the rows of all users, not only this
			// one.
			deleteOldSearchData();
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void deleteOldSearchData() {
		try {
			DataObject dtObj = CommonUtil.getPersistence().get("ADSSearchHistory", (Criteria)null);
			Iterator itr = dtObj.getRows("ADSSearchHistory");
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				Long lastAccessedTime = ((Timestamp) row.get("LAST_ACCESSED_TIME")).getTime();
				Long timeMillisBefore3Months = System.currentTimeMillis() - (TimeUnit.DAYS.toMillis(90));
				Boolean isOld = lastAccessedTime < timeMillisBefore3Months;
				if(isOld) {
					dtObj.deleteRow(row);
				} else {
					Double searchFrequency = (Double) row.get("SEARCH_FREQUENCY");
					// Estimates how many visits fit between the 90-day cutoff and the last access
					// at the stored average gap: a last access 30 days ago with a 20-day frequency
					// gives 60/20 + 1 = 4, truncated to a whole number.
					Long searchCount = new Double(((lastAccessedTime - timeMillisBefore3Months) / (searchFrequency * TimeUnit.DAYS.toMillis(1))) + 1).longValue();
					row.set("SEARCH_COUNT", searchCount);
					dtObj.updateRow(row);
				}
			}
			// One update at the end commits all deletions and count changes together.
			CommonUtil.getPersistence().update(dtObj);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public JSONObject getFavoriteSearches(ResourceBundle rb, Long userId,Long productId) {
		JSONObject favourites = new JSONObject();
		JSONArray recent = new JSONArray(), frequent = new JSONArray();
		try {
			
			String adsSearchHistory = "ADSSearchHistory";
			SelectQuery sq1 = new SelectQueryImpl(Table.getTable(adsSearchHistory));
			Criteria crit = new Criteria(Column.getColumn(adsSearchHistory, "USER_ID"), userId, 0);
			sq1.setCriteria(crit);
			sq1.addSelectColumn(Column.getColumn(null, "*"));
			sq1.addSortColumn(new SortColumn(Column.getColumn(adsSearchHistory, "LAST_ACCESSED_TIME"), false));
			// The range cuts rows in most-recent-first order, so the frequent list below ranks
			// only within that recent set.
			sq1.setRange(new Range(0, 15));
			DataObject dtObj[] = new DataObject[2];
			dtObj[0] = CommonUtil.getPersistence().get(sq1);
			// The clone lets the same rows be ordered two ways without a second query.
			dtObj[1] = (DataObject) dtObj[0].clone();
			SortColumn sortCol1 =new SortColumn(adsSearchHistory, "SEARCH_FREQUENCY", true);
			SortColumn sortCol2 =new SortColumn(adsSearchHistory, "SEARCH_COUNT_PER_DAY", false);
			SortColumn sortCol3 =new SortColumn(adsSearchHistory, "SEARCH_COUNT", false);
			SortColumn sortCol4 =new SortColumn(adsSearchHistory, "LAST_ACCESSED_TIME", false);
			dtObj[0].sortRows(adsSearchHistory, new SortColumn[]{sortCol4});
			// Frequent order puts the smallest average day gap first; higher per-day count, higher
			// total count and latest access break ties.
			dtObj[1].sortRows(adsSearchHistory, new SortColumn[]{sortCol1, sortCol2, sortCol3, sortCol4});
			Iterator itr = dtObj[0].getRows("ADSSearchHistory");
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				JSONObject menuDetails = new JSONObject();
				menuDetails.put("MENU_NAME", (String) row.get("MENU_NAME"));
				menuDetails.put("TAB_NAME", (String) row.get("TAB_NAME"));
				menuDetails.put("SUBTAB_NAME", (String) row.get("SUBTAB_NAME"));
				// Recent entries omit REPORT_ID when it is null; the frequent list passes the raw
				// value, and org.json put also drops a null value.
				if(row.get("REPORT_ID") != null) {
					menuDetails.put("REPORT_ID", ((Long) row.get("REPORT_ID")).longValue());
				}
				recent.put(menuDetails);
			}
			itr = dtObj[1].getRows("ADSSearchHistory");
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				JSONObject menuDetails = new JSONObject();
				menuDetails.put("MENU_NAME", (String) row.get("MENU_NAME"));
				menuDetails.put("TAB_NAME", (String) row.get("TAB_NAME"));
				menuDetails.put("SUBTAB_NAME", (String) row.get("SUBTAB_NAME"));
				menuDetails.put("REPORT_ID", (Object) row.get("REPORT_ID"));
				frequent.put(menuDetails);
			}
			favourites.put("NEW_FEATURES", getNewFeatures(productId));
			favourites.put("RECENT_SEARCHES", recent);
			favourites.put("FREQUENT_SEARCHES", frequent);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return favourites;
	}

	@Override
	public JSONArray getNewFeatures(Long productId) {
		JSONArray newFeatures = new JSONArray();
		try {
			// The named class needs an accessible no-argument constructor and must implement
			// GlobalSearchInterface; otherwise the empty array is returned.
			String className = CommonUtil.getProductParamValue(productId, "GlobalSearchHandlerClass");
			Class cls = Class.forName(className);
			GlobalSearchInterface gs = (GlobalSearchInterface) cls.newInstance();
			newFeatures = gs.getNewFeatures(productId);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return newFeatures;
	}

	@Override
	public JSONArray getGlobalSearchData(HttpServletRequest request) {
		JSONArray arr = new JSONArray();
		try {
			// productId is read again from the raw request because the interface passes only the
			// request; the delegate receives that same request.
			JSONObject reqParams=new JSONObject(request.getParameter("params"));
			Long productId = reqParams.getLong("productId");
			String className = CommonUtil.getProductParamValue(productId, "GlobalSearchHandlerClass");
			Class cls = Class.forName(className);
			GlobalSearchInterface gs = (GlobalSearchInterface) cls.newInstance();
			arr = gs.getGlobalSearchData(request);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return arr;
	}
}
