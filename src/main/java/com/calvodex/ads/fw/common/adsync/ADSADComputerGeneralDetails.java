/*
 * Holds one constant: the database table name string for computer details.
 */
package com.calvodex.ads.fw.common.adsync;

public class ADSADComputerGeneralDetails {

    public static final String TABLE_NAME = "ADSADComputerGeneralDetails";
}
