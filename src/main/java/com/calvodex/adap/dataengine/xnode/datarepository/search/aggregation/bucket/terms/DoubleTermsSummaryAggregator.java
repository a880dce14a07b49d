/*
 * Groups matching documents by a numeric term value and, within each term, counts each distinct
 * combined value of several secondary fields. Collectors turn the combined value into bytes and
 * intern it in a BytesRefHash held by the aggregator, so one combined value gets the same ordinal
 * in every segment. collectSummaryBucket in the base class then records the pair of term and
 * ordinal. buildAggregation ranks terms with a bounded priority queue, applies offset and size
 * paging, and for each kept term turns its ordinal counts back into string buckets by reading the
 * bytes from the hash. The hash and totalHitCount are shared by all collectors and read when
 * building, so building must come last.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationSortOrder;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketPriorityQueue;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketsSummaryGenericAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.MultiFieldDocValues;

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
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;
import org.apache.lucene.util.BytesRefHash;
import org.apache.lucene.util.CollectionUtil;

public class DoubleTermsSummaryAggregator extends BucketsSummaryGenericAggregator<Double>
{
	private final ValuesSource.Numeric primValuesSource;
	private ValuesSource.Bytes.MultiFieldData secValuesSource;
	/**
	 * Maps each distinct combined secondary value to a dense int ordinal starting at 0; nothing
	 * here clears it, so ordinals stay valid from collection through buildAggregation.
	 */
	private final BytesRefHash multiTermBucketOrds;
	/**
	 * Distinct primary term count, set only in buildAggregation.
	 */
	private long totalBucketCount = 0;
	private long totalHitCount = 0;

	public DoubleTermsSummaryAggregator(ValuesSource.Numeric primValuesSource, ValuesSource.Bytes.MultiFieldData secValuesSource, SearchContext context,
			Map<String, Object> metaData) throws IOException
	{
		super(context, metaData);

		this.primValuesSource = primValuesSource;
		this.secValuesSource = secValuesSource;
		multiTermBucketOrds = new BytesRefHash();
		this.totalHitCount = 0;
		this.totalBucketCount = 0;
	}

	/**
	 * Primary terms are used as bucket ordinals unchanged.
	 */
	protected long getBucketOrd(final long termOrd)
	{
		return termOrd;
	}

	@Override
	public LeafBucketCollector getLeafCollector(LeafReaderContext context) throws IOException
	{
		final FieldDocValues primDocValues = primValuesSource.longValues(context);
		final MultiFieldDocValues multiTermDocValues = secValuesSource.docValues(context);
		// Called once per segment, before any collect call reads getFieldValue.
		multiTermDocValues.loadDocValues();
		
		// business hour types 1 and 2 filter documents by time
		if(businessHourType != null && (businessHourType.intValue() == 1 || businessHourType.intValue() == 2))
 		{
			
			// Documents failing isValidTime on this field are skipped entirely, neither interned
			// nor counted.
			final SortedNumericDocValues filterDocValues = DocValues.getSortedNumeric(context.reader(), filterField);
			
			return new LeafBucketCollector(context)
			{
				// One builder per collector is reused for every document; copyChars replaces its
				// previous content with the UTF-8 bytes of the combined value.
				final BytesRefBuilder values = new BytesRefBuilder();
	
				@Override
				public void collect(int doc) throws IOException
				{
					if(isValidTime(filterDocValues, doc))
					{
						final Double primOrdinal = (Double) primDocValues.get(doc);
						values.copyChars(multiTermDocValues.getFieldValue(doc).toString());
						BytesRef bytes = values.get();
						// BytesRefHash.add copies the bytes and returns a new ordinal, or
						// -(ordinal) - 1 when the value is already stored; adding "x" first gives
						// 0, adding it again gives -1, and -1 - (-1) turns that back into 0.
						int otherBucketOrdinal = multiTermBucketOrds.add(bytes);
						if (otherBucketOrdinal < 0)
						{
							otherBucketOrdinal = -1 - otherBucketOrdinal;
						}
						collectSummaryBucket(primOrdinal, otherBucketOrdinal);
						totalHitCount++;
					}
				}
			};  
		}
		else
		{
			return new LeafBucketCollector(context)
			{
				final BytesRefBuilder values = new BytesRefBuilder();
	
				@Override
				public void collect(int doc) throws IOException
				{
					// Same steps as the filtered collector, applied to every document.
					final Double primOrdinal = (Double) primDocValues.get(doc);
					values.copyChars(multiTermDocValues.getFieldValue(doc).toString());
					BytesRef bytes = values.get();
					int otherBucketOrdinal = multiTermBucketOrds.add(bytes);
					if (otherBucketOrdinal < 0)
					{
						otherBucketOrdinal = -1 - otherBucketOrdinal;
					}
					collectSummaryBucket(primOrdinal, otherBucketOrdinal);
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
		if (getBuckets() == null || getBuckets().isEmpty())
		{
			// With nothing collected, an empty summary result carries the current counters.
			return new DoubleTermsSummary(id(), aggregationType(), totalBucketCount, totalHitCount, new ArrayList<>(), metaData());

		}
		// Capacity covers offset plus size, so entries skipped by the offset are still ranked; 3
		// terms with offset 1 and size 5 give 3.
		final int maxFetchSize = Math.min(getBucketCount(), offset() + size());
		// totalBucketCount is accumulated when adding items in priority queue
		totalBucketCount = 0;
		BucketPriorityQueue<DoubleTermsSummary.Bucket> ordered = new BucketPriorityQueue<DoubleTermsSummary.Bucket>(maxFetchSize, sortOrder()
				.comparator(this));
		// One spare is reused: insertWithOverflow returns a bucket it no longer holds, which
		// becomes the next spare, while null means the spare was kept and a new one is created.
		// Sub-buckets are attached only after paging, so dropped terms never get them.
		DoubleTermsSummary.Bucket spare = new DoubleTermsSummary.Bucket(-1d, 0l, new ArrayList<StringTerms.Bucket>());
		Iterator<Double> it = getBuckets().keySet().iterator();
		while (it.hasNext())
		{
			Double term = it.next();
			spare.term = term;
			spare.docCount = getBucketDocCount(term);
			spare = ordered.insertWithOverflow(spare);
			if (spare == null)
			{
				spare = new DoubleTermsSummary.Bucket(-1d, 0l, new ArrayList<StringTerms.Bucket>());
			}
			totalBucketCount++;
		}
		// Page length, clamped at zero: 3 queued with offset 1 and size 5 give min(5, 2) = 2, so i
		// runs 2, then 1.
		final int size = Math.min(size(), (ordered.size() - offset() < 0 ? 0 : ordered.size() - offset()));
		final DoubleTermsSummary.Bucket list[] = new DoubleTermsSummary.Bucket[size];
		int listIndex = size - 1;
		// Each pop fills the array from its end; the offset entries left in the queue are not
		// emitted.
		for (int i = ordered.size() - 1; i >= offset(); i--)
		{
			DoubleTermsSummary.Bucket bucket = ordered.pop();

			// Maps each secondary ordinal to its count for this term.
			HashMap<Integer, Integer> summaryBucketMap = getSummaryBucket(bucket.term);
			List<StringTerms.Bucket> stringTermsBuckets = new ArrayList<StringTerms.Bucket>(summaryBucketMap.size());
			Iterator<Integer> summBucketIt = summaryBucketMap.keySet().iterator();
			while (summBucketIt.hasNext())
			{
				Integer otherTermOrdinal = summBucketIt.next();
				// The count is narrowed to int; multiTermBucketOrds.get then points the empty
				// BytesRef at the stored bytes of that ordinal.
				StringTerms.Bucket stringTermsBucket = new StringTerms.Bucket(new BytesRef(), summaryBucketMap.get(otherTermOrdinal).intValue());
				multiTermBucketOrds.get(otherTermOrdinal, stringTermsBucket.termBytes);
				stringTermsBucket.bucketOrd = otherTermOrdinal.intValue();
				stringTermsBuckets.add(stringTermsBucket);
			}
			// sort by increasing term
			CollectionUtil.introSort(stringTermsBuckets, AggregationSortOrder.TERM_ASC.comparator(this));
			bucket.stringTermsBuckets = stringTermsBuckets;
			list[listIndex] = bucket;
			list[listIndex].bucketOrd = bucket.bucketOrd;
			listIndex--;
		}
		return new DoubleTermsSummary(id(), aggregationType(), totalBucketCount, totalHitCount, Arrays.asList(list), metaData());

	}

}
