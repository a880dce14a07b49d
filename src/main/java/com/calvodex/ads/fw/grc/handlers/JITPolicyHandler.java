/*
 * Manages just-in-time access policies held in JITPolicyDetails and its link tables. It creates
 * and updates a policy inside a new transaction, reads it back in REST response form, lists and
 * counts policies, and enables, disables or deletes them one at a time or in bulk. Create and
 * update both attach directory, entitlement, access template, approver, notification template and
 * requestor associations through JITPolicyAssociationUtils, then fill the response with
 * constructJITData and pass old and new data to the admin audit. Directory details come from
 * joining JITPolicyVsAppConfig to APFAppConfig and APFApplications, and constructDirectoryJSON
 * gives each pair of rows one nested JSON shape. Query builders here return a SelectQuery that a
 * matching reader method later runs.
 */
package com.calvodex.ads.fw.grc.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceField;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObject;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.common.transactionManager.ADSDBTransactionManager;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.grc.adapters.JITPolicyAdapter;
import com.calvodex.ads.fw.grc.constants.GRCCommonConstants;
import com.calvodex.ads.fw.grc.constants.JITConstants;
import com.calvodex.ads.fw.grc.exception.GRCError;
import com.calvodex.ads.fw.grc.models.JITPolicyDetails;
import com.calvodex.ads.fw.grc.registry.EntitlementCategoryRegistry;
import com.calvodex.ads.fw.grc.util.GRCUtils;
import com.calvodex.ads.fw.grc.util.JITPolicyAssociationUtils;
import com.calvodex.ads.fw.grc.util.JITPolicyUtils;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JITPolicyHandler {

    /**
     * Used by getAssignedPolicyIds, getExistingJITPolicyIds and executeBulkOperation to record
     * failures that they turn into null results or per-id error entries.
     */
    private static final  Logger LOGGER = Logger.getLogger(JITPolicyHandler.class.getName());
    public static Long getUnixTimestampFromTimeFormat(String duration){
        // Instant.parse accepts only ISO-8601 instant text and throws DateTimeParseException on
        // any other form, so the caller must pass that format and gets epoch milliseconds back.
        return Instant.parse(duration).toEpochMilli();
    }

    /**
     * Creates a policy from the REST request, stores its associations, and writes the formatted
     * policy into responseJson. The request must contain directory_id, associations, approver and
     * requestor, because getJSONObject and get throw JSONException when a key is missing.
     */
    public static void createJITPolicy(JSONObject requestParams, JSONObject responseJson)throws Exception{

        // The persistence handle is fetched once, outside the lambda, so the detail object, every
        // association call and the response read all use the same handle.
        Persistence persistence = CommonUtil.getPersistence();

        // Every step runs inside the lambda that ADSDBTransactionManager runs under REQUIRES_NEW,
        // so the inserts and the response build form one unit of work, separate from any caller
        // transaction.
        ADSDBTransactionManager.executeTransaction(ADSDBTransactionManager.Propagation.REQUIRES_NEW, ()-> {
            JITPolicyDetails jitPolicyDetails = new JITPolicyDetails(requestParams, persistence);

            Long jitPolicyId = jitPolicyDetails.getJITPolicyId();

            // The additional directory ids come first and the primary directory_id is appended
            // last, taken as the raw JSON value; for example, additional [11, 12] with directory
            // 10 gives [11, 12, 10].
            List<Object> appConfigIds = JSONUtil.convertJSONArrayToList(requestParams.optJSONArray("additional_directory_ids", null));
            appConfigIds.add(requestParams.get("directory_id"));

            JSONObject associations = requestParams.getJSONObject("associations");
            // Both arrays are null when their key is absent, and the null is passed on to
            // JSONUtil.convertJSONArrayToList.
            JSONArray entitlementIds =  associations.optJSONArray("entitlement_ids", null);
            JSONArray accessTemplateIds = associations.optJSONArray("access_template_ids", null);

            JSONArray notificationTemplateIds = requestParams.optJSONArray("notification_template_ids", null);
            JSONObject approverConfig = requestParams.getJSONObject("approver");

            // Upper-casing makes the type match case-insensitive. An unknown type makes
            // Enum.valueOf throw IllegalArgumentException before any association is written.
            String approverTypeStr = approverConfig.getString("type").toUpperCase();
            JITConstants.APPROVER_CONFIGURATION approverType = JITConstants.APPROVER_CONFIGURATION.valueOf(approverTypeStr);

            // The policy id comes from the JITPolicyDetails built above, and each association call
            // keys its rows by that id.
            JITPolicyAssociationUtils.associateJITPolicyAndAppConfig(jitPolicyId, appConfigIds, persistence);
            JITPolicyAssociationUtils.associateJITPolicyVsEntitlements(jitPolicyId, JSONUtil.convertJSONArrayToList(entitlementIds), persistence);
            JITPolicyAssociationUtils.associateJITPolicyVsAccessTemplates(jitPolicyId, JSONUtil.convertJSONArrayToList(accessTemplateIds), persistence);


            // single user case
            if(approverType == JITConstants.APPROVER_CONFIGURATION.SPECIFIC_USER){
                // Only the SPECIFIC_USER approver type needs approver.user_id and gets an approver
                // row here; other approver types add no approver association in this method.
                JITPolicyAssociationUtils.associateJITPolicyApprover(jitPolicyId, approverConfig.getLong("user_id"), persistence);
            }


            JITPolicyAssociationUtils.associateJITPolicyNotificationTemplates(jitPolicyId, JSONUtil.convertJSONArrayToList(notificationTemplateIds), persistence);


            // The requestor type is read with the same upper-case and valueOf rules as the
            // approver type.
            JSONObject requesterConfig = requestParams.getJSONObject("requestor");
            String requesterTypeStr = requesterConfig.getString("type").toUpperCase();
            JITConstants.REQUESTOR_CONFIGURATION requesterType = JITConstants.REQUESTOR_CONFIGURATION.valueOf(requesterTypeStr);

            if(requesterType == JITConstants.REQUESTOR_CONFIGURATION.SPECIFIC_USERS){
                // Eligible requestors are stored only for SPECIFIC_USERS. This call gets the whole
                // requestor config and no persistence handle.
                JITPolicyAssociationUtils.associateJITPolicyEligibleRequestors(jitPolicyId, requesterConfig);
            }

            // The creator is recorded as the current login id in the request JSON before the
            // response is built.
            requestParams.put("created_by", UserHandler.getLoginId());
            // isNew is true, so the response echoes the request's requestor config instead of
            // reading requestors back from the database.
            constructJITData(jitPolicyDetails, requestParams, responseJson, persistence, true);

            // An empty JSONObject is passed as the old state, because a new policy has no earlier
            // values for the audit to compare.
            GRCUtils.getGRCAdminAuditImpl().fillJITPolicyAuditDetails(GRCCommonConstants.ACTION_CREATED, new JSONObject(), responseJson);
        });
    }

    /**
     * Builds the directory lookup query: each JITPolicyVsAppConfig row is joined to its app config
     * and that config's application, with the caller's criteria selecting which policies.
     */
    private static SelectQuery getJITPolicyAppConfigDetailedBaseQuery(Criteria criteria)
    {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("JITPolicyVsAppConfig"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyVsAppConfig", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyVsAppConfig", "JIT_POLICY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyVsAppConfig", "APP_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "LOGO_CLASS"));

        // join JITPolicyVsAppConfig -> APFAppConfig -> APFApplications
        selectQuery.addJoin(new Join("JITPolicyVsAppConfig", "APFAppConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 1));
        selectQuery.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
        // The criteria is set as given, so a null criteria puts no policy filter on the query.
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Single-policy form of the batched lookup. It copies the directory and additional_directories
     * keys into responseData only when they exist.
     */
    public static void getJITPolicyAppConfigDetailed(Long jitPolicyId, JSONObject responseData, Persistence persistence) throws DataAccessException {
        Map<Long, JSONObject> resultMap = getJITPolicyAppConfigDetails(Collections.singletonList(jitPolicyId), persistence);
        // getJITPolicyAppConfigDetails puts an entry for every requested id, so a policy with no
        // matching rows gives an empty object and leaves responseData unchanged.
        JSONObject appConfigData = resultMap.get(jitPolicyId);

        if(appConfigData != null){
            if(appConfigData.has("directory")){
                responseData.put("directory", appConfigData.get("directory"));
            }
            if(appConfigData.has("additional_directories")){
                responseData.put("additional_directories", appConfigData.get("additional_directories"));
            }
        }
    }

    /**
     * Fetches directory details for many policies with one query and returns policy id to a
     * JSONObject that may hold a directory object and an additional_directories array.
     */
    private static Map<Long, JSONObject> getJITPolicyAppConfigDetails(List<Long> jitPolicyIds, Persistence persistence) throws DataAccessException {
        Map<Long, JSONObject> appConfigMap = new HashMap<>();

        // An empty id list returns at once, so no query is built with an empty IN list.
        if(jitPolicyIds.isEmpty()){
            return appConfigMap;
        }

        // Every requested id gets an empty JSONObject first, so later map lookups for these ids
        // never return null even when a policy has no directory rows.
        for(Long policyId : jitPolicyIds){
            appConfigMap.put(policyId, new JSONObject());
        }

        Criteria criteria;
        // One id uses an EQUAL criteria and several ids use IN; for example, [5] gives
        // JIT_POLICY_ID = 5 and [5, 7] gives JIT_POLICY_ID IN (5, 7).
        if(jitPolicyIds.size() == 1){
            criteria = new Criteria(Column.getColumn("JITPolicyVsAppConfig", "JIT_POLICY_ID"), jitPolicyIds.get(0), Criteria.EQUAL);
        } else {
            criteria = new Criteria(Column.getColumn("JITPolicyVsAppConfig", "JIT_POLICY_ID"), jitPolicyIds.toArray(), Criteria.IN);
        }

        SelectQuery selectQuery = JITPolicyHandler.getJITPolicyAppConfigDetailedBaseQuery(criteria);
        DataObject dataObject = persistence.get(selectQuery);

        // getRows may return null when the table has no rows in the result, so the loop checks for
        // null before iterating.
        Iterator<Row> policyAppConfigRows = dataObject.getRows("JITPolicyVsAppConfig");
        while (policyAppConfigRows != null && policyAppConfigRows.hasNext()) {
            Row policyAppConfigRow = policyAppConfigRows.next();
            Long policyId = policyAppConfigRow.getLong("JIT_POLICY_ID");
            Long appConfigId = policyAppConfigRow.getLong("APP_CONFIG_ID");

            // The config and application rows are looked up inside the DataObject already fetched,
            // so there is no extra database round trip; link rows whose config or application is
            // absent are skipped.
            Row appConfigRow = dataObject.getRow("APFAppConfig", new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, Criteria.EQUAL));
            if (appConfigRow == null) {
                continue;
            }

            Row applicationRow = dataObject.getRow("APFApplications", new Criteria(Column.getColumn("APFApplications", "APP_ID"), appConfigRow.get("APP_ID"), Criteria.EQUAL));
            if (applicationRow == null) {
                continue;
            }

            JSONObject appConfigDetails = new JSONObject();
            constructDirectoryJSON(appConfigDetails, appConfigRow, applicationRow);

            JSONObject responseData = appConfigMap.get(policyId);

            // A config whose application is the AD directory type becomes the single directory
            // entry, and if a policy had two such configs the later row would overwrite the
            // earlier. Any other application type is appended to additional_directories.
            if (applicationRow.get("APP_NAME").equals(ApplicationConstants.APFAppType.AD_DIRECTORY.getAppTypeName())) {
                responseData.put("directory", appConfigDetails);
            } else {
                // The array is created on first use and put back after each append, so the key
                // exists only for policies that have at least one non-AD directory.
                JSONArray additionalDirectories = responseData.has("additional_directories") ?
                    responseData.getJSONArray("additional_directories") : new JSONArray();
                additionalDirectories.put(appConfigDetails);
                responseData.put("additional_directories", additionalDirectories);
            }
        }

        return appConfigMap;
    }

    /**
     * Turns one app config and its application into the nested directory JSON. Each source is
     * either a pair of persistence Rows or a single JSONObject keyed by upper-case column names.
     */
    public static void constructDirectoryJSON(JSONObject appConfigDetails, Object appConfigSource, Object applicationSource) {
        String appConfigId, appConfigName, appId, displayName, appName, logoClass;

        if (appConfigSource instanceof Row) {
            Row appConfigRow = (Row) appConfigSource;
            Row applicationRow = (Row) applicationSource;
            appConfigId = appConfigRow.get("APP_CONFIG_ID").toString();
            appConfigName = appConfigRow.get("APP_CONFIG_NAME").toString();
            appId = applicationRow.get("APP_ID").toString();
            displayName = applicationRow.get("DISPLAY_NAME").toString();
            appName = applicationRow.get("APP_NAME").toString();
            logoClass = applicationRow.get("LOGO_CLASS").toString();
        } else {
            // In the JSONObject branch, all six values come from appConfigSource and
            // applicationSource is not read, so the caller must merge config and application
            // columns into one object.
            JSONObject data = (JSONObject) appConfigSource;
            appConfigId = data.get("APP_CONFIG_ID").toString();
            appConfigName = data.get("APP_CONFIG_NAME").toString();
            appId = data.get("APP_ID").toString();
            displayName = data.get("DISPLAY_NAME").toString();
            appName = data.get("APP_NAME").toString();
            logoClass = data.get("LOGO_CLASS").toString();
        }

        // Output shape: {id: config id, applicationName: config name, applicationService: {id,
        // name: display name, serviceName: app name, logo}}, with every value stored as a string.
        appConfigDetails.put("id", appConfigId);
        appConfigDetails.put("applicationName", appConfigName);
        JSONObject applicationDetails = new JSONObject();
        applicationDetails.put("id", appId);
        applicationDetails.put("name", displayName);
        applicationDetails.put("serviceName", appName);
        applicationDetails.put("logo", logoClass);
        appConfigDetails.put("applicationService", applicationDetails);
    }

    /**
     * Fills responseJson with the formatted policy fields, directories, associations, requestors
     * and notification templates, in that order. requestJson is read only when isNew is true.
     */
    public static void constructJITData(JITPolicyDetails jitPolicyDetails, JSONObject requestJson, JSONObject responseJson, Persistence persistence, boolean isNew) throws Exception {
        // we need to return a formatted version of the jit policy data
        JITPolicyHandler.getJITPolicyDetailsFormatted(jitPolicyDetails, responseJson);
        // Directory data is copied under directory and additional_directories through the batched
        // lookup with a single id.
        JITPolicyHandler.getJITPolicyAppConfigDetailed(jitPolicyDetails.getJITPolicyId(), responseJson, persistence);
        JITPolicyAssociationUtils.getJITPolicyAssociations(jitPolicyDetails.getJITPolicyId(), responseJson, persistence); 

        /*
         * existing policies read their requestors from the database,
         * newly saved ones echo the requestor config of the request
         */
        if (!isNew) {
            JITPolicyRequestorHandler.getJITPolicyRequestors(jitPolicyDetails, responseJson, persistence); 
        } else {
            // requestJson must carry a requestor object here, because getJSONObject throws
            // JSONException when the key is missing.
            responseJson.put("requestor", requestJson.getJSONObject("requestor"));
        }

        // Notification templates are added last, after the requestor data.
        JITPolicyAssociationUtils.getJITPolicyNotificationTemplates(jitPolicyDetails.getJITPolicyId(), responseJson, persistence);
    }

    /**
     * Returns the name of the AD directory config linked to the policy, or null when there is
     * none. Non-AD additional directories are excluded by the application name criteria.
     */
    public static String getJITPolicyAppConfigPrimaryName(Long jitPolicyId, Persistence persistence) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("JITPolicyVsAppConfig")); // Base table
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyVsAppConfig", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyVsAppConfig", "JIT_POLICY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyVsAppConfig", "APP_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));

        Criteria criteria = new Criteria(Column.getColumn("JITPolicyVsAppConfig", "JIT_POLICY_ID"), jitPolicyId, Criteria.EQUAL);

        // Limiting APP_NAME to the AD directory type leaves only the primary directory among the
        // policy's linked configs.
        criteria = criteria.and(new Criteria(Column.getColumn("APFApplications", "APP_NAME"), ApplicationConstants.APFAppType.AD_DIRECTORY.getAppTypeName(), Criteria.EQUAL));

        // join JITPolicyVsAppConfig -> APFAppConfig -> APFApplications
        selectQuery.addJoin(new Join("JITPolicyVsAppConfig", "APFAppConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 1));
        selectQuery.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));

        selectQuery.setCriteria(criteria);
        
        DataObject dataObject = persistence.get(selectQuery);

        // The query sets no sort order, so if several AD configs matched, the name returned would
        // be that of whichever row getRow gives first.
        if (dataObject.containsTable("APFAppConfig") && dataObject.getRow("APFAppConfig") != null) {
            return dataObject.getRow("APFAppConfig").get("APP_CONFIG_NAME").toString();
        }

        return null;
    }

    /**
     * Copies every key from the policy JSON into responseData. Timestamps become REST-formatted
     * strings in the user's personalised time zone, and id becomes a string.
     */
    private static void getJITPolicyDetailsFormatted(JITPolicyDetails jitPolicyDetails, JSONObject responseData) throws Exception{
        String timezone = PersonalizeUtil.getTimeZone();
        JSONObject jitPolicyJson = jitPolicyDetails.toJson();

        for(String key: jitPolicyJson.keySet()){
            if(key.equals("created_time") || key.equals("last_modified_time")){
                // created_time and last_modified_time are stored as epoch milliseconds and
                // converted with the zone read once at the top of the method.
                responseData.put(key, GRCUtils.convertTimestampToRESTFormat(Long.valueOf(jitPolicyJson.getLong(key)), timezone));
            }else if(key.equals("id")){
                // The id is sent as a string, which matches the id written by getAllJITPolicies.
                responseData.put(key, jitPolicyJson.get(key).toString());
            }else{
                responseData.put(key, jitPolicyJson.get(key));
            }
        }
    }

    /**
     * Builds the listing or count query on JITPolicyDetails. The caller's filter is joined with
     * the user restriction, and sorting comes from the sort list or defaults to name.
     */
    public static SelectQuery getAllJITPoliciesBaseQuery(ADSSortObjectList adsSortObjectList, Criteria filter, boolean isCountQuery)
    {
        SelectQuery selectQuery;
        selectQuery = new SelectQueryImpl(new Table("JITPolicyDetails"));

        // A count query needs only UNIQUE_ID, while the listing query selects the columns that
        // JITPolicyDetails(Row) reads.
        if(isCountQuery){
            selectQuery.addSelectColumn(new Column("JITPolicyDetails", "UNIQUE_ID"));
        }else {
            selectQuery.addSelectColumn(new Column("JITPolicyDetails", "UNIQUE_ID"));
            selectQuery.addSelectColumn(new Column("JITPolicyDetails", "POLICY_NAME"));
            selectQuery.addSelectColumn(new Column("JITPolicyDetails", "DESCRIPTION"));
            selectQuery.addSelectColumn(new Column("JITPolicyDetails", "CREATED_TIME"));
            selectQuery.addSelectColumn(new Column("JITPolicyDetails", "MODIFIED_TIME"));
            selectQuery.addSelectColumn(new Column("JITPolicyDetails", "CREATED_BY"));
            selectQuery.addSelectColumn(new Column("JITPolicyDetails", "IS_ENABLED"));
        }

        Long loginId = UserHandler.getLoginId();

        Criteria userCriteria = null;

        // Users who are not super admins see only policies whose CREATED_BY equals their own login
        // id.
        if (!GRCUtils.getGRCDelegationImpl().isUserSuperAdmin(loginId))
        {
            userCriteria = new Criteria(Column.getColumn("JITPolicyDetails", "CREATED_BY"), UserHandler.getLoginId(), Criteria.EQUAL);
        }

        // The user restriction is ANDed onto the caller's filter, or becomes the whole filter when
        // there is none; super admins with no filter get no criteria at all.
        if (userCriteria != null)
        {
            if (filter != null)
            {
                filter = filter.and(userCriteria);
            } else
            {
                filter = userCriteria;
            }
        }

        if (filter != null)
        {
            selectQuery.setCriteria(filter);
        }

        if (adsSortObjectList != null && !adsSortObjectList.isEmpty())
        {
            // Each API field name is mapped to its table and column through the jitpolicy resource
            // definition, and sort columns are added in list order.
            for (ADSSortObject sortObject : adsSortObjectList)
            {
                APIResourceField apiResourceField = GRCUtils.getAPIResourceField("jitpolicy", sortObject.getField());
                selectQuery.addSortColumn(new SortColumn(new Column(apiResourceField.getTableName(), apiResourceField.getColumnName()),
                    sortObject.getIsAscending()));
            }
        } else
        {
            // With no sort requested, the result is ordered by the column mapped to name,
            // ascending.
            APIResourceField apiResourceField = GRCUtils.getAPIResourceField("jitpolicy", "name");
            selectQuery.addSortColumn(new SortColumn(new Column(apiResourceField.getTableName(), apiResourceField.getColumnName()), true));
        }


        return selectQuery;
    }

    public static Integer getJITPoliciesCount(Criteria filterCriteria) {
        // An empty sort list is passed, so the base query still gets the default name sort before
        // it is counted.
        return DBUtil.getUnmodifiedQueryCount(getAllJITPoliciesBaseQuery(new ADSSortObjectList(), filterCriteria, true));
    }

    /**
     * Runs the listing query and builds one JSON object per policy, holding the requested API
     * columns plus id and status. Association counts and directories are fetched in batch only
     * when those columns are requested.
     */
    public static JSONArray getAllJITPolicies(SelectQuery selectQuery, String[] selectColumns) throws Exception{
        JSONArray dataArray = new JSONArray();
        Persistence persistence = CommonUtil.getPersistence();

        DataObject dataObject = persistence.get(selectQuery);

        Iterator<Row> jitPolicyRows = dataObject.getRows("JITPolicyDetails");
        // An empty column list falls back to name and description.
        if(selectColumns.length == 0){
            selectColumns = new String[] {"name", "description"};
        }

        String timezone = PersonalizeUtil.getTimeZone();

        boolean needsAssociations = false;
        boolean needsDirectory = false;
        // The flags decide whether the two batch lookups below run, so a listing without those
        // columns costs no extra queries.
        for(String column : selectColumns){
            if(column.equals("associations")){
                needsAssociations = true;
            }else if(column.equals("directory")){
                needsDirectory = true;
            }
        }


        List<Long> jitPolicyIds = new ArrayList<>();
        List<Row> jitPolicyRowList = new ArrayList<>();

        // The rows are first collected into a list, so all ids are known before the batch lookups
        // and the rows can be walked again afterwards.
        while(jitPolicyRows.hasNext()){
            Row jitPolicyRow = jitPolicyRows.next();
            jitPolicyIds.add((Long)jitPolicyRow.get("UNIQUE_ID"));
            jitPolicyRowList.add(jitPolicyRow);
        }

        // associations and directories are fetched in batch for all policies
        Map<Long, JSONObject> associationsMap = needsAssociations ? JITPolicyAssociationUtils.getBatchJITPolicyAssociationCounts(jitPolicyIds, persistence) : new HashMap<>();
        // When needsDirectory is false the map stays empty, which is fine because the directory
        // case below is reached only when that column was requested.
        Map<Long, JSONObject> appConfigMap = needsDirectory ? getJITPolicyAppConfigDetails(jitPolicyIds, persistence) : new HashMap<>();

        for(Row jitPolicyRow : jitPolicyRowList) {
            JSONObject rowData = new JSONObject();
            Long jitPolicyId = (Long) jitPolicyRow.get("UNIQUE_ID");

            JITPolicyDetails jitPolicyDetails = new JITPolicyDetails(jitPolicyRow);
            JSONObject jitPolicyJson = jitPolicyDetails.toJson();
            
            for(String column: selectColumns){
                switch(column){
                    case "associations":
                        // The value comes from the batched association counts keyed by policy id;
                        // a policy missing from that map gets a null value put, which JSONObject
                        // treats as removing the key.
                        rowData.put("associations", associationsMap.get(jitPolicyId));
                        break;
                    case "directory":
                        // Not null here, because getJITPolicyAppConfigDetails put an entry for
                        // every listed id.
                        JSONObject appConfigData = appConfigMap.get(jitPolicyId);
                        if(appConfigData.has("directory")){
                            rowData.put("directory", appConfigData.get("directory"));
                        }
                        if(appConfigData.has("additional_directories")){
                            rowData.put("additional_directories", appConfigData.get("additional_directories"));
                        }
                        break;
                    case "last_modified_time":
                    case "created_time":
                        // Timestamps are cast to Long and formatted with the time zone read once
                        // before the loop.
                        rowData.put(column, GRCUtils.convertTimestampToRESTFormat((Long)jitPolicyJson.get(column), timezone));
                        break;
                    default:
                        // Any other column is copied by its key from toJson; a key that toJson
                        // lacks makes JSONObject.get throw JSONException.
                        rowData.put(column, jitPolicyJson.get(column));
                        break;
                }
            }
            // id as a string and status are added to every row whatever columns were requested.
            rowData.put("id", jitPolicyJson.get("id").toString());
            rowData.put("status", jitPolicyJson.get("status"));
            dataArray.put(rowData);
        }

        return dataArray;
    }

    /**
     * Adds the directory columns for queries that join APFAppConfig and APFApplications. The
     * aliases keep columns with the same name from different tables apart in the result.
     */
    public static void addDirectoriesSelectColumns(SelectQuery selectQuery) {
        selectQuery.addSelectColumn(new Column("APFAppConfig", "APP_CONFIG_ID", "APFAppConfig_APP_CONFIG_ID"));
        selectQuery.addSelectColumn(new Column("APFAppConfig", "APP_CONFIG_NAME"));
        selectQuery.addSelectColumn(new Column("APFAppConfig", "APP_ID"));
        selectQuery.addSelectColumn(new Column("APFApplications", "APP_ID", "APFApplications_APP_ID"));
        selectQuery.addSelectColumn(new Column("APFApplications", "APP_NAME"));
        selectQuery.addSelectColumn(new Column("APFApplications", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(new Column("APFApplications", "LOGO_CLASS"));
    }

    public static void updateJITPolicyStatus(Long jitPolicyId, boolean isEnabled) throws Exception {
        // The enabled flag is stored as 1 or 0 and the status change is then recorded in the
        // audit.
        DBUtil.updateColumn("JITPolicyDetails", new Criteria(Column.getColumn("JITPolicyDetails", "UNIQUE_ID"), jitPolicyId, Criteria.EQUAL), "IS_ENABLED", isEnabled ? 1 : 0);
        GRCUtils.getGRCAdminAuditImpl().fillEnableDisableJITPolicyAuditDetails(jitPolicyId, isEnabled);
    }

    public static void deleteJITPolicy(Long jitPolicyId) throws Exception {
        // The row is read before the delete because the audit entry needs the policy name, which
        // cannot be read once the row is gone.
        Row jitPolicyRow = DBUtil.getRowFromTable("JITPolicyDetails", new Criteria(Column.getColumn("JITPolicyDetails", "UNIQUE_ID"), jitPolicyId, Criteria.EQUAL));
        DBUtil.deleteRow("JITPolicyDetails", new Criteria(Column.getColumn("JITPolicyDetails", "UNIQUE_ID"), jitPolicyId, Criteria.EQUAL));

        GRCUtils.getGRCAdminAuditImpl().fillDeleteJITPolicyAuditDetails(jitPolicyId, jitPolicyRow.get("POLICY_NAME").toString());

    }

    /**
     * Replaces a policy's fields and all its associations inside a new transaction, writes the
     * result into responseJson, and audits old against new. The request needs the same keys as
     * createJITPolicy plus name and access_expiry_duration.
     */
    public static void updateJITPolicy(Long jitPolicyId, JSONObject requestParams, JSONObject responseJson) throws Exception {

        Persistence persistence = CommonUtil.getPersistence();

        ADSDBTransactionManager.executeTransaction(ADSDBTransactionManager.Propagation.REQUIRES_NEW, ()-> {


            // here first get existing jit represetation to set the old values in audit
            JSONObject oldJITPolicyData = new JSONObject();
            // The stored policy is loaded and formatted before any change, with isNew false so
            // requestors come from the database, to give the audit its old state.
            JITPolicyDetails jitPolicyDetails = new JITPolicyDetails(jitPolicyId,persistence); 
            constructJITData(jitPolicyDetails, null, oldJITPolicyData, persistence, false);

            // The name is required and trimmed; a missing description becomes an empty string.
            jitPolicyDetails.setPolicyName(requestParams.getString("name").trim());
            jitPolicyDetails.setDescription(requestParams.optString("description", "").trim());
            jitPolicyDetails.setExpiry(requestParams.getJSONObject("access_expiry_duration"));
            jitPolicyDetails.setCanRequestTimePeriod(requestParams.optBoolean("allow_custom_expiry_time", false));
            jitPolicyDetails.setCanExtendRequest(requestParams.optBoolean("allow_access_extension", false));
            // status is optional, and any value other than "enabled" disables the policy.
            if(requestParams.has("status")){
                jitPolicyDetails.setIsEnabled(requestParams.getString("status").equals("enabled"));
            }

            JSONObject requesterConfig = requestParams.getJSONObject("requestor");
            String requesterTypeStr = requesterConfig.getString("type").toUpperCase();
            JITConstants.REQUESTOR_CONFIGURATION requesterType = JITConstants.REQUESTOR_CONFIGURATION.valueOf(requesterTypeStr);

            // The enum ordinal is what gets stored, so reordering the REQUESTOR_CONFIGURATION or
            // APPROVER_CONFIGURATION constants would change the meaning of stored values.
            jitPolicyDetails.setRequesterSelectionType(requesterType.ordinal());
            jitPolicyDetails.setMandateRequesterJustification(requestParams.optBoolean("request_justification_required", false));


            JSONObject approverConfig = requestParams.getJSONObject("approver");
            String approverTypeStr = approverConfig.getString("type").toUpperCase();
            JITConstants.APPROVER_CONFIGURATION approverType = JITConstants.APPROVER_CONFIGURATION.valueOf(approverTypeStr);

            jitPolicyDetails.setApprovalType(approverType.ordinal());

            if(approverType == JITConstants.APPROVER_CONFIGURATION.RULE){
                // Only a RULE approver sets the assigning rule id, which requires
                // approver.rule_id.
                jitPolicyDetails.setAssigningRuleId(approverConfig.getLong("rule_id"));
            }

            jitPolicyDetails.setMandateApprovalJustification(requestParams.optBoolean("approval_justification_required", false));
            jitPolicyDetails.setMandateRejectionJustification(requestParams.optBoolean("rejection_justification_required", false));
            jitPolicyDetails.setPreventSelfApproval(requestParams.optBoolean("prevent_self_approval", false));
            jitPolicyDetails.setLastModifiedTime(System.currentTimeMillis());

            // The detail row is updated first, then every association is deleted and inserted
            // again from the request, so the stored associations exactly match the request.
            jitPolicyDetails.updateRow(persistence);

            deleteAllAssociations(jitPolicyId, persistence);

            insertAllAssociations(jitPolicyId, requestParams, approverType, requesterType, persistence);
            // The policy is reloaded after the writes, so the response reflects what is now
            // stored.
            JITPolicyDetails updatedJITPolicy = new JITPolicyDetails(jitPolicyId,persistence); 

            // keep the original creator as created_by
            requestParams.put("created_by" , updatedJITPolicy.getCreatorUserId());
            // isNew is true here even for an update, so the response echoes the request's
            // requestor config.
            constructJITData(updatedJITPolicy, requestParams, responseJson, persistence, true);

            // The audit receives both the pre-change snapshot and the new response, so it can
            // record what changed.
            GRCUtils.getGRCAdminAuditImpl().fillJITPolicyAuditDetails(GRCCommonConstants.ACTION_MODIFIED, oldJITPolicyData, responseJson);
        });
    }

    /**
     * Removes the app config, entitlement, access template, approver and notification template
     * links of one policy, ready for insertAllAssociations.
     */
    private static void deleteAllAssociations(Long jitPolicyId, Persistence persistence) throws DataAccessException {
        JITPolicyAssociationUtils.deleteJITPolicyAndAppConfig(jitPolicyId, persistence);
        JITPolicyAssociationUtils.deleteJITPolicyVsEntitlements(jitPolicyId, persistence);
        JITPolicyAssociationUtils.deleteJITPolicyVsAccessTemplates(jitPolicyId, persistence);
        JITPolicyAssociationUtils.deleteJITPolicyApprover(jitPolicyId, persistence);
        JITPolicyAssociationUtils.deleteJITPolicyNotificationTemplates(jitPolicyId, persistence);
    }

    /**
     * Writes the same associations as createJITPolicy from the request, using approver and
     * requestor types already parsed by the caller.
     */
    private static void insertAllAssociations(Long jitPolicyId, JSONObject requestParams, JITConstants.APPROVER_CONFIGURATION approverType, JITConstants.REQUESTOR_CONFIGURATION requesterType, Persistence persistence) throws Exception {

        JSONObject approverConfig = requestParams.getJSONObject("approver");
        JSONObject requesterConfig = requestParams.getJSONObject("requestor");

        List<Object> appConfigIds = JSONUtil.convertJSONArrayToList(requestParams.optJSONArray("additional_directory_ids", null));
        // Unlike createJITPolicy, directory_id is read with getLong here, so a numeric string is
        // accepted and converted to Long before it is appended last.
        appConfigIds.add(Long.valueOf(requestParams.getLong("directory_id")));

        JSONObject associations = requestParams.getJSONObject("associations");
        JSONArray entitlementIds =  associations.optJSONArray("entitlement_ids", null);
        JSONArray accessTemplateIds = associations.optJSONArray("access_template_ids", null);

        JSONArray notificationTemplateIds = requestParams.optJSONArray("notification_template_ids", null);

        JITPolicyAssociationUtils.associateJITPolicyAndAppConfig(jitPolicyId, appConfigIds, persistence);
        JITPolicyAssociationUtils.associateJITPolicyVsEntitlements(jitPolicyId, JSONUtil.convertJSONArrayToList(entitlementIds), persistence);
        JITPolicyAssociationUtils.associateJITPolicyVsAccessTemplates(jitPolicyId, JSONUtil.convertJSONArrayToList(accessTemplateIds), persistence);
        
        if(approverType == JITConstants.APPROVER_CONFIGURATION.SPECIFIC_USER){
            JITPolicyAssociationUtils.associateJITPolicyApprover(jitPolicyId, approverConfig.getLong("user_id"), persistence);
        }
    
        JITPolicyAssociationUtils.associateJITPolicyNotificationTemplates(jitPolicyId, JSONUtil.convertJSONArrayToList(notificationTemplateIds), persistence);

        if(requesterType == JITConstants.REQUESTOR_CONFIGURATION.SPECIFIC_USERS){
            JITPolicyAssociationUtils.associateJITPolicyEligibleRequestors(jitPolicyId, requesterConfig);
        }
    }

    public static void mapJITPolicyIdVsScheduleId(Long jitPolicyId, Long scheduleId) throws DataAccessException {
        // Inserts one link row between a policy and a schedule; each call adds a new row.
        DataObject dataObject = new WritableDataObject();
        Row row = new Row("JITPolicyVsScheduleMapping");
        row.set("JIT_POLICY_ID", jitPolicyId);
        row.set("SCHEDULE_ID", scheduleId);
        dataObject.addRow(row);
        Persistence persistence = CommonUtil.getPersistence();
        persistence.add(dataObject);
    }

    public static Long getScheduleIdVsJITPolicyId(Long jitPolicyId) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("JITPolicyVsScheduleMapping", "JIT_POLICY_ID"), jitPolicyId, Criteria.EQUAL);
        Row row = DBUtil.getRowFromTable("JITPolicyVsScheduleMapping", criteria);
        // Returns null when the policy has no schedule mapping.
        return row != null ? row.getLong("SCHEDULE_ID") : null;
    }

    /**
     * Returns the subset of the given policy ids that have assignments in the ASSIGNED or PARTIAL
     * state. It returns an empty set for null or empty input and null when the query fails.
     */
    public static Set<Long> getAssignedPolicyIds(Long[] jitPolicyIds) {
        Set<Long> assignedIds = new HashSet<>();
        if(jitPolicyIds == null || jitPolicyIds.length == 0) {
            return assignedIds;
        }
        try {
            List<Long> list = Arrays.asList(jitPolicyIds);
            // The condition is id IN list AND (state ASSIGNED OR state PARTIAL), because the or is
            // built inside the argument to and. States are compared as enum ordinals.
            Criteria criteria = new Criteria(new Column("JITAssignments", "JIT_POLICY_ID"), list.toArray(), Criteria.IN).and(
                new Criteria(new Column("JITAssignments", "ASSIGNMENT_STATE"), Integer.valueOf(JITConstants.ASSIGNMENT_STATE.ASSIGNED.ordinal()), Criteria.EQUAL).or(
                    new Criteria(new Column("JITAssignments", "ASSIGNMENT_STATE"), Integer.valueOf(JITConstants.ASSIGNMENT_STATE.PARTIAL.ordinal()), Criteria.EQUAL)
                )
            );
            DataObject dataObject = CommonUtil.getPersistence().get("JITAssignments", criteria);
            Iterator<Row> rows = dataObject.getRows("JITAssignments");
            while(rows.hasNext()) {
                Row row = rows.next();
                // Several assignments for the same policy collapse into one id because the result
                // is a set.
                assignedIds.add((Long) row.get("JIT_POLICY_ID"));
            }
            return assignedIds;
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getAssignedPolicyIds :: {0}", e);
            // Returning null rather than an empty set lets callers tell a failed lookup from a
            // policy that has no assignments.
            return null;
        }
    }

    /**
     * Returns the subset of the given ids that have a JITPolicyDetails row. It returns an empty
     * set for null or empty input and null on failure, following the same convention as
     * getAssignedPolicyIds.
     */
    public static Set<Long> getExistingJITPolicyIds(Long[] jitPolicyIds) {
        Set<Long> existingIds = new HashSet<>();
        if(jitPolicyIds == null || jitPolicyIds.length == 0) {
            return existingIds;
        }
        try {
            List<Long> list = Arrays.asList(jitPolicyIds);
            Criteria criteria = new Criteria(new Column("JITPolicyDetails", "UNIQUE_ID"), list.toArray(), Criteria.IN);
            DataObject dataObject = CommonUtil.getPersistence().get("JITPolicyDetails", criteria);
            Iterator<Row> rows = dataObject.getRows("JITPolicyDetails");
            while(rows.hasNext()) {
                Row row = rows.next();
                existingIds.add((Long) row.get("UNIQUE_ID"));
            }
            return existingIds;
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getExistingJITPolicyIds :: {0}", e);
            return null;
        }
    }

    /**
     * Builds a copy name not yet in use. For example, "Policy A - Copy (3)" is first stripped to
     * "Policy A", then "Policy A - Copy", "Policy A - Copy (2)" and so on up to "Policy A - Copy
     * (6)" are tried, and JIT_POLICY_EXISTS is thrown if all six names are taken.
     */
    public static String generateUniquePolicyName(String originalName) throws DataAccessException {
        String baseName = originalName;
        String newName = baseName + " - Copy";
        int copyNumber = 1;
        int maxRetries = 5;
        int retryCount = 0;

        // The pattern matches names ending in " - Copy" or " - Copy (n)", so copying a copy does
        // not stack suffixes.
        if (originalName.matches(".*\\s-\\sCopy(\\s\\(\\d+\\))?$")) {
            // Remove the existing "- Copy", followed by optional " (number)"
            baseName = originalName.replaceAll("\\s-\\sCopy(\\s\\(\\d+\\))?$", "");
            newName = baseName + " - Copy";
        }

        // Numbering always restarts at 2 after the plain " - Copy" name, whatever number the
        // original name had.
        while (JITPolicyValidationHandler.doesJITPolicyExist(newName)) {
            if (retryCount >= maxRetries) {
                throw new ADSException(GRCError.JIT_POLICY_EXISTS, GRCError.JIT_POLICY_EXISTS.getDetailMessage());
            }
            copyNumber++;
            newName = baseName + " - Copy (" + copyNumber + ")";
            retryCount++;
        }
        
        return newName;
    }

    /**
     * Turns a formatted policy, as built by constructJITData, back into request form in place, so
     * it can be fed to createJITPolicy. A given name must be unused after trimming; without one, a
     * copy name is generated.
     */
    public static void constructJITClone (JSONObject jitData, String name) throws DataAccessException {
        if(name != null && !name.isEmpty()) {
            name = name.trim();
            if(JITPolicyValidationHandler.doesJITPolicyExist(name)) {
                throw new ADSException(GRCError.JIT_POLICY_EXISTS, GRCError.JIT_POLICY_EXISTS.getDetailMessage());
            }
            jitData.put("name", name);
        } else {
            jitData.put("name", generateUniquePolicyName(jitData.getString("name")));
        }

        // The nested directory object is replaced by its id under directory_id, the key
        // createJITPolicy reads.
        Object directoryId = jitData.getJSONObject("directory").get("id");
        jitData.put("directory_id", directoryId);
        jitData.remove("directory");

        JSONArray additionalDirectoryIds = new JSONArray();
        // additional_directory_ids is written only when the source had additional_directories;
        // otherwise neither key is present.
        if(jitData.has("additional_directories")) {
            JSONArray additionalDirectories = jitData.getJSONArray("additional_directories");
            for(int i=0;i<additionalDirectories.length();i++) {
                Object additionalDirectoryId = additionalDirectories.getJSONObject(i).get("id");
                additionalDirectoryIds.put(additionalDirectoryId);
            }
            jitData.put("additional_directory_ids", additionalDirectoryIds);
            jitData.remove("additional_directories");
        }

        // Handling approver user or rule
        JSONObject approverConfig = jitData.getJSONObject("approver");
        String approverTypeStr = approverConfig.getString("type").toUpperCase();
        JITConstants.APPROVER_CONFIGURATION approverType = JITConstants.APPROVER_CONFIGURATION.valueOf(approverTypeStr);
        // A SPECIFIC_USER approver gets user_id from approver.user.id and a RULE approver gets
        // rule_id from approver.rule.id; other types are left unchanged.
        if(approverType == JITConstants.APPROVER_CONFIGURATION.SPECIFIC_USER){
            Long userId = jitData.getJSONObject("approver").getJSONObject("user").getLong("id");
            approverConfig.put("user_id", userId);
            jitData.put("approver", approverConfig);
        }else if(approverType == JITConstants.APPROVER_CONFIGURATION.RULE){
            Long ruleId = jitData.getJSONObject("approver").getJSONObject("rule").getLong("id");
            approverConfig.put("rule_id", ruleId);
            jitData.put("approver", approverConfig);
        }
    }

    public static void setRangeAndPagination(SelectQuery selectQuery, ADSPagination pagination) {
        // The total is counted before the range is set, so it covers every matching row rather
        // than just the page.
        JITPolicyHandler.setPagination(selectQuery, pagination);
        selectQuery.setRange(new Range(pagination.getStartIndex(), pagination.getLimit()));
    }

    public static void setPagination(SelectQuery selectQuery, ADSPagination pagination) {
        // Stores the count of matching rows in the pagination object without changing the query.
        int totalObjectCount = DBUtil.getUnmodifiedQueryCount(selectQuery);
        pagination.setTotalObjects((long) totalObjectCount);
    }

    public static void modifyJITPolicyStatus(Long jitPolicyId, boolean status) throws Exception {
        JITPolicyAdapter jitPolicyAdapter = GRCUtils.getJITPolicyAdapter();

        // The adapter's pre hook runs before the status update and its post hook after it; an
        // exception from the pre hook stops the update.
        jitPolicyAdapter.preUpdateJITPolicyStatus(jitPolicyId, status);
        JITPolicyHandler.updateJITPolicyStatus(jitPolicyId, status);
        jitPolicyAdapter.postUpdateJITPolicyStatus(jitPolicyId, status);
    }

    /**
     * Validates an access request against its policy and returns a normalised copy. Defaults are
     * an empty subject and justification, priority "normal" and is_extension false; jit_policy_id,
     * user_ids and expiration are required.
     */
    public static JSONObject constructAccessRequestData(JSONObject requestData, String accessType, Long accessId) throws Exception {
        String jitPolicyId = requestData.getString("jit_policy_id");
        String requestSubject = requestData.optString("request_subject", ""); 
        JSONArray userIds = requestData.getJSONArray("user_ids");
        JSONObject expirationObject = requestData.getJSONObject("expiration");
        String requesterJustification = requestData.optString("justification", "");
        String priority = requestData.optString("priority", "normal");
        boolean isExtend = requestData.optBoolean("is_extension", false);

        // The id arrives as a string and is parsed for the lookup, while the returned object keeps
        // the original string.
        Long jitPolicyIdLong = JITPolicyUtils.validateAndParseLong(jitPolicyId);
        JITPolicyDetails jitPolicyDetails = new JITPolicyDetails(jitPolicyIdLong);
        // All checks run before the result object is built, so a rejected request returns nothing.
        JITPolicyValidationHandler.preRequestChecks(jitPolicyDetails, accessType, accessId, userIds, expirationObject, requesterJustification, isExtend, requestSubject);

        JSONObject accessRequestData = new JSONObject();

        accessRequestData.put("jit_policy_id", jitPolicyId);
        accessRequestData.put("request_subject", requestSubject);
        accessRequestData.put("id", accessId);
        accessRequestData.put("user_ids", userIds);
        accessRequestData.put("type", accessType);
        accessRequestData.put("expiration", expirationObject);
        accessRequestData.put("justification", requesterJustification);
        accessRequestData.put("priority", priority);
        accessRequestData.put("is_extension", isExtend);

        return accessRequestData;
        }

        /**
         * Builds a query over active JIT assignments (ASSIGNED or PARTIAL) with their users,
         * entitlement categories, entitlements and directory columns, optionally limited to one
         * request.
         */
        public static SelectQuery getJITAssignmentsSQ(Long requestId) {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("JITAssignments"));
        selectQuery.addJoin(new Join("JITAssignments", "JITAssignmentsVsUsers", new String[]{"UNIQUE_ID"}, new String[]{"JIT_ASSIGNMENT_ID"}, 2));
        selectQuery.addJoin(new Join("JITAssignmentsVsUsers", "JITUserAssignmentsVsEntitlementCategory", new String[]{"UNIQUE_ID"}, new String[]{"JIT_USER_ASSIGNMENT_ID"}, 1));
        selectQuery.addJoin(new Join("JITUserAssignmentsVsEntitlementCategory", "JITUserEntitlementCategoryVsEntitlements", new String[]{"UNIQUE_ID"}, new String[]{"CATEGORY_ASSIGNMENT_ID"}, 1));
        selectQuery.addJoin(new Join("JITUserAssignmentsVsEntitlementCategory", "APFAppConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
        selectQuery.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
        selectQuery.addJoin(new Join("JITUserEntitlementCategoryVsEntitlements", "Entitlements", new String[]{"ENTITLEMENT_ID"}, new String[]{"UNIQUE_ID"}, 1));
        // The state condition is built first, so the optional request filter is ANDed onto both
        // states together.
        Criteria jitAssignmentCriteria = new Criteria(new Column("JITAssignments", "ASSIGNMENT_STATE"), Integer.valueOf(JITConstants.ASSIGNMENT_STATE.ASSIGNED.ordinal()), Criteria.EQUAL).or(
            new Criteria(new Column("JITAssignments", "ASSIGNMENT_STATE"), Integer.valueOf(JITConstants.ASSIGNMENT_STATE.PARTIAL.ordinal()), Criteria.EQUAL));
        // A null requestId leaves every active assignment in the query.
        if(requestId != null) {
            jitAssignmentCriteria = jitAssignmentCriteria.and (
                new Criteria(new Column("JITAssignments", "REQUEST_ID"), requestId, Criteria.EQUAL)
            );
        }
        selectQuery.setCriteria(jitAssignmentCriteria);

        // Every column of the four assignment tables is selected, but only id, name and
        // description from Entitlements.
        selectQuery.addSelectColumn(Column.getColumn("JITAssignments", "*"));
        selectQuery.addSelectColumn(Column.getColumn("JITAssignmentsVsUsers", "*"));
        selectQuery.addSelectColumn(Column.getColumn("JITUserAssignmentsVsEntitlementCategory", "*"));
        selectQuery.addSelectColumn(Column.getColumn("JITUserEntitlementCategoryVsEntitlements", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "DESCRIPTION"));
        
        addDirectoriesSelectColumns(selectQuery);

        return selectQuery;
        }

    /**
     * Executes a bulk operation (enable, disable, or delete) on a list of JIT policy IDs.
     *
     * @param policyIds An array of policy IDs to process.
     * @param type      Contains information about the type of bulk operation to perform.
     * @return A JSONArray with the result of each operation if any of them failed, otherwise null.
     * @throws ADSException If the existing or assigned policies could not be looked up.
     */
    private static JSONArray executeBulkOperation(Long[] policyIds, JITConstants.BulkOperationType type) throws ADSException {
        // A failed existence lookup returns null and is reported as INVALID_PARAM for the whole
        // call, before any policy is processed.
        Set<Long> existingIds = getExistingJITPolicyIds(policyIds);
        
        if(existingIds==null){
            throw new ADSException(ADSError.INVALID_PARAM, ADSError.INVALID_PARAM.getTitle());
        }

        Set<Long> assignedIds;
        // Enabling does not need the assignment check, so that query is skipped and an empty set
        // stands in for it.
        if(type != JITConstants.BulkOperationType.ENABLE){
            assignedIds = getAssignedPolicyIds(policyIds);
            if(assignedIds==null){
                throw new ADSException(ADSError.INVALID_PARAM, ADSError.INVALID_PARAM.getTitle());
            }
        }else{
            assignedIds = new HashSet<>();
        }

        JSONArray resultArr = new JSONArray();
        boolean hasError = false;

        // The policies are processed one by one in input order, and a failure on one id is caught
        // and recorded without stopping the rest.
        for (Long id : policyIds) {
            JSONObject resultJSON;
            try {
                // Ids with no stored policy fail with INVALID_JIT_POLICY. Disabling or deleting a
                // policy that has active assignments fails with JIT_POLICY_IN_USE.
                if(!existingIds.contains(id)){
                    throw new ADSException(GRCError.INVALID_JIT_POLICY, GRCError.INVALID_JIT_POLICY.getDetailMessage());
                }
                if(type != JITConstants.BulkOperationType.ENABLE && assignedIds.contains(id)){
                    throw new ADSException(GRCError.JIT_POLICY_IN_USE, GRCError.JIT_POLICY_IN_USE.getDetailMessage());
                }
                switch (type) {
                    case ENABLE:
                        JITPolicyHandler.modifyJITPolicyStatus(id, true);
                        break;
                    case DISABLE:
                        JITPolicyHandler.modifyJITPolicyStatus(id, false);
                        break;
                    case DELETE:
                        // Delete runs the adapter's pre hook, the row delete and the post hook in
                        // that order.
                        JITPolicyAdapter jitPolicyAdapter = GRCUtils.getJITPolicyAdapter();
                        jitPolicyAdapter.preDeleteJITPolicy(id);
                        JITPolicyHandler.deleteJITPolicy(id);
                        jitPolicyAdapter.postDeleteJITPolicy(id);
                        break;
                    default:
                        break;
                }
                
                // Common handling for success
                resultJSON = GRCUtils.handleAPIArrayResponse(false, id, null);
            } catch (ADSException adsException) {
                // Any failure marks the batch as having an error; for example, ids [1, 2, 3] with
                // 2 missing give a three-entry array in which only 2 is flagged as an error.
                hasError = true;
                adsException.logException(LOGGER);
                resultJSON = GRCUtils.handleAPIArrayResponse(true, id, adsException);
            } catch (Exception exception) {
                hasError = true;
                LOGGER.log(Level.SEVERE, "Exception in bulk operation :: {0}", exception);
                resultJSON = GRCUtils.handleAPIArrayResponse(true, id, exception);
            }
            resultArr.put(resultJSON);
        }
        
        // null means every id succeeded. Otherwise the array holds one result per id, including
        // the successful ones.
        return hasError ? resultArr : null;
    }

    public static JSONArray bulkEnable(Long[] jitPolicyIds) throws ADSException {
        // Each of the three wrappers passes its operation type to executeBulkOperation and returns
        // that method's result unchanged.
        return executeBulkOperation(jitPolicyIds, JITConstants.BulkOperationType.ENABLE);
    }

    public static JSONArray bulkDisable(Long[] jitPolicyIds) throws ADSException {
        return executeBulkOperation(jitPolicyIds, JITConstants.BulkOperationType.DISABLE);
    }

    public static JSONArray bulkDelete(Long[] jitPolicyIds) throws ADSException {
        return executeBulkOperation(jitPolicyIds, JITConstants.BulkOperationType.DELETE);
    }

    /**
     * Builds the query for entitlements linked to one policy, with their app config and
     * application columns. The caller's filter is ANDed with the policy id, and the order comes
     * from the entitlement field mapping, defaulting to name ascending.
     */
    public static SelectQuery getJITPolicyAssociatedEntitlementsBaseQuery(Long jitPolicyId, ADSSortObjectList adsSortObjectList, Criteria filter) {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Entitlements"));

        selectQuery.addSelectColumn(new Column("Entitlements", "UNIQUE_ID"));
        selectQuery.addSelectColumn(new Column("Entitlements", "NAME"));
        selectQuery.addSelectColumn(new Column("Entitlements", "DESCRIPTION"));
        selectQuery.addSelectColumn(new Column("Entitlements", "CATEGORY_ID"));
        selectQuery.addSelectColumn(new Column("Entitlements", "APP_CONFIG_ID"));

        selectQuery.addSelectColumn(new Column("JITPolicyVsEntitlements", "UNIQUE_ID"));
        selectQuery.addSelectColumn(new Column("JITPolicyVsEntitlements", "ENTITLEMENT_ID", "JITPolicyVsEntitlements_UNIQUE_ID"));
        selectQuery.addSelectColumn(new Column("JITPolicyVsEntitlements", "JIT_POLICY_ID"));

        addDirectoriesSelectColumns(selectQuery);

        selectQuery.addJoin(new Join("Entitlements", "JITPolicyVsEntitlements", new String[] {"UNIQUE_ID"}, new String[] {"ENTITLEMENT_ID"}, 2));
        selectQuery.addJoin(new Join("Entitlements", "APFAppConfig", new String[] {"APP_CONFIG_ID"}, new String[] {"APP_CONFIG_ID"}, 2));
        selectQuery.addJoin(new Join("APFAppConfig", "APFApplications", new String[] {"APP_ID"}, new String[] {"APP_ID"}, 2));

        // A null filter is replaced by the policy condition alone, so the query is always limited
        // to this policy's links.
        if(filter == null){
            filter = new Criteria(Column.getColumn("JITPolicyVsEntitlements", "JIT_POLICY_ID"), jitPolicyId, Criteria.EQUAL);
        } else{
            filter = filter.and(new Criteria(Column.getColumn("JITPolicyVsEntitlements", "JIT_POLICY_ID"), jitPolicyId, Criteria.EQUAL));
        }

        selectQuery.setCriteria(filter);

        if (adsSortObjectList != null && !adsSortObjectList.isEmpty())
        {
            // Sort field names are mapped through the entitlement resource definition to their
            // tables and columns, and added in list order.
            for (ADSSortObject sortObject : adsSortObjectList)
            {
                APIResourceField apiResourceField = GRCUtils.getAPIResourceField("entitlement", sortObject.getField());
                selectQuery.addSortColumn(new SortColumn(new Column(apiResourceField.getTableName(), apiResourceField.getColumnName()),
                    sortObject.getIsAscending()));
            }
        } else
        {
            APIResourceField apiResourceField = GRCUtils.getAPIResourceField("entitlement", "name");
            selectQuery.addSortColumn(new SortColumn(new Column(apiResourceField.getTableName(), apiResourceField.getColumnName()), true));
        }

        return selectQuery;

    }
    /**
     * Builds one JSON object per entitlement row, holding its string id and each requested column.
     * type comes from the entitlement category and directory from the joined config and
     * application rows.
     */
    public static JSONArray getJITPolicyAssociatedEntitlements(SelectQuery selectQuery, String[] selectColumns) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        JSONArray dataArray = new JSONArray();

        DataObject dataObject = persistence.get(selectQuery);

        Iterator<Row> entitlementRows = dataObject.getRows("Entitlements");

        while(entitlementRows.hasNext()){
            Row entitlementRow = entitlementRows.next();

            Long categoryId = entitlementRow.getLong("CATEGORY_ID");
            // The category is looked up from the registry by CATEGORY_ID for every row, even when
            // type is not requested.
            EntitlementCategoryRegistry.EntitlementCategory entitlementCategory = EntitlementCategoryRegistry.getEntitlementCategory(categoryId);

            JSONObject rowData = new JSONObject();

            rowData.put("id", String.valueOf(entitlementRow.get("UNIQUE_ID")));

            for(String column: selectColumns){
                // The field mapping is fetched for every column, including type and directory,
                // which do not use it.
                APIResourceField apiResourceField  = GRCUtils.getAPIResourceField("entitlement", column);
                if(column.equals("type")){
                    rowData.put(column, GRCUtils.translateI18N(entitlementCategory.getCategoryType().getDisplayName()));
                }else if(column.equals("directory")){
                    // The config and application rows are taken from the DataObject already
                    // fetched, by the entitlement's APP_CONFIG_ID and then the config's APP_ID.
                    Row appConfigRow = dataObject.getRow("APFAppConfig", 
                        new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), entitlementRow.getLong("APP_CONFIG_ID"), Criteria.EQUAL)
                    );
                    Row applicationRow = dataObject.getRow("APFApplications", 
                    new Criteria(Column.getColumn("APFApplications", "APP_ID"), appConfigRow.getLong("APP_ID"), Criteria.EQUAL)
                );

                    JSONObject directoryData = new JSONObject();
                    constructDirectoryJSON(directoryData, appConfigRow, applicationRow);
                    rowData.put("directory", directoryData);
                }
                else{
                    // Other columns are read from the entitlement row by the column name that the
                    // entitlement resource mapping gives.
                    rowData.put(column, entitlementRow.get(apiResourceField.getColumnName()));
                }
            }
            dataArray.put(rowData);
        }
        return dataArray;
    }

    /**
     * For each application in the result, counts the fetched entitlements whose APP_CONFIG_ID
     * belongs to any of that application's configs, and returns id, name, serviceName, logo and
     * entitlement_count.
     */
    public static JSONArray getEligibleAppServicesEntitlementCount(SelectQuery selectQuery) throws Exception {
        JSONArray dataArray = new JSONArray();
        Persistence persistence = CommonUtil.getPersistence();
        DataObject dataObject = persistence.get(selectQuery);

        Iterator<Row> applicationRows = dataObject.getRows("APFApplications");

        while(applicationRows.hasNext()){
            Row applicationRow = applicationRows.next();
            JSONObject rowData = new JSONObject();

            // The application's config rows are found inside the fetched DataObject by APP_ID.
            Iterator<Row> appConfigRows = dataObject.getRows("APFAppConfig", new Criteria(Column.getColumn("APFAppConfig", "APP_ID"), applicationRow.getLong("APP_ID"), Criteria.EQUAL));

            List<Long> appConfigIds = new ArrayList<>();

            while(appConfigRows.hasNext()){
                Row appConfigRow = appConfigRows.next();
                appConfigIds.add(appConfigRow.getLong("APP_CONFIG_ID"));
            }

            // An application with no configs gets a count of 0 without building an IN criteria
            // from an empty list; otherwise the count is the size of a sub DataObject that holds
            // only its entitlements.
            int entitlementCount = appConfigIds.isEmpty() ? 0 : dataObject.getDataObject("Entitlements", new Criteria(Column.getColumn("Entitlements", "APP_CONFIG_ID"), appConfigIds.toArray(), Criteria.IN)).size("Entitlements");

            rowData.put("id", applicationRow.getLong("APP_ID"));
            rowData.put("name", applicationRow.getString("DISPLAY_NAME"));
            rowData.put("serviceName", applicationRow.getString("APP_NAME"));
            rowData.put("logo", applicationRow.getString("LOGO_CLASS"));
            rowData.put("entitlement_count", entitlementCount);

            dataArray.put(rowData);
        }

        return dataArray;
    }
}
