package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationType;

import java.util.Collections;
import java.util.HashMap;

import org.apache.lucene.util.BytesRef;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/**
 * Rows of a multi-term aggregation, one column per grouped field and the count last.
 */
class StringTermsTest {

    @Test
    void multiTermRowKeepsColumnOfEmptyField() throws Exception {
        // Key as built by MultiFieldDocValues for three fields: "a", "" and "b".
        StringTerms.Bucket bucket = new StringTerms.Bucket(new BytesRef("_::_a_::__::_b"), 3);
        StringTerms terms = new StringTerms(1, AggregationType.MULTI_TERMS_AGGREGATION, 1, 3, 0,
                Collections.singletonList(bucket), new HashMap<>());
        JSONArray row = terms.toJSON().getJSONArray("terms").getJSONArray(0);
        // The empty middle field keeps its column, and the bucket's count 3 comes last.
        assertEquals("[\"a\",\"\",\"b\",3]", row.toString());
    }
}
