/*
 * Table names for the compliance reporter's data: policies and acts, report groups and their tabs,
 * tab products and criteria, report details, graphs and fields, user-selected fields, additional
 * criteria, management, schedules, export modes and country mapping. Values are mixed-case names,
 * apart from the two upper snake case names near the end.
 */
package com.calvodex.ads.fw.common.compliance.reporter.constants;

public class ComplianceTableNameConstants {

    public static final String COMPLIANCE_POLICY = "CompliancePolicy";
    public static final String COMPLIANCE_POLICY_ACT = "CompliancePolicyAct";
    public static final String COMPLIANCE_POLICY_ACT_TO_GROUP = "CompliancePolicyActToGroup";
    /**
     * The value puts group before policy, ComplianceReportGroupToPolicy, the reverse of the
     * constant's name.
     */
    public static final String COMPLIANCE_POLICY_TO_GROUP = "ComplianceReportGroupToPolicy";
    public static final String COMPLIANCE_REPORT_GROUP = "ComplianceReportGroup";
    public static final String COMPLIANCE_REPORT_GROUP_VS_TAB = "ComplianceReportGroupVsTab";
    public static final String COMPLIANCE_TABS = "ComplianceTabs";
    public static final String COMPLIANCE_TAB_VS_PRODUCTS = "ComplianceTabVsProducts";
    public static final String COMPLIANCE_REPORT_GROUP_CRITERIA = "ComplianceReportGroupCriteria";
    public static final String COMPLIANCE_REPORT_DETAILS = "ComplianceReportDetails";
    public static final String COMPLIANCE_REPORT_GRAPH_DETAILS = "ComplianceReportGraphDetails";
    public static final String COMPLIANCE_REPORT_VS_FIELDS = "ComplianceReportVsFields";
    public static final String COMPLIANCE_REPORT_FIELD_DETAILS = "ComplianceReportFieldDetails";
    /**
     * The value is ComplianceReportUserSelectedFields, shorter than the constant's name.
     */
    public static final String COMPLIANCE_USER_SELECTED_REPORT_FIELD_DETAILS = "ComplianceReportUserSelectedFields";
    public static final String COMPLIANCE_CATEGORY_CRITERIA = "ComplianceCategoryCriteria";
    public static final String COMPLIANCE_REPORT_GROUP_VS_CRITERIA_COMPONENT = "ComplianceReportGroupVsCriteriaComponent";
    public static final String COMPLIANCE_ADDITIONAL_CRITERIA_COMPONENT = "ComplianceAdditionalCriteriaComponent";
    public static final String COMPLIANCE_ADDITIONAL_CRITERIA_FIELDS = "ComplianceAdditionalCriteriaFields";
    public static final String MANAGE_COMPLIANCE_TABLE = "MANAGE_COMPLIANCE";
    public static final String COMPLIANCE_SCHEDULE_TABLE = "COMPLIANCE_SCHEDULE";
    /**
     * These two values carry an ADS prefix not present in the constant names.
     */
    public static final String COMPLIANCE_EXPORT_MODES_TABLE = "ADSComplianceExportModes";
    public static final String COMPLIANCE_COUNTRY_MAPPING = "ADSComplianceVsCountry";


}
