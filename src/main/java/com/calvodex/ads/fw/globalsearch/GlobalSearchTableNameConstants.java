/*
 * Holds table and column names for two global-search tables as string constants in nested classes,
 * so that queries such as the new-features lookup in GlobalSearchDefaultImpl use these names
 * instead of literals.
 */
package com.calvodex.ads.fw.globalsearch;

public class GlobalSearchTableNameConstants {

    public final class ADSSEARCHEMBERRESOURCE {

        public static final String TABLE = "ADSSearchEmberResource";

        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String RESOURCE_ID = "RESOURCE_ID";
        public static final String DISPLAY_NAME = "DISPLAY_NAME";
        public static final String RESOURCE_NAME = "RESOURCE_NAME";
    }

    public final class ADSSEARCHNEWFEATURES {

        public static final String TABLE = "ADSSearchNewFeatures";

        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String MENU_NAME = "MENU_NAME";
        public static final String SUBTAB_NAME = "SUBTAB_NAME";
        public static final String TAB_NAME = "TAB_NAME";
        public static final String ORDER = "ORDER";
        public static final String DISPLAY_NAME = "DISPLAY_NAME";
    }
}
