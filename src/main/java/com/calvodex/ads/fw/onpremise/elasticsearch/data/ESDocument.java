package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import java.util.Map;

import org.elasticsearch.common.xcontent.XContentType;

/**
 * Represents the single document of a elastic search index.
 * This will hold the information of a document for indexing or responding a query
 */

public class ESDocument {

    /**
     * Name of the Index
     */
    private String indexName;

    /**
     * ElasticSearch Index Type
     */
    private String indexType;

    /**
     * Index Id of the document.
     */
    private String docId;

    /**
     * Document Source: Value of the document
     */
    private Object docSource;

    private XContentType sourceType = null;


    /**
     * Creates a ESDocument with index name,type, id and source.
     */
    public ESDocument(String indexName, String indexType, String docId, Object docSource) {
        this.indexName = indexName;
        this.indexType = indexType;
        this.docId = docId;
        // A String source is taken as JSON text and tagged so the indexer can send it raw. Any
        // other object leaves the source type null.
        if (docSource instanceof String) {
            this.docSource = docSource;
            this.sourceType = XContentType.JSON;
        } else {
            this.docSource = docSource;
        }
    }

    /**
     * Creates a ESDocument with the index name and type
     */
    public ESDocument(String indexName, String indexType) {
        this.indexName = indexName;
        this.indexType = indexType;
    }

    /**
     * Creates a ESDocument with the index name, type and document id
     */
    public ESDocument(String indexName, String indexType, String docId) {
        this.indexName = indexName;
        this.indexType = indexType;
        this.docId = docId;
    }

    /**
     * Creates a ESDocument with the index name and type, optionally using the current time as document id
     */
    public ESDocument(String indexName, String indexType, boolean setDocId) {
        this.indexName = indexName;
        this.indexType = indexType;
        if (setDocId) {
            this.docId = String.valueOf(System.currentTimeMillis());
        }
    }

    /**
     * Set the current time as the document id that represents this document.
     */
    public void setDocId() {
        this.docId = String.valueOf(System.currentTimeMillis());
    }

    /**
     * Set the document id that represents this document.
     */
    public void setDocId(String docId) {
        this.docId = docId;
    }

    /**
     * Setting the document source as key value pairs
     *
     * @param docSource Map representation of the document value, where each key represents the field name and
     *                  value represents the field value.
     */
    public void setDocSource(Map<String, Object> docSource) {
        this.docSource = docSource;
    }

    /**
     * Setting the document source with JSON formatted docSource value.
     *
     * @param docSource Json formatted String of document value.
     */
    public void setDocSource(String docSource) {
        this.docSource = docSource;
        this.sourceType = XContentType.JSON;
    }

    /**
     * Returns index name of the document
     */
    public String getIndexName() {
        return this.indexName;
    }

    /**
     * Returns document id of the document
     */
    public String getDocId() {
        return this.docId;
    }

    /**
     * Returns source value of the document
     *
     * @return the document value, either as a Map of field names to field values or as a JSON formatted String.
     */
    public Object getDocSource() {
        return this.docSource;
    }

    /**
     * Valid only when the source was set as a Map. A String source throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getDocSourceAsMap() {
        return (Map<String, Object>) docSource;
    }

    /**
     * For a Map source this gives the Map's toString form, not JSON.
     */
    public String getDocSourceAsString() {
        return docSource.toString();
    }

    public XContentType getSourceType() {
        return sourceType;
    }

    public String getIndexType() {
        return indexType;
    }

    /**
     * Leaves out the source, so logging a document never prints its content.
     */
    @Override
    public String toString() {
        String ret = "{";
        ret += "IndexName:" + indexName + ",";
        ret += "IndexType:" + indexType + ",";
        ret += "docId:" + docId + "}";
        return ret;
    }

}
