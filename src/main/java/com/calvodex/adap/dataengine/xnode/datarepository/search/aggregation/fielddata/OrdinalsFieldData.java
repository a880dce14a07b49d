/*
 * Declares what an ordinals-backed field must supply: its name, per-segment sorted doc values for
 * a leaf reader, and global ordinals for a whole index reader through two separate methods.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.SortedDocValues;

public interface OrdinalsFieldData {

    String getFieldName();

    GlobalOrdinalsFieldData loadGlobal(IndexReader indexReader) throws IOException;

    GlobalOrdinalsFieldData localGlobalDirect(IndexReader indexReader) throws IOException;

    SortedDocValues getOrdinalsValues(LeafReader leafReader);
}
