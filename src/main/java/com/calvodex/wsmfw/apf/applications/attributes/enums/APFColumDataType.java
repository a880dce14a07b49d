/*
 * Resolves column data type names to constants through a lookup map keyed by each constant's own
 * name string, filled once when the enum loads.
 */
package com.calvodex.wsmfw.apf.applications.attributes.enums;

import java.util.HashMap;
import java.util.Map;

public enum APFColumDataType {
    CHAR("CHAR"), BOOLEAN("BOOLEAN"), INTEGER("INTEGER"), BIGINT("BIGINT"), BLOB("BLOB"), JSONOBJECT("JSONOBJECT"), DATETIME("DATETIME"), COUNTRY("COUNTRY"), LANGUAGE("LANGUAGE"), GENDER("GENDER"), PASSWORD("PASSWORD"), STATUS("STATUS"), PRIMARY_APP_CONFIG("PRIMARY_APP_CONFIG"),UD_USER("UD_USER");

    private final String columDataType;

    APFColumDataType(String columDataType) {
        this.columDataType = columDataType;
    }

    public String getColumDataType() {
        return this.columDataType;
    }

    private static final Map<String, APFColumDataType> LOOKUP = new HashMap<String, APFColumDataType>();

    static {
        for (APFColumDataType dataType : values()) {
            LOOKUP.put(dataType.getColumDataType(), dataType);
        }
    }

    /**
     * Matching is exact and case-sensitive, so "char" or null does not find CHAR. Such a name
     * throws a checked Exception with the message "No Column Data Type found".
     */
    public static APFColumDataType getColumDataTypeObject(String columDataType) throws Exception {
        APFColumDataType currentColumDataType = LOOKUP.get(columDataType);
        if (currentColumDataType == null) {
            throw new Exception("No Column Data Type found");
        }
        return currentColumDataType;
    }
}
