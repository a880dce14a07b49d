/*
 * Table and column names for the product discovery tables, grouped into one nested class per
 * table. TABLE holds the table name and the other constants hold its column names. Both tables
 * have a PRODUCT_ID column, and the notification table adds USER_ID and SHOW_NOTIFIER.
 */
package com.calvodex.ads.fw.integration;

public class TableNameConstants { 
    public  static final class ADSPRODUCTDISCOVERY {
        public static final String TABLE = "ADSProductDiscovery";
        public static final String PRODUCT_ID = "PRODUCT_ID";
        public static final String PORT = "PORT";
        public static final String PROTOCOL = "PROTOCOL";
        public static final String IS_AVAILABLE = "IS_AVAILABLE";
    }

    public static final class ADSPRODUCTDISCOVERYUSERNOTIFICATIONDETAILS {
        public static final String TABLE = "ADSProductDiscoveryUserNotificationDetails";
        public static final String USER_ID = "USER_ID";
        public static final String PRODUCT_ID = "PRODUCT_ID";
        public static final String SHOW_NOTIFIER = "SHOW_NOTIFIER";
    }
}
