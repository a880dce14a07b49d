/*
 * Builds Elasticsearch terms aggregations for the REST client. Each overload starts from
 * `AggregationBuilders.terms` on a field or a script, then passes the builder through shared
 * helpers that set size, hash partitioning and bucket order; each helper changes the builder it
 * receives and returns it. The nested variant calls itself once per entry of a field array, so
 * each terms level becomes the sub-aggregation of the one before. The class keeps no state.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.restclient.v6_5_4.aggregation;

import com.calvodex.ads.fw.onpremise.elasticsearch.data.aggregation.TermsAggregationHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil;

import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.terms.IncludeExclude;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.max.MaxAggregationBuilder;

public class TermsAggregationHandlerImpl implements TermsAggregationHandler
{
    @Override
    public TermsAggregationBuilder getTermsAggregationBuilder(String name, String field)
    {
        return AggregationBuilders.terms(name).field(field);
    }

    @Override
    public TermsAggregationBuilder getTermsAggregationBuilder(String name, String field, Integer size)
    {
        // Size is applied here without a null check, so this overload needs a non-null size.
        return (TermsAggregationBuilder) AggregationBuilders.terms(name).field(field).size(!(size instanceof Integer) ? Integer.parseInt(size.toString()) : size);
    }

    @Override
    public TermsAggregationBuilder getTermsAggregationBuilder(String name, String field, Integer size, Integer partitionIndex, Integer numberOfPartitions)
    {
        TermsAggregationBuilder aggregation = AggregationBuilders.terms(name).field(field);
        return getTermsAggregationBuilderWithPartition(aggregation, size, partitionIndex, numberOfPartitions);
    }

    @Override
    public TermsAggregationBuilder getTermsAggregationBuilder(String name, Script script, Integer size, Integer partitionIndex, Integer numberOfPartitions)
    {
        TermsAggregationBuilder aggregation = AggregationBuilders.terms(name).script(script);
        return getTermsAggregationBuilderWithPartition(aggregation, size, partitionIndex, numberOfPartitions);
    }

    @Override
    public TermsAggregationBuilder getTermsAggregationBuilder(String name, String field, Integer size, String sortField, String sortOrder)
    {
        TermsAggregationBuilder aggregation = AggregationBuilders.terms(name).field(field);
        return getTermsAggregationBuilderWithSizeAndSort(aggregation, size, sortField, sortOrder);
    }

    @Override
    public TermsAggregationBuilder getTermsAggregationBuilder(String name, String field, Integer size, String sortField, String sortOrder, Integer partitionIndex, Integer numberOfPartitions)
    {
        // The partition overload runs first and the sort is added on top; when both partition
        // arguments are null, as the missing-text overload passes, no include/exclude is set.
        TermsAggregationBuilder aggregation = getTermsAggregationBuilder(name, field, size, partitionIndex, numberOfPartitions);
        return getTermsAggregationBuilderWithSort(aggregation, sortField, sortOrder);
    }

    public TermsAggregationBuilder getTermsAggregationBuilder(String name, String field, Integer size, String sortField, String sortOrder, String missingText)
    {
        // Only size and sort take effect here; documents without the field are bucketed under
        // `missingText`.
        return getTermsAggregationBuilder(name, field, size, sortField, sortOrder, null, null).missing(missingText);
    }

    /**
     * Static and independent of the terms builders: a plain max metric on one field.
     */
    public static MaxAggregationBuilder getMaxAggregationBuilder(String name, String field)
    {
        return AggregationBuilders.max(name).field(field);
    }

    @Override
    public AggregationBuilder getNestedTermsAggregationBuilder(String name, String[] fields, String[] missingFieldDataTypes, String sortOrder, boolean needSource)
    {
        // Starts at the first field with `Integer.MAX_VALUE` as the size, so no level trims its
        // buckets.
        return getNestedTermsAggregationBuilder(name, fields, missingFieldDataTypes, sortOrder, 0, Integer.MAX_VALUE, needSource);
    }
    
    @Override
    public AggregationBuilder getNestedTermsAggregationBuilder(String name, String[] fields, String[] missingFieldDataTypes, String sortOrder, int index, int size, boolean needSource)
    {
        // Base case at the last field. For fields {a, b, c} the result is a → b → c, and only c
        // gets the top-hits child when `needSource` is set. Each level is named after its own
        // field; `name` names only the top-hits aggregation. A type of exactly "String" fills
        // missing values with "-", and any other type uses 0. `missingFieldDataTypes` must be at
        // least as long as `fields`.
        if(fields.length == index + 1)
        {
            AggregationBuilder builder = AggregationBuilders.terms(fields[index]).field(fields[index])
                                            .missing(missingFieldDataTypes[index].equals("String") ? "-" : 0)
                                            .size(size);
            if(needSource)
            {
                builder.subAggregation(ESQueryUtil.getTopHitsAggregationBuilder(name, 1, fields[index], sortOrder));
            }
            return builder;
        }
        return AggregationBuilders.terms(fields[index]).field(fields[index])
                .missing(missingFieldDataTypes[index].equals("String") ? "-" : 0)
                .subAggregation(getNestedTermsAggregationBuilder(name, fields, missingFieldDataTypes, sortOrder, index + 1, size, needSource))
                .size(size);
    }

    /**
     * Partitioning applies only when `numberOfPartitions` is non-null, and then `partitionIndex`
     * must be non-null too. With index 0 of 4, only terms hashed into partition 0 (about a
     * quarter) are returned.
     */
    public TermsAggregationBuilder getTermsAggregationBuilderWithPartition(TermsAggregationBuilder aggregation, Integer size, Integer partitionIndex, Integer numberOfPartitions)
    {
        if(size != null)
        {
            aggregation.size( !(size instanceof Integer) ? Integer.parseInt(size.toString()) : size );
        }
        if(numberOfPartitions != null)
        {
            aggregation.includeExclude(new IncludeExclude(partitionIndex, numberOfPartitions));
        }
        return aggregation;
    }

    public TermsAggregationBuilder getTermsAggregationBuilderWithSizeAndSort(TermsAggregationBuilder aggregation, Integer size, String sortField, String sortOrder)
    {
        if(size != null)
        {
            aggregation.size( !(size instanceof Integer) ? Integer.parseInt(size.toString()) : size );
        }
        return getTermsAggregationBuilderWithSort(aggregation, sortField, sortOrder);
    }

    /**
     * A null sortField keeps the default order. "key" (any case) orders by term and any other
     * value orders by document count. Order is ascending only when sortOrder equals "ASC" ignoring
     * case, otherwise descending; sortOrder must be non-null once sortField is set.
     */
    public TermsAggregationBuilder getTermsAggregationBuilderWithSort(TermsAggregationBuilder aggregation, String sortField, String sortOrder)
    {
        if(sortField != null)
        {
            if(sortField.equalsIgnoreCase("key"))
            {
                aggregation.order(BucketOrder.key(sortOrder.equalsIgnoreCase("ASC")));
            }
            else
            {
                aggregation.order(BucketOrder.count(sortOrder.equalsIgnoreCase("ASC")));
            }
        }
        return aggregation;
    }
}
