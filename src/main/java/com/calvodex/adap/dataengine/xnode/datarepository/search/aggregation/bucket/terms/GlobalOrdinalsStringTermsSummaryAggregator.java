/*
 * Groups documents by the global ordinal of a primary string field and records, inside each group,
 * the values of a secondary multi-field source; documents without a primary term go to a separate
 * group. One BytesRefHash, shared by all segments, turns each secondary value's UTF-8 bytes into a
 * dense id. collectExistingSummaryBucket or collectNullSummaryBucket then receives a primary
 * ordinal and that id. getLeafCollector runs per segment before buildAggregation, which ranks the
 * primary groups with a priority queue. It then expands each kept group into secondary StringTerms
 * buckets sorted by term.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationSortOrder;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketPriorityQueue;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.BucketsSummaryAggregator;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.MultiFieldDocValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;
import org.apache.lucene.util.BytesRefHash;
import org.apache.lucene.util.CollectionUtil;

public class GlobalOrdinalsStringTermsSummaryAggregator extends BucketsSummaryAggregator {
	
	private final ValuesSource.Bytes.WithOrdinals primeValuesSource;
	private ValuesSource.Bytes.MultiFieldData secValuesSource;
	private SortedDocValues globalOrds;
	/**
	 * Lives as long as the aggregator, so an id names the same value in every segment and can be
	 * turned back into bytes in buildAggregation.
	 */
	private final BytesRefHash multiTermBucketOrds;
	/**
	 * Recomputed by buildAggregation as the number of non-empty primary groups, with the
	 * missing-term group included.
	 */
	private long totalBucketCount = 0;
	/**
	 * Counts every collected document over all segments, whether or not it has a primary term.
	 */
	private long totalHitCount = 0;

	public GlobalOrdinalsStringTermsSummaryAggregator(ValuesSource.Bytes.WithOrdinals primeValuesSource,
			ValuesSource.Bytes.MultiFieldData secValuesSource, SearchContext context, Map<String,Object> metaData) throws IOException {
		super(context, metaData);
		this.primeValuesSource = primeValuesSource;
		this.secValuesSource = secValuesSource;
		this.multiTermBucketOrds = new BytesRefHash();
		this.totalHitCount = 0;
		this.totalBucketCount = 0;
	}
	
	protected long getBucketOrd(long termOrd) {
		return termOrd;
	}

	@Override
	public LeafBucketCollector getLeafCollector(final LeafReaderContext context) throws IOException {
		globalOrds = primeValuesSource.globalOrdinalsValues(context);
		// Sized before any collect call so every primary ordinal of the segment has a slot.
		growSummaryBucket(globalOrds.getValueCount());
		final MultiFieldDocValues multiTermDocValues = secValuesSource.docValues(context);
		// Loaded once per segment, before the collector reads any value.
		multiTermDocValues.loadDocValues();

		// businessHourType 1 or 2 adds an isValidTime check against filterField's numeric doc
		// values; otherwise both collectors work the same way.
		if (businessHourType != null && 
				(businessHourType.intValue() == 1 || businessHourType.intValue() == 2)) {
			final SortedNumericDocValues filterDocValues = DocValues.getSortedNumeric(context.reader(), filterField);

			return new LeafBucketCollector(context) {
				// Reused for every document of the segment; BytesRefHash.add stores its own copy
				// of the bytes, so overwriting the builder leaves stored entries intact.
				final BytesRefBuilder values = new BytesRefBuilder();
				@Override
				public void collect(final int doc) throws IOException {
					if (isValidTime(filterDocValues, doc)) { 

						int primOrdinal = -1;

						if (globalOrds.advanceExact(doc)) {
							primOrdinal = globalOrds.ordValue();
						}

						// The secondary value is read as text and encoded to UTF-8 by copyChars.
						values.copyChars(multiTermDocValues.getFieldValue(doc).toString());
						final BytesRef bytes = values.get();
						// add returns a new id for an unseen value and -(id)-1 for a stored one.
						// For example, the first "a" gets 0, and a second "a" returns -1, which -1
						// - (-1) turns back into 0.
						int otherBucketOrdinal = multiTermBucketOrds.add(bytes);
						if (otherBucketOrdinal < 0) { // Existing bucket
							otherBucketOrdinal = -1 - otherBucketOrdinal;
						}
						// A document without a primary term still records its secondary id in the
						// missing-term group.
						if (primOrdinal >= 0) {
							collectExistingSummaryBucket(primOrdinal, otherBucketOrdinal);
						}
						else {
							collectNullSummaryBucket(otherBucketOrdinal);
						}
						totalHitCount ++;
					}
				}  
			};
		}
		else {
			// Same steps as the filtered collector, without the time check.
			return new LeafBucketCollector(context) {
				final BytesRefBuilder values = new BytesRefBuilder();
				@Override
				public void collect(final int doc) throws IOException {
					int primOrdinal = -1;

					if (globalOrds.advanceExact(doc)) {
						primOrdinal = globalOrds.ordValue();
					}

					values.copyChars(multiTermDocValues.getFieldValue(doc).toString());
					final BytesRef bytes = values.get();
					int otherBucketOrdinal = multiTermBucketOrds.add(bytes);
					if (otherBucketOrdinal < 0) { // Existing bucket
						otherBucketOrdinal = -1 - otherBucketOrdinal;
					}
					if (primOrdinal >= 0) {
						collectExistingSummaryBucket(primOrdinal, otherBucketOrdinal);
					}
					else {
						collectNullSummaryBucket(otherBucketOrdinal);
					}
					totalHitCount ++;
				}  
			};
		}

	}


	/**
	 * Same copy as the stats aggregator: it keeps the term's bytes apart from a BytesRef that
	 * lookupOrd may reuse.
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
		if (globalOrds == null) { // no context in this reader
			return new StringTermsSummary(id(), aggregationType(), 
					totalBucketCount, totalHitCount, 0, new ArrayList<>(), metaData()); 
		}

		// Example: with offset 2, size 3 and at least five groups, the queue holds at most 5
		// entries.
		final int maxFetchSize = Math.min(getBucketCount(), offset() + size());
		// Holds all non-empty group counts until the returned ones are subtracted, which leaves
		// the documents in groups that were not returned.
		long otherDocCount = 0L;
		totalBucketCount = 0;
		BucketPriorityQueue<OrdBucket> ordered = new BucketPriorityQueue<>(maxFetchSize, sortOrder().comparator(this));
		OrdBucket spare = new OrdBucket(-1, 0);

		for (long globalTermOrd = 0; globalTermOrd < globalOrds.getValueCount(); ++globalTermOrd) { 

			final long bucketOrd = getBucketOrd(globalTermOrd);
			final long bucketDocCount = bucketOrd < 0 ? 0L : getBucketDocCount((int) bucketOrd);
			if (bucketDocCount != 0) {
				spare.globalOrd = globalTermOrd;
				spare.bucketOrd = bucketOrd;
				spare.docCount = bucketDocCount; 
				otherDocCount += bucketDocCount;
				// The entry pushed out, if any, becomes the next spare; null means the queue kept
				// this one.
				spare = ordered.insertWithOverflow(spare);
				if (spare == null) {
					spare = new OrdBucket(-1, 0);;
				}
				totalBucketCount ++;
			}
		}
		
		// The missing-term group competes with globalOrd -1 and bucketOrd -1.
		if (getNullBucketDocCount() != 0) {
			spare = new OrdBucket(-1, 0);;
			spare.globalOrd = -1;
			spare.bucketOrd = -1;
			spare.docCount = getNullBucketDocCount();
			spare = ordered.insertWithOverflow(spare);
			otherDocCount += getNullBucketDocCount();
			totalBucketCount ++;
		}

		// Get the top buckets
		final int actualSize = Math.min(size(), 
				((ordered.size() - offset()) < 0 ? 0 : ordered.size() - offset()));
		StringTermsSummary.Bucket[] list = new StringTermsSummary.Bucket[actualSize];
		int listIndex = actualSize - 1;
		
		// Pops ordered.size()-offset() entries into the array from the end backward and leaves
		// offset() entries in the queue. With 5 queued, offset 2 and size 3, slots 2, 1 and 0 are
		// filled.
		for (int i = ordered.size() - 1; i >= offset(); --i) {
			final OrdBucket bucket = ordered.pop();
			BytesRef scratch = new BytesRef();
			if (bucket.globalOrd == -1) { // slot for bucket missing value
				scratch = null;
			}
			else {
				copy(globalOrds.lookupOrd((int) bucket.globalOrd), scratch);
			}
			
			// Maps secondary ids to the value stored for each; every id is resolved back to its
			// bytes through multiTermBucketOrds and becomes one StringTerms bucket.
			HashMap<Integer, Integer> termBucketMap = getSummaryBucket((int) bucket.globalOrd);
			final long totalTermBucketCount = termBucketMap.size();
			final List<StringTerms.Bucket> stringTermsBuckets = new ArrayList<>((int) totalTermBucketCount);
			for (Integer key : termBucketMap.keySet()) {
				StringTerms.Bucket stringTermsBucket = new StringTerms.Bucket(new BytesRef(), termBucketMap.get(key));
				multiTermBucketOrds.get(key, stringTermsBucket.termBytes);
				stringTermsBucket.bucketOrd = key;
				stringTermsBuckets.add(stringTermsBucket);
			}

			// HashMap iteration order is arbitrary, so the secondary buckets are sorted ascending
			// by term.
			CollectionUtil.introSort(stringTermsBuckets, AggregationSortOrder.TERM_ASC.comparator(this));
			list[listIndex] = new StringTermsSummary.Bucket(scratch, bucket.docCount, stringTermsBuckets);
			list[listIndex].bucketOrd = bucket.bucketOrd;
			otherDocCount -= list[listIndex].docCount;
			listIndex--;
		}
		return new StringTermsSummary(id(), aggregationType(), 
				totalBucketCount, totalHitCount, otherDocCount, Arrays.asList(list), metaData());
	}

	public boolean needsScores() {
		return false;
	}

	/**
	 * Variant of {@link Bucket} used when collecting into ordinals.  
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
