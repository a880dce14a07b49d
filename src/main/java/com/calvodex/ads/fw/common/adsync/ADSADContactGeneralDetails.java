package com.calvodex.ads.fw.common.adsync;

/**
 * Represents the table which store the general details of the contact object
 */
public class ADSADContactGeneralDetails {

    /**
     * Stores the name of the table in db
     */
    public static final String TABLE_NAME = "ADSADContactGeneralDetails";

}
