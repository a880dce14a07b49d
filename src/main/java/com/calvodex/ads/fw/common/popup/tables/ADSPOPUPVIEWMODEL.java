/*
 * Names the ADSPopupViewModel table and its columns as string constants. EMBER_COMPONENT holds the
 * same string as the column of that name in ADSPOPUPTABLECOLUMNS.
 */
package com.calvodex.ads.fw.common.popup.tables;

public class ADSPOPUPVIEWMODEL {

    public static final String TABLE = "ADSPopupViewModel";

    public static final String VIEW_MODEL_ID = "VIEW_MODEL_ID";

    public static final String VIEW_MODEL_NAME = "VIEW_MODEL_NAME";

    public static final String DATA_MODEL_CLASS_NAME = "DATA_MODEL_CLASS_NAME";

    public static final String POPUP_PARAMS_HANDLER_CLASS = "POPUP_PARAMS_HANDLER_CLASS";
    
    public static final String EMBER_COMPONENT = "EMBER_COMPONENT";

}
