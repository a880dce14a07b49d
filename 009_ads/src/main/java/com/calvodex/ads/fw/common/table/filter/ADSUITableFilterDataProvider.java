/*
 * Builds the JSON lists of filters and saved views shown for a named UI table. getFilters runs one
 * query for all filter rows of the table and picks the header rows in memory. It then gathers each
 * header's child rows, adds any options returned by a class and method named on the header row,
 * and drops headers that end up with no options. The caller's json gains userId and
 * RESOURCE_BUNDLE, so it reaches those external methods with both set. getAllViews uses getViewsDO
 * to load the views the user created plus all predefined views, and splits them into a localized
 * predefined list and a custom list.
 */
package com.calvodex.ads.fw.common.table.filter;

import com.adventnet.db.api.RelationalAPI;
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
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.reflect.Method;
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
	 * Used as the PARENT_ID value to match, so header rows can be picked out together with those
	 * whose parent is -1.
	 */
	public static final Object HEADER = null;
	private static final Logger LOGGER = Logger.getLogger(ADSUITableFilterDataProvider.class.getName());

	public static JSONArray getFilters(Long userId, String table, JSONObject json) throws JSONException
	{


		// Returned as built so far if any later step throws; callers get an empty array when the
		// failure comes before the first header is added.
		JSONArray resultArray = new JSONArray();
		String filterTable = "ADSUITableFilters";
		// Runs outside the try below, so a JSONException here reaches the caller instead of being
		// logged.
		json.put("userId", userId);

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(filterTable));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.addJoin(new Join(filterTable, "ADSUITableDetails", new String[] {"TABLE_ID"}, new String[] { "TABLEID" }, 2));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), table, 0));
		// The ORDER sort sets the order of the headers, because headerMap is a LinkedHashMap and
		// keeps the order in which rows are read.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn(filterTable, "ORDER"), true));
		try
		{
			Persistence persistence = CommonUtil.getPersistence();
			// The locale is optional; when it is absent, the default bundle is used.
			Locale locale = (Locale) json.opt("conversionLocale");
			ADSResourceBundle rb = null;
			if(locale == null)
			{
				rb = I18N.getInstance().getBundle();
			}
			else
			{
				rb = I18N.getInstance().getBundle(locale);
			}

			// Puts the bundle in the request json so that the reflectively called filter methods
			// can localize their own options.
			json.put("RESOURCE_BUNDLE", rb);

			// header rows have no parent (null or -1)
			Criteria headerCriteria = new Criteria(Column.getColumn(filterTable, "PARENT_ID"), HEADER, 0);
			headerCriteria = headerCriteria.or(new Criteria(Column.getColumn(filterTable, "PARENT_ID"), -1, 0));
			// This one fetch holds every filter row of the table; headers and children are then
			// chosen in memory with getRows, so each header costs no further database call.
			DataObject overAllDataObject = persistence.get(selectQuery);
			LOGGER.log(Level.FINE, "Select query is : " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
			LOGGER.log(Level.FINE, "Result DO : " + overAllDataObject);
			Iterator headerIterator = overAllDataObject.getRows(filterTable, headerCriteria);
			Map<Long, JSONObject> headerMap = new LinkedHashMap<>();

			while(headerIterator.hasNext())
			{
				Row row = (Row) headerIterator.next();
				Long	filterId = Long.parseLong(row.get("TABLE_FILTER_ID").toString());
				JSONObject tempObject = new JSONObject();
				tempObject.put("key", row.get("FILTER_NAME").toString());
				tempObject.put("title", row.get("DISPLAY_NAME").toString());
				tempObject.put("search", row.get("IS_SEARCH_AVAILABLE"));
				tempObject.put("display", row.get("DISPLAY"));

				// An empty string means the header has no external option source; the length test
				// before getFilterOptions relies on this.
				tempObject.put("class", row.get("FILTER_CLASS") != null ? row.get("FILTER_CLASS").toString() : "");
				tempObject.put("method", row.get("FILTER_METHOD") != null ? row.get("FILTER_METHOD").toString() : "");

				headerMap.put(filterId, tempObject); 
			}

			LOGGER.log(Level.FINE, "Header map is : " + headerMap);

			for(Long filterId : headerMap.keySet())
			{
				JSONObject resultObject = new JSONObject();
				JSONArray tempArray = new JSONArray();
				// Children are the rows whose PARENT_ID equals the header's TABLE_FILTER_ID; a
				// header with id 12 gathers every row with PARENT_ID 12.
				Criteria filterCriteria = new Criteria(Column.getColumn(filterTable, "PARENT_ID"), filterId, 0);
				Iterator filterIterator = overAllDataObject.getRows(filterTable, filterCriteria);

				while(filterIterator.hasNext())
				{
					JSONObject tempObject = new JSONObject();
					Row row = (Row) filterIterator.next();

					tempObject.put("selected", false);
					tempObject.put("display", row.get("DISPLAY"));
					tempObject.put("key", row.get("FILTER_NAME").toString());
					tempObject.put("title", row.get("DISPLAY_NAME").toString());
					// "title" keeps the stored resource key and "name" holds its text in the
					// chosen bundle.
					tempObject.put("name", rb.getString(row.get("DISPLAY_NAME").toString()));
					tempArray.put(tempObject);
				}
				if(headerMap.get(filterId).get("class").toString().length() > 0)
				{
					// External options come after the table's own child rows, because
					// mergeJSONArray appends them to tempArray.
					JSONArray filterOptionsArray = getFilterOptions(headerMap.get(filterId).get("class").toString(), headerMap.get(filterId).get("method").toString(), json);
					if(filterOptionsArray != null && filterOptionsArray.length() > 0)
					{
						mergeJSONArray(tempArray, filterOptionsArray);
					}
				}
				// A header with no child rows and no external options is left out of the result
				// entirely.
				if(tempArray.length() == 0) {
					continue;
				}
				resultObject.put("selected", false);
				// getBoolean throws if the header row had no search value, because put with null
				// stores no key; the outer catch then ends the loop and returns the headers built
				// so far.
				resultObject.put("search", headerMap.get(filterId).getBoolean("search"));
				if(headerMap.get(filterId).getBoolean("search")) {
					// Only searchable headers carry showSearch, and it always starts as false.
					resultObject.put("showSearch", false);
				}
				resultObject.put("display", headerMap.get(filterId).getBoolean("display"));
				resultObject.put("key", headerMap.get(filterId).optString("key",null));
				resultObject.put("title", headerMap.get(filterId).optString("title",null));
				resultObject.put("name", rb.getString(headerMap.get(filterId).optString("title",null)));
				resultObject.put("value", tempArray);
				resultArray.put(resultObject);
			}

		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while getting filter data : ", e);
		}	

		return resultArray;
	}

	/**
	 * Loads the class by name, finds a method it declares that takes one JSONObject, and calls it
	 * on a fresh instance made with the no-argument constructor. Any failure is printed and an
	 * empty array is returned, while a null returned by the method passes through as null.
	 */
	private static JSONArray getFilterOptions(String filterClass, String filterMethod, JSONObject json)
	{
		LOGGER.log(Level.FINE, "fetching data from external class: " + filterClass);
		JSONArray resultArray = new JSONArray();
		try
		{
			Class dynamicClass = Class.forName(filterClass);
			Method dynamicMethod = dynamicClass.getDeclaredMethod(filterMethod, JSONObject.class);
			resultArray = (JSONArray) dynamicMethod.invoke(dynamicClass.newInstance(), json);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return resultArray;
	}


	/**
	 * Appends every element of second to the end of first in place; an element that is not a JSON
	 * object makes getJSONObject throw.
	 */
	private static void mergeJSONArray(JSONArray first, JSONArray second) throws JSONException
	{	
		for(int i=0; i<second.length(); i++)
		{
			first.put(second.getJSONObject(i));
		}
	}

	public static JSONObject getAllViews(Long user, String tableName, JSONObject json) throws BaseStatusCode{
		// Returns PREDEFINED_VIEWS and CUSTOM_VIEWS arrays. It throws status 1003 when no bundle
		// can be had, 7430 when no view matches, and 7429 on a DataAccessException.
		JSONObject viewsObject = new JSONObject();
		try{
			DataObject viewsDO = null;
			Locale locale= (Locale)json.opt("conversionLocale");
			ADSResourceBundle adsResourceBundle =null;
			try {
				if (locale == null) {
					adsResourceBundle = I18N.getInstance().getBundle();
				} else {
					adsResourceBundle = I18N.getInstance().getBundle(locale);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while getting resource bundle : ",e);
				throw BaseStatusCode.getBaseStatusCode(1003);
			}
			JSONArray predefinedViews=new JSONArray();
			JSONArray customViews=new JSONArray();			

			Criteria userOrPredefinedCriteria = new Criteria(Column.getColumn("ADSUITableViews", "CREATED_BY"), user, 0);
			userOrPredefinedCriteria=userOrPredefinedCriteria.or(Column.getColumn("ADSUITableViews", "IS_PREDEFINED"), true, 0);
			// Matches views the user created or that are predefined, and only for the named table:
			// (CREATED_BY = user OR IS_PREDEFINED) AND NAME = tableName.
			Criteria criteria = userOrPredefinedCriteria.and(new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), tableName, 0));	

			viewsDO = getViewsDO(criteria);
			// An empty match is reported as status 7430 rather than as two empty lists.
			if(viewsDO==null||!viewsDO.containsTable("ADSUITableViews")){
				throw BaseStatusCode.getBaseStatusCode(7430);
			}			
			Iterator<Row> adsUIViewRows=viewsDO.getRows("ADSUITableViews");											
			while(adsUIViewRows.hasNext()) {
				Row tableViewRow=adsUIViewRows.next(); 										
				Long viewId= (Long) tableViewRow.get("VIEW_ID");										
				JSONObject viewObject=new JSONObject();

				viewObject.put("VIEW_ID", viewId);
				String viewDescription= (String) tableViewRow.get("VIEW_DESCRIPTION");
				String viewName= (String) tableViewRow.get("VIEW_NAME");
				Boolean isPredefined= (Boolean) tableViewRow.get("IS_PREDEFINED");										
				// For predefined views, the name and any description are resource keys that are
				// translated. Custom views are returned exactly as the user saved them.
				if(isPredefined){
					viewObject.put("VIEW_NAME", adsResourceBundle.getString(viewName));
					if(viewDescription!=null) {
						viewDescription=adsResourceBundle.getString(viewDescription);
					}										
					viewObject.put("VIEW_DESCRIPTION", viewDescription);
					predefinedViews.put(viewObject);												
				}
				else {										
					viewObject.put("VIEW_NAME", tableViewRow.get("VIEW_NAME"));
					viewObject.put("VIEW_DESCRIPTION",tableViewRow.get("VIEW_DESCRIPTION"));
					customViews.put(viewObject);				
				}										
			}

			viewsObject.put("PREDEFINED_VIEWS", predefinedViews);
			viewsObject.put("CUSTOM_VIEWS", customViews);
		}catch(DataAccessException e){
			LOGGER.log(Level.SEVERE, "Exception while getting view details : ",e);
			throw BaseStatusCode.getBaseStatusCode(7429);
		}

		return viewsObject;

	}

	/**
	 * Fetches the views matching the given criteria, joined with their table details
	 * @param criteria
	 * @return
	 * @throws DataAccessException
	 */
	private static DataObject getViewsDO(Criteria criteria) throws DataAccessException {		
		String []tableIdArray = { "TABLEID" };
		String []viewIdArray = { "VIEW_ID" };
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUITableViews"));
		// The join to ADSUITableDetails on TABLEID lets the caller's criteria filter by the table
		// NAME.
		selectQuery.addJoin(new Join("ADSUITableViews", "ADSUITableDetails", tableIdArray, tableIdArray, 1));	
		selectQuery.setCriteria(criteria);

		// Sorting on VIEW_ID sets the order of both lists that getAllViews builds.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSUITableViews", "VIEW_ID"), true));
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

}
