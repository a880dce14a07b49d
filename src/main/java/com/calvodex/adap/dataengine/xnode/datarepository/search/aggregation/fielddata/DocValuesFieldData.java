/*
 * Holds the index name and field name that a doc-values field source is built for; both are fixed
 * at construction and read back through final getters.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata;

public abstract class DocValuesFieldData  {
    private final String indexName;
    private final String fieldName;

    public DocValuesFieldData(String indexName, String fieldName) {
        this.indexName = indexName;
        this.fieldName = fieldName;
    }

    public final String getFieldName() {
        return fieldName;
    }

    public final String getIndexName() {
        return indexName;
    }

}
