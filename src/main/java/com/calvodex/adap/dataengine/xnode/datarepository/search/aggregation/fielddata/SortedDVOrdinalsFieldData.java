/*
 * Supplies term ordinals for a field stored as sorted doc values. Per-segment values come directly
 * from Lucene. Global ordinals are built by GlobalOrdinalsBuilder. loadGlobal keeps the first
 * result it builds and returns it on later calls, while localGlobalDirect builds a new one each
 * time.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.GlobalOrdinalsBuilder;

import java.io.IOException;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.SortedDocValues;

public class SortedDVOrdinalsFieldData extends DocValuesFieldData implements OrdinalsFieldData {

    /**
     * Set by the first loadGlobal call and then returned regardless of which reader later calls
     * pass in.
     */
    private GlobalOrdinalsFieldData globalOrdinals = null;

    public SortedDVOrdinalsFieldData(String indexName, String fieldName) {
        super(indexName, fieldName);
    }

    @Override
    public GlobalOrdinalsFieldData loadGlobal(IndexReader indexReader)  throws IOException {
        if (globalOrdinals == null) {
            globalOrdinals = localGlobalDirect(indexReader);
        }
        return globalOrdinals;
    }

    @Override
    public GlobalOrdinalsFieldData localGlobalDirect(IndexReader indexReader) throws IOException {
        return GlobalOrdinalsBuilder.build(indexReader, this);
    }

    @Override
    public SortedDocValues getOrdinalsValues(LeafReader reader) {
        try {
            // Lucene returns an empty instance when the segment has no values for the field, and
            // throws IllegalStateException when the field holds another doc-values type.
            return DocValues.getSorted(reader, getFieldName());
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception so the method keeps the
            // interface signature, which declares no throws.
            throw new IllegalStateException("cannot load docvalues", e);
        }
    }
}
