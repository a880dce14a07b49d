/*
 * Names the ADSPopupTableSelectedRange table and its columns as string constants. TABLE_VIEW_ID
 * matches the column of that name in ADSPOPUPTABLEVIEWDETAILS.
 */
package com.calvodex.ads.fw.common.popup.tables;

public class ADSPOPUPTABLESELECTEDRANGE {

    public static final String TABLE = "ADSPopupTableSelectedRange";

    public static final String SELECTED_RANGE_ID = "SELECTED_RANGE_ID";

    public static final String TABLE_VIEW_ID = "TABLE_VIEW_ID";

    public static final String LOGIN_ID = "LOGIN_ID";

    public static final String SELECTED_RANGE = "SELECTED_RANGE";
}
