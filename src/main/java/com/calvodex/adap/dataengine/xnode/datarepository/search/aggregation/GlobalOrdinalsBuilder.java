/*
 * Builds the index-wide ordinal map for one field. It collects each leaf's sorted doc values and
 * merges their terms into a Lucene OrdinalMap. It then wraps the values and the map in
 * GlobalOrdinalsFieldData, together with the map's memory use.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.GlobalOrdinalsFieldData;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.OrdinalsFieldData;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.OrdinalMap;
import org.apache.lucene.index.SortedDocValues;

public class GlobalOrdinalsBuilder {

    private final static Logger LOGGER = LogManager.getLogger("ActionTrace");

    /**
     * Build global ordinals for the provided {@link IndexReader}.
     */
    public static GlobalOrdinalsFieldData build(IndexReader indexReader, OrdinalsFieldData indexFieldData)
            throws IOException {
        // Checked only when assertions are enabled; without them, a single-leaf reader is still
        // processed.
        assert indexReader.leaves().size() > 1;
        long startTimeNS = System.nanoTime();

        LOGGER.info("GlobalOrdinalsBuilder :: indexReader "+indexReader.leaves().size());

        // Slot i must hold leaf i's values, because the map's segment numbers are these array
        // positions.
        final SortedDocValues[] subs = new SortedDocValues[indexReader.leaves().size()];
        for (int i = 0; i < indexReader.leaves().size(); ++i) {
            subs[i] = indexFieldData.getOrdinalsValues( indexReader.leaves().get(i).reader());
        }
        // A null owner leaves the map untied to any reader cache key; 0.25 is the memory overhead
        // ratio allowed for its packed structures.
        final OrdinalMap ordinalMap = OrdinalMap.build(null, subs, 0.25F);

        long memorySizeInBytes = ordinalMap.ramBytesUsed();

        LOGGER.info("GlobalOrdinalsBuilder :: MEM "+memorySizeInBytes);

        return new GlobalOrdinalsFieldData(indexFieldData.getFieldName(), subs, ordinalMap,memorySizeInBytes);
    }



}
