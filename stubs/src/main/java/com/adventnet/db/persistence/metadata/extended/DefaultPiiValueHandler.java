// Stand-in for the host's persistence layer: masks the values of columns that hold personal data
// (PII), by the column's PII type, for logs and exports.
package com.adventnet.db.persistence.metadata.extended;

public class DefaultPiiValueHandler {

    /**
     * The value masked: all but its first and last characters become '*' (a value of up to two
     * characters is masked whole). The type and the source of the value do not change the mask here.
     */
    public String getMaskedValue(Object value, String type, Object source) {
        if (value == null) {
            return null;
        }
        String s = String.valueOf(value);
        if (s.length() <= 2) {
            return "*".repeat(s.length());
        }
        return s.charAt(0) + "*".repeat(s.length() - 2) + s.charAt(s.length() - 1);
    }
}
