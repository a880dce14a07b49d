/*
 * Shared names for the FwWebTabs, ADSActions and ADSActionTypes tables and their columns, which
 * the request parameters reuse, plus the ObjectFactory key for the web tab adapter.
 */
package com.calvodex.ads.fw.common.layout.webTab;

public interface WebTabConstants {

    /**
     * Key passed to ObjectFactory.getImpl; WebTabAPI.addWebTab uses the same string as a literal.
     */
    String WEB_TAB_ADAPTER_IMPL = "WEB_TAB_ADAPTER_IMPL";

    String WIDGET_UID = "WIDGET_UID";

    String TAB_NAME = "TAB_NAME";
    String TAB_ID = "TAB_ID";

    String WIDGET_NAME = "WIDGET_NAME";

    String PRIORITY = "PRIORITY";

    String FW_WEB_TABS = "FwWebTabs";

    String LAYOUT_ID = "LAYOUT_ID";

    String ACTION_ID = "ACTION_ID";

    String IS_CUSTOMIZABLE = "IS_CUSTOMIZABLE";

    String IS_DEFAULT = "IS_DEFAULT";
    String IS_ENABLED = "IS_ENABLED";

    String ADSACTIONS = "ADSActions";

    String ACTION_NAME = "ACTION_NAME";

    String ACTION_TYPE_ID = "ACTION_TYPE_ID";

    String DISPLAY_NAME = "DISPLAY_NAME";

    String ADSACTIONTYPES = "ADSActionTypes";

    String TYPE_ID = "TYPE_ID";

    String TYPE_NAME = "TYPE_NAME";

    String CUSTOM_WIDGET = "CustomWidgets";


}
