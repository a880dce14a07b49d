/*
 * Holds one constant: the database table name string for user details.
 */
package com.calvodex.ads.fw.common.adsync;

public class ADSADUserGeneralDetails {

    public static final String TABLE_NAME = "ADSADUserGeneralDetails";
}
