package com.calvodex.ads.fw.common.compliance.analyzer.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceDBUtil {
    /**
     * Loads the full policy graph: rules, params, schedules, modes, documents, reports, source
     * criteria and product mapping, but not tab data.
     */
    public static DataObject getComplianceAnalyzerDataObject(Long compliancePolicyId, boolean isCustomCompliance) throws DataAccessException
    {
        return getComplianceAnalyzerDataObject(compliancePolicyId, isCustomCompliance, null, null, true, true, true, true, true, true, true, true, false);
    }

    /**
     * Loads one act's rules and rule params only; the act filter is combined with the policy
     * filter when a policy id is given.
     */
    public static DataObject getComplianceAnalyzerRuleDataObject(Long compliancePolicyId, boolean isCustomCompliance, Long actId) throws DataAccessException
    {
        // Comparator 0 is an equality match, as in every criteria in this class.
        Criteria criteria = new Criteria(Column.getColumn("CompliancePolicyAct", "ACT_ID"), actId, 0);
        return getComplianceAnalyzerDataObject(compliancePolicyId, isCustomCompliance, null, criteria, true, true, false, false, false, false, false, false, false);
    }

    /**
     * Only schedule and schedule history columns are returned, though rule and layout tables are
     * joined to reach them.
     */
    public static DataObject getComplianceAnalyzerScheduleDataObject(Long compliancePolicyId, boolean isCustomCompliance) throws DataAccessException {
        List<Column> columnList = new ArrayList<>();
        columnList.add(Column.getColumn("FwComplianceRuleSchedules", "*"));
        columnList.add(Column.getColumn("FwComplianceRuleScheduleHistory", "*"));
        return getComplianceAnalyzerDataObject(compliancePolicyId, isCustomCompliance, columnList, null, false, false, true, false, false, false, true, false, false);
    }

    public static DataObject getComplianceAnalyzerScheduleHistoryDataObject(Long scheduleId) throws DataAccessException
    {
        Criteria criteria = new Criteria(Column.getColumn("FwComplianceRuleScheduleHistory", "SCHEDULE_ID"), scheduleId, 0);
        return CommonUtil.getPersistence().get("FwComplianceRuleScheduleHistory", criteria);
    }

    /**
     * Lists policies with their acts sorted by act name; a null id returns every policy.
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
     * With isPolicyDataRequired false only schedule, mapping and rule tables are joined; true adds
     * the act and policy each rule belongs to.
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
     * optional table is still returned. Results are ordered by ACT_ID last, after the report sort
     * when present.
     */
    public static DataObject getComplianceAnalyzerDataObject(Long compliancePolicyId, boolean isCustomCompliance, List<Column> columnList, Criteria inputCriteria, boolean isRuleDataRequired, boolean isRuleParamDataRequired, boolean isScheduleDataRequired, boolean isActModeRequired, boolean isDocumentRepositoryRequired, boolean isReportDataRequired, boolean isSelectedSourceCriteriaRequired, boolean isProductMappingRequired, boolean isTabDataRequired) throws DataAccessException {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CompliancePolicy"));
        // The filter is on CompliancePolicyAct, which is joined only on the non-custom path; a
        // custom policy with a non-null id filters on a table outside its joins.
        Criteria criteria = compliancePolicyId != null ? new Criteria(Column.getColumn("CompliancePolicyAct", "POLICY_ID"), compliancePolicyId, 0) : null;
        if(isCustomCompliance){
            selectQuery.addJoin(new Join("CompliancePolicy", "FwCustomCompliancePolicyVsRules", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 1));
            selectQuery.addJoin(new Join("FwCustomCompliancePolicyVsRules", "FwComplianceRules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        }
        else{
            selectQuery.addJoin(new Join("CompliancePolicy", "CompliancePolicyAct", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 1));
            selectQuery.addJoin(new Join("CompliancePolicyAct", "FwComplianceActVsRules", new String[]{"ACT_ID"}, new String[]{"ACT_ID"}, 1));
            selectQuery.addJoin(new Join("FwComplianceActVsRules", "FwComplianceRules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        }
        if(isTabDataRequired)
        {
            selectQuery.addJoin(new Join("FwComplianceRules", "ComplianceTabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, 1));
        }
        if(isProductMappingRequired){
            selectQuery.addJoin(new Join("CompliancePolicyAct", "FwComplianceActVsProducts", new String[]{"ACT_ID"}, new String[]{"ACT_ID"}, 1));
            selectQuery.addJoin(new Join("FwComplianceActVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
        }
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
        if(isReportDataRequired){
            // Standard policies reach report components through their acts; custom policies have
            // no act link here and reach them through the layout's tabs, containers and components
            // instead.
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
            // Report sort is added before the ACT_ID sort below, so report order takes priority
            // over act order.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceReportDetails","REPORT_ID"), true));
        }

        if(isSelectedSourceCriteriaRequired){
            // ADSLayout is already joined when report data was requested for a custom policy, so
            // it is joined here only in the other cases; joining it twice would repeat the table
            // in the query.
            if(!isReportDataRequired || (isReportDataRequired && !isCustomCompliance)){
                selectQuery.addJoin(new Join("CompliancePolicy", "ADSLayout", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 1));
            }
            selectQuery.addJoin(new Join("ADSLayout", "ComplianceCategoryCriteria", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 1));
        }

        // A null list selects every column of every joined table; a given list limits the result
        // to those tables' columns only.
        if(columnList == null){
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        }
        else{
            selectQuery.addSelectColumns(columnList);
        }
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("CompliancePolicyAct", "ACT_ID"), true));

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
            // Both filters apply together, so the given criteria can only narrow the rows of the
            // policy, never widen past it.
            criteria = criteria.and(inputCriteria);
        }

        if (criteria != null) {
            selectQuery.setCriteria(criteria);
        }
        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * Returns the domain names of every selected source in the stored category criteria.
     * Duplicates are kept, so the same domain can appear once per selected element. A null policy
     * id reads all enabled policies instead of one.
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
            DataObject criteriaDataObject = CommonUtil.getPersistence().get(Arrays.asList("ComplianceCategoryCriteria","ADSLayout","CompliancePolicy"), sourceCriteria);
            Iterator sourceIterator = criteriaDataObject.getRows("ComplianceCategoryCriteria");
            while (sourceIterator.hasNext()){
                Row categoryCriteriaRow = (Row) sourceIterator.next();
                // REPORT_CRITERIA must hold a JSON object with a SELECTED_ELEMENTS array; a
                // missing key or bad JSON throws a JSON exception, which the catch below does not
                // handle.
                JSONObject sourceData = new JSONObject((String) categoryCriteriaRow.get("REPORT_CRITERIA"));
                JSONArray distinguishedSourceList = sourceData.getJSONArray("SELECTED_ELEMENTS");
                for(int j = 0; j < distinguishedSourceList.length(); j++){
                    sourceList.put(ComplianceRuleADGPOUtil.getDomainName(distinguishedSourceList.getString(j)));
                }
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
        return sourceList;
    }

    /**
     * True only when a policy with this id exists and is flagged predefined; an unknown id gives
     * false.
     */
    public static boolean isPredefinedCompliance(Long policyId) throws DataAccessException{
        Criteria criteria = new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"),policyId,0);
        criteria = criteria.and(new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"),true,0));
        return !CommonUtil.getPersistence().get("CompliancePolicy",criteria).isEmpty();
    }

}
