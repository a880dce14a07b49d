package com.calvodex.rmp.es;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.query.WildcardQueryBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.IncludeExclude;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHitsAggregationBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Query and aggregation builders of the backup, restore and explorer searches. The plain term,
 * terms and range builders are the framework's (inherited); this class adds the forms the product
 * calls.
 */
public class ESQueryUtil extends com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil
{
	/**
	 * Escapes the characters a wildcard query treats specially (backslash, asterisk and question
	 * mark), so that they match literally. Backslashes are doubled first so the escapes added for
	 * the others are not doubled again.
	 */
	public static String escapeStringForWildcardQuery(String value)
	{
		return value.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?");
	}

	/**
	 * A wildcard query with a pattern the caller has already built (its own wildcards, escaped
	 * literals). When caseSensitive is false the pattern is lower-cased, matching values that are
	 * stored in lower case.
	 */
	public static WildcardQueryBuilder getCustomWildcardQueryBuilder(String field, String pattern, boolean caseSensitive)
	{
		return new WildcardQueryBuilder(field, caseSensitive ? pattern : pattern.toLowerCase());
	}

	/**
	 * Matches values of the field that contain the value; the value itself is escaped.
	 */
	public static WildcardQueryBuilder getContainsWildcardQueryBuilder(String field, String value)
	{
		return new WildcardQueryBuilder(field, "*" + escapeStringForWildcardQuery(value) + "*");
	}

	public static TermsQueryBuilder getTermsQueryBuilder(String field, Collection<?> values)
	{
		return new TermsQueryBuilder(field, values);
	}

	public static IdsQueryBuilder getIdsQueryBuilder(String... ids)
	{
		return new IdsQueryBuilder().addIds(ids);
	}

	public static FieldSortBuilder getFieldSortBuilder(String field, SortOrder order)
	{
		return new FieldSortBuilder(field).order(order);
	}

	public static TermsAggregationBuilder getTermsAggregationBuilder(String name, String field)
	{
		return new TermsAggregationBuilder(name, null).field(field);
	}

	/**
	 * Terms of one partition (partition of numberOfPartitions) of the field's values, with room
	 * for size buckets. Adding up the partitions covers every value once.
	 */
	public static TermsAggregationBuilder getTermsAggregationBuilder(String name, String field, long size, int partition, int numberOfPartitions)
	{
		return getTermsAggregationBuilder(name, field)
				.size((int) Math.min(size, Integer.MAX_VALUE))
				.includeExclude(new IncludeExclude(partition, numberOfPartitions));
	}

	public static CardinalityAggregationBuilder getCardinalityAggregationBuilder(String name, String field)
	{
		return new CardinalityAggregationBuilder(name, null).field(field);
	}

	/**
	 * Top hits sorted on one field; order is "asc" or "desc". With fetchSource false only the hit
	 * metadata (index, id, sort values) comes back.
	 */
	public static TopHitsAggregationBuilder getTopHitsAggregationBuilder(String name, int size, String sortField, String order, boolean fetchSource)
	{
		return new TopHitsAggregationBuilder(name).size(size).sort(sortField, SortOrder.fromString(order)).fetchSource(fetchSource);
	}

	public static TopHitsAggregationBuilder getTopHitsAggregationBuilder(String name, int size, String sortField, String order, String[] includeFields, String[] excludeFields)
	{
		return new TopHitsAggregationBuilder(name).size(size).sort(sortField, SortOrder.fromString(order)).fetchSource(includeFields, excludeFields);
	}

	public static TopHitsAggregationBuilder getTopHitsAggregationBuilder(String name, int size, List<SortBuilder<?>> sortBuilders, String[] includeFields, String[] excludeFields)
	{
		return new TopHitsAggregationBuilder(name).size(size).sorts(new ArrayList<>(sortBuilders)).fetchSource(includeFields, excludeFields);
	}
}
