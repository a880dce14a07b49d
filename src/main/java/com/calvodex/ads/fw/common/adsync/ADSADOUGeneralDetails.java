/*
 * String constants for one table: its name in TABLE_NAME, then column names. Each column
 * constant's value equals its identifier, so callers refer to columns without repeating literals.
 */
package com.calvodex.ads.fw.common.adsync;

public class ADSADOUGeneralDetails {

    public static final String TABLE_NAME = "ADSADOUGeneralDetails";
    public static final String DOMAIN_ID = "DOMAIN_ID";
    public static final String IS_DELETED = "IS_DELETED";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String DISTINGUISHED_NAME = "DISTINGUISHED_NAME";
    public static final String OBJECT_GUID = "OBJECT_GUID";
    public static final String NAME = "NAME";
    public static final String OU_DN_NAME = "OU_DN_NAME";
    public static final String OU_NAME = "OU_NAME";

}
