/*
 * Presents one segment's sorted doc values with their ordinals translated to global ones shared by
 * all segments. Positioning calls (advanceExact, nextDoc, advance, docID and cost) go straight to
 * that segment's values. ordValue maps the current segment ordinal through the OrdinalMap.
 * lookupOrd gets back to the bytes through the first segment that holds a given global ordinal.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation;

import java.io.IOException;

import org.apache.lucene.index.OrdinalMap;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.LongValues;

public class GlobalOrdinalMapping extends SortedDocValues {
    private final SortedDocValues values;
    private final OrdinalMap ordinalMap;
    private final LongValues mapping;
    private final SortedDocValues[] bytesValues;

    public GlobalOrdinalMapping(OrdinalMap ordinalMap, SortedDocValues[] bytesValues, int segmentIndex) {
        this.values  = bytesValues[segmentIndex];
        this.bytesValues = bytesValues;
        this.ordinalMap = ordinalMap;
        this.mapping = ordinalMap.getGlobalOrds(segmentIndex);
    }

    @Override
    public int getValueCount() {
        // The global count covers the distinct values of every segment and is narrowed to int.
        return (int)ordinalMap.getValueCount();
    }

    public final long getGlobalOrd(long segmentOrd) {
        return mapping.get(segmentOrd);
    }

    @Override
    public BytesRef lookupOrd(int globalOrd) throws IOException {
        // Any segment holding the value has the same bytes; the OrdinalMap records the first such
        // segment and the local ordinal there.
        final long segmentOrd = ordinalMap.getFirstSegmentOrd(globalOrd);
        int readerIndex = ordinalMap.getFirstSegmentNumber(globalOrd);
        return bytesValues[readerIndex].lookupOrd((int)segmentOrd);
    }

    @Override
    public int ordValue() throws IOException {
        long ord =  getGlobalOrd(values.ordValue());
        // A global ordinal beyond int range is rejected here rather than silently truncated by the
        // cast.
        if(ord > Integer.MAX_VALUE) {
            throw new ClassCastException("EXCEPTION : Cannot cast long value "+ord+" to integer as size exceeds!");
        }
        return (int)ord;
    }

    @Override
    public boolean advanceExact(int docID)
            throws IOException {
        return  values.advanceExact(docID);
    }

    @Override
    public int docID() {
        return values.docID();
    }

    @Override
    public int nextDoc()
            throws IOException {
        return values.nextDoc();
    }

    @Override
    public int advance(int docID)
            throws IOException {
        return values.advance(docID);
    }

    @Override
    public long cost() {
        return values.cost();
    }
}
