/*
 * Evaluates compliance rules against directory data stored in relational tables and builds paged
 * JSON results. For user objects, rule parameters become query criteria, COUNT(CASE) aggregates
 * give per-domain and pass/fail totals, and a ranged query fetches the requested page. For group
 * policy rules, each OU's applied GPO list is rebuilt by walking its GP_LINK values up to the
 * domain root, each rule parameter is checked against the first GPO in that list that has a value
 * for it, and the statuses spread to inheriting child OUs and optionally to the computers in them.
 * Both paths share the status template and resource bundle loaded at class init, the status-count
 * summary and the pagination helpers, and they write page bookkeeping back into the caller's INDEX
 * and SOURCE_LIMIT objects.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.ComplianceGpoHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleParamData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.SourceCriteria;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The utility class for performing Analysis on AD Objects.
 * <br>Here the Rules are fetched and analysed on the sources
 */
public class ComplianceRuleADGPOUtil {
    
    /**
     * Analysis type codes dispatched by the second getResultList; only the user and GPO codes have
     * a branch there, so passing GROUP_OBJECT_ANALYSIS reaches the default case and throws.
     */
    public static final int USER_OBJECT_ANALYSIS = 1;
    public static final int GPO_RULE_ANALYSIS = 2;
    public static final int GROUP_OBJECT_ANALYSIS = 3;
    
    /**
     * Compared with an OU's GP_OPTIONS value: an OU holding it limits what its ancestors
     * contribute in getAppliedGPOArray, and the constant is also used in the child-OU filter built
     * in getAnalysisResultsForGPO.
     */
    public static final int BLOCK_INHERITANCE_ENABLED = 1;
    
    private static final Logger LOGGER = Logger.getLogger(ComplianceRuleADGPOUtil.class.getName());
    
    /**
     * Status template filled by ComplianceAnalyzerUtil.initializeResultStatus at class load;
     * populateResultPageStatus reads its SUCCESS, FAILED and UNABLE_VERIFY entries and copies them
     * per row, so page building in this class does not change the shared object.
     */
    public static JSONObject status = new JSONObject();
    public static ADSResourceBundle rb;
    static {
        // If loading the bundle or the template fails, the error is only logged, and rb or the
        // template may then be left unset for the row-building code that reads them.
        try {
            rb = I18N.getInstance().getBundle();
            ComplianceAnalyzerUtil.initializeResultStatus(status);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while initializing Variables for Rule Analysis", e);
        }
    }
    
    /**
     * Entry point. It reads paging from the rule's result params, picks the sources, and runs the
     * analysis once over all sources (consolidated) or once per source, keyed by source name. When
     * an INDEX object is present, LIMIT, FILTER_CRITERIA and LAYOUT_NAME are read, and the start
     * index is the INDEX entry for this criteria name.
     */
    public static JSONObject getResultList(ComplianceRuleData complianceRuleData, SourceCriteria sourceCriteria, String responseType, boolean isSummary, boolean isConsolidated, Criteria customAnalysisCriteria, int analysisType) {
        
        Integer startIndex = 0;
        Integer pageLimit;
        String resultPageCriteria;
        
        String layoutName = null;
        
        //Forms the Arraylist for rule params
        ArrayList<ComplianceRuleParamData> ruleParams = complianceRuleData.getRuleParams();
        
        // Sources given on the criteria take precedence; the rule's own selected sources are used
        // only when the criteria has none.
        JSONArray sourceList = sourceCriteria.getSelectedSource() == null ? complianceRuleData.getSelectedSourceArray() : sourceCriteria.getSelectedSource();
        JSONObject resultList;
        
        String sourceCriteriaName = sourceCriteria.getCriteriaName();
        
        JSONObject paginationParams = complianceRuleData.getResultParams();
        
        if(paginationParams != null && paginationParams.optJSONObject("INDEX") != null) {
            pageLimit = paginationParams.optIntegerObject("LIMIT");
            // optIntegerObject with a null default yields null when this criteria name has no
            // entry yet, and that null is what makes getPageStartIndex compute a start index
            // later.
            startIndex = paginationParams.getJSONObject("INDEX").optIntegerObject(sourceCriteriaName, (Integer) null);
            resultPageCriteria = paginationParams.getString("FILTER_CRITERIA");
            layoutName = paginationParams.getString("LAYOUT_NAME");
        }
        else {
            // Without paging, every status is returned from index 0 with Integer.MAX_VALUE as the
            // limit; the user path still caps each database page at 100 rows.
            resultPageCriteria = "ALL";
            pageLimit = Integer.MAX_VALUE;
        }
        if(isConsolidated) {
            resultList = getResultList(sourceList, ruleParams, customAnalysisCriteria, resultPageCriteria, responseType, sourceCriteriaName, analysisType, paginationParams, layoutName, pageLimit, startIndex, isSummary);
        }
        else {
            // Per-source mode wraps each source in a one-element array, so each domain is counted
            // and paged on its own. org.json drops a key whose value is null, so a source whose
            // GPO analysis returns null leaves no entry.
            resultList =  new JSONObject();
            for(int i=0;i<sourceList.length();i++) {
                resultList.put(sourceList.getString(i),getResultList(new JSONArray().put(sourceList.getString(i)), ruleParams, customAnalysisCriteria, resultPageCriteria, responseType, sourceCriteriaName, analysisType, paginationParams, layoutName, pageLimit, startIndex, isSummary));
            }
        }
        // An empty result object is marked unable to verify. This covers no sources, or every
        // per-source entry dropped. A null consolidated result is returned as null.
        return resultList != null && resultList.isEmpty()?resultList.put("ANALYSIS_STATUS", "ads.compliance.analyzer.status.unable_to_verify").put("STATUS_ID",ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus()) : resultList;
    }
    
    /**
     * Dispatches on analysisType. User analysis runs against ADSADUserGeneralDetails with object
     * class user, and GPO analysis runs on the domains and computers parsed from the sources. Any
     * other code throws IllegalStateException, and the page arguments are passed through
     * unchanged.
     */
    public static JSONObject getResultList(JSONArray sourceList, ArrayList<ComplianceRuleParamData> ruleParams, Criteria customAnalysisCriteria, String resultPageCriteria, String responseType , String sourceCriteriaName, int analysisType, JSONObject paginationParams, String layoutName, Integer pageLimit, Integer startIndex, boolean isSummary) {
        
        JSONObject result;
        switch (analysisType) {
            case USER_OBJECT_ANALYSIS -> result = getResultsFromADObjectAnalysis(customAnalysisCriteria, resultPageCriteria, sourceList, responseType, ruleParams, "ADSADUserGeneralDetails", "user", paginationParams, layoutName, pageLimit, startIndex, sourceCriteriaName, isSummary);
            case GPO_RULE_ANALYSIS -> result = getResultListForGPO(resultPageCriteria, sourceList, responseType, ruleParams, startIndex, paginationParams, layoutName, pageLimit, sourceCriteriaName, isSummary);
            default -> throw new IllegalStateException("Unexpected Type value: " + analysisType);
        }
        return result;
    }
    
    /**
     * Folds the per-domain results produced in per-source mode into one object. The first domain's
     * result is used as the accumulator, so that object is modified and returned. Each entry must
     * have STATUS_ID and ANALYSIS_STATUS. The list keys are merged only when the first entry has
     * them, and after that every later entry must have them too.
     */
    public static JSONObject getFullResultList(JSONObject domainResult, JSONArray domainList) {
        
        JSONObject fullResultList = domainResult.getJSONObject(domainList.getString(0));
        
        for(int i=1;i<domainList.length();i++) {
            JSONObject domainResultList = domainResult.getJSONObject(domainList.getString(i));
            if(fullResultList.opt("RESULT_LIST") != null) {
                fullResultList.put("RESULT_LIST", JSONUtil.concatJSONArray(fullResultList.getJSONArray("RESULT_LIST"), domainResultList.getJSONArray("RESULT_LIST")));
            }
            if(fullResultList.opt("STATUS_RESULT_TABLE_LIST") != null) {
                fullResultList.put("STATUS_RESULT_TABLE_LIST", concatStatusResultCount(fullResultList.getJSONObject("STATUS_RESULT_TABLE_LIST"), domainResultList.getJSONObject("STATUS_RESULT_TABLE_LIST")));
            }
            // STATUS_ID merge gives FAILED if either side failed, else UNABLE_TO_VERIFY if either
            // side has it, else SUCCESS; for example SUCCESS with UNABLE_TO_VERIFY gives
            // UNABLE_TO_VERIFY.
            fullResultList.put("STATUS_ID", (fullResultList.getInt("STATUS_ID") != ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus() && domainResultList.getInt("STATUS_ID") != ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus() ? (fullResultList.getInt("STATUS_ID") != ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus() && domainResultList.getInt("STATUS_ID") != ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus() ? ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getStatus() : ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus()) : ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus()));
            // ANALYSIS_STATUS merge keeps the failure or unable-to-verify key only when both sides
            // carry that same key; any mixed pair, such as failure with success, becomes the
            // success key.
            fullResultList.put("ANALYSIS_STATUS", (fullResultList.getString("ANALYSIS_STATUS").equals("ads.common.status.failure") && domainResultList.getString("ANALYSIS_STATUS").equals("ads.common.status.failure") ? "ads.common.status.failure" : (fullResultList.getString("ANALYSIS_STATUS").equals("ads.compliance.analyzer.status.unable_to_verify") && domainResultList.getString("ANALYSIS_STATUS").equals("ads.compliance.analyzer.status.unable_to_verify") ? "ads.compliance.analyzer.status.unable_to_verify" : "ads.common.status.success") ));
        }
        return fullResultList;
    }
    
    /**
     * Adds the four counters of result into status in place and returns status; both objects must
     * hold ALL, UNABLE_VERIFY, SUCCESS and FAILED. For example ALL 5 and ALL 3 give ALL 8. When
     * one side is null the other is returned unchanged, and two nulls give null.
     */
    public static JSONObject concatStatusResultCount(JSONObject status, JSONObject result) {
        if(status != null && result != null) {
            status.put("ALL", status.getInt("ALL") + result.getInt("ALL"));
            status.put("UNABLE_VERIFY", status.getInt("UNABLE_VERIFY") + result.getInt("UNABLE_VERIFY"));
            status.put("SUCCESS", status.getInt("SUCCESS") + result.getInt("SUCCESS"));
            status.put("FAILED", status.getInt("FAILED") + result.getInt("FAILED"));
            return status;
        }
        else {
            if(status == null && result == null) {
                return null;
            }
            return status != null ? status : result;
        }
    }
    
    /**
     * Turns a day count into a Windows file-time string for the moment that many days before now,
     * for comparison with stored logon and password values. The count must parse as an int or
     * NumberFormatException is thrown; for example "90" moves the calendar back 90 days from the
     * current time.
     */
    public static String getFileTime(String oldAccValue) {
        Date todayDate = new Date();
        Calendar cal = new GregorianCalendar();
        cal.setTime(todayDate);
        int inactiveUsersDays = Integer.parseInt(oldAccValue);
        // Negating the count makes Calendar.add step backwards; a negative input therefore yields
        // a time in the future.
        inactiveUsersDays *= -1;
        cal.add(Calendar.DAY_OF_MONTH, inactiveUsersDays);
        Date oldAccTime = cal.getTime();
        // Adds the fixed millisecond offset between the Windows and Java epochs, then multiplies
        // by 10000 to turn milliseconds into the 100-nanosecond ticks that Windows file times
        // count.
        long javaToWinFileTime = (oldAccTime.getTime() + 11644473600000L) * 10000L;
        return String.valueOf(javaToWinFileTime);
    }
    
    /**
     * The method to get the exact Rule Value (date format etc.,) from given values for the Params for the Rule
     * @param key ComplianceRuleParamData param name
     * @param ruleValue Rule value string
     * @return Exact Value for the Rule as String
     */
    public static String getAbsRuleValue(String key, String ruleValue) {
        
        // Only these three date parameters are treated as day counts and converted; every other
        // value passes through unchanged and is compared as given.
        if (key.equals("LAST_LOGON_TIMESTAMP") || key.equals("LAST_LOGON_TIME") || key.equals("PASSWORD_LAST_SET")) {
            ruleValue = getFileTime(ruleValue);
        }
        return ruleValue;
    }
    
    /**
     * Method to Analyse the Rule Params for the given Set of Datas and return true if all condition matches
     * @param ruleParams Arraylist of Rule params
     * @param dataSet Condition value
     * @return true if all conditions satisfy, false if not satisfies
     */
    public static boolean analyzeRuleParamData(ArrayList<ComplianceRuleParamData> ruleParams, DataSet dataSet) {
        String checkValue;
        String ruleValue;
        try{
            for(ComplianceRuleParamData complianceRuleParamData : ruleParams) {
                // A parameter whose column is absent or null in the row fails the whole rule;
                // otherwise the stored value is turned into a string for the comparison.
                checkValue = dataSet.getValue(complianceRuleParamData.getParamName()) != null ? String.valueOf(dataSet.getValue(complianceRuleParamData.getParamName())) : null;
                ruleValue = complianceRuleParamData.getParamValue();
                // The rule value is converted for each row, so date parameters are measured
                // against the clock at the time of each call.
                ruleValue= getAbsRuleValue(complianceRuleParamData.getParamName(),ruleValue);
                // The row value is passed as compareValue's first argument and the rule value as
                // its second. For comparator 4 the check is therefore row value >= rule value with
                // the row value above 0. A non-numeric value for 4 or 6 throws, and the catch
                // below reports it as a failed match.
                if (checkValue == null || !compareValue(checkValue, ruleValue, complianceRuleParamData.getComparator())) {
                    return false;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while checking the given condition for rule", e);
            return false;
        }
        return true;
    }
    
    /**
     * Runs one aggregate query that returns a single row of counts. For each source domain it
     * counts that domain's rows in tableName whose IS_DELETED criterion holds, aliased by the
     * domain name. For each criteria entry it counts the rows matching it, aliased by its key. The
     * query is cloned so the caller's query gets no extra select columns and can be reused for the
     * page query. For domains [a.test, b.test] and keys Success and Failed, the row and the map
     * each have four entries.
     */
    public static HashMap<String, Long> getCountMap(SelectQuery sq, List<String> sourceList, String tableName, HashMap<String, Criteria> criteriaMapList) throws Exception {
        SelectQuery selectQuery = (SelectQuery) sq.clone();
        List<Column> columnList = new ArrayList<>();
        for(String sourceName : sourceList) {
            CaseExpression countExpression = new CaseExpression(sourceName);
            Criteria sourceCriteria = new Criteria(Column.getColumn("ADSDomainConfiguration","DOMAIN_DNS_NAME"), sourceName, 0).and(new Criteria(Column.getColumn(tableName,"IS_DELETED"), 0, 0));
            countExpression.addWhen(sourceCriteria, 1);
            Column statusExpressionColumn = countExpression.count();
            statusExpressionColumn.setColumnAlias(sourceName);
            columnList.add(statusExpressionColumn);
        }
        criteriaMapList.forEach((key, value) -> {
            CaseExpression statusExpression = new CaseExpression(key);
            statusExpression.addWhen(value, 1);
            Column statusExpressionColumn = statusExpression.count();
            statusExpressionColumn.setColumnAlias(key);
            columnList.add(statusExpressionColumn);
        });
        selectQuery.addSelectColumns(columnList);
        HashMap<String, Long> countMap = new HashMap<>();
        try(Connection con = RelationalAPI.getInstance().getConnection()) {
            DataSet dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, con);
            // The map is keyed by the column names the result reports, which are the aliases set
            // above; with no row it stays empty.
            if(dataSet.next()) {
                for(int i=1;i<=dataSet.getColumnCount();i++) {
                    String columnName = dataSet.getColumnName(i);
                    // Each count is read as an Integer and widened to long.
                    countMap.put(columnName, (long) (int) dataSet.getValue(columnName));
                }
            }
            dataSet.close();
        }
        return countMap;
    }
    
    /**
     * Classifies each requested computer by the criteria its row matches and returns two maps.
     * COUNT_MAP maps the common name to the matching criteria key or UNABLE_VERIFY.
     * DOMAIN_COMPUTER_MAP maps the common name to the domain name. The caller's query is cloned
     * before columns are added, so it is left unchanged.
     */
    public static HashMap<String, HashMap<String, String>> getCountMapForComputer(SelectQuery sq, List<String> sourceList, String tableName, HashMap<String, Criteria> criteriaMapList) throws Exception {
        List<String> notAvailableComputers = new ArrayList<>(sourceList);
        SelectQuery selectQuery = (SelectQuery) sq.clone();
        List<Column> columnList = new ArrayList<>();
        columnList.add(Column.getColumn(tableName,"COMMON_NAME"));
        columnList.add(Column.getColumn("ADSDomainConfiguration","DOMAIN_NAME"));
        // One CASE column named STATUS gets a WHEN per criteria entry that yields that entry's
        // key, added in the map's iteration order, and UNABLE_VERIFY when none match. elseVal is
        // set on every pass, but always to the same value.
        CaseExpression statusExpression = new CaseExpression("STATUS");
        criteriaMapList.forEach((key, value) -> {
            statusExpression.addWhen(value, key);
            statusExpression.elseVal("UNABLE_VERIFY");
        });
        columnList.add(statusExpression);
        selectQuery.addSelectColumns(columnList);
        HashMap<String, String> countMap = new HashMap<>();
        HashMap<String, String> computerDomainMap = new HashMap<>();
        HashMap<String, HashMap<String,String>> countAndComputerMapList = new HashMap<>();
        try(Connection con = RelationalAPI.getInstance().getConnection()) {
            DataSet dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, con);
            while(dataSet.next()) {
                String key = (String) dataSet.getValue("COMMON_NAME");
                String domainName = (String) dataSet.getValue("DOMAIN_NAME");
                // A later row with the same common name replaces the earlier one in both maps.
                // Returned names are removed from the pending list ignoring case, so a requested
                // name that differs only in case still counts as found.
                computerDomainMap.put(key,domainName);
                notAvailableComputers.removeIf(s -> s.equalsIgnoreCase(key));
                String value = (String) dataSet.getValue("STATUS");
                countMap.put(key, value);
            }
            dataSet.close();
        }
        
        // Requested computers missing from the query result, including those excluded by the
        // caller's criteria, are reported as UNABLE_VERIFY under the name as requested.
        for(String notAvailableComputer:notAvailableComputers) {
            countMap.put(notAvailableComputer,"UNABLE_VERIFY");
        }
        countAndComputerMapList.put("COUNT_MAP",countMap);
        countAndComputerMapList.put("DOMAIN_COMPUTER_MAP",computerDomainMap);
        
        return countAndComputerMapList;
    }
    
    
    /**
     * Method to get table name from the List having the column Name specified
     * @param tableNames Tables list
     * @param columnName Column Name
     * @return Table Name having the column or Null
     */
    public static String getTableNameForColumn(List<String> tableNames, String columnName) {
        
        try {
            TableDefinition childTableDef;
            for(String tableName : tableNames) {
                childTableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                // Tables are checked in list order and the first one defining the column wins, so
                // a column present in several tables resolves to the earlier table; a metadata
                // error ends the search and returns null.
                if(childTableDef.getColumnNames().contains(columnName)) {
                    return tableName;
                }
            }
        } catch (MetaDataException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting table name for the specified column", ex);
        }
        return null;
    }
    
    /**
     * ANDs one criterion per rule parameter. Each one is placed on the first table in tableNames
     * that defines the column, its value goes through getAbsRuleValue, and the parameter's
     * comparator is used as the criteria comparator. For a parameter LAST_LOGON_TIME with value
     * "90", the column is compared with the file time of 90 days ago. An empty parameter list
     * returns null.
     */
    public static Criteria formRuleCriteria(List<String> tableNames, ArrayList<ComplianceRuleParamData> ruleValue) {
        
        String tableName;
        Criteria ruleCriteria = null;
        
        for(ComplianceRuleParamData complianceRuleParamData : ruleValue) {
            String ruleName = complianceRuleParamData.getParamName();
            String ruleVal = complianceRuleParamData.getParamValue();
            tableName = getTableNameForColumn(tableNames, ruleName);
            int comparison = complianceRuleParamData.getComparator();
            if (ruleCriteria == null) {
                ruleCriteria = new Criteria(Column.getColumn(tableName, ruleName), getAbsRuleValue(ruleName,ruleVal), comparison);
            } else {
                ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn(tableName, ruleName), getAbsRuleValue(ruleName,ruleVal), comparison));
            }
            //Range comparisons also require the column to be set
            if(comparison==6 || comparison==4) {
                // The extra criterion becomes part of ruleCriteria itself, so it is also inside
                // what callers negate for the Failed count.
                ruleCriteria=ruleCriteria.and(new Criteria(Column.getColumn(tableName, ruleName),null,1));
            }
        }
        return ruleCriteria;
    }
    
    /**
     * Forms the select query joining the domain configuration with the base table and the given tables
     * @param baseTable base table name
     * @param joinTables tables to be joined with the base table
     * @param baseJoinCol join column in the base table
     * @param tableJoinCol join column in the joined tables
     * @param jointype type of join for the joined tables
     * @param columnForOrder column to sort by, or null
     * @param selectedSourceList source values for the criteria
     * @param criteriaTable table of the criteria column
     * @param criteriaColumn column matched against the sources
     * @param sourceCriteriaNeeded whether deleted objects are excluded
     * @param customCriteria additional criteria, or null
     * @return the selectquery with proper criterias set
     */
    public static SelectQuery getSelectQueryForRuleAnalysis(String baseTable, List<String> joinTables, String baseJoinCol, String tableJoinCol, int jointype, String columnForOrder, List<String> selectedSourceList, String criteriaTable, String criteriaColumn, boolean sourceCriteriaNeeded, Criteria customCriteria) {
        SelectQuery selectQuery;
        // ADSDomainConfiguration is the root table, so domain columns such as DOMAIN_DNS_NAME,
        // DOMAIN_NAME and DEFAULT_NAMING_CONTEXT are available to criteria and select columns
        // whatever the base table.
        selectQuery = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
        Join join = new Join("ADSDomainConfiguration", baseTable, new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, 2);
        selectQuery.addJoin(join);
        for (String joinTableName : joinTables) {
            // Every extra table joins from baseTable on the same column pair with the same join
            // type. Callers that pass null join columns also pass an empty table list, so no join
            // is built from those columns.
            Join joinObj = new Join(baseTable, joinTableName, new String[]{baseJoinCol}, new String[]{tableJoinCol},jointype);
            selectQuery.addJoin(joinObj);
        }
        if(columnForOrder != null) {
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(baseTable, columnForOrder), true));
        }
        // The source list is turned into an array and matched against criteriaTable.criteriaColumn
        // with comparator 8. Select columns, extra sorting and ranges are left to the caller.
        Criteria sourceCriteria = new Criteria(Column.getColumn(criteriaTable, criteriaColumn), selectedSourceList.toArray(),8,false);
        if(sourceCriteriaNeeded) {
            sourceCriteria = sourceCriteria.and(new Criteria(Column.getColumn(baseTable,"IS_DELETED"), 0, 0));
        }
        if(customCriteria != null) {
            sourceCriteria = sourceCriteria.and(customCriteria);
        }
        selectQuery.setCriteria(sourceCriteria);
        return selectQuery;
    }
    
    /**
     * Looks up the tables registered for an object class by joining ADSADObjects to
     * ADSADObjectTables on OBJECT_ID and collecting TABLE_NAME from the joined rows. The result is
     * a new mutable ArrayList, which getResultsFromADObjectAnalysis relies on when it appends the
     * base table; an unknown class yields an empty list.
     */
    public static List<String> getObjectChildTableList(String objectClass) throws DataAccessException {
        SelectQuery domainSelectQuery = DBUtil.getJoinQuery("ADSADObjects","ADSADObjectTables",
                "OBJECT_ID","OBJECT_ID",
                2,new Criteria(Column.getColumn("ADSADObjects","OBJECT_CLASS"), objectClass,0));
        domainSelectQuery.addSelectColumn(new Column(null, "*"));
        Iterator<?> userObjectAnalysis = CommonUtil.getPersistence().get(domainSelectQuery).getRows("ADSADObjectTables");
        List<String> childTableList = new ArrayList<>();
        while (userObjectAnalysis.hasNext()) {
            childTableList.add((String)((Row)userObjectAnalysis.next()).get("TABLE_NAME"));
        }
        return childTableList;
    }
    
    /**
     * Analyses user-type objects per domain and builds the domain-scoped join of the base table
     * with its child tables. Success counts rows matching the rule criteria, Failed counts rows
     * matching its negation, and each domain with no rows counts as one unable-to-verify unit.
     * Unless isSummary is set, it then fetches one page of object rows and, when room remains, one
     * unable-to-verify entry per empty domain. Any exception sets ANALYSIS_STATUS to the failure
     * key on whatever has been built so far.
     */
    public static JSONObject getResultsFromADObjectAnalysis(Criteria customAnalysisCriteria, String resultPageCriteria, JSONArray sourceList, String responseType, ArrayList<ComplianceRuleParamData> ruleParams, String baseTable, String objectClass, JSONObject resultParams, String layoutName, Integer pageLimit, Integer startIndex, String sourceCriteriaName, boolean isSummary) {
        
        
        JSONObject ruleAnalysisResultData = new JSONObject();
        // Only the domain part of each source is used here; computer names given before an @ play
        // no part in user analysis.
        List<String> domainList = getAnalysisSourceMap(sourceList).get("DOMAIN_LIST");
        try{
            List<String> childTableList = getObjectChildTableList(objectClass);
            SelectQuery selectQuery = getSelectQueryForRuleAnalysis(baseTable, childTableList, "UNIQUE_ID", "UNIQUE_ID", 1,null,
                    domainList, "ADSDomainConfiguration", "DOMAIN_DNS_NAME", true, customAnalysisCriteria);

            // The base table is appended only after the query is built, so it is joined once as
            // the query's base but is still searched when rule columns are resolved. Child tables
            // come first, so a column found in both resolves to the child table.
            childTableList.add(baseTable);
            
            //Forms the Criteria from the params
            Criteria ruleCriteria = formRuleCriteria(childTableList, ruleParams);
            
            HashMap<String, Criteria> criteriaMapList = new HashMap<>();
            criteriaMapList.put("Success", ruleCriteria);
            // Both keys become aliases in the count query, so the Success and Failed totals come
            // from the same domain-scoped query as the per-domain counts.
            criteriaMapList.put("Failed", ruleCriteria.negate());
            
            HashMap<String, Long> countMap = getCountMap(selectQuery, domainList, baseTable, criteriaMapList);
            
            long successCount = countMap.get("Success"), failureCount = countMap.get("Failed");
            
            List<String> unableToVerifyDomainList  = new ArrayList<>();
            for(String domainName : domainList ) {
                // Each domain with no rows in the base table counts as one unable-to-verify unit;
                // for a.test with 40 rows and b.test with 0, the count is 1.
                if(countMap.get(domainName) == 0) {
                    unableToVerifyDomainList.add(domainName);
                }
            }
            long unableToVerifyCount = unableToVerifyDomainList.size();
            // all is used for the unable-to-verify offset below; with 30 success, 20 failed and 3
            // unable it is 53.
            long all = successCount + failureCount + unableToVerifyCount;
            
            getRuleAnalysisResponseList(successCount, failureCount, unableToVerifyCount, ruleAnalysisResultData);//Writes status count to jsonobject
            
            // A breakdown table that totals one or zero entries is dropped from the response.
            if(ruleAnalysisResultData.has("STATUS_RESULT_TABLE_LIST") && ruleAnalysisResultData.optJSONObject("STATUS_RESULT_TABLE_LIST").getInt("ALL") <= 1) {
                ruleAnalysisResultData.remove("STATUS_RESULT_TABLE_LIST");
            }
            
            //If it is not summary , then adds the remaining requested details(result pages) to jsonobject
            if(!isSummary) {
                JSONObject resultStatus; //json object for result status
                JSONArray resultStatusList = new JSONArray(); //Json array to add the result list
                JSONArray unableToVerifyList = new JSONArray();

                // A negative computed start is raised to 0; for example the last page of 53
                // entries with a limit of 100 gives 53 - 100 = -47.
                startIndex = Math.max(getPageStartIndex(startIndex, resultPageCriteria, successCount, failureCount, unableToVerifyCount, pageLimit, resultParams, sourceCriteriaName), 0);

                if(!resultPageCriteria.equals("UNABLE_VERIFY")) {
                    if (!resultPageCriteria.equals("ALL")) {
                        // SUCCESS or FAILED narrows the page query to rows matching the rule or
                        // its negation. ALL keeps both, and the per-row check below decides each
                        // row's status.
                        ruleCriteria = resultPageCriteria.equals("SUCCESS") ? ruleCriteria : ruleCriteria.negate();
                        selectQuery.setCriteria(selectQuery.getCriteria().and(ruleCriteria));
                    }
                    // This is the number of rows still available after the start, clamped to the
                    // page limit and then to 100. With 30 success, 20 failed, ALL, start 40 and
                    // limit 25, 50 - 40 = 10 rows are fetched; with start 60 the value is clamped
                    // to 0.
                    int sourceLimit = Math.min(Math.max(resultPageCriteria.equals("SUCCESS") ? (int) (successCount - startIndex) : resultPageCriteria.equals("FAILED") ? (int) (failureCount - startIndex) : (int) (successCount + failureCount - startIndex),0), pageLimit);
                    sourceLimit = Math.min(sourceLimit, 100);
                    if (resultParams != null) {
                        JSONObject sourceLimitParams = resultParams.getJSONObject("SOURCE_LIMIT");
                        // The number of database rows requested for this page is recorded under
                        // the criteria name in the caller's SOURCE_LIMIT object, which must exist
                        // when result params are given.
                        sourceLimitParams.put(sourceCriteriaName, sourceLimit);
                    }
                    // startIndex + 1 is passed as the range start together with the row count. The
                    // sort on COMMON_NAME added next orders each page by common name.
                    selectQuery.setRange(new Range(startIndex + 1, sourceLimit));

                    selectQuery.addSortColumn(new SortColumn(Column.getColumn(baseTable, "COMMON_NAME"), true));

                    List<Column> columnList = new ArrayList<>();

                    columnList.add(Column.getColumn(baseTable, "COMMON_NAME"));
                    columnList.add(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
                    for (ComplianceRuleParamData complianceRuleParamData : ruleParams) {
                        String columnName = complianceRuleParamData.getParamName();
                        // Each rule column is selected from the table formRuleCriteria resolved it
                        // to, so analyzeRuleParamData can read it from the row by parameter name.
                        columnList.add(Column.getColumn(getTableNameForColumn(childTableList, columnName), columnName));
                    }
                    selectQuery.addSelectColumns(columnList);
                    try (Connection con = RelationalAPI.getInstance().getConnection()) {
                        DataSet dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, con);
                        String commonName;

                        while (dataSet.next()) {
                            resultStatus = new JSONObject();
                            commonName = (String) dataSet.getValue("COMMON_NAME");
                            String domainName = (String) dataSet.getValue("DOMAIN_NAME");
                            // Rows fetched under SUCCESS are known to match and skip the per-row
                            // check. Under ALL or FAILED, each row is evaluated again in Java with
                            // the same parameters, and any row that does not pass is reported as
                            // FAILED, including one with a null rule column.
                            if (resultPageCriteria.equals("SUCCESS") || analyzeRuleParamData(ruleParams, dataSet)) {
                                populateResultPageStatus(resultStatus, responseType, commonName, "SUCCESS", sourceCriteriaName, rb.getString("ads.compliance.source_type." + sourceCriteriaName + "_user"), layoutName, null, null);
                            } else {
                                populateResultPageStatus(resultStatus, responseType, commonName, "FAILED", sourceCriteriaName, rb.getString("ads.compliance.source_type." + sourceCriteriaName + "_user"), layoutName, null, null);
                            }
                            resultStatus.put("DOMAIN_NAME", domainName);
                            resultStatusList.put(resultStatus);
                        }
                        // RESULT_LIST is set only when object rows were queried; a request for
                        // UNABLE_VERIFY returns only UNABLE_TO_VERIFY_LIST.
                        ruleAnalysisResultData.put("RESULT_LIST", resultStatusList);
                        dataSet.close();
                    }
                }
                int resultLength = resultStatusList.length();
                // Unable-to-verify entries are added when an ALL page came back short of the
                // limit, because the object rows ran out, or when only those entries were
                // requested. With none to report, the result is returned as it is.
                if((resultPageCriteria.equals("ALL") && resultLength != pageLimit) || resultPageCriteria.equals("UNABLE_VERIFY") ) {
                    if(unableToVerifyCount == 0) {
                        return ruleAnalysisResultData;
                    }
                    if(resultPageCriteria.equals("ALL")) {
                        // Under ALL the unable entries follow all object rows, so their own start
                        // is the overall start minus the object rows. With 30 success, 20 failed
                        // and 3 unable (all 53), start 52 gives 3 - (53 - 52) = 2, and start 40
                        // gives 0. The limit then shrinks by the rows already listed.
                        startIndex = (int) Math.max(unableToVerifyCount - (all - startIndex),0);
                        pageLimit = pageLimit - resultLength;
                    }
                    if (resultParams != null) {
                        JSONObject sourceLimitParams = resultParams.getJSONObject("SOURCE_LIMIT");
                        // The unable entries are counted into SOURCE_LIMIT on top of any database
                        // rows recorded for this page earlier.
                        sourceLimitParams.put(sourceCriteriaName, sourceLimitParams.optInt(sourceCriteriaName, 0) + pageLimit);
                    }
                    // pageLimit now becomes an exclusive end index into the unable domain list:
                    // start 0 with a remaining limit of 15 and 3 unable domains gives 3, so
                    // domains 0 to 2 are listed.
                    pageLimit = Math.min(pageLimit + startIndex, (int)unableToVerifyCount);
                    for(int i=startIndex;i<pageLimit;i++) {
                        resultStatus = new JSONObject();
                        // Each entry stands for a whole domain, using the all-users label as its
                        // name and the domain in DOMAIN_NAME.
                        populateResultPageStatus(resultStatus, responseType, rb.getString("ads.compliance.report.all_users"), "UNABLE_VERIFY", sourceCriteriaName, rb.getString("ads.compliance.source_type." + sourceCriteriaName + "_user"), layoutName, null, null);
                        resultStatus.put("DOMAIN_NAME", unableToVerifyDomainList.get(i));
                        unableToVerifyList.put(resultStatus);
                    }
                    ruleAnalysisResultData.put("UNABLE_TO_VERIFY_LIST",unableToVerifyList);
                }
            }
        } catch (Exception e) {
            ruleAnalysisResultData.put("ANALYSIS_STATUS", "ads.common.status.failure");
            LOGGER.log(Level.SEVERE, "Exception occurred while analysing AD Objects Rules", e);
        }
        return ruleAnalysisResultData;
    }
    
    /**
     * Fills one result row with the name under the responseType key, a copy of the status template
     * entry for statusKey, CRITERIA and TYPE. UNABLE_VERIFY rows get the general troubleshooting
     * help key and, if given, statusMsg as VALUE. FAILED rows get a help key built from
     * layoutName. A non-empty failedUserList sets VALUE last, so it replaces statusMsg.
     */
    public static void populateResultPageStatus(JSONObject resultStatus, String responseType, String commonName, String statusKey, String sourceCriteriaName, String type, String layoutName, String statusMsg, List<String> failedUserList) {
        resultStatus.put(responseType, commonName);
        // The template entry is copied through its string form, so changes to VALUE stay on this
        // row and the shared status object keeps its defaults. statusKey must name an object in
        // the template or getJSONObject throws.
        JSONObject statusMap = new JSONObject(status.getJSONObject(statusKey).toString());
        if(statusKey.equals("UNABLE_VERIFY")) {
            if(statusMsg!=null){
                statusMap.put("VALUE",statusMsg);
            }
            resultStatus.put("HELP_DOC_LINK", "ads.home.layout.name.compliance.analyzer.ts_link");
        }
        else if(statusKey.equals("FAILED")) {
            resultStatus.put("HELP_DOC_LINK", layoutName+".rule_link");
        }
        if(failedUserList != null && !failedUserList.isEmpty()){
            statusMap.put("VALUE", "Failed Users List:" + failedUserList);
        }
        resultStatus.put("STATUS", statusMap);
        resultStatus.put("CRITERIA", sourceCriteriaName);
        resultStatus.put("TYPE", type);
    }

    /**
     * Writes the four counts, the overall STATUS_ID and ANALYSIS_STATUS into result. Any failure
     * makes STATUS_ID FAILED; otherwise any unable count makes it UNABLE_TO_VERIFY; otherwise it
     * is SUCCESS. For 5 success, 0 failed and 1 unable: ALL is 6, STATUS_ID is UNABLE_TO_VERIFY
     * and ANALYSIS_STATUS is the some-sources key.
     */
    public static void getRuleAnalysisResponseList(Long successCount, Long failureCount, Long unableCount, JSONObject result) {
        
        JSONObject count = new JSONObject();
        
        count.put("SUCCESS", successCount);
        count.put("FAILED", failureCount);
        count.put("UNABLE_VERIFY", unableCount);
        count.put("ALL", successCount+failureCount+unableCount);
        
        // When nothing is counted, the status is unable to verify and no breakdown table is
        // written, so later readers of STATUS_RESULT_TABLE_LIST must allow for it being absent.
        if(successCount + failureCount + unableCount == 0) {
            result.put("ANALYSIS_STATUS", "ads.compliance.analyzer.status.unable_to_verify");
            result.put("STATUS_ID",ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus());
        }
        else {
            int statusID = failureCount > 0 ? ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus() : (unableCount > 0 ? ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus() : ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getStatus());
            String analysisStatus = "ads.common.status.success";
            result.put("STATUS_ID", statusID);
            // ANALYSIS_STATUS depends only on the unable count and ignores failures. With 0
            // success, 0 failed and 2 unable it is the plain unable key; with some success or
            // failure it is the some-sources variant.
            if(unableCount > 0) {
                analysisStatus = "ads.compliance.analyzer.status.unable_to_verify";
                if (successCount + failureCount > 0) {
                    analysisStatus = "ads.compliance.analyzer.status.unable_to_verify_for_some_sources";
                }
            }
            result.put("ANALYSIS_STATUS", analysisStatus);
            result.put("STATUS_RESULT_TABLE_LIST", count);
        }
    }
    
    /**
     * Turns a DC-style name into a lowercase dotted domain, so "DC=Corp,DC=Test" gives
     * "corp.test". Only uppercase DC= prefixes are stripped and every comma becomes a dot, so any
     * OU or CN parts stay in the result.
     */
    public static String getDomainName(String domain) {
        return domain.replaceAll("DC=", "").replaceAll(",", ".").toLowerCase();
    }
    
    /**
     * Builds the rule-analysis query with the criteria column always taken from
     * ADSDomainConfiguration and selects every column. It loads the rows through the persistence
     * layer as a DataObject, which callers then filter in memory.
     */
    public static DataObject getDataObjectForRuleAnalysis(String baseTable, List<String> joinTables, String baseJoinCol, String tableJoinCol, int jointype, String columnForOrder, List<String> selectedSourceList, String criteriaColumn, Criteria customCriteria, boolean sourceCriteriaNeeded) throws DataAccessException {
        SelectQuery selectQuery = getSelectQueryForRuleAnalysis(baseTable,joinTables,baseJoinCol,tableJoinCol,jointype,columnForOrder,selectedSourceList,"ADSDomainConfiguration", criteriaColumn,sourceCriteriaNeeded,customCriteria);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        return CommonUtil.getPersistence().get(selectQuery);
    }
    
    
    /**
     * Builds one value map per rule parameter, in parameter order; each map is looked up by the
     * GPO ids that getAppliedGPOArray produces. getRuleAnalysisResult pairs map i with parameter
     * i, so this list and the parameter list must keep the same order and length.
     */
    public static List<HashMap<String, String>> getGPContainerVsRuleValueMappingList(ArrayList<ComplianceRuleParamData> ruleName, DataObject gpoDetailsDataObject) throws DataAccessException {
        List<HashMap<String, String>> gpContainerVsRuleValueMappingList = new ArrayList<>();
        for(ComplianceRuleParamData complianceRuleParamData : ruleName) {
            gpContainerVsRuleValueMappingList.add(ComplianceGpoHandler.gpContainerVsRuleValueMapping(complianceRuleParamData.getParamName(), gpoDetailsDataObject));
        }
        return gpContainerVsRuleValueMappingList;
    }
    
    /**
     * Maps each OU row selected by the GP_LINK or GP_OPTIONS criteria to its ordered GPO id list
     * from getAppliedGPOArray; an OU whose walk returns false is left out. Fresh lists are made
     * for each OU because getAppliedGPOArray only adds to the lists it is given. A
     * DataAccessException is logged and gives null, which the caller checks for.
     */
    public static HashMap<String, List<String>> getOUVsAppliedGPOListMapping(DataObject gpoDetailsDataObject, DataObject dataObject) {
        try {
            Criteria gpLinkCriteria = new Criteria(Column.getColumn("ADSADOUGeneralDetails","GP_LINK"), null,1);
            gpLinkCriteria = gpLinkCriteria.or(new Criteria(Column.getColumn("ADSADOUGeneralDetails","GP_OPTIONS"), null,1));
            Iterator<?> iterator = dataObject.getRows("ADSADOUGeneralDetails",gpLinkCriteria);
            Row gpoRow;
            HashMap<String, List<String>> gpoListVsOUMapping = new HashMap<>();
            while (iterator.hasNext()) {
                gpoRow = (Row) iterator.next();
                List<String> gpoArray = new ArrayList<>();
                List<String> linkGpoArray = new ArrayList<>();
                List<String> enforceGpoArray = new ArrayList<>();
                boolean isSuccess = getAppliedGPOArray(gpoRow, dataObject, gpoDetailsDataObject, gpoArray, linkGpoArray, enforceGpoArray, false);
                if(isSuccess) {
                    gpoListVsOUMapping.put((String) gpoRow.get("DISTINGUISHED_NAME"), gpoArray);
                }
            }
            return gpoListVsOUMapping;
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Exception in while getting OU Details from database", ex);
        }
        return null;
    }
    
    private static HashMap<String, List<String>> getAnalysisSourceMap(JSONArray sourceList) {
        HashMap<String, List<String>> analysisSourceList = new HashMap<>();
        List<String> domainList = new ArrayList<>();
        List<String> deviceList = new ArrayList<>();
        analysisSourceList.put("DOMAIN_LIST",domainList);
        analysisSourceList.put("COMPUTER_LIST",deviceList);
        for(int i=0;i<sourceList.length();i++) {
            String name = sourceList.getString(i);
            if(name.contains("@")) {
                int index=name.lastIndexOf("@");
                deviceList.add(name.substring(0,index));
                name = name.substring(index + 1);
                if (!domainList.contains(name)) {
                    domainList.add(name);
                }
            }
            else if(name.contains("DC=")) {
                domainList.add(getDomainName(name));
            }
            else {
                domainList.add(name);
            }
        }
        return analysisSourceList;
    }
    
    /**
     * Runs the GPO analysis for the domains behind the sources and formats the result per OU when
     * responseType is OU_PATH, otherwise per computer from the sources' computer names. A failed
     * analysis yields null.
     */
    public static JSONObject getResultListForGPO(String resultPageCriteria, JSONArray sourceList, String responseType, ArrayList<ComplianceRuleParamData> ruleParams, Integer startIndex, JSONObject resultParams, String layoutName, Integer pageLimit, String sourceCriteriaName, boolean isSummary) {

        HashMap<String, List<String>> analysisSourceMap = getAnalysisSourceMap(sourceList);
        List<String> domainList = analysisSourceMap.get("DOMAIN_LIST");
        List<String> deviceList = analysisSourceMap.get("COMPUTER_LIST");

        HashMap<String, List<String>> analysisResultsForGPO = getAnalysisResultsForGPO(domainList, ruleParams);

        JSONObject result;

        if (analysisResultsForGPO == null || analysisResultsForGPO.isEmpty()) {
            return null;
        }

        List<String> successList = analysisResultsForGPO.get("Success");
        List<String> failureList = analysisResultsForGPO.get("Failed");
        if (responseType.equals("OU_PATH")) {
            result = getGPOAnalysisResultForOU(successList, failureList, responseType, resultPageCriteria, sourceCriteriaName, resultParams, layoutName, startIndex, pageLimit, isSummary);
        } else {
            result = getGPOAnalysisResultForComputer(successList, failureList, deviceList, responseType, resultPageCriteria, sourceCriteriaName, resultParams, layoutName, startIndex, pageLimit, isSummary);
        }
        return result;
    }
    
    /**
     * Separates the gp container name from it's enforcement status.
     */
    public static String[] getEnforce(String gpLink) {
        // Expects a link body such as "CN=Alpha,CN=Policies,DC=corp,DC=test;2". The part before
        // the semicolon is cut at the first comma and its cn= prefix is removed in any case,
        // giving ["Alpha", "2"]. Input without a comma throws StringIndexOutOfBoundsException, and
        // input without a semicolon leaves no second element.
        String[] enforce = gpLink.split(";");
        enforce[0] = enforce[0].substring(0, enforce[0].indexOf(","));
        enforce[0] = enforce[0].replaceAll("(?i)cn=", "");
        return enforce;
    }
    
    /**
     * Builds the ordered GPO id list that applies to an OU by reading its GP_LINK, then recursing
     * to the parent DN until it reaches a name that starts with neither OU= nor CN=, which is
     * treated as the root. Along the way, ids with flag 2 collect in enforceArray and plain ids in
     * linkGpoArray. At the root, the flag-2 ids are copied to gpoArray first, then the others.
     */
    public static boolean getAppliedGPOArray(Row ou, DataObject dataObject, DataObject gpoDetailsDataObject, List<String> gpoArray, List<String> linkGpoArray, List<String> enforceArray, boolean onlyEnforce) {
        try {
            String gpoList = (String) ou.get("GP_LINK");
            String ouName = (String) ou.get("DISTINGUISHED_NAME");
            boolean isGPODataAvailable = true;
            if (gpoList != null && !gpoList.trim().isEmpty()) {
                String gpoArr[] = gpoList.split("\\[LDAP://");
                isGPODataAvailable = false;
                // Entries are visited last to first. Flag-2 ids are inserted at the front, which
                // restores their written order within an OU and puts ancestors' ids ahead of
                // descendants'. Plain ids are appended, so the nearest OU's links come first, and
                // within an OU the last written link comes first.
                for (int i = gpoArr.length - 1; i > 0; i--) {
                    String enf[] = getEnforce(gpoArr[i].substring(0, gpoArr[i].length() - 1));
                    gpoList = enf[0];
                    // The GPO row is matched within the same domain by comparing GPO_DN with the
                    // container name using comparator 12. Links with no matching row are ignored,
                    // and for a matching row its UNIQUE_ID replaces the name as the collected id.
                    Row gpRow = gpoDetailsDataObject.getRow("ADSADGPODetails", new Criteria(new Column("ADSADGPODetails", "DOMAIN_ID"), ou.get("DOMAIN_ID"), 0).and(new Criteria(new Column("ADSADGPODetails", "GPO_DN"), gpoList, 12)));
                    if (gpRow != null) {
                        isGPODataAvailable = true;
                        gpoList = String.valueOf(gpRow.get("UNIQUE_ID"));
                        String enforceStatus = enf[1];
                        // Flags 1, 2 and 3, and every link once onlyEnforce is set, bypass the
                        // plain list, and of those only flag 2 is kept. Above an OU whose
                        // GP_OPTIONS equals BLOCK_INHERITANCE_ENABLED, ancestors therefore
                        // contribute only flag-2 links.
                        if (enforceStatus.equals("1") || enforceStatus.equals("3") || enforceStatus.equals("2") || onlyEnforce) {
                            if (enforceStatus.equals("2")) {
                                enforceArray.add(0, gpoList);
                            }
                        } else {
                            linkGpoArray.add(gpoList);
                        }
                    }
                }
            }
            // GP_OPTIONS is read as an int, with null taken as 0. It is read before ou is replaced
            // by the parent row, so the current OU's option decides what its ancestors may
            // contribute.
            int gpoOptions = ou.get("GP_OPTIONS") == null ? 0 : (int)ou.get("GP_OPTIONS") ;
            if(ouName.startsWith("OU=") || ouName.startsWith("CN=")) {
                // The parent DN is everything after the first comma, so
                // "OU=Sales,OU=Staff,DC=corp,DC=test" moves to "OU=Staff,DC=corp,DC=test"; the
                // parent row must be present in dataObject for the walk to continue.
                ouName = ouName.substring(ouName.indexOf(",") + 1);
                ou = dataObject.getRow("ADSADOUGeneralDetails", new Criteria(Column.getColumn("ADSADOUGeneralDetails", "DISTINGUISHED_NAME"), ouName, 0));
                // Once set, onlyEnforce stays set for all higher levels.
                return getAppliedGPOArray(ou, dataObject, gpoDetailsDataObject, gpoArray, linkGpoArray, enforceArray, gpoOptions == BLOCK_INHERITANCE_ENABLED || onlyEnforce);
            }
            else {
                // Only the root level's link lookup decides the return value. False is returned
                // when the root has GP_LINK entries and none of them matched a GPO row, and the
                // caller then leaves the OU out.
                if(!isGPODataAvailable) {
                    return false;
                }
                gpoArray.addAll(enforceArray);
                gpoArray.addAll(linkGpoArray);
                return true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, String.format("Exception in getting AppliedGPOArray for %s", ou.get("DISTINGUISHED_NAME")), e);
        }
        return false;
    }
    
    /**
     * Computes which OUs pass the GPO rule in the given domains. It loads the OUs, and the GPOs
     * joined to their settings, with deleted objects excluded. From these it derives each selected
     * OU's applied GPO list and one value map per rule parameter. It then puts each mapped OU, and
     * every descendant addChildOUStatusList finds for it, into the Success or Failed list. When
     * either data set is empty both lists come back empty, and any exception is logged and gives
     * null.
     */
    public static HashMap<String, List<String>> getAnalysisResultsForGPO(List<String> domainList, ArrayList<ComplianceRuleParamData> ruleParams) {
        try {
            HashMap<String,List<String>> analysisResultsForGPO = new HashMap<>();
            DataObject ouDataObject = getDataObjectForRuleAnalysis("ADSADOUGeneralDetails",new ArrayList<>(),null,
                    null,0,null,domainList,"DOMAIN_DNS_NAME",null,true);
            List<String> selectColumnList = new ArrayList<>();
            selectColumnList.add("ADSGPOSettingDetails");
            DataObject gpoDataObject = getDataObjectForRuleAnalysis("ADSADGPODetails",selectColumnList,"UNIQUE_ID",
                    "GP_CONTAINER_ID",2,null, domainList,"DOMAIN_DNS_NAME",null,true);
            HashMap<String, List<String>> gpoListVsOUMapping = new HashMap<>();
            List<HashMap<String, String>> gpContainerVsRuleListMapping = new ArrayList<>();
            if(!ouDataObject.isEmpty() && !gpoDataObject.isEmpty()) {
                gpoListVsOUMapping = getOUVsAppliedGPOListMapping(gpoDataObject, ouDataObject);
                gpContainerVsRuleListMapping = getGPContainerVsRuleValueMappingList(ruleParams, gpoDataObject);
            }
            List<String> successList = new ArrayList<>();
            List<String> failureList = new ArrayList<>();
            if( gpoListVsOUMapping != null && !gpoListVsOUMapping.isEmpty()) {
                Iterator<String> itr = gpoListVsOUMapping.keySet().iterator();
                List<String> currentGPOList;
                Criteria gpLinkCriteria = new Criteria(Column.getColumn("ADSADOUGeneralDetails", "GP_OPTIONS"), BLOCK_INHERITANCE_ENABLED, 1);
                // This is the filter for children that may take a parent's status: GP_OPTIONS
                // against BLOCK_INHERITANCE_ENABLED under comparator 1, or GP_OPTIONS null.
                // addChildOUStatusList combines it with its own conditions.
                gpLinkCriteria = gpLinkCriteria.or(new Criteria(Column.getColumn("ADSADOUGeneralDetails","GP_OPTIONS"), null,0));
                while (itr.hasNext()) {
                    String dn = itr.next();
                    currentGPOList = gpoListVsOUMapping.get(dn);
                    // An OU without a GPO list fails; otherwise it passes when
                    // getRuleAnalysisResult returns true for its list.
                    boolean analysisStatus = currentGPOList != null && getRuleAnalysisResult(currentGPOList, gpContainerVsRuleListMapping, ruleParams);//Checks the analysis result for each ou
                    List<String> currentList = analysisStatus ? successList : failureList;
                    currentList.add(dn);//Adds the status to list of applicable status
                    // Descendants go into the same list as their parent, so the list sizes become
                    // the OU counts reported later.
                    addChildOUStatusList(ouDataObject, gpLinkCriteria, dn, currentList);//Adds all the ous which are inheriting the current ou for the linked gpos
                }
            }
            analysisResultsForGPO.put("Success", successList);
            analysisResultsForGPO.put("Failed", failureList);
            return analysisResultsForGPO;
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting GPO List", e);
        }
        return null;
    }


    /**
     * Retrieve the Analysis result for the OU's by the given params
     *  @param successList List of OU's which Rule Analysis Status to be Success , Failure status list
     * @param resultPageCriteria to get the Objects based on status
     * @param startIndex Start index of organization list
     * @param pageLimit Limit of the organization list
     * @param isSummary Flag to determine if summary report needed or not
     * @return Response list containing overall status and required number of objects
     */
    public static JSONObject getGPOAnalysisResultForOU(List<String> successList, List<String> failureList, String responseType, String resultPageCriteria, String sourceCriteriaName, JSONObject paginationParams, String layoutName, Integer startIndex, Integer pageLimit, boolean isSummary) {
        long successCount = successList.size();
        long failureCount = failureList.size();
        JSONObject ruleAnalysisResultData = new JSONObject();
        // OU results never carry an unable-to-verify count, so when both lists are empty the
        // response is the plain unable status with no breakdown.
        getRuleAnalysisResponseList(successCount,failureCount,0L,ruleAnalysisResultData);
        JSONArray resultStatusList = new JSONArray();
        if(!isSummary) {
            startIndex = Math.max(getPageStartIndex(startIndex, resultPageCriteria, successCount, failureCount, 0, pageLimit, paginationParams, sourceCriteriaName), 0);
            // From here pageLimit is the exclusive end index: start 100 with limit 50 gives 150,
            // and SOURCE_LIMIT below records 50.
            pageLimit = startIndex + pageLimit;
            if (paginationParams != null && !paginationParams.isEmpty()) {
                paginationParams.optJSONObject("INDEX", new JSONObject()).put(sourceCriteriaName, startIndex);
                paginationParams.optJSONObject("SOURCE_LIMIT").put(sourceCriteriaName, pageLimit - startIndex);
            }
            Comparator<String> cmp = String.CASE_INSENSITIVE_ORDER;

            // Sorting changes the caller's lists in place, and the merge below depends on both
            // lists being in case-insensitive order.
            successList.sort(cmp);
            failureList.sort(cmp);

            JSONObject resultStatus;
            String status = "FAILED", ou;

            if (resultPageCriteria.equals("ALL")) {
                int i=0,j=0;
                // Entries before the start are used up without output because i + j counts them,
                // and since startIndex rises with each added row, the loop stops after one page.
                // For success [a, c], failure [b], start 1 and end 2: a is skipped, then b is
                // added and startIndex reaches 2.
                while ((pageLimit == -1 || startIndex<pageLimit) && (successList.size() > i || failureList.size() > j)) {
                    resultStatus = new JSONObject();
                    // Compares two ou's by which distinguished name comes first - Success / Failure
                    if (!failureList.isEmpty() && failureList.size() > j && (successList.isEmpty() || successList.size() <= i || successList.get(i).compareToIgnoreCase(failureList.get(j)) >= 0)) {
                        status = "FAILED";
                        ou = failureList.get(j);
                        j++;
                    } else {
                        status = "SUCCESS";
                        ou = successList.get(i);
                        i++;
                    }
                    if (startIndex < i + j) {// Only adds the objects from the start index onwards
                        populateResultPageStatus(resultStatus, responseType, ou, status, sourceCriteriaName, rb.getString("ads.compliance.source_type." + sourceCriteriaName + "_device"), layoutName, null, null);
                        resultStatusList.put(resultStatus);
                        startIndex++;
                    }
                }
            }
            else {
                // Any criteria other than SUCCESS reads the failure list, and each row is labelled
                // with the criteria string itself. The end index is clamped to the list size, so a
                // start beyond it returns an empty page.
                List<String> ruleAnalysisList = resultPageCriteria.equals("SUCCESS") ? successList : failureList;
                pageLimit = Math.min(pageLimit,ruleAnalysisList.size());
                for(int i=startIndex;i<pageLimit;i++) {
                    resultStatus = new JSONObject();
                    populateResultPageStatus(resultStatus, responseType,ruleAnalysisList.get(i), resultPageCriteria, sourceCriteriaName, rb.getString("ads.compliance.source_type." + sourceCriteriaName + "_device"), layoutName, null, null);
                    resultStatusList.put(resultStatus);
                }
            }
            ruleAnalysisResultData.put("RESULT_LIST", resultStatusList);
        }
        return ruleAnalysisResultData;
    }
    
    
    
    /**
     * Reports GPO status per requested computer. A workstation or server takes the status of the
     * OU named in its OU_DN_NAME, and a domain controller takes the status of its domain's root
     * entry. A computer matched by neither, or not found, is unable to verify. Counts come from
     * the resulting map, and the page is taken from the map sorted by name ignoring case. An
     * exception is logged and the partly filled object is returned.
     */
    public static JSONObject getGPOAnalysisResultForComputer(List<String> successList, List<String> failureList, List<String> computerList, String responseType, String resultPageCriteria, String sourceCriteriaName, JSONObject paginationParams, String layoutName, Integer startIndex, Integer pageLimit, boolean isSummary) {
        
        JSONObject ruleAnalysisResultData = null;
        
        // getDCsFromOUList removes the DC= entries from successList and failureList themselves, so
        // afterwards those lists hold only OU names.
        List<String> successDnArray = getDCsFromOUList(successList);
        List<String> failedDnArray = getDCsFromOUList(failureList);//separating DC's from OU's as we need to run query for both seperately.
        try {
            ruleAnalysisResultData = new JSONObject();
            SelectQuery selectQuery = getSelectQueryForRuleAnalysis("ADSADComputerGeneralDetails", new ArrayList<>(), null, null, 0, null, computerList, "ADSADComputerGeneralDetails", "COMMON_NAME", true, null);
            
            Criteria success = getRuleStatusCriteria(successList, successDnArray), failed = getRuleStatusCriteria(failureList, failedDnArray);
            
            HashMap<String, Criteria> criteriaMapList = new HashMap<>();
            criteriaMapList.put("SUCCESS", success);
            criteriaMapList.put("FAILED", failed);
            
            HashMap<String, HashMap<String, String>> countAndDomainMap = getCountMapForComputer(selectQuery, computerList, "ADSADComputerGeneralDetails", criteriaMapList);
            
            HashMap<String, String> countMap = countAndDomainMap.get("COUNT_MAP");
            HashMap<String, String> computerDomainMap = countAndDomainMap.get("DOMAIN_COMPUTER_MAP");
            long successCount = countMap.entrySet().stream().filter(entry -> "SUCCESS".equals(entry.getValue()))
                    .count();
            long failureCount = countMap.entrySet().stream().filter(entry -> "FAILED".equals(entry.getValue()))
                    .count();
            long unableCount = countMap.entrySet().stream().filter(entry -> "UNABLE_VERIFY".equals(entry.getValue()))
                    .count();
            
            getRuleAnalysisResponseList(successCount, failureCount, unableCount, ruleAnalysisResultData);
            
            if (!isSummary) {
                
                startIndex = getPageStartIndex(startIndex, resultPageCriteria, successCount, failureCount, unableCount, pageLimit, paginationParams, sourceCriteriaName);
                // A missing start index gives total minus limit, which may be negative, and adding
                // the limit before clamping trims the page to the rows that exist. For example, 30
                // computers under ALL with limit 100 give a start of -70, a page size of min(30,
                // 100) = 30, and a start of 0.
                pageLimit = Math.min(startIndex + pageLimit, pageLimit);
                startIndex = Math.max(startIndex,0);

                if (paginationParams != null && !paginationParams.isEmpty()) {
                    // INDEX receives the clamped start and SOURCE_LIMIT the page size;
                    // SOURCE_LIMIT must already exist when pagination params are given.
                    paginationParams.optJSONObject("INDEX", new JSONObject()).put(sourceCriteriaName, startIndex);
                    paginationParams.optJSONObject("SOURCE_LIMIT").put(sourceCriteriaName, pageLimit);
                }
                
                Iterator<Map.Entry<String,String>> iterator;
                // ALL pages over every computer in name order, whatever its status. Other criteria
                // first keep only computers whose status string equals the criteria, which for
                // UNABLE_VERIFY includes computers that were not found.
                if(resultPageCriteria.equals("ALL")) {
                    iterator = countMap.entrySet().stream()
                            .sorted(Map.Entry.comparingByKey(String.CASE_INSENSITIVE_ORDER))//sort by key
                            .skip(startIndex)// Until the first required index
                            .limit(pageLimit).iterator();// Up to the page limit
                }
                else{
                    iterator = countMap.entrySet().stream()
                            .filter(entry -> resultPageCriteria.equals(entry.getValue()))//Filter for the required Status
                            .sorted(Map.Entry.comparingByKey(String.CASE_INSENSITIVE_ORDER))
                            .skip(startIndex) // Until the first required index
                            .limit(pageLimit).iterator();// Up to the page limit
                }
                JSONArray resultStatusList = new JSONArray();
                JSONObject resultStatus;
                while (iterator.hasNext()) {
                    resultStatus = new JSONObject();
                    Map.Entry<String,String> entry = iterator.next();
                    String computerName = entry.getKey();
                    populateResultPageStatus(resultStatus, responseType, computerName, entry.getValue(), sourceCriteriaName, rb.getString("ads.compliance.source_type." + sourceCriteriaName + "_device"), layoutName, null, null);
                    // Computers that had no row have no domain entry, so "-" is shown.
                    resultStatus.put("DOMAIN_NAME", computerDomainMap.getOrDefault(computerName,"-"));
                    resultStatusList.put(resultStatus);
                }
                ruleAnalysisResultData.put("RESULT_LIST", resultStatusList);
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting status List for GPO Sync", e);
        }
        return ruleAnalysisResultData;
    }
    
    /**
     * The Method to Separate DC list from OU list for analysis in computer general details.
     * @param list List of source(OU and DC List)
     * @return DC List separated from the list
     */
    public static List<String> getDCsFromOUList(List<String> list) {
        List<String> dnArray = new ArrayList<>();
        // Entries starting with DC= are moved from the given list into the result, so the caller's
        // list is changed. The index steps back after each removal so the element that shifts into
        // the freed slot is still checked.
        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).startsWith("DC=")) {
                dnArray.add(list.get(i));
                list.remove(list.get(i));
                --i;
            }
        }
        return dnArray;
    }
    
    /**
     * @param ouArray OU list
     * @param dcArray DC list
     * @return Criteria for query to get GPO status for computer
     */
    public static Criteria getRuleStatusCriteria(List<String> ouArray, List<String> dcArray) {
        // The chained calls group as ((ROLE with "Workstation or Server" and OU_DN_NAME with the
        // OU array) or (ROLE with "Domain Controller" and the domain's DEFAULT_NAMING_CONTEXT with
        // the DC array)) and IS_DELETED with 0. Comparator 0 is used for single values and 8 for
        // the arrays.
        return new Criteria(Column.getColumn("ADSADComputerGeneralDetails", "ROLE"), "Workstation or Server", 0).and(new Criteria(Column.getColumn("ADSADComputerGeneralDetails", "OU_DN_NAME"), ouArray.toArray(), 8))
                .or(new Criteria(Column.getColumn("ADSADComputerGeneralDetails", "ROLE"), "Domain Controller", 0).and(new Criteria(Column.getColumn("ADSDomainConfiguration", "DEFAULT_NAMING_CONTEXT"), dcArray.toArray(), 8)))
                .and(new Criteria(Column.getColumn("ADSADComputerGeneralDetails", "IS_DELETED"), 0, 0));
    }
    
    /**
     *
     * @param ruleValue Params to be Analyzed
     * @param checkValue  Check value to get compared with Params
     * @param comparison  The Comparison Types value
     * @return  The result of Analysis , true if the comparison holds
     */
    public static boolean compareValue(String ruleValue, String checkValue, int comparison) {
        // Compares the first argument with the second. Comparator 0 is string equality, 4 holds
        // when first >= second, and 6 when first <= second; both numeric cases also require first
        // > 0. For example, first "5" and second "10" give true for 6 and false for 4, and first
        // "0" fails both. Non-numeric input to 4 or 6 throws NumberFormatException, and any other
        // comparator throws IllegalStateException.
        switch (comparison) {
            case 0:
                return ruleValue.equals(checkValue);
            case 4:
                return (Long.parseLong(ruleValue) >= Long.parseLong(checkValue)) && Long.parseLong(ruleValue)>0;
            case 6:
                return (Long.parseLong(ruleValue) <= Long.parseLong(checkValue)) && Long.parseLong(ruleValue)>0;
            default:
                throw new IllegalStateException("Unexpected Comparison value: " + comparison);
        }
    }
    
    /**
     * Walks the GPO ids in precedence order and lets the first one with a value in the map decide
     * alone; later GPOs are ignored even if they would pass. For ids [g1, g2] where only g2 has
     * the value "8", a rule value "10" with comparator 6 gives 8 <= 10 and 8 > 0, so true. With no
     * id in the map the result is false.
     */
    public static boolean getRuleAnalysisResult(List<String> currentGPOList, HashMap<String, String> ruleAnalyser, String checkValue, int comparison) {
        String ruleValue;
        for (String gpoId : currentGPOList) {
            ruleValue = ruleAnalyser.get(gpoId);
            if (ruleValue != null) {
                return compareValue(ruleValue, checkValue, comparison);
            }
        }
        return false;
    }
    
    /**
     * Combines one check per parameter, left to right with no grouping. For results [false, true,
     * false] on names [A, A, B] the running value goes false, true, false. For [false, false,
     * true] on [A, B, B] it goes false, false, then true, because the OR applies to the whole
     * running value.
     */
    public static boolean getRuleAnalysisResult(List<String> currentGPOList, List<HashMap<String, String>> gpContainerVsRuleValueMappingList, ArrayList<ComplianceRuleParamData> ruleName) {
        
        boolean returnValue = true;
        
        for (int i = 0; i < ruleName.size(); i++) {
            ComplianceRuleParamData complianceRuleParamData = ruleName.get(i);
            boolean isRuleValueAvailable = getRuleAnalysisResult(currentGPOList, gpContainerVsRuleValueMappingList.get(i), complianceRuleParamData.getParamValue(), complianceRuleParamData.getComparator());
            if (i > 0 && ruleName.get(i - 1).getParamName().equals(complianceRuleParamData.getParamName())) {//Consecutive params with the same name are combined with OR
                returnValue = returnValue || isRuleValueAvailable;
            } else {//And condition
                returnValue = returnValue && isRuleValueAvailable;
            }
        }
        return returnValue;
    }
    
    /**
     * Returns the given start index. When it is null, it computes the start of the last page for
     * the selected status and stores it in resultParams' INDEX under the criteria name, which must
     * then exist. For FAILED with 250 failures and a limit of 100 the start is 150, and with 40
     * failures it is -60. Callers clamp the returned value to 0; the OU and computer paths then
     * overwrite the stored entry with the clamped start.
     */
    public static int getPageStartIndex(Integer startIndex, String resultPageCriteria, long successCount, long failureCount, long unableCount, int pageLimit, JSONObject resultParams, String sourceCriteriaName) {
        if (startIndex == null) {
            startIndex = resultPageCriteria.equals("SUCCESS") ? (int) (successCount - pageLimit) : (resultPageCriteria.equals("FAILED") ? (int) (failureCount - pageLimit) : (resultPageCriteria.equals("UNABLE_VERIFY") ? (int) (unableCount - pageLimit) : (int) (successCount + failureCount + unableCount - pageLimit)));
            resultParams.getJSONObject("INDEX").put(sourceCriteriaName, startIndex);
        }
        return startIndex;
    }
    
    /**
     * Adds every OU below ouDistinguishedName that inherits from it, depth first. It takes rows
     * whose OU_DN_NAME equals the given DN and whose GP_LINK criterion and the caller's filter
     * both hold, then the children of each such row in turn. Rows come only from ouDataObject, so
     * OUs not loaded there are not reached.
     */
    public static void addChildOUStatusList(DataObject ouDataObject, Criteria gpLinkCriteria, String ouDistinguishedName, List<String> currentList) throws DataAccessException {
        if(ouDistinguishedName.contains("CN=System,DC=")) { //ou's of this format are skipped
            return;
        }
        Iterator<?> itr;
        Row ouDetailsRow;
        // Equality on OU_DN_NAME with the current DN selects one level at a time; deeper levels
        // come from the recursion.
        Criteria ouCriteria = new Criteria(Column.getColumn("ADSADOUGeneralDetails","OU_DN_NAME"), ouDistinguishedName, 0);
        ouCriteria = ouCriteria.and(new Criteria(Column.getColumn("ADSADOUGeneralDetails","GP_LINK"), null,0));
        //Only child ou's without own GP links and without block inheritance.
        itr = ouDataObject.getRows("ADSADOUGeneralDetails", ouCriteria.and(gpLinkCriteria));
        while (itr.hasNext()) {
            ouDetailsRow = (Row) itr.next();
            String distinguishedName = (String) ouDetailsRow.get("DISTINGUISHED_NAME");
            currentList.add(distinguishedName);//Adds immediate children ou objects which are inheriting
            addChildOUStatusList(ouDataObject, gpLinkCriteria, distinguishedName, currentList);//Recursively adds their inheriting children
        }
    }
}
