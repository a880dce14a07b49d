/*
 * Declares overloads that build Elasticsearch terms aggregations from a name plus either a field
 * or a Script, with optional bucket size, ordering by field and direction, minimum document count
 * and shard size. Two further methods return nested terms aggregations over several fields with
 * aliases under a path.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data.aggregation;

import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;

public interface TermsAggregationHandler
{
    TermsAggregationBuilder getTermsAggregationBuilder(String name, String field);

    TermsAggregationBuilder getTermsAggregationBuilder(String name, String field, Integer size);

    TermsAggregationBuilder getTermsAggregationBuilder(String name, String field, Integer size, Integer minDocCount, Integer shardSize);

    TermsAggregationBuilder getTermsAggregationBuilder(String name, Script script, Integer size, Integer minDocCount, Integer shardSize);

    TermsAggregationBuilder getTermsAggregationBuilder(String name, String field, Integer size, String orderField, String orderDirection);

    TermsAggregationBuilder getTermsAggregationBuilder(String name, String field, Integer size, String orderField, String orderDirection, Integer minDocCount, Integer shardSize);

    /**
     * Returns the general AggregationBuilder type rather than TermsAggregationBuilder, because the
     * result wraps terms aggregations under the given path.
     */
    AggregationBuilder getNestedTermsAggregationBuilder(String name, String[] fields, String[] aliases, String path, boolean descending);

    AggregationBuilder getNestedTermsAggregationBuilder(String name, String[] fields, String[] aliases, String path, int size, int minDocCount, boolean descending);

}
