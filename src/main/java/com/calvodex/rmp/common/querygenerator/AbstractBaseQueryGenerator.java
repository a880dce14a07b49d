package com.calvodex.rmp.common.querygenerator;

/**
 * What the query generators share: the writing of a row of values in their data file format.
 */
public abstract class AbstractBaseQueryGenerator implements QueryGenerator {

    /** Value of a data file for an empty (null) column. */
    public String getNullValue() {
        return "";
    }

    /** The values as one row of a data file, each written as the database reads it back. */
    public String formatRow(Object... values) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // The delimiter goes only between values, never at the ends. For example, three values
            // with a null in the middle give value, delimiter, delimiter, value.
            if (i > 0) {
                row.append(getFieldDelimiter());
            }
            Object value = values[i];
            // Null and Boolean take the generator's own forms; every other value is passed through
            // the generator's escaping.
            if (value == null) {
                row.append(getNullValue());
            } else if (value instanceof Boolean) {
                row.append(getBooleanValue((Boolean) value));
            } else {
                row.append(escapeImportString(value.toString()));
            }
        }
        return row.toString();
    }
}
