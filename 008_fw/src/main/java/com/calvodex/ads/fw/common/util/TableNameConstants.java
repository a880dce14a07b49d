/*
 * Holds the table and column names of several database tables as string constants, with one nested
 * class per table. Each nested class has a TABLE entry for the table name and one entry per
 * column, and each column entry's value equals its field name.
 */
package com.calvodex.ads.fw.common.util;

public class TableNameConstants {
	
	 /**
	  * A static nested class, so its constants are referenced as
	  * TableNameConstants.ADSPRODUCTS.TABLE without an enclosing instance.
	  */
	 public static final class  ADSPRODUCTS
	    {
	        public final static String TABLE = "ADSProducts";
	        public final static String PRODUCT_ID = "PRODUCT_ID";
	        public final static String PRODUCT_NAME ="PRODUCT_NAME";
	        public final static String DISPLAY_NAME = "DISPLAY_NAME";
	        public final static String TAG_NAME = "TAG_NAME";
	        public final static String ICON_STYLE = "ICON_STYLE";
	        public final static String IS_CUSTOM_APP = "IS_CUSTOM_APP";
	        public final static String IS_PRIMARY_PRODUCT = "IS_PRIMARY_PRODUCT";
	        public final static String PRIORITY_ID = "PRIORITY_ID";
	        public final static String IS_ENABLED = "IS_ENABLED";
	        public final static String COMPONENT_NAME = "COMPONENT_NAME";
	        public final static String ICON_DISPLAY_NAME = "ICON_DISPLAY_NAME";
	    }

	 /**
	  * Its PRODUCT_ID column carries the same name as the PRODUCT_ID column of ADSPRODUCTS.
	  */
	 public static final class  ADSPRODUCTDETAILS
	    {
	        public final static String TABLE = "ADSProductDetails";
	        public final static String PRODUCT_ID = "PRODUCT_ID";
	        public final static String HOST = "HOST";
	        public final static String PORT = "PORT";
	        public final static String PROTOCOL = "PROTOCOL";
	        public final static String USERNAME = "USERNAME";
	        public final static String PASSWORD = "PASSWORD";
	        public final static String CONTEXT = "CONTEXT";
	        public final static String SEQUENCE_ID = "SEQUENCE_ID";
	        public final static String IS_INTEGRATED = "IS_INTEGRATED";
	    }
	  /**
	   * Declared as an inner class rather than a static one, yet its fields are compile-time
	   * constant strings, which Java permits in inner classes and which can still be read through
	   * the class name without an instance.
	   */
	  public final class ADSKEYMAPPER
      {
          public final static String TABLE="ADSKeyMapper";
          public final static String UNIQUE_NAME="UNIQUE_NAME";
          public final static String CRITERIA_TABLE="CRITERIA_TABLE";
          public final static String CRITERIA_COLUMN="CRITERIA_COLUMN";
          public final static String CRITERIA_VALUE="CRITERIA_VALUE";
          public final static String REQUIRED_COLUMN="REQUIRED_COLUMN";

      }
    /**
     * Same inner-class form as ADSKEYMAPPER; its column constants are used as they stand.
     */
    public final class ADSCOUNTRIES
    {
        public final static String TABLE="ADSCountries";
        public final static String COUNTRY_ID="COUNTRY_ID";
        public final static String CO="CO";
        public final static String C="C";
    }

    /**
     * Names only the user table and its USER_ID column.
     */
    public final class AAAUSER

    {
        public final static String TABLE="AaaUser";
        public final static String USER_ID="USER_ID";
    }

}
