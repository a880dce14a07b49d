/*
 * Holds the result of grouping by a long term where each group carries a list of string sub-term
 * buckets, and renders it as JSON. Each Bucket pairs a term and document count with those
 * StringTerms buckets, and compares by term with nulls first. toJSON writes {"terms": [...],
 * "total_groups": n}. Each entry has "term", "count" and a "summary" array whose rows hold one
 * sub-term's split field values followed by its document count.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationType;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongTermsSummary extends AggTerms<LongTermsSummary, LongTermsSummary.Bucket >  {

    static public class Bucket extends AggTerms.Bucket<LongTermsSummary.Bucket> {
        Long term;
        List<StringTerms.Bucket> stringTermsBuckets;
        public Bucket(Long term,long count,  List<StringTerms.Bucket> stringTermsBuckets) {
            super();
            this.term = term;
            this.docCount = count;
            this.stringTermsBuckets = stringTermsBuckets;
        }
        public Long getTerm() {
            return term;
        }

        /**
         * Two nulls compare equal and a null term sorts before any value; otherwise the order is
         * ascending by Long.compare.
         */
        @Override
        public int compare(LongTermsSummary.Bucket o) {
            return term==null && o.getTerm()==null ?0:
                    (term==null ? -1 :
                            (o.getTerm()==null ? 1 : Long.compare(term,o.getTerm())));
        }

    }

    public LongTermsSummary(long id, AggregationType aggregationType, long totalBucketCount, long totalHitCount, List<Bucket> buckets, Map<String,Object> metaData) {
        super(id, aggregationType, totalBucketCount,totalHitCount,0, buckets,metaData);
    }

    @Override
    public List<LongTermsSummary.Bucket> getBuckets() {
        // The raw cast returns the inherited buckets field as this type's Bucket list.
        return (List) this.buckets;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        List<LongTermsSummary.Bucket> res = this.getBuckets();
        JSONArray jResultArr = new JSONArray();
        for (LongTermsSummary.Bucket summaryBucket : res) {
            JSONObject recordObj = new JSONObject();
            recordObj.put("term",summaryBucket.getTerm());
            recordObj.put("count",summaryBucket.getDocCount());

            List<StringTerms.Bucket> stringTermsBuckets = summaryBucket.stringTermsBuckets;
            JSONArray jSubResultArr = new JSONArray();
            String subValue;
            JSONArray jColValueArr = null;
            for(StringTerms.Bucket stringTermsBucket: stringTermsBuckets){
                // A sub-bucket without term bytes yields no field values, so its row is just
                // [docCount].
                subValue = stringTermsBucket.getTermBytes()==null?null:stringTermsBucket.getTermBytes().utf8ToString();
                jColValueArr = new JSONArray();
                // Sub-terms are joined field values, each led by "_::_". For example, "_::_a_::_b"
                // becomes ["a","b"].
                String[] fieldValues = subValue==null?new String[0]:(subValue.startsWith("_::_")?subValue.substring(4):subValue).split("_::_", -1);
                // Only one leading separator is removed. A value without one, such as "x", still
                // splits to ["x"].
                for(String fieldValue: fieldValues){
                    // Empty parts from adjacent or trailing separators are kept as empty strings,
                    // so every field keeps its column.
                    jColValueArr.put(fieldValue);

                }
                // The count always comes last in the row, so "_::_a_::_b" with 7 documents becomes
                // ["a","b",7].
                jColValueArr.put(stringTermsBucket.getDocCount());
                jSubResultArr.put(jColValueArr);
            }
            recordObj.put("summary",jSubResultArr);

            jResultArr.put(recordObj);

        }

        JSONObject jAggrResult = new JSONObject();
        jAggrResult.put("terms", jResultArr);
        // Only the bucket total is written; the hit count does not appear in the JSON.
        jAggrResult.put("total_groups", this.totalBucketCount);
        return jAggrResult;
    }
}
