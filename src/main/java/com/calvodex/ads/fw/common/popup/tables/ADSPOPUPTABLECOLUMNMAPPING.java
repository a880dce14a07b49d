/*
 * Names the ADSPopupTableColumnMapping table and its columns as string constants. COLUMN_ID and
 * TABLE_VIEW_NAME hold the same strings as the columns of those names in ADSPOPUPTABLECOLUMNS and
 * ADSPOPUPTABLEVIEWDETAILS.
 */
package com.calvodex.ads.fw.common.popup.tables;

public class ADSPOPUPTABLECOLUMNMAPPING {

    public static final String TABLE = "ADSPopupTableColumnMapping";

    public static final String COLUMN_MAPPING_ID = "COLUMN_MAPPING_ID";

    public static final String COLUMN_NAME_ID = "COLUMN_NAME_ID";

    public static final String COLUMN_ID = "COLUMN_ID";

    public static final String TABLE_VIEW_NAME = "TABLE_VIEW_NAME";

    public static final String LOGIN_ID = "LOGIN_ID";

    public static final String VISIBILITY = "VISIBILITY";

    public static final String PRIORITY = "PRIORITY";

    public static final String UNIQUE_COLUMN_NAME_ID = "UNIQUE_COLUMN_NAME_ID";

    public static final String DISPLAY_COLUMN_NAME_ID = "DISPLAY_COLUMN_NAME_ID";

}
