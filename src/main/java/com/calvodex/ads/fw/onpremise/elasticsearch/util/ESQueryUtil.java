package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.ScriptQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.query.WildcardQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.metrics.cardinality.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.stats.StatsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHitsAggregationBuilder;
import org.elasticsearch.search.aggregations.support.ValueType;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Static factories for Elasticsearch query and aggregation builders. Composite aggregation parts
 * go through the handler from ESStartupHandler and are returned as Object.
 */
public class ESQueryUtil {

    private static Logger logger = Logger.getLogger("ESLogger");


    /**
     * Create the builder for matching all query
     */
    public static MatchAllQueryBuilder getMatchAllQueryBuilder() {
        return new MatchAllQueryBuilder();
    }

    /**
     * Create the builder for term query
     */
    public static TermQueryBuilder getTermQueryBuilder(String field, Object value) {
        return new TermQueryBuilder(field, value);
    }

    /**
     * Create the builder for terms query
     */
    public static TermsQueryBuilder getTermsQueryBuilder(String field, Object[] value) {
        List<Object> values = new ArrayList<>();
        // Copies the array into a list so both overloads build the terms query the same way.
        Collections.addAll(values, value);
        return getTermsQueryBuilder(field, values);
    }

    /**
     * Create the builder for terms query
     */
    public static TermsQueryBuilder getTermsQueryBuilder(String field, List value) {
        return new TermsQueryBuilder(field, value);
    }

    /**
     * Create the builder for contains star query
     */
    public static WildcardQueryBuilder getContainsQueryBuilder(String field, String value) {
        // The value is escaped so its own asterisks, question marks and backslashes match
        // literally; only the added outer asterisks act as wildcards. For example "a*b" becomes
        // "*a\*b*".
        return new WildcardQueryBuilder(field, "*" + escapeValueForQuery(value) + "*");
    }

    /**
     * Create the builder for range query
     */
    public static RangeQueryBuilder getRangeQueryBuilder(String field, Object startValue, Object endValue) {
        // Both bounds are inclusive.
        return new RangeQueryBuilder(field).gte(startValue).lte(endValue);
    }

    /**
     * Create the builder for less than Range Query Builder query
     */
    public static RangeQueryBuilder getLessThanRangeQueryBuilder(String field, Object value) {
        return new RangeQueryBuilder(field).lt(value);
    }

    /**
     * Create the builder for less than Or Equal to Range Query Builder query
     */
    public static RangeQueryBuilder getLessThanOrEqualToRangeQueryBuilder(String field, Object value) {
        return new RangeQueryBuilder(field).lte(value);
    }

    /**
     * Create the builder for greater than Range Query Builder query
     */
    public static RangeQueryBuilder getGreaterThanRangeQueryBuilder(String field, Object value) {
        return new RangeQueryBuilder(field).gt(value);
    }

    /**
     * Create the builder for greater than Or Equal to Range Query Builder query
     */
    public static RangeQueryBuilder getGreaterThanOrEqualToRangeQueryBuilder(String field, Object value) {
        return new RangeQueryBuilder(field).gte(value);
    }

    /**
     * Create the builder for starts with query
     */
    public static WildcardQueryBuilder getStartsWithQueryBuilder(String field, String value) {
        // Escaped like the contains query, so only the trailing asterisk is a wildcard.
        return new WildcardQueryBuilder(field, escapeValueForQuery(value) + "*");
    }

    /**
     * Create the builder for ends with query
     */
    public static WildcardQueryBuilder getEndsWithQueryBuilder(String field, String value) {
        // Escaped like the contains query, so only the leading asterisk is a wildcard.
        return new WildcardQueryBuilder(field, "*" + escapeValueForQuery(value));
    }

    /**
     * Create the builder for exists query
     */
    public static ExistsQueryBuilder getExistsQueryBuilder(String field) {
        return new ExistsQueryBuilder(field);
    }

    /**
     * Create the builder for matches query
     */
    public static MatchQueryBuilder getMatchesQueryBuilder(String field, Object value) {
        return new MatchQueryBuilder(field, value);
    }


    /**
     * Create the builder for wildcard query
     */
    public static WildcardQueryBuilder getWildcardQueryBuilder(String field, String value) {
        // Backslash and question mark are escaped; asterisks in the value stay wildcards
        return new WildcardQueryBuilder(field, "*" + value.replace("\\", "\\\\").replace("?", "\\?") + "*");
    }

    /**
     * Create the builder for scripts query
     */
    public static ScriptQueryBuilder getScriptQueryBuilder(String value) {
        // The string becomes the source of an inline script in the default language.
        return new ScriptQueryBuilder(new Script(value));
    }

    private static String escapeValueForQuery (String value) {
        // Backslashes must be doubled first; escaping them after the others would double the
        // backslashes just added before asterisks and question marks.
        return value.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?");
    }

    /**
     *
     * @param esSortOrder
     *  this indicates the sort order like ASC and DESC
     *
     * @param sortField
     *  field name as it is in the ES cluster
     */
    public static Object getTermsValuesSourceBuilder(String sortField, SortOrder esSortOrder) {
        return ESStartupHandler.getEsCompositeAggregationHandler().getTermsValuesSourceBuilder(sortField, esSortOrder);
    }

    /**
     * Used to create terms value source builders which doesn't expect any sort order specification
     */
    public static Object getTermsValuesSourceBuilder(String sortField) {
        // A null sort order is passed to the handler.
        return ESStartupHandler.getEsCompositeAggregationHandler().getTermsValuesSourceBuilder(sortField, null);
    }

    /**
     *
     * @param esSortOrder
     *  this indicates the sort order like ASC and DESC
     *
     * @param sortField
     *  field name as it is in the ES cluster
     *
     * @param interval
     *  interval of the date histogram buckets
     */
    public static Object getDateHistogramValuesSourceBuilder(String sortField, SortOrder esSortOrder, DateHistogramInterval interval) {
        // Passes a null time zone; the overload below accepts one.
        return ESStartupHandler.getEsCompositeAggregationHandler().getDateHistogramValuesSourceBuilder(sortField, esSortOrder, interval, null);
    }

    /**
     *
     * @param esSortOrder
     *  this indicates the sort order like ASC and DESC
     *
     * @param sortField
     *  field name as it is in the ES cluster
     *
     * @param interval
     *  interval of the date histogram buckets
     *
     * @param timeZone
     *  time zone used for the date histogram
     */
    public static Object getDateHistogramValuesSourceBuilder(String sortField, SortOrder esSortOrder, DateHistogramInterval interval, TimeZone timeZone) {
        return ESStartupHandler.getEsCompositeAggregationHandler().getDateHistogramValuesSourceBuilder(sortField, esSortOrder, interval, timeZone);
    }

    public static Object getCompositeAggregationBuilder(String name, Object sourcesList, int maxSize, Map<String, Object> aggregationAfter) {
        // The handler builds the composite aggregation from the sources list, a page size and the
        // after key map for the next page.
        return ESStartupHandler.getEsCompositeAggregationHandler().getCompositeAggregationBuilder(name, sourcesList, maxSize, aggregationAfter);
    }

    public static CardinalityAggregationBuilder getCardinalityAggregationBuilder(String cardinalityName, String field, ValueType valueType) {
        // The value type is given to the builder along with the name, and the field is set after
        // construction.
        CardinalityAggregationBuilder cardinalityAggregationBuilder = new CardinalityAggregationBuilder(cardinalityName, valueType);
        cardinalityAggregationBuilder.field(field);
        return cardinalityAggregationBuilder;
    }

    public static StatsAggregationBuilder getStatsAggregationBuilder(String statsName, String field) {
        StatsAggregationBuilder statsAggregationBuilder = new StatsAggregationBuilder(statsName);
        statsAggregationBuilder.field(field);
        return statsAggregationBuilder;
    }

    /**
     * Top hits sorted on one field; order is "asc" or "desc".
     */
    public static TopHitsAggregationBuilder getTopHitsAggregationBuilder(String name, int size, String sortField, String order) {
        return new TopHitsAggregationBuilder(name).size(size).sort(sortField, SortOrder.fromString(order));
    }

    public static TopHitsAggregationBuilder getTopHitsAggregationBuilder(String name, int size, String[] includeFields, String[] excludeFields) {
        TopHitsAggregationBuilder topHitsAggregationBuilder = new TopHitsAggregationBuilder(name);
        topHitsAggregationBuilder.size(size);
        // Include and exclude field patterns limit which source fields each returned hit carries.
        topHitsAggregationBuilder.fetchSource(includeFields, excludeFields);
        return topHitsAggregationBuilder;
    }
}
