/*
 * Names tables and their columns as string constants, one nested class per TABLE value, along with
 * two KEYS enums and one int code. Several classes share the column value SAVEDSEARCH_ID, under
 * either the name SID or SAVEDSEARCH_ID. USER_ID and MAP_ID recur as well, so those values line up
 * across groups. Of the two enums, only ADSSEARCHPREFERENCES.KEYS gives its constants state: a
 * fixed string for each.
 */
package com.calvodex.ads.fw.common.search.constants;

public class SearchTableConstants {
    public static final class ADSSAVEDSEARCHES {

        public static final class SEARCHTYPE {
            /**
             * SAVESEARCH is the int code 1, which the comment on the TYPE column ties to saved
             * searches.
             */
            public static final int SAVESEARCH = 1;
        }

        public static final String TABLE = "ADSSavedSearches";
        public static final String SID = "SAVEDSEARCH_ID";
        public static final String SEARCH_NAME = "SEARCH_NAME";
        public static final String CRITERIA_TYPE = "CRITERIA_TYPE";
        public static final String CRITERIA = "CRITERIA";
        public static final String TYPE = "TYPE"; // 1 - SavedSearch
        /**
         * USER_ID is marked deprecated, so code outside this class that reads it gets a
         * deprecation notice from javac.
         */
        @Deprecated
        public static final String USER_ID = "USER_ID";
    }

    public static final class ADSSAVEDSEARCHDELEGATIONS {
        public static final String TABLE = "ADSSavedSearchDelegations";
        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String SHARED_BY = "SHARED_BY";
        public static final String USER_ID = "USER_ID";
        public static final String SID = "SAVEDSEARCH_ID";
        public static final String ROLE_ID = "ROLE_ID";
        public static final String IS_SHARED = "IS_SHARED";
    }

    public static final class ADSSAVEDSEARCHPREFERENCES {
        public static final String TABLE = "ADSSavedSearchPreferences";
        public static final String SS_PREFERENCES_ID = "SS_PREFERENCES_ID";
        public static final String KEY = "KEY";
        public static final String VALUE = "VALUE";
        public static final String SAVEDSEARCH_ID = "SAVEDSEARCH_ID";

        /**
         * These six keys carry no string of their own: name() gives the constant text, and
         * ordinal() follows declaration order, so reordering or inserting constants changes the
         * ordinals. FROM_TIME and TO_TIME have no match in the KEYS enum of ADSSEARCHPREFERENCES.
         */
        public enum KEYS {
            SHOW_GRAPH,
            GRAPH_VIEW_TYPE,
            GRAPH_TYPE,
            GRAPH_COLOR,
            FROM_TIME,
            TO_TIME
        }
    }

    public static final class ADSSEARCHPREFERENCES {
        public static final String TABLE = "ADSSearchPreferences";
        public static final String SEARCH_PREFERENCE_ID = "SEARCH_PREFERENCE_ID";
        public static final String KEY = "KEY";
        public static final String VALUE = "VALUE";
        public static final String USER_ID = "USER_ID";

        public enum KEYS {
            /**
             * Each constant's name differs from its preferenceName: getPreferenceName returns the
             * dotted string passed here, while name() returns the constant text.
             */
            SHOW_GRAPH("ads.search.preference.show_graph"),
            GRAPH_VIEW_TYPE("ads.search.preference.graph_view_type"),
            GRAPH_TYPE("ads.search.preference.graph_type"),
            GRAPH_COLOR("ads.search.preference.graph_color");

            /**
             * It is set only in the constructor, and no member writes it again afterwards.
             */
            private String preferenceName;

            /**
             * Enum constructors are implicitly private, so the four constants above are the only
             * callers of this one.
             */
            KEYS(String preferenceName) {
                this.preferenceName = preferenceName;
            }

            public String getPreferenceName() {
                return preferenceName;
            }
        }
    }

    public static final class ADSSAVEDSEARCHLOGTYPESVSFIELDS {
        public static final String TABLE = "ADSSavedSearchLogTypesVsFields";
        public static final String ID = "SS_VS_FIELD_ID";
        public static final String SID = "SAVEDSEARCH_ID";
        public static final String MAP_ID = "MAP_ID";
        /**
         * ORDER holds PRIORITY, both here and in ADSLOGTYPEVSFIELDVSUSER, so the name and the
         * value differ.
         */
        public static final String ORDER = "PRIORITY";
    }

    public static final class ADSSAVEDSEARCHLOGTYPES {
        public static final String TABLE = "ADSSavedSearchLogTypes";
        public static final String ID = "SS_VS_LOGTYPE_ID";
        public static final String SID = "SAVEDSEARCH_ID";
        public static final String LOGTYPE_ID = "LOGTYPE_ID";
    }

    public static final class ADSLOGTYPEVSFIELDVSUSER {
        public static final String TABLE = "ADSLogTypeVsFieldVsUser";
        /**
         * ID here holds the plain value ID, unlike the prefixed ID values SS_VS_FIELD_ID and
         * SS_VS_LOGTYPE_ID above.
         */
        public static final String ID = "ID";
        public static final String USER_ID = "USER_ID";
        public static final String MAP_ID = "MAP_ID";
        public static final String ORDER = "PRIORITY";
    }
    
    public static final class ADSSEARCHUSERNOTIFICATION {
    	public static final String TABLE = "ADSSearchUserNotifications";
    	public static final String UNIQUE_ID = "UNIQUE_ID";
    	public static final String USER_ID = "USER_ID";
    	public static final String ACTION_NAME = "ACTION_NAME";
    	public static final String ACTION_PARAMS = "ACTION_PARAMS";
    	public static final String ACTION_TEXT = "ACTION_TEXT";
    	public static final String MESSAGE = "MESSAGE";
    	public static final String MESSAGE_PARAMS = "MESSAGE_PARAMS";
    }
}
