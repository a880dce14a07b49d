package com.calvodex.ads.fw.common.adsync;

/**
 * Represents the table which stores the general details of the other objects like DLs and well known etc.,
 */
public class ADSADOtherObjectGeneralDetails {

    /**
     * Represents the table name
     */
    public static final String TABLE_NAME = "ADSADOtherObjectGeneralDetails";
}
