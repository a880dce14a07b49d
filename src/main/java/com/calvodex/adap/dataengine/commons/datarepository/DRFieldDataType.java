package com.calvodex.adap.dataengine.commons.datarepository;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;

/**
 * Data types a repository field can have, by the type name used in the schema. Each type knows
 * the Lucene fields a value is indexed as, how the field sorts, and the point queries for numeric
 * types. String-like values are indexed as analyzed text, so the repository's per-field analyzer
 * applies, with sorted doc values of the raw value; numbers are indexed as points with
 * sorted-numeric doc values (floating values in Lucene's sortable encoding).
 */
public enum DRFieldDataType {

    /**
     * STRING through BOOLEAN take the text branch in createFields and the default branches
     * elsewhere, so IP and BOOLEAN values are indexed as analyzed text.
     */
    STRING("string", false, false),
    TEXT("text", false, false),
    KEYWORD("keyword", false, false),
    IP("ip", false, false),
    BOOLEAN("boolean", false, false),
    /**
     * BYTE and SHORT are parsed, indexed and sorted as ints, so they get no narrower range than
     * INTEGER.
     */
    BYTE("byte", true, false),
    SHORT("short", true, false),
    INTEGER("integer", true, false),
    LONG("long", true, false),
    /**
     * DATE values are parsed as longs, so a formatted date string fails with
     * NumberFormatException.
     */
    DATE("date", true, false),
    FLOAT("float", true, true),
    DOUBLE("double", true, true);

    private final String typeName;
    private final boolean numeric;
    private final boolean floatingPoint;

    DRFieldDataType(String typeName, boolean numeric, boolean floatingPoint) {
        this.typeName = typeName;
        this.numeric = numeric;
        this.floatingPoint = floatingPoint;
    }

    public String typeName() {
        return typeName;
    }

    public boolean isNumeric() {
        return numeric;
    }

    public boolean hasFloatingPoint() {
        return floatingPoint;
    }

    /**
     * Looks the type up by its schema name, ignoring case; "int" is taken as integer. Returns null
     * for an unknown or null name.
     */
    public static DRFieldDataType get(String typeName) {
        if (typeName == null) {
            return null;
        }
        // Surrounding whitespace is ignored, so " Long " finds LONG.
        String name = typeName.trim();
        // "int" is the only alias. Every other name must match a typeName.
        if (name.equalsIgnoreCase("int")) {
            return INTEGER;
        }
        for (DRFieldDataType type : values()) {
            if (type.typeName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The Lucene fields for one value. The analyzer name is the field's analyzer; string values are
     * analyzed by the index writer's per-field analyzer, so it is not applied here.
     */
    public List<Field> createFields(String name, String value, boolean indexed, boolean docValued, boolean stored, String analyzerName) {
        List<Field> fields = new ArrayList<>();
        // value must be non-null. The trimmed form is used only for numeric parsing; the text
        // branch indexes the value untrimmed.
        String trimmed = value.trim();
        switch (this) {
            case BYTE:
            case SHORT:
            case INTEGER: {
                // An unparseable number throws NumberFormatException, and no fields are returned
                // for the value.
                int v = Integer.parseInt(trimmed);
                if (indexed) {
                    fields.add(new IntPoint(name, v));
                }
                if (docValued) {
                    // The int is widened to long for the doc value. sortField reads it back with
                    // Type.INT, so both must stay in step.
                    fields.add(new SortedNumericDocValuesField(name, v));
                }
                if (stored) {
                    fields.add(new StoredField(name, v));
                }
                break;
            }
            case LONG:
            case DATE: {
                long v = Long.parseLong(trimmed);
                if (indexed) {
                    fields.add(new LongPoint(name, v));
                }
                if (docValued) {
                    fields.add(new SortedNumericDocValuesField(name, v));
                }
                if (stored) {
                    fields.add(new StoredField(name, v));
                }
                break;
            }
            case FLOAT: {
                float v = Float.parseFloat(trimmed);
                if (indexed) {
                    fields.add(new FloatPoint(name, v));
                }
                if (docValued) {
                    // Raw float bits do not sort in numeric order for negative values. The
                    // sortable encoding keeps -1.5 below 0.5, and a FLOAT SortedNumericSortField
                    // decodes this encoding.
                    fields.add(new SortedNumericDocValuesField(name, NumericUtils.floatToSortableInt(v)));
                }
                if (stored) {
                    fields.add(new StoredField(name, v));
                }
                break;
            }
            case DOUBLE: {
                double v = Double.parseDouble(trimmed);
                if (indexed) {
                    fields.add(new DoublePoint(name, v));
                }
                if (docValued) {
                    // Same as FLOAT: doubleToSortableLong is the encoding a DOUBLE
                    // SortedNumericSortField decodes.
                    fields.add(new SortedNumericDocValuesField(name, NumericUtils.doubleToSortableLong(v)));
                }
                if (stored) {
                    fields.add(new StoredField(name, v));
                }
                break;
            }
            default: {
                // An indexed TextField stores the value itself when stored is true, so a separate
                // StoredField is added only when the field is not indexed. Otherwise the value
                // would be stored twice.
                if (indexed) {
                    fields.add(new TextField(name, value, stored ? Field.Store.YES : Field.Store.NO));
                } else if (stored) {
                    fields.add(new StoredField(name, value));
                }
                if (docValued) {
                    // Doc values hold the raw value, untrimmed and not analyzed, so sorting uses
                    // the whole string rather than its tokens.
                    fields.add(new SortedDocValuesField(name, new BytesRef(value)));
                }
                break;
            }
        }
        return fields;
    }

    /**
     * Sort on the field's doc values, descending when reverse is true.
     */
    public SortField sortField(String name, boolean reverse) {
        switch (this) {
            case BYTE:
            case SHORT:
            case INTEGER:
                // The sort type must match the encoding written in createFields. Here that is INT
                // for BYTE, SHORT and INTEGER.
                return new SortedNumericSortField(name, SortField.Type.INT, reverse);
            case LONG:
            case DATE:
                return new SortedNumericSortField(name, SortField.Type.LONG, reverse);
            case FLOAT:
                return new SortedNumericSortField(name, SortField.Type.FLOAT, reverse);
            case DOUBLE:
                return new SortedNumericSortField(name, SortField.Type.DOUBLE, reverse);
            default:
                // A plain STRING sort reads the SortedDocValuesField that createFields writes for
                // non-numeric types.
                return new SortField(name, SortField.Type.STRING, reverse);
        }
    }

    /**
     * Exact-value query for a numeric type; null for the other types.
     */
    public Query termQuery(String name, String value) {
        String trimmed = value.trim();
        switch (this) {
            case BYTE:
            case SHORT:
            case INTEGER:
                // value must be non-null. An unparseable number throws NumberFormatException
                // rather than returning null.
                return IntPoint.newExactQuery(name, Integer.parseInt(trimmed));
            case LONG:
            case DATE:
                return LongPoint.newExactQuery(name, Long.parseLong(trimmed));
            case FLOAT:
                return FloatPoint.newExactQuery(name, Float.parseFloat(trimmed));
            case DOUBLE:
                return DoublePoint.newExactQuery(name, Double.parseDouble(trimmed));
            default:
                return null;
        }
    }

    /**
     * Range query for a numeric type; a null or "*" bound is open. Null for the other types.
     */
    public Query rangeQuery(String name, String lower, String upper, boolean includeLower, boolean includeUpper) {
        // A null or "*" bound becomes the type's extreme value, and the include flag for that side
        // is then ignored.
        boolean noLower = lower == null || lower.trim().equals("*");
        boolean noUpper = upper == null || upper.trim().equals("*");
        switch (this) {
            case BYTE:
            case SHORT:
            case INTEGER: {
                // Point range queries are always inclusive, so an exclusive bound is moved one
                // step inward. For example, exclusive 5 to 10 becomes 6 to 9.
                int l = noLower ? Integer.MIN_VALUE : Integer.parseInt(lower.trim());
                int u = noUpper ? Integer.MAX_VALUE : Integer.parseInt(upper.trim());
                if (!noLower && !includeLower) {
                    // Nothing lies above MAX_VALUE. Incrementing it would wrap to MIN_VALUE and
                    // match every value.
                    if (l == Integer.MAX_VALUE) {
                        return new MatchNoDocsQuery();
                    }
                    ++l;
                }
                if (!noUpper && !includeUpper) {
                    // Nothing lies below MIN_VALUE. Decrementing it would wrap to MAX_VALUE.
                    if (u == Integer.MIN_VALUE) {
                        return new MatchNoDocsQuery();
                    }
                    --u;
                }
                return IntPoint.newRangeQuery(name, l, u);
            }
            case LONG:
            case DATE: {
                long l = noLower ? Long.MIN_VALUE : Long.parseLong(lower.trim());
                long u = noUpper ? Long.MAX_VALUE : Long.parseLong(upper.trim());
                if (!noLower && !includeLower) {
                    // Same overflow guard as the int case, for long bounds.
                    if (l == Long.MAX_VALUE) {
                        return new MatchNoDocsQuery();
                    }
                    ++l;
                }
                if (!noUpper && !includeUpper) {
                    if (u == Long.MIN_VALUE) {
                        return new MatchNoDocsQuery();
                    }
                    --u;
                }
                return LongPoint.newRangeQuery(name, l, u);
            }
            case FLOAT: {
                float l = noLower ? Float.NEGATIVE_INFINITY : Float.parseFloat(lower.trim());
                float u = noUpper ? Float.POSITIVE_INFINITY : Float.parseFloat(upper.trim());
                if (!noLower && !includeLower) {
                    // FloatPoint.nextUp is the float counterpart of +1. It follows Float.compare
                    // order, in which -0.0 sorts below 0.0.
                    l = FloatPoint.nextUp(l);
                }
                if (!noUpper && !includeUpper) {
                    u = FloatPoint.nextDown(u);
                }
                return FloatPoint.newRangeQuery(name, l, u);
            }
            case DOUBLE: {
                double l = noLower ? Double.NEGATIVE_INFINITY : Double.parseDouble(lower.trim());
                double u = noUpper ? Double.POSITIVE_INFINITY : Double.parseDouble(upper.trim());
                if (!noLower && !includeLower) {
                    // The double counterpart of the float step: an exclusive 1.0 becomes the
                    // smallest double above 1.0.
                    l = DoublePoint.nextUp(l);
                }
                if (!noUpper && !includeUpper) {
                    u = DoublePoint.nextDown(u);
                }
                return DoublePoint.newRangeQuery(name, l, u);
            }
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return typeName;
    }
}
