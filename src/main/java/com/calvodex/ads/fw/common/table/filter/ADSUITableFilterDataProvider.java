/*
 * Builds filter-panel data for a named UI table from ADSUITableFilters rows joined to
 * ADSUITableDetails. Rows whose PARENT_ID equals HEADER are read first, ordered by ORDER, and
 * become filter groups. Each group's child rows are then fetched by PARENT_ID, also ordered, and
 * can be extended with options returned by a class and method named in the header row, which are
 * invoked reflectively with the request JSON. Display names are translated through the I18N
 * bundle. Any failure is printed and swallowed, so callers get whatever groups were added before
 * it.
 */
package com.calvodex.ads.fw.common.table.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADSUITableFilterDataProvider
{
	/**
	 * PARENT_ID value that marks a row as a group header rather than an option.
	 */
	public static final int HEADER = -1;

	private static Logger logger = Logger.getLogger(ADSUITableFilterDataProvider.class.getName());

	/**
	 * Returns one object per header row, holding key, title, translated name, the search and
	 * display flags, and a value array of options; requestObject gains userId before any option
	 * provider sees it.
	 */
	public static JSONArray getFilters(Long userId, String tableName, JSONObject requestObject) throws JSONException
	{
		JSONArray resultArray = new JSONArray();
		String filterTable = "ADSUITableFilters";
		requestObject.put("userId", userId);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(filterTable));
		selectQuery.addSelectColumn(new Column(null, "*"));
		// Base query for every filter row of this table; both the header query and the per-group
		// queries are cloned from it.
		selectQuery.addJoin(new Join(filterTable, "ADSUITableDetails", new String[] { "TABLE_ID" }, new String[] { "TABLEID" }, 2));
		selectQuery.setCriteria(new Criteria(new Column("ADSUITableDetails", "NAME"), tableName, 0));
		try
		{
			Persistence persistence = CommonUtil.getPersistence();
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			SelectQuery headerQuery = (SelectQuery) selectQuery.clone();
			// The header query keeps the table-name criteria and also requires PARENT_ID to equal
			// HEADER.
			headerQuery.setCriteria(selectQuery.getCriteria().and(new Criteria(new Column(filterTable, "PARENT_ID"), HEADER, 0)));
			headerQuery.addSortColumn(new SortColumn(com.adventnet.ds.query.Column.getColumn(filterTable, "ORDER"),
					true));
			DataObject headerObject = persistence.get(headerQuery);

			Iterator headerIterator = headerObject.getRows(filterTable);
			// LinkedHashMap keeps the headers in ORDER sequence, so groups are emitted in that
			// sequence.
			Map<Long, JSONObject> headerMap = new LinkedHashMap<Long, JSONObject>();
			while (headerIterator.hasNext())
			{
				Row row = (Row) headerIterator.next();
				Long filterId = Long.parseLong(row.get("TABLE_FILTER_ID").toString());
				JSONObject tempObject = new JSONObject();
				tempObject.put("key", row.get("FILTER_NAME").toString());
				tempObject.put("title", row.get("DISPLAY_NAME").toString());
				// If either column is null, JSONObject.put drops the key, the later getBoolean
				// call throws, and building stops at that group.
				tempObject.put("search", row.get("IS_SEARCH_AVAILABLE"));
				tempObject.put("display", row.get("DISPLAY"));
				// A missing class or method becomes an empty string, which the length check below
				// treats as having no option provider.
				tempObject.put("class", (row.get("FILTER_CLASS") != null) ? (row.get("FILTER_CLASS").toString()) : "");
				tempObject.put("method", (row.get("FILTER_METHOD") != null) ? (row.get("FILTER_METHOD").toString()) : "");
				headerMap.put(filterId, tempObject);
			}
			for (Long filterId : headerMap.keySet())
			{
				JSONObject resultObject = new JSONObject();
				JSONArray tempArray = new JSONArray();
				SelectQuery filterQuery = (SelectQuery) selectQuery.clone();
				// This replaces the table-name criteria entirely and selects children by PARENT_ID
				// alone.
				filterQuery.setCriteria(new Criteria(new Column(filterTable, "PARENT_ID"), filterId, 0));
				filterQuery.addSortColumn(new SortColumn(com.adventnet.ds.query.Column.getColumn(filterTable, "ORDER"),
						true));
				DataObject filterObject = persistence.get(filterQuery);
				Iterator filterIterator = filterObject.getRows(filterTable);
				while (filterIterator.hasNext())
				{
					JSONObject tempObject = new JSONObject();
					Row row = (Row) filterIterator.next();
					// Every option starts unselected; name holds the bundle translation of
					// DISPLAY_NAME, while title keeps the raw key.
					tempObject.put("selected",false);
					tempObject.put("display", row.get("DISPLAY"));
					tempObject.put("key", row.get("FILTER_NAME").toString());
					tempObject.put("title", row.get("DISPLAY_NAME").toString());
					tempObject.put("name", rb.getString(row.get("DISPLAY_NAME").toString()));
					tempArray.put(tempObject);
				}
				// Provider options are appended after the stored rows, so stored options come
				// first.
				if (headerMap.get(filterId).get("class").toString().length() > 0)
				{
					mergeJSONArray(tempArray, getFilterOptions(headerMap.get(filterId).get("class").toString(),
							headerMap.get(filterId).get("method").toString(), requestObject));
				}
				resultObject.put("selected", false);
				resultObject.put("search", headerMap.get(filterId).getBoolean("search"));
				// showSearch is added only for searchable groups, and it starts as false.
				if(headerMap.get(filterId).getBoolean("search"))
				{
					resultObject.put("showSearch", false);
				}
				resultObject.put("display", headerMap.get(filterId).getBoolean("display"));
				resultObject.put("key", headerMap.get(filterId).getString("key"));
				resultObject.put("title", headerMap.get(filterId).getString("title"));
				resultObject.put("name", rb.getString(headerMap.get(filterId).getString("title")));
				resultObject.put("value", tempArray);
				resultArray.put(resultObject);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return resultArray;
	}

	/**
	 * Loads filterClass, finds its own declared method that takes one JSONObject, and invokes it
	 * on a new no-arg instance. A missing class or method, an inaccessible method, a wrong return
	 * type or an exception inside the method is printed and yields an empty array.
	 */
	private static JSONArray getFilterOptions(String filterClass, String filterMethod, JSONObject requestObject)
	{
		logger.log(Level.FINE,"fetching data from external class: " + filterClass);
		JSONArray resultArray = new JSONArray();
		try
		{
			Class dynamicClass = Class.forName(filterClass);
			Method dynamicMethod = dynamicClass.getDeclaredMethod(filterMethod, new Class[] { JSONObject.class });
			resultArray = (JSONArray) dynamicMethod.invoke(dynamicClass.newInstance(),new Object[] {requestObject});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return resultArray;
	}

	/**
	 * Appends each element of secondArray to firstArray in place. A non-object element throws
	 * JSONException, which reaches the catch in getFilters.
	 */
	private static void mergeJSONArray(JSONArray firstArray, JSONArray secondArray) throws JSONException
	{
		for(int i=0; i< secondArray.length(); i++)
		{
			firstArray.put(secondArray.getJSONObject(i));
		}
	}
}
