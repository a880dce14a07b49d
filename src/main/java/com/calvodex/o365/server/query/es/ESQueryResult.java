/*
 * Adapts Elasticsearch search results to the QueryResult cursor interface used for report queries.
 * executeQuery builds an ESRetriever from the ReportQuery and runs the search. It then points the
 * iterator at either composite-aggregation buckets (grouped queries) or plain hits, and records
 * the current and next page keys on the query. next() advances that iterator and fills
 * currentData, which the getValue family and getAsMap read, so next() must return true before any
 * getter is called. The single-row, aggregation-row, delete and update methods run their own
 * searches or by-query calls without using the iterator.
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
     * Iterator over buckets or hits; stays null if executeQuery fails before assigning it, so
     * next() then returns false.
     */
    private Iterator result;
    /**
     * Element last returned by next(): a CompositeAggregation.Bucket for grouped queries,
     * otherwise a SearchHit; getValue and getAsMap cast it by that rule.
     */
    private Object resultPointer;
    private Map<String, Object> afterKey;
    private Map<String, Object> currentData;
    private ReportQuery reportQuery;
    /**
     * Running total of buckets received across executeQuery calls on this instance.
     */
    private long aggsResultScrolled;
    boolean isCompositeAggregation = false;
    /**
     * Hits of the latest search; getSortValues reads them to build page keys.
     */
    ArrayList<SearchHit> searchHits = new ArrayList<>();
    private static Logger logger = Logger.getLogger("O365Logger");

    @Override
    public QueryResult executeQuery(ReportQuery reportQuery) {
        // Any exception is logged and swallowed, so the caller still gets this object, possibly
        // with a null iterator.
        try {
            setRetriever(reportQuery);
            searchHits = retriever.searchAndRetrieve();
            if (reportQuery.isGroupBy) {
                for (Aggregation agg : retriever.getAggregations()){
                    // Only composite aggregations feed the cursor; if several are present, the
                    // last one's buckets win.
                    if((agg instanceof CompositeAggregation)) {
                        isCompositeAggregation = true;
                        CompositeAggregation compAggs = (CompositeAggregation)agg;
                        afterKey = compAggs.afterKey();
                        List<? extends CompositeAggregation.Bucket> buckets  = compAggs.getBuckets();
                        aggsResultScrolled += buckets.size();
                        result = buckets.iterator();
                        if(buckets.size()>0){
                            // The page keys are the first bucket's key and the composite after
                            // key; null values become JSONObject.NULL, because putting a plain
                            // null into org.json removes the key instead of storing it.
                            org.json.JSONObject key = new org.json.JSONObject(buckets.get(0).getKey());
                            reportQuery.setCurrentPageKey(key);
                            JSONObject afterKeyJson=new org.json.JSONObject();
                            afterKey.forEach((k,v)->afterKeyJson.put(k,v==null ? JSONObject.NULL : v));
                            reportQuery.setNextPageKey(afterKeyJson);
                        }
                    }
                }
            } else {
                // Flat queries page by sort values: the first hit's and the one at index
                // recordsPerPage, clamped to the last hit, e.g. 50 hits with recordsPerPage 100
                // gives the 50th hit's values.
                reportQuery.setCurrentPageKey(getSortValues(0));
                reportQuery.setNextPageKey(getSortValues(reportQuery.recordsPerPage));
                result = searchHits.iterator();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return this;
    }

    @Override
    public DBTable.DBTableRow executeAndFetchRow(ReportQuery reportQuery) {
        // Returns only the first hit, with its _id as primary key; null when there are no hits or
        // the search throws.
        try {
            setRetriever(reportQuery);
            ArrayList<SearchHit> searchHits = retriever.searchAndRetrieve();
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
            Map<String,Object> rowMap = new HashMap<>();
            // Every top-level aggregation must be a single-value numeric metric, or the cast
            // fails, the exception is logged and null is returned; values are keyed by aggregation
            // name.
            for(Aggregation aggregation : aggregations.asList()) {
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
    public void deleteData(ReportQuery reportQuery, String... referenceTables) throws Exception {
        // Deletes across the time-split indices, then refreshes them so later searches no longer
        // see the deleted documents.
        String[] baseTables = getSplittedIndices(reportQuery);
        long deleted = ESHandler.deleteByQuery(ESQueryBuilder.toESCriteria(reportQuery.getCriteria()), baseTables);
        ESHandler.refreshIndices(baseTables);
        logger.log(Level.INFO,"Deleted Data count : "+deleted);
    }

    @Override
    public boolean next() {
        if (result == null) {
            return false;
        }
        boolean hasNext = result.hasNext();
        if (hasNext) {
            resultPointer = result.next();
            if (reportQuery.isGroupBy) {
                // The row is built from the bucket key, then the source of the first "TOP_HITS"
                // hit, then the sum, count and avg metrics. Later puts overwrite earlier ones with
                // the same name. The bucket must carry a TOP_HITS aggregation with at least one
                // hit.
                CompositeAggregation.Bucket bucket = (CompositeAggregation.Bucket) resultPointer;
                currentData = bucket.getKey();
                currentData.putAll(((ParsedTopHits) bucket.getAggregations().get("TOP_HITS"))
                        .getHits().getHits()[0].getSourceAsMap());
                for (Aggregation aggregation : bucket.getAggregations()) {
                    if (aggregation instanceof ParsedSum) {
                        currentData.put(aggregation.getName(), ((ParsedSum) aggregation).getValue());
                    } else if (aggregation instanceof ParsedValueCount) {
                        currentData.put(aggregation.getName(), ((ParsedValueCount) aggregation).getValue());
                    } else if (aggregation instanceof ParsedAvg) {
                        currentData.put(aggregation.getName(), ((ParsedAvg) aggregation).getValue());
                    }
                }
            } else {
                // Flat rows are just the hit's source map; the _id is not in it, so getValue and
                // getAsMap fetch it from the hit.
                currentData = ((SearchHit) resultPointer).getSourceAsMap();
            }
        }
        return hasNext;
    }

    @Override
    public Object getValue(String columnName) {
        // Qualified names use the part after the "/"
        if (columnName.contains("/")) {
            // Takes the second segment, so "a/b" becomes "b", and "a/b/c" also becomes "b".
            columnName = columnName.split("/")[1];
        }
        if (reportQuery.isGroupBy) {
            // COUNT_COLUMN is answered from the bucket's document count, not from a stored field.
            if (columnName.equals("COUNT_COLUMN")) {
                return ((CompositeAggregation.Bucket) resultPointer).getDocCount();

            } else {
                return currentData.get(columnName);
            }
        } else {
            if (columnName.equals("_id")) {
                return ((SearchHit) resultPointer).getId();
            } else {
                return currentData.get(columnName);
            }
        }
    }

    @Override
    public Boolean getAsBoolean(String columnName) {
        return ((Boolean) getValue(columnName));
    }

    @Override
    public String getAsString(String columnName) {
        Object value = getValue(columnName);
        return value != null ? value.toString() : null;
    }

    @Override
    public Object getAsDate(String columnName) {
        Object value = getValue(columnName);
        // A Long is taken as epoch milliseconds; anything else is expected to be an ISO-8601
        // string parsed by Joda DateTime.
        if (value instanceof Long) {
            return new Timestamp((Long) value);
        }
        Object columnValue = getValue(columnName);
        return columnValue == null ? null : new Timestamp(DateTime.parse((String) getValue(columnName)).getMillis());
    }

    @Override
    public Long getAsLong(String columnName) {
        Object value = getValue(columnName);
        if (value != null) {
            // Converts through toString, so both Long 5 and String "5" work, but "5.0" throws
            // NumberFormatException.
            return Long.valueOf(value.toString());
        }
        return null;
    }

    @Override
    public Double getAsDouble(String columnName) {
        Object value = getValue(columnName);
        if (value == null) {
            return null;
        }
        if (value instanceof Double) {
            return (Double) value;
        }
        return Double.valueOf(value.toString());
    }

    @Override
    public Long getDoubleAsLong(String columnName) {
        Object value = getValue(columnName);
        if (value != null) {
            // Parses as a double and truncates, e.g. "3.9" gives 3.
            return Double.valueOf(value.toString()).longValue();
        }
        return null;
    }

    @Override
    public long getResultSize(ReportQuery reportQuery) {
        TimeZone timeZone = null;
        // Uses the query's own prebuilt retriever instead of setRetriever, so the reportQuery
        // field is left unchanged.
        retriever = (ESRetriever) reportQuery.getQuery();
        if (reportQuery.isGroupBy) {
            Map<String, ValueType> columns = new HashMap<>();
            for (DBColumn column : reportQuery.getGroupByColumns()) {
                // Date group-by columns are marked DATE and carry a time zone; if several are date
                // columns, the last one's zone is used, and it stays null if none are.
                if (column.getColumnDataType() != null && column.getColumnDataType().isDateColumn()) {
                    columns.put(column.getColumnName(), ValueType.DATE);
                    timeZone = column.getZoneForDateAggregation();
                } else {
                    columns.put(column.getColumnName(), null);
                }
            }
            return retriever.getAggregationResultSize(columns,timeZone);
        } else {
            return retriever.getResultSize();
        }

    }

    @Override
    public void closeConnection() {

    }

    /**
     * Must run before next() and the getters, since they read the reportQuery field it sets.
     */
    private void setRetriever(ReportQuery reportQuery) {
        this.retriever = (ESRetriever) new ESQueryBuilder().getQuery(reportQuery);
        this.reportQuery = reportQuery;
    }

    private DBTable.DBTableRow hitToDBRow(SearchHit hit) {
        DBTable.DBTableRow row = new DBTable.DBTableRow(hit.getSourceAsMap());
        row.setPk(hit.getId());
        return row;
    }

    @Override
    public Long updateData(ReportQuery reportQuery, String updateScript) {
        // Runs the update script against the index named exactly by the base table and returns the
        // updated count from ESHandler.
        long updated  = ESHandler.updateByQuery(ESQueryBuilder.toESCriteria(reportQuery.getCriteria()),updateScript, new String[]{reportQuery.getBaseTable()});
        return updated;
    }

    @Override
    public Map<String, Object> getAsMap() {
        // For flat rows this writes _id into the current row map itself; grouped rows are returned
        // as next() built them.
        if(!reportQuery.isGroupBy) {
            currentData.put("_id", ((SearchHit) resultPointer).getId());
        }
        return currentData;
    }


    @Override
    public Map<String, Object> getAggrResultAsMap(){
        return this.currentData;
    }

    /**
     * Indexes past the end fall back to the last hit's sort values; returns null when there are no
     * hits.
     */
    public Object[] getSortValues(int index){
        if (searchHits.size() > 0){
            if(index<=searchHits.size()-1)
                return searchHits.get(index).getSortValues();
            else
                return searchHits.get(searchHits.size()-1).getSortValues();
        }else{
            return null;
        }
    }

    public Aggregations getAggregations(){
        return retriever.getAggregations();
    }

    public String[] getSplittedIndices(ReportQuery reportQuery){
        ArrayList<String> indices = new ArrayList<>();
        // With both a minimum and a maximum time, the time-split indices covering that range are
        // used, without duplicates. Otherwise a lowercase wildcard is used, e.g. base table
        // "Audit" becomes "audit*".
        if(reportQuery.getMinTime()!=null && reportQuery.getMaxTime()!=null){
            indices = (ArrayList<String>) ESIndexSplittingHandler.getSplitIndices(reportQuery.getBaseTable().toLowerCase(), reportQuery.getMinTime(), reportQuery.getMaxTime()).stream().distinct().collect(Collectors.toList());
        }else{
            indices.add(reportQuery.getBaseTable().toLowerCase()+"*");
        }
        return indices.toArray(new String[indices.size()]);
    }

}
