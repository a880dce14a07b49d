package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.GlobalOrdinalMapping;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.OrdinalMap;
import org.apache.lucene.index.SortedDocValues;

/**
 * Global ordinals of one field over a whole index: the per-segment sorted doc values, in leaf
 * order, and the map from segment ordinals to global ones.
 */
public class GlobalOrdinalsFieldData {

    private final String fieldName;
    /**
     * One entry per leaf, indexed by the leaf's ord in the top-level reader.
     */
    private final SortedDocValues[] bytesValues;
    private final OrdinalMap ordinalMap;
    /**
     * As given by the builder; ramBytesUsed reports it unchanged.
     */
    private final long memorySizeInBytes;

    public GlobalOrdinalsFieldData(String fieldName, SortedDocValues[] bytesValues, OrdinalMap ordinalMap, long memorySizeInBytes) {
        this.fieldName = fieldName;
        this.bytesValues = bytesValues;
        this.ordinalMap = ordinalMap;
        this.memorySizeInBytes = memorySizeInBytes;
    }

    public String getFieldName() {
        return fieldName;
    }

    public long ramBytesUsed() {
        return memorySizeInBytes;
    }

    /**
     * The leaf's values with global ordinals; the leaf is found by its position (ord) in the
     * top-level reader the ordinals were built on.
     */
    public SortedDocValues getOrdinalsValues(LeafReaderContext context) {
        // context.ord must be a leaf of the same top-level reader. A leaf of another reader maps
        // to another segment's values or falls outside the array.
        return new GlobalOrdinalMapping(ordinalMap, bytesValues, context.ord);
    }
}
