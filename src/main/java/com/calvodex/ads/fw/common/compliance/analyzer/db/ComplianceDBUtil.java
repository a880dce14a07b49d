/*
 * Builds select queries over the compliance policy tables, runs them through the persistence layer
 * and returns the resulting DataObjects, plus a few helpers that read those objects. Most lookups
 * go through the two flag-driven getComplianceAnalyzerDataObject overloads. Both start at
 * CompliancePolicy, take either the custom-rule or the act-based join chain, add optional join
 * groups, and then merge a policy filter with caller criteria. A static product list is shared
 * state: getComplianceTabsDataObject fills it on first use and isSourceConfigured reads it, so the
 * source check expects a tabs query, normally through isSourceConfiguredDataObject, to have run
 * first. Source selections are decoded from the JSON stored in
 * ComplianceCategoryCriteria.REPORT_CRITERIA.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static; the only state is the product list below, which all callers in the
 * process share.
 */
public class ComplianceDBUtil {
    /**
     * Holds the PRODUCT_ID values of products linked to ComplianceTabs rows whose SOURCE_SELECTION
     * is compared with null. This file only appends to it. An empty list is read as "not loaded
     * yet", so if loading finds no products, the query runs again on the next tabs lookup.
     */
    private static List<Long>  sourceSelectionProducts = new ArrayList<Long>();
    /**
     * Full load for one policy, or for every policy when the id is null. It requests every
     * optional join group except tab data, selects all columns and adds no extra criteria. With 13
     * arguments, the call resolves to the overload without isRuleCriteriaDataRequired.
     */
    public static DataObject getComplianceAnalyzerDataObject(Long compliancePolicyId, boolean isCustomCompliance) throws DataAccessException
    {
        return getComplianceAnalyzerDataObject(compliancePolicyId, isCustomCompliance, null, null, true, true, true, true, true, true, true, true, false);
    }

    public static DataObject getComplianceAnalyzerRuleDataObject(Long compliancePolicyId, boolean isCustomCompliance, Long actId) throws DataAccessException
    {
        // Narrows the result to one act by CompliancePolicyAct.ACT_ID, ANDed with the policy
        // filter when compliancePolicyId is set. Besides the base rule chain, only the
        // rule-parameter join group is requested.
        Criteria criteria = new Criteria(Column.getColumn("CompliancePolicyAct", "ACT_ID"), actId, 0);
        return getComplianceAnalyzerDataObject(compliancePolicyId, isCustomCompliance, null, criteria, true, true, false, false, false, false, false, false, false);
    }

    /**
     * Schedule view of a policy. The schedule and selected-source join groups are added to the
     * query, but the column list keeps only FwComplianceRuleSchedules and
     * FwComplianceRuleScheduleHistory columns in the result.
     */
    public static DataObject getComplianceAnalyzerScheduleDataObject(Long compliancePolicyId, boolean isCustomCompliance) throws DataAccessException {
        List<Column> columnList = new ArrayList<>();
        columnList.add(Column.getColumn("FwComplianceRuleSchedules", "*"));
        columnList.add(Column.getColumn("FwComplianceRuleScheduleHistory", "*"));
        return getComplianceAnalyzerDataObject(compliancePolicyId, isCustomCompliance, columnList, null, false, false, true, false, false, false, true, false, false);
    }

    /**
     * Returns the history rows for one schedule, read directly from
     * FwComplianceRuleScheduleHistory with no joins.
     */
    public static DataObject getComplianceAnalyzerScheduleHistoryDataObject(Long scheduleId) throws DataAccessException
    {
        Criteria criteria = new Criteria(Column.getColumn("FwComplianceRuleScheduleHistory", "SCHEDULE_ID"), scheduleId, 0);
        return CommonUtil.getPersistence().get("FwComplianceRuleScheduleHistory", criteria);
    }

    /**
     * Returns policies joined with their acts, ordered by ACT_NAME. Unlike the flag-driven
     * overloads, the id filter sits on CompliancePolicyAct.POLICY_ID. A null id leaves the query
     * unfiltered, so every policy comes back.
     */
    public static DataObject getComplianceAnalyzerDataObject(Long compliancePolicyId) throws DataAccessException
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CompliancePolicy"));
        Criteria criteria = compliancePolicyId != null ? new Criteria(Column.getColumn("CompliancePolicyAct", "POLICY_ID"), compliancePolicyId, 0) : null;
        selectQuery.addJoin(new Join("CompliancePolicy", "CompliancePolicyAct", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("CompliancePolicyAct", "ACT_NAME"), true));
        if (criteria != null) {
            selectQuery.setCriteria(criteria);
        }
        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * Walks from a schedule to its rules through FwComplianceRuleVsSchedule. With
     * isPolicyDataRequired, the chain continues from rule to act mapping, to act, to policy, so
     * the owning policies arrive in the same DataObject.
     */
    public static DataObject getComplianceAnalyzerScheduleDetailsDataObject(Long scheduleId, boolean isPolicyDataRequired) throws DataAccessException
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwComplianceRuleSchedules"));
        Criteria criteria = new Criteria(Column.getColumn("FwComplianceRuleSchedules", "SCHEDULE_ID"), scheduleId, 0);
        selectQuery.addJoin(new Join("FwComplianceRuleSchedules", "FwComplianceRuleVsSchedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
        selectQuery.addJoin(new Join("FwComplianceRuleVsSchedule", "FwComplianceRules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        if(isPolicyDataRequired)
        {
            selectQuery.addJoin(new Join("FwComplianceRules", "FwComplianceActVsRules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            selectQuery.addJoin(new Join("FwComplianceActVsRules", "CompliancePolicyAct", new String[]{"ACT_ID"}, new String[]{"ACT_ID"}, 1));
            selectQuery.addJoin(new Join("CompliancePolicyAct", "CompliancePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 1));
        }
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(criteria);
        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * Builds one query rooted at CompliancePolicy whose joins are chosen by the flags. Every join
     * uses type 1, the same type used for all related tables, so a policy with no rows in an
     * optional table is still returned. Non-custom results are ordered by ACT_ID last, after the
     * report sort when present.
     */
    public static DataObject getComplianceAnalyzerDataObject(Long compliancePolicyId, boolean isCustomCompliance, List<Column> columnList, Criteria inputCriteria, boolean isRuleDataRequired, boolean isRuleParamDataRequired, boolean isScheduleDataRequired, boolean isActModeRequired, boolean isDocumentRepositoryRequired, boolean isReportDataRequired, boolean isSelectedSourceCriteriaRequired, boolean isProductMappingRequired, boolean isTabDataRequired) throws DataAccessException {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CompliancePolicy"));
        // The filter is on the root CompliancePolicy table, so it applies on both the custom and
        // non-custom paths.
        Criteria criteria = compliancePolicyId != null ? new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), compliancePolicyId, 0) : null;
        // Custom policies reach rules directly through FwCustomCompliancePolicyVsRules. Non-custom
        // policies reach them through CompliancePolicyAct and FwComplianceActVsRules. The later
        // groups that join from CompliancePolicyAct start from a table that only the second branch
        // adds.
        if(isCustomCompliance){
            selectQuery.addJoin(new Join("CompliancePolicy", "FwCustomCompliancePolicyVsRules", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 1));
            selectQuery.addJoin(new Join("FwCustomCompliancePolicyVsRules", "FwComplianceRules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        }
        else{
            selectQuery.addJoin(new Join("CompliancePolicy", "CompliancePolicyAct", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 1));
            selectQuery.addJoin(new Join("CompliancePolicyAct", "FwComplianceActVsRules", new String[]{"ACT_ID"}, new String[]{"ACT_ID"}, 1));
            selectQuery.addJoin(new Join("FwComplianceActVsRules", "FwComplianceRules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        }
        // Tabs are matched to rules on TAB_ID, so this group needs FwComplianceRules, which both
        // branches join.
        if(isTabDataRequired)
        {
            selectQuery.addJoin(new Join("FwComplianceRules", "ComplianceTabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, 1));
        }
        if(isProductMappingRequired){
            selectQuery.addJoin(new Join("CompliancePolicyAct", "FwComplianceActVsProducts", new String[]{"ACT_ID"}, new String[]{"ACT_ID"}, 1));
            selectQuery.addJoin(new Join("FwComplianceActVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
        }
        // Schedule data hangs off each rule: the rule joins to its schedule mapping, then to the
        // schedule, then to its history rows. A rule with several schedules or history entries
        // therefore yields several joined rows.
        if(isScheduleDataRequired){
            selectQuery.addJoin(new Join("FwComplianceRules", "FwComplianceRuleVsSchedule", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            selectQuery.addJoin(new Join("FwComplianceRuleVsSchedule", "FwComplianceRuleSchedules", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
            selectQuery.addJoin(new Join("FwComplianceRuleSchedules", "FwComplianceRuleScheduleHistory", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
        }
        if(isActModeRequired){
            selectQuery.addJoin(new Join("CompliancePolicyAct", "FwComplianceActVsMode", new String[]{"ACT_ID"}, new String[]{"ACT_ID"}, 1));
            selectQuery.addJoin(new Join("FwComplianceActVsMode", "FwComplianceActVerificationModes", new String[]{"MODE_ID"}, new String[]{"MODE_ID"}, 1));
        }
        if(isDocumentRepositoryRequired){
            selectQuery.addJoin(new Join("CompliancePolicyAct", "FwComplianceDocuments", new String[]{"ACT_ID"}, new String[]{"ACT_ID"}, 1));
        }
        if(isRuleParamDataRequired){
            selectQuery.addJoin(new Join("FwComplianceRules", "FwComplianceRuleParamMapping", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            selectQuery.addJoin(new Join("FwComplianceRuleParamMapping", "FwComplianceRuleParams", new String[]{"PARAM_ID"}, new String[]{"PARAM_ID"}, 1));
        }
        // Report components are reached differently per branch. Non-custom goes from act to its
        // group mapping; custom goes from policy to layout, tabs, containers and components. Both
        // paths end at ADSModuleVsComponent, so the two shared joins below apply either way, and
        // REPORT_ID is added as a sort key.
        if(isReportDataRequired){
            if(!isCustomCompliance){
                selectQuery.addJoin(new Join("CompliancePolicyAct", "CompliancePolicyActToGroup", new String[]{"ACT_ID"}, new String[]{"ACT_ID"}, 1));
                selectQuery.addJoin(new Join("CompliancePolicyActToGroup", "ADSModuleVsComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 1));
            }
            else{
                selectQuery.addJoin(new Join("CompliancePolicy", "ADSLayout", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 1));
                selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutTabs", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 1));
                selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabVsContainer", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, 1));
                selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSContainerVsComponent", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, 1));
                selectQuery.addJoin(new Join("ADSContainerVsComponent", "ADSModuleVsComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 1));
            }
            selectQuery.addJoin(new Join("ADSModuleVsComponent", "ComplianceReportGroup", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 1));
            selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportDetails", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 1));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceReportDetails","REPORT_ID"), true));
        }

        // The condition equals "not (report data and custom)". With report and custom both true,
        // the custom report branch above has already joined ADSLayout, so it is not added again.
        // Every other combination adds it here; for example, custom=true with report=false adds
        // it, and custom=false with report=true adds it.
        if(isSelectedSourceCriteriaRequired){
            if(!isReportDataRequired || (isReportDataRequired && !isCustomCompliance)){
                selectQuery.addJoin(new Join("CompliancePolicy", "ADSLayout", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 1));
            }
            selectQuery.addJoin(new Join("ADSLayout", "ComplianceCategoryCriteria", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 1));
        }

        // A null columnList selects every column of every joined table; otherwise only the given
        // columns are fetched.
        if(columnList == null){
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        }
        else{
            selectQuery.addSelectColumns(columnList);
        }
        if(!isCustomCompliance){
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("CompliancePolicyAct", "ACT_ID"), true));
        }

        // If policy ID is null and inputCriteria is null
        if(compliancePolicyId == null && inputCriteria == null){
            criteria = null;
        }
        // If policyId is null and inputCriteria is not null
        else if(compliancePolicyId == null && inputCriteria != null)
        {
            criteria = inputCriteria;
        }
        // If policyId is not null and inputCriteria is not null
        else if(compliancePolicyId != null && inputCriteria != null){
            // When both are present, the policy filter is ANDed with the caller's. For example,
            // policy 10 plus an ACT_ID criteria returns only that act's rows within policy 10.
            criteria = criteria.and(inputCriteria);
        }

        // With an id and no inputCriteria, none of the branches above fire, and the policy filter
        // built at the top is used on its own.
        if (criteria != null) {
            selectQuery.setCriteria(criteria);
        }
        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * Collects domain names for the sources selected in each matching policy's
     * ComplianceCategoryCriteria rows. With an id the filter is that policy; without one, every
     * enabled policy is included. Names are appended as they are found, so duplicates across
     * policies stay in the array.
     */
    public static JSONArray getConfiguredSourceList(Long policyID){
        JSONArray sourceList = new JSONArray();
        try{
            Criteria sourceCriteria;
            if(policyID != null){
                sourceCriteria = new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), policyID, 0);
            }
            else{
                sourceCriteria = new Criteria(Column.getColumn("CompliancePolicy", "IS_ENABLED"), true, 0);
            }
            // Fetches the three tables in one call using the policy-level criteria; the criteria
            // rows are then read from the returned DataObject.
            DataObject criteriaDataObject = CommonUtil.getPersistence().get(Arrays.asList("ComplianceCategoryCriteria","ADSLayout","CompliancePolicy"), sourceCriteria);
            Iterator sourceIterator = criteriaDataObject.getRows("ComplianceCategoryCriteria");
            while (sourceIterator.hasNext()){
                Row categoryCriteriaRow = (Row) sourceIterator.next();
                // REPORT_CRITERIA must hold a JSON object with a SELECTED_ELEMENTS array.
                // org.json's getJSONArray throws an unchecked JSONException when the key is
                // missing or is not an array, and only DataAccessException is caught below.
                JSONObject sourceData = new JSONObject((String) categoryCriteriaRow.get("REPORT_CRITERIA"));
                JSONArray distinguishedSourceList = sourceData.getJSONArray("SELECTED_ELEMENTS");
                for(int j = 0; j < distinguishedSourceList.length(); j++){
                    // Each element string is passed to ComplianceRuleADGPOUtil.getDomainName, and
                    // the list stores that result rather than the raw element.
                    sourceList.put(ComplianceRuleADGPOUtil.getDomainName(distinguishedSourceList.getString(j)));
                }
            }
        }
        catch (DataAccessException e) {
            // A DataAccessException is only printed. The caller gets whatever was collected before
            // it, which is an empty array when the query itself fails.
            e.printStackTrace();
        }
        return sourceList;
    }

    /**
     * Returns true only when a CompliancePolicy row matches both the id and IS_PREDEFINED = true;
     * an id with no matching row gives false.
     */
    public static boolean isPredefinedCompliance(Long policyId) throws DataAccessException{
        Criteria criteria = new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"),policyId,0);
        criteria = criteria.and(new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"),true,0));
        return !CommonUtil.getPersistence().get("CompliancePolicy",criteria).isEmpty();
    }

	/**
	 * 14-argument variant, selected by the extra isRuleCriteriaDataRequired flag. For non-custom
	 * policies it also joins the rule-to-policy mappings and FwCompliancePolicyVsCriteria and
	 * sorts by act PRIORITY_ID. Schedules and history are reached through that criteria mapping
	 * rather than through the rule.
	 */
	public static DataObject getComplianceAnalyzerDataObject(Long compliancePolicyId, boolean isCustomCompliance, List<Column> columnList, Criteria inputCriteria, boolean isRuleDataRequired, boolean isRuleParamDataRequired, boolean isScheduleDataRequired, boolean isActModeRequired, boolean isDocumentRepositoryRequired, boolean isReportDataRequired, boolean isSelectedSourceCriteriaRequired, boolean isProductMappingRequired, boolean isRuleCriteriaDataRequired, boolean isTabDataRequired) throws DataAccessException
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CompliancePolicy"));
		// The policy filter is on CompliancePolicy.POLICY_ID, the root table, so it applies to
		// both custom and non-custom compliance.
		Criteria criteria = compliancePolicyId != null ? new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), compliancePolicyId, QueryConstants.EQUAL) : null;

		if (isCustomCompliance)
		{
			selectQuery.addJoin(new Join("CompliancePolicy", "FwCustomCompliancePolicyVsRules", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 1));
			selectQuery.addJoin(new Join("FwCustomCompliancePolicyVsRules", "FwComplianceRules", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 1));
		}
		else
		{
			selectQuery.addJoin(new Join("CompliancePolicy", "CompliancePolicyAct", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 1));
			selectQuery.addJoin(new Join("CompliancePolicyAct", "FwComplianceActVsRules", new String[] { "ACT_ID" }, new String[] { "ACT_ID" }, 1));
			selectQuery.addJoin(new Join("FwComplianceActVsRules", "FwComplianceRules", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 1));
			
			// The schedule and rule-criteria groups further down start from the two tables joined
			// here, and these joins are added only in this non-custom branch.
			selectQuery.addJoin(new Join("FwComplianceRules", "FwComplianceRuleVsPolicy", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 1));
			selectQuery.addJoin(new Join("FwComplianceRuleVsPolicy", "FwCompliancePolicyVsCriteria", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 1));
			
			// PRIORITY_ID is the first sort column added; the REPORT_ID sort, when report data is
			// requested, is added after it.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("CompliancePolicyAct", "PRIORITY_ID"), true));
		}
		
		if(isProductMappingRequired)
		{
			selectQuery.addJoin(new Join("CompliancePolicyAct", "FwComplianceActVsProducts", new String[] { "ACT_ID" }, new String[] { "ACT_ID" }, 1));
			selectQuery.addJoin(new Join("FwComplianceActVsProducts", "ADSProducts", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, 1));
		}

		if (isScheduleDataRequired)
		{
			// The schedule mapping matches its POLICY_VS_CRITERIA_ID to
			// FwCompliancePolicyVsCriteria.MAP_ID. History rows attach to the criteria mapping on
			// POLICY_ID rather than SCHEDULE_ID.
			selectQuery.addJoin(new Join("FwCompliancePolicyVsCriteria", "FwCompliancePolicyCriteriaVsSchedule", new String[] { "MAP_ID" }, new String[] { "POLICY_VS_CRITERIA_ID" }, 1));
			selectQuery.addJoin(new Join("FwCompliancePolicyCriteriaVsSchedule", "FwComplianceRuleSchedules", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
			selectQuery.addJoin(new Join("FwCompliancePolicyVsCriteria", "FwComplianceRuleScheduleHistory", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 1));
		}

		if (isActModeRequired)
		{
			selectQuery.addJoin(new Join("CompliancePolicyAct", "FwComplianceActVsMode", new String[] { "ACT_ID" }, new String[] { "ACT_ID" }, 1));
			selectQuery.addJoin(new Join("FwComplianceActVsMode", "FwComplianceActVerificationModes", new String[] { "MODE_ID" }, new String[] { "MODE_ID" }, 1));
		}

		if (isDocumentRepositoryRequired)
		{
			selectQuery.addJoin(new Join("CompliancePolicyAct", "FwComplianceDocuments", new String[] { "ACT_ID" }, new String[] { "ACT_ID" }, 1));
		}

		if (isRuleParamDataRequired)
		{
			selectQuery.addJoin(new Join("FwComplianceRules", "FwComplianceRuleParamMapping", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 1));
			selectQuery.addJoin(new Join("FwComplianceRuleParamMapping", "FwComplianceRuleParams", new String[] { "PARAM_ID" }, new String[] { "PARAM_ID" }, 1));
		}
		
		if (isRuleCriteriaDataRequired)
		{
			// Rule-criteria mappings match POLICY_VS_CRITERIA_ID to the criteria mapping's MAP_ID.
			// Column mappings match RULE_VS_POLICY_MAP_ID to FwComplianceRuleVsPolicy.MAP_ID.
			// FwSourceCriteria is joined by CRITERIA_ID.
			selectQuery.addJoin(new Join("FwCompliancePolicyVsCriteria", "FwComplianceRulesVsPolicyCriteria", new String[] { "MAP_ID" }, new String[] { "POLICY_VS_CRITERIA_ID" }, 1));
			selectQuery.addJoin(new Join("FwComplianceRuleVsPolicy", "FwComplianceRulePolicyVsColumnMapping", new String[] { "MAP_ID" }, new String[] { "RULE_VS_POLICY_MAP_ID" }, 1));
			
			selectQuery.addJoin(new Join("FwCompliancePolicyVsCriteria", "FwSourceCriteria", new String[] { "CRITERIA_ID" }, new String[] { "CRITERIA_ID" }, 1));
		}
		
		if(isTabDataRequired)
		{
			// Tabs are matched to FwSourceCriteria by CRITERIA_NAME, and that table is joined only
			// in the rule-criteria group above. This join passes type 2, where the other joins
			// here pass 1.
			selectQuery.addJoin(new Join("FwSourceCriteria", "ComplianceTabs", new String[] { "CRITERIA_NAME" }, new String[] { "CRITERIA_NAME" }, 2));
		}
		
		if (isReportDataRequired)
		{
			if (!isCustomCompliance)
			{
				selectQuery.addJoin(new Join("CompliancePolicyAct", "CompliancePolicyActToGroup", new String[] { "ACT_ID" }, new String[] { "ACT_ID" }, 1));
				selectQuery.addJoin(new Join("CompliancePolicyActToGroup", "ADSModuleVsComponent", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 1));
			}
			else
			{
				selectQuery.addJoin(new Join("CompliancePolicy", "ADSLayout", new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, 1));
				selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutTabs", new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, 1));
				selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabVsContainer", new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, 1));
				selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSContainerVsComponent", new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, 1));
				selectQuery.addJoin(new Join("ADSContainerVsComponent", "ADSModuleVsComponent", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 1));
			}
			selectQuery.addJoin(new Join("ADSModuleVsComponent", "ComplianceReportGroup", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 1));
			selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportDetails", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 1));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), true));
		}
		
		if (isSelectedSourceCriteriaRequired)
		{
			// ADSLayout is already joined for custom compliance report data
			if (!isReportDataRequired || (isReportDataRequired && !isCustomCompliance))
			{
				selectQuery.addJoin(new Join("CompliancePolicy", "ADSLayout", new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, 1));
			}
			selectQuery.addJoin(new Join("ADSLayout", "ComplianceCategoryCriteria", new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, 1));
		}

		if (columnList == null)
		{
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		}
		else
		{
			selectQuery.addSelectColumns(columnList);
		}

		// A null compliancePolicyId leaves criteria null from the start, so only the two cases
		// with inputCriteria need handling here. With an id and no inputCriteria, the policy
		// filter stays as built.
		if (compliancePolicyId == null && inputCriteria != null)
		{
			criteria = inputCriteria;
		}
		else if (compliancePolicyId != null && inputCriteria != null)
		{
			criteria = criteria.and(inputCriteria);
		}

		if (criteria != null)
		{
			selectQuery.setCriteria(criteria);
		}

		return CommonUtil.getPersistence().get(selectQuery);
	}

	/**
	 * Returns policies joined with their category criteria rows on LAYOUT_ID, limited to the
	 * columns needed to read source selections. The caller's criteria is applied as given, so its
	 * columns must belong to tables in this query.
	 */
	public static DataObject getSourceConfiguredDataObject(Criteria customCriteria) throws DataAccessException
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CompliancePolicy"));
		selectQuery.addJoin(new Join(Table.getTable("CompliancePolicy"), Table.getTable("ComplianceCategoryCriteria"), new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, 1));
		selectQuery.addSelectColumn(Column.getColumn("ComplianceCategoryCriteria", "LAYOUT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "POLICY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "LAYOUT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ComplianceCategoryCriteria", "TAB_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ComplianceCategoryCriteria", "REPORT_CRITERIA"));
		selectQuery.setCriteria(customCriteria);
           try
           {
                // When the EXTENSION feature is on, each policy's installed-extension rows and two
                // of their columns are added. Any exception from the feature check or the join
                // setup is swallowed, and the query still runs with whatever was added before it.
                if (ObjectFactory.getInstance().getFeatureAdapter().isEnabled("EXTENSION"))
                {
                    selectQuery.addJoin(new Join("CompliancePolicy", "FwComplianceVsInstalledExtension", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 1));
                    selectQuery.addSelectColumn(Column.getColumn("FwComplianceVsInstalledExtension", "UNIQUE_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("FwComplianceVsInstalledExtension", "EXTENSION_UID"));
                }
		   }
		   catch (Exception e){
		
		   }
		return CommonUtil.getPersistence().get(selectQuery);
	}
	
	/**
	 * Returns policies joined through layout containers and their components to
	 * ComplianceReportGroup. Results are restricted to groups whose PRODUCT_ID is in the shared
	 * source-selection product list.
	 */
	public static DataObject getComplianceTabsDataObject(Criteria customCriteria) throws DataAccessException{
	    // product list is loaded lazily on first use
	    if(sourceSelectionProducts.isEmpty())
	    {
	        setSourceSelectionProducts();
	    }
	        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CompliancePolicy"));
	        selectQuery.addJoin(new Join("CompliancePolicy", "ADSLayoutContainers", new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, 1));
	        selectQuery.addJoin(new Join("ADSLayoutContainers","ADSContainerVsComponent",new String[] {"CONTAINER_ID"},new String[] {"CONTAINER_ID"},1));
	        selectQuery.addJoin(new Join("ADSContainerVsComponent","ComplianceReportGroup",new String[] {"COMPONENT_ID"},new String[] {"COMPONENT_ID"},1));
	        selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "POLICY_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "LAYOUT_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers","LAYOUT_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("ADSContainerVsComponent","COMPONENT_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("ADSContainerVsComponent","CONTAINER_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers","CONTAINER_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("ADSContainerVsComponent","MODULE_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("ComplianceReportGroup","COMPONENT_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("ComplianceReportGroup","PRODUCT_ID"));
	        // With no caller criteria, the product IN-filter stands alone; otherwise it is ANDed
	        // onto the caller's. For example, a caller criteria on POLICY_ID plus products [3, 7]
	        // gives that POLICY_ID condition AND PRODUCT_ID in (3, 7).
	        if(customCriteria == null)
               {
	            customCriteria = new Criteria(Column.getColumn("ComplianceReportGroup", "PRODUCT_ID"),sourceSelectionProducts.toArray(),QueryConstants.IN);
	        }else{
	            customCriteria = customCriteria.and(new Criteria(Column.getColumn("ComplianceReportGroup", "PRODUCT_ID"),sourceSelectionProducts.toArray(),QueryConstants.IN));
	        }
	        selectQuery.setCriteria(customCriteria);
	        
	    return CommonUtil.getPersistence().get(selectQuery);
	    
	}
	
	
	/**
	 * Builds the combined DataObject that isSourceConfigured reads. The tabs query result has the
	 * category-criteria query result appended, so one object carries both ComplianceReportGroup
	 * and ComplianceCategoryCriteria rows. Both queries receive the same customCriteria, and
	 * CompliancePolicy is the table they have in common. The tabs call also loads the shared
	 * product list.
	 */
	public static DataObject isSourceConfiguredDataObject(Criteria customCriteria) throws DataAccessException{
	    DataObject sourceConfiguredDataObject = getComplianceTabsDataObject(customCriteria);
	    sourceConfiguredDataObject.append(getSourceConfiguredDataObject(customCriteria));
	    // Records on the merged object the same LAYOUT_ID join between CompliancePolicy and
	    // ComplianceCategoryCriteria that getSourceConfiguredDataObject used.
	    sourceConfiguredDataObject.addJoin(new Join(Table.getTable("CompliancePolicy"), Table.getTable("ComplianceCategoryCriteria"), new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, 1));
	    return sourceConfiguredDataObject;
	}
	
	/**
	 * Returns every policy with its layout name, its flags and its category criteria rows, with no
	 * filter. ADSLayout is joined with type 2, while the criteria join passes type 1.
	 */
	public static DataObject getComplianceDataObjectForGlobalSearch() throws DataAccessException
    	{
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CompliancePolicy"));
    		selectQuery.addJoin(new Join("CompliancePolicy", "ADSLayout", new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, 2));
        	selectQuery.addJoin(new Join(Table.getTable("CompliancePolicy"), Table.getTable("ComplianceCategoryCriteria"), new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, 1));
    		selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "POLICY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "LAYOUT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"));
            selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "IS_ANALYSIS_SUPPORTED"));
            selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "IS_ENABLED"));
            selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "IS_SECURITY_POSTURE"));
            selectQuery.addSelectColumn(Column.getColumn("ADSLayout", "LAYOUT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSLayout", "LAYOUT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ComplianceCategoryCriteria", "LAYOUT_ID"));
        	selectQuery.addSelectColumn(Column.getColumn("ComplianceCategoryCriteria", "TAB_ID"));
        	selectQuery.addSelectColumn(Column.getColumn("ComplianceCategoryCriteria", "REPORT_CRITERIA"));
    		DataObject complianceGlobalSearchDataObject = CommonUtil.getPersistence().get(selectQuery);
    		return complianceGlobalSearchDataObject;
    	}
	
	/**
	 * Loads the PRODUCT_IDs reached from ComplianceTabs through ComplianceReportGroupVsTab and
	 * ComplianceReportGroup to ADSProducts, for tabs whose SOURCE_SELECTION is compared with null.
	 * Each call appends its ids to whatever the shared list already holds. Any failure is rethrown
	 * wrapped in a RuntimeException.
	 */
	public static void setSourceSelectionProducts()
	   {
	    try{
	           SelectQuery sq = new SelectQueryImpl(Table.getTable("ComplianceTabs"));
	           sq.addJoin(new Join("ComplianceTabs", "ComplianceReportGroupVsTab", new String[] {"TAB_ID"}, new String[] {"TAB_ID"}, 2));
	           sq.addJoin(new Join("ComplianceReportGroupVsTab", "ComplianceReportGroup", new String[] {"COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, 2));
	           sq.addJoin(new Join("ComplianceReportGroup", "ADSProducts", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, 2));
		   sq.setCriteria(new Criteria(Column.getColumn("ComplianceTabs", "SOURCE_SELECTION"), null,QueryConstants.EQUAL));
		   sq.addSelectColumn(Column.getColumn("ADSProducts", "PRODUCT_ID"));
        	   Iterator<?> iterator = CommonUtil.getPersistence().get(sq).getRows("ADSProducts");
               	   while(iterator.hasNext())
               	    {
                    	Row row = (Row) iterator.next();
			sourceSelectionProducts.add((Long)row.get("PRODUCT_ID"));
               	   }
          }catch(Exception e){
	    	    throw new RuntimeException(e);
	    	  }
        	 
	   }
	
	 /**
	  * Decides whether one policy has sources configured, reading only the given DataObject,
	  * normally the one from isSourceConfiguredDataObject. It first checks the policy's
	  * ComplianceCategoryCriteria rows. Failing that, it looks for a report group whose product is
	  * in the shared list and is integrated. It returns false when neither check succeeds.
	  */
	 public static boolean isSourceConfigured(DataObject criteriaDataObject,Long policyID) throws Exception
         {
          JSONObject sourceData;
          
          Criteria sourceCriteria = null;
          if(policyID != null)
          {
              sourceCriteria = new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"),policyID , QueryConstants.EQUAL);
          }
          // Selects the policy's CompliancePolicy row by POLICY_ID and builds a sub-object from it
          // over all table names of the input; every check below reads only this sub-object.
          DataObject policyDataObject = criteriaDataObject.getDataObject(criteriaDataObject.getTableNames(),criteriaDataObject.getRow("CompliancePolicy",sourceCriteria));
          // hasNext is tested on one iterator and the rows are then walked with a fresh one, so an
          // empty criteria table goes straight to the product check.
          if(policyDataObject.getRows("ComplianceCategoryCriteria").hasNext())
          {
              Iterator<?> sourceIterator = policyDataObject.getRows("ComplianceCategoryCriteria");
            while (sourceIterator.hasNext())
            {
	            Row categoryCriteriaRow = (Row) sourceIterator.next();
	            sourceData = new JSONObject((String)categoryCriteriaRow.get("REPORT_CRITERIA"));
	            // A criteria row counts as configured when it names at least one element, names at
	            // least one group, or sets SELECT_ALL_ELEMENTS. For example,
	            // {"SELECTED_ELEMENTS":[],"SELECTED_GROUPS":["g"]} returns true, while both arrays
	            // empty with SELECT_ALL_ELEMENTS false moves on to the next row.
	            if(!sourceData.optJSONArray("SELECTED_ELEMENTS").isEmpty() || !sourceData.optJSONArray("SELECTED_GROUPS").isEmpty() || sourceData.optBoolean("SELECT_ALL_ELEMENTS"))
	            {
	                return Boolean.TRUE;
	            }
	           }
          }
          // Fallback check: a product from the shared list counts only if
          // ComplianceUtils.isProductIntegrated accepts it and this policy's data holds a
          // ComplianceReportGroup row with that PRODUCT_ID. An empty list, as when no tabs query
          // has loaded it, leads straight to false.
          for(Long productId : sourceSelectionProducts)
          {
              if(ComplianceUtils.isProductIntegrated(productId) && policyDataObject.getRow("ComplianceReportGroup", new Criteria(Column.getColumn("ComplianceReportGroup", "PRODUCT_ID"),productId,QueryConstants.EQUAL)) != null)
              {
                  return Boolean.TRUE;
              }
          }
	return Boolean.FALSE;
	}

}
