/*
 * Holds the table and column names, as string constants grouped into one nested class per table,
 * that compliance analyzer code passes to the persistence layer instead of writing the names
 * inline. Each nested class has a TABLE constant with the table name and one constant per column.
 * Every column constant's value equals its own name, except FWCOMPLIANCERULES.CRITERIA. Several
 * tables share column names such as SCHEDULE_ID, POLICY_ID, RULE_ID, ACT_ID and
 * POLICY_VS_CRITERIA_ID. The classes keep no state and need no call order; ComplianceData reads
 * FWCOMPLIANCEPOLICY through them.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.constants;

/**
 * The outer class only groups the nested classes. Each nested class is static, so callers reach a
 * column as ComplianceAnalyzerTableNameConstants.FWCOMPLIANCERULES.RULE_ID or import the nested
 * class directly, as ComplianceData does.
 */
public class ComplianceAnalyzerTableNameConstants 
{
	public static final class FWCOMPLIANCEACTVSPRODUCTS
	{
		/**
		 * Besides its two id columns, this table has its own UNIQUE_ID column, as do
		 * FWCOMPLIANCEACTVSMODE and FWCUSTOMCOMPLIANCEPOLICYVSRULES.
		 */
		public static final String TABLE="FwComplianceActVsProducts";
		
		public static final String UNIQUE_ID="UNIQUE_ID";
		public static final String ACT_ID="ACT_ID";
		public static final String PRODUCT_ID="PRODUCT_ID";
	}
	
	public static final class FWCOMPLIANCERULES
	{
		public static final String TABLE="FwComplianceRules";
		
		public static final String RULE_ID="RULE_ID";
		public static final String RULE_NAME="RULE_NAME";
		public static final String RULE_ANALYZER_CLASS="RULE_ANALYZER_CLASS";
		public static final String TAB_ID="TAB_ID";
		/**
		 * The constant is named CRITERIA but its value is CRITERIA_NAME, the same column name as
		 * FWSOURCECRITERIA.CRITERIA_NAME; code that builds a query from it addresses
		 * CRITERIA_NAME, never a column called CRITERIA.
		 */
		public static final String CRITERIA="CRITERIA_NAME";
	}
	
	public static final class FwCompliancePolicyResults
	{
		/**
		 * Unlike its siblings, this nested class has a mixed-case name, and its TABLE value is
		 * that same text.
		 */
		public static final String TABLE="FwCompliancePolicyResults";
		
		public static final String UNIQUE_ID="UNIQUE_ID";
		public static final String POLICY_ID="POLICY_ID";
		public static final String PERCENTAGE="PERCENTAGE";
	}
	
	//LINUX
	
	public static final class FWLINUXRULEEXECUTIONRESULTS
	{
		public static final String TABLE="FwLinuxRuleExecutionResults";
		
		public static final String HOST_ID="HOST_ID";
		public static final String HOST_NAME="HOST_NAME";
		/**
		 * This table names a rule by RULE_NAME rather than RULE_ID, the same column name
		 * FWRULEVSCLASSMAPPING uses.
		 */
		public static final String RULE_NAME="RULE_NAME";
		public static final String RULE_VALUE="RULE_VALUE"; 
		public static final String STATUS_MESSAGE="STATUS_MESSAGE";
		
	}
	
	//LINUX
	
	//FWCOMPLIANCERULESCHEDULES
	
	public static final class FWCOMPLIANCERULESCHEDULES
	{
		public static final String TABLE="FwComplianceRuleSchedules";
		
		/**
		 * SCHEDULE_ID also appears in FWCOMPLIANCEPOLICYCRITERIAVSSCHEDULE,
		 * FWCOMPLIANCERULESCHEDULEHISTORY and FWCOMPLIANCEANALYSISSCHEDULECONFIGURATION, so one
		 * value names the column in all four tables.
		 */
		public static final String SCHEDULE_ID="SCHEDULE_ID";
		public static final String PRIORITY_ID="PRIORITY_ID";
		public static final String SCHEDULE_NAME="SCHEDULE_NAME";
		public static final String SCHEDULE_CLASS="SCHEDULE_CLASS"; 
		
	}
	//FWCOMPLIANCERULESCHEDULES
	
	//FWCOMPLIANCEPOLICYCRITERIAVSSCHEDULE
	
	public static final class FWCOMPLIANCEPOLICYCRITERIAVSSCHEDULE
	{
		public static final String TABLE="FwCompliancePolicyCriteriaVsSchedule";
		
		public static final String SCHEDULE_ID="SCHEDULE_ID";
		public static final String RULE_ID="RULE_ID";
		/**
		 * The same column name is declared in FWCOMPLIANCERULESVSPOLICYCRITERIA, so either
		 * constant produces identical query text.
		 */
		public static final String POLICY_VS_CRITERIA_ID="POLICY_VS_CRITERIA_ID"; 
		
	}
	//FWCOMPLIANCEPOLICYCRITERIAVSSCHEDULE
	
	
	//FWCOMPLIANCERULESCHEDULEHISTORY
	
	public static final class FWCOMPLIANCERULESCHEDULEHISTORY
	{
		public static final String TABLE="FwComplianceRuleScheduleHistory";
		
		public static final String UNIQUE_ID="UNIQUE_ID";
		public static final String POLICY_ID="POLICY_ID";
		public static final String SCHEDULE_ID="SCHEDULE_ID";
		public static final String START_TIME="START_TIME";
		public static final String END_TIME="END_TIME"; 
		public static final String STATUS="STATUS"; 
		
	}
	//FWCOMPLIANCERULESCHEDULEHISTORY
	
	
	public static final class FWCOMPLIANCEPOLICY
	{
		/**
		 * This table name has no Fw prefix. ComplianceData passes this TABLE to DataObject.getRow
		 * and reads LAYOUT_ID from the returned row, so changing either value changes what that
		 * lookup reads. The IS_SECURITY_POSTURE column it also reads has no constant here and is
		 * written as a literal there.
		 */
		public static final String TABLE="CompliancePolicy";
		
		public static final String POLICY_ID="POLICY_ID";
		public static final String LAYOUT_ID="LAYOUT_ID";
		public static final String ICON_CLASS_NAME="ICON_CLASS_NAME";
		
		public static final String DESCRIPTION="DESCRIPTION"; 
	}
	
	public static final class COMPLIANCEPOLICYACT
	{
		/**
		 * This table name also lacks the Fw prefix, and it shares POLICY_ID with
		 * FWCOMPLIANCEPOLICY.
		 */
		public static final String TABLE="CompliancePolicyAct";
		
		public static final String POLICY_ID="POLICY_ID";
		public static final String ACT_ID="ACT_ID";
		public static final String PRIORITY_ID="PRIORITY_ID";
		public static final String ACT_NAME="ACT_NAME"; 
		public static final String DESCRIPTION="DESCRIPTION";	
	}
	
	//RuleManagement
	
	public static final class FWCUSTOMCOMPLIANCEPOLICYVSRULES
	{
		public static final String TABLE="FwCustomCompliancePolicyVsRules";
		
		public static final String UNIQUE_ID="UNIQUE_ID";
		public static final String RULE_ID="RULE_ID";
		public static final String POLICY_ID="POLICY_ID"; 
		
	}
	
	public static final class FWCOMPLIANCERULEPARAMS
	{
		public static final String TABLE="FwComplianceRuleParams";
		
		public static final String PARAM_ID="PARAM_ID";
		public static final String PARAM_NAME="PARAM_NAME";
		public static final String PARAM_TYPE="PARAM_TYPE"; 
		
	}
	
	public static final class FWCOMPLIANCERULEPARAMMAPPING
	{
		public static final String TABLE="FwComplianceRuleParamMapping";
		
		public static final String MAP_ID="MAP_ID";
		public static final String RULE_ID="RULE_ID";
		public static final String POLICY_ID="POLICY_ID";
		/**
		 * PARAM_ID is also the id column of FWCOMPLIANCERULEPARAMS. This mapping table carries
		 * RULE_ID and POLICY_ID too, so one row ties a parameter to a rule within a policy.
		 */
		public static final String PARAM_ID="PARAM_ID";
		public static final String PARAM_VALUE="PARAM_VALUE"; 
		public static final String DEFAULT_VALUE="DEFAULT_VALUE";
		public static final String IS_VIEW="IS_VIEW"; 
	}
	//RuleManagement	

	
	
	//ComplianceActManagement
	
	public static final class FWCOMPLIANCEACTVERIFICATIONMODES
	{
		public static final String TABLE="FwComplianceActVerificationModes";
		
		public static final String MODE_ID="MODE_ID";
		public static final String NAME="NAME"; 
	}
	
	public static final class FWCOMPLIANCEACTVSMODE
	{
		public static final String TABLE="FwComplianceActVsMode";
		
		public static final String UNIQUE_ID="UNIQUE_ID";
		public static final String ACT_ID="ACT_ID";
		public static final String MODE_ID="MODE_ID"; 
	}
	
	public static final class FWCOMPLIANCEDOCUMENTS
	{
		public static final String TABLE="FwComplianceDocuments";
		
		public static final String DOCUMENT_ID="DOCUMENT_ID";
		public static final String FILE_NAME="FILE_NAME";
		public static final String UPLOADED_FILE_NAME="UPLOADED_FILE_NAME"; 
		public static final String ACT_ID="ACT_ID";
	}
	
	public static final class FWCOMPLIANCEACTVSRULES
	{
		public static final String TABLE="FwComplianceActVsRules";

		/**
		 * Only the two id columns are declared here, with no UNIQUE_ID, unlike
		 * FWCOMPLIANCEACTVSMODE and FWCOMPLIANCEACTVSPRODUCTS.
		 */
		public static final String RULE_ID="RULE_ID";
		public static final String ACT_ID="ACT_ID";
		
	}
	
	//ComplianceActManagement
	
	
	//Results and result Details
	
	public static final class FWCOMPLIANCERULERESULTS
	{
		public static final String TABLE="FwComplianceRuleResults";
		
		public static final String RESULT_ID="RESULT_ID";
		public static final String RULE_ID="RULE_ID";
		public static final String RESULT_STATUS="RESULT_STATUS";
		public static final String SOURCE="SOURCE"; 
		
	}
	
	public static final class FWCOMPLIANCERULERESULTDETAILS
	{
		public static final String TABLE="FwComplianceRuleResultDetails";
		public static final String RESULT_DATA_ID="RESULT_DATA_ID";
		/**
		 * RESULT_ID is also declared in FWCOMPLIANCERULERESULTS, so the same column name appears
		 * in both result tables.
		 */
		public static final String RESULT_ID="RESULT_ID";
		public static final String STATUS="STATUS"; 
		public static final String OBJECT="OBJECT";  
		
	}
	
	//Results and result Details
	
	//Common
	
	public static class FWRULEVSCLASSMAPPING
	{
		/**
		 * This nested class, like POLICY_VS_UNIQUE_NAME, is declared without final, so it can be
		 * extended. Its constants stay final either way.
		 */
		public static final String TABLE="FwRuleVsClassMapping";
		
		public static final String RULE_NAME="RULE_NAME";
		public static final String ANALYZER_CLASS_NAME="ANALYZER_CLASS_NAME";  
		
	}
	public static final class FWSOURCECRITERIA
	{
		public static final String TABLE="FwSourceCriteria";
		
		public static final String CRITERIA_ID="CRITERIA_ID";
		public static final String CRITERIA_NAME="CRITERIA_NAME"; 
		public static final String PRODUCT_ID="PRODUCT_ID";
	}
	
	public static final class FWCOMPLIANCERULESVSPOLICYCRITERIA
	{
		public static final String TABLE="FwComplianceRulesVsPolicyCriteria";

		public static final String MAP_ID="MAP_ID";
		/**
		 * POLICY_VS_CRITERIA_ID is shared with FWCOMPLIANCEPOLICYCRITERIAVSSCHEDULE, and RULE_ID
		 * with the other rule tables.
		 */
		public static final String POLICY_VS_CRITERIA_ID="POLICY_VS_CRITERIA_ID";
		public static final String RULE_ID="RULE_ID"; 
		public static final String RULE_CRITERIA_ANALYZER_CLASS="RULE_CRITERIA_ANALYZER_CLASS";
	}
	
	public static final class FWCOMPLIANCERULEVSPOLICY
	{
		public static final String TABLE="FwComplianceRuleVsPolicy";
		
		public static final String MAP_ID="MAP_ID";
		public static final String RESPONSE_TYPE="RESPONSE_TYPE"; 
		public static final String RULE_ID="RULE_ID";
		public static final String POLICY_ID="POLICY_ID";
	} 
	
	public static final class FWCOMPLIANCERULEPOLICYVSCOLUMNMAPPING
	{
		public static final String TABLE="FwComplianceRulePolicyVsColumnMapping"; 
		
		public static final String MAP_ID="MAP_ID";
		public static final String RULE_VS_POLICY_MAP_ID="RULE_VS_POLICY_MAP_ID";
		public static final String COLUMN_NAME="COLUMN_NAME"; 

	} 
	
	public static final class FWCOMPLIANCEPOLICYVSCRITERIA
	{
		public static final String TABLE="FwCompliancePolicyVsCriteria";
		
		public static final String MAP_ID="MAP_ID";
		public static final String CRITERIA_ID="CRITERIA_ID";
		public static final String POLICY_ID="POLICY_ID"; 
	}
	
	//Common
	
	public static final class FWCOMPLIANCEANALYSISSCHEDULECONFIGURATION
	{
		/**
		 * The value starts with an upper-case FW rather than the Fw prefix used elsewhere. It is
		 * used exactly as written.
		 */
		public static final String TABLE="FWComplianceAnalysisScheduleConfiguration";
		public static final String CONFIGURATION_ID="CONFIGURATION_ID";
		public static final String COMPLIANCE_POLICY_ID="COMPLIANCE_POLICY_ID";
		public static final String SCHEDULE_ID="SCHEDULE_ID";
	}
	
	public static class  POLICY_VS_UNIQUE_NAME
	{
		/**
		 * The table name also starts with an upper-case FW, like
		 * FWCOMPLIANCEANALYSISSCHEDULECONFIGURATION.
		 */
		public static final String TABLE="FWCompliancePolicyVsUniqueName";
		public static final String POLICY_ID="POLICY_ID";
		public static final String UNIQUE_NAME="UNIQUE_NAME";
	}
	

}
