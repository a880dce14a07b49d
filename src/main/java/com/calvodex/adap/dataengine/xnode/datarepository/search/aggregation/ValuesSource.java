/*
 * Describes where aggregations read field values from, as a small type hierarchy.
 * Bytes.WithOrdinals gives per-segment and global ordinal views of a field, and its FieldData form
 * gets both from an OrdinalsFieldData, loading the global ordinals against the top-level reader.
 * Bytes.MultiFieldData builds per-segment values over a list of fields. Numeric.FieldData reads
 * one field as long or double values through FieldDocValues. Every per-leaf method takes the
 * LeafReaderContext of the segment being read.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.GlobalOrdinalsFieldData;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.MultiFieldDocValues;
import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata.OrdinalsFieldData;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.CompositeReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.search.IndexSearcher;

public abstract class ValuesSource {


  public ValuesSource() {
  }

  public static abstract class Bytes extends ValuesSource {

    public Bytes() {
    }

    public static abstract class WithOrdinals extends ValuesSource.Bytes {

        public WithOrdinals() {
        }

        public abstract SortedDocValues ordinalsValues(LeafReaderContext context);

        public abstract SortedDocValues globalOrdinalsValues(LeafReaderContext context)  throws IOException;

        /**
         * An index with no leaves has no ordinals, so this returns 0. Otherwise the global ordinal
         * count is read through the first leaf's global view.
         */
        public long globalMaxOrd(IndexSearcher indexSearcher)  throws IOException {
            IndexReader indexReader = indexSearcher.getIndexReader();
            if(indexReader.leaves().isEmpty()) {
                return 0;
            } else {
                LeafReaderContext atomicReaderContext = indexReader.leaves().get(0);
                SortedDocValues values = this.globalOrdinalsValues(atomicReaderContext);
                return (long)values.getValueCount();
            }
        }

        public static class FieldData extends ValuesSource.Bytes.WithOrdinals {
            protected final OrdinalsFieldData indexFieldData;

            public FieldData(OrdinalsFieldData indexFieldData) {
                this.indexFieldData = indexFieldData;
            }

            public SortedDocValues ordinalsValues(LeafReaderContext context) {
                return this.indexFieldData.getOrdinalsValues(context.reader());
            }

            public SortedDocValues globalOrdinalsValues(LeafReaderContext leafReaderContext)
                    throws IOException {
                // Climbs from the leaf to a top-level context, at most two levels up, so that
                // global ordinals are loaded against that top reader rather than the segment.
                CompositeReaderContext topReaderContext = leafReaderContext.parent;
                if (!topReaderContext.isTopLevel) {
                    topReaderContext = topReaderContext.parent;
                }
                GlobalOrdinalsFieldData globalFieldData = this.indexFieldData.loadGlobal(topReaderContext.reader());
                return globalFieldData.getOrdinalsValues(leafReaderContext);
            }

        }

    }

    public static class MultiFieldData extends ValuesSource.Bytes {

        private List<String> fieldList;
        /**
         * These hold only the most recent leaf's lookup and values; each docValues call replaces
         * both.
         */
        private LeafDocLookup lookup;
        private MultiFieldDocValues multiFieldDocValues;

        public MultiFieldData(List<String> fieldList) {
            this.fieldList = fieldList;
        }

        /**
         * Creates a fresh LeafDocLookup and MultiFieldDocValues over the configured field list for
         * the given leaf and returns the new values.
         */
        public MultiFieldDocValues docValues(LeafReaderContext leafReaderContext)
                throws IOException {
            lookup = new LeafDocLookup(leafReaderContext);
            multiFieldDocValues = new MultiFieldDocValues(fieldList, lookup);
            return multiFieldDocValues;
        }
    }

  }

  public abstract static class Numeric extends ValuesSource {

      public abstract FieldDocValues longValues(LeafReaderContext context)
              throws IOException;

      public abstract FieldDocValues doubleValues(LeafReaderContext context)
              throws IOException;

      public static class FieldData extends ValuesSource.Numeric {

          private String field;

          public FieldData(String field){
              this.field = field;
          }

          public FieldDocValues longValues(LeafReaderContext leafReaderContext)
                  throws IOException {
             // Each call builds values for the given leaf only, so a caller must ask again for
             // each segment.
             return FieldDocValues.longValues(leafReaderContext,field);
          }

          public FieldDocValues doubleValues(LeafReaderContext leafReaderContext)
                  throws IOException {
              return FieldDocValues.doubleValues(leafReaderContext,field);
          }
      }

  }


}
