/*
 * String constants naming the ADSCountries table and its columns, grouped in a nested class per
 * table.
 */
package com.calvodex.ads.fw.common.user;

public class TableNameConstants {
  
    public final class ADSCOUNTRIES  {
        public static final String TABLE = "ADSCountries";
        public static final String COUNTRY_ID = "COUNTRY_ID";
        public static final String COUNTRY_CODE = "COUNTRY_CODE";
        public static final String CO = "CO";
        public static final String C = "C";
        public static final String DIALING_CODE = "DIALING_CODE";
    }
}
