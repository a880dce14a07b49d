/*
 * Reads one number per document from a segment's sorted-numeric doc values for a single field. The
 * static factories fetch the Lucene values from the leaf reader and wrap them in a long or a
 * double view. get moves the values to the requested document and returns its first value, or null
 * when the document has no value or the read throws.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata;

import java.io.IOException;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;

public abstract class FieldDocValues {
        public static FieldDocValues longValues(LeafReaderContext context, String field) throws IOException {
            // DocValues.getSortedNumeric gives an empty instance when the segment has no values
            // for the field, so every get then returns null.
            return new LongFieldDoc(DocValues.getSortedNumeric(context.reader(),field));
        }

        public static FieldDocValues doubleValues(LeafReaderContext context, String field) throws IOException {
            return new DoubleFieldDoc(DocValues.getSortedNumeric(context.reader(),field));
        }

        public abstract Number get(int docId);

        public static final class LongFieldDoc extends FieldDocValues {

            private final SortedNumericDocValues values;


            public LongFieldDoc(SortedNumericDocValues values) {
                this.values = values;
            }

            @Override
            public Long get(int docId) {
                try {
                    // Lucene doc-values iterators only move forward, so doc ids passed to get on
                    // one instance must not decrease.
                    if (values.advanceExact(docId) == false) {
                        return null;
                    }
                    // Sorted-numeric values come back in ascending order, so only the smallest
                    // value of a multi-valued document is returned.
                    return values.nextValue();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

        }


        public static final class DoubleFieldDoc extends FieldDocValues {

            private final SortedNumericDocValues values;


            public DoubleFieldDoc(SortedNumericDocValues values) {
                this.values = values;
            }

            @Override
            public Double get(int docId) {
                try {
                    if (values.advanceExact(docId) == false) {
                        return null;
                    }
                    // The stored long is converted numerically, not reinterpreted as double bits;
                    // 42 becomes 42.0.
                    return new Long(values.nextValue()).doubleValue();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

}
