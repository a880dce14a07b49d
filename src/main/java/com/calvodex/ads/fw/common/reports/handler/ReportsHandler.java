/*
 * Builds and saves the data behind a reports screen. The outer frame resolves the module, then the
 * category, then the report, filtering each list by the current user's enable, priority and access
 * rows. The inner frame then loads the selected report's view tabs and data. Other handlers serve
 * field lists, save field order and visibility, annotations and a per-user pinned time period.
 * Each handler reads a request JSON, writes its result into the ResponseBuilder and returns an int
 * status, 0 on success. Optional adapters from ReportsFactory may rewrite queries, fetched
 * DataObjects or the final response at fixed points.
 */
package com.calvodex.ads.fw.common.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.calendar.util.CalendarUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.reports.adapter.DataFetchAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsHandlerInterface;
import com.calvodex.ads.fw.common.reports.adapter.ReportsQueryAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsResponseAdapter;
import com.calvodex.ads.fw.common.reports.util.DataFetchUtil;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.reports.util.ViewsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.SingleKeyMultiValHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every handler is stateless apart from the static isUserFields flag, so concurrent requests share
 * nothing but that flag and the database.
 */
public class ReportsHandler implements ReportsHandlerInterface {
	/**
	 * Chooses how saveFields stores field choices: shared per report when false, per user through
	 * saveUserFields when true.
	 */
	private static boolean isUserFields = false;
	static {
		// Read once, when the class loads; if reading the property throws, the exception is
		// swallowed and the flag keeps its default of false.
		try {
			isUserFields = Boolean.valueOf(ObjectFactory.getServiceProperty("ads.report.fields.is_user_based", "false"));
		} catch (Exception e) {
		}
	}
	@Override
	public int getOuterFrameData(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception {
		JSONObject result = new JSONObject();
		long selectedModuleId = reqJSONObject.optLong("MODULE_ID");
		long selectedCategoryId = reqJSONObject.optLong("CATEGORY_ID");
		long selectedReportId = reqJSONObject.optLong("REPORT_ID");
		long userId = UserHandler.getUserId();
		boolean refreshFullPage = reqJSONObject.optBoolean("REFRESH_FULL_PAGE", false);
		result = prepareOuterFrameData(reqJSONObject, selectedModuleId, selectedCategoryId, selectedReportId, userId, result, requestHandler,refreshFullPage);
		responseBuilder.setResponse(result);
		return 0;
	}

	/**
	 * Resolves module, category and report in that order, because each later choice depends on the
	 * lists built from the earlier one. Each level is added to the result only when the request
	 * did not pin it or when a full refresh is asked for. MODULE_INDEX and CATEGORY_INDEX are
	 * positions in the filtered lists and match the INDEX values written by getModulesData and
	 * getCategoriesData.
	 */
	private JSONObject prepareOuterFrameData(JSONObject reqJSONObject, long selectedModuleId, long selectedCategoryId, long selectedReportId, Long userId, JSONObject result, ClientRequestHandler requestHandler,boolean refreshFullPage) throws Exception {
		String outerFrameVersion = reqJSONObject.optString("OUTER_FRAME_VERSION","v1");
		int moduleIndex = reqJSONObject.optInt("MODULE_INDEX",-1);
		int categoryIndex = reqJSONObject.optInt("CATEGORY_INDEX",-1);
		ADSResourceBundle i18n = I18N.getInstance().getBundle(UserHandler.getUserId());
		// The default report is used only when the request gives no report, category, module or
		// module index; a MODULE_INDEX of 0 is still a selection, so the default is skipped.
		if(selectedReportId == 0 && selectedCategoryId == 0 && selectedModuleId == 0 && moduleIndex == -1)
		{
			//nothing selected, fall back to the user's default report
			Criteria defCriteria = new Criteria(Column.getColumn("FwUserDefaultReports", "USER_ID"), userId, Criteria.EQUAL);
			DataObject dobj = DBHandler.getPersistenceObject().get("FwUserDefaultReports", defCriteria);
			if(!dobj.isEmpty())
			{
				selectedReportId =(Long) dobj.getFirstValue("FwUserDefaultReports", "REPORT_ID");
			}
		}
		// The outer-frame query adapter may reshape the reports query before it runs, and the
		// data-object adapter may then filter the fetched rows; both are optional.
		SelectQuery query = ReportsUtil.getReportsTableSelectQuery();
		ReportsQueryAdapter queryAdapter = ReportsFactory.getInstance().getOuterFrameQueryAdapter();
		if(queryAdapter != null) {
			query = queryAdapter.getModifiedQuery(reqJSONObject, query);
		}
		DataObject dobj = DBHandler.getPersistenceObject().get(query);
		queryAdapter = ReportsFactory.getInstance().getOuterFrameDataObjectAdapter();
		if(queryAdapter != null) {
			dobj = queryAdapter.getModifiedDataObject(dobj);
		}
		// Holds the user's group, category and report override rows that the filtering helpers
		// consult.
		DataObject userDO =DBHandler.getPersistenceObject().get(ReportsUtil.getReportsUserTableSelectQuery(userId));

			//If Module ID & Category ID is Zero then its First Time Load.
			//Module data is also added on a full page refresh
            if((selectedModuleId == 0 && selectedCategoryId == 0) || refreshFullPage) {
				JSONObject modules = new JSONObject();
				boolean includeCategories = outerFrameVersion.equals("v2");
				// With v2 each module also carries its filtered CATEGORIES, so the client can
				// render both levels from one response.
				JSONArray modulesList = getModulesData(dobj,userDO,includeCategories);
				modules.put("DATA", modulesList);
				// An empty module list after filtering means the user can see nothing, and status
				// 11063 is thrown.
				if (modulesList.length() == 0) {
					throw BaseStatusCode.getBaseStatusCode(11063);
				}
				// A selected report decides the module first; only when that lookup gives 0 does
				// the module index, or else the first module, apply. For example, MODULE_INDEX 5
				// with three modules falls back to module 0.
				selectedModuleId = ReportsUtil.getModuleId(selectedReportId);
				if (selectedModuleId == 0) {
					if (moduleIndex != -1 && moduleIndex < modulesList.length()) {
						selectedModuleId = modulesList.getJSONObject(moduleIndex).getLong("ID");
					} else {
						selectedModuleId = modulesList.getJSONObject(0).getLong("ID");
					}
				}
				// A given category overrides both choices above, so the module always matches the
				// selected category.
				if(selectedCategoryId != 0){
					selectedModuleId = ReportsUtil.getModuleIDforCatgoryID(selectedCategoryId);
				}
				modules.put("SELECTED", selectedModuleId);
				result.put("REPORTS_MODULES", modules);
			}

			//Category data is added when no category is selected or on a full page refresh
            if (selectedCategoryId == 0 || refreshFullPage) {
				boolean isCategoryAvailable = false;
				JSONObject categories = new JSONObject();
				JSONArray categoriesList = getCategoriesData(dobj, userDO, selectedModuleId);
				categories.put("DATA", categoriesList);
				//If Category available, it is assumed valid category, in first time load
				isCategoryAvailable = !categoriesList.isEmpty();
				//If Category selected inorder to avoid invalid category check against selected category and get single selected category
				if(selectedCategoryId != 0)
				{
					isCategoryAvailable = false;
					for(Object category : categoriesList)
					{
						if (((JSONObject) category).get("ID").equals(selectedCategoryId)) {
							isCategoryAvailable = true;
						}
					}
				}
				if (!isCategoryAvailable) {
					throw BaseStatusCode.getBaseStatusCode(11063);
				}
				// A selected report forces its own category, and that category must be visible to
				// the user too, so a report in a disabled category is rejected rather than shown.
				if (selectedReportId != 0) {
					selectedCategoryId = ReportsUtil.getCategoryId(selectedReportId);
					isCategoryAvailable = false;
					for (int i = 0; i < categoriesList.length(); i++) {
						if (categoriesList.getJSONObject(i).getLong("ID") == selectedCategoryId) {
							isCategoryAvailable = true;
							break;
						}
					}
					if (!isCategoryAvailable) {
						throw BaseStatusCode.getBaseStatusCode(11063);
					}
				} else {
					// The category index wins over a category id sent with a full refresh. For
					// example, CATEGORY_ID 42 with CATEGORY_INDEX 0 selects the first listed
					// category. Without an index and with no category, the first category is used.
					if(categoryIndex != -1 && categoryIndex < categoriesList.length()){
						selectedCategoryId = categoriesList.getJSONObject(categoryIndex).getLong("ID");
					}else if (selectedCategoryId == 0) {
						selectedCategoryId = categoriesList.getJSONObject(0).getLong("ID");
						selectedReportId = 0;
					}
				}
				// Looked up in the unfiltered reports DataObject only to get the category's
				// localized display name.
				Row selctedCategoryRow = dobj.getRow("FwReportsCategories", new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), selectedCategoryId, Criteria.EQUAL));
				categories.put("SELECTED", selectedCategoryId);
				categories.put("SELECTED_TITLE", ReportsUtil.getDisplayName(selctedCategoryRow,"CATEGORY_NAME",i18n));
				result.put("REPORTS_CATEGORIES", categories);
			}

			// Groups come from the chosen category and are then filtered in place; the returned id
			// is 0 when the selected report sits in a group or report the user cannot see.
			JSONArray groupsList = ReportsUtil.getReportsGroups(dobj, selectedCategoryId);
		selectedReportId = handleGroupAndReportData(groupsList,userDO,userId,selectedReportId);
		String selectedReportName = null;
		if(groupsList.length() > 0) {
			// When no usable report remains, the first report of the first group with a non-empty
			// LIST is chosen, which also gives its name without another lookup.
			if (selectedReportId == 0) {
				for (int i = 0; i < groupsList.length(); i++) {
					JSONObject selectedReportJSONObj = groupsList.getJSONObject(i).getJSONArray("LIST").optJSONObject(0);
					if (selectedReportJSONObj != null) {
						selectedReportId = selectedReportJSONObj.getLong("ID");
						selectedReportName = selectedReportJSONObj.getString("NAME");
						break;
					}
				}
			} else {
				selectedReportName = ReportsUtil.getReportName(selectedReportId);
			}
		}
		// REPORTS_GROUPS is left out when no report could be picked, so the client receives no
		// group list at all in that case.
		if (selectedReportId != 0 && selectedReportName != null) {
			JSONObject groups = new JSONObject();
			groups.put("DATA", groupsList);
			groups.put("SELECTED", selectedReportId);
			groups.put("SELECTED_REPORT_TITLE",selectedReportName);
			result.put("REPORTS_GROUPS", groups);
		}

		// The response adapter sees the fetched reports DataObject as well as the built result and
		// may replace the result entirely.
		ReportsResponseAdapter responseAdapter =ReportsFactory.getInstance().getOuterFrameDataAdapter();
		if(responseAdapter != null) {
			result = responseAdapter.getModifiedResponse(reqJSONObject, dobj, result);
		}
		return result;
	}

	/**
	 * Filters groupsList and each group's LIST in place for one user and returns the selected
	 * report id, or 0 if that report was removed. A FwReportsGroupsVsUsers row overrides the
	 * group's own IS_ENABLED and supplies its PRIORITY. The userId argument is not read here.
	 */
	private static long handleGroupAndReportData(JSONArray groupsList, DataObject userDO, Long userId, long selectedReportId) throws Exception {
		boolean manualSortRequired = false;
		for (int i = 0; i < groupsList.length(); i++) {
			JSONObject group = groupsList.getJSONObject(i);
			Long groupId = group.getLong("ID");
			Criteria criteria = new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "GROUP_ID"), groupId, Criteria.EQUAL);
			Row row = userDO.getRow("FwReportsGroupsVsUsers", criteria);
			boolean isEnabled = row != null ? (Boolean) row.get("IS_ENABLED") : group.getBoolean("IS_ENABLED");
			// A disabled group is dropped as a whole, and if it held the selected report the
			// selection is cleared.
			if (!isEnabled) {
				if (selectedReportId != 0) {
					JSONArray reportList = group.getJSONArray("LIST");
					for (int j = 0; j < reportList.length(); j++) {
						JSONObject reports = reportList.getJSONObject(j);
						Long reportId = reports.getLong("ID");
						if (reportId == selectedReportId) {
							selectedReportId = 0;
							break;
						}
					}
				}
				// The post-decrement keeps the loop index pointing at the element that shifted
				// into this slot. For example, removing index 1 of [A,B,C] makes C index 1, and
				// the next pass reads index 1 again.
				groupsList.remove(i--);
			} else {
				if (row != null) {
					group.put("PRIORITY", row.get("PRIORITY"));
					manualSortRequired = true;
				}
				//For each report in grp
				JSONArray reportList = group.optJSONArray("LIST");
				boolean manualReportSortRequired = false;
				for (int j = 0; j < reportList.length(); j++) {
					//For each report check for user access
					JSONObject reports = reportList.getJSONObject(j);
					long reportId = reports.getLong("ID");
					Criteria reportCriteria = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportId, Criteria.EQUAL);
					Row reportRow = userDO.getRow("FwReportsVsUsers", reportCriteria);
					if (reportRow != null) {
						boolean isReportEnabled = (Boolean) reportRow.get("IS_ENABLED");
						if (reports.getBoolean("IS_ENABLED") && isReportEnabled) {
							reports.put("PRIORITY", reportRow.get("PRIORITY"));
							manualReportSortRequired = true;
						} else {
							if (selectedReportId != 0 && (selectedReportId == reportId)) {
								//no access selected switch it to zero
								selectedReportId = 0;
							}
							reportList.remove(j--);
						}
					} else if (Boolean.parseBoolean((String) ReportsUtil.getPropertyValue("ACCESS_CONTROL_WITH_USERS_TABLE", "false"))) {
						//Report Vs Users entry not found
						reportList.remove(j--);
					}
				}
				// A group left with no visible reports is dropped, so callers never receive an
				// empty group.
				if (reportList.length() == 0) {
					groupsList.remove(i--);
				} else {
					//reportList changed sort it on priority column
					if (manualReportSortRequired) {
						// Sorting happens only when at least one report received a user PRIORITY;
						// otherwise the order from the query is kept.
						JSONUtil.sortJSONArray(reportList, "PRIORITY", true);
					}
					group.put("LIST", reportList);
				}
			}
		}
		// Groups are re-sorted only if some group got a user PRIORITY, in the same way as reports.
		if (manualSortRequired) {
			JSONUtil.sortJSONArray(groupsList, "PRIORITY", true);
		}
		return selectedReportId;
	}

	/**
	 * Drops modules that have no visible category, since the user could not open anything in them.
	 * INDEX counts only kept modules, so it equals the final position. For example, with modules
	 * A, B and C where B is empty, A gets INDEX 0 and C gets INDEX 1, and C sits at position 1.
	 */
	private JSONArray getModulesData(DataObject reportsDO, DataObject userDO, boolean includeCategories) throws Exception{
		JSONArray modulesList = ReportsUtil.getReportsModules(reportsDO);
		int index = 0;
		for (int i = 0; i < modulesList.length(); i++) {
			long id = modulesList.getJSONObject(i).getLong("ID");
			JSONArray categoriesList = getCategoriesData(reportsDO,userDO, id);
			if(categoriesList.length()==0){
				if (modulesList.length() >= 1) {
				modulesList.remove(i--);
				}
				continue;
			}
			if(includeCategories){
				modulesList.getJSONObject(i).put("CATEGORIES", categoriesList);
			}
			modulesList.getJSONObject(i).put("INDEX",index++);
		}
		return modulesList;
	}

	/**
	 * Returns the module's categories the user may see, each with an INDEX equal to its final
	 * position. A FwReportsCategoriesVsUsers row overrides the category's IS_ENABLED and adds its
	 * PRIORITY.
	 */
	private static JSONArray getCategoriesData(DataObject dobj, DataObject userDO, Long selectedModuleId) throws Exception {
		JSONArray categoriesArray = ReportsUtil.getReportsCategories(dobj, selectedModuleId);
		boolean manualSortRequired = false;
		List<JSONObject> categoriesList = new ArrayList<>();
		for (int i = 0; i < categoriesArray.length(); i++) {
			JSONObject category = categoriesArray.getJSONObject(i);
			Long categoryId = category.getLong("ID");
			Criteria criteria = new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "CATEGORY_ID"), categoryId,Criteria.EQUAL);
			Row row = userDO.getRow("FwReportsCategoriesVsUsers", criteria);
			boolean isEnabled = row != null ? (Boolean) row.get("IS_ENABLED") : category.getBoolean("IS_ENABLED");
			if (!isEnabled) {
				// The disabled category is removed from the array and never added to the list, so
				// both collections hold the same enabled categories in the same order.
				categoriesArray.remove(i--);
			} else {
				if (row != null) {
					category.put("PRIORITY", row.get("PRIORITY"));
					manualSortRequired = true;
				}
				categoriesList.add(category);
			}
		}
		// The comparator orders by PRIORITY only between categories of the same MODULE_ID and
		// treats categories of different modules as equal. Missing values count as 0 through
		// optLong. The array is rebuilt from the sorted list only in this case.
		if (manualSortRequired) {
			Collections.sort(categoriesList,new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject obj1, JSONObject obj2) {
					Long moduleID1=obj1.optLong("MODULE_ID");
					Long moduleID2=obj2.optLong("MODULE_ID");
					Long priority1=obj1.optLong("PRIORITY");
					Long priority2=obj2.optLong("PRIORITY");
					if(moduleID1.equals(moduleID2)) {
						return priority1.compareTo(priority2);
					}
					return 0;
				}
			});
			categoriesArray = new JSONArray(categoriesList);
		}
		// INDEX is assigned after any sort, so the CATEGORY_INDEX a client sends back picks the
		// same element in prepareOuterFrameData.
		int index = 0;
		for(Object category:categoriesArray)
		{
			((JSONObject)category).put("INDEX",index++);
		}
		return categoriesArray;
	}

	@Override
	public int getInnerFrameData(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception {
		JSONObject result = new JSONObject();
		int statusCode = 0;
		long reportId = reqJSONObject.getLong("REPORT_ID");
		long viewId = reqJSONObject.optLong("VIEW_ID",0l);
		JSONObject crit = reqJSONObject.optJSONObject("CRITERIA");
		ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
		// The optional reports adapter is told about every inner-frame request for this report
		// before any data is loaded.
		if(reportsAdapter != null) {
			reportsAdapter.addMetrackerReportEntry(reportId);
		}
		Object data = ReportsUtil.getReportTypeDetails(reportId, null);
		Row row = (Row) data;
		String reportType = (String) row.get("REPORT_TYPE");
		result.put("REPORT_TITLE",ReportsUtil.getReportName(reportId));
		result.put("REPORT_TYPE", reportType);
		if (!reportType.equalsIgnoreCase("custom_widget")) {
			if (reportType.equalsIgnoreCase("adstable")) {
				result.put("TABLE_UNAME", ReportsUtil.getADSUITableName(reportId));
			}
			boolean hasViews = (Boolean) row.get("HAS_VIEWS");
			result.put("HAS_VIEWS", hasViews );
			JSONObject viewTabs = new JSONObject();
			JSONArray viewTabsList  = ViewsUtil.getViewTabs(reportId);
			long selectedViewTabId = 0;
			if (viewTabsList.length()>0){
				// The view tab is chosen by the explicit VIEW_ID first, then by VIEW_ID inside
				// CRITERIA, then by the first tab. It stays 0 when the report has no tabs.
				selectedViewTabId = (viewId !=0 ? viewId :
										crit !=null && crit.has("VIEW_ID") ?crit.getLong("VIEW_ID"): viewTabsList.getJSONObject(0).getLong("ID"));
			}
			try {
				// Reports with views return the tab list and, if a tab is selected, that tab's
				// data; other reports return REPORT_DATA, scoped to the tab when one was resolved.
				if(hasViews)
				{
					viewTabs.put("DATA", viewTabsList);
					if(viewTabsList.length()>0 && selectedViewTabId != 0)
					{
						viewTabs.put("SELECTED", selectedViewTabId);
						JSONObject views = DataFetchUtil.getViewTabData(reportId, selectedViewTabId, requestHandler);
						result.put("VIEWS", views);
					}
					result.put("VIEW_TABS", viewTabs);
				}
				else
				{
					JSONObject reportData = null;
					if(selectedViewTabId != 0){
						reportData = DataFetchUtil.getReportData(reportId, selectedViewTabId, requestHandler);
					}else {
						reportData = DataFetchUtil.getReportData(reportId, requestHandler);
					}
					result.put("REPORT_DATA", reportData);
				}
			}
			catch (BaseStatusCode bs) {
				// Only the no-data case is turned into a normal response with an empty REPORT_DATA
				// and the message key in ERROR_LABEL; any other status code is rethrown.
				if(bs.getOrgStatusCode() == 11065L) {//NO_DATA_FOUND
					result.put("REPORT_DATA", new JSONObject());
					result.put("VIEW_TABS", viewTabs);
					result.put("ERROR_LABEL", bs.getDisplayTextKey());
				}
				else {
					throw bs;
				}
			}
		}
        ReportsResponseAdapter responseAdapter =ReportsFactory.getInstance().getInnerFrameDataAdapter();
        if(responseAdapter != null) {
        	// The isAdminReq request parameter is copied into the caller's request JSON so the
        	// adapter can read it; this changes the object that was passed in.
        	reqJSONObject.put("IS_ADMIN_REQUEST", requestHandler.getRequestParameter("isAdminReq"));
            result = responseAdapter.getModifiedResponse(reqJSONObject, result);
			statusCode = result.optInt("STATUS_CODE",statusCode);
        }
		responseBuilder.setResponse(result);
		return statusCode;
	}

	/**
	 * Loads the data of one view tab. A no-data status becomes an empty VIEWS object with an
	 * ERROR_LABEL, and the optional view-tab adapter may then change the result.
	 */
	public static int getViewTabData(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception {
		JSONObject result = new JSONObject();
		long reportId = reqJSONObject.getLong("REPORT_ID");
		long viewTabId = reqJSONObject.getLong("VIEW_TAB_ID");

		try{
			JSONObject viewData = DataFetchUtil.getViewTabData(reportId, viewTabId, requestHandler);
			result.put("VIEWS", viewData);
		}
		catch (BaseStatusCode bs) {
			// The expected code is taken from a BaseStatusCode built for 11065, so the comparison
			// uses the same mapping as the code that threw.
			if(bs.getOrgStatusCode() == BaseStatusCode.getBaseStatusCode(11065).getOrgStatusCode()) {//NO_DATA_FOUND
				result.put("VIEWS", new JSONObject());
				result.put("ERROR_LABEL", bs.getDisplayTextKey());
			}
			else {
				throw bs;
			}
		}
        ReportsResponseAdapter responseAdapter =ReportsFactory.getInstance().getViewTabDataAdapter();
        if(responseAdapter != null) {
            result = responseAdapter.getModifiedResponse(reqJSONObject, result);
        }
        responseBuilder.setResponse(result);
		return 0;
	}

	/**
	 * VIEWFIELD is optional here and is passed on as null when absent; the optional top/least
	 * adapter may rewrite the fetched result.
	 */
	public static int getTopLeastData(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception {
		long reportId = reqJSONObject.getLong("REPORT_ID");
		String fieldName = reqJSONObject.optString("VIEWFIELD", null);
		JSONObject result =DataFetchUtil.getTopLeastData(reportId, fieldName,requestHandler);
		ReportsResponseAdapter responseAdapter =ReportsFactory.getInstance().getTopLeastDataAdapter();
		if(responseAdapter != null) {
			result = responseAdapter.getModifiedResponse(reqJSONObject, result);
		}
		responseBuilder.setResponse(result);
		return 0;
	}

	/**
	 * Unlike getTopLeastData, VIEWFIELD is required, since getString throws when the key is
	 * missing, and no response adapter is applied. Both this method and getLeastData fetch through
	 * the TOPLEAST view-type handler.
	 */
	public static int getTopData(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception {
		long reportId = reqJSONObject.getLong("REPORT_ID");
		String fieldName = reqJSONObject.getString("VIEWFIELD");
		DataFetchAdapter dataFetchAdapter = DataFetchUtil.getDataFetchAdapter(ViewsUtil.getViewTypeHandler("TOPLEAST"));
		JSONObject result = DataFetchUtil.getTopData(dataFetchAdapter, reportId, fieldName, requestHandler);
		responseBuilder.setResponse(result);
		return 0;
	}

	public static int getLeastData(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception {
		long reportId = reqJSONObject.getLong("REPORT_ID");
		String fieldName = reqJSONObject.getString("VIEWFIELD");
		DataFetchAdapter dataFetchAdapter = DataFetchUtil.getDataFetchAdapter(ViewsUtil.getViewTypeHandler("TOPLEAST"));
		JSONObject result = DataFetchUtil.getLeastData(dataFetchAdapter, reportId, fieldName, requestHandler);
		responseBuilder.setResponse(result);
		return 0;
	}

	/**
	 * The whole response comes from the pin adapter; without one the client receives an empty
	 * object. getCriteriaFields and addRemoveFields follow the same pattern.
	 */
	public static int pinToDashboard(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception {
		JSONObject result = new JSONObject();
		ReportsResponseAdapter responseAdapter =ReportsFactory.getInstance().pinToDashboardAdapter();
		if(responseAdapter != null) {
			result = responseAdapter.getModifiedResponse(reqJSONObject, result);
		}
		responseBuilder.setResponse(result);
		return 0;
	}

	public static int getCriteriaFields(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception {
		JSONObject result = new JSONObject();
		ReportsResponseAdapter responseAdapter = ReportsFactory.getInstance().getCriteriaFieldsAdapter();
		if(responseAdapter != null) {
			result = responseAdapter.getModifiedResponse(reqJSONObject, result);
		}
		responseBuilder.setResponse(result);
		return 0;
	}

	/**
	 * Lists only fields that are enabled, clickable, filterable and not hidden. Both id and value
	 * carry the field key, while fieldId carries the numeric id, and the title is translated into
	 * the requesting user's language.
	 */
	public static int getFilterFields(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception {
		JSONObject result = new JSONObject();
		ADSResourceBundle instance = I18N.getInstance().getBundle(requestHandler.getUserID());
		JSONArray availableFields = new JSONArray();
		long reportId = reqJSONObject.getLong("REPORT_ID");
		List<SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo>> allFields = FieldsUtil.getTableFieldHolders(reportId);
		for (SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo> fieldsInfo : allFields) {
			ReportsFieldInfo fieldInfo = fieldsInfo.getKey();
			if(fieldInfo.isEnabled() && fieldInfo.isClickable() && fieldInfo.isFilterable() && !fieldInfo.isHidden()){
				JSONObject field = new JSONObject();
				field.put("id", fieldInfo.getFieldKey());
				field.put("fieldId", fieldInfo.getFieldId());
				field.put("value", fieldInfo.getFieldKey());
				field.put("title", instance.getString(fieldInfo.getDisplayName()));
				field.put("type", fieldInfo.getFieldTypeClientID());
				field.put("runTimeType", fieldInfo.getRunTimeTypeClientID());
				availableFields.put(field);
			}
		}
		result.put("AVAILABLE_FIELDS", availableFields);
		ReportsResponseAdapter responseAdapter = ReportsFactory.getInstance().getFilterFieldsAdapter();
		if(responseAdapter != null) {
			result = responseAdapter.getModifiedResponse(reqJSONObject, result);
		}
		responseBuilder.setResponse(result);
		return 0;
	}

	public static int addRemoveFields(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception {
		JSONObject result = new JSONObject();
		ReportsResponseAdapter responseAdapter = ReportsFactory.getInstance().addRemoveFieldsAdapter();
			if(responseAdapter != null) {
				result = responseAdapter.getModifiedResponse(reqJSONObject, result);
			}
		responseBuilder.setResponse(result);
		return 0;
	}

	@Deprecated
	public static int getFields(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception {
		JSONObject result = new JSONObject();
		ADSResourceBundle instance = I18N.getInstance().getBundle(Long.valueOf(reqJSONObject.optLong("USER_ID")));
		JSONArray availableFields = new JSONArray();
		JSONArray selectedFields = new JSONArray();
		long reportId = reqJSONObject.getLong("REPORT_ID");
		List<SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo>> allFields = FieldsUtil.getTableFieldHolders(reportId);
		for (SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo> fieldsInfo : allFields) {
			ReportsFieldInfo fieldInfo = fieldsInfo.getKey();
			if(!fieldInfo.isHidden()){
				JSONObject field = new JSONObject();
				field.put("id", fieldInfo.getFieldId());
				field.put("field", fieldInfo.getFieldKey());
				field.put("title", instance.getString(fieldInfo.getDisplayName()));
				field.put("is_mandatory", fieldInfo.isMandatory());
				field.put("FIELD_ID",fieldInfo.getFieldId());
				field.put("DISPLAY_NAME",fieldInfo.getDisplayName());
				availableFields.put(field);
				if (fieldInfo.isEnabled()) {
					selectedFields.put(field);
				}
			}
		}
		result.put("AVAILABLE_FIELDS", availableFields);
		result.put("SELECTED_FIELDS", selectedFields);
		ReportsResponseAdapter responseAdapter =ReportsFactory.getInstance().getFieldsAdapter();
		if(responseAdapter != null) {
			result = responseAdapter.getModifiedResponse(reqJSONObject, result);
		}
		responseBuilder.setResponse(result);
		return 0;
	}

	/**
	 * The manage-access check runs before the UPDATE, so the write happens only after that check
	 * returns.
	 */
	public static int saveAnnotation(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception {
		JSONObject result = new JSONObject();
		long reportId = reqJSONObject.getLong("REPORT_ID");
		String annotation = reqJSONObject.getString("ANNOTATION");
		ReportsUtil.checkManageAccessForReport(reportId);
		UpdateQuery updateQuery = new UpdateQueryImpl("FwReports");
		updateQuery.setUpdateColumn("ANNOTATION", annotation);
		updateQuery.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, Criteria.EQUAL));
		DBHandler.getPersistenceObject().update(updateQuery);
		responseBuilder.setResponse(result);
		return 0;
	}

	/**
	 * resetFields takes precedence over the per-user mode. In the shared mode every field of the
	 * report is first disabled, and then the listed fields are re-enabled with PRIORITY equal to
	 * their position plus one. For example, FIELDS [{id:7},{id:3}] gives field 7 priority 1 and
	 * field 3 priority 2, and leaves every other field disabled.
	 */
	public static int saveFields(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception {
		JSONObject result = new JSONObject();
		long reportId = reqJSONObject.getLong("REPORT_ID");
		if(reqJSONObject.optBoolean("resetFields")) {
			return resetFields(reqJSONObject, responseBuilder);
		}
		if (isUserFields) {
			return saveUserFields(reqJSONObject, responseBuilder);
		}
		UpdateQuery updateQuery = new UpdateQueryImpl("FwReportsVsADSFields");
		updateQuery.setCriteria(new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId, Criteria.EQUAL));
		updateQuery.setUpdateColumn("IS_ENABLED", false);
		DBHandler.getPersistenceObject().update(updateQuery);
		// Loaded after the bulk disable, so the rows already show IS_ENABLED false and only the
		// listed fields are switched back on.
		DataObject dobj = DBHandler.getPersistenceObject().get("FwReportsVsADSFields", new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId, Criteria.EQUAL));
		// FIELDS may arrive as an array or as its string form; String.valueOf and re-parsing
		// accept both.
		JSONArray fields = new JSONArray(String.valueOf(reqJSONObject.get("FIELDS")));
		for (int i = 0; i < fields.length(); i++) {
			long fieldId = fields.getJSONObject(i).getLong("id");
			Criteria criteria = new Criteria(Column.getColumn("FwReportsVsADSFields", "FIELD_ID"), fieldId, Criteria.EQUAL);
			Row row = dobj.getRow("FwReportsVsADSFields", criteria);
			// An id with no mapping row yet gets a new enabled row named by the request's
			// DISPLAY_NAME. A hidden field's row is left unchanged and so stays disabled after the
			// bulk update.
			if (row == null) {
				row = new Row("FwReportsVsADSFields");
				row.set("REPORT_ID", reportId);
				row.set("FIELD_ID", fieldId);
				row.set("DISPLAY_NAME", fields.getJSONObject(i).getString("DISPLAY_NAME"));
				row.set("PRIORITY", (i + 1));
				row.set("IS_ENABLED", true);
				dobj.addRow(row);
			} else if (!row.get("IS_HIDDEN").equals(true)) {
				row.set("PRIORITY", (i + 1));
				row.set("IS_ENABLED", true);
				dobj.updateRow(row);
			}
		}
		DBHandler.getPersistenceObject().update(dobj);
		ReportsResponseAdapter responseAdapter = ReportsFactory.getInstance().getSaveFieldsAdapter();
		if(responseAdapter != null) {
			result = responseAdapter.getModifiedResponse(reqJSONObject, result);
		}
		responseBuilder.setResponse(result);
		return 0;
	}

	/**
	 * One UPDATE copies DEFAULT_IS_ENABLED and DEFAULT_PRIORITY into IS_ENABLED and PRIORITY for
	 * every field of the report. It shares the save-fields response adapter.
	 */
	private static int resetFields(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception{
		JSONObject result = new JSONObject();
		long reportId = reqJSONObject.getLong("REPORT_ID");
		UpdateQuery updateQuery = new UpdateQueryImpl("FwReportsVsADSFields");
		updateQuery.setCriteria(new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId, Criteria.EQUAL));
		updateQuery.setUpdateColumn("IS_ENABLED", Column.getColumn("FwReportsVsADSFields", "DEFAULT_IS_ENABLED"));
		updateQuery.setUpdateColumn("PRIORITY", Column.getColumn("FwReportsVsADSFields", "DEFAULT_PRIORITY"));
		DBHandler.getPersistenceObject().update(updateQuery);
		ReportsResponseAdapter responseAdapter = ReportsFactory.getInstance().getSaveFieldsAdapter();
		if(responseAdapter != null) {
			result = responseAdapter.getModifiedResponse(reqJSONObject, result);
		}
		responseBuilder.setResponse(result);
		return 0;
	}


	/**
	 * Stores the field order and visibility for the current user in FwReportsUserFields, linked to
	 * the shared row through MAPPING_ID, which holds that row's UNIQUE_ID. Fields missing from the
	 * request keep their earlier user rows, unlike the shared mode. Each id is expected to exist
	 * among the report's field rows.
	 */
	public static int saveUserFields(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception {
		JSONObject result = new JSONObject();
		long userID=UserHandler.getUserId();
		long reportId = reqJSONObject.getLong("REPORT_ID");
		DataObject fwReportsVsFieldsDObj = DBHandler.getPersistenceObject().get("FwReportsVsADSFields", new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId, Criteria.EQUAL));
		Criteria userIdcrit=new Criteria(Column.getColumn("FwReportsUserFields","USER_ID"),userID,Criteria.EQUAL);
		// Loads the user's field rows for all reports; a match by MAPPING_ID narrows them to this
		// report's fields.
		DataObject dataObj=DBHandler.getPersistenceObject().get("FwReportsUserFields", userIdcrit);

		JSONArray fields = new JSONArray(String.valueOf(reqJSONObject.get("FIELDS")));
		for (int i = 0; i < fields.length(); i++) {
			JSONObject fieldObject = fields.getJSONObject(i);
			long fieldId = fieldObject.getLong("id");
			Row fwReportsVsFieldsRow = fwReportsVsFieldsDObj.getRow("FwReportsVsADSFields", new Criteria(Column.getColumn("FwReportsVsADSFields", "FIELD_ID"), fieldId, Criteria.EQUAL));
			if (!fwReportsVsFieldsRow.get("IS_HIDDEN").equals(true)) {
				Long uniqueID=(Long)fwReportsVsFieldsRow.get("UNIQUE_ID");
				Row fieldRow = dataObj.getRow("FwReportsUserFields", new Criteria(Column.getColumn("FwReportsUserFields","MAPPING_ID"), uniqueID, Criteria.EQUAL));
				boolean isAdd = fieldRow == null;
				fieldRow = (isAdd ? new Row("FwReportsUserFields") : fieldRow);
				fieldRow.set("MAPPING_ID", fwReportsVsFieldsRow.get("UNIQUE_ID"));
				fieldRow.set("PRIORITY", (i + 1));
				// A field without is_visible counts as visible.
				fieldRow.set("IS_ENABLED", fieldObject.optBoolean("is_visible", true));
				fieldRow.set("USER_ID", userID);
				if (isAdd) {
					dataObj.addRow(fieldRow);
				} else {
					dataObj.updateRow(fieldRow);
				}
			}
		}
		DBHandler.getPersistenceObject().update(dataObj);
		ReportsResponseAdapter saveUserFieldsResponseAdapter = ReportsFactory.getInstance().saveUserFieldsResponseAdapter();
		if(saveUserFieldsResponseAdapter != null) {
			result = saveUserFieldsResponseAdapter.getModifiedResponse(reqJSONObject, result);
		}
		responseBuilder.setResponse(result);
		return 0;
	}

	/**
	 * Lists the categories the given user can see as id/title pairs under REPORTFORMATS. Module id
	 * 0 is passed to the category helper, and the outer-frame query and data-object adapters apply
	 * here as well.
	 */
	public static int getAllCategories(JSONObject reqJSONObject, ResponseBuilder responseBuilder, Long userId) throws Exception {

	    SelectQuery query = ReportsUtil.getReportsTableSelectQuery(false);
	    ReportsUtil.selectReportsCategoriesColumns(query);
	    ReportsQueryAdapter queryAdapter = ReportsFactory.getInstance().getOuterFrameQueryAdapter();
	       if(queryAdapter != null) {
	           query = queryAdapter.getModifiedQuery(reqJSONObject, query);
	       }
	    DataObject dobj = DBHandler.getPersistenceObject().get(query);
	    queryAdapter = ReportsFactory.getInstance().getOuterFrameDataObjectAdapter();
	       if(queryAdapter != null) {
	           dobj = queryAdapter.getModifiedDataObject(dobj);
	       }

	    // Selects the category-related user columns, including FwReportsCategoriesVsUsers, which
	    // getCategoriesData reads.
	    SelectQuery selectQuery = ReportsUtil.getReportsUserTableSelectQuery(userId, false);
	    ReportsUtil.selectCategoriesVsUsersColumns(selectQuery);
	    ReportsUtil.selectReportsCategoriesColumns(selectQuery);
	    DataObject userDO = DBHandler.getPersistenceObject().get(selectQuery);
		JSONArray categoriesList = getCategoriesData(dobj, userDO, 0L);
		JSONArray resultArray = new JSONArray();
		for(int i=0; i<categoriesList.length(); i++) {
			JSONObject categoryData = categoriesList.getJSONObject(i);
			JSONObject resultJSON = new JSONObject();
			resultJSON.put("id", categoryData.get("ID"));
			resultJSON.put("title", categoryData.get("TITLE"));
			resultArray.put(resultJSON);
		}
		responseBuilder.setResponse(new JSONObject().put("REPORTFORMATS", resultArray));
		return 0;
	}

	/**
	 * REPORTGROUP carries a category id. The reports are read through the lite persistence, and
	 * the user rows through the full one.
	 */
	public static int getReportListforCategory(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception {
		JSONObject result = new JSONObject();
		JSONObject groups = new JSONObject();
		long categoryId = reqJSONObject.getLong("REPORTGROUP");
		SelectQuery selectQuery = ReportsUtil.getReportsTableSelectQuery();
		selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), categoryId, Criteria.EQUAL));
		ReportsQueryAdapter predefinedReportsFilterQueryAdapter = ReportsFactory.getInstance().predefinedReportsFilterQueryAdapter();
		if(predefinedReportsFilterQueryAdapter != null){
			selectQuery = predefinedReportsFilterQueryAdapter.getModifiedQuery(reqJSONObject, selectQuery);
		}
		DataObject dataObject = DBHandler.getPersistenceLiteObject().get(selectQuery);
		JSONArray groupsList = ReportsUtil.getReportsGroups(dataObject, categoryId);
		Long userID = UserHandler.getUserId();
		// Called only for its in-place filtering and sorting; with 0 as the selected report, the
		// returned id is of no use and is ignored.
		handleGroupAndReportData(groupsList, DBHandler.getPersistenceObject().get(ReportsUtil.getReportsUserTableSelectQuery(userID)),userID,0);
		groups.put("DATA", groupsList);
		result.put("REPORTS_GROUPS", groups);
		responseBuilder.setResponse(result);
		return 0;
	}

	/**
	 * Maps report names to report ids for the UI table named in the request, through
	 * ADSUITableDetails, FwReportsVsUITable and FwReports. Two reports with the same name keep
	 * only the later id, since JSONObject.put replaces the value.
	 */
	public static int getReportDetailsForUITable(JSONObject reqJSONObject,ClientRequestHandler requestHandler, ResponseBuilder responseBuilder) throws Exception {
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String tableName = reqJSONObject.optString("TABLE_NAME");
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUITableDetails"));
		selectQuery.addJoin(new Join("ADSUITableDetails", "FwReportsVsUITable", new String[] { "TABLEID" }, new String[] { "TABLEID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("FwReportsVsUITable", "FwReports", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, Join.INNER_JOIN));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), tableName, Criteria.EQUAL));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject doo = DBHandler.getPersistenceObject().get(selectQuery);
		Iterator iterator = doo.getRows("FwReports");
		JSONObject reportDetails = new JSONObject();
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			reportDetails.put((String) row.get("REPORT_NAME"), row.get("REPORT_ID"));
		}
		responseBuilder.addKeyPair("reportDetails", reportDetails);
		return 0;
	}

	/**
	 * Groups the requested report ids by their report group, with names translated for the given
	 * locale. The IN criterion on FwReports keeps only groups holding at least one selected
	 * report, and each group lists only the selected reports.
	 */
	public static int getSelectedReportDetails(JSONObject reqJSONObject, ResponseBuilder responseBuilder, Locale locale) throws Exception {
		JSONObject result = new JSONObject();
		ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
		JSONArray reportList = reqJSONObject.getJSONArray("selectedReportIDs");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsGroups"));
        selectQuery.addJoin(new Join("FwReportsGroups", "FwReports", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), JSONUtil.toLongArray(reportList), Criteria.IN));
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        JSONArray groups = new JSONArray();
        if(!dataObject.isEmpty()) {
            Iterator<?> reportGroupIt = dataObject.getRows("FwReportsGroups");
            while (reportGroupIt.hasNext()) {
                Row reportGroupRow = (Row) reportGroupIt.next();
                JSONObject eachGroup = new JSONObject();
                Object groupID = reportGroupRow.get("GROUP_ID");
                eachGroup.put("groupName", ReportsUtil.getDisplayName(reportGroupRow, "GROUP_NAME", resourceBundle));
                eachGroup.put("groupID", groupID);
                Iterator<?> reportsIt = dataObject.getRows("FwReports",new Criteria(Column.getColumn("FwReports", "GROUP_ID"), groupID, Criteria.EQUAL));
                JSONArray reports = new JSONArray();
                while(reportsIt.hasNext()) {
                    Row reportsRow = (Row) reportsIt.next();
                    JSONObject eachReport = new JSONObject();
                    eachReport.put("value", reportsRow.get("REPORT_ID"));
                    // The stored REPORT_NAME is used as a resource key, while the group name goes
                    // through getDisplayName.
                    eachReport.put("title", resourceBundle.getString((String)reportsRow.get("REPORT_NAME")));
                    reports.put(eachReport);
                }
                eachGroup.put("groupReports", reports);
                groups.put(eachGroup);
            }
        }
        JSONObject selectedReportDetails = new JSONObject();
		selectedReportDetails.put("groups", groups);
		result.put("selectedReportDetails", selectedReportDetails);
		responseBuilder.setResponse(result);
		return 0;
	}

	/**
	 * Pins a date range as the current user's default for a report, after a view-access check. If
	 * the range is not mapped to the user, it returns 7426 and writes nothing.
	 */
	public static int setDefaultTimePeriod(JSONObject requestJSON) throws Exception {
		long userId = UserHandler.getUserId();
		long rangeId = requestJSON.getLong("RANGE_ID");
		long reportId = requestJSON.getLong("REPORT_ID");
		ReportsUtil.checkViewAccessForReport(reportId);
		Boolean isRangeMappedToUser = CalendarUtil.isRangeMappedToUser(userId, rangeId);
		if(!isRangeMappedToUser) {
			return 7426;
		}
		Criteria crit = new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userId, Criteria.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportId, Criteria.EQUAL));
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsVsUsers"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsVsUsers", "UNIQUE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsVsUsers", "REPORT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsVsUsers", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsVsUsers", "RANGE_ID"));
		selectQuery.setCriteria(crit);
		DataObject reportsVsUserMappingDO = DBHandler.getPersistenceObject().get(selectQuery);
		Row pinnedTimePeriodReportMappingRow = reportsVsUserMappingDO.getRow("FwReportsVsUsers");
		// An existing user/report row only has its RANGE_ID changed; otherwise access is first
		// granted to this one user, and the new row then gets the range.
		if (pinnedTimePeriodReportMappingRow != null) {
			pinnedTimePeriodReportMappingRow.set("RANGE_ID", rangeId);
			reportsVsUserMappingDO.updateRow(pinnedTimePeriodReportMappingRow);
			DBHandler.getPersistence().update(reportsVsUserMappingDO);
		} else {
			HashSet<Long> userIds = new HashSet<>();
			userIds.add(userId);
			DataObject reportVsUserDO = ReportsUtil.getAssignReportAccessDO(reportId);
			ReportsUtil.assignReportAccess(reportVsUserDO, reportId, null, userIds);
			pinnedTimePeriodReportMappingRow = reportVsUserDO.getRow("FwReportsVsUsers");
			pinnedTimePeriodReportMappingRow.set("RANGE_ID",rangeId);
			reportVsUserDO.updateRow(pinnedTimePeriodReportMappingRow);
			DBHandler.getPersistence().update(reportVsUserDO);
		}
		return 0;
	}

	/**
	 * Returns the current user's pinned range for a report, or an empty object when there is no
	 * mapping row or its RANGE_ID is null. The criteria on FwReportsVsUsers keep only ranges
	 * joined to this user and report.
	 */
	public static int fetchPinnedTimeperiod(JSONObject reqJSONObject, ResponseBuilder responseBuilder, ClientRequestHandler requestHandler) throws Exception {
		long reportId = reqJSONObject.getLong("REPORT_ID");
		JSONObject pinnedTimePeriod = new JSONObject();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwDateRanges"));
		selectQuery.addJoin(new Join("FwDateRanges", "FwReportsVsUsers", new String[]{ "RANGE_ID" }, new String[] { "RANGE_ID" }, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("FwDateRanges", "RANGE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwDateRanges", "RANGE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwDateRanges", "RANGE_DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwDateRanges", "START_TIME_MILLIS"));
        selectQuery.addSelectColumn(Column.getColumn("FwDateRanges", "END_TIME_MILLIS"));
        selectQuery.addSelectColumn(Column.getColumn("FwDateRanges", "IS_PREDEFINED"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsVsUsers", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsVsUsers", "REPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsVsUsers", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsVsUsers", "RANGE_ID"));
        Criteria crit = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportId, Criteria.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), UserHandler.getUserId(), Criteria.EQUAL));
        selectQuery.setCriteria(crit);
        DataObject defaultTimePeriodDO = DBHandler.getPersistence().get(selectQuery);
        Row defaultTimePeriodMappingRow = defaultTimePeriodDO.getRow("FwReportsVsUsers");
        if(defaultTimePeriodMappingRow != null) {
        	Long rangeId = (Long) defaultTimePeriodMappingRow.get("RANGE_ID");
        	if (rangeId != null) {
				Row defaultTimePeriodRow = defaultTimePeriodDO.getRow("FwDateRanges", new Criteria(Column.getColumn("FwDateRanges", "RANGE_ID"), rangeId, Criteria.EQUAL));
				pinnedTimePeriod.put("RANGE_ID", defaultTimePeriodRow.get("RANGE_ID"));
				pinnedTimePeriod.put("DISPLAY_KEY", defaultTimePeriodRow.get("RANGE_DISPLAY_NAME"));
				pinnedTimePeriod.put("CALENDAR_LABEL", defaultTimePeriodRow.get("RANGE_NAME"));
				// Predefined ranges are sent by name only; custom ranges also carry their stored
				// start and end millis.
				if(!(Boolean) defaultTimePeriodRow.get("IS_PREDEFINED")) {
					pinnedTimePeriod.put("START_TIME_MILLIS", defaultTimePeriodRow.get("START_TIME_MILLIS"));
					pinnedTimePeriod.put("END_TIME_MILLIS", defaultTimePeriodRow.get("END_TIME_MILLIS"));
				}
			}
		}
        responseBuilder.setResponse(pinnedTimePeriod);
        return 0;
	}

	/**
	 * Runs the view-access check before reading, and adds the annotation as a key pair rather than
	 * replacing the whole response.
	 */
	public static int getAnnotation(JSONObject reqJSONObject,ResponseBuilder responseBuilder) throws Exception {
		Long reportId = reqJSONObject.getLong("REPORT_ID");
		ReportsUtil.checkViewAccessForReport(reportId);
		String annotation = ReportsUtil.getAnnotation(reportId);
		responseBuilder.addKeyPair("ANNOTATION", annotation);
		return 0;
	}
}
