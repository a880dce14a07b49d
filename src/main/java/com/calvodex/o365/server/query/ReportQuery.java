package com.calvodex.o365.server.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.rules.Operator;

import java.util.ArrayList;
import java.util.List;

/**
 * A report's query, independent of the store: base table, joins, columns, criteria, grouping,
 * sorting, the page wanted and the time range of the data. Its QueryBuilder turns it into the
 * store's query and its QueryResult runs it there.
 */
public class ReportQuery implements Cloneable {

	/**
	 * Fixed at construction and chosen for one store; a clone shares both.
	 */
	private final QueryBuilder queryBuilder;
	private final QueryResult queryResult;

	private String baseTable;
	private String pkColumn;
	private List<Join> joins = new ArrayList<>();
	private List<DBColumn> selectColumns = new ArrayList<>();
	private List<DBColumn> sortColumns = new ArrayList<>();
	private List<DBColumn> groupByColumns = new ArrayList<>();
	private Criteria criteria;
	private boolean distinct = false;
	private Long minTime;
	private Long maxTime;
	private Object currentPageKey;
	private Object nextPageKey;

	/**
	 * Set by setGroupByColumns, but public, so it can also be set without group-by columns.
	 */
	public boolean isGroupBy = false;
	/**
	 * Turned on only by setRange; nothing here turns it off, and a clone keeps it.
	 */
	public boolean isRangeAvail = false;
	/** Leaves out the sort on the date column that builders add when no sort is given. */
	public boolean skipDefaultSort = false;
	/** First row wanted (from 0) and rows per page, when isRangeAvail. */
	public int startIndex = 0;
	public int recordsPerPage = 0;
	/** Total rows of the query, when the caller has counted them. */
	public int totalCount = 0;
	/** Direction of keyed paging: Operator.NEXT or Operator.PREV. */
	public Operator pageOperation;

	public ReportQuery(QueryBuilder queryBuilder, QueryResult queryResult) {
		this.queryBuilder = queryBuilder;
		this.queryResult = queryResult;
	}

	public QueryBuilder getQueryBuilder() {
		return queryBuilder;
	}

	public QueryResult getQueryResult() {
		return queryResult;
	}

	/** Runs the query; read its rows from the returned result. */
	public QueryResult execute() {
		return queryResult.executeQuery(this);
	}

	/** Number of rows the query selects (all pages). */
	public int getResultSize() throws Exception {
		// The long count is narrowed to int; a count above Integer.MAX_VALUE does not survive the
		// cast.
		return (int) queryResult.getResultSize(this);
	}

	/** The store's query (SelectQuery or search request). */
	public Object getQuery() {
		return queryBuilder.getQuery(this);
	}

	public String getQueryAsString() {
		return queryBuilder.getQueryAsString(this);
	}

	/** The table (or index) the query reads; the builder takes it when it builds the query. */
	public void setBaseTable(String baseTable) {
		// Leaves pkColumn as it was.
		this.baseTable = baseTable;
	}

	/** The base table and its key column, which orders rows that sort alike and keys the pages. */
	public void setBaseTable(String baseTable, String pkColumn) {
		setBaseTable(baseTable);
		this.pkColumn = pkColumn;
	}

	public String getBaseTable() {
		return baseTable;
	}

	public String getPKColumn() {
		return pkColumn;
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public List<Join> getJoins() {
		return joins;
	}

	private static DBColumn toDBColumn(Object column) {
		// Anything that is not a DBColumn must be a Column, else the cast throws
		// ClassCastException.
		return (column instanceof DBColumn) ? (DBColumn) column : new DBColumn((Column) column);
	}

	public void addSelectColumn(DBColumn column) {
		selectColumns.add(column);
	}

	/** Adds the columns (plain columns are wrapped as DBColumn). */
	public void addSelectColumns(List<? extends Column> columns) {
		for (Column column : columns) {
			selectColumns.add(toDBColumn(column));
		}
	}

	public void setSelectColumns(List<DBColumn> columns) {
		// Clears before copying, so passing this query's own list (getSelectColumns()) leaves it
		// empty; the same holds for the sort and group-by setters.
		selectColumns.clear();
		selectColumns.addAll(columns);
	}

	public void removeAllSelectColumns() {
		selectColumns.clear();
	}

	/**
	 * The live list: changes made through it change the query.
	 */
	public List<DBColumn> getSelectColumns() {
		return selectColumns;
	}

	public void addSortColumn(DBColumn column) {
		sortColumns.add(column);
	}

	public void addSortColumns(List<DBColumn> columns) {
		sortColumns.addAll(columns);
	}

	/** Replaces the sort columns; the list holds DBColumns (or plain columns, wrapped). */
	public void setSortColumns(List<?> columns) {
		sortColumns.clear();
		for (Object column : columns) {
			sortColumns.add(toDBColumn(column));
		}
	}

	public List<DBColumn> getSortColumns() {
		return sortColumns;
	}

	/** Replaces the group-by columns and turns grouping on when there are any. */
	public void setGroupByColumns(List<?> columns) {
		groupByColumns.clear();
		for (Object column : columns) {
			groupByColumns.add(toDBColumn(column));
		}
		// An empty list turns grouping off.
		isGroupBy = !groupByColumns.isEmpty();
	}

	public List<DBColumn> getGroupByColumns() {
		return groupByColumns;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	/** ANDs the criteria with the query's criteria. */
	public void addCriteria(Criteria criteria) {
		if (criteria != null) {
			// A null criteria is ignored; the first one is kept as given, later ones are ANDed
			// onto it.
			this.criteria = (this.criteria == null) ? criteria : this.criteria.and(criteria);
		}
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public boolean getDistinct() {
		return distinct;
	}

	/** The page: first row (from 0) and number of rows. */
	public void setRange(int startIndex, int recordsPerPage) {
		this.startIndex = startIndex;
		this.recordsPerPage = recordsPerPage;
		this.isRangeAvail = true;
	}

	/** Time range of the data, which picks the archived tables or split indices to read. */
	public void setMinMaxTime(Long minTime, Long maxTime) {
		this.minTime = minTime;
		this.maxTime = maxTime;
	}

	public Long getMinTime() {
		return minTime;
	}

	public Long getMaxTime() {
		return maxTime;
	}

	public void setPageOperation(Operator pageOperation) {
		this.pageOperation = pageOperation;
	}

	/** Sort values of the first row of the current page (keyed paging). */
	public void setCurrentPageKey(Object currentPageKey) {
		this.currentPageKey = currentPageKey;
	}

	public Object getCurrentPageKey() {
		return currentPageKey;
	}

	/** Sort values of the last row of the current page, where the next page starts. */
	public void setNextPageKey(Object nextPageKey) {
		this.nextPageKey = nextPageKey;
	}

	public Object getNextPageKey() {
		return nextPageKey;
	}

	/** A copy whose column, join and sort lists can be changed without touching this query. */
	@Override
	public ReportQuery clone() {
		try {
			// super.clone copies field by field, so the builder, result, criteria and page keys
			// stay shared; the columns and joins inside the new lists are the same objects too.
			ReportQuery copy = (ReportQuery) super.clone();
			copy.joins = new ArrayList<>(joins);
			copy.selectColumns = new ArrayList<>(selectColumns);
			copy.sortColumns = new ArrayList<>(sortColumns);
			copy.groupByColumns = new ArrayList<>(groupByColumns);
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// Columns, joins and paging are left out of the text.
		return "ReportQuery{baseTable=" + baseTable + ", criteria=" + criteria + "}";
	}
}
