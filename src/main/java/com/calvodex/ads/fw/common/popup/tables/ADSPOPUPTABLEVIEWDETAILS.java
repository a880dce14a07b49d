/*
 * Names the ADSPopupTableViewDetails table and its three columns as string constants.
 */
package com.calvodex.ads.fw.common.popup.tables;

public class ADSPOPUPTABLEVIEWDETAILS {

    public static final String TABLE = "ADSPopupTableViewDetails";

    public static final String TABLE_VIEW_ID = "TABLE_VIEW_ID";

    public static final String TABLE_VIEW_NAME = "TABLE_VIEW_NAME";

    public static final String RANGE_LIST = "RANGE_LIST";

}
