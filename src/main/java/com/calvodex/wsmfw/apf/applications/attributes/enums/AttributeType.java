/*
 * Maps the attribute type numbers 1 to 5 onto five column kinds through a lookup map built once
 * when the enum loads.
 */
package com.calvodex.wsmfw.apf.applications.attributes.enums;

import java.util.HashMap;
import java.util.Map;

public enum AttributeType {
    COMMON_COLUMN(1), UNIQUE_IDENTIFIER_COLUMN(2), DELETE_COLUMN(3), PASSWORD_COLUMN(4), ENTITY_STATUS(5);

    private final Integer attributeTypeNumber;

    AttributeType(Integer attributeTypeNumber) {
        this.attributeTypeNumber = attributeTypeNumber;
    }

    public Integer getAttributeTypeNumber() {
        return this.attributeTypeNumber;
    }

    private static final Map<Integer, AttributeType> LOOKUP = new HashMap<Integer, AttributeType>();

    static {
        for (AttributeType attributeType : values()) {
            LOOKUP.put(attributeType.getAttributeTypeNumber(), attributeType);
        }
    }

    /**
     * The int is boxed for the map lookup. Any number outside 1 to 5, such as 0, throws a checked
     * Exception instead of returning null.
     */
    public static AttributeType getAttributeType(int attributeTypeNumber) throws Exception {
        AttributeType attributeType = LOOKUP.get(attributeTypeNumber);
        if (attributeType == null) {
            throw new Exception("Invalid attribute type");
        }
        return attributeType;
    }
}
