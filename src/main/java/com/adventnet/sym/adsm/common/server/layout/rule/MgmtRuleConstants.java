/*
 * Names the tables and columns that the management rule code works with, plus the field ids that
 * must not be cross-copied.
 */
package com.adventnet.sym.adsm.common.server.layout.rule;

/**
 * MgmtRuleConfigurations implements this interface to use these names without qualification.
 */
public interface MgmtRuleConstants {

    /**
     * Mixed-case values name tables, as ADMPMgmtRules is used for new rule rows. Upper-case values
     * name columns, as RULE_NAME and RULE_ID are set and read on those rows.
     */
    public static String ADMP_MGMT_RULES = "ADMPMgmtRules";
    public static String ADMP_MGMT_RULES_CONDITION_GROUPS = "ADMPMgmtRuleConditionGroups";
    public static String DOMAIN_NAME = "DOMAIN_NAME";
    public static String TEMPLATE_CATEGORY_ID = "TEMPLATE_CATEGORY_ID";
    public static String RULE_ID = "RULE_ID";
    public static String RULE_GROUP_ID = "RULE_GROUP_ID";
    public static String RULE_DESCRIPTION = "RULE_DESCRIPTION";
    public static String LAYOUT_ID = "LAYOUT_ID";
    public static String RULE_NAME = "RULE_NAME";
    public static String RULES_TO_TEMPLATE_CATEGORY_MAPPING = "FcRulesToTemplateCategoryMap";
    public static String RULES_TO_LAYOUTS_MAPPING = "FcRulesToLayoutsMapping";
    public static String FIELDS_IN_RULE_DETAILS = "FcFieldsInRuleDetails";
    public static String FIELDS_IN_RULE_INPUT_DETAILS = "FcFieldsInRuleInputDetails";
    public static String FIELDS_IN_RULE_MULTIPLE_INPUTS = "FcFieldsInRuleMultipleInputs";
    public static String RULE_FIELD_ID = "RULE_FIELD_ID";
    public static String RULE_FIELD_SINGLE_INPUT_ID = "RULE_FIELD_SINGLE_INPUT_ID";
    public static String FIELD_ID = "FIELD_ID";
    public static String MATCH_CRITERIA_ID = "MATCH_CRITERIA_ID";
    public static String MATCH_CRITERIA_NAME = "MATCH_CRITERIA_NAME";
    public static String IS_RULING_FIELD = "IS_RULING_FIELD";
    public static String PROCESSING_ORDER = "PROCESSING_ORDER";
    public static String PROCESSING_LEVEL = "PROCESSING_LEVEL";
    public static String PROCESS_MATCH_CRITERIA = "PROCESS_MATCH_CRITERIA";
    public static String IS_MULTIPLE_VALUE = "IS_MULTIPLE_VALUE";
    public static String VARIABLE_NAME = "VARIABLE_NAME";
    public static String VALUE = "VALUE";
    public static String CLIENT_VALUE = "CLIENT_VALUE";
    public static String SERVER_VALUE = "SERVER_VALUE";
    public static String FC_TEMPLATE_CATEGORY = "FcTemplateCategory";
    public static String MGMT_RULE_MATCH_CRITERIAS = "ADMPMgmtRulesMatchCriterias";
    public static String FIELD_IN_RULE_MATCH_CRITERIAS = "FcFieldsInRuleMatchCriterias";
    /**
     * MgmtRule.addRow skips these field ids during cross-copy, so they never count as a result
     * field. Interface fields are final, so the array cannot be reassigned, but its elements can
     * still be changed.
     */
    public static long[] CROSS_COPY_DENIED_RULE_FIELDS = { 2038 };

}
