/*
 * Holds the table and column names for security hardening setting definitions and their parameters
 * as string constants, grouped by table so callers do not repeat the literals.
 */
package com.calvodex.ads.fw.onpremise.securityhardening;

public class TableNameConstants {

    public static final class ADSSecurityHardening {
        public static final String TABLE = "ADSSecurityHardening";
        public static final String SETTING_ID = "SETTING_ID";
        public static final String SETTING_NAME = "SETTING_NAME";
        public static final String CLASS_NAME = "CLASS_NAME";
        public static final String REDIRECT_ROUTE = "REDIRECT_ROUTE";
        public static final String HAS_POPUP = "HAS_POPUP";
        public static final String WEIGHTAGE = "WEIGHTAGE";
        public static final String IS_MANDATORY = "IS_MANDATORY";
        public static final String PRIORITY = "PRIORITY";
        public static final String IS_HIDDEN = "IS_HIDDEN";

    }

    /**
     * Name-value parameter rows, kept in a table separate from the setting definitions above.
     */
    public static final class ADSSecurityHardeningParams {
        public static final String TABLE = "ADSSecurityHardeningParams";
        public static final String PARAM_NAME = "PARAM_NAME";
        public static final String PARAM_VALUE = "PARAM_VALUE";

    }
    
}
