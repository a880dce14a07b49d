/*
 * Shared string keys and two numeric type codes for the prefix tree code, kept as static
 * constants. The private constructor prevents instances.
 */
package com.calvodex.wsmfw.apf.groups.server.dynamicgroup.evaluator.prefixtree;

public class Constants
{
    private Constants()
    {
        // Object shall not be created for this class
    }
    
    public static final String ID = "ID";
    public static final String CRITERIA = "Criteria";
    public static final String PAYLOAD = "PayLoad";
    
    public static final String KEY = "key";
    public static final String VALUE = "value";
    
    public static final String VALUE1 = "value1";
    public static final String VALUE2 = "value2";
    
    public static final String CONDITION = "condi";
    public static final String CRIT = "crit";
    public static final String LOGIC = "logic";
    public static final String IS_ARR = "isArr";
    
    /**
     * The two type codes must stay distinct from each other.
     */
    public static final int NUMBER_TYPE = 101;
    public static final int STRING_TYPE = 102;
}
