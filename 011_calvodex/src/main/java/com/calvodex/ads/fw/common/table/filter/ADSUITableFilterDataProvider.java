/*
 * Builds the JSON a UI table needs for its filter panel and its saved views, using filter and view
 * rows joined to the table-details row whose NAME matches the given table name. Filters form a
 * two-level tree: rows with no parent are headers, and rows whose PARENT_ID equals a header's
 * TABLE_FILTER_ID are its options. getFilters and getFilterModelData each walk that tree from one
 * fetched DataObject, and each may append extra options that getFilterOptions gets from a
 * reflectively loaded class. getAllViews splits the rows that getViewsDO fetches into predefined
 * and custom lists.
 */
package com.calvodex.ads.fw.common.table.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.constants.ADSUITableConstants;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADSUITableFilterDataProvider {

	/**
	 * Used as the PARENT_ID value in the criteria that pick top-level filters, alongside -1.
	 */
	public static final Object HEADER = null;

	private static final Logger LOGGER = Logger.getLogger(ADSUITableFilterDataProvider.class.getName());

	public static JSONArray getFilters(final Long userId, final String tableName, final JSONObject requestObject) throws JSONException {

		final JSONArray resultArray = new JSONArray();

		final String filterTable = "ADSUITableFilters";
		// requestObject is changed in place: userId here and RESOURCE_BUNDLE below are added so
		// the option classes reached through getFilterOptions receive them.
		requestObject.put("userId", userId);

		final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(filterTable));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.addJoin(new Join(filterTable, "ADSUITableDetails", new String[] { "TABLE_ID" }, new String[] { "TABLEID" }, 2));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), tableName, 0));
		// Ascending ORDER fixes the output order; headerMap is a LinkedHashMap, so headers keep
		// the order in which they are read.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn(filterTable, "ORDER"), true));

		try {
			final Persistence persistence = CommonUtil.getPersistence();
			final Locale locale = ((Locale) requestObject.opt("conversionLocale"));
			// A missing conversionLocale falls back to the default bundle.
			final ADSResourceBundle rb = locale == null ? I18N.getInstance().getBundle() : I18N.getInstance().getBundle(locale);
			requestObject.put("RESOURCE_BUNDLE", rb);

			// Top-level filters have no parent (null or -1)
			Criteria headerCriteria = new Criteria(Column.getColumn(filterTable, "PARENT_ID"), ADSUITableFilterDataProvider.HEADER, 0);
			headerCriteria = headerCriteria.or(new Criteria(Column.getColumn(filterTable, "PARENT_ID"), Integer.valueOf(-1), 0));

			// A single query loads every filter row for the table; header and child lookups then
			// filter this DataObject in memory instead of querying again.
			final DataObject overAllDataObject = persistence.get(selectQuery);
			ADSUITableFilterDataProvider.LOGGER.log(Level.FINE, "Result DO : {0}", overAllDataObject);
			final Iterator headerIterator = overAllDataObject.getRows(filterTable, headerCriteria);

			final Map<Long, JSONObject> headerMap = new LinkedHashMap<>();
			while (headerIterator.hasNext()) {
				final Row row = (Row) headerIterator.next();
				final Long filterId = Long.parseLong(row.get("TABLE_FILTER_ID").toString());
				final JSONObject tempObject = new JSONObject();
				tempObject.put("key", row.get("FILTER_NAME").toString());
				tempObject.put("title", row.get("DISPLAY_NAME").toString());
				tempObject.put("search", row.get("IS_SEARCH_AVAILABLE"));
				tempObject.put("display", row.get("DISPLAY"));
				// A null class or method is stored as "" so that the later length check on class
				// decides whether external options are fetched.
				tempObject.put("class", (Object) (row.get("FILTER_CLASS") != null ? row.get("FILTER_CLASS").toString() : ""));
				tempObject.put("method", (Object) (row.get("FILTER_METHOD") != null ? row.get("FILTER_METHOD").toString() : ""));
				headerMap.put(filterId, tempObject);
			}

			ADSUITableFilterDataProvider.LOGGER.log(Level.FINE, "Header map is : {0}", headerMap);

			for (final Long filterId : headerMap.keySet()) {
				final JSONObject resultObject = new JSONObject();
				final JSONArray tempArray = new JSONArray();
				final Criteria filterCriteria = new Criteria(Column.getColumn(filterTable, "PARENT_ID"), filterId, 0);
				final Iterator filterIterator = overAllDataObject.getRows(filterTable, filterCriteria);

				while (filterIterator.hasNext()) {
					final JSONObject tempObject2 = new JSONObject();
					final Row row = (Row) filterIterator.next();
					// Each child option starts unselected; title keeps the raw DISPLAY_NAME key
					// while name holds its translation from rb.
					tempObject2.put("selected", false);
					tempObject2.put("display", row.get("DISPLAY"));
					tempObject2.put("key", row.get("FILTER_NAME").toString());
					tempObject2.put("title", row.get("DISPLAY_NAME").toString());
					tempObject2.put("name", rb.getString(row.get("DISPLAY_NAME").toString()));
					tempArray.put(tempObject2);
				}

				// Example: a header with two child rows whose class returns three options ends up
				// with five entries in value.
				if (headerMap.get(filterId).get("class").toString().length() > 0) {
					final JSONArray filterOptionsArray = getFilterOptions(headerMap.get(filterId).get("class").toString(), headerMap.get(filterId).get("method").toString(), requestObject);
					if (filterOptionsArray != null && filterOptionsArray.length() > 0) {
						mergeJSONArray(tempArray, filterOptionsArray);
					}
				}
				// Headers with no options are dropped, e.g. one with no child rows and an empty
				// class, or one whose option class returned nothing.
				if (tempArray.length() == 0) {
					continue;
				}
				resultObject.put("selected", false);
				resultObject.put("search", headerMap.get(filterId).getBoolean("search"));
				// showSearch is added only for searchable headers.
				if (headerMap.get(filterId).getBoolean("search")) {
					resultObject.put("showSearch", false);
				}
				resultObject.put("display", headerMap.get(filterId).getBoolean("display"));
				resultObject.put("key", headerMap.get(filterId).optString("key", null));
				resultObject.put("title", headerMap.get(filterId).optString("title", null));
				resultObject.put("name", rb.getString(headerMap.get(filterId).optString("title", null)));
				resultObject.put("value", tempArray);
				resultArray.put(resultObject);
			}
		} catch (Exception e) {
			// Any exception, including a JSONException from getBoolean when a flag was null and so
			// never stored, is logged and the array built so far is returned, so a failure
			// mid-loop gives a shorter list rather than an error.
			LOGGER.log(Level.SEVERE, "Exception while getting filter data : ", e);

		}
		return resultArray;
	}

	/**
	 * Returns the options produced by filterMethod of filterClass, or an empty array if any step
	 * fails.
	 */
	private static JSONArray getFilterOptions(final String filterClass, final String filterMethod, final JSONObject requestObject) {
		LOGGER.log(Level.FINE, "fetching data from external class: {0}", filterClass);
		JSONArray resultArray = new JSONArray();
		try{
			// The name is resolved through WhitelistedReflectionHandler against
			// ALLOWED_PARENT_CLASS; a failure here lands in the catch below.
			final Class dynamicClass = new WhitelistedReflectionHandler().forName(filterClass, ADSUITableConstants.ADSUITableSecurityConstants.ALLOWED_PARENT_CLASS);
			final Method dynamicMethod = Class.forName(ADSUITableFilterDataProviderOptions.class.getName()).getDeclaredMethod("getFilterData", new Class[] { Class.class, String.class, JSONObject.class });
			// getFilterData is looked up on ADSUITableFilterDataProviderOptions and invoked on a
			// new instance of the loaded class, so that class must be a subtype of it or invoke
			// throws; filterMethod is passed on as an argument, and a null result is returned as
			// is.
			resultArray = (JSONArray) dynamicMethod.invoke(dynamicClass.newInstance(), dynamicClass, filterMethod, requestObject);
		}catch(Exception exp){
			LOGGER.log(Level.SEVERE, "Exception occurred while getting Filter Options", exp);
		}
		return resultArray;
	}

	/**
	 * Appends in place to firstArray; each element of secondArray must be a JSONObject, otherwise
	 * getJSONObject throws.
	 */
	private static void mergeJSONArray(final JSONArray firstArray, final JSONArray secondArray) throws JSONException {
		for (int i = 0; i < secondArray.length(); ++i) {
			firstArray.put(secondArray.getJSONObject(i));
		}
	}

	
	/**
	 * Returns PREDEFINED_VIEWS and CUSTOM_VIEWS arrays for tableName; throws status 1003 when the
	 * bundle cannot be loaded, 7430 when no view row matches and 7429 on a DataAccessException.
	 */
	public static JSONObject getAllViews(Long userId, String tableName, JSONObject requestJson) throws BaseStatusCode {
		JSONObject viewsObject =new JSONObject();
		try{
			Locale locale = ((Locale) requestJson.opt("conversionLocale"));
			ADSResourceBundle adsResourceBundle = null;
			try {
				adsResourceBundle = locale == null ? I18N.getInstance().getBundle() : I18N.getInstance().getBundle(locale);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while getting resource bundle : ", e);
				throw BaseStatusCode.getBaseStatusCode(1003);
			}
			JSONArray predefinedViews = new JSONArray();
			JSONArray customViews = new JSONArray();
			Criteria userOrPredefinedCriteria = new Criteria(Column.getColumn("ADSUITableViews", "CREATED_BY"), userId,0);
			// The user's own views plus predefined ones, restricted by the and to the requested
			// table.
			userOrPredefinedCriteria = userOrPredefinedCriteria.or(Column.getColumn("ADSUITableViews", "IS_PREDEFINED"), true, 0);
			Criteria criteria = userOrPredefinedCriteria.and(new Criteria(Column.getColumn("ADSUITableDetails", "NAME"),tableName,0));
			DataObject viewsDO = getViewsDO(criteria);
			// No matching view is reported as an error rather than as two empty lists.
			if(viewsDO == null || !viewsDO.containsTable("ADSUITableViews")){
				throw BaseStatusCode.getBaseStatusCode(7430);
			}
			Iterator<Row> adsUIViewRows = viewsDO.getRows("ADSUITableViews");
			while(adsUIViewRows.hasNext()){
				Row tableViewRow = adsUIViewRows.next();
				Long viewId = (Long)tableViewRow.get("VIEW_ID");
				JSONObject viewObject = new JSONObject();
				viewObject.put("VIEW_ID", viewId);
				String viewDescription = (String)tableViewRow.get("VIEW_DESCRIPTION");
				String viewName = (String)tableViewRow.get("VIEW_NAME");
				Boolean isPredefined = (Boolean)tableViewRow.get("IS_PREDEFINED");
				// Predefined names and descriptions hold bundle keys and are translated, with a
				// null description left null; custom views are returned exactly as stored.
				if(isPredefined){
					viewObject.put("VIEW_NAME", adsResourceBundle.getString(viewName));
					if(viewDescription != null){
						viewDescription = adsResourceBundle.getString(viewDescription); 
					}
					viewObject.put("VIEW_DESCRIPTION", viewDescription);
					predefinedViews.put(viewObject);
				}else{
					viewObject.put("VIEW_NAME", tableViewRow.get("VIEW_NAME"));
					viewObject.put("VIEW_DESCRIPTION", tableViewRow.get("VIEW_DESCRIPTION"));
					customViews.put(viewObject);
				}
			}
			viewsObject.put("PREDEFINED_VIEWS", predefinedViews);
			viewsObject.put("CUSTOM_VIEWS", customViews);
			return viewsObject;
		}catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting view details : ", e);
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	
	}
	
	/**
	 * Fetches view rows matching criteria, joined to ADSUITableDetails so the criteria can test
	 * the table NAME.
	 */
	private static DataObject getViewsDO(final Criteria criteria) throws DataAccessException {
		String[] tableIdArray = { "TABLEID" };
		String[] viewIdArray = { "VIEW_ID" };
		final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUITableViews"));
		selectQuery.addJoin(new Join("ADSUITableViews", "ADSUITableDetails", tableIdArray, tableIdArray, 1));
		selectQuery.setCriteria(criteria);
		ArrayList<SortColumn> sortColumns = new ArrayList<>();
		// PRIORITY first, with VIEW_ID breaking ties, so both output lists of getAllViews follow
		// this order.
		sortColumns.add(new SortColumn(Column.getColumn("ADSUITableViews", "PRIORITY"), true));
		sortColumns.add(new SortColumn(Column.getColumn("ADSUITableViews", "VIEW_ID"), true));
		selectQuery.addSortColumns(sortColumns);
		selectQuery.addSelectColumn(Column.getColumn("ADSUITableViews", "VIEW_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSUITableViews", "VIEW_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ADSUITableViews", "VIEW_DESCRIPTION"));
		selectQuery.addSelectColumn(Column.getColumn("ADSUITableViews", "IS_PREDEFINED"));
		selectQuery.addSelectColumn(Column.getColumn("ADSUITableViews", "TABLEID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSUITableDetails", "TABLEID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSUITableDetails", "NAME"));
		DataObject viewsDO = DBHandler.getPersistenceObject().get(selectQuery);
		return viewsDO;
	}
	
	/**
	 * Returns one entry per top-level filter with value, a translated title and, when any exist,
	 * options built from child rows and the filter class.
	 */
	public static JSONArray getFilterModelData(String tableName, JSONObject additionalParam) throws DataAccessException, BaseStatusCode {

		ADSResourceBundle resourceBundle = null;
		try {
			// The bundle is picked by the current user's id, not by a request locale as in
			// getFilters.
			resourceBundle = I18N.getInstance().getBundle(UserHandler.getUserId());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting Resource bundle", e);
			throw BaseStatusCode.getBaseStatusCode(1003);
		}
		JSONArray filterDataArray = new JSONArray();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUITableFilters"));
		selectQuery.addJoin(new Join("ADSUITableFilters", "ADSUITableDetails", new String[] { "TABLE_ID" }, new String[] { "TABLEID" }, 2));
		Criteria criteria = new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), tableName, 0);
		// DISPLAY must be true for child rows too, since they come from the same result.
		criteria = criteria.and(new Criteria(Column.getColumn("ADSUITableFilters", "DISPLAY"), Boolean.TRUE, 0));
		selectQuery.setCriteria(criteria);
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSUITableFilters", "ORDER"), Boolean.TRUE));
		selectQuery.addSelectColumn(Column.getColumn("ADSUITableDetails", "NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ADSUITableFilters", "*"));
		DataObject dataObject = CommonUtil.getCachedPersistence().get(selectQuery);
		Criteria parentFilterCriteria = new Criteria(Column.getColumn("ADSUITableFilters", "PARENT_ID"), ADSUITableFilterDataProvider.HEADER, 0);
		parentFilterCriteria = parentFilterCriteria.or(new Criteria(Column.getColumn("ADSUITableFilters", "PARENT_ID"), Integer.valueOf(-1), 0));
		for (Iterator parentFilterRows = dataObject.getRows("ADSUITableFilters", parentFilterCriteria); parentFilterRows.hasNext();) {
			Row parentFilterRow = (Row) parentFilterRows.next();
			JSONObject filterObj = new JSONObject();
			filterObj.put("value", parentFilterRow.get("FILTER_NAME"));
			// value holds the raw FILTER_NAME and title its translation.
			filterObj.put("title", resourceBundle.getString((String) parentFilterRow.get("DISPLAY_NAME")));
			JSONArray subFilters = new JSONArray();
			Long filterId = (Long) parentFilterRow.get("TABLE_FILTER_ID");
			Criteria subFilterCriteria = new Criteria(Column.getColumn("ADSUITableFilters", "PARENT_ID"), filterId, 0);
			for (Iterator subFilterRows = dataObject.getRows("ADSUITableFilters", subFilterCriteria); subFilterRows != null && subFilterRows.hasNext();) {
				Row subFilterRow = (Row) subFilterRows.next();
				JSONObject subFilterObj = new JSONObject();
				subFilterObj.put("value", subFilterRow.get("FILTER_NAME"));
				subFilterObj.put("title", resourceBundle.getString((String) subFilterRow.get("DISPLAY_NAME")));
				subFilterObj.put("TABLE_FILTER_ID", (Object) subFilterRow.get("TABLE_FILTER_ID"));
				subFilters.put(subFilterObj);
			}

			String filterClass = (String) parentFilterRow.get("FILTER_CLASS");
			// Only null skips the class; an empty string would still go to getFilterOptions, whose
			// failure there gives an empty array.
			if (filterClass != null) {
				String filterMethod = (String) parentFilterRow.get("FILTER_METHOD");
				// additionalParam is shared across headers and overwritten for each one that has a
				// class; SUB_FILTERS is the same array the returned options are then appended to.
				additionalParam.put("SUB_FILTERS", subFilters);
				additionalParam.put("DATA_OBJECT", dataObject);
				additionalParam.put("RESOURCE_BUNDLE", resourceBundle);
				subFilters.putAll(getFilterOptions(filterClass, filterMethod, additionalParam));
			}
			// Unlike getFilters, a header with no options is still returned, just without an
			// options key.
			if (!subFilters.isEmpty())
				filterObj.put("options", subFilters);
			filterDataArray.put(filterObj);
		}
		return filterDataArray;
	}

}
