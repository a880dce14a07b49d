/*
 * Turns a ReportQuery into an Elasticsearch search held in an ESRetriever. getQuery clones the
 * query and then runs setBaseTable first, because that call creates the retriever every later step
 * writes into. It then sets source fields and metric aggregations, turns the Criteria tree into a
 * bool query, builds a composite aggregation for grouped reports, and sets sort and paging. Deep
 * pages use search_after and grouped pages use composite after keys. To move backwards, a second
 * builder runs a reversed search over a clone to find the boundary key, so some calls reach the
 * cluster before the main search runs.
 */
package com.calvodex.o365.server.query.es;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplittingHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.query.QueryBuilder;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.rules.Operator;

import java.sql.Connection;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchPhraseQueryBuilder;
import org.elasticsearch.index.query.ScriptQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.PipelineAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregation;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.metrics.sum.SumAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHitsAggregationBuilder;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregatorBuilders;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESQueryBuilder implements QueryBuilder {

    /**
     * Created only by setBaseTable and then filled in by the other setters, so setBaseTable must
     * come first on each build.
     */
    private ESRetriever retriever;
    /**
     * Copy of the request being built, set at the start of getQuery; setBaseTable,
     * setGroupByColumns, addSortColumns, getSortOrder and both paging helpers read it, so one
     * instance builds one query at a time.
     */
    private ReportQuery reportQuery;

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Asks for the default primary-key sort by passing isNeedID as true.
     */
    @Override
    public Object getQuery(ReportQuery reportQuery) {
        return getQuery(reportQuery, true);
    }

    /**
     * setGroupByColumns runs before the sort check and removes any count-sort entry from this
     * copy's sort list. A report sorted only by its count therefore takes the else branch, and the
     * count sort never becomes a field sort. startIndex is 1-based, because setRange subtracts 1.
     */
    public Object getQuery(ReportQuery reportQuery, boolean isNeedID) {
        this.reportQuery = reportQuery.clone();
        this.setBaseTable(this.reportQuery.getBaseTable());
        this.addSelectColumns(this.reportQuery.getSelectColumns());
        this.setCriteria(this.reportQuery.getCriteria());
        if (this.reportQuery.isGroupBy) {
            this.setGroupByColumns(this.reportQuery.getGroupByColumns());
        }
        if (this.reportQuery.getSortColumns().size() > 0) {
            this.addSortColumns(this.reportQuery.getSortColumns());
        } else {
            if (isNeedID && !this.reportQuery.skipDefaultSort) {
                String pkColumn = this.reportQuery.getPKColumn();

                // With no sort columns, an ascending sort on the primary key, or on _id when there
                // is none, gives hits a fixed order that later search_after keys can point into.
                this.retriever.addSortField(pkColumn != null ? pkColumn : "_id", true);
            }
        }
        if (this.reportQuery.isRangeAvail && !this.reportQuery.isGroupBy) {
            // Past 2000 combined offset and page size, paging switches to search_after keyed on
            // the sort values of a boundary hit, with the from offset reset to 0, so deep pages
            // do not rely on a large from offset.
            if (this.reportQuery.recordsPerPage + this.reportQuery.startIndex > 2000) {

                // Example: startIndex 1951 with 50 per page sums to 2001, so the boundary hit's
                // sort values are fetched and the page starts at offset 0. A start of 1950 sums to
                // exactly 2000 and still uses the plain offset 1949.
                Object[] obj = this.getSearchAfter();
                this.retriever.setSearchAfter(obj);
                this.setRange(1, this.reportQuery.recordsPerPage);
            } else {
                this.setRange(this.reportQuery.startIndex, this.reportQuery.recordsPerPage);
            }
        } else if (this.reportQuery.isGroupBy) {
            // Grouped reports ask for no hits at all; their rows come from composite buckets,
            // which page themselves through after keys.
            this.setRange(0, 0);
        }
        return this.retriever;
    }

    @Override
    public String getQueryAsString(ReportQuery reportQuery) {
        // Renders the search source as JSON. Because it goes through getQuery, a backward page
        // move still runs the boundary lookup search first.
        return ((ESRetriever) this.getQuery(reportQuery)).getSearchSourceBuilder().toString();
    }

    @Override
    public Object getCountQuery(ReportQuery reportQuery) {
        // Returns the same retriever as getQuery, with sort, paging and aggregations included.
        return this.getQuery(reportQuery);
    }

    /**
     * Builds one leaf condition for a field. A subquery value is first resolved to an array of its
     * results, and a Timestamp becomes epoch milliseconds. If the value type does not fit the
     * operator, for example a String where an array is cast, the exception is logged and an empty
     * builder comes back. An empty builder also comes back for an operator outside the switch.
     * toESCriteria drops empty builders when it combines conditions.
     */
    private static BoolQueryBuilder constructCriteria(String field, Object value, Operator operator) {
        if (value instanceof DerivedColumn) {
            value = getValueFromDC(value);
        }
        if (value instanceof Timestamp) {
            value = ((Timestamp) value).getTime();
        }
        BoolQueryBuilder query = new BoolQueryBuilder();
        if (value == null) {
            // A null compared with a matching operator means the field is absent, and a null
            // compared with a negated operator means the field is present. Other operators with
            // null carry on into the switch.
            if (operator == Operator.LIKE || operator == Operator.CONTAINS || operator == Operator.EQUAL || operator == Operator.MATCHES) {
                return query.must(new BoolQueryBuilder().mustNot(ESQueryUtil.getExistsQueryBuilder(field)));
            } else if (operator == Operator.NOT_LIKE || operator == Operator.NOT_CONTAINS || operator == Operator.NOT_EQUAL) {
                return query.must(new BoolQueryBuilder().must(ESQueryUtil.getExistsQueryBuilder(field)));
            }
        }
        try {
            switch (operator) {
                case LIKE:
                    // LIKE, CONTAINS, their negations and MATCHES lower-case the value;
                    // STARTS_WITH and ENDS_WITH pass it unchanged.
                    return query.must(ESQueryUtil.getWildcardQueryBuilder(field, ((String) value).toLowerCase()));
                case CONTAINS:
                    return query.must(ESQueryUtil.getContainsQueryBuilder(field, ((String) value).toLowerCase()));
                case NOT_LIKE:
                    return query.mustNot(ESQueryUtil.getWildcardQueryBuilder(field, ((String) value).toLowerCase()));
                case NOT_CONTAINS:
                    return query.mustNot(ESQueryUtil.getContainsQueryBuilder(field, ((String) value).toLowerCase()));
                case IN:
                    List<Object> values = new ArrayList<>();
                    Collections.addAll(values, (Object[]) value);
                    // A null among the IN values means "missing or one of the rest". Example: [a,
                    // null] becomes a should of "field absent" or "terms [a]", and removeAll
                    // strips every null before the terms list is built.
                    if (values.contains(null)) {
                        BoolQueryBuilder temp = new BoolQueryBuilder();
                        temp.should(new BoolQueryBuilder().mustNot(ESQueryUtil.getExistsQueryBuilder(field)));
                        ArrayList<Object> tempList = new ArrayList<>();
                        tempList.add(null);
                        values.removeAll(tempList);
                        temp.should(ESQueryUtil.getTermsQueryBuilder(field, values));
                        return query.must(temp);
                    } else {
                        return query.must(ESQueryUtil.getTermsQueryBuilder(field, values));
                    }
                case NOT_IN:
                    values = new ArrayList<>();
                    Collections.addAll(values, (Object[]) value);
                    // For NOT_IN with a null, the document must have the field and must not match
                    // the remaining terms, so missing-field documents are excluded too.
                    if (values.contains(null)) {
                        BoolQueryBuilder temp = new BoolQueryBuilder();
                        temp.must(ESQueryUtil.getExistsQueryBuilder(field));
                        values.remove(null);
                        temp.mustNot(ESQueryUtil.getTermsQueryBuilder(field, values));
                        return query.must(temp);
                    } else {
                        return query.mustNot(ESQueryUtil.getTermsQueryBuilder(field, values));
                    }
                case EQUAL:
                    return query.must(ESQueryUtil.getTermQueryBuilder(field, value));
                case NOT_EQUAL:
                    return query.mustNot(ESQueryUtil.getTermQueryBuilder(field, value));
                case BETWEEN:
                    // The value must be a two-element array of lower and upper bounds.
                    Object[] range = (Object[]) value;
                    return query.must(ESQueryUtil.getRangeQueryBuilder(field, range[0], range[1]));
                case NOT_BETWEEN:
                    range = (Object[]) value;
                    return query.mustNot(ESQueryUtil.getRangeQueryBuilder(field, range[0], range[1]));
                case LESS_THAN:
                    return query.must(ESQueryUtil.getLessThanRangeQueryBuilder(field, value));
                case LESS_EQUAL:
                    return query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder(field, value));
                case GREATER_THAN:
                    return query.must(ESQueryUtil.getGreaterThanRangeQueryBuilder(field, value));
                case GREATER_EQUAL:
                    return query.must(ESQueryUtil.getGreaterThanOrEqualToRangeQueryBuilder(field, value));
                case STARTS_WITH:
                    return query.must(ESQueryUtil.getStartsWithQueryBuilder(field, (String) value));
                case ENDS_WITH:
                    return query.must(ESQueryUtil.getEndsWithQueryBuilder(field, (String) value));
                case MATCHES:
                    return query.must(new MatchPhraseQueryBuilder(field, (((String) value).toLowerCase())));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while  constructing ES Criteria", e);
        }
        return query;
    }

    @Override
    public void addJoin(List<Join> joins) {

    }

    @Override
    public void addSelectColumns(List<DBColumn> columns) {
        List<String> selectColumns = new ArrayList<>();
        for (DBColumn column : columns) {
            if (!column.getColumnName().contains("*")) {
                selectColumns.add(column.getColumnName());
            }
            if (column.getAggFunction() != null) {
                switch (column.getAggFunction()) {
                    case COUNT:
                        this.retriever.addAggregation(AggregationBuilders.count(column.getColumnAlias()).field(column.getColumnName()));
                        break;
                    case AVG:
                        this.retriever.addAggregation(AggregationBuilders.avg(column.getColumnAlias()).field(column.getColumnName()));
                        break;
                    case MAX:
                        this.retriever.addAggregation(AggregationBuilders.max(column.getColumnAlias()).field(column.getColumnName()));
                        break;
                    case MIN:
                        this.retriever.addAggregation(AggregationBuilders.min(column.getColumnAlias()).field(column.getColumnName()));
                        break;
                    default:
                        break;
                }
            }
        }
        this.retriever.setFields(selectColumns.toArray(new String[0]), new String[0]);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        if (criteria != null) {
            BoolQueryBuilder query = toESCriteria(criteria);
            this.retriever.setQuery(query);
        }
    }

    @Override
    public void setGroupByColumns(List<DBColumn> columns) {
        List<DBColumn> aggrColumns = new ArrayList<>();
        List<DBColumn> subAggrColumns = new ArrayList<>();
        for (DBColumn col : columns) {

            if (col.getSubaggrType() != null) {
                subAggrColumns.add(col);
            } else {
                aggrColumns.add(col);
            }
        }

        String aggName = columns.get(0).getTableAlias().toLowerCase();
        List<CompositeValuesSourceBuilder<?>> sourceBuilders = this.constructSourceBuilder(aggrColumns, false);
        ArrayList<String> includeColumns = new ArrayList<>();
        for (int i = 0; i < aggrColumns.size(); i++) {
            DBColumn column = aggrColumns.get(i);
            if (!column.getColumnDataType().isDateColumn()) {
                includeColumns.add(column.getColumnName());
            }
        }
        Map<String, Object> afterKey = null;
        // The first page has no after key. Later pages get one from getAfterKey, which may run its
        // own search.
        if (this.reportQuery.startIndex > 1) {
            afterKey = getAfterKey(aggName, columns);
        }

        // The page size of the composite buckets is recordsPerPage.
        CompositeAggregationBuilder compositeAgg = ((CompositeAggregationBuilder) ESQueryUtil.getCompositeAggregationBuilder(aggName, sourceBuilders, this.reportQuery.recordsPerPage, afterKey));

        // Each aggregated select column also becomes a per-bucket metric named by its alias;
        // unlike addSelectColumns, SUM is supported here.
        for (DBColumn column : this.reportQuery.getSelectColumns()) {
            if (column.getAggFunction() != null) {
                switch (column.getAggFunction()) {
                    case COUNT:
                        compositeAgg.subAggregation(AggregationBuilders.count(column.getColumnAlias()).field(column.getColumnName()));
                        break;
                    case AVG:
                        compositeAgg.subAggregation(AggregationBuilders.avg(column.getColumnAlias()).field(column.getColumnName()));
                        break;
                    case MAX:
                        compositeAgg.subAggregation(AggregationBuilders.max(column.getColumnAlias()).field(column.getColumnName()));
                        break;
                    case MIN:
                        compositeAgg.subAggregation(AggregationBuilders.min(column.getColumnAlias()).field(column.getColumnName()));
                        break;
                    case SUM:
                        compositeAgg.subAggregation(AggregationBuilders.sum(column.getColumnAlias()).field(column.getColumnName()));
                        break;
                    default:
                        break;
                }
            }
        }
        for (DBColumn col : subAggrColumns) {
            if (col.getSubaggrType().equals("sum")) {
                // The sub-aggregated sum is named by the column name, not by an alias.
                SumAggregationBuilder sumAggregationBuilder = AggregationBuilders.sum(col.getColumnName()).field(col.getColumnName());
                compositeAgg.subAggregation(sumAggregationBuilder);
            }

        }
        // A sort on the "*" column aliased COUNT_COLUMN becomes a bucket_sort on _count, which
        // orders only the buckets of the current composite page. The entry is removed from the
        // sort list so that addSortColumns does not later add it as a field sort.
        Iterator<DBColumn> iterator = this.reportQuery.getSortColumns().iterator();
        while (iterator.hasNext()) {
            DBColumn column = iterator.next();
            if (column.getColumnName().equals("*") && column.getColumnAlias().equals("COUNT_COLUMN")) {
                FieldSortBuilder fieldSortBuilder = new FieldSortBuilder("_count").order(column.isSortAsc() ? SortOrder.ASC : SortOrder.DESC);

                List<FieldSortBuilder> list = new ArrayList<>();
                list.add(fieldSortBuilder);
                PipelineAggregationBuilder pipelineAggregationBuilder = PipelineAggregatorBuilders.bucketSort("sorted_by_count", list);

                compositeAgg.subAggregation(pipelineAggregationBuilder);
                iterator.remove();
            }
        }

        String topHitsSortColumn = null;
        // Every non-aggregated date select column is added to the top-hit source. The last such
        // column in select order decides the sort of the single top hit, which is descending, so
        // each bucket shows its latest document by that date.
        for (DBColumn column : this.reportQuery.getSelectColumns()) {

            if (!column.getColumnDataType().isDateColumn() || column.getAggFunction() != null) {
                continue;
            }
            includeColumns.add(column.getColumnName());
            topHitsSortColumn = column.getColumnName();
        }
        TopHitsAggregationBuilder topHitsAgg;
        if (topHitsSortColumn != null) {
            topHitsAgg = ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, Arrays.copyOf(includeColumns.toArray(), includeColumns.toArray().length, String[].class), new String[0]).sort(topHitsSortColumn, SortOrder.DESC);
        } else {
            topHitsAgg = ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, Arrays.copyOf(includeColumns.toArray(), includeColumns.toArray().length, String[].class), new String[0]);
        }
        compositeAgg.subAggregation(topHitsAgg);
        this.retriever.addAggregation(compositeAgg);

    }

    /**
     * Returns null when the column is not a sort column, and constructSourceBuilder relies on that
     * to find one. isInverse flips the direction: an ascending column read inversely gives DESC.
     */
    private SortOrder getSortOrder(String columnName, boolean isInverse) {
        List<DBColumn> sortColumns = this.reportQuery.getSortColumns();
        for (DBColumn sortColumn : sortColumns) {
            if (sortColumn.getColumnName().equals(columnName)) {
                return ((!isInverse && sortColumn.isSortAsc()) || (!sortColumn.isSortAsc() && isInverse)) ? SortOrder.ASC : SortOrder.DESC;
            }
        }
        return null;
    }

    @Override
    public void addSortColumns(List<DBColumn> columns) {
        for (DBColumn column : columns) {
            this.retriever.addSortField(column.getColumnName(), column.isGroupSortBy()? column.isGroupSortAsc() : column.isSortAsc());
        }
        String pkColumn = reportQuery.getPKColumn();
        if (!reportQuery.skipDefaultSort || pkColumn != null) {
            retriever.addSortField(pkColumn != null ? pkColumn : "_id", true);
        }
    }

    @Override
    public void setRange(int startIndex, int sizePerPage) {
        // Turns the 1-based start into the 0-based offset the retriever takes, so 1 becomes 0.
        this.retriever.setRange(startIndex - 1, sizePerPage);
    }

    /**
     * For NEXT, the stored next-page key is converted to the after-key map. For any other move,
     * the page boundary is found by walking the buckets in reverse. The clone has its group-by
     * removed, so its own getQuery builds no composite aggregation. Its sort columns are inverted,
     * and recordsPerPage+1 inverted buckets are requested. Any failure, including too few buckets
     * for the index used, is logged and gives null, so the first page is returned.
     */
    private Map<String, Object> getAfterKey(String aggName, List<DBColumn> columns) {
        try {
            if (this.reportQuery.pageOperation == Operator.NEXT) {
                return CollectionUtil.convertJSONToMap((JSONArray) this.reportQuery.getNextPageKey());
            } else {
                ReportQuery cloneQuery = this.reportQuery.clone();
                cloneQuery.setRange(0, cloneQuery.recordsPerPage + 1);
                ArrayList<DBColumn> cloneSortColumns = new ArrayList<>();
                for (DBColumn column : cloneQuery.getSortColumns()) {
                    DBColumn cloneCol = new DBColumn(column.getTableAlias(), column.getColumnName());
                    cloneCol.setSortAsc(column.isGroupSortBy() ? !column.isGroupSortAsc() : !column.isSortAsc());
                    cloneSortColumns.add(cloneCol);
                }
                cloneQuery.setSortColumns(cloneSortColumns);
                cloneQuery.setGroupByColumns(new ArrayList<>());
                cloneQuery.isGroupBy = false;

                ESQueryBuilder prevBuilder = new ESQueryBuilder();
                ESRetriever prevRetriever = (ESRetriever) prevBuilder.getQuery(cloneQuery);
                try {
                    List<CompositeValuesSourceBuilder<?>> sourceBuilders = this.constructSourceBuilder(columns, true);
                    CompositeAggregationBuilder compAgg;
                    if (this.reportQuery.pageOperation == Operator.PREV) {
                        // PREV walks backwards from the current page key; any other move, such as
                        // a jump to the last page, walks from the far end of the ordering.
                        compAgg = ((CompositeAggregationBuilder) ESQueryUtil.getCompositeAggregationBuilder(aggName, sourceBuilders, this.reportQuery.recordsPerPage + 1, CollectionUtil.convertJSONToMap((JSONArray) this.reportQuery.getCurrentPageKey())));
                    } else {
                        compAgg = ((CompositeAggregationBuilder) ESQueryUtil.getCompositeAggregationBuilder(aggName, sourceBuilders, this.reportQuery.recordsPerPage + 1, null));
                    }
                    prevRetriever.addAggregation(compAgg);
                    prevRetriever.search();
                    Aggregations result = prevRetriever.getAggregations();
                    // Example: with totalCount 95, startIndex 91 and 10 per page,
                    // lastPageResultCount is 4, so index 5 is taken. In reversed order that is the
                    // sixth bucket from the end, just before the final five, and paging after it
                    // yields rows 91 to 95. A full page takes index recordsPerPage, the bucket
                    // just beyond a whole page.
                    int lastPageResultCount = this.reportQuery.totalCount - this.reportQuery.startIndex;
                    CompositeAggregation aggregation = result.get(aggName);
                    int indexToFetch;
                    if (lastPageResultCount < this.reportQuery.recordsPerPage) {
                        indexToFetch = lastPageResultCount + 1;
                    } else {
                        indexToFetch = this.reportQuery.recordsPerPage;
                    }
                    return aggregation.getBuckets().get(indexToFetch).getKey();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error while getting ES after key : ", e);
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error while getting ES afterkey value : ", e);
        }
        return null;
    }

    /**
     * Runs the subquery of a DerivedColumn through RelationalAPI and collects its first select
     * column from every row, read by name or else by alias and type, into an Object array. On
     * failure the error is logged and the DerivedColumn itself is returned. The finally block
     * closes the connection and the result set on both paths.
     */
    private static Object getValueFromDC(Object value) {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = relationalAPI.getConnection();
            DerivedColumn dc = (DerivedColumn) value;
            Query subQuery = dc.getSubQuery();
            dataSet = relationalAPI.executeQuery(subQuery, connection);
            ArrayList<Object> dcResultList = new ArrayList<>();
            Column column = subQuery.getSelectColumns().get(0);
            while (dataSet.next()) {
                if (column.getColumnName() != null) {
                    dcResultList.add(dataSet.getValue(column.getColumnName()));
                } else {
                    dcResultList.add(dataSet.getValue(column.getColumnAlias(), column.getType()));
                }
            }
            value = dcResultList.toArray();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while  getting  getValueFromDC : ", e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return value;
    }

    /**
     * Converts a JSONArray page key into the Object array that search_after takes, with
     * JSONObject.NULL turned into Java null. A null key gives an empty array, and a conversion
     * error is logged with whatever was already collected returned.
     */
    private Object[] toObjectArray(Object pageKey) {
        ArrayList<Object> data = new ArrayList<>();
        try {
            if (pageKey != null) {
                JSONArray array = (JSONArray) pageKey;
                for (int i = 0; i < array.length(); i++) {
                    Object o = array.get(i);
                    if (JSONObject.NULL.equals(o)) {
                        o = null;
                    }
                    data.add(o);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Map convertion error ", e);
        }
        return data.toArray();
    }

    /**
     * Walks the binary Criteria tree recursively. A node with a left child converts it; otherwise
     * the node itself is a leaf condition. Errors are logged and the builders built so far are
     * still combined, so a failed leaf acts as an empty builder and drops out.
     */
    public static BoolQueryBuilder toESCriteria(Criteria criteria) {
        BoolQueryBuilder currentCrit = new BoolQueryBuilder();
        BoolQueryBuilder left = new BoolQueryBuilder();
        BoolQueryBuilder right = new BoolQueryBuilder();
        try {
            Criteria leftCriteria = criteria.getLeftCriteria();
            Criteria rightCriteria = criteria.getRightCriteria();

            if (leftCriteria != null) {
                left = toESCriteria(leftCriteria);
            } else {
                Column column = criteria.getColumn();

                if (column instanceof Function) {
                    Function func = (Function) column;
                    // A TRIM leaf is read as a day-of-week filter over TRIM(f(g(column,
                    // minutes))). The script shifts the date by the minutes, takes java.time's ISO
                    // weekday and ORs a comparison for each requested day name. Example: days
                    // [MONDAY, FRIDAY] on column c with 330 minutes give
                    // "(doc['c'].date.plusMinutes(330).getDayOfWeek().getValue() == 1||... == 5)".
                    // Comparator 8 requires a match, and any other comparator excludes it.
                    if (func.getFunctionName().equals("TRIM")) {
                        JSONObject totalDays = new JSONObject("{SUNDAY:7,MONDAY:1,TUESDAY:2,WEDNESDAY:3,THURSDAY:4,FRIDAY:5,SATURDAY:6}");
                        Function nameOfDays = (Function) func.getFunctionArguments()[0];
                        Function dateAdd = (Function) nameOfDays.getFunctionArguments()[0];
                        Column col = (Column) dateAdd.getFunctionArguments()[0];
                        String[] days = (String[]) criteria.getValue();
                        String doc = "doc['" + col.getColumnName() + "'].date.plusMinutes(" + dateAdd.getFunctionArguments()[1] + ").getDayOfWeek().getValue()";
                        StringBuilder scriptCode = new StringBuilder();
                        scriptCode.append("(");
                        for (int i = 0; i < days.length; i++) {
                            scriptCode.append(doc).append(" == ").append(totalDays.get(days[i]));
                            if (i < days.length - 1) {
                                scriptCode.append("||");
                            }
                        }
                        scriptCode.append(")");
                        currentCrit = criteria.getComparator() == 8 ? currentCrit.must(new ScriptQueryBuilder(new Script(scriptCode.toString()))) : currentCrit.mustNot(new ScriptQueryBuilder(new Script(scriptCode.toString())));
                    } else if (func.getFunctionName().equals("CAST") && func.getFunctionArguments()[0] instanceof Function) {
                        Function dateAdd = (Function) func.getFunctionArguments()[0];
                        Column col = (Column) dateAdd.getFunctionArguments()[0];
                        String doc = "doc['" + col.getColumnName() + "'].date.plusMinutes(" + dateAdd.getFunctionArguments()[1] + ").getHour()";
                        StringBuilder scriptCode = new StringBuilder();
                        Time[] times = (Time[]) criteria.getValue();
                        scriptCode.append("(").append(doc).append(" >= ").append(times[0].getHours()).append("&&").append(doc).append(" < ").append(times[1].getHours()).append(")");
                        currentCrit = criteria.getComparator() == 14 ? currentCrit.must(new ScriptQueryBuilder(new Script(scriptCode.toString()))) : currentCrit.mustNot(new ScriptQueryBuilder(new Script(scriptCode.toString())));
                    } else {
                        // Any other function is not evaluated: the condition applies directly to
                        // the function's first argument column.
                        Column functionCol = ((Column) func.getFunctionArguments()[0]);
                        currentCrit = constructCriteria(functionCol.getColumnName(), criteria.getValue(), Operator.getOperator(criteria.getComparator()));
                    }
                } else {
                    currentCrit = constructCriteria(column.getColumnName(), criteria.getValue(), Operator.getOperator(criteria.getComparator()));
                }
                left = currentCrit;
            }
            if (rightCriteria != null) {
                right = toESCriteria(rightCriteria);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while  constructing ES Criteria from Criteria", e);
        }

        BoolQueryBuilder returnQuery;
        // An empty right side or a null operator leaves the left side alone. " AND " nests the
        // right side inside the left builder. Any other operator wraps both sides as should
        // clauses of a bool that has no must, so at least one side has to match.
        if (right.hasClauses() && criteria.getOperator() != null) {
            if (criteria.getOperator().equals(" AND ")) {
                returnQuery = left.hasClauses() ? left.must(right) : right;
            } else {
                BoolQueryBuilder temp = new BoolQueryBuilder();
                if (left.hasClauses()) {
                    temp.should(left);
                }
                temp.should(right);
                returnQuery = new BoolQueryBuilder().must(temp);
            }
        } else {
            returnQuery = left;
        }

        // Negation wraps the combined result in mustNot.
        if (criteria.isNegate()) {
            returnQuery = new BoolQueryBuilder().mustNot(returnQuery);
        }

        return returnQuery;
    }

    @Override
    public void setBaseTable(String table) {
        ArrayList<String> indices = new ArrayList<>();

        if (reportQuery.getMinTime() == null && reportQuery.getMaxTime() == null) {

            indices.add(table.toLowerCase() + "*");

        } else {
            indices = (ArrayList<String>) ESIndexSplittingHandler.getSplitIndices(table.toLowerCase(), reportQuery.getMinTime(), reportQuery.getMaxTime()).stream().distinct().collect(Collectors.toList());
            indices.add(table.toLowerCase());
        }
        this.retriever = ESHandler.getESRetriever(indices.toArray(new String[indices.size()]));

    }

    /**
     * For NEXT, the stored next-page key becomes the search_after values. For any other move, a
     * clone is searched in reverse for recordsPerPage+1 hits. Its own sort is cleared and built
     * with isNeedID false, so no ascending default comes before the inverted sort columns and the
     * descending primary-key tie-breaker added here. PREV starts after the current page key. The
     * hit index follows the same rule as getAfterKey: 95 total, start 91 and 10 per page pick
     * index 5.
     */
    private Object[] getSearchAfter() {
        if (this.reportQuery.pageOperation == Operator.NEXT) {
            return this.toObjectArray(this.reportQuery.getNextPageKey());
        } else {
            ReportQuery cloneQuery = this.reportQuery.clone();
            cloneQuery.setRange(0, cloneQuery.recordsPerPage + 1);
            cloneQuery.setSortColumns(new ArrayList<>());

            ESQueryBuilder prevBuilder = new ESQueryBuilder();

            ESRetriever prevRetriever = (ESRetriever) prevBuilder.getQuery(cloneQuery, false);

            for (DBColumn column : this.reportQuery.getSortColumns()) {
                prevRetriever.addSortField(column.getColumnName(), column.isGroupSortBy() ? !column.isGroupSortAsc() : !column.isSortAsc());
            }
            String pkColumn = this.reportQuery.getPKColumn();

            prevRetriever.addSortField(pkColumn != null ? pkColumn : "_id", false);

            if (this.reportQuery.pageOperation == Operator.PREV) {
                prevRetriever.setSearchAfter(this.toObjectArray(this.reportQuery.getCurrentPageKey()));
            }
            try {
                ArrayList<SearchHit> result = prevRetriever.searchAndRetrieve();
                int lastPageResultCount = this.reportQuery.totalCount - this.reportQuery.startIndex;
                int indexToFetch;
                if (lastPageResultCount < this.reportQuery.recordsPerPage) {
                    indexToFetch = lastPageResultCount + 1;
                } else {
                    indexToFetch = this.reportQuery.recordsPerPage;
                }
                return result.get(indexToFetch).getSortValues();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while getting ES searchAfter : ", e);
                // If the reversed search fails, the clone is run through ESQueryResult instead,
                // and its sort values at position recordsPerPage are used.
                ESQueryResult result = (ESQueryResult) new ESQueryResult().executeQuery(cloneQuery);
                return result.getSortValues(this.reportQuery.recordsPerPage);
            }
        }
    }

    /**
     * Makes one composite source per column. Columns whose type code is at or above DATETIME's
     * become date_histogram sources unless their function is TERMS, and all others become terms
     * sources named by alias or column name. missingBucket keeps documents that lack the field in
     * a null-key bucket. The first column that is also a sort column moves to the front, because
     * composite buckets are ordered by their sources in turn. isInverse reverses every order for
     * the backward after-key lookup.
     */
    private List<CompositeValuesSourceBuilder<?>> constructSourceBuilder(List<DBColumn> columns, boolean isInverse) {
        List<CompositeValuesSourceBuilder<?>> sourceBuilders = new ArrayList<>();
        boolean sortColumnAdded = false;
        for (int i = 0; i < columns.size(); i++) {
            DBColumn column = columns.get(i);
            SortOrder sortOrder = this.getSortOrder(column.getColumnName(), isInverse);
            SortOrder sortOrderForData = ((!isInverse && column.isSortAsc()) || (!column.isSortAsc() && isInverse)) ? SortOrder.ASC : SortOrder.DESC;

            CompositeValuesSourceBuilder builder;
            if (column.getColumnDataType() != null && column.getColumnDataType().getColumnDataType() >= ColumnDataType.DATETIME.getColumnDataType() && Operator.TERMS != column.getAggFunction()) {
                DateHistogramInterval interval;

                // A date column's aggregate function picks the histogram interval; with no
                // function, the interval is one day.
                interval = column.getAggFunction() != null ? getDateInterval(column.getAggFunction()) : DateHistogramInterval.DAY;

                if (column.isTimeZoneOffset()) {

                    builder = (CompositeValuesSourceBuilder<?>) ESQueryUtil.getDateHistogramValuesSourceBuilder(column.getColumnName(), sortOrderForData, interval, column.getZoneForDateAggregation());
                } else {
                    builder = (CompositeValuesSourceBuilder<?>) ESQueryUtil.getDateHistogramValuesSourceBuilder(column.getColumnName(), sortOrderForData, interval);
                }
                if (column.getIsFormatEnabledForDateAggr()) {
                    builder.format("yyyy-MM-dd");
                }

            } else {
                builder = new TermsValuesSourceBuilder(column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName());
                builder.field(column.getColumnName());
                builder.order(sortOrderForData);
            }
            builder.missingBucket(true);
            if (sortOrder != null && !sortColumnAdded) {
                sortColumnAdded = true;
                sourceBuilders.add(0, builder);
            } else {
                sourceBuilders.add(builder);
            }
        }
        return sourceBuilders;
    }

    /**
     * The UTC and non-UTC variants map to the same interval, since the zone is applied separately
     * through isTimeZoneOffset. Any other operator falls back to one day.
     */
    private static DateHistogramInterval getDateInterval(Operator interval) {
        switch (interval) {
            case DATE_INTERVAL_DAY:
            case DATE_INTERVAL_DAY_UTC:
                return DateHistogramInterval.DAY;
            case DATE_INTERVAL_MONTH:
            case DATE_INTERVAL_MONTH_UTC:
                return DateHistogramInterval.MONTH;
            case DATE_INTERVAL_WEEK:
            case DATE_INTERVAL_WEEK_UTC:
                return DateHistogramInterval.WEEK;
            case DATE_INTERVAL_YEAR:
            case DATE_INTERVAL_YEAR_UTC:
                return DateHistogramInterval.YEAR;
            case DATE_INTERVAL_HOUR:
            case DATE_INTERVAL_HOUR_UTC:
                return DateHistogramInterval.HOUR;
            case DATE_INTERVAL_SECOND:
            case DATE_INTERVAL_SECOND_UTC:
                return DateHistogramInterval.SECOND;
            default:
                return DateHistogramInterval.DAY;
        }
    }
}
