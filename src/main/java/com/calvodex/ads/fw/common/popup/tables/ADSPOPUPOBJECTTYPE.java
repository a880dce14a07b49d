/*
 * Names the ADSPopupObjectType table and its three columns as string constants for other code to
 * use.
 */
package com.calvodex.ads.fw.common.popup.tables;

public class ADSPOPUPOBJECTTYPE {

    public static final String TABLE = "ADSPopupObjectType";

    public static final String OBJECT_TYPE_ID = "OBJECT_TYPE_ID";

    public static final String OBJECT_TYPE_NAME = "OBJECT_TYPE_NAME";

    public static final String DATA_SOURCE_CLASS_NAME = "DATA_SOURCE_CLASS_NAME";
}
