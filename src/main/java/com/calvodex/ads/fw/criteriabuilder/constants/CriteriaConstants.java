/*
 * Holds the string keys that the criteria code uses to read and write its maps and payloads, plus
 * the configuration key for the builder class. Each value is the literal key text, so renaming a
 * constant is harmless, but changing its value changes the key that every user of the constant
 * reads or writes.
 */
package com.calvodex.ads.fw.criteriabuilder.constants;

public class CriteriaConstants {

	public static final String CUSTOM = "custom";
	public static final String FIELDS_MAP = "fieldsMap";
	public static final String CRITERIA_CONTAINER = "criteriaContainer";
	public static final String SAVED_CRITERIA = "savedCriteria";
	public static final String DATA_PROCESSOR_METHOD_NAME = "dataProcessorMethodName";
	public static final String DATA_PROCESSOR_CLASS_NAME = "dataProcessorClassName";
	public static final String FIELD_DETAILS = "fieldDetails";

	/**
	 * Key that CriteriaAdapter passes to ObjectFactory to choose the CriteriaBuilder
	 * implementation.
	 */
	public static final String CRITERIA_BUILDER_IMPL_CLASS = "CRITERIA_BUILDER_IMPL_CLASS";

	public static final String AVAILABLE_FIELDS = "availableFields";
	public static final String FIELD_LIST = "fieldList";
	public static final String CRIT = "crit";
	public static final String IS_ARR = "isArr";
	public static final String KEY = "key";
	public static final String TITLE = "title";
	public static final String ICON_ID = "iconId";
	public static final String ICON_DISPLAY_NAME = "iconDisplayName";
	public static final String ICON_INDEX = "iconIndex";

	public static final String CONDI = "condi";
	public static final String TYPE = "type";
	public static final String LOGIC = "logic";
	public static final String HASH_STRING = "hashString";

	public static final String CRITERIA_ROW_LIST = "criteriaRowList";

	public static final String ICONS = "ICONS";
	public static final String OPERATORS = "operators";

	public static final String COMPONENT_LIST = "componentList";
	public static final String LOGO_PATH = "logoPath";

	public static final String GROUPS = "groups";
	public static final String OPTIONS = "options";
	public static final String OPTIONS_MAP = "optionsMap";
	public static final String TEXT = "text";
	public static final String VALUE = "value";

	public static final String COMPONENT_OBJECT = "componentObject";
	/**
	 * The key text is the abbreviated "currentRowIdx", not the constant's name.
	 */
	public static final String CURRENT_ROW_INDEX = "currentRowIdx";

	public static final String CRITERIA_ID = "criteriaId";
	public static final String PROFILE_NAME = "profileName";
	public static final String PROFILE_ID = "profileId";
	public static final String CRITERIA_STRING = "criteriaString";

	public static final String FIELD_NAME = "fieldName";
	public static final String TABLE_NAME = "tableName";
	public static final String COLUMN_NAME = "columnName";
	/**
	 * The key is "dataType", not "columnDataType", despite the constant's name.
	 */
	public static final String COLUMN_DATA_TYPE = "dataType";

	public static final String PROCESSING_ORDER = "processingOrder";
	public static final String PROCESSING_LEVEL = "processingLevel";

	public static final String LOGIC_OPERATOR = "logicOperator";
	public static final String OPERATOR = "operator";

	public static final String VALUE_TYPE = "valueType";
	public static final String VALUE_ID = "valueId";
	public static final String COMPONENT_ID = "componentId";

	public static final String COMPONENT_DETAILS = "componentDetails";

	public static final String FIELD_ID = "fieldId";
	public static final String FIELD_TYPE_ID = "fieldTypeId";
	public static final String FIELD_OPERATOR_SET_ID = "fieldOperatorSetId";
	public static final String LABEL = "label";
	public static final String ID = "id";

	public static final String SELECTED_LIST = "selectedList";
	public static final String UNSELECTED_LIST = "unSelectedList";

	/**
	 * The range keys are "startDate" and "endDate" even though the constants are named by
	 * position.
	 */
	public static final String TIME_VALUE_ONE = "startDate";
	public static final String TIME_VALUE_TWO = "endDate";

	public static final String IS_VALID = "isValid";
	public static final String VALUE_ONE = "value1";
	public static final String VALUE_TWO = "value2";

	/**
	 * Same strings as VALUE and TITLE, so both constant pairs read and write identical keys.
	 */
	public static final String OPTION_VALUE = "value";
	public static final String OPTION_TITLE = "title";
	public static final String VALUE_OPTIONS = "valueOptions";

	public static final String FIELD_OPERATOR_ID = "fieldOperatorId";
	public static final String VALUE_TYPE_ID = "valueTypeId";
	public static final String OPERATOR_ID = "operatorId";
	public static final String FIELD_OPERATOR_LIST = "fieldOperatorList";

	public static final String CONDITION_TITLE = "conditionTitle";

	/**
	 * Upper-case key text; TEMPLATE_COMPONENT_ID is "COMPONENT_ID", which differs from
	 * COMPONENT_ID ("componentId") only in case and underscore. The two keys are not
	 * interchangeable.
	 */
	public static final String VALUE_MAP_ID = "VALUE_MAP_ID";
	public static final String TEMPLATE_COMPONENT_ID = "COMPONENT_ID";
}
