/*
 * Runs a paged table query against the database and turns the rows into a JSON array for the
 * client. A caller first sets a SelectQuery, then adds columns, joins, sort columns and criteria,
 * all of which mutate that one query. getTotalCount must run before page, and its cached count
 * lets page skip the database when the offset lies past the end. Rows are formatted by
 * ClientDBDataFormatter with the inherited locale, time zone and date format, and with dummy
 * columns when addDummyColumns was called.
 */
package com.calvodex.ads.fw.common.table.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.db.datasource.DBDataSource;
import com.calvodex.ads.fw.common.db.datasource.KeyBasedSearchResult;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.datasource.ClientDBDataFormatter;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class ClientTableDBDataAdapter extends ClientTableDataAdapter {

	private SelectQuery selectQuery = null;
	private String tableName = null;
	private Criteria criteria = null;
	private List<Column> dummyColumn = null;
	/**
	 * Zero doubles as "not yet counted", so a query that really matches no rows is counted again
	 * on each call.
	 */
	private long directCount = 0;
	private boolean countFetched = false;
	
	public ClientTableDBDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, String dateFormat)
	{
		this(tableIdentifier, locale, timeZone, dateFormat, null, null);
	}

	public ClientTableDBDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, String dateFormat, Long startTime, Long endTime){
		super(tableIdentifier, locale, timeZone,dateFormat, startTime, endTime);
		tableName = tableIdentifier.getTableName();
	}

	
	public void setSelectQuery(SelectQuery selectQuery) {
		this.selectQuery = selectQuery;
	}
	
	public SelectQuery getSelectQuery() 
	{
		return this.selectQuery;
	}
	
	/**
	 * Columns already selected are removed from the caller's own list before adding, so duplicates
	 * are skipped and that list is modified.
	 */
	public void addSelectColumn(List<Column> columnList) 
	{
		List<Column> columnAdded = this.selectQuery.getSelectColumns();
		if(columnAdded != null) 
		{
			columnList.removeAll(columnAdded);
		}
		this.selectQuery.addSelectColumns(columnList);
	}
	
	public void addDummyColumns(List<Column> columnList)
	{
		dummyColumn = columnList;
	}
	
	public void addSelectColumn(Column column) 
	{
		this.selectQuery.addSelectColumn(column);
	}
	
	public void addSortColumn(SortColumn sortColumn) 
	{
		if(selectQuery == null) {
			throw(new IllegalAccessError("Data Adapter is not initialized properly"));
		}
		this.selectQuery.addSortColumn(sortColumn);
		
	}
	
	public void addSortColumn(List<SortColumn> sortColumns) 
	{
		if(selectQuery == null) {
			throw(new IllegalAccessError("Data Adapter is not initialized properly"));
		}
		this.selectQuery.addSortColumns(sortColumns);
	}
	
    /**
     * Criteria accumulate with AND: adding A and then B sets A.and(B) on the query, and a null
     * argument is ignored.
     */
    public void addCriteria(Criteria criteria) throws IllegalAccessError 
    {
	    if(criteria == null) 
	    {
		    return;
	    }
	    if(selectQuery == null) 
	    {
		    throw(new IllegalAccessError("Data Adapter is not initialized properly"));
	    }
	    if(this.criteria == null) 
	    {
		    this.criteria = criteria;
	    }
	    else 
	    {
		    this.criteria = this.criteria.and(criteria);
	    }
	    selectQuery.setCriteria(this.criteria);
    }
	
	public void addJoin(Join join) 
	{
		if(join == null) 
		{
			return;
		}
		if(selectQuery == null) 
		{
			throw(new IllegalAccessError("Data Adapter is not initialized properly"));
		}
		selectQuery.addJoin(join);
	}
	
	/**
	 * Replaces the accumulated criteria, so later addCriteria calls AND onto defaultCriteria.
	 */
	public void resetToDefaultCriteria(Criteria defaultCriteria)
	{
		if(selectQuery == null) 
		{
			throw(new IllegalAccessError("Data Adapter is not initialized properly"));
		}
		criteria = defaultCriteria;
		selectQuery.setCriteria(criteria);
	}

	/**
	 * Precondition: getTotalCount must already have been called, otherwise this throws.
	 */
	public JSONArray page(int limit, int offset) {
		if(!countFetched)
		{
			throw(new IllegalStateException());
		}
		// No rows yields null, not an empty array.
		if(getTotalCount() <= 0)
		{
			return null;
		}
		
		LinkedList<HashMap<Column, Object>> mapLinkedListFromDb = new LinkedList<HashMap<Column, Object>>();
		try
		{
			// For example, with a count of 50, offset 50 still queries, but offset 60 skips the
			// database and formats an empty list.
			if(offset <= directCount)
			{
				mapLinkedListFromDb.addAll(DBDataSource.getRows(selectQuery, offset, limit));
			}
			
			int count = mapLinkedListFromDb.size();
			
			return getTransformedResult(mapLinkedListFromDb);
		}
		catch(Exception e)
		{
			// Any failure in fetching or formatting is printed and turned into a null return.
			e.printStackTrace();
		}
		
		return null;
	}

	private JSONArray getTransformedResult(LinkedList<HashMap<Column, Object>> mapLinkedListFromDb) throws JSONException {
		JSONArray resultJsonArray ;
		if(dummyColumn == null)
		{
			resultJsonArray = ClientDBDataFormatter.getInstance().getTransformedData(mapLinkedListFromDb, locale, timeZone, dateFormat);
		}
		else
		{
			resultJsonArray = ClientDBDataFormatter.getInstance().getTransformedDataWithDummyValue(mapLinkedListFromDb, dummyColumn, locale, timeZone, dateFormat);
		}
		return resultJsonArray;
	}
	
	/**
	 * The locale argument goes only to the search, while formatting uses the adapter's locale. On
	 * failure, the trace is printed and the result is returned as far as it got, which is null if
	 * the search itself threw.
	 */
	public KeyBasedSearchResult getkeyBasedSearchResult(Column column, String condnString, Column conditionColumn, Locale locale, int offset,int limit)
	{
		KeyBasedSearchResult keyBasedSearchResult = null;
		try 
		{
			keyBasedSearchResult = DBDataSource.getKeyBasedSearchResult(column, condnString, selectQuery,conditionColumn,locale,offset,limit);
			keyBasedSearchResult.setResultArrayForClient(getTransformedResult(keyBasedSearchResult.getResultList()));
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return keyBasedSearchResult;
	}

	/**
	 * The count reflects the query at the first call; criteria added afterwards do not refresh it
	 * unless it was zero.
	 */
	@Override
	public long getTotalCount() {
		if(directCount == 0)
		{
			directCount = DBUtilHandler.getTotalCount(selectQuery);
			countFetched = true;
		}
		return directCount;
	}

	public TimeZone getTimeZone()
	{
		return this.timeZone;
	}
	
	public void setTimeZone(TimeZone timeZone)
	{
		 this.timeZone = timeZone;
	}
	
}
