/*
 * Table and column name strings, grouped as one nested class per table, each holding a TABLE name
 * plus its column names. Callers refer to these constants instead of repeating literal strings.
 */
package com.calvodex.ads.fw.common.util;

public class TableNameConstants {

    /**
     * The PRODUCT_ID column name here also appears under ADSPRODUCTDETAILS with the same value.
     */
    public static final class ADSPRODUCTS {

        public static final String TABLE = "ADSProducts";

        public static final String PRODUCT_ID = "PRODUCT_ID";
        public static final String PRODUCT_NAME = "PRODUCT_NAME";
        public static final String DISPLAY_NAME = "DISPLAY_NAME";
        public static final String TAG_NAME = "TAG_NAME";
        public static final String ICON_STYLE = "ICON_STYLE";
        public static final String IS_CUSTOM_APP = "IS_CUSTOM_APP";
        public static final String IS_PRIMARY_PRODUCT = "IS_PRIMARY_PRODUCT";
        public static final String PRIORITY_ID = "PRIORITY_ID";
        public static final String IS_ENABLED = "IS_ENABLED";
        public static final String COMPONENT_NAME = "COMPONENT_NAME";
        public static final String ICON_DISPLAY_NAME = "ICON_DISPLAY_NAME";

    }

    /**
     * Column names only; the USERNAME and PASSWORD constants name columns and carry no credential
     * values.
     */
    public static final class ADSPRODUCTDETAILS {

        public static final String TABLE = "ADSProductDetails";

        public static final String PRODUCT_ID = "PRODUCT_ID";
        public static final String HOST = "HOST";
        public static final String PORT = "PORT";
        public static final String PROTOCOL = "PROTOCOL";
        public static final String USERNAME = "USERNAME";
        public static final String PASSWORD = "PASSWORD";
        public static final String CONTEXT = "CONTEXT";
        public static final String SEQUENCE_ID = "SEQUENCE_ID";
        public static final String IS_INTEGRATED = "IS_INTEGRATED";

    }

    /**
     * Unlike the first two, this nested class is not static, yet its constants can still be read
     * as TableNameConstants.ADSKEYMAPPER.TABLE without an instance because they are compile-time
     * constants.
     */
    public final class ADSKEYMAPPER {

        public final static String TABLE = "ADSKeyMapper";

        public final static String UNIQUE_NAME = "UNIQUE_NAME";
        public final static String CRITERIA_TABLE = "CRITERIA_TABLE";
        public final static String CRITERIA_COLUMN = "CRITERIA_COLUMN";
        public final static String CRITERIA_VALUE = "CRITERIA_VALUE";
        public final static String REQUIRED_COLUMN = "REQUIRED_COLUMN";

    }

    /**
     * Also a non-static nested class, whose constants are reached the same way as in ADSKEYMAPPER.
     */
    public final class ADSCOUNTRIES {

        public final static String TABLE = "ADSCountries";

        public final static String COUNTRY_ID = "COUNTRY_ID";
        public final static String CO = "CO";
        public final static String C = "C";
        public static final String ALPHA_3 = "ALPHA_3";
        public final static String COUNTRY_CODE = "COUNTRY_CODE";
            public final static String DIALING_CODE = "DIALING_CODE";

    }

    /**
     * Holds only the table name and a single column.
     */
    public final class AAAUSER {

        public static final String TABLE = "AaaUser";

        public static final String USER_ID = "USER_ID";

    }

}
