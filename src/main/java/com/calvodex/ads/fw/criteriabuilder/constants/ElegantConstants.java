/*
 * Holds the string constants the criteria builder shares, grouped into nested classes by where
 * each string is used: JSON file names, metadata keys, component setting keys, UI component type
 * names, validation rule keys, keys of processing and criteria data maps, and hook names. Every
 * member is a public static final String fixed at compile time, and no class here holds state or
 * behaviour. Values repeat across groups, such as "name", "label", "from" and "to", so a key's
 * meaning comes from the group and map it is used with, not from its text.
 */
package com.calvodex.ads.fw.criteriabuilder.constants;

/**
 * Each constant is a compile-time constant, so it is inlined into the classes that read it, and a
 * changed value takes effect only once those classes are rebuilt too.
 */
public class ElegantConstants {

    /**
     * The three file-name values are the only constants here that carry an extension.
     */
    public static final String VALIDATIONS_FILE = "validations.json";
    public static final String COMPONENT_DETAILS_FILE = "componentDetails.json";
    public static final String COMPONENT_TYPE_DETAIL_FILE = "componentTypeDetails.json";
    /**
     * Each limit key is the camel-case form of its constant name.
     */
    public static final String MAX_GROUP_COUNT = "maxGroupCount";
    public static final String MAX_GROUP_LENGTH = "maxGroupLength";
    public static final String MAX_LEVEL = "maxLevel";
    public static final String TOTAL_CRITERIA_LENGTH = "totalCriteriaLength";

    public static final String PREV_VALUE = "prevValue";
    public static final String UPDATED_VALUE = "updatedValue";
    public static final String IS_MODIFIED = "isModified";


    /**
     * Metadata keys mix snake case, such as field_options and app_name, with single words such as
     * meta and options.
     */
    public static class META {

        public static final String FIELD_OPTIONS = "field_options";
        public static final String FIELD_TYPES = "field_types";
        public static final String VALUE_COMPONENT_LIST = "value_components";

        /**
         * FIELD_NAME, OPERATOR_NAME and FIELD_TYPE_NAME all hold "name", and FIELD_LABEL,
         * GROUP_LABEL, APP_LABEL and OPERATOR_LABEL all hold "label", so within each set the
         * constants produce the same key and only the object they are read from tells them apart.
         */
        public static final String FIELD_NAME = "name";
        public static final String FIELD_TYPE = "type";
        public static final String FIELD_LABEL = "label";
        public static final String FIELD_META = "meta";
        public static final String OPTIONS = "options";
        public static final String GROUP_LABEL = "label";
        public static final String GROUPS = "groups";
        public static final String APP_NAME = "app_name";
        public static final String APP_LABEL = "label";
        public static final String APP_IMAGE = "image";
        public static final String OPERATORS = "operators";
        public static final String OPERATOR_NAME = "name";
        public static final String OPERATOR_LABEL = "label";
        public static final String COMPONENT_NAME = "component_name";
        public static final String FIELD_TYPE_NAME = "name";
        public static final String OPTION_VALUE = "value";
    }

    /**
     * Component keys include two pairs, FROM/TO and VALUE_ONE/VALUE_TWO.
     */
    public static class COMPONENT_KEYS {

        public static final String SETTINGS = "settings";
        public static final String IS_MULTIPLE = "isMultiple";
        public static final String VALUE_COMPONENT = "value_component";
        public static final String NAME = "name";
        public static final String COMPONENT_TYPE = "component_type";
        public static final String SELECTION = "selection";
        public static final String VALUE = "value";
        public static final String LABEL = "label";
        public static final String SUBSTITUTE_VALUE = "substituteType";
        public static final String FROM = "from";
        public static final String TO = "to";
        public static final String VALUE_ONE = "valueOne";
        public static final String VALUE_TWO = "valueTwo";
    }

    /**
     * Every value is camel case ending in Input and differs from its constant name, so TEXT holds
     * textInput and LEGO holds legoInput.
     */
    public static class UI_COMPONENT_TYPE {

        public static final String TEXT = "textInput";
        public static final String SELECT = "selectInput";
        public static final String LEGO = "legoInput";
        public static final String DATE = "dateInput";
        public static final String DATE_TIME = "dateTimeInput";
        public static final String DATE_RANGE = "dateRangeInput";
        public static final String BLOCKED_TEXT="blockedInput";
        public static final String RANGE="rangeInput";
        public static final String DYNAMIC="dynamicInput";
    }

    public static class VALIDATION {

        public static final String NAME = "name";
        public static final String METHOD_NAME = "methodName";
        public static final String CLASS_NAME = "className";
        public static final String ERROR_MESSAGE = "errorMessage";
        public static final String PARAMS = "params";
        public static final String VALIDATION_LIST = "validations";
        /**
         * FROM and TO hold the same text as COMPONENT_KEYS.FROM and TO, so either pair produces
         * the same key.
         */
        public static final String FROM = "from";
        public static final String TO = "to";
        public static final String MIN_SIZE = "minSize";
        public static final String MAX_SIZE = "maxSize";
        public static final String MIN_LENGTH = "minLength";
        public static final String MAX_LENGTH = "maxLength";
        public static final String MIN_VALUE = "minValue";
        public static final String MAX_VALUE = "maxValue";
        public static final String REGEX_PATTERN = "regexPattern";
        public static final String ALLOWED_VALUES = "allowedValues";
        public static final String NOT_ALLOWED_VALUES = "notAllowedValues";
    }

    /**
     * All processing keys are camel case except OPERATORS, whose value operator_list also differs
     * from META.OPERATORS.
     */
    public static class PROCESSING_KEYS {

        public static final String FIELD_NAME = "fieldName";
        public static final String FIELD_TYPE = "fieldType";
        public static final String FIELD_TITLE = "fieldTitle";
        public static final String FIELD_ID = "fieldId";
        public static final String TABLE_NAME = "tableName";
        public static final String COLUMN_NAME = "columnName";
        public static final String DATA_PROCESSOR_CLASS_NAME = "dataProcessorClassName";
        public static final String VALUE_PROVIDER_CLASS = "valueProviderClass";
        public static final String FIELD_MAP = "fieldMap";
        public static final String VALUE_TYPE_ID = "valueTypeId";
        public static final String COMPONENT_NAME = "componentName";
        public static final String FIELD_OPERATOR_ID = "fieldOperatorId";
        public static final String OPERATOR_ID = "operatorId";
        public static final String FIELD_OPERATOR_SET_ID = "fieldOperatorSetId";
        public static final String FIELD_META = "fieldMeta";
        public static final String APP_NAME = "appName";
        public static final String APP_LABEL = "appLabel";
        public static final String APP_IMAGE = "appImage";
        public static final String OPERATOR_NAME = "operatorName";
        public static final String OPERATOR_LABEL = "operatorLabel";
        public static final String VALUE_COMPONENT = "valueComponent";
        public static final String OPERATORS = "operator_list";
        public static final String FIELD_TYPE_NAME = "fieldTypeName";
        public static final String FIELD_DISPLAY_NAME = "fieldDisplayName";
        public static final String APP_DISPLAY_NAME = "appDisplayName";
        /**
         * The four VALUE_PROVIDER_ values are method identifiers (getFieldMeta, validateValue,
         * save, getSaved), unlike the map keys around them.
         */
        public static final String VALUE_PROVIDER_METHOD = "getFieldMeta";
        public static final String VALUE_PROVIDER_VALIDATE_METHOD = "validateValue";
        public static final String VALUE_PROVIDER_SAVE_METHOD = "save";
        public static final String VALUE_PROVIDER_GET_SAVED_METHOD = "getSaved";
        public static final String COMPONENT_DETAILS = "componentDetails";
    }

    /**
     * FIELD_NAME and APP_NAME use snake case here while PROCESSING_KEYS uses fieldName and
     * appName, so the two groups' constants are not interchangeable.
     */
    public static class DATA {

        public static final String CRITERIA_ID = "criteriaId";
        public static final String PROFILE_ID = "profileId";
        public static final String PROFILE_NAME = "profileName";
        public static final String IS_VALID = "isValid";
        public static final String CONDITIONS = "conditions";
        public static final String PATTERN = "pattern";
        public static final String FIELD = "field";
        public static final String OPERATOR = "operator";
        public static final String VALUE = "value";
        public static final String FIELD_NAME = "field_name";
        public static final String APP_NAME = "app_name";
        public static final String ORDER = "order";
        public static final String FIELD_ID = "fieldId";
        public static final String FIELD_OPERATOR_ID = "fieldOperatorId";
        public static final String PROCESSING_LEVEL = "processingLevel";
        public static final String LOGIC_OPERATOR_ID = "logicOperatorId";
        public static final String VALUE_TYPE_ID = "valueTypeId";
        public static final String COMPONENT_DETAILS = "componentDetails";
        public static final String FORMATTED_ROWS = "formattedRows";
    }

    /**
     * Unlike its siblings this class is not static, but its members are compile-time constants, so
     * they are still read as ElegantConstants.PRODUCT_HOOK.X without an enclosing instance.
     */
    public class PRODUCT_HOOK {

        public static final String PRE_PROCESS_HOOK = "process";
        /**
         * POST_PROCESS_HOOK and CUSTOM_FUNCTION hold the same value, getCriteria, so a comparison
         * against either matches both.
         */
        public static final String POST_PROCESS_HOOK = "getCriteria";
        public static final String CUSTOM_FUNCTION = "getCriteria";
    }
}
