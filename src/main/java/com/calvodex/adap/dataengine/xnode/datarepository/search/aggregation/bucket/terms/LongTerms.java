/*
 * Holds a terms aggregation result over long values as buckets, each with a term, a document count
 * and an optional stat, and renders it to JSON. toJSON writes each bucket as an array of term and
 * count under "terms" and puts the inherited totalBucketCount under "total_groups". It adds the
 * stat as plain decimal text only when the aggregation type is LONG_TERMS_STATS_AGGREGATION.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongTerms extends AggTerms<LongTerms, LongTerms.Bucket> {

  public static class Bucket extends AggTerms.Bucket<LongTerms.Bucket> {

    Long term;

    public Bucket(Long term) {
      this.term = term;
    }
    
    public Bucket(Long term, Long count) {
      this.term = term;
      this.docCount = count;
    }
    
    public Bucket(Long term, Long count, double stats) {
      this.term = term;
      this.docCount = count;
      this.stats = stats;
    }
    
    public Long getTerm() {
      return term;
    }

    @Override
	public int compare(Bucket other) {
      // Null terms sort before every non-null term, and two null terms compare equal; otherwise
      // terms compare numerically.
      return ((term == null && other.getTerm() == null) ? 0 : ((term == null) ? -1 : 
		  ((other.getTerm() == null) ? 1 : Long.compare(term.longValue(), other.getTerm().longValue()))));
    }
  }

  public LongTerms(long id,  AggregationType aggregationType, 
		  long totalGroupCount, long totalHitCount, List<Bucket> buckets, Map<String, Object> metaData) {
    // Passes 0 in the argument position where the string-term results pass their other-document
    // count.
    super(id, aggregationType, totalGroupCount, totalHitCount, 0, buckets, metaData);
  }

  @Override
  public List<Bucket> getBuckets() {
    return buckets;
  }
  
  @Override
  public JSONObject toJSON() throws JSONException {
	List<Bucket> res = getBuckets();
	JSONArray jResultArr = new JSONArray();
	JSONArray jColValueArr = null;
	for (Bucket buck: res) {
		jColValueArr = new JSONArray();
		jColValueArr.put(buck.getTerm());
		jColValueArr.put(buck.getDocCount());
		if (aggregationType() == AggregationType.LONG_TERMS_STATS_AGGREGATION) {
			// toPlainString avoids exponent notation, so a stat of 1.0E7 is written as "10000000".
			jColValueArr.put(BigDecimal.valueOf(buck.getStats()).toPlainString());
		}
		jResultArr.put(jColValueArr);
	}
	JSONObject jAggrResult = new JSONObject();
	jAggrResult.put("terms", jResultArr);
	jAggrResult.put("total_groups", totalBucketCount);
	return jAggrResult;
  }
}
