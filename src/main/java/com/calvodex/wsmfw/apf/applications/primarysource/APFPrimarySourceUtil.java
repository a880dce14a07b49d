/*
 * Manages how users synced from several directory apps get a primary source. It keeps two
 * orderings: a per-app priority in APFAppConfigSyncPriorities, and ordered rules in
 * APFPrimarySourceRuleMapping, each tying a saved criteria to an app config. The query builders
 * return SelectQuery objects that link AaaUser rows to their discovered users, plus one derived
 * table for each table a rule criteria names, so rule criteria can be evaluated against user data.
 * Rule create, delete and reorder methods renumber PRIORITY from 1 as rules come and go.
 * schedulePrimarySourceUpdate queues a one-time APFPrimarySourceTask job and sets a cache flag;
 * per-user change requests are passed to the product hook.
 */
package com.calvodex.wsmfw.apf.applications.primarysource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.jobs.Job;
import com.calvodex.ads.fw.common.jobs.JobsManager;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.criteriabuilder.adapter.CriteriaAdapter;
import com.calvodex.ads.fw.criteriabuilder.service.CriteriaService;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.primarysource.models.APFAppPriorityModel;
import com.calvodex.wsmfw.apf.applications.primarysource.models.APFPrimarySourceRuleMapping;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.dto.APFUserPrimarySourceChangeRequest;
import com.calvodex.wsmfw.apf.producthook.sas.APFProductImplSasHandler;
import com.calvodex.wsmfw.apf.scheduler.APFScheduleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFPrimarySourceUtil {
    
    /**
     * Only isUsersPrimary logs through this logger; it records lookup failures there instead of
     * throwing them.
     */
    private static final Logger LOGGER = Logger.getLogger(APFPrimarySourceHandler.class.getName());

    /**
     * Every criteria save, delete, load and field lookup in this class goes through the instance
     * returned here.
     */
    public static CriteriaService getCriteriaService(){
        return CriteriaAdapter.getCriteriaServiceInstance();
    }
    
    /**
     * Default ordering is ascending PRIMARY_SOURCE_PRIORITY, so the app at priority 1 comes first.
     */
    public static List<APFAppPriorityModel> getPrimarySourcesList() throws Exception {
        SortColumn sortColumn=new SortColumn(Column.getColumn("APFAppConfigSyncPriorities", "PRIMARY_SOURCE_PRIORITY"),true);
        return getPrimarySourcesList(sortColumn);
    }

    /**
     * Pairs each priority row with its APFAppConfig name and icons in one query. The caller's sort
     * column replaces the default ascending priority order.
     */
    public static List<APFAppPriorityModel> getPrimarySourcesList(SortColumn sortColumn) throws Exception {
        List<APFAppPriorityModel> srcRulesList = new ArrayList<>();
        SelectQuery appPrioritiesSQ = new SelectQueryImpl(Table.getTable("APFAppConfigSyncPriorities"));
        appPrioritiesSQ.addSelectColumn(Column.getColumn("APFAppConfigSyncPriorities", "*"));
        appPrioritiesSQ.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
        appPrioritiesSQ.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
        appPrioritiesSQ.addSelectColumn(Column.getColumn("APFAppConfig", "APP_BIG_ICON"));
        appPrioritiesSQ.addSelectColumn(Column.getColumn("APFAppConfig", "APP_SMALL_ICON"));
        appPrioritiesSQ.addSortColumn(sortColumn);
        // Rows whose PRIMARY_SOURCE_PRIORITY is -1 are left out here and in
        // getPrimarySrcIdsInOrder, so only apps with a real priority are listed.
        Criteria criteria = new Criteria(Column.getColumn("APFAppConfigSyncPriorities", "PRIMARY_SOURCE_PRIORITY"), -1, QueryConstants.NOT_EQUAL);
        appPrioritiesSQ.setCriteria(criteria);
        
        // Inner join: a priority row with no matching APFAppConfig row is dropped instead of
        // yielding a model with no config.
        appPrioritiesSQ.addJoin(new Join("APFAppConfigSyncPriorities", "APFAppConfig",
            new String[]{  "APP_CONFIG_ID"},
            new String[]{  "APP_CONFIG_ID"}, Join.INNER_JOIN));
    
		DataObject appPrioritiesDO = CommonUtil.getPersistence().get(appPrioritiesSQ);
        Iterator<Row> appPrioritiesItr = appPrioritiesDO.getRows("APFAppConfigSyncPriorities");
        while(appPrioritiesItr.hasNext()){
            Row appPriorityRow = appPrioritiesItr.next();
            // The config row is looked up inside the DataObject already fetched, keyed by
            // APP_CONFIG_ID, so there is one database query in total rather than one per app.
            Long appConfigId = (Long) appPriorityRow.get( "APP_CONFIG_ID");
            Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            Row appConfigRow = appPrioritiesDO.getRow("APFAppConfig", appConfigCriteria);
            APFAppPriorityModel priorityModel = new APFAppPriorityModel(appConfigRow, appPriorityRow);
            srcRulesList.add(priorityModel);
        }
        return srcRulesList;
    }
    
    /**
     * True when the app name for this config matches the type name of the directory app-type
     * constant below, ignoring case.
     */
    public static Boolean isZohoSync(Long appConfigId) throws Exception{
    	String appName = APFApplicationUtil.getAppNameByConfigId(appConfigId);
    	String zohoDirectory = ApplicationConstants.APFAppType.ZOHO_DIRECTORY.getAppTypeName();
    	
    	if (appName.equalsIgnoreCase(zohoDirectory)) 
    		return true;  
    	else 
    		return false; 
    }


    /**
     * With no rule criteria, only the three base joins are built and no derived tables are added.
     */
    public static SelectQuery getUpdateAfterSyncQuery(String syncEntityBufferTableName) throws Exception {
        return getUpdateAfterSyncQuery(syncEntityBufferTableName, null);
    }    
    
    /**
     * Starts from a sync buffer table and links each buffered entity through its review result
     * (UNIQUE_ID to DISC_USER_ID) and its discovered-user mapping to the AaaUser row.
     */
    public static SelectQuery getUpdateAfterSyncQuery(String syncEntityBufferTableName,Criteria criteria) throws Exception{
        SelectQuery reviewResultsSQ = new SelectQueryImpl(Table.getTable(syncEntityBufferTableName));
        // A null table with "*" selects all columns of the query instead of a fixed list.
        reviewResultsSQ.addSelectColumn(Column.getColumn(null, "*"));

        // These joins are inner joins, so a buffered row without a review result, a user mapping
        // or an AaaUser row does not appear in the result.
        reviewResultsSQ.addJoin(new Join(syncEntityBufferTableName, "APFSyncReviewResults",
                    new String[]{"UNIQUE_ID"},
                    new String[]{"DISC_USER_ID"}, Join.INNER_JOIN));
        
        reviewResultsSQ.addJoin(new Join("APFSyncReviewResults", "APFDiscUserVsAAAUser",
                new String[]{"DISC_USER_ID"},
                new String[]{ "DISCOVERED_USER_ID"}, Join.INNER_JOIN));

        reviewResultsSQ.addJoin(new Join("APFDiscUserVsAAAUser", "AaaUser",
                new String[]{ "AAA_USER_ID"},
                new String[]{ "USER_ID"}, Join.INNER_JOIN));

        // The criteria is only scanned for the table names it refers to; it is not attached to
        // this query. For example, a criteria naming tables A and B adds two derived tables, A and
        // B, each joined once.
        if(criteria!=null){
            Set<String> ruleTables = getTablesFromCriteria(criteria);
            for (String baseTableName : ruleTables) {
                // The subquery pairs every row of the rule table with the AaaUser id of the
                // discovered user it belongs to, matching UNIQUE_ID to DISCOVERED_USER_ID.
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("APFDiscUserVsAAAUser"));
                subQuery.addSelectColumn(Column.getColumn( "APFDiscUserVsAAAUser",  "AAA_USER_ID"));
                subQuery.addSelectColumn(Column.getColumn(baseTableName, "*"));
                subQuery.addJoin(new Join("APFDiscUserVsAAAUser", baseTableName,
                    new String[]{ "DISCOVERED_USER_ID"},
                    new String[]{ "UNIQUE_ID"}, Join.INNER_JOIN));
                // The alias is the base table's own name so that columns in the criteria, which
                // are written against that table name, resolve to the derived table.
                String tableAlias = baseTableName;
                Table derivedTable = new DerivedTable(tableAlias, subQuery);
                Criteria joinCriteria = new Criteria(
                        Column.getColumn("AaaUser", "USER_ID"),
                        Column.getColumn(tableAlias, "AAA_USER_ID"),
                        QueryConstants.EQUAL);
                 // A left join keeps users who have no row in this table; their columns from the
                 // table come back null.
                 reviewResultsSQ.addJoin(new Join(
                    Table.getTable("AaaUser"),
                    derivedTable, joinCriteria, Join.LEFT_JOIN
                ));
            }
        }
       return reviewResultsSQ;
    }
    
    /**
     * Uses the same derived-table pattern as getUpdateAfterSyncQuery, but is rooted at AaaUser
     * with no buffer table. Every AaaUser row is a candidate, and only USER_ID, ZUID and
     * PRIMARY_APP_CONFIG_ID are selected from it.
     */
    public static SelectQuery getUpdateAfterSaveQuery(Criteria criteria) throws Exception {
        SelectQuery aaaUsersSQ = new SelectQueryImpl(Table.getTable("AaaUser"));
        aaaUsersSQ.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        aaaUsersSQ.addSelectColumn(Column.getColumn("AaaUser", "ZUID"));
        aaaUsersSQ.addSelectColumn(Column.getColumn("AaaUser", "PRIMARY_APP_CONFIG_ID"));
        
        // One derived table is added for each distinct table the criteria names. Because the names
        // come from a set, a table named twice is joined once.
        Set<String> ruleTableNames = getTablesFromCriteria(criteria);
        
        for(String ruleTable: ruleTableNames){
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("APFDiscUserVsAAAUser"));
            subQuery.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser",  "AAA_USER_ID"));
            subQuery.addSelectColumn(Column.getColumn(ruleTable, "*"));
            subQuery.addJoin(new Join("APFDiscUserVsAAAUser", ruleTable,
                new String[]{ "DISCOVERED_USER_ID"},
                new String[]{ "UNIQUE_ID"}, Join.INNER_JOIN));
            String tableAlias = ruleTable;
            Table derivedTable = new DerivedTable(tableAlias, subQuery);
            Criteria joinCriteria = new Criteria(
                    Column.getColumn("AaaUser", "USER_ID"),
                    Column.getColumn(tableAlias, "AAA_USER_ID"),
                    QueryConstants.EQUAL);
            
            aaaUsersSQ.addJoin(new Join(
                    Table.getTable("AaaUser"),
                    derivedTable, joinCriteria, Join.LEFT_JOIN
            ));
        }
        return aaaUsersSQ;
    }

    /**
     * Joins users to their discovered-user mappings with an inner join, so users with no mapping
     * are never returned.
     */
    public static SelectQuery getChangePrimarySrcQuery(List<Long> aaaUserIds){
        SelectQuery aaaUsersSQ = new SelectQueryImpl(Table.getTable("AaaUser"));
        aaaUsersSQ.addSelectColumn(Column.getColumn(null, "*"));
        aaaUsersSQ.addJoin(new Join("AaaUser", "APFDiscUserVsAAAUser",
            new String[]{ "USER_ID"},
            new String[]{ "AAA_USER_ID"}, Join.INNER_JOIN));

        // Only a null list skips the filter and returns every mapped user. An empty list still
        // sets an IN criteria with no values.
        if (Objects.nonNull(aaaUserIds)) {
            Criteria userIdsCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), aaaUserIds.toArray(), QueryConstants.IN);
            aaaUsersSQ.setCriteria(userIdsCriteria);
        }
        return aaaUsersSQ;    
    }

    
    /**
     * Keys are criteria ids and values are app config ids, whatever the local variable's name
     * suggests. The LinkedHashMap keeps insertion order, which follows the rows as read from a
     * query sorted by ascending rule PRIORITY.
     */
    public static Map<Long, Long> getCriteriaIdVsPrimarySrc() throws Exception {
        Map<Long, Long> primarySrcVsCriteriaIds = new LinkedHashMap<>();
        
        // Only rules whose ADSCriteria row has IS_VALID true are included. getPrimarySrcRulesList,
        // by contrast, also returns invalid rules.
        Criteria validRulesCriteria = new Criteria(Column.getColumn("ADSCriteria", "IS_VALID"), true, QueryConstants.EQUAL);
        SelectQuery srcRulesSQ=DBUtil.getJoinQuery("APFPrimarySourceRuleMapping","ADSCriteria","CRITERIA_ID", "CRITERIA_ID",Join.INNER_JOIN,validRulesCriteria);
        srcRulesSQ.addSelectColumn(Column.getColumn(null, "*"));        
        srcRulesSQ.addSortColumn(new SortColumn(Column.getColumn("APFPrimarySourceRuleMapping","PRIORITY"),true));

        DataObject srcRulesDO = CommonUtil.getPersistence().get(srcRulesSQ);
        Iterator<Row> srcRulesItr = srcRulesDO.getRows("APFPrimarySourceRuleMapping");
        while(srcRulesItr.hasNext()){
            Row srcRuleRow = srcRulesItr.next();
            Long appConfigId = (Long) srcRuleRow.get("APP_CONFIG_ID");
            Long criteriaId = (Long) srcRuleRow.get( "CRITERIA_ID" );
            // If two rules shared a criteria id, the later row's app config would replace the
            // earlier one in the map.
            primarySrcVsCriteriaIds.put(criteriaId, appConfigId);
        }
        return primarySrcVsCriteriaIds;
    }

    /**
     * Returns the same selection and order as getPrimarySourcesList, reduced to app config ids:
     * priority -1 is skipped and the rest are sorted ascending.
     */
    public static List<Long> getPrimarySrcIdsInOrder() throws Exception{
        List<Long> primarySrcIds = new ArrayList<>();
        SelectQuery prioritiesSQ = new SelectQueryImpl(Table.getTable("APFAppConfigSyncPriorities"));
        prioritiesSQ.addSelectColumn(Column.getColumn("APFAppConfigSyncPriorities", "APP_CONFIG_ID"));
        Criteria criteria = new Criteria(Column.getColumn("APFAppConfigSyncPriorities", "PRIMARY_SOURCE_PRIORITY"), -1, QueryConstants.NOT_EQUAL);
        prioritiesSQ.setCriteria(criteria);
        SortColumn sortColumn=new SortColumn(Column.getColumn("APFAppConfigSyncPriorities", "PRIMARY_SOURCE_PRIORITY"),true);
        prioritiesSQ.addSortColumn(sortColumn);
        DataObject prioritiesDO = CommonUtil.getPersistence().get(prioritiesSQ);
        Iterator<Row> prioritiesItr = prioritiesDO.getRows("APFAppConfigSyncPriorities");
        while(prioritiesItr.hasNext()){
            Row priorityRow = prioritiesItr.next();
            Long appConfigId = (Long) priorityRow.get("APP_CONFIG_ID");
            primarySrcIds.add(appConfigId);
        }
        return primarySrcIds;
    }
    
    public static Criteria getAdminExcludeCriteria(){
        // Matches only the exact spelling "Super Admin". isSuperAdmin also accepts "SuperAdmin",
        // which this criteria does not exclude.
        Criteria adminExcludeCriteria = new Criteria(Column.getColumn("AaaUser", "ROLE"), "Super Admin", QueryConstants.NOT_EQUAL);
        return adminExcludeCriteria;
    }

    /**
     * Objects.equals treats a null ROLE as a non-match, so a row without a role returns false
     * instead of throwing.
     */
    public static boolean isSuperAdmin(Row aaaUserRow) throws Exception {
        String role = (String) aaaUserRow.get("ROLE");
        if (Objects.equals(role, "Super Admin") || Objects.equals(role, "SuperAdmin")) {
            return true;
        }
        return false;    
    }
    
    /**
     * Makes one service call per id. Map order follows the iteration order of the given set, and
     * an empty set yields an empty map.
     */
    public static Map<Long, Criteria> getCritIdVsCriteria(Set<Long> criteriaIds) throws Exception{
        Map<Long, Criteria> critIdVsCriteria = new LinkedHashMap<>();
        for(Long criteriaId: criteriaIds){
            Criteria criteria = getCriteriaService().getDBCriteria(criteriaId);
            critIdVsCriteria.put(criteriaId, criteria);
        }
        return critIdVsCriteria;
    }

    /**
     * Accepts a raw list and casts each element to Criteria, so any other element type throws
     * ClassCastException. Tables from all the criteria are merged into one set.
     */
    public static Set<String> getTablesFromCriteria(List criteriaList) throws Exception {
        Set<String> tableNames = new HashSet<>();
        for (Object critObj : criteriaList) {
            Criteria criteria = (Criteria) critObj;
            DBUtil.getTableList(criteria, tableNames);
        }
        return tableNames;
    }
    
    /**
     * DBUtil fills the provided set in place; the set removes repeated table names.
     */
    public static Set<String> getTablesFromCriteria(Criteria criteria) throws Exception {
        Set<String> tableNames = new HashSet<>();

        DBUtil.getTableList(criteria, tableNames);
        return tableNames;
    }

    /**
     * Sets each rule's PRIORITY from its position in the array. For example, [42, 7] gives rule 42
     * priority 1 and rule 7 priority 2. Rules not in the array keep their old priority, and an
     * empty array returns before any database access.
     */
    public static void savePrimarySourceRules(JSONArray srcRuleIds) throws Exception {
        if (srcRuleIds.length() == 0) {
            return;
        }
        try {
            // The whole mapping table is loaded into one DataObject so that all the priority
            // changes are written in a single update call at the end.
            DataObject srcRulesDO = DBUtil.getDataObject("APFPrimarySourceRuleMapping", null, null);
            for (int index = 0; index < srcRuleIds.length(); index++) {
                Long ruleId = srcRuleIds.getLong(index);
                Integer priority = index + 1;
                Criteria ruleCriteria = new Criteria(Column.getColumn("APFPrimarySourceRuleMapping", "RULE_ID"), ruleId, QueryConstants.EQUAL);
                Row ruleRow = srcRulesDO.getRow("APFPrimarySourceRuleMapping", ruleCriteria);
                ruleRow.set("PRIORITY", priority);
                srcRulesDO.updateRow(ruleRow);
            }
            CommonUtil.getPersistence().update(srcRulesDO);
        } catch (Exception e) {
            // Any exception from the lookups or the update is replaced by a RuntimeException that
            // carries only this fixed message, without the original cause.
            throw new RuntimeException("Exception occured while saving Primary Source Rules");
        }
    }
 
    /**
     * Lists every rule, valid or not, with its criteria id and IS_VALID flag, in ascending
     * PRIORITY order.
     */
    public static List<APFPrimarySourceRuleMapping> getPrimarySrcRulesList() throws Exception{
        List<APFPrimarySourceRuleMapping> srcRulesList = new ArrayList<>();
        SelectQuery srcRulesSQ= new SelectQueryImpl(Table.getTable("APFPrimarySourceRuleMapping"));
        srcRulesSQ.addSelectColumn(Column.getColumn("APFPrimarySourceRuleMapping", "*"));
        srcRulesSQ.addSelectColumn(Column.getColumn("ADSCriteria", "CRITERIA_ID"));
        srcRulesSQ.addSelectColumn(Column.getColumn("ADSCriteria", "IS_VALID"));
        srcRulesSQ.addJoin(new Join("APFPrimarySourceRuleMapping", "ADSCriteria",
                    new String[]{ "CRITERIA_ID"},
                    new String[]{ "CRITERIA_ID"}, Join.INNER_JOIN));
        
        srcRulesSQ.addSortColumn(new SortColumn(Column.getColumn("APFPrimarySourceRuleMapping","PRIORITY"),true));

        DataObject srcRulesDO = CommonUtil.getPersistence().get(srcRulesSQ);
        Iterator<Row> srcRulesItr = srcRulesDO.getRows("APFPrimarySourceRuleMapping");
        while(srcRulesItr.hasNext()){
            Row srcRuleRow = srcRulesItr.next();
            // Finds the ADSCriteria row joined to this rule row inside the fetched DataObject,
            // without running another query.
            Row adsCriteriaRow = srcRulesDO.getRow("ADSCriteria", srcRuleRow);
            APFPrimarySourceRuleMapping primarySrcRule = new APFPrimarySourceRuleMapping(srcRuleRow, adsCriteriaRow);
            srcRulesList.add(primarySrcRule);    
        }
        return srcRulesList;
    }

    /**
     * Saves the criteria first so its id can go into the new rule row, then inserts the row at the
     * next free priority. It writes criteriaId, the generated ruleId and isValid back into the
     * same JSON object it returns.
     */
    public static JSONObject saveRule(JSONObject rule) throws Exception {
        Row ruleRow = new Row("APFPrimarySourceRuleMapping");
        ruleRow.set("RULE_NAME", rule.getString("ruleName"));
        ruleRow.set("DESCRIPTION", rule.getString("description"));
        // The priority comes from a separate query for the current maximum plus one, so a new rule
        // is placed last.
        ruleRow.set("PRIORITY", getNextPriority());
        ruleRow.set("APP_CONFIG_ID", rule.getLong("appConfigId"));

        JSONObject savedCriteria = rule.getJSONObject("savedCriteria");

        Set<Long> configuredAppIds = APFApplicationUtil.getConfiguredAppIds();

        // The criteria's fields are scoped to applications whose APP_ID is in the configured set.
        Criteria configuredAppCriteria = new Criteria(Column.getColumn("APFApplications", "APP_ID"),
                configuredAppIds.toArray(), QueryConstants.IN);

        // Passing null in the position where modifyRule passes the existing criteria id saves this
        // as a new criteria.
        Long criteriaId = APFPrimarySourceUtil.getCriteriaService().saveCriteria("PRIMARY_SOURCE_RULES", null,
                null, configuredAppCriteria, savedCriteria, new JSONObject(), true);

        ruleRow.set("CRITERIA_ID", criteriaId);

        DataObject primarySrcRulesDO = new WritableDataObject();
        primarySrcRulesDO.addRow(ruleRow);
        // The update returns a DataObject that holds the inserted row, and the RULE_ID assigned to
        // it is read from that row.
        primarySrcRulesDO=CommonUtil.getPersistence().update(primarySrcRulesDO);
        ruleRow=primarySrcRulesDO.getRow("APFPrimarySourceRuleMapping");
        Long ruleId= (Long) ruleRow.get("RULE_ID");

        rule.put("criteriaId", criteriaId);
        rule.put("ruleId", ruleId);
        rule.put("isValid", true);
        return rule;
    }
    
    /**
     * Updates the name, description and target app config of an existing rule, re-saves its
     * criteria under the existing id, and returns the criteria id the service reports. PRIORITY is
     * left unchanged.
     */
    public static Long modifyRule(JSONObject rule) throws Exception{
                
        Long ruleId = rule.getLong("ruleId");
        SelectQuery primarySrcRulesSQ = new SelectQueryImpl(Table.getTable("APFPrimarySourceRuleMapping"));
        primarySrcRulesSQ.addSelectColumn(Column.getColumn("APFPrimarySourceRuleMapping", "*"));
        Criteria ruleCriteria = new Criteria(Column.getColumn("APFPrimarySourceRuleMapping", "RULE_ID"), ruleId, QueryConstants.EQUAL);
        primarySrcRulesSQ.setCriteria(ruleCriteria);
    
        Persistence persistence = CommonUtil.getPersistence();
        DataObject primarySrcRulesDO = persistence.get(primarySrcRulesSQ);
        Row ruleRow = primarySrcRulesDO.getRow("APFPrimarySourceRuleMapping", ruleCriteria);
        
        ruleRow.set("RULE_NAME", rule.getString("ruleName"));
        ruleRow.set("DESCRIPTION", rule.getString("description"));
        ruleRow.set("APP_CONFIG_ID", rule.getLong("appConfigId"));
        
        Long criteriaId = rule.getLong("criteriaId");
        JSONObject savedCriteria = rule.getJSONObject("savedCriteria");
        // Unlike saveRule, the criteria scope here is limited to configured apps that have the
        // IMPORT_SYNC capability.
        Set<Long> appIdList = APFApplicationUtil.getConfiguredAppIds(null,ApplicationConstants.APFCapability.IMPORT_SYNC);
        Criteria configuredAppsCriteria = new Criteria(Column.getColumn("APFApplications", "APP_ID"),
			appIdList.toArray(), QueryConstants.IN);
        // The criteria is saved before the rule row is updated, so a failure in the row update
        // leaves the criteria change in place.
        criteriaId = APFPrimarySourceUtil.getCriteriaService().saveCriteria("PRIMARY_SOURCE_RULES", null,
            criteriaId, configuredAppsCriteria, savedCriteria, new JSONObject(), true);
    
        primarySrcRulesDO.updateRow(ruleRow);
        persistence.update(primarySrcRulesDO);

        return criteriaId;
    }

    /**
     * Order matters: reArrangeRulePriorities must read the rule's own priority before its row is
     * deleted. For example, with rules at 1, 2 and 3, deleting the rule at 2 first moves the rule
     * at 3 to 2, then removes the row, leaving 1 and 2. The criteria is deleted last.
     */
    public static void deleteRule(Long ruleId, Long criteriaId) throws Exception{
        reArrangeRulePriorities(ruleId);
        DeleteQuery primsrySrcRuleDQ = new DeleteQueryImpl("APFPrimarySourceRuleMapping");
        Criteria ruleCriteria = new Criteria(Column.getColumn("APFPrimarySourceRuleMapping", "RULE_ID"), ruleId, QueryConstants.EQUAL);
        primsrySrcRuleDQ.setCriteria(ruleCriteria);
        CommonUtil.getPersistence().delete(primsrySrcRuleDQ);

        APFPrimarySourceUtil.getCriteriaService().deleteCriteria(Arrays.asList(criteriaId));
    }
    
    /**
     * Checks the trimmed name for an exact match. A ruleId of 0 checks against all rules, as for a
     * new rule. Any other id excludes that rule, so an edited rule keeping its own name is not
     * reported as a duplicate.
     */
    public static boolean isDuplicateRuleName(String ruleName, Long ruleId) throws Exception{
        SelectQuery primarySrcRulesSQ = new SelectQueryImpl(Table.getTable("APFPrimarySourceRuleMapping"));
        primarySrcRulesSQ.addSelectColumn(Column.getColumn("APFPrimarySourceRuleMapping", "RULE_ID"));
        primarySrcRulesSQ.addSelectColumn(Column.getColumn("APFPrimarySourceRuleMapping", "RULE_NAME"));

        Criteria ruleNameCriteria = new Criteria(Column.getColumn("APFPrimarySourceRuleMapping", "RULE_NAME"), ruleName.trim(), QueryConstants.EQUAL);
        if(ruleId!=0) {
            ruleNameCriteria = ruleNameCriteria.and(new Criteria(Column.getColumn("APFPrimarySourceRuleMapping", "RULE_ID"), ruleId, QueryConstants.NOT_EQUAL));
        }
        primarySrcRulesSQ.setCriteria(ruleNameCriteria);

        DataObject primarySrcRulesDO = CommonUtil.getPersistence().get(primarySrcRulesSQ);
        return !primarySrcRulesDO.isEmpty();
    }

    /**
     * Sorts PRIORITY descending and limits the result to the first row to get the current maximum.
     * For example, a maximum of 4 gives 5. An empty table gives 1.
     */
    public static Integer getNextPriority() throws Exception {
        Integer priority = 1;
        SelectQuery primarySrcRulesSQ = new SelectQueryImpl(Table.getTable("APFPrimarySourceRuleMapping"));
        primarySrcRulesSQ.addSelectColumn(Column.getColumn("APFPrimarySourceRuleMapping", "RULE_ID"));
        primarySrcRulesSQ.addSelectColumn(Column.getColumn("APFPrimarySourceRuleMapping", "PRIORITY"));
        SortColumn sortColumn = new SortColumn(Column.getColumn("APFPrimarySourceRuleMapping", "PRIORITY"), false);
        primarySrcRulesSQ.addSortColumn(sortColumn);
        primarySrcRulesSQ.setRange(new Range(0, 1));

        DataObject primarySrcRulesDO = CommonUtil.getPersistence().get(primarySrcRulesSQ);
        if (!primarySrcRulesDO.isEmpty()) {
            Row primarySrcRuleRow = primarySrcRulesDO.getFirstRow("APFPrimarySourceRuleMapping");
            priority = (int) primarySrcRuleRow.get("PRIORITY") + 1;
        }
        return priority;
    }
    
	public static void deletePrimarySourceRule(Long deletedAppConfigId) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		
		// delete the criteria of rules mapped to the deleted app config, then renumber the remaining priorities
		SelectQuery primarySrcRulesSQ = new SelectQueryImpl(Table.getTable("APFPrimarySourceRuleMapping"));
		primarySrcRulesSQ.addSelectColumn(Column.getColumn("APFPrimarySourceRuleMapping", "RULE_ID"));
		primarySrcRulesSQ.addSelectColumn(Column.getColumn("APFPrimarySourceRuleMapping", "CRITERIA_ID"));
		Criteria criteria = new Criteria(Column.getColumn("APFPrimarySourceRuleMapping", "APP_CONFIG_ID"), deletedAppConfigId, QueryConstants.EQUAL);
		primarySrcRulesSQ.setCriteria(criteria);
		// Reads only the rule ids and criteria ids of rules that point at the given app config.
		DataObject dataObject = persistence.get(primarySrcRulesSQ);

		List<Long> criteriaIds = new ArrayList<Long>();
		Iterator ruleMappingItr = dataObject.getRows("APFPrimarySourceRuleMapping");
		while (ruleMappingItr.hasNext()) {
			Row ruleMappingrow = (Row) ruleMappingItr.next();
			Long criteriaId = (Long) ruleMappingrow.get("CRITERIA_ID");
			criteriaIds.add(criteriaId);
		}
		
		// When no rule points at the app config, nothing is deleted or renumbered.
		if (criteriaIds.size() != 0) {
			APFPrimarySourceUtil.getCriteriaService().deleteCriteria(criteriaIds);

			// Renumbering reads every row in the mapping table, whatever its app config, in
			// ascending PRIORITY order.
			SelectQuery rearrangeSQ = new SelectQueryImpl(Table.getTable("APFPrimarySourceRuleMapping"));
			rearrangeSQ.addSelectColumn(Column.getColumn("APFPrimarySourceRuleMapping", "RULE_ID"));
			rearrangeSQ.addSelectColumn(Column.getColumn("APFPrimarySourceRuleMapping", "PRIORITY"));
			rearrangeSQ.addSortColumn(new SortColumn(Column.getColumn("APFPrimarySourceRuleMapping", "PRIORITY"), true));
			DataObject rearrangeDO = persistence.get(rearrangeSQ);
			Integer priority = 1;
			Iterator<Row> rearrangeItr = rearrangeDO.getRows("APFPrimarySourceRuleMapping");
			while (rearrangeItr.hasNext()) {
				Row rearrangeRow = rearrangeItr.next();
				Integer rulePriority = (int) rearrangeRow.get("PRIORITY");
				// Only rows whose priority differs from their position are marked for update. For
				// example, priorities 1, 3, 4 become 1, 2, 3, and two rows are written.
				if (!Objects.equals(rulePriority, priority)) {
					rearrangeRow.set("PRIORITY", priority);
					rearrangeDO.updateRow(rearrangeRow);
				}
				priority++;
			}
			persistence.update(rearrangeDO);
		}
	}
	
	/**
	 * Expects the row for ruleId to be present in the table. Every rule with a higher priority
	 * moves down by one, and rules at or below the deleted priority are unchanged.
	 */
	private static void reArrangeRulePriorities(Long ruleId) throws Exception{
        Persistence persistence = CommonUtil.getPersistence();
        SelectQuery primarySrcRulesSQ = new SelectQueryImpl(Table.getTable("APFPrimarySourceRuleMapping"));
        primarySrcRulesSQ.addSelectColumn(Column.getColumn("APFPrimarySourceRuleMapping", "RULE_ID"));
        primarySrcRulesSQ.addSelectColumn(Column.getColumn("APFPrimarySourceRuleMapping", "PRIORITY"));
        primarySrcRulesSQ.addSortColumn(new SortColumn(Column.getColumn("APFPrimarySourceRuleMapping","PRIORITY"), true));
        
        DataObject primarySrcRulesDO = persistence.get(primarySrcRulesSQ);
        Criteria deletedRuleCriteria = new Criteria(Column.getColumn("APFPrimarySourceRuleMapping", "RULE_ID"), ruleId, QueryConstants.EQUAL);
        Row deletedRuleRow = primarySrcRulesDO.getRow("APFPrimarySourceRuleMapping", deletedRuleCriteria);
        Integer deletedPriority = (int) deletedRuleRow.get("PRIORITY");
        
        Criteria rearrangeCriteria = new Criteria(Column.getColumn("APFPrimarySourceRuleMapping", "PRIORITY"), deletedPriority, QueryConstants.GREATER_THAN);
        // The GREATER_THAN criteria filters rows within the DataObject already fetched; no new
        // query is run.
        Iterator<Row> primarySrcRulesItr = primarySrcRulesDO.getRows("APFPrimarySourceRuleMapping", rearrangeCriteria);
        while(primarySrcRulesItr.hasNext()){
            Row primarySrcRuleRow = primarySrcRulesItr.next();
            Integer priority = (int) primarySrcRuleRow.get("PRIORITY");
            primarySrcRuleRow.set("PRIORITY", priority-1);
            primarySrcRulesDO.updateRow(primarySrcRuleRow);
        }
        persistence.update(primarySrcRulesDO);
    }
    
    /**
     * True only when the user's PRIMARY_APP_CONFIG_ID equals the given config. Any exception is
     * logged at WARNING and returns false, so a failed lookup looks the same as no match to the
     * caller.
     */
    public static Boolean isUsersPrimary(Long appConfigId, Long aaaUserId) {
        Boolean isUsersPrimary = false;
        try {
            Criteria criteria = (new Criteria(Column.getColumn("AaaUser", "USER_ID"), aaaUserId, QueryConstants.EQUAL))
                                    .and(new Criteria(Column.getColumn("AaaUser", "PRIMARY_APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
            Row aaaUserRow = DBUtil.getRowFromTable("AaaUser", criteria);
            isUsersPrimary = aaaUserRow != null;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occured while checking given appConfigId is the Primary Source for the given AAA User Id. AAA User Id = "+ aaaUserId, e );
        }
        return isUsersPrimary;
    }
    
    public static Boolean isUserInAssignedSrc(Criteria criteria) throws Exception {
        // A null row from DBUtil is read as no match. The caller's criteria must refer to
        // APFDiscUserVsAAAUser columns.
        Row discVsAAArow = DBUtil.getRowFromTable("APFDiscUserVsAAAUser", criteria);
        Boolean isUserInAssignedSrc = discVsAAArow != null;
        return isUserInAssignedSrc;    
    }

    /**
     * True when the user has a discovered-user mapping that comes from the given app config.
     */
    public static Boolean isUserInAssignedSrc(Long aaaUserId,Long primarySrcId) throws Exception {
        Criteria criteria = (new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"), aaaUserId, QueryConstants.EQUAL))
                                    .and(new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), primarySrcId, QueryConstants.EQUAL));
        Row discVsAAArow = DBUtil.getRowFromTable("APFDiscUserVsAAAUser", criteria);
        Boolean isUserInAssignedSrc = discVsAAArow != null;
        return isUserInAssignedSrc;    
    }

    public static Boolean schedulePrimarySourceUpdate() throws Exception {
        // The current time in milliseconds is added to the job name so that each schedule gets a
        // distinct name.
        Long currentTime = Calendar.getInstance().getTimeInMillis();
        String jobName = "PrimarySourceUpdate - "+currentTime;
        String jobClass = APFPrimarySourceTask.class.getName();
        String fileName = I18N.getInstance().getBundle().getString("apf.universal_directory.primary_source_settings.primary_source_update");
        
        JSONObject resultData = APFScheduleManager.scheduleOneTimeJob(jobName, jobClass, null);
        // The scheduler's ScheduleId becomes the unique id of the entry shown in the Universal
        // Directory jobs list.
        Long uniqueId = resultData.getLong("ScheduleId");
        Job job = new Job("Universal Directory", fileName, uniqueId);
        String linkTo = "universal-directory.entity-management";
        String linkToParam ="user";
        job.setLinkTo(linkTo);
        job.setLinkToParam(linkToParam);
        job.setHasErrorDetails(false);
        JobsManager.addJob(job);

        // The flag is set only after scheduling and job registration succeed; an earlier exception
        // leaves it unset. The method always returns true, and failures reach the caller as
        // exceptions.
        CacheHandler.put("\u00cfS_PRIMARY_SOURCE_UPDATE_SCHEDULED", true);
        
        return true;
    }

    /**
     * Moves the app config to priority 1 by swapping it with the row that currently holds 1; all
     * other rows stay as they are. For example, with A at 3 and B at 1, A becomes 1 and B becomes
     * 3.
     */
    public static void setAppConfigAsHighPriority(Long appConfigId) throws Exception{
        DataObject prioritiesDO = DBUtil.getDataObject("APFAppConfigSyncPriorities",null,null);

        Criteria currentAppConfigCriteria = new Criteria(Column.getColumn("APFAppConfigSyncPriorities", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        Row currentAppConfigRow = prioritiesDO.getRow("APFAppConfigSyncPriorities", currentAppConfigCriteria);
        Integer primarySrcPriority = (int) currentAppConfigRow.get("PRIMARY_SOURCE_PRIORITY");
        
        // A priority of 0 or less, including -1, skips the swap. An app already at 1 matches
        // itself as the top row, so it is set back to 1 with no net change.
        if(primarySrcPriority>0){
            // look up the previous top-priority row before the current row takes priority 1
            Criteria previousHighPriorityCriteria = new Criteria(Column.getColumn("APFAppConfigSyncPriorities", "PRIMARY_SOURCE_PRIORITY"), 1, QueryConstants.EQUAL);
            Row highPriorityRow = prioritiesDO.getRow("APFAppConfigSyncPriorities", previousHighPriorityCriteria);

            currentAppConfigRow.set("PRIMARY_SOURCE_PRIORITY", 1);
            prioritiesDO.updateRow(currentAppConfigRow);
    
            highPriorityRow.set("PRIMARY_SOURCE_PRIORITY", primarySrcPriority);
    
            prioritiesDO.updateRow(highPriorityRow);
            
            // Both changed rows are written in one update call.
            CommonUtil.getPersistence().update(prioritiesDO);
        }
        
    }

    public static void notifySrcChangeToProduct(Map<Long, APFUserPrimarySourceChangeRequest> srcChangeReqs) throws Exception{
        // The product hook is called only when there is at least one change request.
        if(!srcChangeReqs.isEmpty()){
            APFProductImplSasHandler.handleUserPrimarySourceChange(srcChangeReqs);
        }

    }

    /**
     * Resolves both config ids through the given map. An id missing from the map gives a null app
     * type in the request.
     */
    public static APFUserPrimarySourceChangeRequest getSrcChangeReq(Map<Long, ApplicationConstants.APFAppType> appConfigVsAppName, Long currentPrimary,Long newPrimary){
        ApplicationConstants.APFAppType changeFrom = appConfigVsAppName.get(currentPrimary);
        ApplicationConstants.APFAppType changeTo = appConfigVsAppName.get(newPrimary);

        APFUserPrimarySourceChangeRequest srcChangeReq = new APFUserPrimarySourceChangeRequest(changeFrom, changeTo);
    return srcChangeReq;
    }

    /**
     * Uses the first Universal Directory custom job whose EVENT_ID matches and ignores any others.
     * No match throws a checked Exception instead of returning null.
     */
    public static Long getJobUniqueId(Long eventId) throws Exception{
        JSONArray jobs = JobsManager.getCustomJobDetails("Universal Directory", "EVENT_ID", eventId);
        if(!jobs.isEmpty()){
            JSONObject jobDetails = jobs.getJSONObject(0);
            Long uniqueId = jobDetails.getLong("UNIQUE_ID");
            return uniqueId;
        }
        else{
            throw new Exception("Job Unique Id Not Found");
        }
    }
    
    /**
     * Wraps the app ids in an IN criteria on APFApplications.APP_ID, which limits the rule fields
     * to those applications.
     */
    public static JSONObject getPrimarySourceCriteriaFields(Set<Long> configuredAppIds) throws Exception {
        Criteria configuredAppCriteria = new Criteria(Column.getColumn("APFApplications", "APP_ID"),
            configuredAppIds.toArray(), QueryConstants.IN);
        return getPrimarySourceCriteriaFields(configuredAppCriteria);
    }

    public static JSONObject getPrimarySourceCriteriaFields(Criteria criteria) throws Exception {
        JSONObject fieldDetails = APFPrimarySourceUtil.getCriteriaService().getFieldDetails("PRIMARY_SOURCE_RULES", criteria);
        return fieldDetails;
    }

    /**
     * Maps each app config whose application's APP_TYPE equals DIRECTORY_APP_TYPE to its app type.
     * getSrcChangeReq takes a map of this shape.
     */
    public static Map<Long, ApplicationConstants.APFAppType> getPrimarySourceVsAppType() throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("APFApplications", "APP_TYPE"),ApplicationConstants.DIRECTORY_APP_TYPE, QueryConstants.EQUAL);
        return APFApplicationUtil.getAppConfigVsAppType(criteria);
    }    
}
