/*
 * Names the ADSPopupTableColumns table and its columns as string constants. COLUMN_ID holds the
 * same string as COLUMN_ID in ADSPOPUPTABLECOLUMNMAPPING.
 */
package com.calvodex.ads.fw.common.popup.tables;

public class ADSPOPUPTABLECOLUMNS {

    public static final String TABLE = "ADSPopupTableColumns";

    public static final String COLUMN_ID = "COLUMN_ID";

    public static final String COLUMN_NAME = "COLUMN_NAME";

    public static final String DISPLAY_NAME = "DISPLAY_NAME";

    public static final String TABLE_NAME = "TABLE_NAME";

    public static final String IS_SORT = "IS_SORT";

    public static final String IS_SEARCHABLE = "IS_SEARCHABLE";
    
    public static final String EMBER_COMPONENT="EMBER_COMPONENT";
}
