/*
 * Holds the result of a numeric-term summary: each bucket carries a Double term, its document
 * count and a list of string-term sub-buckets whose bytes join several field values with a
 * separator. toJSON renders the buckets as records of term, count and summary rows, plus the total
 * number of groups.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationType;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoubleTermsSummary extends AggTerms<DoubleTermsSummary, DoubleTermsSummary.Bucket>
{
	public static class Bucket extends AggTerms.Bucket<DoubleTermsSummary.Bucket>
	{
		Double term;
		List<StringTerms.Bucket> stringTermsBuckets;

		public Bucket(Double term, long count, List<StringTerms.Bucket> stringTermsBuckets)
		{
			this.term = term;
			this.docCount = count;
			this.stringTermsBuckets = stringTermsBuckets;
		}

		public Double getTerm()
		{
			return term;
		}

		@Override
		public int compare(Bucket other)
		{
			// Null terms sort before any number and two nulls compare equal; null against 1.5
			// gives -1, while 2.0 against 1.5 gives a positive value from Double.compare.
			return term == null && other.getTerm() == null ? 0
					: term == null ? -1
							: other.getTerm() == null ? 1 : Double.compare(term.doubleValue(), other.getTerm().doubleValue());

		}
	}

	public DoubleTermsSummary(long id, AggregationType aggregationType, long totalBucketCount, long totalHitCount, List<DoubleTermsSummary.Bucket> buckets, Map<String, Object> metaData)
	{
		super(id, aggregationType, totalBucketCount, totalHitCount, 0, buckets, metaData);
	}

	@Override
	public List<DoubleTermsSummary.Bucket> getBuckets()
	{
		return this.buckets;
	}

	@Override
	public JSONObject toJSON() throws JSONException
	{
		List<DoubleTermsSummary.Bucket> res = getBuckets();
		JSONArray jResultArr = new JSONArray();
		for (DoubleTermsSummary.Bucket summaryBucket : res)
		{
			JSONObject recordObj = new JSONObject();
			recordObj.put("term", summaryBucket.getTerm());
			recordObj.put("count", summaryBucket.getDocCount());
			List<StringTerms.Bucket> stringTermsBuckets = summaryBucket.stringTermsBuckets;
			JSONArray jSubResultArr = new JSONArray();
			JSONArray jColValueArr = null;
			for (StringTerms.Bucket stringTermsBucket : stringTermsBuckets)
			{
				// A null byte sequence yields no field values, so that row holds only the count.
				String subValue = stringTermsBucket.getTermBytes() == null ? null : stringTermsBucket.getTermBytes().utf8ToString();
				jColValueArr = new JSONArray();
				// Combined field values are split on "_::_"; for example "_::_a_::_b" gives ["a","b"],
				// and empty parts such as those from "_::_a_::__::_b" are kept as empty strings, so
				// columns do not shift.
				String fieldValues[] = subValue == null ? new String[] {} : (subValue.startsWith("_::_") ? subValue.substring(4) : subValue).split("_::_", -1);
				for(String fieldValue : fieldValues)
				{
					jColValueArr.put(fieldValue);
				}
				// Each row ends with the sub-bucket's document count after its field values;
				// "_::_a_::_b" with count 3 becomes ["a","b",3].
				jColValueArr.put(stringTermsBucket.getDocCount());
				jSubResultArr.put(jColValueArr);
			}
			recordObj.put("summary", jSubResultArr);
			jResultArr.put(recordObj);
		}
		JSONObject jAggrResult = new JSONObject();
		jAggrResult.put("terms", jResultArr);
		// total_groups is the distinct term count passed in at construction.
		jAggrResult.put("total_groups", totalBucketCount);
		return jAggrResult;
	}
}
