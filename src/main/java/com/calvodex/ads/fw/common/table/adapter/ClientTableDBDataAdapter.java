package com.calvodex.ads.fw.common.table.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.db.datasource.DBDataSource;
import com.calvodex.ads.fw.common.db.datasource.KeyBasedSearchResult;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.datasource.ClientDBDataFormatter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class ClientTableDBDataAdapter. This is the default implementation of the
 * client table data adapter which works on a DB select query.
 */
public class ClientTableDBDataAdapter extends ClientTableDataAdapter {

	private static final Logger	LOGGER			= Logger.getLogger(ClientTableDBDataAdapter.class.getName());
	private SelectQuery			selectQuery		= null;
	private String				tableName		= null;
	private Criteria			criteria		= null;
	private List<Column>		dummyColumn		= null;
	private long				directCount		= 0;									// parameter to be used to store the count from previous execution
	private boolean				countFetched	= false;
	private String				tableAliasNameToGetCount = null;
	private String				columnNameToGetCount = "*";
	private boolean				isDistinctCount = false;
	private	JSONObject			jsonCriteriaObj	= new JSONObject();	

	/**
	 * Creates the data adapter for the given table.
	 * @param tableIdentifier
	 * 			the table Id object
	 * @param locale
	 * 			the client's Locale object
	 * @param timeZone
	 * 			the client's Timezone object
	 * @param dateFormat
	 * 			the client's preferred date format, <code>null</code> if not available
	 */
	public ClientTableDBDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, String dateFormat) {

		// The delegated constructor already calls init(), so on this path init() runs twice; it
		// only reassigns tableName, so the second call has no further effect.
		this(tableIdentifier, locale, timeZone, dateFormat, null, null);
		init();
	}

	/**
	 * Creates the data adapter for the given table and time range.
	 * @param tableIdentifier
	 * 			the table unique identifier object
	 * @param locale
	 * 			the client's Locale object
	 * @param timeZone
	 * 			the client's Timezone object
	 * @param dateFormat
	 * 			the client's preferred date format, <code>null</code> if not available
	 * @param startTime
	 * 			the starting time of the data, <code>null</code> if not available
	 * @param endTime
	 * 			the ending time of the data, <code>null</code> if not available
	 */
	public ClientTableDBDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, String dateFormat, Long startTime, Long endTime) {

		super(tableIdentifier, locale, timeZone, dateFormat, startTime, endTime);
		init();
	}

	/**
	 * Initialize the class parameters with default values
	 */
	public void init() {

		// A failure here is logged and swallowed, leaving tableName null instead of failing
		// construction.
		try {
			tableName = tableIdentifier.getTableName();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while initialising ResourceDBAdapter {0}",e.getMessage());
		}
	}

	/**
	 * This method is used to set the Select Query to the class object for performing Pagination operation later.
	 * @param selectQuery
	 * 			the select query object on which the
	 * 			Pagination should be done
	 */
	public void setSelectQuery(SelectQuery selectQuery) {

		this.selectQuery = selectQuery;
	}

	/**
	 * Get the Select Query object.
	 * @return the Select Query object
	 */
	public SelectQuery getSelectQuery() {

		return this.selectQuery;
	}

	/**
	 * Add the list of columns which has to be included in the SELECT column
	 * list. Columns already selected are removed from the given list first.
	 * @param columnList
	 * 			the list of select columns
	 */
	public void addSelectColumn(List<Column> columnList) {

		// Columns already selected are dropped from the caller's list in place, so the caller's
		// list is changed and no column is added twice.
		List<Column> columnAdded = selectQuery.getSelectColumns();
		if (columnAdded != null) {
		    	columnList.removeAll(columnAdded);
		}
		// This method and the single-column overload use selectQuery without a null check, so they
		// must be called after setSelectQuery; otherwise they fail with a NullPointerException
		// rather than the IllegalAccessError the other mutators throw.
		selectQuery.addSelectColumns(columnList);
		return;
	}

	/**
	 * A dummy column is a temporary column which is not selected in the
	 * database query, but the result of the column will be displayed in the
	 * client.
	 * @param columnList
	 * 			the list of columns which will not be part of the database query, but will be part of 
	 * 			the client's response
	 */
	public void addDummyColumns(List<Column> columnList) {

		// This replaces any earlier dummy list rather than appending to it; a non-null list
		// switches getTransformedResult to the dummy-value formatter.
		this.dummyColumn = columnList;
		return;
	}

	/**
	 * Add a single select column
	 * @param column
	 * 			the select column
	 */
	public void addSelectColumn(Column column) {

		if (!selectQuery.getSelectColumns().contains(column)) {
			selectQuery.addSelectColumn(column);
		}
	}

	/**
	 * Add a single sort column.
	 * @param sortColumn
	 * 			{@link SortColumn}
	 */
	public void addSortColumn(SortColumn sortColumn) {

		if (selectQuery == null) {
			throw new IllegalAccessError("Data Adapter is not initialized properly");
		}
		selectQuery.addSortColumn(sortColumn);
	}

	/**
	 * Add a list of sort columns.
	 * 
	 * @param sortColumns
	 * 		the list of sort columns
	 */
	public void addSortColumn(List<SortColumn> sortColumns) {

		if (selectQuery == null) {
			throw new IllegalAccessError("Data Adapter is not initialized properly");
		}
		selectQuery.addSortColumns(sortColumns);
	}

	/**
	 * Add a criteria on top of the previously added criteria. Both the criteria will be ANDed and added to the query.
	 * @param criteria
	 * 		the criteria to be added to the query
	 * @throws IllegalAccessError
	 * 		if the query is not initialised
	 */
	public void addCriteria(Criteria criteria) throws IllegalAccessError {
		if (criteria == null) {
			return;
		}

		if (selectQuery == null) {
			throw new IllegalAccessError("Data Adapter is not initialized properly");
		}

		// Criteria accumulate: two calls with A then B leave the query filtered by A AND B, and
		// only resetToDefaultCriteria discards them.
		if ( this.criteria == null ) {
			this.criteria = criteria;
		} else {
			this.criteria = this.criteria.and(criteria);
		}

		selectQuery.setCriteria(this.criteria);	
	}

	/**
	 * Add a Criteria to our JSON Object
	 * @param critObj
	 * 		JSON Object that has groupByCriteria and whereClauseCriteria
	 * @throws JSONException
	 * 		Error handling 
	 */
	public void addCriteriaJSON(JSONObject critObj) throws JSONException {
		if (critObj == null) {
			return;
		}
    	// Each key is merged on its own: the first value stored is taken as is, later values are
    	// ANDed onto it. These criteria are only kept here and are never applied to selectQuery by
    	// this class.
    	jsonCriteriaObj.put("groupByCriteria",(jsonCriteriaObj.opt("groupByCriteria") == null) ? critObj.opt("groupByCriteria") : (((Criteria)jsonCriteriaObj.get("groupByCriteria")).and((Criteria)critObj.opt("groupByCriteria"))));
		jsonCriteriaObj.put("whereClauseCriteria",(jsonCriteriaObj.opt("whereClauseCriteria") == null) ? critObj.opt("whereClauseCriteria") : (((Criteria)jsonCriteriaObj.get("whereClauseCriteria")).and((Criteria)critObj.opt("whereClauseCriteria"))));
	}

	/**
	 * Fetch the WhereClause Criteria that has been saved into our JSON Object
	 * @return the saved whereClauseCriteria
	 */
	public Criteria getWhereClauseCriteria () {
		return (Criteria)jsonCriteriaObj.opt("whereClauseCriteria");
	}

	/**
	 * Fetch the GroupByCriteria that has been saved into our JSON Object
	 * @return the saved groupByCriteria
	 */
	public Criteria getGroupByCriteria() {
		return (Criteria)jsonCriteriaObj.opt("groupByCriteria");
	}

	/**
	 * Add a join to the query
	 * @param join
	 * 			the join to be added to query
	 */
	public void addJoin(Join join) {
		if (join == null) {
			return;
		}

		if(selectQuery == null) {
			throw new IllegalAccessError("Data Adapter is not initialized properly");
		}

		selectQuery.addJoin(join);
	}

	/**
	 * Add a group by clause to the query.
	 * @param gbc
	 * 			the group-by clause to be added to query
	 */
	public void addGroupByClause(GroupByClause gbc){
		if(gbc == null){
			return;
		}
		if(selectQuery == null) {
			throw new IllegalAccessError("Data Adapter is not initialized properly");
		}
		selectQuery.setGroupByClause(gbc);
	}

	/**
	 * Replaces the criteria of the query with the given default criteria.
	 * @param defaultCriteria
	 * 		this is the genuine criteria which must be added to the query
	 * @throws IllegalAccessError
	 * 			if the query is not initialised yet
	 */
	public void resetToDefaultCriteria(Criteria defaultCriteria) {

		if (selectQuery == null) {
			throw new IllegalAccessError("Data Adapter is not initialized properly");
		}
		// This also becomes the base that later addCriteria calls AND onto; a null default clears
		// all accumulated criteria.
		criteria = defaultCriteria;
		selectQuery.setCriteria(criteria);
	}

	/**
	 * Perform pagination operation on the class query object. The rows starting
	 * at the given offset are fetched, at most limit rows. The total count has
	 * to be fetched before calling this method.
	 * @param limit
	 * 			the maximum number of records which can be fetched from the database
	 * @param offset
	 * 			the offset of the first record to be fetched
	 * @return a JSONArray which contains the resulting rows in each array, each row contains the columns of that row as key-value map. 
	 * 			Hence each row will be represented as map inside an array, and array will contain as many maps as the number of rows in resulting dataset
	 */
	public JSONArray page (int limit, int offset) {

		// The count must already be fetched, because the offset check below relies on it. An empty
		// table whose count has been fetched reaches the null result below.
		if (!countFetched) {
			throw new IllegalStateException();
		}
		// An empty or negative count yields null rather than an empty array.
		if (getTotalCount() <= 0) {
			return null;
		}

		LinkedList<HashMap<Column, Object>> mapLinkedListFromDb = new LinkedList<HashMap<Column, Object>>();
		try {

			// collect partial data depending upon offset and limit
			if (offset <= directCount) {
				mapLinkedListFromDb.addAll(DBDataSource.getRows(this.selectQuery, offset, limit));
			}
			int size = mapLinkedListFromDb.size();

			return getTransformedResult(mapLinkedListFromDb, tableIdentifier.getTransformerKey());

		} catch (Exception exp) {
			// Any failure while fetching or formatting is logged and ends in a null result, just
			// like an empty count.
			LOGGER.log(Level.SEVERE, "Exception while performing pagination operation", exp);
		}

		return null;
	}

	/**
	 * This method is used to pass the obtained result from the database and
	 * transformerKey to the Data Formatter For further processing. <br>
	 * What is a transformerKey? To get the required format of data from the
	 * database, the data has to be transformed with the help of a key.
	 * Hence each unique key should have a distinct transformation function.
	 * @param mapLinkedListFromDb
	 * 				the linked list of map containing resulting rows and their columns. 
	 * 				Each row in the resulting dataset will have a one map, which will contain the column name an value in the map format as key-value pair.
	 * 				Each row's map will be added inside a linked list 
	 * @param transformerKey
	 * 				this is the key with which the data in list can be transformed uniquely
	 * @throws Exception
	 * @return {@link JSONArray}
	 * 			the transformed rows returned by the data formatter
	 */
	public JSONArray getTransformedResult (LinkedList<HashMap<Column, Object>> mapLinkedListFromDb, String transformerKey) throws Exception {

		JSONArray resultJsonArray;

		// If dummy column does not exists.
		if (this.dummyColumn == null) {

			// The formatter implementation is looked up by key through ObjectFactory on every
			// call.
			resultJsonArray = ((ClientDBDataFormatter) ObjectFactory .getInstance().getImpl( "CLIENT_TABLE_DB_DATA_FORMATTER_IMPL_CLASS")).getTransformedData(mapLinkedListFromDb, this.locale, this.timeZone, dateFormat, transformerKey, tableIdentifier.getRequest());
		} else {
			resultJsonArray = ((ClientDBDataFormatter) ObjectFactory.getInstance().getImpl("CLIENT_TABLE_DB_DATA_FORMATTER_IMPL_CLASS")).getTransformedDataWithDummyValue(mapLinkedListFromDb, this.dummyColumn, this.locale, this.timeZone, dateFormat, transformerKey, tableIdentifier.getRequest());
		}

		return resultJsonArray;
	}

	/**
	 * getKeybasedSearchResult will be called when user type some input in
	 * search box of paginated column. The search result is queried based on
	 * the searched column and the user input (condnString), and the resulting
	 * rows are transformed for the client.
	 * @param column
	 * 		search column, example could be "RESOURCE_NAME".
	 * @param condnString
	 * 		user input, example could be "Device_1".
	 * @param conditionColumn
	 * 		where clause condition column, example could be "RESOURCE_TYPE".
	 * @param locale
	 * 		server request locale;
	 * @param offset
	 * 		the offset of the first record
	 * @param limit
	 * 		the page limit consisted on a single page
	 * @return {@link KeyBasedSearchResult}
	 * 			Contains the actual search result and formated result for transformer columns.
	 * 			
	 */
	public KeyBasedSearchResult getkeyBasedSearchResult(Column column, String condnString, Column conditionColumn, Locale locale, int offset, int limit) {

		KeyBasedSearchResult mapLinkedListFromDb = null;
		try {

			// If the search itself throws, null is returned. If only the transform throws, the raw
			// result is returned without the client array.
			mapLinkedListFromDb = DBDataSource.getKeyBasedSearchResult(column, condnString, this.selectQuery, conditionColumn, locale, offset, limit);
			mapLinkedListFromDb.setResultArrayForClient(this.getTransformedResult(mapLinkedListFromDb.getResultList(), tableIdentifier.getTransformerKey()));
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception while getting Keys based on Search Result", exp);
		}
		return mapLinkedListFromDb;
	}

	/**
	 * This method is used to fetch the total number of records present in the
	 * database. The count is fetched once and reused afterwards.
	 * @return the total number of records fetched from database
	 */
	@Override
	public long getTotalCount() {

		// Zero means "not yet fetched", so the result is cached only once it is non-zero. An empty
		// result therefore triggers a new count query on every call, and the cached value does not
		// follow later criteria changes.
		if (directCount == 0) {

			// The alias, column (default "*") and distinct flag have to be set before the first
			// count, because a cached non-zero count ignores later changes to them.
			directCount = DBUtilHandler.getTotalCount(this.selectQuery,this.tableAliasNameToGetCount,this.columnNameToGetCount,isDistinctCount);
			countFetched = true;
		}
		return directCount;
	}

	/**
	 * Get the table view specific timeZone. 
	 * 
	 * @return the current timeZone applied for the specified table view.
	 */
	public TimeZone getTimeZone() {
		return timeZone;
	}

	/**
	 * Set the table view specific timeZone.
	 * 
	 * @param timeZone
	 *            the timeZone to be applied for the specific table view.
	 */
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}
        
        public void setTableAliasNameToGetCount(String tableAliasNameToGetCount){
            this.tableAliasNameToGetCount=tableAliasNameToGetCount;
        }
        
         public void setColumnNameToGetCount(String columnNameToGetCount){
            this.columnNameToGetCount=columnNameToGetCount;
        }
         public void setDistinctCount(boolean distinctCount){
             this.isDistinctCount = distinctCount;
         }
}
