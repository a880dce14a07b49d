/*
 * Holds the term buckets of a terms aggregation and renders them as JSON rows. toJSON uses the
 * aggregation type to decide whether a term is split into several field columns and whether a
 * stats column follows the document count, so one bucket list serves the plain, multi-field and
 * stats variants.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.adap.dataengine.commons.datarepository.DRFieldDataType;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.lucene.util.BytesRef;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringTerms extends AggTerms<StringTerms, StringTerms.Bucket> {
    public static class Bucket extends AggTerms.Bucket<Bucket> {
        BytesRef termBytes;

        public Bucket(BytesRef term) {
            termBytes = term;
        }

        public Bucket(BytesRef term, long count) {
            termBytes = term;
            this.docCount = count;
        }

        public Bucket(BytesRef term, long count, double stats) {
            termBytes = term;
            this.docCount = count;
            this.stats = stats;
        }

        public BytesRef getTermBytes() {
            return this.termBytes;
        }

        @Override
        public int compare(Bucket other) {
            // Null terms rank before any non-null term and two nulls are equal; otherwise BytesRef
            // compares the bytes as unsigned values.
            return (this.termBytes == null && other.termBytes == null) ? 0 :
                    (this.termBytes == null) ? -1 : ((other.termBytes == null) ? 1 : this.termBytes.compareTo(other.termBytes));
        }
    }

    public StringTerms(long id, AggregationType aggregationType, long totalGroupCount, long totalHitCount, long otherDocCount, List<Bucket> buckets, Map<String, Object> metaData) {
        super(id, aggregationType, totalGroupCount, totalHitCount, otherDocCount, buckets, metaData);
    }

    @Override
    public List<Bucket> getBuckets() {
        return this.buckets;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        List<Bucket> res = getBuckets();
        JSONArray jResultArr = new JSONArray();
        JSONArray jColValueArr = null;
        boolean statsFieldHasFloatingPoint = false;
        if (this.aggregationType() == AggregationType.STRING_TERMS_STATS_AGGREGATION || this.aggregationType() == AggregationType.MULTI_TERMS_STATS_AGGREGATION) {
            // Stats variants need a DRFieldDataType under "stats_field_data_type" in the metadata;
            // it is read once, not per bucket.
            statsFieldHasFloatingPoint = ((DRFieldDataType) this.metaData().get("stats_field_data_type")).hasFloatingPoint();
        }
        for (StringTerms.Bucket buck : res) {
            // A null term stays null, so in the multi-field case it yields no field columns and
            // the row holds only the count.
            String value = buck.getTermBytes() == null ? null : buck.getTermBytes().utf8ToString();
            jColValueArr = new JSONArray();
            if (this.aggregationType() == AggregationType.MULTI_TERMS_AGGREGATION || this.aggregationType() == AggregationType.MULTI_TERMS_STATS_AGGREGATION) {
                // The leading "_::_" is dropped and empty pieces are kept as empty strings, so a
                // term like "_::_a_::__::_b" yields "a", "" and "b" and every field keeps its column.
                String[] fieldValues = value == null ? new String[]{} : (value.startsWith("_::_") ? value.substring(4) : value).split("_::_", -1);
                for (String fieldValue : fieldValues) {
                    jColValueArr.put(fieldValue);
                }
            } else {
                jColValueArr.put(value);
            }
            // The document count follows the term columns in every variant.
            jColValueArr.put(buck.getDocCount());
            if (this.aggregationType() == AggregationType.STRING_TERMS_STATS_AGGREGATION || this.aggregationType() == AggregationType.MULTI_TERMS_STATS_AGGREGATION) {
                // Integer-typed stats are printed without a fraction, so 12.0 becomes "12" rather
                // than "12.0"; setScale(0) without a rounding mode throws ArithmeticException for
                // a value with a nonzero fraction, such as 12.5.
                jColValueArr.put(statsFieldHasFloatingPoint ? BigDecimal.valueOf(buck.getStats()).toPlainString() : BigDecimal.valueOf(buck.getStats()).setScale(0).toPlainString());
            }
            jResultArr.put(jColValueArr);
        }
        JSONObject jAggrResult = new JSONObject();
        jAggrResult.put("terms", jResultArr);
        jAggrResult.put("total_groups", this.totalBucketCount);
        return jAggrResult;
    }
}
