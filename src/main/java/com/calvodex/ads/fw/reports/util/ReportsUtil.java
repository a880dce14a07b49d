/*
 * Builds a user's global-search menu tree of report tabs, categories and reports from one joined
 * query. getReportsDataForGlobalSearch loads the enabled tabs for the login, with their categories
 * and reports, into one DataObject. It then passes each tab's top-level categories to
 * formatReportsCategoryForGlobalSearch, which recurses down PARENT_CATEGORY_ID links by filtering
 * that same DataObject rather than querying again. Only leaf categories become CATEGORY entries
 * holding their selected reports, and empty tabs and categories are dropped.
 */
package com.calvodex.ads.fw.reports.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsUtil {

	public static JSONArray getReportsDataForGlobalSearch(Long userId) throws Exception{
		JSONArray resultArray = new JSONArray();
		SelectQuery select = new SelectQueryImpl(new Table("ADSReportTabs"));
		select.addSelectColumn(Column.getColumn(null, "*"));
		select.addJoin(new Join("ADSReportTabs","ADSReportCategories",new String[] {"TAB_ID"},new String[] {"TAB_ID"},2));
		select.addJoin(new Join("ADSReportCategories","ADSReports",new String[] {"CATEGORY_ID"},new String[] {"CATEGORY_ID"},1));
		
		Criteria cri = new Criteria(Column.getColumn("ADSReportTabs","LOGIN_ID"), userId, 0);
		cri = cri.and(new Criteria(Column.getColumn("ADSReportTabs","IS_ENABLED"), true, 0));
		select.setCriteria(cri);

		// Later getRows calls filter only these loaded rows, so a category or report outside this
		// query's result never appears.
		DataObject reportsDO = CommonUtil.getPersistence().get(select);
		
		Iterator itr = reportsDO.getRows("ADSReportTabs");
		while(itr.hasNext()) {
			Row row = (Row) itr.next();	
			JSONObject subTabGlobalSearch = new JSONObject();
			String subTabName = (String) row.get("TAB_NAME");
			
			JSONArray categoryArray = new JSONArray();
			
			
			long tabId = (long) row.get("TAB_ID");
			

			subTabGlobalSearch.put("DISPLAYNAME", subTabName);
			subTabGlobalSearch.put("TYPE", "SUBTAB");
			// The top-level categories of this tab are the roots of the recursion; the empty name
			// and null id are used only if the tab has none.
			Iterator categoryItr = reportsDO.getRows("ADSReportCategories", 
								   new Criteria(Column.getColumn("ADSReportCategories","PARENT_CATEGORY_ID"), null, 0)
								   .and(new Criteria(Column.getColumn("ADSReportCategories","TAB_ID"), tabId, 0)));
			String categoryDisplayName = "";
			formatReportsCategoryForGlobalSearch(reportsDO, categoryItr, categoryArray, categoryDisplayName, null);
			
			subTabGlobalSearch.put("LIST", categoryArray);
			subTabGlobalSearch.put("NAME", subTabName.toUpperCase());
			subTabGlobalSearch.put("PRIORITY_ORDER", row.get("PRIORITY_ID"));
			
			// A tab whose categories produced no report entries is left out of the result.
			if(!categoryArray.isEmpty()) {
				resultArray.put(subTabGlobalSearch);
			}
			
		}
		return resultArray;
		
	}
	/**
	 * categoryDisplayName and categoryId are copies per call, so each level builds its own path,
	 * and the flat resultArray gathers the leaf entries from every depth.
	 */
	private static void formatReportsCategoryForGlobalSearch(DataObject reportsDO, Iterator categoryItr, JSONArray resultArray, String categoryDisplayName, Long categoryId) throws DataAccessException {
		Boolean isChildCategory = false;
		while(categoryItr.hasNext()) {
			isChildCategory = true;
			Row categoryRow = (Row) categoryItr.next();
			if(categoryRow.get("PARENT_CATEGORY_ID") == null) {
				categoryDisplayName = (String) categoryRow.get("CATEGORY_NAME");
			}
			else {
				// Child names extend the parent's path, for example "Users" then "Users - Locked".
				categoryDisplayName = categoryDisplayName+" - "+ categoryRow.get("CATEGORY_NAME");
			}
			categoryId = (Long) categoryRow.get("CATEGORY_ID");
			
			//to get child category
			Iterator subCategoryItr = reportsDO.getRows("ADSReportCategories",new Criteria(Column.getColumn("ADSReportCategories","PARENT_CATEGORY_ID"), categoryId, 0));
			// The recursion has no depth limit and ends only when a category has no children.
			formatReportsCategoryForGlobalSearch(reportsDO, subCategoryItr, resultArray, categoryDisplayName, categoryId);
			// The child's suffix is removed after its subtree is done, so the next sibling starts
			// again from the parent's path.
			if(categoryRow.get("PARENT_CATEGORY_ID") != null) {
				categoryDisplayName = categoryDisplayName.replace(" - "+categoryRow.get("CATEGORY_NAME"),"");
			}
		}
		
		// An empty iterator means the current category is a leaf, and only leaves get a CATEGORY
		// entry.
		if(!isChildCategory) {
			JSONObject categoryGlobalSearch = new JSONObject();
			categoryGlobalSearch.put("DISPLAYNAME", categoryDisplayName); 
			categoryGlobalSearch.put("NAME", categoryDisplayName.toUpperCase());
			categoryGlobalSearch.put("TYPE", "CATEGORY");
			JSONArray childArray = new JSONArray();
			categoryGlobalSearch.put("LIST", childArray);
			
			// Only reports of this leaf category that have IS_SELECTED set are listed.
			Iterator childItr = reportsDO.getRows("ADSReports", new Criteria(Column.getColumn("ADSReports","CATEGORY_ID"), categoryId, 0)
					.and(new Criteria(Column.getColumn("ADSReports","IS_SELECTED"), true, 0)));
			String reportName;
			Row row;
			Long productId;
			Long reportId;
			Long uniqueId;
			while(childItr.hasNext()) {
				row = (Row) childItr.next();
				JSONObject childGlobalSearch = new JSONObject();
				reportName = (String) row.get("REPORT_NAME"); 
				reportId = (Long) row.get("REPORT_ID"); 
				productId = (Long) row.get("PRODUCT_ID");
				uniqueId = (Long) row.get("UNIQUE_ID");
				childGlobalSearch.put("DISPLAYNAME", reportName);
				childGlobalSearch.put("MODELID", reportId);
				childGlobalSearch.put("LINKTO", "reports");
				childGlobalSearch.put("ROUTE_NAME", row.get("ROUTE_NAME"));
				childGlobalSearch.put("TYPE", "CHILDMENU");
				// For the path "Users - Locked" and the report "Locked Users", this gives "USERS -
				// LOCKED_LOCKED USERS".
				childGlobalSearch.put("NAME", categoryDisplayName.toUpperCase()+"_"+reportName.toUpperCase());
				childGlobalSearch.put("PRODUCT_ID", productId);
				childGlobalSearch.put("UNIQUE_ID", uniqueId);
				// Each path level becomes one tag, so "Users - Locked" gives "Users,Locked".
				childGlobalSearch.put("SEARCH_TAG", categoryDisplayName.replaceAll(" - ",","));
				if(row.get("MENU_ID") != null){
					childGlobalSearch.put("MENU_ID", row.get("MENU_ID"));
				}
				if(row.get("REPORT_URL") != null){
					childGlobalSearch.put("REPORT_URL", row.get("REPORT_URL"));
				}
				childArray.put(childGlobalSearch);
			}
			// A leaf with no selected reports adds nothing.
			if(!childArray.isEmpty()) {
				resultArray.put(categoryGlobalSearch);
			}
			
		}
		
	}
}
