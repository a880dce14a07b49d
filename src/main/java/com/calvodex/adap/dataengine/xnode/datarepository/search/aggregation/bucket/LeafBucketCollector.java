/*
 * Lucene LeafCollector bound to one segment's LeafReaderContext. Both setScorer and collect are
 * empty here, so a subclass that does not override collect ignores every document.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.bucket;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorer;

public abstract class LeafBucketCollector implements LeafCollector {
    private LeafReaderContext leafContext;

    public LeafBucketCollector(LeafReaderContext leafContext) {
        this.leafContext = leafContext;
    }

    @Override
    public void setScorer(Scorer scorer) throws IOException {

    }

    @Override
    public void collect(int doc) throws IOException {

    }
}
