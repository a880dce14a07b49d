package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.MultiFieldDocValues;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.LeafReaderContext;

/**
 * Per-segment access to the doc values of fields by name. Sorted values are read as strings and
 * sorted-numeric values as longs; each field is opened once per lookup.
 */
public class LeafDocLookup {

    private final LeafReaderContext leafReaderContext;

    /**
     * Null is cached as well, so a field without usable doc values is probed only once per lookup.
     */
    private final Map<String, MultiFieldDocValues.FieldDocValues<?>> localCacheFieldData = new HashMap<>();

    public LeafDocLookup(LeafReaderContext leafReaderContext) {
        this.leafReaderContext = leafReaderContext;
    }

    /**
     * Returns null when the field has no doc values in this segment.
     */
    public MultiFieldDocValues.FieldDocValues<?> get(String fieldName) {
        // containsKey rather than a null check, since a cached null is a real answer.
        if (localCacheFieldData.containsKey(fieldName)) {
            return localCacheFieldData.get(fieldName);
        }
        MultiFieldDocValues.FieldDocValues<?> docValues = null;
        try {
            FieldInfo fieldInfo = leafReaderContext.reader().getFieldInfos().fieldInfo(fieldName);
            if (fieldInfo != null) {
                // Other types, such as SORTED_SET or BINARY, give null, as a missing field does.
                DocValuesType type = fieldInfo.getDocValuesType();
                if (type == DocValuesType.SORTED) {
                    docValues = new MultiFieldDocValues.FieldDocValues.Strings(DocValues.getSorted(leafReaderContext.reader(), fieldName));
                } else if (type == DocValuesType.SORTED_NUMERIC || type == DocValuesType.NUMERIC) {
                    docValues = new MultiFieldDocValues.FieldDocValues.Longs(DocValues.getSortedNumeric(leafReaderContext.reader(), fieldName));
                }
            }
        } catch (IOException e) {
            // Read failures are rethrown unchecked with the field name, so callers of get see no
            // IOException.
            throw new IllegalStateException("cannot load docvalues for field '" + fieldName + "'", e);
        }
        localCacheFieldData.put(fieldName, docValues);
        return docValues;
    }
}
