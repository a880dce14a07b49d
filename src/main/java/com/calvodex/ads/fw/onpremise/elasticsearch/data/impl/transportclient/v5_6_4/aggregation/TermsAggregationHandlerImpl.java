/*
 * Builds Elasticsearch terms aggregations over a field or a script, optionally capped in bucket
 * count, split into partitions through IncludeExclude, and ordered by key or document count. Most
 * public overloads create a base builder and hand it to the three helpers at the end; the
 * seven-argument overload chains partitioning and then sorting. The nested builder recurses once
 * per field, attaching each deeper terms aggregation as a sub-aggregation, and can put a top-hits
 * aggregation under the innermost level. The helpers change the builder they are given and return
 * that same instance.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.transportclient.v5_6_4.aggregation;

import com.calvodex.ads.fw.onpremise.elasticsearch.data.aggregation.TermsAggregationHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil;

import java.util.ArrayList;

import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.support.IncludeExclude;

public class TermsAggregationHandlerImpl implements TermsAggregationHandler {

    @Override
    public TermsAggregationBuilder getTermsAggregationBuilder(String key, String field) {
        return AggregationBuilders
                .terms(key)
                .field(field);
    }

    @Override
    public TermsAggregationBuilder getTermsAggregationBuilder(String key, String field, Integer partitionSize) {
        // Here partitionSize is used only as the bucket count, not for partitioning; a null value
        // throws NullPointerException on toString.
        return AggregationBuilders
                .terms(key)
                .field(field)
        		.size(Integer.parseInt(partitionSize.toString()));
    }

    @Override
    public TermsAggregationBuilder getTermsAggregationBuilder(String key, String field, Integer size, Integer partitionId,
                                                              Integer numPartition) {
        TermsAggregationBuilder termsAggregationBuilder = AggregationBuilders
        											.terms(key)
        											.field(field);

        return getTermsAggregationBuilderWithPartition(termsAggregationBuilder, size, partitionId, numPartition);

    }

    @Override
    public TermsAggregationBuilder getTermsAggregationBuilder(String key, Script script, Integer size, Integer partitionId,
    															Integer numPartition)
    {
    	TermsAggregationBuilder termsAggregationBuilder = AggregationBuilders
                .terms(key)
                .script(script);

    	return getTermsAggregationBuilderWithPartition(termsAggregationBuilder, size, partitionId, numPartition);
    }

    @Override
    public TermsAggregationBuilder getTermsAggregationBuilder(String key, String field, Integer size, String sortColumn, String sortOrder) {
        TermsAggregationBuilder termsAggregationBuilder = AggregationBuilders
        											.terms(key)
        											.field(field);

        return getTermsAggregationBuilderWithSizeAndSort(termsAggregationBuilder, size, sortColumn, sortOrder);
    }

    @Override
    public TermsAggregationBuilder getTermsAggregationBuilder(String key, String field, Integer size, String sortColumn, String sortOrder,
                                                             Integer partitionNum, Integer partitionSize) {

        // partitionNum is passed as the partition id and partitionSize as the partition count, so
        // size and partitioning are applied first and the sort is added on top.
        TermsAggregationBuilder termsAggregationBuilder = getTermsAggregationBuilder(key, field, size, partitionNum, partitionSize);

        return getTermsAggregationBuilderWithSort(termsAggregationBuilder, sortColumn, sortOrder);

    }

    @Override
    public AggregationBuilder getNestedTermsAggregationBuilder(String key, String[] fields, String[] fieldType, String sortOrder, boolean bucketLevel) {

        // Recursion starts at the first field with size Integer.MAX_VALUE, so no level cuts off
        // buckets by count.
        return getNestedTermsAggregationBuilder(key, fields, fieldType, sortOrder, 0, Integer.MAX_VALUE, bucketLevel);
    }

    @Override
    public AggregationBuilder getNestedTermsAggregationBuilder(String key, String[] fields, String[] fieldType, String sortOrder, int level,
                                                               int size, boolean bucketLevel) {

        AggregationBuilder termsAggregationBuilder;

        // Base case when the current level is the last field; for fields {"a","b"}, level 0 builds
        // terms "a" holding terms "b", and level 1 stops since 2 == 1 + 1.
        if(fields.length == level + 1)
        {
            // Each terms aggregation is named after its field, and documents lacking it fall into
            // a "-" bucket when its type is "String", otherwise into 0; fieldType needs an entry
            // for every level.
            termsAggregationBuilder = getTermsAggregationBuilder(fields[level], fields[level])
                    .missing(fieldType[level].equals("String")?"-":0)
                    .size(size);

            if(bucketLevel)
            {
                // Adds a single top hit, named by key, under each innermost bucket, using this
                // level's field and sortOrder.
                AggregationBuilder topHitsAggregationBuilder = ESQueryUtil.getTopHitsAggregationBuilder(key, 1, fields[level], sortOrder);

                termsAggregationBuilder.subAggregation(topHitsAggregationBuilder);
            }
        }
        else
        {
            // Recurses one level deeper and nests the result, applying the same size and missing
            // rule at every level.
            termsAggregationBuilder = getTermsAggregationBuilder(fields[level], fields[level])
                    .missing(fieldType[level].equals("String")?"-":0)
                    .subAggregation(
                            getNestedTermsAggregationBuilder(key, fields, fieldType, sortOrder, level+1, size, bucketLevel))
                    .size(size);
        }

        return termsAggregationBuilder;

    }

    public TermsAggregationBuilder getTermsAggregationBuilderWithPartition(TermsAggregationBuilder termsAggregationBuilder, Integer size,
                                                                           Integer partitionId, Integer numPartition)
    {
    	// A null size keeps the builder's default bucket count.
    	if (size != null)
    	{
    		termsAggregationBuilder.size(Integer.parseInt(size.toString()));
    	}
        // Only when numPartition is set are terms hashed into numPartition groups and just group
        // partitionId returned, so a caller walks all terms by stepping partitionId from 0 to
        // numPartition - 1.
        if(numPartition != null)
        {
            IncludeExclude includeExclude = new IncludeExclude(partitionId, numPartition);

            termsAggregationBuilder.includeExclude(includeExclude);
        }

        return termsAggregationBuilder;
    }

    public TermsAggregationBuilder getTermsAggregationBuilderWithSizeAndSort(TermsAggregationBuilder termsAggregationBuilder, Integer size,
                                                                       String sortColumn, String sortOrder)
    {
    	if (size != null)
    	{
    		termsAggregationBuilder.size(Integer.parseInt(size.toString()));
    	}
        return getTermsAggregationBuilderWithSort(termsAggregationBuilder, sortColumn, sortOrder);
    }

    public TermsAggregationBuilder getTermsAggregationBuilderWithSort(TermsAggregationBuilder termsAggregationBuilder, String sortField, String sortOrder)
    {
    	// A null sortField keeps the default order; "key" in any case sorts by term, any other
    	// field by document count, and sortOrder must then be non-null, with anything but "ASC"
    	// sorting descending.
    	if(sortField != null)
    	{
    		if(sortField.equalsIgnoreCase("key"))
    		{
        	    termsAggregationBuilder.order(BucketOrder.key(sortOrder.equalsIgnoreCase("ASC")));
        	}
        	else
        	{
        	    termsAggregationBuilder.order(BucketOrder.count(sortOrder.equalsIgnoreCase("ASC")));
        	}
    	}

        return termsAggregationBuilder;
    }

}
