/*
 * Holds shared string keys for the template code: field keys for component groups, components,
 * validation, constraints, input fields and properties, plus names of the tables holding
 * templates, tabs, groups, components, values and rules. Fields in an interface are implicitly
 * public static final, so classes can implement it or reference the constants directly. Several
 * constants differ from their values, so code should always use the constant instead of writing a
 * string based on its name.
 */
package com.calvodex.ads.fw.common.templates;

public interface TemplateConstants {

	// Ext COMPONENT GROUP common values
	
		public final String COMPONENT_GROUP_ID = "COMPONENT_GROUP_ID";
		/**
		 * Keys in this block go with a component group, its parent group, label, enabled flag and
		 * priority.
		 */
		public final String PARENT_GROUP_ID = "PARENT_GROUP_ID";
		public final String LABEL = "LABEL";
		public final String IS_ENABLED = "IS_ENABLED";
		public final String PRIORITY = "PRIORITY";
		
		// Input_Field Components
			public final String INPUT_FIELDS = "INPUT_FIELDS";
		
		//UI Component specific properties
		
		public final String CHILD_GROUPS = "CHILD_GROUPS";	
		public final String HTML_TAG_NAME = "HTML_TAG_NAME";
		public final String STYLE_CLASSES = "STYLE_CLASSES";
		/**
		 * The value is IS_READONLY, with no second underscore, so a key written as IS_READ_ONLY
		 * will not match.
		 */
		public final String IS_READ_ONLY = "IS_READONLY";
		public final String HELP_TEXT = "HELP_TEXT";
		/**
		 * Despite the constant's name, the key itself is just COMPONENT.
		 */
		public final String EMBER_COMPONENT = "COMPONENT";
		public final String COMPONENT_HANDLER = "COMPONENT_HANDLER";
		
			// Fixed Compoenent Properties
		      public final String IS_COMPONENT ="IS_COMPONENT";
		      public final String DATA_TABLE ="DATA_TABLE";
		      public final String COMPONENT_ID ="COMPONENT_ID";
		      public final String IS_VISIBLE ="IS_VISIBLE";
		      public final String COMPONENT_TYPE ="COMPONENT_TYPE";
		      public final String IS_MANDATORY ="IS_MANDATORY";
		      public final String IS_WRAPPER ="IS_WRAPPER";
		      
	            //Validation
			      public final String REGEX ="REGEX";
			      public final String VALUE ="VALUE";
			      public final String WIDTH ="WIDTH";
			      public final String MSG_IF_WRONG ="MSG_IF_WRONG";
			      public final String SERVER_VALUE ="SERVER_VALUE";
			      public final String CLIENT_VALUE ="CLIENT_VALUE";
			      public final String TOOL_TIP ="TOOL_TIP";
		      
		      //Constraints
			      public final String TRIGGER_COMPONENT_ID ="TRIGGER_COMPONENT_ID";
			      public final String TARGET_COMPONENT_ID ="TARGET_COMPONENT_ID";
			      /**
			       * The value is spelled LAYOUT_CONSTRAINS too, so lookups must use this exact
			       * string.
			       */
			      public final String LAYOUT_CONSTRAINS ="LAYOUT_CONSTRAINS";
			      public final String CONDITION ="CONDITION";
          //Input_Field Propertie
			      public final String COMPONENT_NAME ="COMPONENT_NAME";
			      public final String INPUT_FIELD_TYPE ="INPUT_FIELD_TYPE";
			      public final String DATA_TYPE ="DATA_TYPE";
			      public final String PLACE_HOLDER_TEXT ="PLACE_HOLDER_TEXT";
			      public final String EXTENDED_PROPERTIES ="EXTENDED_PROPERTIES";
	   //Extended_properties
			      public final String PARAM_DISPLAY_NAME ="PARAM_DISPLAY_NAME";
			      public final String PARAM_DISPLAY_VALUE ="PARAM_DISPLAY_VALUE";

	   //Generic
			      public final String MACROS = "MACROS";
			      
		      // COmponent Tabs
	  public final String TAB_TYPES = "ADSUITabs";
	  /**
	   * Values with an ADS, ADSUI or APF prefix name tables, in the same style as
	   * ADSUITableDetails queried elsewhere; the unprefixed ones are field or column keys.
	   */
	  public final String TEMPLATE_TYPE = "ADSUITemplateTypes";
	  public final String ADS_TEMPLATES = "ADSUITemplates";
	  public final String TEMPLATE_TABS = "ADSUITemplateVsTabs";
	  public final String TAB_GROUPS = "ADSTemplateTabGroups";
	  public final String GROUP_COMPS = "ADSTemplateTabGroupComps";
	  public final String TEMPLATE_COMPS = "ADSTemplateComponents";
	  public final String UI_COMPS = "ADSUIComponents";
	  public final String COMP_DEFINITION = "ADSTemplateCompDefinition";
	  public final String COMP_DEFINITION_EXTENDED = "ADSTemplateCompDefnExtended";
	  public final String COMP_MAPPING = "ADSTemplateCompMapping";
	  public final String COMP_PROPERTIES = "ADSTemplateComponentProperties";
	  
	  //Component Properties
	  public final String PROPERTY_NAME = "PROPERTY_NAME";
	  public final String PROPERTY_VALUE = "PROPERTY_VALUE";
	  public final String PROPERTY_TYPE = "PROPERTY_TYPE";
	  
	  /**
	   * Identifier keys for templates, types, tabs and components follow, with a few table names
	   * such as COMP_DEFAULT_VALUES mixed in among them.
	   */
	  public final String TEMPLATE_ID = "TEMPLATE_ID";
	  public final String TEMPLATE_TYPE_ID = "TEMPLATE_TYPE_ID";
	  public final String UNIQUE_ID = "UNIQUE_ID";
	  public final String TEMPLATE_COMPONENT_ID = "TEMPLATE_COMPONENT_ID";
	  public final String COMPONENT_HANDLER_CLASS = "COMPONENT_HANDLER_CLASS";
	  /**
	   * The value is shortened to TEMPLATE_COMP_UNIQUE_ID.
	   */
	  public final String TEMPLATE_COMPONENT_UNIQUE_ID = "TEMPLATE_COMP_UNIQUE_ID";
	  public final String TEMPLATE_TAB_GRP_ID = "TEMPLATE_TAB_GRP_ID";
	  public final String TEMPLATE_TAB_ID = "TEMPLATE_TAB_ID";
	  public final String TAB_ID = "TAB_ID";
	  public final String TEMPLATE_NAME = "TEMPLATE_NAME";
	  public final String TEMPLATE_TYPE_NAME = "TEMPLATE_TYPE_NAME";
	  public final String TAB_NAME = "TAB_NAME";
	  public final String IS_EXCLUSIVE_LHS_TAB = "IS_EXCLUSIVE_LHS_TAB";
	  public final String EXCLUSIVE_LHS_TAB_ID = "EXCLUSIVE_LHS_TAB_ID";
	  public final String IS_EXCLUSIVE_TAB = "IS_EXCLUSIVE_TAB";
	  /**
	   * The constant name is plural, but the key is the singular GROUP_NAME.
	   */
	  public final String GROUPS_NAME = "GROUP_NAME";
	  public final String COLUMNS = "COLUMNS";
	  public final String PARENT_TAB_ID = "PARENT_TAB_ID";
	  public final String DISPLAY_NAME = "DISPLAY_NAME";
	  public final String CHILD_TABS = "CHILD_TABS";
	  public final String COLUMN = "COLUMN";
	  public final String NAME = "NAME";
	  public final String MARGIN = "MARGIN";
	  public final String PADDING = "PADDING";
	  public final String BORDER = "BORDER";
	  public final String INLINE_STYLES = "INLINE_STYLES";
	  public final String PARAM_NAME = "PARAM_NAME";
	  /**
	   * This is a table name placed among column keys, like TEMPLATE_FIELD_VALS, COMP_CONSTRAINTS,
	   * TEMPLATE_VALUE_MAP and COMPONENT_EXT.
	   */
	  public final String COMP_DEFAULT_VALUES = "ADSTemplateCompDefaultValues";
	  public final String TEMPLATE_FIELD_VALS = "ADSTemplateFieldValues";
	  public final String UI_COMPONENT_ID = "UI_COMPONENT_ID";
	  public final String PARENT_ID = "PARENT_ID";					
	  public final String FIELD_ID = "FIELD_ID";
	  public final String IS_DEFAULT = "IS_DEFAULT";
	  public final String COMP_CONSTRAINTS = "ADSTemplateCompConstraints";
	  public final String DATA_TABLE_NAME = "DATA_TABLE_NAME";
	  public final String FIELD_VALUE_MAP_ID = "FIELD_VALUE_MAP_ID";
	  public final String TEMPLATE_VALUE_MAP = "ADSTemplateValueMap";
	  /**
	   * The value is FIELD_VALUES_ID, not FIELD_VALS_ID.
	   */
	  public final String FIELD_VALS_ID = "FIELD_VALUES_ID";
	  public final String COMPONENT_EXT = "ADSTemplateCompExtended";
	 
	  /**
	   * Rule-related table names; TEMPLATE_RULES_MAPPING is the only one here without an ADS
	   * prefix, and it sits next to the similarly named TEMPLATE_RULE_MAPPING, so choose by value.
	   */
	  public final String TEMPLATE_RULES = "ADSTemplateRules";
	  public final String TEMPLATE_RULES_MAPPING = "TemplateVsRuleMapping";
	  public final String TEMPLATE_ADS_RULES = "ADSTemplateVsADSRulesMap";
	  public final String TEMPLATE_RULE_MAPPING = "ADSTemplateRuleMapping";
	  public final String RULE_INPUT_DETAILS = "ADSTemplateRuleInputDetails";
	  public final String RULE_COMPONENTS = "ADSTemplateRuleComponents";
	  /**
	   * This is a field key, not a table, even though it sits among the rule tables.
	   */
	  public final String EXISTING_VALUE = "EXISTING_VALUE";
	  public final String TECHNICIAN_DEFAULT_TEMPLATES = "ADSTechnicianDefaultTemplates";
	  
	  //LHS Tabs
	  public final String TEMPLATE_LHS_TABS = "ADSTemplateLHSTabs";
	  public final String TEMPLATE_LHS_TAB_GROUPS = "ADSTemplateLHSTabsGroups";
	  
	  public final String TEMPLATE_TYPE_COMPS = "ADSUITemplateTypeComps";
	  
	  /**
	   * Uses the APF prefix instead of ADS.
	   */
	  public final String TEMPLATE_APP_VS_TAB = "APFTemplateTabVsApp";
	  
	  /**
	   * Key for a tab group id, distinct from TEMPLATE_TAB_GRP_ID above.
	   */
	  public final String TAB_GROUP_ID = "TAB_GROUP_ID";
}
