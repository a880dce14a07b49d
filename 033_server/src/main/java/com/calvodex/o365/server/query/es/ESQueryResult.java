/*
 * Wraps an Elasticsearch search behind the QueryResult cursor interface. executeQuery builds a
 * retriever from the report query through setRetriever, runs it, and chooses the row source: the
 * buckets of a composite aggregation for grouped queries, otherwise the search hits. It also
 * stores current and next page keys on the query. next() then advances that iterator and fills
 * currentData, which getValue, the getAs* accessors and getAsMap read, so executeQuery must come
 * before next(), and next() must return true before any accessor is called. The other execute,
 * delete and update methods are one-shot calls that leave the cursor alone.
 */
package com.calvodex.o365.server.query.es;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplittingHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.ReportQuery;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregation;
import org.elasticsearch.search.aggregations.metrics.NumericMetricsAggregation;
import org.elasticsearch.search.aggregations.metrics.avg.ParsedAvg;
import org.elasticsearch.search.aggregations.metrics.sum.ParsedSum;
import org.elasticsearch.search.aggregations.metrics.tophits.ParsedTopHits;
import org.elasticsearch.search.aggregations.metrics.valuecount.ParsedValueCount;
import org.elasticsearch.search.aggregations.support.ValueType;
import org.joda.time.DateTime;
import org.json.JSONObject;

public class ESQueryResult implements QueryResult {
	private ESRetriever retriever;
	/**
	 * Stays null until executeQuery reaches a row source; next() returns false while it is null.
	 */
	private Iterator result;
	private Object resultPointer;
	/**
	 * After key of the last composite aggregation page; it is published as the next page key.
	 */
	private Map<String, Object> afterKey;
	/**
	 * Current row: for grouped queries this is the bucket key map with top-hit source fields and
	 * metric values merged in, and for plain queries it is the hit's source map.
	 */
	private Map<String, Object> currentData;
	private ReportQuery reportQuery;
	/**
	 * Running count of composite buckets seen.
	 */
	private long aggsResultScrolled;
	boolean isCompositeAggregation = false;
	/**
	 * Hits from the last executeQuery; getSortValues reads them to derive page keys.
	 */
	ArrayList<SearchHit> searchHits = new ArrayList<>();

	private static Logger logger = Logger.getLogger("O365Logger");

	@Override
	public QueryResult executeQuery(ReportQuery reportQuery) {
		try {
			setRetriever(reportQuery);
			searchHits = retriever.searchAndRetrieve();

			// If more than one composite aggregation is returned, each one replaces result and
			// afterKey, so the last one wins.
			if (reportQuery.isGroupBy) {
				for (Aggregation agg : retriever.getAggregations()) {
					if (agg instanceof CompositeAggregation) {
						isCompositeAggregation = true;
						CompositeAggregation compAggs = (CompositeAggregation) agg;
						afterKey = compAggs.afterKey();
						List<CompositeAggregation.Bucket> buckets = compAggs.getBuckets();
						aggsResultScrolled += buckets.size();
						result = buckets.iterator();
						// With no buckets the page keys keep whatever values the query already
						// had.
						if(buckets.size()>0){
							JSONObject key = new JSONObject(buckets.get(0).getKey());
							reportQuery.setCurrentPageKey(key);
							reportQuery.setNextPageKey(new JSONObject(afterKey));
						}
					}
				}
			} else {
				// Plain paging uses sort values: the current key comes from the first hit, and the
				// next key from the hit at recordsPerPage, clamped to the last hit (30 hits with
				// 50 per page gives hit 29).
				reportQuery.setCurrentPageKey(getSortValues(0));
				reportQuery.setNextPageKey(getSortValues(reportQuery.recordsPerPage));
				result = searchHits.iterator();
			}
		} catch (Exception e) {
			// The error is only logged and the same object is returned, so a failed first search
			// shows up as next() returning false.
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return this;

	}

	@Override
	public DBTable.DBTableRow executeAndFetchRow(ReportQuery reportQuery) {
		try {
			setRetriever(reportQuery);
			// This local list shadows the field, so this call leaves the cursor's hits and page
			// keys untouched.
			ArrayList<SearchHit> searchHits = retriever.searchAndRetrieve();

			// Only the first hit is used; the method returns null when there are no hits or when
			// an error occurs.
			if (searchHits.size() > 0) {
				return hitToDBRow(searchHits.get(0));
			}

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);

		}
		return null;
	}

	@Override
	public DBTable.DBTableRow executeAndFetchAggregationRow(ReportQuery reportQuery) {
		try {
			setRetriever(reportQuery);
			retriever.search();
			Aggregations aggregations = retriever.getAggregations();
			Map<String, Object> rowMap = new HashMap<String, Object>();
			// Each top-level aggregation is read as a single-value numeric metric and stored in
			// the row under its own name.
			for (Aggregation aggregation : aggregations.asList()) {
				String name = aggregation.getName();
				NumericMetricsAggregation.SingleValue agg = aggregations.get(name);
				rowMap.put(name, agg.value());
			}
			return new DBTable.DBTableRow(rowMap);

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);

		}
		return null;
	}

	@Override
	public void deleteData(ReportQuery reportQuery, String... referenceTables) {
		// Deletes run against the time-split indices when both time bounds are set, otherwise
		// against a wildcard on the base table.
		String[] indices = getSplittedIndices(reportQuery);
		long deleted = ESHandler.deleteByQuery(ESQueryBuilder.toESCriteria(reportQuery.getCriteria()), indices);
		// The refresh makes the deletions visible to the next search.
		ESHandler.refreshIndices(indices);
		logger.log(Level.INFO, "Deleted Data count : " + deleted);
	}

	@Override
	public boolean next() {
		if(result == null){
			return false;
		}
		boolean hasNext = result.hasNext();
		if (hasNext) {
			resultPointer = result.next();
			// Grouped rows are built in a fixed order: bucket key fields, then the source of the
			// first TOP_HITS hit, then sum, count and avg values by name, with later puts
			// overwriting earlier keys.
			if (reportQuery.isGroupBy) {
				CompositeAggregation.Bucket bucket = (CompositeAggregation.Bucket) resultPointer;
				currentData = bucket.getKey();
				currentData.putAll(((ParsedTopHits) (bucket.getAggregations()).get("TOP_HITS")).getHits().getHits()[0].getSourceAsMap());
				for (Aggregation aggregation : bucket.getAggregations()) {
					if(aggregation instanceof ParsedSum){
						currentData.put(aggregation.getName(), ((ParsedSum) aggregation).getValue());
					}else if(aggregation instanceof ParsedValueCount){
						currentData.put(aggregation.getName(), ((ParsedValueCount) aggregation).getValue());
					}else if(aggregation instanceof ParsedAvg){
						currentData.put(aggregation.getName(), ((ParsedAvg) aggregation).getValue());
					}
				}
			} else {
				currentData = ((SearchHit) resultPointer).getSourceAsMap();
			}
		}
		return hasNext;
	}

	@Override
	public Object getValue(String columnName) {
		// qualified names look like "table/column"; only the column part is used
		if (columnName.contains("/")) {
			// Only the second segment is kept, so "a/b/c" becomes "b".
			columnName = columnName.split("/")[1];
		}
		if (reportQuery.isGroupBy) {
			// COUNT_COLUMN is answered from the bucket's document count, not from the row map.
			if (columnName.equals("COUNT_COLUMN")) {
				return ((CompositeAggregation.Bucket) resultPointer).getDocCount();
			}
			return currentData.get(columnName);
		} else {
			if (columnName.equals("_id")) {
				// The document id comes from the hit itself rather than from its source map.
				return ((SearchHit) resultPointer).getId();
			}

			return currentData.get(columnName);
		}
	}

	@Override
	public Boolean getAsBoolean(String columnName) {
		return (Boolean) getValue(columnName);
	}

	@Override
	public String getAsString(String columnName) {
		Object value = getValue(columnName);
		return value!=null?value.toString():null;
	}

	@Override
	public Object getAsDate(String columnName) {
		Object value = getValue(columnName);
		// A Long is taken as epoch milliseconds, and any other non-null value is parsed as a date
		// string by Joda's DateTime.parse.
		if (value instanceof Long) {
			return new Timestamp((Long) value);
		}
		Object columnValue = getValue(columnName);
		return columnValue==null?null:new Timestamp(DateTime.parse((String) getValue(columnName)).getMillis());
	}

	@Override
	public Long getAsLong(String columnName) {
		Object value = getValue(columnName);
		if (value != null) {
			// This parses the value's string form, so it expects whole numbers; getDoubleAsLong
			// handles decimal text.
			return Long.valueOf(value.toString());
		}
		return null;
	}

	@Override
	public Long getDoubleAsLong(String columnName) {
		Object value = getValue(columnName);
		if (value != null) {
			// longValue truncates toward zero, so "12.7" gives 12 and "-3.9" gives -3.
			return Double.valueOf(value.toString()).longValue();
		}
		return null;
	}

	@Override
	public long getResultSize(ReportQuery reportQuery) {
		TimeZone timeZone = null;
		// Uses the query's own prebuilt object instead of ESQueryBuilder, and does not set the
		// reportQuery field.
		retriever = (ESRetriever) reportQuery.getQuery();
		if (reportQuery.isGroupBy) {
			Map<String, ValueType> columns = new HashMap<String, ValueType>();
			for (DBColumn column : reportQuery.getGroupByColumns()) {
				// Date group columns are tagged ValueType.DATE, and the time zone is taken from
				// the last date column in the list.
				if (column.getColumnDataType() != null && column.getColumnDataType().isDateColumn()) {
					columns.put(column.getColumnName(), ValueType.DATE);
					timeZone = column.getZoneForDateAggregation();
				} else {
					columns.put(column.getColumnName(), null);
				}
			}
			return retriever.getAggregationResultSize(columns, timeZone);
		} else {
			return retriever.getResultSize();
		}

	}

	@Override
	public Long updateData(ReportQuery reportQuery, String updateScript) {
		// The base table name is passed as the only index, whereas deleteData resolves split or
		// wildcard indices.
		long updated = ESHandler.updateByQuery(ESQueryBuilder.toESCriteria(reportQuery.getCriteria()), updateScript,
				new String[] { reportQuery.getBaseTable() });
		return updated;
	}

	@Override
	public Map<String, Object> getAsMap() {
		if (!reportQuery.isGroupBy) {
			// For plain hits the document id is written into the current row map under "_id"
			// before it is returned.
			currentData.put("_id", ((SearchHit) resultPointer).getId());
		}
		return currentData;
	}

	@Override
	public Map<String, Object> getAggrResultAsMap() {
		return currentData;
	}

	@Override
	public void closeConnection() {
	}

	private void setRetriever(ReportQuery reportQuery) {
		retriever = (ESRetriever) new ESQueryBuilder().getQuery(reportQuery);
		this.reportQuery = reportQuery;
	}

	private DBTable.DBTableRow hitToDBRow(SearchHit hit) {
		DBTable.DBTableRow row = new DBTable.DBTableRow(hit.getSourceAsMap());
		row.setPk(hit.getId());
		return row;
	}

	public Object[] getSortValues(int index) {
		// Out-of-range indexes are clamped to the last hit, so with 10 hits index 25 returns hit
		// 9's sort values; with no hits the result is null.
		if(searchHits.size()>0){
			if (index <= searchHits.size() - 1) {
				return searchHits.get(index).getSortValues();
			} else {
				return searchHits.get(searchHits.size() - 1).getSortValues();
			}
		}
		return null;
	}

	public Aggregations getAggregations() {
		return retriever.getAggregations();
	}

	public String[] getSplittedIndices(ReportQuery reportQuery) {
		ArrayList<String> indices = new ArrayList<>();
		if (reportQuery.getMinTime() != null && reportQuery.getMaxTime() != null) {
			// The base table name is lower-cased and duplicate index names are dropped; without
			// both bounds a single pattern such as "mailbox*" is used.
			indices = (ArrayList<String>) ESIndexSplittingHandler
					.getSplitIndices(reportQuery.getBaseTable().toLowerCase(), reportQuery.getMinTime(), reportQuery.getMaxTime()).stream().distinct().collect(Collectors.toList());
		} else {
			indices.add(reportQuery.getBaseTable().toLowerCase()+ "*");
		}
		return indices.toArray(new String[indices.size()]);
	}

}
