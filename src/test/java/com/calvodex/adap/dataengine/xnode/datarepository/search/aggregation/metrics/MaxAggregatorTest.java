package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.metrics;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchRequest;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.AggregationType;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.ValuesSource;

import java.lang.reflect.Constructor;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.store.RAMDirectory;
import org.junit.jupiter.api.Test;

/**
 * The maximum of a numeric field over the collected documents.
 */
class MaxAggregatorTest {

    private static SearchContext context() throws Exception {
        // The constructor is reached through reflection. A change to its (long, String) parameters
        // breaks this at run time.
        Constructor<SearchRequest> c = SearchRequest.class.getDeclaredConstructor(long.class, String.class);
        c.setAccessible(true);
        SearchContext ctx = SearchContext.build(c.newInstance(1L, "search"));
        ctx.aggregations().aggregationType(AggregationType.MAX_AGGREGATION);
        return ctx;
    }

    @Test
    void maxOfNegativeValuesIsLargestValue() throws Exception {
        RAMDirectory dir = new RAMDirectory();
        // Closing the writer commits both documents before the reader opens.
        try (IndexWriter w = new IndexWriter(dir, new IndexWriterConfig())) {
            // Only negative values, so the expected maximum, -2, is below zero.
            for (long v : new long[]{-5, -2}) {
                Document d = new Document();
                d.add(new SortedNumericDocValuesField("v", v));
                w.addDocument(d);
            }
        }
        try (DirectoryReader r = DirectoryReader.open(dir)) {
            // Both documents sit in leaf 0, with doc ids 0 and 1.
            LeafReaderContext leaf = r.leaves().get(0);
            MaxAggregator aggr = new MaxAggregator(new ValuesSource.Numeric.FieldData("v"), context(), null);
            LeafCollector lc = aggr.getLeafCollector(leaf);
            lc.collect(0);
            lc.collect(1);
            // The maximum is reported as a double string: -2 becomes "-2.0".
            assertEquals("-2.0", aggr.buildAggregation().toJSON().getString("max"));
        }
    }

    @Test
    void maxWithNoMatchingDocumentsStillBuildsJson() throws Exception {
        MaxAggregator aggr = new MaxAggregator(new ValuesSource.Numeric.FieldData("v"), context(), null);
        // With nothing collected, building the JSON must still not throw.
        assertDoesNotThrow(() -> aggr.buildAggregation().toJSON());
    }
}
