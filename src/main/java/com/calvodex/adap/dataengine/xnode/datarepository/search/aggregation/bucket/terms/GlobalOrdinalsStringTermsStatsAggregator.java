/*
 * Groups documents by the global ordinal of a string term field and keeps one min, max or sum of a
 * numeric stats field per term, plus a separate bucket for documents that have no term.
 * getLeafCollector runs once per segment: it points globalOrds at that segment's ordinals, grows
 * the stats buckets to the ordinal count, and returns a collector for the chosen stat, which first
 * checks each document's time when the inherited business-hour setting asks for it.
 * buildAggregation then walks every ordinal of the last globalOrds and keeps the best
 * offset()+size() non-empty buckets in a priority queue. It turns those buckets into StringTerms
 * buckets carrying term bytes, count and stat.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketPriorityQueue;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketsStatsAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;

public class GlobalOrdinalsStringTermsStatsAggregator extends BucketsStatsAggregator  {


	private final ValuesSource.Bytes.WithOrdinals valuesSource;
	/**
	 * Reassigned by every getLeafCollector call and read by the collect methods and
	 * buildAggregation; it stays null until a segment is collected.
	 */
	private SortedDocValues globalOrds;
	/**
	 * "min" and "max" pick their own collectors; any other value is collected as a sum.
	 */
	private String statsType;
	private ValuesSource.Numeric statsValuesSource;
	/**
	 * Counts every document that reaches a collect method, with or without a term, over all
	 * segments.
	 */
	private long totalHitCount;
	/**
	 * Recomputed in buildAggregation as the number of non-empty term buckets, plus one if the
	 * missing-term bucket has documents.
	 */
	private long totalGroupCount = 0;

	public GlobalOrdinalsStringTermsStatsAggregator(
			ValuesSource.Bytes.WithOrdinals valuesSource,
			ValuesSource.Numeric statsValuesSource, String statsType,
			SearchContext context, Map<String, Object> metaData)
					throws IOException {
		super(context, metaData);
		this.valuesSource = valuesSource;
		this.statsValuesSource = statsValuesSource;
		this.statsType = statsType;
		this.totalHitCount = 0;
		this.totalGroupCount = 0;
	}

	/**
	 * Maps a term ordinal to a stats bucket index; here both are the same, and buildAggregation
	 * treats any negative result as an empty bucket.
	 */
	protected long getBucketOrd(long termOrd) {
		return termOrd;
	}

	@Override
	public LeafBucketCollector getLeafCollector(final LeafReaderContext context) throws IOException {


		globalOrds = valuesSource.globalOrdinalsValues(context);
		// Growing before any collect call gives every ordinal of this segment a stats slot.
		growStatsBucket(globalOrds.getValueCount(), statsType);
		final FieldDocValues statDocValues = statsValuesSource.doubleValues(context);

		// When businessHourType is 1 or 2, a document is collected only if isValidTime accepts it
		// against filterField's numeric doc values; null or any other value collects every
		// document.
		if (businessHourType != null && 
				(businessHourType.intValue() == 1 || businessHourType.intValue() == 2)) {
			final SortedNumericDocValues filterDocValues = DocValues.getSortedNumeric(context.reader(), filterField);
			if (statsType.equals("min")) {
				return new LeafBucketCollector(context) {

					@Override
					public void collect(final int doc) throws IOException {
						if (isValidTime(filterDocValues, doc)) { 
							collectMin(statDocValues, doc);
						}
					}
				};
			}
			else if (statsType.equals("max")) {
				return new LeafBucketCollector(context) {

					@Override
					public void collect(final int doc) throws IOException {
						if (isValidTime(filterDocValues, doc)) { 
							collectMax(statDocValues, doc);
						}
					}
				};
			}
			else {
				return new LeafBucketCollector(context) {

					@Override
					public void collect(final int doc) throws IOException {
						if (isValidTime(filterDocValues, doc)) { 
							collectSum(statDocValues, doc);
						}
					}
				};
			}
		}
		else {
			if (statsType.equals("min")) {
				return new LeafBucketCollector(context) {
					@Override
					public void collect(final int doc) throws IOException {
						collectMin(statDocValues, doc);
					}
				};
			}
			else if (statsType.equals("max")) {
				return new LeafBucketCollector(context) {
					@Override
					public void collect(final int doc) throws IOException {
						collectMax(statDocValues, doc);
					}
				};
			}
			else {
				return new LeafBucketCollector(context) {
					@Override
					public void collect(final int doc) throws IOException {
						collectSum(statDocValues, doc);
					}
				};
			}
		}

	}
	
	/**
	 * advanceExact returns false for a document with no term, which leaves ord at -1 and sends the
	 * value to the missing-term bucket. The hit count rises in both cases.
	 */
	public void collectMin(FieldDocValues statDocValues, int doc) throws IOException {
		int ord = -1;
		Double statFieldValue = (Double) statDocValues.get(doc);

		if (globalOrds.advanceExact(doc)) {
			ord = globalOrds.ordValue();
		}

		if (ord >= 0) {
			collectExistingMinBucket(ord, statFieldValue);
		}
		else {
			collectNullMinBucket(statFieldValue);
		}
		totalHitCount ++;
	}
	
	/**
	 * Same path as collectMin, with the value folded in as a maximum.
	 */
	public void collectMax(FieldDocValues statDocValues, int doc) throws IOException {
		int ord = -1;
		Double statFieldValue = (Double) statDocValues.get(doc);

		if (globalOrds.advanceExact(doc)) {
			ord = globalOrds.ordValue();
		}

		if (ord >= 0) {
			collectExistingMaxBucket(ord, statFieldValue);
		}
		else {
			collectNullMaxBucket(statFieldValue);
		}
		totalHitCount ++;
	}
	
	/**
	 * Same path as collectMin, with the value added to a running sum.
	 */
	public void collectSum(FieldDocValues statDocValues, int doc) throws IOException {
		int ord = -1;
		Double statFieldValue = (Double) statDocValues.get(doc);

		if (globalOrds.advanceExact(doc)) {
			ord = globalOrds.ordValue();
		}

		if (ord >= 0) {
			collectExistingSumBucket(ord, statFieldValue);
		}
		else {
			collectNullSumBucket(statFieldValue);
		}
		totalHitCount ++;
	}

	/**
	 * lookupOrd may return a BytesRef that the doc values reuse, so its bytes are copied out. The
	 * target array is replaced only when it is too short, and a fresh BytesRef has an empty array.
	 */
	protected static void copy(final BytesRef from, final BytesRef to) {
		if (to.bytes.length < from.length) {
			to.bytes = new byte[ArrayUtil.oversize(from.length, 1)];
		}
		to.offset = 0;
		to.length = from.length;
		System.arraycopy(from.bytes, from.offset, to.bytes, 0, from.length);
	}

	@Override
	public AggregationResult buildAggregation() throws IOException {
		// globalOrds is still null when no segment was collected, so an empty result with zero
		// counts is returned.
		if (globalOrds == null) { // no context in this reader
			return new StringTerms(id(), aggregationType(), 
					totalGroupCount, totalHitCount, 0, new ArrayList<>(), metaData()); 
		}

		// Example: with offset 2 and size 3, and at least five buckets, the queue holds at most 5
		// entries.
		final int maxFetchSize = Math.min(getBucketCount(), offset() + size());
		// Starts as the sum of all non-empty bucket counts; subtracting the returned buckets later
		// leaves the documents in buckets that were left out.
		long otherDocCount = 0L;
		totalGroupCount = 0;
		BucketPriorityQueue<OrdBucket> ordered = new BucketPriorityQueue<>(maxFetchSize, sortOrder().comparator(this));
		OrdBucket spare = new OrdBucket(-1, 0);

		for (long globalTermOrd = 0; globalTermOrd < globalOrds.getValueCount(); ++globalTermOrd) { 

			long bucketOrd = getBucketOrd(globalTermOrd);
			Long bucketDocCount = bucketOrd < 0 ? 0L : getBucketDocCount((int) bucketOrd);
			
			if (bucketDocCount != 0) {
				spare.globalOrd = globalTermOrd;
				spare.bucketOrd = bucketOrd;
				spare.docCount = bucketDocCount;
				spare.stats = bucketOrd < 0 ? 0 : getStatsBucket((int) bucketOrd);
				otherDocCount += bucketDocCount;
				// insertWithOverflow returns the entry pushed out, which becomes the next spare;
				// null means the queue kept this one, so a new spare is made.
				spare = ordered.insertWithOverflow(spare);
				if (spare == null) {
					spare = new OrdBucket(-1, 0);;
				}
				totalGroupCount ++;
			}
		}
		
		// Documents with no term compete as one more bucket, marked by globalOrd -1.
		if (getNullBucketDocCount() != 0) {
			spare = new OrdBucket(-1, 0);;
			spare.globalOrd = -1;
			spare.bucketOrd = -1;
			spare.docCount = getNullBucketDocCount();
			spare.stats = getNullStatsBucket();
			spare = ordered.insertWithOverflow(spare);
			otherDocCount += getNullBucketDocCount();
			totalGroupCount ++;
		}

		// Get the top buckets
		final int actualSize = Math.min(size(), 
				((ordered.size() - offset()) < 0 ? 0 : ordered.size() - offset()));
		// actualSize is size() capped by the queue entries beyond offset(), and never below 0; for
		// the example above it is min(3, 5-2) = 3.
		StringTerms.Bucket[] list = new StringTerms.Bucket[actualSize];
		int listIndex = actualSize - 1;
		// i only counts pops: ordered.size()-offset() entries are popped and written from the last
		// slot backward, and offset() entries stay in the queue. In the example, three pops fill
		// slots 2, 1 and 0.
		for (int i = ordered.size() - 1; i >= offset(); --i) {
			final OrdBucket bucket = ordered.pop();
			BytesRef scratch = new BytesRef();
			// globalOrd -1 gives the missing-term bucket a null term.
			if (bucket.globalOrd == -1) { // slot for bucket missing value
				scratch = null;
			}
			else {
				copy(globalOrds.lookupOrd((int) bucket.globalOrd), scratch);
			}
			list[listIndex] = new StringTerms.Bucket(scratch, bucket.docCount, bucket.stats);
			list[listIndex].bucketOrd = bucket.bucketOrd;
			otherDocCount -= list[listIndex].docCount;
			listIndex--;
		}
		return new StringTerms(id(), aggregationType(), 
				totalGroupCount,totalHitCount, otherDocCount, Arrays.asList(list), metaData());
	}

	public boolean needsScores() {
		return false;
	}

	/**
	 * Variant of {@link Bucket} used when collecting into ordinals in
	 * {@link GlobalOrdinalsStringTermsStatsAggregator}. 
	 * Gathers the global ordinal bucket.
	 */
	static class OrdBucket extends AggTerms.Bucket<OrdBucket> {

		long globalOrd;
		OrdBucket(long globalOrd, long docCount) {
			this.globalOrd = globalOrd;
		}

		@Override
		public int compare(OrdBucket other) {
			return Long.compare(globalOrd, other.globalOrd);
		}
	}
	
	
}
