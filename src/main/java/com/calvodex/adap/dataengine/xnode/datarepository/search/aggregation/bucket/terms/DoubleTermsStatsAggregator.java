/*
 * Groups matching documents by a numeric term value and keeps, for each term, a document count
 * plus one statistic of a second numeric field: the minimum, the maximum or, for any other
 * statsType, the sum. getLeafCollector picks one of six collectors per segment, based on whether
 * the time filter applies and which statistic is asked for, so collect never branches on
 * statsType. buildAggregation then ranks terms with a bounded priority queue, applies offset and
 * size paging and returns DoubleTerms buckets carrying term, count and statistic. totalHitCount is
 * filled by the collectors and totalGroupCount during building, so building must follow
 * collection.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketPriorityQueue;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketsStatsGenericAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.LeafCollector;

public class DoubleTermsStatsAggregator extends
		BucketsStatsGenericAggregator<Double>
{
	private ValuesSource.Numeric valuesSource;
	private ValuesSource.Numeric statsValuesSource;
	/**
	 * Compared with equals against "min" and "max"; any other value selects sum, and it must not
	 * be null because equals is called on it.
	 */
	private String statsType;
	/**
	 * Distinct term count, set only in buildAggregation.
	 */
	private long totalGroupCount = 0;
	private long totalHitCount = 0;

	public DoubleTermsStatsAggregator(ValuesSource.Numeric valuesSource,
			ValuesSource.Numeric statsValuesSource, String statsType, SearchContext context, Map<String, Object> metaData)
			throws IOException
	{
		super(context, metaData);
		this.valuesSource = valuesSource;
		this.statsValuesSource = statsValuesSource;
		this.statsType = statsType;
		this.totalGroupCount = 0;
		this.totalHitCount = 0;
	}

	@Override
	public LeafCollector getLeafCollector(LeafReaderContext ctx) throws IOException
	{
		// The term is read through longValues and the statistic field through doubleValues; both
		// readers belong to this segment, and each get result is cast to Double.
		final FieldDocValues docValues = valuesSource.longValues(ctx);
		final FieldDocValues statDocValues = statsValuesSource.doubleValues(ctx);
		// business hour types 1 and 2 filter documents by time
		if(businessHourType != null && (businessHourType.intValue() == 1 || businessHourType.intValue() == 2))
 		{
			// Rejected documents add nothing to any bucket and are not counted in totalHitCount.
			SortedNumericDocValues filterDocValues = DocValues.getSortedNumeric(ctx.reader(), filterField);
			// The statistic is chosen once per segment; the three filtered collectors differ only
			// in the collect method they call.
			if(statsType.equals("min")){
				return new LeafBucketCollector(ctx)
	 			{
					@Override
					public void collect(int doc) throws IOException
					{
						if(isValidTime(filterDocValues, doc))
						{
							Double value = (Double) docValues.get(doc);
							Double statFieldValue = (Double) statDocValues.get(doc);
							collectMinBucket(value, statFieldValue);
							totalHitCount++;
						}
					}
	 			};
			}
			else if(statsType.equals("max")){
				return new LeafBucketCollector(ctx)
	 			{
					@Override
					public void collect(int doc) throws IOException
					{
						if(isValidTime(filterDocValues, doc))
						{
							Double value = (Double) docValues.get(doc);
							Double statFieldValue = (Double) statDocValues.get(doc);
							collectMaxBucket(value, statFieldValue);
							totalHitCount++;
						}
					}
	 			};
			}
			else{
				return new LeafBucketCollector(ctx)
	 			{
					@Override
					public void collect(int doc) throws IOException
					{
						if(isValidTime(filterDocValues, doc))
						{
							Double value = (Double) docValues.get(doc);
							Double statFieldValue = (Double) statDocValues.get(doc);
							collectSumBucket(value, statFieldValue);
							totalHitCount++;
						}
					}
	 			};
			}
		}
		else
		{
			// Same three choices without the time check, so every document reaching collect is
			// bucketed and counted.
			if(statsType.equals("min")){
				return new LeafBucketCollector(ctx)
				{
					@Override
					public void collect(int doc) throws IOException
					{
						Double value = (Double) docValues.get(doc);
						Double statFieldValue = (Double) statDocValues.get(doc);
						collectMinBucket(value, statFieldValue);
						totalHitCount++;
					}
				};
			}
			else if(statsType.equals("max")){
				return new LeafBucketCollector(ctx)
				{
					@Override
					public void collect(int doc) throws IOException
					{
						Double value = (Double) docValues.get(doc);
						Double statFieldValue = (Double) statDocValues.get(doc);
						collectMaxBucket(value, statFieldValue);
						totalHitCount++;
					}
				};
			}
			else{
				return new LeafBucketCollector(ctx)
				{
					@Override
					public void collect(int doc) throws IOException
					{
						Double value = (Double) docValues.get(doc);
						Double statFieldValue = (Double) statDocValues.get(doc);
						collectSumBucket(value, statFieldValue);
						totalHitCount++;
					}
				};
			}
		}
		
	}

	/**
	 * No collector reads scores.
	 */
	public boolean needsScores()
	{
		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public AggregationResult buildAggregation()
	{
		if (getBuckets() == null || getBuckets().isEmpty())
		{
			// An empty result still reports the current counters.
			return new DoubleTerms(id(), aggregationType(),totalGroupCount, totalHitCount, new ArrayList<>(), metaData());

		}
		// Capacity reaches the end of the requested page, so offset entries are ranked too; 4
		// terms with offset 0 and size 10 give 4.
		final int maxFetchSize = Math.min(getBucketCount(), offset() + size());
		
		// for each bucket we have one count and one stats value, totalGroupCount is accumulated when adding values to priority queue
		totalGroupCount = 0;
		BucketPriorityQueue<DoubleTerms.Bucket> ordered = new BucketPriorityQueue<DoubleTerms.Bucket>(
				maxFetchSize, sortOrder().comparator(this));
		// The spare carries term, count and statistic into the queue; a bucket returned by
		// insertWithOverflow is reused, and null means the spare was kept and a new one is made.
		DoubleTerms.Bucket spare = new DoubleTerms.Bucket(-1d, 0l, 0d);
		Iterator<Double> it = getBuckets().keySet().iterator();
		while (it.hasNext())
		{
			Double term = it.next();
			spare.term = term;
			spare.docCount = getBucketDocCount(term);
			// The statistic is set on the spare before insertion, so whichever bucket the queue
			// keeps already carries it.
			spare.stats = getStatsBucket(term);
			spare = ordered.insertWithOverflow(spare);
			if (spare == null)
			{
				spare = new DoubleTerms.Bucket(-1d, 0l, 0d);
			}
			// Counts every distinct term, including those the queue drops.
			totalGroupCount++;
		}
		// Page length, clamped at zero: 6 queued with offset 4 and size 10 give min(10, 2) = 2.
		final int size = Math.min(size(), (ordered.size() - offset() < 0 ? 0 : ordered.size() - offset()));
		final DoubleTerms.Bucket list[] = new DoubleTerms.Bucket[size];
		int listIndex = size - 1;
		// Each pop lands one slot nearer the front, filling the array from its last index; the
		// offset entries still in the queue are skipped.
		for (int i = ordered.size() - 1; i >= offset(); i--)
		{
			DoubleTerms.Bucket bucket = ordered.pop();
			list[listIndex] = bucket;
			listIndex--;
		}
		return new DoubleTerms(id(), aggregationType(),totalGroupCount, totalHitCount, Arrays.asList(list), metaData());

	}
}
