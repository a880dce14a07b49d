/*
 * Builds a grouping key for a document from the doc values of one or more fields. The constructor
 * stores the field names and a lookup. loadDocValues must be called before getFieldValue to fetch
 * one values reader per field, in the same order as the names. The nested FieldDocValues classes
 * present string, long and double doc values as read-only lists and read one value per document
 * id.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.fielddata;

import com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation.LeafDocLookup;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.SortedNumericDocValues;

public class MultiFieldDocValues {

    /**
     * Filled by loadDocValues so that index i belongs to fieldNames index i; an entry is null when
     * the lookup returned null.
     */
    private List<FieldDocValues> fieldDocValues ;

    private List<String> fieldNames;

    private LeafDocLookup lookup;

    /**
     * Written before every value, the first included, so a key always begins with the splitter.
     */
    public static final String MULTI_FIELD_SPLITTER = "_::_";

    public MultiFieldDocValues(List<String> fieldNames,LeafDocLookup lookup) {
        this.fieldNames = fieldNames;
        this.lookup = lookup;
        this.fieldDocValues = new ArrayList<>();
    }

    public void loadDocValues()
    {
        for(String fieldName:this.fieldNames)
        {
            // Each call appends, so calling it a second time adds another reader per field and
            // makes a one-field list hold two.
            this.fieldDocValues.add((FieldDocValues) lookup.get(fieldName));
        }
    }


    public Object getFieldValue(int docId)
    {
        // A single field returns its raw value rather than a string, so one-field keys keep their
        // type. A field without doc values gives the text "null", as in the multi-field key.
        if(this.fieldDocValues.size() == 1)
        {
            return this.fieldDocValues.get(0) == null ? "null" : this.fieldDocValues.get(0).getFieldValue(docId);
        }
        // For fields a and b with values 5 and no value, the loop yields "_::_5_::_null".
        String appendStr = "";

        for(FieldDocValues fieldDocValue: this.fieldDocValues)
        {
            // Concatenating a null reference adds the text "null", so a missing reader and a
            // missing value look the same in the key.
            appendStr+=MULTI_FIELD_SPLITTER+(fieldDocValue == null ? null : fieldDocValue.getFieldValue(docId));
        }

        return appendStr;
    }



    /**
     * The list index that get receives is treated as a document id, not a position; the add,
     * remove and set overrides reject changes.
     */
    public static abstract class FieldDocValues<T> extends AbstractList<T> {

        public abstract Object getFieldValue(int docId);

        public final List<T> getValues() {
            // Returns this same object, so the caller sees the live reader rather than a snapshot.
            return this;
        }
        /**
         * This method always throws an UnsupportedOperationException.
         *
         * @throws UnsupportedOperationException Always.
         */
        @Override
        public final void add(int index, T element) {
            throw new UnsupportedOperationException("doc values are unmodifiable");
        }


        /**
         * This method always throws an UnsupportedOperationException.
         *
         * @throws UnsupportedOperationException Always.
         */
        @Override
        public final boolean remove(Object o) {
            throw new UnsupportedOperationException("doc values are unmodifiable");
        }

        /**
         * This method always throws an UnsupportedOperationException.
         *
         * @throws UnsupportedOperationException Always.
         */
        @Override
        public final T set(int index, T element) {
            throw new UnsupportedOperationException("doc values are unmodifiable");
        }

        public static final class Strings extends FieldDocValues<String> {

            private final SortedDocValues values;


            public Strings(SortedDocValues values) {
                this.values = values;
            }

            @Override
            public String get(int docId) {
                try {
                    if (values.advanceExact(docId) == false) {
                        return null;
                    }
                    // The document's ordinal is resolved to its term bytes, which are decoded as
                    // UTF-8.
                    return values.binaryValue().utf8ToString();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public int size() {
                // This is the number of distinct terms for the field in the segment, not the
                // number of values on one document.
                return values.getValueCount();
            }

            @Override
            public Object getFieldValue(int docId) {
                return get(docId);
            }
        }
        public static final class Longs extends FieldDocValues<Long> {

            private final SortedNumericDocValues values;


            public Longs(SortedNumericDocValues values) {
                this.values = values;
            }

            @Override
            public Long get(int docId) {
                try {
                    if (values.advanceExact(docId) == false) {
                        return null;
                    }
                    return values.nextValue();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public int size() {
                // docValueCount describes the document last positioned by advanceExact, so it is
                // only meaningful after get has found a value.
                return values.docValueCount();
            }

            @Override
            public Object getFieldValue(int docId) {
                return get(docId);
            }

        }


        public static final class Doubles extends FieldDocValues<Double> {

            private final SortedNumericDocValues values;


            public Doubles(SortedNumericDocValues values) {
                this.values = values;
            }

            @Override
            public Double get(int docId) {
                try {
                    if (values.advanceExact(docId) == false) {
                        return null;
                    }
                    // The conversion is numeric: a stored 3 becomes 3.0.
                    return new Long(values.nextValue()).doubleValue();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public int size() {
                // Like Longs.size, this counts the values of the current document only after a
                // successful advanceExact.
                return values.docValueCount();
            }

            @Override
            public Object getFieldValue(int docId) {
                return get(docId);
            }
        }

    }
}
