/*
 * Turns a table request's JSON into paging values, column lists, filters, search and sort criteria
 * for a database query. The constructor reads paging, autocomplete, search type and PARTIAL
 * columns into fields once. The other methods read the request again on each call and build
 * Column, Criteria and SortColumn objects from its keys. Column lists come from
 * ClientDBDataFormatter, keyed by the parent's table identifier and narrowed to the PARTIAL
 * columns when those were sent. Malformed JSON mostly surfaces as BaseStatusCode 7427, while the
 * custom value methods print the error and return null.
 */
package com.calvodex.ads.fw.table.request.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.table.datasource.ClientDBDataFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADSUITableRequestHandler extends BaseJSONTableRequestHandler
{
	private int limit = 0;
	private int offset = 1;
	private boolean isAutoComplete = false;
	/**
	 * Null when the request had no SEARCH_TYPE, which lets getoptSearchType fall back to its
	 * caller's default.
	 */
	private Integer searchType = null;

	/**
	 * Stays null unless the request had a PARTIAL key; an empty PARTIAL array gives a non-null
	 * empty list, which still takes the narrowed formatter path.
	 */
	private ArrayList<Column> columnArrayList = null;

	public ADSUITableRequestHandler(JSONObject request, Locale locale) throws BaseStatusCode
	{
		super(request, locale);
		try
		{
			isAutoComplete = ((this.reqJsonObject.has("IS_AUTOCOMPLETE")) && (this.reqJsonObject.getBoolean("IS_AUTOCOMPLETE")));

			searchType = this.reqJsonObject.has("SEARCH_TYPE") ? Integer.valueOf(this.reqJsonObject.getInt("SEARCH_TYPE")) : null;

			// Autocomplete fixes the page at 7 rows from offset 1 and ignores any LIMIT or
			// STARTFROM sent.
			if (this.isAutoComplete)
			{
				this.limit = 7;

				this.offset = 1;
			}
			else
			{
				// Values are taken as sent, without the clamping that setLimit and setOffset
				// apply, so a negative LIMIT stays negative here.
				if (this.reqJsonObject.has("LIMIT"))
				{
					this.limit = this.reqJsonObject.getInt("LIMIT");
				}

				if (this.reqJsonObject.has("STARTFROM"))
				{
					this.offset = this.reqJsonObject.getInt("STARTFROM");
				}
			}
			// Each PARTIAL entry names one table and its columns, and all are flattened in order,
			// e.g. [{TABLE_NAME:T, COLUMN_LIST:[a,b]}] gives T.a then T.b.
			if (this.reqJsonObject.has("PARTIAL"))
			{
				JSONArray partialList = this.reqJsonObject.getJSONArray("PARTIAL");
				this.columnArrayList = new ArrayList<>();

				for (int index = 0; index < partialList.length(); index++)
				{
					JSONObject jsonObject = partialList.getJSONObject(index);

					String tableName = jsonObject.getString("TABLE_NAME");

					JSONArray columnArray = jsonObject.getJSONArray("COLUMN_LIST");

					for (int colIndex = 0; colIndex < columnArray.length(); colIndex++)
					{
						Column column = Column.getColumn(tableName, columnArray.getString(colIndex));

						this.columnArrayList.add(column);
					}
				}
			}
		}
		catch (JSONException e)
		{
			// A missing or mistyped key in any read above, including inside PARTIAL, ends
			// construction with status 7427.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	public ArrayList<Column> getSQLColumnList() throws BaseStatusCode
	{
		ArrayList<Column> columns = null;
		// Without PARTIAL the formatter returns the table's full column list; with it, the list is
		// limited to the requested columns.
		if (this.columnArrayList == null)
		{
			columns = ClientDBDataFormatter.getInstence().getColumnList(this.tableUniqueIdentifier);
		}
		else
		{
			columns = ClientDBDataFormatter.getInstence().getColumnList(this.tableUniqueIdentifier, this.columnArrayList);
		}

		return columns;
	}

	public Map<String, ArrayList<Column>> getAllSQLColumns() throws BaseStatusCode
	{

		return this.columnArrayList == null ? ClientDBDataFormatter.getInstence().getAllColumns(this.tableUniqueIdentifier) : ClientDBDataFormatter.getInstence().getAllColumns(this.tableUniqueIdentifier, this.columnArrayList);
	}

	public List<?> getCustomValues(String customCriteriaKey, String tableName, String columnName, boolean isMultivalue)
	{
		try
		{
			// containsParameter treats both an absent key and a JSON null as missing, and either
			// gives null.
			if (!containsParameter(customCriteriaKey))
			{
				return null;
			}
			if (isMultivalue)
			{
				// Split on commas, so "a,b" yields [a, b].
				String[] lisValue = getString(customCriteriaKey).split(",");

				return Arrays.asList(lisValue);
			}

			String value = getString(customCriteriaKey);

			return Arrays.asList(new String[]
			{ value });
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}

		return null;
	}

	public int getLimit()
	{

		return this.limit;
	}

	public void setLimit(int limit)
	{
		// Negative values are clamped to 0, e.g. setLimit(-5) stores 0.
		if (limit < 0)
		{
			limit = 0;
		}

		this.limit = limit;
	}

	public void setOffset(int offset)
	{
		if (offset < 0)
		{
			offset = 0;
		}

		this.offset = offset;
	}

	public int getOffset()
	{
		return this.offset;
	}

	public boolean isAutoComplete()
	{
		return this.isAutoComplete;
	}

	private static String[] getStringArray(JSONArray jsonArray)
	{
		String[] stringArray = null;
		if (jsonArray != null)
		{
			int length = jsonArray.length();
			stringArray = new String[length];
			for (int i = 0; i < length; i++)
			{
				stringArray[i] = jsonArray.optString(i);
			}
		}

		return stringArray;
	}

	public Criteria getSQLOUFilterCriteria(String tableName, String columnName) throws BaseStatusCode
	{
		Criteria criteria = null;
		try
		{
			JSONArray filterListJsonArray = null;

			// isNull covers both an absent key and a JSON null, so either one skips this filter.
			filterListJsonArray = this.reqJsonObject.isNull("OU_CHILD_FILTER") ? null : this.reqJsonObject.getJSONArray("OU_CHILD_FILTER");

			if ((filterListJsonArray != null) && (filterListJsonArray.length() > 0))
			{
				// Child filter values are matched as one array against the given column with
				// comparator 8.
				criteria = new Criteria(Column.getColumn(tableName, columnName), getStringArray(filterListJsonArray), 8);
			}
			filterListJsonArray = this.reqJsonObject.isNull("OU_PARENT_FILTER") ? null : this.reqJsonObject.getJSONArray("OU_PARENT_FILTER");

			if ((filterListJsonArray != null) && (filterListJsonArray.length() > 0))
			{
				// Each parent value gets a * prefix, uses comparator 2 and is ORed onto any
				// criteria already built, e.g. child [A] with parent [X, Y] gives the A criteria
				// OR *X OR *Y.
				for (int index = 0; index < filterListJsonArray.length(); index++)
				{
					if (criteria == null)
					{
						criteria = new Criteria(Column.getColumn(tableName, columnName), "*" + filterListJsonArray.getString(index), 2);
					}
					else
					{
						criteria = criteria.or(new Criteria(Column.getColumn(tableName, columnName), "*" + filterListJsonArray.getString(index), 2));
					}
				}
			}
		}
		catch (Exception exp)
		{
			// Any failure, such as a filter value that is not an array, is reported as 7427.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}

		return criteria;
	}

	public Column getSQLSearchByColumn() throws JSONException
	{

		// SEARCHBY and SEARCH_TABLE must both be present and non-null, or no column is returned.
		String searchColumn = this.reqJsonObject.isNull("SEARCHBY") ? null : this.reqJsonObject.getString("SEARCHBY");
		String searchTable = this.reqJsonObject.isNull("SEARCH_TABLE") ? null : this.reqJsonObject.getString("SEARCH_TABLE");

		if ((searchColumn != null) && (searchTable != null))
		{
			return Column.getColumn(searchTable, searchColumn);
		}

		return null;
	}

	public String getSQLSearchActionValue() throws JSONException
	{

		return this.reqJsonObject.optString("SEARCH_VALUE", null);
	}

	@Deprecated
	public boolean isSearchRequest() throws JSONException
	{

		return this.reqJsonObject.has("SEARCH_VALUE");
	}

	public List<SortColumn> getSQLSortColumns() throws JSONException
	{

		ArrayList<SortColumn> sortColumns = new ArrayList<>();

		String sortBy = this.reqJsonObject.has("SORTBY") ? this.reqJsonObject.getString("SORTBY") : null;
		String sortByTable = this.reqJsonObject.has("SORTBY_TABLE") ? this.reqJsonObject.getString("SORTBY_TABLE") : null;

		// Ascending when SORTTYPE is absent or exactly the string 1; any other value, such as 0,
		// sorts descending.
		Boolean isAscending = this.reqJsonObject.has("SORTTYPE") ? this.reqJsonObject.getString("SORTTYPE").equals("1") : true;

		// At most one sort column results; an absent or empty SORTBY or SORTBY_TABLE leaves the
		// list empty rather than null.
		if ((sortBy != null) && (sortByTable != null) && (!sortBy.equals("")) && (!sortByTable.equals("")))
		{
			SortColumn sortColumn = new SortColumn(Column.getColumn(sortByTable, sortBy), isAscending.booleanValue());

			sortColumns.add(sortColumn);
		}

		return sortColumns;
	}

	public Criteria getSQLSearchCriteria() throws JSONException
	{
		String searchColumn = this.reqJsonObject.has("SEARCHBY") ? this.reqJsonObject.getString("SEARCHBY") : null;
		String searchTable = this.reqJsonObject.has("SEARCH_TABLE") ? this.reqJsonObject.getString("SEARCH_TABLE") : null;

		// The value is null when SEARCH_VALUE is absent, and the criteria is still built as long
		// as the column and table are present.
		String searchValue = this.reqJsonObject.has("SEARCH_VALUE") ? this.reqJsonObject.getString("SEARCH_VALUE") : null;

		if ((searchColumn != null) && (searchTable != null))
		{
			return new Criteria(Column.getColumn(searchTable, searchColumn), searchValue, 12);
		}

		return null;
	}

	public Criteria getSQLCustomCriteria(String customCriteriaKey, String tableName, String columnName, boolean isMultivalue)
	{
		try
		{
			if (!containsParameter(customCriteriaKey))
			{
				return null;
			}
			// A multivalue parameter is split on commas and matched as an array with comparator 8;
			// a single value uses comparator 0.
			if (isMultivalue)
			{
				String[] lisValue = getString(customCriteriaKey).split(",");

				return new Criteria(Column.getColumn(tableName, columnName), lisValue, 8);
			}

			String value = getString(customCriteriaKey);

			return new Criteria(Column.getColumn(tableName, columnName), value, 0);
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}

		return null;
	}

	public Integer getoptSearchType(Integer defaultType)
	{
		// SEARCH_TYPE is read only once, in the constructor, and when it was absent the caller's
		// default comes back unchanged.
		if (searchType == null)
		{
			return defaultType;
		}

		return searchType;
	}

}
