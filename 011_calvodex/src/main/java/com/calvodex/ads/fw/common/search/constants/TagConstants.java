/*
 * Holds only fixed string keys, sorted into nested classes: two groups that each pair a TABLE
 * value with the column keys beside it, request and response key sets, comparison operator tokens
 * and short criteria keys. Every member is a public static final String set from a literal, so
 * each is a compile-time constant that javac copies into the classes that use it. A value changed
 * here takes effect in those classes only after they are recompiled.
 */
package com.calvodex.ads.fw.common.search.constants;

public class TagConstants {

    public static final String TAG_ACTIONS = "TAG_ACTIONS";

    public static final class ADSTAGDETAIL {
        public static final String TABLE = "ADSTagDetails";
        /**
         * TAGID here holds TAGID without an underscore, while REQUEST.TAG_ID holds TAG_ID, so the
         * two keys are not interchangeable.
         */
        public static final String TAGID = "TAGID";
        public static final String TAG_NAME = "TAG_NAME";
        public static final String TAG_CRITERIA = "TAG_CRITERIA";
        public static final String USER_ID = "USER_ID";
    }

    public static final class ADSTAGNOTE {
        public static final String TABLE = "ADSTagNote";
        public static final String NOTE_ID = "NOTE_ID";
        public static final String TAG_NOTE = "TAG_NOTE";
        public static final String ADDED_BY = "ADDED_BY";
        public static final String ADDED_ON = "ADDED_ON";
        public static final String TAGID = "TAGID";
        public static final String USER_ID = "USER_ID";
    }

    public static final class RESPONSE {
        public static final String NAME = "NAME";
        public static final String ID = "ID";
        public static final String IS_EDITABLE = "IS_EDITABLE";
        public static final String TAG_NAME = "TAG_NAME";
        public static final String NOTES = "NOTES";
        public static final String NOTE = "NOTE";
        public static final String USER = "USER";
        public static final String NOTE_ID = "NOTE_ID";
        public static final String CRITERIA = "CRITERIA";
        public static final String FIELD = "FIELD";
        public static final String COMPARATOR = "COMPARATOR";
        public static final String NOTE_DETAILS = "NOTE_DETAILS";
        public static final String TAG = "TAG";
        public static final String TAGS = "TAGS";
        /**
         * The name carries a TAG_ prefix, but the value is just ALL_TAGS.
         */
        public static final String TAG_ALL_TAGS = "ALL_TAGS";
    }

    public static final class REQUEST {
        public static final String REQUEST = "REQUEST";
        public static final String OPERATION = "OPERATION";
        /**
         * CIRTERIA holds the value CRITERIA, the same string as RESPONSE.CRITERIA, so any code
         * matching on the value cannot tell the two apart.
         */
        public static final String CIRTERIA = "CRITERIA";
        public static final String TABLE_NAME = "TABLE_NAME";
        public static final String COLUMN_NAME = "COLUMN_NAME";
        public static final String VALUE = "VALUE";
        public static final String NAME = "NAME";
        public static final String NOTE = "NOTE";
        public static final String TAG_ID = "TAG_ID";
        public static final String FIELD_NAME = "FIELD_NAME";
        public static final String FIELD_VALUE = "FIELD_VALUE";
        public static final String COMPARATOR = "COMPARATOR";
        public static final String ID = "ID";
    }

    /**
     * The values are the literal operator text. STARTS_WITH and ENDS_WITH are lowercase phrases
     * with one space, so an exact string comparison against them must match that case and spacing.
     */
    public static final class OPERATORS {
        public static final String EQUALS = "=";
        public static final String NOT_EQUALS = "!=";
        public static final String GREATER_THAN = ">";
        public static final String LESS_THAN = "<";
        public static final String STARTS_WITH = "starts with";
        public static final String ENDS_WITH = "ends with";
    }

    /**
     * The values are short lowercase forms that differ from the constant names (isArr, crit,
     * condi), so any text compared with them must use these exact spellings, not the names.
     */
    public static final class CriteriaConstants {
        public static final String LOGIC = "logic";
        public static final String IS_ARRAY = "isArr";
        public static final String CRITERIA = "crit";
        public static final String KEY = "key";
        public static final String VALUE = "value";
        public static final String CONDITION = "condi";
    }
}
