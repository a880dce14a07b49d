/*
 * Groups matching documents by a numeric term value and, within each term, by date, using a time
 * field derived from the unit and time zone. It then returns the top terms with their per-date
 * counts. Per-segment collectors from getLeafCollector pass every accepted document to
 * collectHistogramBucket in the base class and count hits. buildAggregation later reads the
 * accumulated maps, ranks terms with a bounded priority queue and applies offset and size paging.
 * Collectors and buildAggregation share totalHitCount and totalBucketCount, so buildAggregation
 * has to run after collection ends.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.commons.utils.DateTimeUnit;
import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationSortOrder;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketPriorityQueue;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketsHistogramGenericAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.histogram.DateHistogram;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.util.CollectionUtil;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeZone;

public class DoubleTermsHistogramAggregator extends
		BucketsHistogramGenericAggregator<Double>
{
	private final ValuesSource.Numeric valuesSource;
	private final ValuesSource.Numeric dateValuesSource;
	private DateTimeUnit unit;
	/**
	 * Resolved once in the constructor from the unit and time zone, then passed to every
	 * collectHistogramBucket call.
	 */
	private DateTimeField field;
	private DateTimeZone timeZone;
	/**
	 * Number of distinct terms, set during buildAggregation.
	 */
	private long totalBucketCount         = 0;
	/**
	 * Incremented once for each collected document that passes the optional time filter, across
	 * all segments.
	 */
	private long totalHitCount    = 0;
	
	public DoubleTermsHistogramAggregator(ValuesSource.Numeric valuesSource,
			ValuesSource.Numeric dateValuesSource, SearchContext context, DateTimeUnit unit, DateTimeZone timeZone, Map<String, Object> metaData)
			throws IOException
	{
		super(context, metaData);
		this.valuesSource = valuesSource;
		this.dateValuesSource = dateValuesSource;
		this.unit = unit;
		this.field = unit.field(timeZone);
		this.timeZone = timeZone;
		this.totalHitCount = 0;
		this.totalBucketCount = 0;
		
	}

	/**
	 * Terms are their own bucket ordinals, with no remapping.
	 */
	protected long getBucketOrd(final long termOrd)
	{
		return termOrd;
	}

	@Override
	public LeafBucketCollector getLeafCollector(LeafReaderContext context)
			throws IOException
	{
		// Both readers are opened once per segment and captured by the collector below; each value
		// is read as an object and cast, the term to Double and the date to Long.
		final FieldDocValues docValues = valuesSource.longValues(context);
		final FieldDocValues dateDocValues = dateValuesSource.longValues(context);
		// business hour types 1 and 2 filter documents by time
		if(businessHourType != null && (businessHourType.intValue() == 1 || businessHourType.intValue() == 2))
 		{
			// The filter field is read as sorted numeric doc values for this segment; documents
			// rejected by isValidTime are neither bucketed nor counted as hits.
			SortedNumericDocValues filterDocValues = DocValues.getSortedNumeric(context.reader(), filterField);
			return new LeafBucketCollector(context)
			{
				@Override
				public void collect(int doc) throws IOException
				{
					if(isValidTime(filterDocValues, doc))
					{
						Double value = (Double)docValues.get(doc);
						Long dateValue = (Long)dateDocValues.get(doc);
						collectHistogramBucket(value, field, dateValue);
						totalHitCount++;
					}
				}
			};
 		}
		else
		{
			return new LeafBucketCollector(context)
			{
				@Override
				public void collect(int doc) throws IOException
				{
					Double value = (Double)docValues.get(doc);
					Long dateValue = (Long)dateDocValues.get(doc);
					collectHistogramBucket(value, field, dateValue);
					totalHitCount++;
				}
			};
		}
		
	}

	/**
	 * The collectors never read scores.
	 */
	public boolean needsScores()
	{
		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public AggregationResult buildAggregation() throws IOException
	{
		// With nothing collected, an empty DoubleTerms result is returned carrying the current
		// counters.
		if (getBuckets() == null || getBuckets().isEmpty())
		{
			return new DoubleTerms(id(), aggregationType(), totalBucketCount, totalHitCount, new ArrayList<>(), metaData());

		}
		// Queue capacity reaches the end of the requested page, so entries skipped by the offset
		// are still ranked; 10 terms with offset 2 and size 3 give a capacity of 5.
		final int maxFetchSize = Math.min(getBucketCount(), offset() + size());
		// totalBucketCount is accumulated when adding items in priority queue
		totalBucketCount = 0;
		BucketPriorityQueue<DoubleTermsHistogram.Bucket> ordered = new BucketPriorityQueue<DoubleTermsHistogram.Bucket>(
				maxFetchSize, sortOrder().comparator(this));
		// One spare bucket is reused: insertWithOverflow hands back a bucket it no longer holds,
		// which becomes the next spare, and a null return means the spare was kept, so a fresh one
		// is made.
		DoubleTermsHistogram.Bucket spare = new DoubleTermsHistogram.Bucket(-1d, 0l, new ArrayList<DateHistogram.Bucket>());
		Iterator<Double> it = getBuckets().keySet().iterator();
		while (it.hasNext())
		{
			Double term = it.next();
			spare.term = term;
			spare.docCount = getBucketDocCount(term);
			spare = ordered.insertWithOverflow(spare);
			if (spare == null)
			{
				spare = new DoubleTermsHistogram.Bucket(-1d, 0l, new ArrayList<DateHistogram.Bucket>());
			}
			// Counts every distinct term, including those the queue drops.
			totalBucketCount++;
		}
		// Page length, clamped at zero: with 5 queued, offset 2 and size 3 this is min(3, 3) = 3,
		// and with offset 7 it is 0.
		final int size = Math.min(size(), (ordered.size() - offset() < 0 ? 0 : ordered.size() - offset()));
		final DoubleTermsHistogram.Bucket list[] = new DoubleTermsHistogram.Bucket[size];
		int listIndex = size - 1;
		// The first pop goes to the last array slot and each later pop one slot nearer the front;
		// the offset entries still left in the queue are not emitted. With 5 queued and offset 2,
		// i runs 4, 3, 2 and fills indexes 2, 1, 0.
		for (int i = ordered.size() - 1; i >= offset(); i--)
		{
			DoubleTermsHistogram.Bucket bucket = ordered.pop();
			// Holds one count per date key for this term; each entry becomes one date bucket.
			HashMap<Long, Long> termHistogramBucketMap = getHistogramBucket(bucket.term);
			List<DateHistogram.Bucket> histogramBuckets = new ArrayList<DateHistogram.Bucket>(termHistogramBucketMap.size());
			Iterator<Long> histBucketIt = termHistogramBucketMap.keySet().iterator();
			while(histBucketIt.hasNext())
			{
				Long date = histBucketIt.next();
				histogramBuckets.add(new DateHistogram.Bucket(date, termHistogramBucketMap.get(date)));
			}
			//sort for increasing date
			CollectionUtil.introSort(histogramBuckets, AggregationSortOrder.TERM_ASC.comparator(this));
			bucket.histogramBuckets = histogramBuckets;
			list[listIndex] = bucket;
			listIndex--;
		}
		return new DoubleTermsHistogram(id(), aggregationType(), totalBucketCount, totalHitCount, Arrays.asList(list), metaData());

	}

}
