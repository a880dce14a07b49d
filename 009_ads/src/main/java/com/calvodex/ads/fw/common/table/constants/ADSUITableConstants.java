/*
 * Groups string keys and a few integer codes into nested static classes, so callers share one set
 * of table names, request parameter names, JSON field names and view keys instead of repeating
 * literals. In the code shown, the view API reads VIEW_ID from the parsed request JSON and passes
 * VIEW_ADAPTER_IMPL_CLASS to ObjectFactory to get its TableViewAdapter. Several values differ from
 * their constant names, or repeat across classes in a different case, so a comparison matches the
 * value and not the name.
 */
package com.calvodex.ads.fw.common.table.constants;

public class ADSUITableConstants
{
    /**
     * Callers pass these values verbatim. Renaming a constant only touches Java references, but
     * editing a value changes the string every caller sends.
     */
    public static class ADSUITableNameConstants
    {
        public static final String ADSUICOLUMN_CONFIGURATIONS = "ADSUIColumnConfigurations";
        public static final String ADSUITABLE_DETAILS = "ADSUITableDetails";
        public static final String ADSUICOLUMN_TRANSFORM_CONFIGURATIONS = "ADSUIColumnTransformConfigurations";
        public static final String ADSUITABLE_FILTERS = "ADSUITableFilters";
        public static final String ADSUITABLE_CATEGORIESBAND = "ADSUITableCategoriesBand";
        public static final String ADSUINONCACHEABLE_TABLES = "ADSUINonCacheableTables";
        /**
         * Holds upper-case "NAME", while ADSUITableFilterConstants.NAME holds lower-case "name".
         * The two are not interchangeable under case-sensitive String equality or JSON key lookup.
         */
        public static final String NAME = "NAME";
        public static final String ADSUITABLE_VIEWS = "ADSUITableViews";
        /**
         * The value ends in "CategoriesBand" although the constant name stops at CATEGORIES, so
         * search by the value when tracing usages.
         */
        public static final String ADSUITABLE_VIEWS_VS_CATEGORIES = "ADSUITableViewsVsCategoriesBand";
        public static final String ADSUICOLUMN_DEFAULT_CRITERIA = "ADSUIColumnDefaultCriteria";
        public static final String ADSUICOLUMN_JOIN_DETAILS = "ADSUIColumnJoinDetails";
        public static final String ADSUICOLUMN_GROUP_DETAILS = "ADSUIColumnGroupDetails";
    }

    public static class ColumnTransformConstants
    {
        public static final String DEFAULT_ARGS = "defaultargs";
    }

    public static class RequestConstants
    {
        /**
         * Equals the literal "request" that ADSUITableViewAPI passes to getRequestParameter, so
         * editing this value alone does not change what that API reads.
         */
        public static final String REQUEST_PARAM = "request";
        public static final String TABLE_NAME = "TABLE_NAME";
        public static final String OPERATION = "OPERATION";
    }

    public static class ADSUITableFilterConstants
    {
        public static final String FILTER_DATA = "filterData";
        public static final String USER_ID = "userId";
        public static final String RESOURCE_BUNDLE = "RESOURCE_BUNDLE";
        public static final String KEY = "key";
        /**
         * Holds the same string as ADSUITableModuleConstants.VALUE_PARAM, so either constant
         * produces the same key.
         */
        public static final String VALUE = "value";
        public static final String NAME = "name";
        public static final String TITLE = "title";
        public static final String SELECTED = "selected";
        public static final String SEARCH = "search";
        public static final String CLASS = "class";
        public static final String METHOD = "method";
        public static final String DISPLAY = "display";

        public static class FilterOperations
        {
            public static final String GET_ALL_FILTERS = "GET_ALL_FILTERS";
            public static final String GET_ALL_VIEWS = "GET_ALL_VIEWS";
        }

        public static class ViewOperations
        {
            public static final String CREATE_UPDATE_VIEW = "CREATE_UPDATE_VIEW";
            public static final String DELETE_VIEW = "DELETE_VIEW";
            public static final String GET_VIEW_DETAILS = "GET_VIEW_DETAILS";
        }

        public static class ViewConstants
        {
            /**
             * The view API reads this key from the request JSON. Get and delete use getLong, which
             * throws when the key is missing, while save uses optLong with a default of -1.
             */
            public static final String VIEW_ID = "VIEW_ID";
            public static final String VIEW_NAME = "VIEW_NAME";
            public static final String VIEW_DESCRIPTION = "VIEW_DESCRIPTION";
            public static final String TABLEID = "TABLEID";
            public static final String FILTER_CRITERIA = "FILTER_CRITERIA";
            public static final String IS_PREDEFINED = "IS_PREDEFINED";
            public static final String CREATED_BY = "CREATED_BY";
            public static final String PREDEFINED_VIEWS = "PREDEFINED_VIEWS";
            public static final String CUSTOM_VIEWS = "CUSTOM_VIEWS";
            /**
             * ADSUITableViewAPI passes this value to ObjectFactory.getImpl and casts the result to
             * TableViewAdapter. Whatever this key resolves to must implement that interface, or
             * the cast throws ClassCastException, which the API reports as status 7427.
             */
            public static final String VIEW_ADAPTER_IMPL_CLASS = "UI_TABLE_VIEW_ADAPTER_IMPL_CLASS";
        }
    }

    public static class ADSUITableColumnConstants
    {
        public static final String ALIAS_NAME = "ALIAS_NAME";
        public static final String COLUMN_TABLENAME = "COLUMN_TABLENAME";
        public static final String FIELD_TYPE = "FIELD_TYPE";
        public static final String COLUMNNAME = "COLUMNNAME";
        public static final String ISSORTABLE = "ISSORTABLE";
        public static final String JOIN_ORDER = "JOIN_ORDER";
        public static final String PRIORITY = "PRIORITY";
        public static final String COLUMN_FUNCTION = "COLUMN_FUNCTION";
        public static final String BASE_TABLE_NAME = "BASE_TABLE_NAME";
        public static final String BASE_TABLE_COLUMN = "BASE_TABLE_COLUMN";
        public static final String JOIN_TABLE_NAME = "JOIN_TABLE_NAME";
        public static final String JOIN_TABLE_COLUMN = "JOIN_TABLE_COLUMN";
        public static final String JOIN_TYPE = "JOIN_TYPE";
        public static final String IS_INITIAL_TABLE = "IS_INITIAL_TABLE";
        public static final String DEFAULT_VALUE = "DEFAULT_VALUE";
        public static final String COLUMN_ID = "COLUMN_ID";
        public static final String GROUP_BY_TABLE = "GROUP_BY_TABLE";
        /**
         * The stored value is GROUP_BY_COLUMN_ALIAS_NAME, which is longer than the constant name,
         * so the key seen in data is not GROUP_BY_ALIAS_NAME.
         */
        public static final String GROUP_BY_ALIAS_NAME = "GROUP_BY_COLUMN_ALIAS_NAME";
        public static final String GROUP_BY_COLUMN = "GROUP_BY_COLUMN";
        public static final String IS_GROUP_CRITERIA = "IS_GROUP_CRITERIA";
        public static final String DEFAULT_CRITERIA_COMPARATOR = "DEFAULT_CRITERIA_COMPARATOR";
        public static final String SEPERATOR = "SEPERATOR";
        public static final String CONFIG_ID = "CONFIG_ID";
    }

    public static class ADSUITableModuleConstants
    {
        /**
         * The value is CLIENT_TABLE_DB_DATA_FORMATTER_IMPL_CLASS, not the constant name, so a
         * search by name finds no matching key.
         */
        public static final String DB_DATA_FORMATTER = "CLIENT_TABLE_DB_DATA_FORMATTER_IMPL_CLASS";
        public static final String GROUPBY_CRITERIA = "groupByCriteria";
        public static final String WHERE_CLAUSE_CRITERIA = "whereClauseCriteria";
        public static final String FIELD_TYPE_PARAM = "fieldType";
        public static final String FIELD_NAME_PARAM = "fieldName";
        public static final String QUERY_CONDITION_PARAM = "queryCondition";
        public static final String LOGIC_PARAM = "logic";
        public static final String VALUE_PARAM = "value";
        /**
         * The logic values are lower-case "and" and "or", so a case-sensitive comparison treats
         * "AND" as a different value.
         */
        public static final String AND = "and";
        public static final String OR = "or";
        /**
         * The four integer codes are distinct from one another, so each value matches exactly one
         * of these names.
         */
        public static final int TIMESTAMP = 110;
        public static final int NUMBER = 101;
        public static final int BOOLEAN = 120;
        public static final int TEXT = 102;
    }


}
