/*
 * Holds summary buckets, each a term with its count and a list of StringTerms sub-buckets, and
 * renders them as JSON. toJSON walks each summary bucket, splits every sub-bucket term into column
 * values and writes one row per sub-bucket, ending with that sub-bucket's doc count.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationType;

import java.util.List;
import java.util.Map;

import org.apache.lucene.util.BytesRef;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringTermsSummary extends AggTerms<StringTermsSummary, StringTermsSummary.Bucket> {

    /**
     * Pairs a term and its count with the sub-buckets that toJSON lists under it.
     */
    public static class Bucket extends AggTerms.Bucket<StringTermsSummary.Bucket> {
        BytesRef termBytes;
        List<StringTerms.Bucket> stringTermsBuckets;

        public Bucket(BytesRef term, long count, List<StringTerms.Bucket> stringTermsBuckets) {
            this.termBytes = term;
            this.docCount = count;
            this.stringTermsBuckets = stringTermsBuckets;
        }

        public BytesRef getTermBytes() {
            return termBytes;
        }

        /**
         * Null terms sort before any non-null term and two nulls are equal; otherwise BytesRef
         * compares the bytes as unsigned values.
         */
        @Override
        public int compare(StringTermsSummary.Bucket other) {
            return termBytes == null && other.termBytes == null ? 0 :
                    termBytes == null ? -1 :
                            other.termBytes == null ? 1 :
                                    termBytes.compareTo(other.termBytes);
        }
    }

    public StringTermsSummary(long id, AggregationType aggregationType, long totalBucketCount, long totalHitCount, long otherDocCount, List<StringTermsSummary.Bucket> buckets, Map<String, Object> metaData) {
        super(id, aggregationType, totalBucketCount, totalHitCount, otherDocCount, buckets, metaData);
    }

    @Override
    public List<Bucket> getBuckets() {
        return buckets;
    }

    /**
     * Produces an object with "terms" and "total_groups"; otherDocCount and totalHitCount are not
     * written.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        List<StringTermsSummary.Bucket> res = getBuckets();
        JSONArray jResultArr = new JSONArray();
        for (StringTermsSummary.Bucket summaryBucket : res) {
            // A null term is passed to put as null, which in org.json removes the key, so that
            // record has no "term" entry.
            String value = summaryBucket.getTermBytes() == null ? null : summaryBucket.getTermBytes().utf8ToString();
            JSONObject recordObj = new JSONObject();
            recordObj.put("term", value);
            recordObj.put("count", summaryBucket.getDocCount());
            List<StringTerms.Bucket> stringTermsBuckets = summaryBucket.stringTermsBuckets;
            JSONArray jSubResultArr = new JSONArray();
            JSONArray jColValueArr = null;
            for (StringTerms.Bucket stringTermsBucket : stringTermsBuckets) {
                String subValue = stringTermsBucket.getTermBytes() == null ? null : stringTermsBucket.getTermBytes().utf8ToString();
                // A fresh array per sub-bucket becomes one row of the summary.
                jColValueArr = new JSONArray();
                // A sub-bucket term joins several column values, each led by "_::_". Example:
                // "_::_a_::_b" becomes ["a","b"] and is followed by the doc count.
                String[] fieldValues = subValue == null ? new String[0] : (subValue.startsWith("_::_") ? subValue.substring(4) : subValue).split("_::_", -1);
                for (String fieldValue : fieldValues) {
                    // Empty segments, for example from "_::_a_::__::_c", are kept as empty strings,
                    // so every field keeps its column.
                    jColValueArr.put(fieldValue);
                }
                // The doc count is always the last element of a row, after the column values.
                jColValueArr.put(stringTermsBucket.getDocCount());
                jSubResultArr.put(jColValueArr);
            }
            recordObj.put("summary", jSubResultArr);
            jResultArr.put(recordObj);
        }
        JSONObject jAggrResult = new JSONObject();
        jAggrResult.put("terms", jResultArr);
        // total_groups is the bucket total given to the constructor, not the number of records
        // written.
        jAggrResult.put("total_groups", totalBucketCount);
        return jAggrResult;
    }
}
