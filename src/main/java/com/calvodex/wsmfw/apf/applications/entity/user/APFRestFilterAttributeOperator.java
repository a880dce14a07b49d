/*
 * Maps the two-letter operator codes used in REST filter expressions to query comparator constants
 * and gives each operator a single-bit flag. A static lookup keyed by the lowercased code lets get
 * and has resolve codes case-insensitively. get throws ADSException for an unknown code, so the
 * filter parser checks has first. The bit values let a caller test whether an operator is in a
 * mask of allowed operators with a bitwise AND.
 */
package com.calvodex.wsmfw.apf.applications.entity.user;

import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.exception.ADSException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum APFRestFilterAttributeOperator {

    /**
     * Each bit value is a distinct power of two, so OR-ing them builds an allowed set; for
     * example, EQUAL | NOT_EQUAL is 0x0003.
     */
    EQUAL("eq",QueryConstants.EQUAL,0x0001),
    NOT_EQUAL("ne",QueryConstants.NOT_EQUAL,0x0002),

    CONTAINS("co",QueryConstants.CONTAINS,0x0004),
    STARTS_WITH("sw",QueryConstants.STARTS_WITH,0x0008),
    ENDS_WITH("ew",QueryConstants.ENDS_WITH,0x0010),

    GREATER_THAN("gt",QueryConstants.GREATER_THAN,0x0020),
    GREATER_EQUAL("ge",QueryConstants.GREATER_EQUAL,0x0040),
    LESSER_THAN("lt",QueryConstants.LESS_THAN,0x0080),
    LESSER_EQUAL("le",QueryConstants.LESS_EQUAL,0x0100);

    private final String operatorCode;
    private final Integer operatorQueryValue;
    private final Integer operatorBitValue;

    APFRestFilterAttributeOperator(String operatorCode, Integer operatorQueryValue,Integer operatorBitValue) {
        this.operatorCode=operatorCode;
        this.operatorQueryValue=operatorQueryValue;
        this.operatorBitValue=operatorBitValue;
    }
    public String getOperatorCode(){
        return operatorCode;
    }
    public Integer getOperatorQueryValue(){
        return operatorQueryValue;
    }
    public Integer getOperatorBitValue(){
        return operatorBitValue;
    }

    /**
     * Filled in the static block after all constants exist. Codes are lowercased both on insert
     * and on lookup, so "EQ" and "eq" both find EQUAL.
     */
    private static final Map<String,APFRestFilterAttributeOperator> LOOKUP = new HashMap<>();
    static {
        for(APFRestFilterAttributeOperator operator : values()){
            LOOKUP.put(operator.getOperatorCode().toLowerCase(),operator);
        }
    }
    public static APFRestFilterAttributeOperator get(String comparatorCode){
        // A null code throws NullPointerException from toLowerCase before the lookup happens.
        APFRestFilterAttributeOperator operator = LOOKUP.get(comparatorCode.toLowerCase());
        if (Objects.isNull(operator)){
            throw new ADSException("No operator found");
        }
        return operator;
    }
    public static boolean has(String comparatorCode){
        return LOOKUP.containsKey(comparatorCode.toLowerCase());
    }

}
