/*
 * Holds the table and column names for the two security hardening tables as string constants, so
 * queries can refer to them without literal text.
 */
package com.calvodex.ads.fw.onpremise.securityhardening;

public class TableNameConstants {

    /**
     * The table that stores one row per hardening setting, with its redirect route, popup flag,
     * weightage and mandatory flag.
     */
    public static final class ADSSecurityHardening {

        public static final String TABLE = "ADSSecurityHardening";

        public static final String SETTING_ID = "SETTING_ID";
        public static final String SETTING_NAME = "SETTING_NAME";
        public static final String CLASS_NAME = "CLASS_NAME";
        public static final String REDIRECT_ROUTE = "REDIRECT_ROUTE";
        public static final String HAS_POPUP = "HAS_POPUP";
        public static final String WEIGHTAGE = "WEIGHTAGE";
        public static final String IS_MANDATORY = "IS_MANDATORY";
    }
    
    /**
     * A name/value parameter table that belongs to the security hardening settings.
     */
    public static final class ADSSecurityHardeningParams {
        
        public static final String TABLE = "ADSSecurityHardeningParams";
        
        public static final String PARAM_NAME = "PARAM_NAME";
        public static final String PARAM_VALUE = "PARAM_VALUE";
        
    }
}
