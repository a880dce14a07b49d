/*
 * Evaluates compliance rules against synced directory data and returns JSON results for each
 * selected domain. For users and groups, it builds queries on a head table joined to child tables
 * that come from the ADSADObjects and ADSADObjectTables lookups. It counts the rows that match the
 * rule criteria and those that match its negation, and can also list rows with a per-row check.
 * For OUs, it loads the OU rows, works out each OU's applied GPO list by walking up parent
 * distinguished names, and checks each rule's GPO setting value in that precedence order. Results
 * carry ANALYSIS_STATUS, STATUS_ID, optional counts and lists, and can be merged across domains.
 * The static status map must be filled by initializeStatusObject before setStatus or getStatusList
 * read it.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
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
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants.ResponseStatusCode;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleParamData;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceRuleADGPOUtil {

    /**
     * Type codes for the type argument of getResultList; any other value makes it throw
     * IllegalStateException.
     */
    public static final int USER = 1;
    public static final int OU = 2;
    public static final int GROUP = 3;

    private static final Logger LOGGER = Logger.getLogger(ComplianceRuleADGPOUtil.class.getName());

    /**
     * Shared status map keyed by status strings such as "ads.common.status.success"; setStatus and
     * getStatusList read entries from it, so it must be filled first.
     */
    public static JSONObject status = new JSONObject();
    public static ADSResourceBundle rb;
    // Result templates keyed SUCCESS, FAILED and UNABLE_VERIFY, read by populateResultPageStatus.
    private static JSONObject resultStatus = new JSONObject();
    static {
        // If the bundle lookup or the template setup throws, the error is only logged, so rb can
        // stay null and resultStatus can be left partly filled.
        try {
            rb = I18N.getInstance().getBundle();
            ComplianceAnalyzerUtil.initializeResultStatus(resultStatus);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while initializing Variables for Rule Analysis", e);
        }
    }

    /**
     * Adds entries to the shared status map under the given rule name; initializeStatusObject
     * makes the same call with an empty name, but only while the map is still empty.
     */
    public static void addStatus(String ruleName)
    {
        ComplianceAnalyzerUtil.addStatus(ruleName, status);
    }

    // Returns the date the given number of days back as a Windows file time (100-ns units since 1601).
    public static String getFileTime(String oldAccValue)
    {
        Date today = new Date();

        Calendar cal = new GregorianCalendar();
        cal.setTime(today);
        // A non-numeric value throws NumberFormatException, and a negative value moves the date
        // forward instead of back.
        int inactiveUsersDays = (Integer.parseInt(oldAccValue));
        inactiveUsersDays *= (-1);
        // Adding to DAY_OF_MONTH rolls over month and year boundaries, so 40 days back from the
        // 10th lands in the month before the previous one.
        cal.add(Calendar.DAY_OF_MONTH, inactiveUsersDays);
        Date date = cal.getTime();
        // Adds the milliseconds between 1601 and 1970, then scales to 100-ns units; a date at Unix
        // time 0 gives 11644473600000 * 10000 = 116444736000000000.
        return String.valueOf((date.getTime() + 11644473600000L) * 10000L);
    }

   /**
    * Mutates and returns first; all four keys must be present on both objects, or getInt throws
    * JSONException.
    */
   public static JSONObject concatStatusResultCount(JSONObject first, JSONObject second)
   {
       first.put("ALL", first.getInt("ALL") + second.getInt("ALL"));
       first.put("UNABLE_VERIFY", first.getInt("UNABLE_VERIFY") + second.getInt("UNABLE_VERIFY"));
       first.put("SUCCESS", first.getInt("SUCCESS") + second.getInt("SUCCESS"));
       first.put("FAILED", first.getInt("FAILED") + second.getInt("FAILED"));
       return first;
   }

    /**
     * Merges per-domain results into the first domain's object in place, so that entry in
     * domainResult is changed as well. RESULT_LIST arrays are concatenated and the count objects
     * summed. STATUS_ID stays 1 only while every domain has 1, otherwise it becomes 3.
     * ANALYSIS_STATUS stays success only if every domain reports success.
     */
    public static JSONObject getFullResultList(JSONObject domainResult, JSONArray domainList)
    {
        JSONObject fullResultList = domainResult.getJSONObject(domainList.getString(0));
        for (int i = 1; i < domainList.length(); i++) {
           JSONObject domainResultList = domainResult.getJSONObject(domainList.getString(i));
           if (domainResultList.has("RESULT_LIST")) {
               // A domain's list is copied in only when present; the first domain that has one
               // supplies the starting array.
               fullResultList.put("RESULT_LIST", fullResultList.has("RESULT_LIST") ? JSONUtil.concatJSONArray(fullResultList.getJSONArray("RESULT_LIST"), domainResultList.getJSONArray("RESULT_LIST")) : domainResultList.getJSONArray("RESULT_LIST"));
           }
           if (domainResultList.has("STATUS_RESULT_TABLE_LIST")) {
               fullResultList.put("STATUS_RESULT_TABLE_LIST", fullResultList.has("STATUS_RESULT_TABLE_LIST") ? concatStatusResultCount(fullResultList.getJSONObject("STATUS_RESULT_TABLE_LIST"), domainResultList.getJSONObject("STATUS_RESULT_TABLE_LIST")) : domainResultList.getJSONObject("STATUS_RESULT_TABLE_LIST"));
           }
           // Example: domains with STATUS_ID 1 and 1 keep 1; a third domain with 2 turns the
           // merged value into 3, and no later domain can bring it back to 1.
           fullResultList.put("STATUS_ID", fullResultList.getInt("STATUS_ID") == 1 && domainResultList.getInt("STATUS_ID") == 1 ? 1 : 3);
           fullResultList.put("ANALYSIS_STATUS", fullResultList.getString("ANALYSIS_STATUS").equals("ads.common.status.success") && domainResultList.getString("ANALYSIS_STATUS").equals("ads.common.status.success") ? "ads.common.status.success" : "ads.common.status.failure");
        }

        return fullResultList;
    }

   /**
    * Runs the rule for each selected domain DN and dispatches on type: users and groups go through
    * the query path, OUs through the GPO path. Without consolidation it returns a map from each
    * domain DN to its result. With consolidation it merges them into one object.
    */
   public static JSONObject getResultList(ComplianceRuleData complianceRuleData, String responseType, boolean isSummary, boolean isConsolidated, Criteria customCriteria, int type)
   {
       ArrayList<ComplianceRuleParamData> ruleList = complianceRuleData.getRuleParams();

       JSONArray domainList = complianceRuleData.getSelectedSource();

       JSONObject domainResult = new JSONObject();

       int offset = 0;

       JSONObject pagination = complianceRuleData.getResultParams();

       String criteria;

       int limit;

       // Must run before any branch that calls setStatus or getStatusList, because both look
       // status objects up by key in the shared map.
       initializeStatusObject();
       // Without pagination every row is listed: criteria becomes ALL and limit -1, which the GPO
       // path treats as "no upper bound".
       if (pagination != null) {
           limit = pagination.getInt("LIMIT");
           offset = pagination.getInt("STARTFROM");
           criteria = pagination.getString("FILTER_CRITERIA");
       } else {
           criteria = "ALL";
           limit = -1;
       }

       for (int i = 0; i < domainList.length(); i++) {
           JSONObject result;
           switch (type) {
               case USER:
                   result = getResultListForADSync(customCriteria, criteria, getDomainName(domainList.getString(i)), responseType, ruleList, "ADSADUserGeneralDetails", "user", limit, offset, isSummary);
                   break;
               case OU:
                   // The GPO path takes an end position rather than a count, so offset 20 with
                   // limit 10 passes 30 and keeps matching entries whose 1-based position is from
                   // 20 up to 29.
                   result = getResultListForGPO(criteria, getDomainName(domainList.getString(i)), responseType, ruleList, offset, limit + offset, isSummary);
                   break;
               case GROUP:
                   result = getResultListForADSync(customCriteria, criteria, getDomainName(domainList.getString(i)), responseType, ruleList, "ADSADGroupGeneralDetails", "group", limit, offset, isSummary);
                   break;
               default:
                   throw new IllegalStateException("Unexpected Type value: " + type);
           }

           // getResultListForGPO returns null after an exception, and that is stored as
           // JSONObject.NULL so the domain key is still present.
           domainResult.put(domainList.getString(i), result == null ? JSONObject.NULL : result);
       }

       // An empty domain list leaves domainResult empty, so the unable-to-verify fields are
       // written onto it and returned even when consolidation was asked for.
       return domainResult.isEmpty() ? domainResult.put("ANALYSIS_STATUS", "ads.compliance.analyzer.status.unable_to_verify").put("STATUS_ID", ResponseStatusCode.UNABLE_TO_VERIFY.getStatus()) : !isConsolidated ? domainResult : getFullResultList(domainResult, domainList);
   }

   /**
    * Date-style keys hold a day count; it is turned into a file time that many days back so it can
    * be compared with stored timestamps. Other keys pass through unchanged.
    */
   public static String getAbsRuleValue(String key, String ruleValue)
   {
       if (key.equals("LAST_LOGON_TIMESTAMP") || key.equals("LAST_LOGON_TIME") || key.equals("PASSWORD_LAST_SET")) {
           return getFileTime(ruleValue);
       }
       return ruleValue;
   }

   /**
    * The in-memory form of formCriteria for a single row. Every parameter must be non-null and
    * pass compareValue. Any exception, such as a non-numeric value under comparator 4 or 6, is
    * logged and counts as a failed row.
    */
   public static boolean checkCriteria (ArrayList<ComplianceRuleParamData> ruleValue, DataSet dataSet)
   {
       try {
           for (ComplianceRuleParamData complianceRuleParamData : ruleValue) {
               // The row's column value is passed as compareValue's first argument and the rule
               // threshold as its second. Example: LAST_LOGON_TIMESTAMP with rule value 90 and
               // comparator 4 passes when the stored time is at or after the file time of 90 days
               // ago.
               if (dataSet.getValue(complianceRuleParamData.getParamName()) == null || !compareValue(String.valueOf(dataSet.getValue(complianceRuleParamData.getParamName())), getAbsRuleValue(complianceRuleParamData.getParamName(), complianceRuleParamData.getParamValue()), complianceRuleParamData.getComparator())) {
                   return false;
               }
           }
       } catch (Exception e) {
           LOGGER.log(Level.SEVERE, "Exception while checking the given condition for rule|Trace : {0}", e);
           return false;
       }

       return true;
   }

   /**
    * Fills a per-object status entry: the object's name under responseType, and STATUS taken from
    * the shared map by statusKey.
    */
   public static void setStatus(JSONObject status, String responseType, String commonName, String statusKey)
   {
       status.put(responseType, commonName);
       status.put("STATUS", ComplianceRuleADGPOUtil.status.getJSONObject(statusKey));
   }

   /**
    * Returns the first table in list order whose definition contains the column. Returns null when
    * no table has it or when the metadata lookup throws.
    */
   public static String getTableName(List<String> tableNames, String columnName)
   {
       try {
           for (String tableName : tableNames) {
               TableDefinition childTableDef = MetaDataUtil.getTableDefinitionByName(tableName);
               if (childTableDef.getColumnNames().contains(columnName)) {
                   return tableName;
               }
           }
       } catch (MetaDataException e) {
           e.printStackTrace();
       }

       return null;
   }

   /**
    * ANDs one condition per rule parameter, each on the table that getTableName resolves for that
    * column. Date keys are converted with getAbsRuleValue first. An empty parameter list returns
    * null.
    */
   public static Criteria formCriteria(List<String> tableNames, ArrayList<ComplianceRuleParamData> ruleValue)
   {
       Criteria ruleCriteria = null;

       for (ComplianceRuleParamData complianceRuleParamData : ruleValue) {
           String tableName = getTableName(tableNames, complianceRuleParamData.getParamName());
           // The first parameter starts the criteria and each later one is ANDed on, so every
           // parameter must hold for a row to match.
           ruleCriteria = ruleCriteria == null ? new Criteria(Column.getColumn(tableName, complianceRuleParamData.getParamName()), getAbsRuleValue(complianceRuleParamData.getParamName(), complianceRuleParamData.getParamValue()), complianceRuleParamData.getComparator()) :
           ruleCriteria.and(new Criteria(Column.getColumn(tableName, complianceRuleParamData.getParamName()), getAbsRuleValue(complianceRuleParamData.getParamName(), complianceRuleParamData.getParamValue()), complianceRuleParamData.getComparator()));

           // For comparators 4 and 6 a non-null and a positive-value condition are ANDed on as
           // well. This mirrors compareValue, which rejects missing and non-positive values, so
           // such a column cannot be counted on the wrong side.
           if (complianceRuleParamData.getComparator() == 6 || complianceRuleParamData.getComparator() == 4) {
               ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn(tableName, complianceRuleParamData.getParamName()), null, 1));
               ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn(tableName, complianceRuleParamData.getParamName()), Integer.valueOf(0), 5));
           }
       }

       return  ruleCriteria;
   }

   /**
    * Builds a count query from the shared base query without changing it, so the success and
    * failure counts both start from the same domain filter.
    */
   public static SelectQuery formSelectQuery(SelectQuery selectQuery, Column column, Criteria criteria)
   {
       // Cloning keeps the caller's selectQuery free of the added column and criteria, because the
       // same base is reused for the negated count and then for the detail query.
       SelectQuery tempQuery = (SelectQuery) selectQuery.clone();

       tempQuery.setCriteria(selectQuery.getCriteria().and(criteria));
       tempQuery.addSelectColumn(column);

       return tempQuery;
   }

   /**
    * For user and group rules, counts the objects that match the rule criteria and those that
    * match its negation. It sets STATUS_ID from those counts. Unless a summary is requested, it
    * also lists one page of objects with a status for each. On any exception only ANALYSIS_STATUS
    * is set to failure, and fields already written stay in the result.
    */
   public static JSONObject getResultListForADSync(Criteria customCriteria, String criteria, String domain, String responseType, ArrayList<ComplianceRuleParamData> ruleValue, String tableName, String objectClass, int limit, int offset, boolean isSummary)
   {
       JSONObject result = new JSONObject();
       try {
           List<String> childTableNames = getObjectTables(objectClass);

           SelectQuery selectQuery = getSelectQuery(childTableNames, customCriteria, tableName, domain);

           JSONObject count = new JSONObject();

           // The head table is added only after the join query is built, so it is not joined to
           // itself. Being last in the list, it is consulted after every child table when
           // resolving a column's table.
           childTableNames.add(tableName);

           Criteria ruleCriteria = formCriteria(childTableNames, ruleValue);

           Column countColumn = new Column(tableName, "COMMON_NAME").count();

           // Success counts objects that match every rule condition; the next count takes the
           // negation, so each counted object falls on exactly one side.
           Long success = DBUtilHandler.getTotalCount(formSelectQuery(selectQuery, countColumn, ruleCriteria));

           Long failure = DBUtilHandler.getTotalCount(formSelectQuery(selectQuery, countColumn, ruleCriteria.negate()));

           count.put("SUCCESS", success);
           count.put("FAILED", failure);
           count.put("UNABLE_VERIFY", 0);
           count.put("ALL",  success + failure);


           // Zero counts are reported as unable to verify only when isUserSyncCompleted also
           // returns true. Otherwise the else branch runs, where 0 equals 0 gives the success
           // status ID.
           if (success + failure == 0 && isUserSyncCompleted(domain)) {
                   result.put("ANALYSIS_STATUS", "ads.compliance.analyzer.status.unable_to_verify");
                   result.put("STATUS_ID", ResponseStatusCode.UNABLE_TO_VERIFY.getStatus());
           } else {
               int statusID = count.getInt("ALL") == count.getInt("SUCCESS") ? ResponseStatusCode.SUCCESS.getStatus() : ResponseStatusCode.FAILED.getStatus();
               result.put("STATUS_ID", statusID);
               result.put("ANALYSIS_STATUS", "ads.common.status.success");
               // The count table is attached only when more than one object was counted.
               if (count.getInt("ALL") > 1) {
                   result.put("STATUS_RESULT_TABLE_LIST", count);
               }
           }

           if (!isSummary) {
               JSONArray resultList = new JSONArray();
               String objectStatus = "";

               // A SUCCESS or FAILED filter is pushed into the query itself, so the paged range
               // applies to the filtered rows. With ALL, every row is fetched and checked one by
               // one.
               if (criteria.equals("SUCCESS") || criteria.equals("FAILED"))  {
                   ruleCriteria = criteria.equals("SUCCESS") ? ruleCriteria : ruleCriteria.negate();
                   objectStatus = criteria.equals("SUCCESS") ? "ads.common.status.success" : "ads.common.status.failure";

                   selectQuery.setCriteria(selectQuery.getCriteria().and(ruleCriteria));
               }

               // Range is applied after any filtering criteria, so offset and limit count only
               // rows that survived the filter.
               selectQuery.setRange(new Range(offset, limit));
               List<Column> columnList = new ArrayList<Column>();
               columnList.add(Column.getColumn(tableName, "COMMON_NAME"));
               // Each rule column is selected so that checkCriteria can read it from the DataSet
               // by parameter name.
               for (int i = 0; i < ruleValue.size(); i++) {
                   String paramName = ruleValue.get(i).getParamName();
                   columnList.add(Column.getColumn(getTableName(childTableNames, paramName), paramName));
               }

               selectQuery.addSelectColumns(columnList);

               // The connection is closed by try-with-resources even when reading the rows throws.
               try (Connection con = RelationalAPI.getInstance().getConnection()) {
                   DataSet dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, con);
                   while (dataSet.next()) {
                       JSONObject status = new JSONObject();
                       String commonName = (String)dataSet.getValue("COMMON_NAME");
                       // Rows fetched under the SUCCESS filter already satisfy the criteria in SQL
                       // and are marked success without a recheck. All other rows are judged by
                       // checkCriteria.
                       if (objectStatus.equals("ads.common.status.success") || checkCriteria(ruleValue, dataSet)) {
                           setStatus(status, responseType, commonName, "ads.common.status.success");
                       } else {
                           setStatus(status, responseType, commonName, "ads.common.status.failure");
                       }
                       resultList.put(status);
                   }

                   result.put("RESULT_LIST", resultList);
                   dataSet.close();
               }
           }
       } catch (Exception e) {
           result.put("ANALYSIS_STATUS", "ads.common.status.failure");
           LOGGER.log(Level.SEVERE, "Exception in getting Result_List for Domain: {0}", domain);
           LOGGER.log(Level.SEVERE, "Exception ", e);
       }
       return result;
   }

    /**
     * Turns a DN into a dotted lower-case name: "DC=Corp,DC=Example,DC=com" becomes
     * "corp.example.com".
     */
    public static String getDomainName(String distinguishedName)
    {
        return distinguishedName.replaceAll("DC=", "").replaceAll(",", ".").toLowerCase();
    }

   /**
    * Limits rows to the domain's ID and to rows whose IS_DELETED is 0.
    */
   public static Criteria getCriteriaForDomain(String tableName, String domain)
   {
       return new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), ADSDomainHandler.getDomainId(domain), 0).and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), Integer.valueOf(0), 0));
   }

   /**
    * Finds the OBJECT_ID for the object class, then returns every TABLE_NAME mapped to it. The
    * returned list is a new mutable ArrayList, which getResultListForADSync appends to.
    */
   public static List<String> getObjectTables(String objectClass)
   {
       JSONObject data = JSONUtil.getTableFirstRowASJSON("ADSADObjects", new Criteria(Column.getColumn("ADSADObjects", "OBJECT_CLASS"), objectClass, 0));
       JSONArray childTableValues = JSONUtil.getTableDataAsJSON("ADSADObjectTables", new Criteria(Column.getColumn("ADSADObjectTables", "OBJECT_ID"), data.getInt("OBJECT_ID"), 0));
       List<String> childTable = new ArrayList<String>();
       for (int i = 0; i < childTableValues.length(); i++) {
           childTable.add(childTableValues.getJSONObject(i).getString("TABLE_NAME"));
       }

       return childTable;
   }

   /**
    * Joins each child table to the head table on UNIQUE_ID and sorts by COMMON_NAME ascending. It
    * filters to the domain, ANDed with customCriteria when given. No select columns are added
    * here; callers add their own.
    */
   public static SelectQuery getSelectQuery(List<String> childTable, Criteria customCriteria, String headTable, String domain)
   {
       SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(headTable));

       for (String table : childTable) {
           selectQuery.addJoin(new Join(headTable, table, new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 1));
       }
       selectQuery.addSortColumn(new SortColumn(Column.getColumn(headTable, "COMMON_NAME"), true));
       if (customCriteria != null) {
           selectQuery.setCriteria(getCriteriaForDomain(headTable, domain).and(customCriteria));
       } else {
           selectQuery.setCriteria(getCriteriaForDomain(headTable, domain));
       }

       return selectQuery;
    }

    /**
     * Returns true when no non-deleted user rows exist for the domain, and also when the query
     * throws DataAccessException.
     */
    public static boolean isUserSyncCompleted(String domain)
    {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSADUserGeneralDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ADSADUserGeneralDetails", "*"));
            selectQuery.setCriteria(getCriteriaForDomain("ADSADUserGeneralDetails", domain));
            return CommonUtil.getPersistence().get(selectQuery).isEmpty();

        } catch (DataAccessException e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Produces one analyzer object per rule parameter, in the same index order as ruleName.
     * getStatus depends on this, pairing ruleAnalyzer[i] with ruleList.get(i).
     */
    public static JSONObject[] getGPORuleAnalyzer(ArrayList<ComplianceRuleParamData> ruleName, String domain)
    {
        JSONObject[] ruleAnalyzer = new JSONObject[ruleName.size()];

        for (int i = 0; i < ruleName.size(); i++) {
            ruleAnalyzer[i] = ComplianceGpoHandler.gpoRuleAnalyzer(ruleName.get(i).getParamName(), domain);
        }
        return ruleAnalyzer;
    }

    /**
     * Returns true when the joined GPO detail and setting query finds no rows for the domain ID.
     */
    public static boolean isGPOSyncCompleted(String domain) throws DataAccessException {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSADGPODetails"));
        selectQuery.addJoin(new Join(Table.getTable("ADSADGPODetails"), Table.getTable("ADSGPOSettingDetails"), new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 2));
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSADGPODetails", "DOMAIN_ID"), ADSDomainHandler.getDomainId(domain), 0));
        DataObject gpoSetting = CommonUtil.getPersistence().get(selectQuery);
        return gpoSetting.isEmpty();
    }

    /**
     * Fills the shared map only once; later calls see a non-empty map and do nothing.
     */
    public static void initializeStatusObject()
    {
        if (status.length() == 0) {
            ComplianceAnalyzerUtil.addStatus("",status);
        }
    }

    /**
     * Loads all non-deleted OUs of the domain, sorted by DN. For each OU that has GP_LINK or
     * GP_OPTIONS, it resolves the applied GPO list. The OU scan runs before the GPO sync check,
     * which can still end the method with unable to verify. Any exception returns null.
     */
    public static JSONObject getResultListForGPO(String criteria, String domain, String responseType, ArrayList<ComplianceRuleParamData> ruleList, int offset, int limit, boolean isSummary)
    {
        try {
            SelectQuery ouSelectQuery = new SelectQueryImpl(Table.getTable("ADSADOUGeneralDetails"));
            ouSelectQuery.setCriteria(getCriteriaForDomain("ADSADOUGeneralDetails", domain));
            ouSelectQuery.addSelectColumn(Column.getColumn("ADSADOUGeneralDetails", "*"));
            ouSelectQuery.addSortColumn(new SortColumn("ADSADOUGeneralDetails", "DISTINGUISHED_NAME", true));

            DataObject dataObject = CommonUtil.getPersistence().get(ouSelectQuery);
            // The same DataObject is later searched for parent OUs and child OUs, so every lookup
            // stays within this one domain's loaded rows.
            Iterator<Row> ouIterator = dataObject.getRows("ADSADOUGeneralDetails", getCriteriaForGpLink(null));

            JSONObject ouWithGPLink = new JSONObject();

            while (ouIterator.hasNext()) {
                Row ouRow = ouIterator.next();
                List<String> gpoArray = new ArrayList<String>();
                List<String> linkGpoArray = new ArrayList<String>();
                List<String> enforceGpoArray = new ArrayList<String>();

                boolean isSuccess = getAppliedGPOArray(ouRow, dataObject, gpoArray, linkGpoArray, enforceGpoArray, false);
                // A failed resolution stores null for that OU in place of its GPO list.
                ouWithGPLink.put((String) ouRow.get("DISTINGUISHED_NAME"), isSuccess ? gpoArray : null);
            }
            if (isGPOSyncCompleted(domain)) {
                return new JSONObject().put("ANALYSIS_STATUS", "ads.compliance.analyzer.status.unable_to_verify").put("STATUS_ID", ResponseStatusCode.UNABLE_TO_VERIFY.getStatus());
            } else {
                return getStatusList(dataObject, criteria, ouWithGPLink, getGPORuleAnalyzer(ruleList, domain), responseType, ruleList, offset, limit, isSummary);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting GPO List for Domain: {0}", domain);
            LOGGER.log(Level.SEVERE, "Exception ", e);
            return null;
        }
    }

    /**
     * Splits one link entry into its container and flag parts. Example: "cn=X,cn=policies;2" gives
     * ["X", "2"], where the first RDN's value is kept and the "cn=" prefix is removed
     * case-insensitively.
     */
    public static String[] getEnforce(String gpLink)
    {
        String[] enforce = gpLink.split(";");
        enforce[0] = enforce[0].substring(0, enforce[0].indexOf(",")).replaceAll("(?i)cn=","");

        return enforce;
    }

    /**
     * Collects the GPOs that apply to an OU by reading its GP_LINK and then recursing into its
     * parent DN. Enforced links from every level collect in enforceArray, and ordinary links in
     * linkGpoArray. Once the recursion reaches a DN with no OU component, it appends the enforced
     * list and then the linked list to gpoArray. That order is the precedence that getStatusString
     * uses.
     */
    public static boolean getAppliedGPOArray(Row ouRow, DataObject dataObject, List<String> gpoArray, List<String> linkGpoArray, List<String> enforceArray, boolean onlyEnforce)
    {
        try {
            String ouGpLink = (String) ouRow.get("GP_LINK");
            String distinguishedName = (String) ouRow.get("DISTINGUISHED_NAME");

            if (ouGpLink != null && !ouGpLink.isEmpty()) {
                String[] gpLinks = ouGpLink.split("\\[LDAP://");
                // Links are visited from the last to the first, so within one OU the later entries
                // in GP_LINK reach linkGpoArray first.
                for (int i = gpLinks.length - 1; i > 0; i--) {
                    String[] gpEnforce = getEnforce(gpLinks[i].substring(0, gpLinks[i].length() - 1));
                    String gpContainerName = gpEnforce[0];
                    String enforceStatus = gpEnforce[1];
                    // Flags 1 and 3 pass this test but only flag 2 is recorded, so those links go
                    // into neither list. When onlyEnforce is set, any link not flagged 2 is also
                    // dropped. Example: "...;0" adds X to linkGpoArray.
                    if (enforceStatus.equals("1") || enforceStatus.equals("3") || enforceStatus.equals("2") || onlyEnforce) {
                        if (enforceStatus.equals("2")) {
                            // Inserting at the front puts enforced links from parents, which are
                            // handled later in the recursion, ahead of those from children.
                            enforceArray.add(0, gpContainerName);
                        }
                    } else {
                        linkGpoArray.add(gpContainerName);
                    }
                }
            }

            int gpOptions = ouRow.get("GP_OPTIONS") == null ? 0 : (int) ouRow.get("GP_OPTIONS"); //gpOptions =1 denotes no Override

            // The parent DN is the text after the first comma, fetched from the loaded rows. When
            // this OU's GP_OPTIONS is 1, every ancestor contributes only flag-2 links from then
            // on.
            if (distinguishedName.startsWith("OU=") || distinguishedName.contains(",OU=")) {
                getAppliedGPOArray(dataObject.getRow("ADSADOUGeneralDetails", getCriteriaForGpLink(distinguishedName.substring(distinguishedName.indexOf(",") + 1))), dataObject, gpoArray, linkGpoArray, enforceArray, gpOptions == 1 || onlyEnforce);
            } else {
                // Reached only on the topmost row, so enforced links (outermost first) come before
                // ordinary links (innermost first).
                gpoArray.addAll(enforceArray);
                gpoArray.addAll(linkGpoArray);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting AppliedGPOArray for {0}", ouRow.get("DISTINGUISHED_NAME"));
            LOGGER.log(Level.SEVERE, "Exception ", e);
            return false;
        }

        return true;
    }

    /**
     * With a DN, it matches that non-deleted OU row exactly. With null, the OR is applied to the
     * whole expression, giving (IS_DELETED 0 AND GP_LINK non-null) OR GP_OPTIONS non-null.
     */
    public static Criteria getCriteriaForGpLink(String distinguishedName)
    {
        Criteria cri = new Criteria(Column.getColumn("ADSADOUGeneralDetails", "IS_DELETED"), Integer.valueOf(0), 0);
        if (distinguishedName != null) {
            cri = cri.and(new Criteria(Column.getColumn("ADSADOUGeneralDetails", "DISTINGUISHED_NAME"), distinguishedName, 0));
        } else {
            cri = cri.and(new Criteria(Column.getColumn("ADSADOUGeneralDetails", "GP_LINK"), null, 1));
            cri = cri.or(new Criteria(Column.getColumn("ADSADOUGeneralDetails", "GP_OPTIONS"), null, 1));
        }
        return cri;
    }

    /**
     * Comparator 0 compares the text exactly. Comparators 4 and 6 parse both values as longs, and
     * for a pass the first value must also be above 0. Non-numeric text throws
     * NumberFormatException, and any other comparator throws IllegalStateException.
     */
    public static boolean compareValue(String ruleValue, String checkValue, int comparison)
    {
        switch (comparison) {
            case 0:
                return ruleValue.equals(checkValue);
            case 4:
                // Example: a value "5" against check "3" passes under 4 (5 >= 3 and 5 > 0); a
                // value "0" fails under 4 and 6 alike.
                return Long.parseLong(ruleValue) >= Long.parseLong(checkValue) && Long.parseLong(ruleValue) > 0;
            case 6:
                return Long.parseLong(ruleValue) <= Long.parseLong(checkValue) && Long.parseLong(ruleValue) > 0;
            default:
                throw new IllegalStateException("Unexpected Comparison value: " + comparison);
        }
    }

    /**
     * The first GPO in precedence order that has a value in the analyzer decides the result.
     * Example: with ["A","B"], an analyzer holding only B as "5", check "3" and comparator 4, the
     * result is true. When no listed GPO has a value, it returns false.
     */
    public static boolean getStatusString(JSONArray gpoArray, JSONObject ruleAnalyzer, String checkValue, int comparator)
    {
        for (int i = 0; i < gpoArray.length(); i++) {
            String ruleValue = ruleAnalyzer.optString(gpoArray.getString(i), null);
            if (ruleValue != null) {
                return compareValue(ruleValue, checkValue, comparator);
            }
        }
        return false;
    }

   /**
    * Every rule must pass for success.
    */
   public static String getStatus(JSONArray gpoArray, JSONObject[] ruleAnalyzer, ArrayList<ComplianceRuleParamData> ruleList)
   {
       boolean status = true;
       for (int i = 0; i < ruleList.size(); i++) {
           // The call comes before "&& status", so every rule is still evaluated after an earlier
           // failure, and a parsing exception from any of them can reach the caller.
           status = getStatusString(gpoArray, ruleAnalyzer[i], ruleList.get(i).getParamValue(), ruleList.get(i).getComparator()) && status;
       }
       return status ? "ads.common.status.success" : "ads.common.status.failure";
   }

    /**
     * Gives each OU the status from its applied GPO list, and each child OU without its own link
     * the status of its parent. It counts successes and failures over every entry and keeps only
     * one page of entries that match the filter. Exceptions set ANALYSIS_STATUS to failure.
     */
    public static JSONObject getStatusList(DataObject dataObject, String criteria, JSONObject ouWithGPLink, JSONObject[] ruleAnalyzer, String responseType, ArrayList<ComplianceRuleParamData> ruleList, int offset, int limit, boolean isSummary)
    {
        JSONObject result = new JSONObject();

        // Mapping FAILED to FAILURE lets the lower-cased filter match "ads.common.status.failure"
        // on the check below. In summary mode criteria becomes null and every use of it is guarded
        // by !isSummary.
        criteria = isSummary ? null : criteria.equals("FAILED") ? "FAILURE" : criteria;

        try {
            int success = 0;
            int failure = 0;
            Iterator<String> ouNames = ouWithGPLink.keys();
            JSONArray statusValue = new JSONArray();

            Criteria gpOptions = new Criteria(Column.getColumn("ADSADOUGeneralDetails", "GP_OPTIONS"), 1, 1);

            gpOptions = gpOptions.or(new Criteria(Column.getColumn("ADSADOUGeneralDetails", "GP_OPTIONS"), null, 0));

            while (ouNames.hasNext()) {
                // The 1-based position this entry would take among entries that match the filter,
                // derived from the counts so far. Example: with the SUCCESS filter after 4
                // successes, the next success is at position 5.
                int currentCount = !isSummary ? (criteria.equals("ALL") ? success + failure : criteria.equals("SUCCESS") ? success : failure) + 1 : 0;
                JSONObject ouStatus = new JSONObject();
                String ouName = ouNames.next();
                JSONArray gpoArray = ouWithGPLink.getJSONArray(ouName);
                // A null GPO list, from a failed resolution, gets the INFO status, and below it
                // counts as a failure.
                String status = gpoArray == null ? "INFO" : getStatus(gpoArray, ruleAnalyzer, ruleList);

                boolean all = !isSummary && (status.equals("ads.common.status." + criteria.toLowerCase()) || criteria.equals("ALL"));

                // Example: offset 20 and end 30 keep positions 20 through 29. An end of -1 removes
                // the upper bound.
                if (all && currentCount >= offset && (limit == -1 || currentCount < limit)) {
                    ouStatus.put(responseType, ouName);
                    ouStatus.put("STATUS", ComplianceRuleADGPOUtil.status.getJSONObject(status));
                    statusValue.put(ouStatus);
                }
                // Totals count every entry whatever the filter, so the counts cover all OUs while
                // RESULT_LIST holds only the page.
                if (status.equals("ads.common.status.success")) {
                    success++;
                } else  {
                    failure++;
                }

                // Child OUs that have no GP_LINK, whose GP_OPTIONS is not 1 and that are not in
                // the main OU set, inherit the parent OU's status and are counted with it.
                Criteria gpLinkCriteria = new Criteria(Column.getColumn("ADSADOUGeneralDetails", "OU_DN_NAME"), ouName, 0);
                gpLinkCriteria = gpLinkCriteria.and(new Criteria(Column.getColumn("ADSADOUGeneralDetails", "GP_LINK"), null, 0));
                Iterator<Row> subOUIterator = dataObject.getRows("ADSADOUGeneralDetails", gpLinkCriteria.and(gpOptions));

                while (subOUIterator.hasNext()) {
                    Row row = subOUIterator.next();
                    if (ouWithGPLink.has((String) row.get("DISTINGUISHED_NAME"))) {
                        continue;
                    }
                    currentCount = !isSummary ? (criteria.equals("ALL") ? success + failure : criteria.equals("SUCCESS") ? success : failure) + 1 : 0;
                    if (all && currentCount >= offset && (limit == -1 || currentCount < limit)) {
                        JSONObject subOuStatus = new JSONObject();
                        subOuStatus.put(responseType, row.get("DISTINGUISHED_NAME"));
                        subOuStatus.put("STATUS", ComplianceRuleADGPOUtil.status.getJSONObject(status));
                        statusValue.put(subOuStatus);
                    }
                    if (status.equals("ads.common.status.success")) {
                        success++;
                    } else {
                        failure++;
                    }
                }
            }
            JSONObject count = new JSONObject();
            count.put("SUCCESS", success);
            count.put("FAILED", failure);
            count.put("UNABLE_VERIFY", 0);
            count.put("ALL", count.getInt("SUCCESS") + count.getInt("FAILED"));

            if (success + failure == 0) {
                result.put("ANALYSIS_STATUS", "ads.compliance.analyzer.status.unable_to_verify");
                result.put("STATUS_ID", ResponseStatusCode.UNABLE_TO_VERIFY.getStatus());
            } else {
                int statusID = count.getInt("ALL") == count.getInt("SUCCESS") ? ResponseStatusCode.SUCCESS.getStatus() : ResponseStatusCode.FAILED.getStatus();
                result.put("STATUS_ID", statusID);
                result.put("ANALYSIS_STATUS", "ads.common.status.success");
                // With exactly one entry, neither the count table nor RESULT_LIST is attached;
                // only the status fields are set.
                if (count.getInt("ALL") != 1) {
                    result.put("STATUS_RESULT_TABLE_LIST", count);
                    if (!isSummary)  {
                        result.put("RESULT_LIST", statusValue);
                    }
                }
            }

        } catch (Exception e) {
            result.put("ANALYSIS_STATUS", "ads.common.status.failure");
            LOGGER.log(Level.SEVERE, "Exception in getting status list | {0}", e);
        }

        return result;
    }

    /**
     * Fills one result-page row for an object: its name, a status copied from the templates, the
     * source criteria name and the type. It adds a help-document key for UNABLE_VERIFY and FAILED
     * entries.
     */
    public static void populateResultPageStatus(JSONObject resultStatus, String responseType, String commonName, String statusKey, String sourceCriteriaName, String type, String layoutName, String statusMsg, List<String> failedUserList) {
        resultStatus.put(responseType, commonName);
        // Copies the shared template status so that the edits below do not change the static
        // template object.
        JSONObject statusMap = new JSONObject(ComplianceRuleADGPOUtil.resultStatus.getJSONObject(statusKey).toString());
        if(statusKey.equals("UNABLE_VERIFY")) {
            if(statusMsg!=null){
                statusMap.put("VALUE",statusMsg);
            }
            resultStatus.put("HELP_DOC_LINK", "ads.home.layout.name.compliance.analyzer.ts_link");
        }
        else if(statusKey.equals("FAILED")) {
            resultStatus.put("HELP_DOC_LINK", layoutName+".rule_link");
        }
        // A non-empty failed-user list replaces VALUE even when a message was set above. The
        // list's string form is appended, for example "Failed Users List:[a, b]".
        if(failedUserList != null && !failedUserList.isEmpty()){
            statusMap.put("VALUE", "Failed Users List:" + failedUserList);
        }
        resultStatus.put("STATUS", statusMap);
        resultStatus.put("CRITERIA", sourceCriteriaName);
        resultStatus.put("TYPE", type);
    }

    /**
     * Builds the count table and overall status from three totals. Any failure sets the FAILED
     * status ID; otherwise any unable count sets UNABLE_TO_VERIFY. Example: 3 successes, 0
     * failures and 2 unable give ALL 5, the UNABLE_TO_VERIFY status ID, and
     * "unable_to_verify_for_some_sources", because some sources were verified.
     */
    public static void getRuleAnalysisResponseList(long successCount, long failureCount, long unableCount, JSONObject result) {
        
        JSONObject count = new JSONObject();
        
        count.put("SUCCESS", successCount);
        count.put("FAILED", failureCount);
        count.put("UNABLE_VERIFY", unableCount);
        count.put("ALL", successCount+failureCount+unableCount);
        
        if(successCount + failureCount + unableCount == 0) {
            result.put("ANALYSIS_STATUS", "ads.compliance.analyzer.status.unable_to_verify");
            result.put("STATUS_ID",ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus());
        }
        else {
            // Failures take priority over unable counts, and success is chosen only when both are
            // zero.
            int statusID = failureCount > 0 ? ComplianceAnalyzerConstants.ResponseStatusCode.FAILED.getStatus() : (unableCount > 0 ? ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.getStatus() : ComplianceAnalyzerConstants.ResponseStatusCode.SUCCESS.getStatus());
            String analysisStatus = "ads.common.status.success";
            result.put("STATUS_ID", statusID);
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
}
