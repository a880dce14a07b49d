/*
 * Reads SoD policy records and their linked rows (schedule mapping, app configurations,
 * conditions, ACC, notification templates) through the persistence layer and shapes them into JSON
 * for REST responses. Request parameters for policy create and update are validated here, and a
 * policy's RECENT_VIOLATIONS column is written. Each method builds a SelectQuery or Criteria, runs
 * it through CommonUtil.getPersistence(), DataAccess or a caller-supplied Persistence, then walks
 * the returned DataObject rows. Schedule status, running state and schedule JSON do not come from
 * tables; they come from a SODPolicyAdapter resolved through ObjectFactory on every call. All
 * methods are static and share no state apart from the logger. getFormattedSODPolicyJSON needs a
 * DataObject that already holds the policy's schedule mapping row, and getScheduleJSON needs a
 * SODPolicyDetails from loadSODPolicy.
 */
package com.calvodex.ads.fw.grc.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.grc.adapters.SODPolicyAdapter;
import com.calvodex.ads.fw.grc.constants.SODConstants;
import com.calvodex.ads.fw.grc.handlers.JITPolicyValidationHandler;
import com.calvodex.ads.fw.grc.models.SODPolicyDetails;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; nothing here keeps data between calls.
 */
public class SODPolicyUtils
{
    /**
     * Used only by getSODPolicyIdToScheduleIdMap, which logs before rethrowing.
     */
    private static final Logger LOGGER = Logger.getLogger(SODPolicyUtils.class.getName());

    /**
     * Builds list-view JSON for one policy row without querying the policy table. The passed
     * DataObject must already contain the SODPolicyVsScheduleMapping row whose SOD_POLICY_ID
     * equals the row's UNIQUE_ID; otherwise it fails with INVALID_PARAM. The schedule id from that
     * row then drives three adapter calls: enabled status, running state and schedule JSON.
     */
    public static JSONObject getFormattedSODPolicyJSON(DataObject dataObject, Row sodPolicyRow) throws Exception
    {
        JSONObject sodPolicyJSON = new JSONObject();
        String timezone = PersonalizeUtil.getTimeZone();
        // Searches only the rows already loaded in dataObject, so no database call is made here; a
        // DataObject fetched without the mapping table ends up in the exception below.
        Row scheduleMappingRow = dataObject.getRow("SODPolicyVsScheduleMapping", new Criteria(Column.getColumn("SODPolicyVsScheduleMapping", "SOD_POLICY_ID"), sodPolicyRow.get("UNIQUE_ID"), QueryConstants.EQUAL));

        if (scheduleMappingRow == null) {
            throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.sod_policy_schedule_not_found");
        }

        Long scheduleId = scheduleMappingRow.getLong("SCHEDULE_ID");
        SODPolicyAdapter sodPolicyAdapter = getSODPolicyAdapter();

        sodPolicyJSON.put("id", sodPolicyRow.get("UNIQUE_ID").toString());
        sodPolicyJSON.put("name", sodPolicyRow.get("POLICY_NAME"));
        sodPolicyJSON.put("description", sodPolicyRow.get("DESCRIPTION"));
        // Adapter true gives "enabled", false gives "disabled", the lowercased enum constant
        // names.
        sodPolicyJSON.put("status", sodPolicyAdapter.getSODStatus(scheduleId) ? SODConstants.SODStatus.ENABLED.name().toLowerCase() : SODConstants.SODStatus.DISABLED.name().toLowerCase());
        // This raw column value is a placeholder. When the column is non-null, the block below
        // replaces it with a parsed object; when it is null, org.json's put removes the key, so
        // the response then has no recent_violation.
        sodPolicyJSON.put("recent_violation", sodPolicyRow.get("RECENT_VIOLATIONS"));
        sodPolicyJSON.put("created_by", GRCUtils.getUserIdAndDisplayName(sodPolicyRow.getLong("CREATED_BY")));
        sodPolicyJSON.put("created_time", GRCUtils.convertTimestampToRESTFormat(sodPolicyRow.getLong("CREATED_TIME"), timezone));
        sodPolicyJSON.put("last_modified_by", GRCUtils.getUserIdAndDisplayName(sodPolicyRow.getLong("MODIFIED_BY")));
        sodPolicyJSON.put("last_modified_time", GRCUtils.convertTimestampToRESTFormat(sodPolicyRow.getLong("MODIFIED_TIME"), timezone));
        sodPolicyJSON.put("is_running", sodPolicyAdapter.getIsRunningStatus(scheduleId));

        // RUN_FREQUENCY is stored as JSON text, and only its customScheduler flag is read here; a
        // missing flag reads as false through optBoolean.
        JSONObject runFrequencyJSON = new JSONObject(sodPolicyRow.get("RUN_FREQUENCY").toString());

        JSONObject scheduleJSON = sodPolicyAdapter.getScheduleJSON(scheduleId, runFrequencyJSON.optBoolean("customScheduler"));

        sodPolicyJSON.put("schedule", scheduleJSON);
        // Reparsing turns the stored text into a nested object, so clients get for example
        // {"count":3,"request_id":"42"} rather than a quoted string; text that is not a JSON
        // object makes the constructor throw.
        if (sodPolicyRow.get("RECENT_VIOLATIONS") != null) {
            sodPolicyJSON.put("recent_violation", new JSONObject(sodPolicyRow.get("RECENT_VIOLATIONS").toString()));
        }
        return sodPolicyJSON;
    }

    /**
     * Query for a single policy by UNIQUE_ID, used by loadSODPolicy. Because the mapping table is
     * inner-joined, a policy with no schedule mapping row returns an empty DataObject just like a
     * missing policy, and loadSODPolicy reports both as not found.
     */
    public static SelectQuery buildSODPolicyQuery(Long sodPolicyId) {
        SelectQuery sodPolicyQuery = new SelectQueryImpl(Table.getTable("SoDPolicyDetails"));

        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "UNIQUE_ID"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "POLICY_NAME"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "DESCRIPTION"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "RESOLUTION_NOTE"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "PRIORITY"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "CONFLICT_DEFN_METHOD"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "CONFLICT_CHECK_METHOD"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "CONFLICT_RESOLVE_METHOD"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "CREATED_BY"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "CREATED_TIME"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "MODIFIED_TIME"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "MODIFIED_BY"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "RUN_FREQUENCY"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "RECENT_VIOLATIONS"));
        sodPolicyQuery.setCriteria(new Criteria(Column.getColumn("SoDPolicyDetails", "UNIQUE_ID"), sodPolicyId, QueryConstants.EQUAL));

        // The inner join brings the mapping row into the same DataObject, so the result carries
        // both the policy columns and its SCHEDULE_ID.
        sodPolicyQuery.addJoin(new Join("SoDPolicyDetails", "SODPolicyVsScheduleMapping", new String[]{"UNIQUE_ID"}, new String[]{"SOD_POLICY_ID"}, Join.INNER_JOIN));

        sodPolicyQuery.addSelectColumn(Column.getColumn("SODPolicyVsScheduleMapping", "UNIQUE_ID"));
        // The mapping table's SOD_POLICY_ID is selected under the alias SOD_POLICY_ID_JOIN_COLUMN.
        sodPolicyQuery.addSelectColumn(Column.getColumn("SODPolicyVsScheduleMapping", "SOD_POLICY_ID", "SOD_POLICY_ID_JOIN_COLUMN"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SODPolicyVsScheduleMapping", "SCHEDULE_ID"));

        return sodPolicyQuery;
    }

    /**
     * Runs buildSODPolicyQuery on the given persistence and converts the result through
     * SODPolicyDetails.from. A null persistence gives INTERNAL_ERROR. An empty result gives
     * RESOURCE_NOT_FOUND with the id in the message, so from is only called with at least one row
     * present.
     */
    public static SODPolicyDetails loadSODPolicy(Long sodPolicyId, Persistence persistence) throws Exception {
        if (persistence == null) {
            throw new ADSException(ADSInternalError.INTERNAL_ERROR, "Persistence is null");
        }
        DataObject dataObject = persistence.get(buildSODPolicyQuery(sodPolicyId));

        if (dataObject.isEmpty()) {
            throw new ADSException(ADSInternalError.RESOURCE_NOT_FOUND, "SOD Policy not found for the given ID: " + sodPolicyId);
        }
        return SODPolicyDetails.from(dataObject);
    }

    /**
     * Fills the caller's JSON in place with the detail-view fields and returns the loaded
     * SODPolicyDetails, so the caller can pass it on to getScheduleJSON without a second load. Any
     * lookup failure from loadSODPolicy propagates before sodPolicyJSON is touched. Status and
     * running state come from the adapter using the schedule id the joined query loaded.
     */
    public static SODPolicyDetails getSODPolicyBasicDetails(Long sodPolicyId, JSONObject sodPolicyJSON, Persistence persistence) throws Exception {
        String timezone = PersonalizeUtil.getTimeZone();
        SODPolicyAdapter sodPolicyAdapter = getSODPolicyAdapter();
        SODPolicyDetails sodPolicyDetails = SODPolicyUtils.loadSODPolicy(sodPolicyId, persistence);

        sodPolicyJSON.put("id", sodPolicyDetails.getSodPolicyId().toString());
        sodPolicyJSON.put("name", sodPolicyDetails.getSodPolicyName());
        String status = sodPolicyAdapter.getSODStatus(sodPolicyDetails.getScheduleId()) ? SODConstants.SODStatus.ENABLED.name().toLowerCase() : SODConstants.SODStatus.DISABLED.name().toLowerCase();
        sodPolicyJSON.put("status", status);
        sodPolicyJSON.put("description", sodPolicyDetails.getDescription());
        sodPolicyJSON.put("resolution_note", sodPolicyDetails.getResolutionNote());
        // The priority enum name is lowercased for the response, in the same way as status.
        sodPolicyJSON.put("priority", sodPolicyDetails.getPriority().name().toLowerCase());
        sodPolicyJSON.put("created_by", GRCUtils.getUserIdAndDisplayName(sodPolicyDetails.getCreatedBy()));
        sodPolicyJSON.put("last_modified_time", GRCUtils.convertTimestampToRESTFormat(sodPolicyDetails.getModifiedAt(), timezone));
        sodPolicyJSON.put("recent_violation", sodPolicyDetails.getRecentViolations());
        boolean isRunning = sodPolicyAdapter.getIsRunningStatus(sodPolicyDetails.getScheduleId());
        sodPolicyJSON.put("is_running", isRunning);

        return sodPolicyDetails;
    }

    /**
     * Fills "directory" and "additional_directories" in the caller's JSON from the app
     * configurations linked to the policy. The three tables are inner-joined, so a mapping whose
     * configuration or application row is missing does not appear. With no linked configurations,
     * additional_directories is an empty array and directory is not set.
     */
    public static void getSODPolicyAppConfigDetails(Long sodPolicyId, JSONObject sodPolicyJSON, Persistence persistence) throws Exception {

        SelectQuery sodPolicyAppConfigQuery = new SelectQueryImpl(Table.getTable("SoDPolicyVsAppConfiguration"));

        sodPolicyAppConfigQuery.addSelectColumn(Column.getColumn("SoDPolicyVsAppConfiguration", "SOD_POLICY_ID"));
        sodPolicyAppConfigQuery.addSelectColumn(Column.getColumn("SoDPolicyVsAppConfiguration", "APP_CONFIG_ID"));

        // The APP_ID columns of both tables are selected so that each configuration row can be
        // matched to its application row within the loaded DataObject below.
        sodPolicyAppConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
        sodPolicyAppConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
        sodPolicyAppConfigQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));

        sodPolicyAppConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));

        sodPolicyAppConfigQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
        sodPolicyAppConfigQuery.addSelectColumn(Column.getColumn("APFApplications", "LOGO_CLASS"));
        sodPolicyAppConfigQuery.addSelectColumn(Column.getColumn("APFApplications", "DISPLAY_NAME"));

        Criteria sodPolicyIdCriteria = new Criteria(Column.getColumn("SoDPolicyVsAppConfiguration", "SOD_POLICY_ID"),
                sodPolicyId, QueryConstants.EQUAL);
        sodPolicyAppConfigQuery.addJoin(
                new Join("SoDPolicyVsAppConfiguration", "APFAppConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN));
        sodPolicyAppConfigQuery.addJoin(
                new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        sodPolicyAppConfigQuery.setCriteria(sodPolicyIdCriteria);

        DataObject sodPolicyAppConfigDO = persistence.get(sodPolicyAppConfigQuery);
        // Iteration is over configuration rows; each one is formatted once, together with its
        // application row.
        Iterator<Row> sodPolicyAppConfigIterator = sodPolicyAppConfigDO.getRows("APFAppConfig");

        JSONArray appConfigArray = new JSONArray();
        while (sodPolicyAppConfigIterator.hasNext()) {
            Row appConfigRow = sodPolicyAppConfigIterator.next();

            Long appId = (Long) appConfigRow.get("APP_ID");
            // Lookup within the already-fetched DataObject; no extra query per configuration.
            Row appRow = sodPolicyAppConfigDO.getRow("APFApplications", new Criteria(Column.getColumn("APFApplications", "APP_ID"), appId, QueryConstants.EQUAL));
            if (appRow == null) {
                throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.application_not_found");
            }
            JSONObject appConfigJSON = GRCUtils.getFormattedDirectoryDetails(appRow, appConfigRow);

            String appName = (String) appRow.get("APP_NAME");
            // A configuration of the AD directory application type becomes the single "directory"
            // value, and if several exist each put overwrites the previous one. Every other type
            // is appended to additional_directories.
            if (appName.equals(ApplicationConstants.APFAppType.AD_DIRECTORY.getAppTypeName())) {
                sodPolicyJSON.put("directory", appConfigJSON);
            } else {
                appConfigArray.put(appConfigJSON);
            }
        }
        sodPolicyJSON.put("additional_directories", appConfigArray);
    }

    /**
     * Returns the APP_CONFIG_ID of every mapping row for the policy, in the order the DataObject
     * yields them. Unlike the methods that take a Persistence argument, it always uses
     * CommonUtil.getPersistence(). A policy with no mappings gives an empty list.
     */
    public static List<Long> getAppConfigIdsForSODPolicy(Long sodPolicyId) throws Exception {
        List<Long> appConfigIdsArray = new ArrayList<>();
        SelectQuery appConfigIdsQuery = new SelectQueryImpl(Table.getTable("SoDPolicyVsAppConfiguration"));
        appConfigIdsQuery.addSelectColumn(Column.getColumn("SoDPolicyVsAppConfiguration","UNIQUE_ID"));
        appConfigIdsQuery.addSelectColumn(Column.getColumn("SoDPolicyVsAppConfiguration","APP_CONFIG_ID"));
        appConfigIdsQuery.addSelectColumn(Column.getColumn("SoDPolicyVsAppConfiguration","SOD_POLICY_ID"));
        appConfigIdsQuery.setCriteria(new Criteria(Column.getColumn("SoDPolicyVsAppConfiguration","SOD_POLICY_ID"), sodPolicyId, QueryConstants.EQUAL));

        DataObject appConfigIdsDO = CommonUtil.getPersistence().get(appConfigIdsQuery);
        Iterator<Row> appConfigIdsIterator = appConfigIdsDO.getRows("SoDPolicyVsAppConfiguration");
        while(appConfigIdsIterator.hasNext()) {
            Row appConfigIdsRow = appConfigIdsIterator.next();
            appConfigIdsArray.add(appConfigIdsRow.getLong("APP_CONFIG_ID"));
        }

        return appConfigIdsArray;
    }

    /**
     * Maps each CONFLICT_CONDITION_TYPE to the UNIQUE_ID of its SoDPolicyVsConditions row. Two
     * rows with the same type keep only the later one in iteration order; for example rows (type
     * 1, id 10) then (type 1, id 12) give {1=12}. No rows give an empty map.
     */
    public static HashMap<Integer, Long> getCriteriaIdsForSODPolicy(Long sodPolicyId) throws Exception {
        HashMap<Integer, Long> criteriaIdsMap = new HashMap<Integer, Long>();
        SelectQuery criteriaIdsQuery = new SelectQueryImpl(Table.getTable("SoDPolicyVsConditions"));
        criteriaIdsQuery.addSelectColumn(Column.getColumn("SoDPolicyVsConditions","UNIQUE_ID"));
        criteriaIdsQuery.addSelectColumn(Column.getColumn("SoDPolicyVsConditions","CONFLICT_CONDITION_TYPE"));
        criteriaIdsQuery.addSelectColumn(Column.getColumn("SoDPolicyVsConditions","SOD_POLICY_ID"));
        criteriaIdsQuery.setCriteria(new Criteria(Column.getColumn("SoDPolicyVsConditions","SOD_POLICY_ID"), sodPolicyId, QueryConstants.EQUAL));

        DataObject criteriaIdsDO = CommonUtil.getPersistence().get(criteriaIdsQuery);
        Iterator<Row> criteriaIdsIterator = criteriaIdsDO.getRows("SoDPolicyVsConditions");
        while(criteriaIdsIterator.hasNext()) {
            Row criteriaIdsRow = criteriaIdsIterator.next();
            criteriaIdsMap.put(criteriaIdsRow.getInt("CONFLICT_CONDITION_TYPE"), criteriaIdsRow.getLong("UNIQUE_ID"));
        }

        return criteriaIdsMap;
    }

    /**
     * Create-time form: any policy with this name counts as a clash.
     */
    public static boolean isSODPolicyNameExists(String sodPolicyName) throws DataAccessException {
        return isSODPolicyNameExists(sodPolicyName, null);
    }

    /**
     * True when another policy already has this name. Passing the policy's own id on update
     * excludes that row. For example, when policy 5 keeps its current name, the NOT_EQUAL 5 clause
     * leaves no matching row and the result is false, while any other policy with the name still
     * makes it true.
     */
    public static boolean isSODPolicyNameExists(String sodPolicyName, Long excludeSodPolicyId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoDPolicyDetails"));
        query.addSelectColumn(Column.getColumn("SoDPolicyDetails", "UNIQUE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("SoDPolicyDetails", "POLICY_NAME"), sodPolicyName, QueryConstants.EQUAL, false);
        if (excludeSodPolicyId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("SoDPolicyDetails", "UNIQUE_ID"), excludeSodPolicyId, QueryConstants.NOT_EQUAL));
        }
        query.setCriteria(criteria);
        // Only UNIQUE_ID is selected, since the result is used only for whether any row exists.
        DataObject dataObject = DataAccess.get(query);
        return !dataObject.isEmpty();
    }

    /**
     * Create-time validation: each check runs, so every required attribute must be present.
     */
    public static void baseSODPolicyCheck(JSONObject requestParams) throws DataAccessException {
        baseSODPolicyCheck(requestParams, false, null);
    }

    /**
     * Validates request parameters before a policy is saved, throwing ADSException with a message
     * key on the first failure. On create (isUpdate false) every check runs. On update only the
     * attributes present in the request are checked. For example, an update carrying only
     * {"priority":"high"} runs just the priority check. ADSException is unchecked, as
     * getSODPolicyAdapter shows by throwing it with no throws clause, so it passes through this
     * method's DataAccessException-only signature.
     */
    public static void baseSODPolicyCheck(JSONObject requestParams, boolean isUpdate, Long sodPolicyId) throws DataAccessException {
        if (isAttributeValidationRequired(requestParams, "name", isUpdate)) {
            // Both paths here have the key present or are in create mode, so the helper returns a
            // trimmed, non-blank name rather than null. The policy's own id is excluded from the
            // clash check so an update may keep its name.
            String sodPolicyName = getValidatedSODParam(requestParams, "name", "ads.grc.error.detail.sod_policy_name_empty", isUpdate);
            if (isSODPolicyNameExists(sodPolicyName, sodPolicyId)) {
                throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.sod_policy_name_exists");
            }
        }
        if (isAttributeValidationRequired(requestParams, "priority", isUpdate)) {
            // Priority is only checked for presence and non-blank text here; the returned value is
            // not used.
            getValidatedSODParam(requestParams, "priority", "ads.grc.error.detail.priority_empty", isUpdate);
        }
        // On update, the applications check runs when either directory key is sent, even if the
        // other one is absent.
        if (shouldValidateApplications(requestParams, isUpdate)) {
            JITPolicyValidationHandler.validateAPFApplications(requestParams, CommonUtil.getPersistence());
        }
        if (isAttributeValidationRequired(requestParams, "conflict_definition", isUpdate)) {
            SODPolicyConflictUtils.validateConflictDefinitionMethod(requestParams);
        }
        if (isAttributeValidationRequired(requestParams, "conflict_check", isUpdate)) {
            SODPolicyConflictUtils.validateConflictCheckMethod(requestParams);
        }
        if (isAttributeValidationRequired(requestParams, "conflict_resolution", isUpdate)) {
            SODPolicyConflictUtils.validateConflictResolveMethod(requestParams);
        }
    }

    /**
     * Returns the trimmed value for key. A missing key returns null on update and throws errorKey
     * on create. A present value that is blank after trimming throws in both modes, so "  " is
     * rejected the same way as a missing key on create. optString turns non-string JSON values
     * into their text, so a number such as 3 passes as "3".
     */
    private static String getValidatedSODParam(JSONObject requestParams, String key, String errorKey, boolean isUpdate) throws ADSException {
        if (!requestParams.has(key)) {
            if (isUpdate) return null; // Attribute not present in update, but that's allowed
            throw new ADSException(ADSError.INVALID_PARAM, errorKey);
        }
        String value = requestParams.optString(key, "").trim();
        if (value.isEmpty()) {
            throw new ADSException(ADSError.INVALID_PARAM, errorKey);
        }
        return value;
    }

    /**
     * On create every attribute needs validation; on update only the keys the request carries.
     */
    private static boolean isAttributeValidationRequired(JSONObject requestParams, String key, boolean isUpdate) {
        return !isUpdate || requestParams.has(key);
    }

    /**
     * Same rule as isAttributeValidationRequired, but applied to the two directory keys together.
     */
    private static boolean shouldValidateApplications(JSONObject requestParams, boolean isUpdate) {
        return !isUpdate || requestParams.has("directory_id") || requestParams.has("additional_directory_ids");
    }

    /**
     * Single-policy form of the schedule lookup, reading SCHEDULE_ID from the first mapping row
     * found. A policy with no mapping row gives INVALID_PARAM with the schedule-not-found key, the
     * same error getFormattedSODPolicyJSON raises.
     */
    public static Long getScheduleIdForSODPolicy(Long sodPolicyId) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(
                "SODPolicyVsScheduleMapping",
                new Criteria(Column.getColumn("SODPolicyVsScheduleMapping", "SOD_POLICY_ID"), sodPolicyId, QueryConstants.EQUAL)
        );
        Row sodVsSchedule = dataObject.getFirstRow("SODPolicyVsScheduleMapping");

        if (sodVsSchedule == null) {
            throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.sod_policy_schedule_not_found");
        }

        return sodVsSchedule.getLong("SCHEDULE_ID");
    }

    /**
     * Batch form of getScheduleIdForSODPolicy using one IN query. Ids with no mapping row are
     * simply absent from the map rather than raising an error, so callers must handle a null get.
     * If one policy has several mapping rows, the later row in iteration order wins. Failures are
     * logged at SEVERE and rethrown unchanged.
     */
    public static Map<Long, Long> getSODPolicyIdToScheduleIdMap(final Long[] sodPolicyIds) throws Exception {
        Map<Long, Long> sodPolicyIdToScheduleIdMap = new HashMap<>();

        try {
            SelectQuery sodPolicyToScheduleQuery = new SelectQueryImpl(Table.getTable("SODPolicyVsScheduleMapping"));
            sodPolicyToScheduleQuery.addSelectColumn(Column.getColumn("SODPolicyVsScheduleMapping", "UNIQUE_ID"));
            sodPolicyToScheduleQuery.addSelectColumn(Column.getColumn("SODPolicyVsScheduleMapping", "SOD_POLICY_ID"));
            sodPolicyToScheduleQuery.addSelectColumn(Column.getColumn("SODPolicyVsScheduleMapping", "SCHEDULE_ID"));

            sodPolicyToScheduleQuery.setCriteria(
                    new Criteria(Column.getColumn("SODPolicyVsScheduleMapping", "SOD_POLICY_ID"), sodPolicyIds, QueryConstants.IN)
            );

            DataObject dataObject = CommonUtil.getPersistence().get(sodPolicyToScheduleQuery);
            Iterator<Row> iterator = dataObject.getRows("SODPolicyVsScheduleMapping");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                sodPolicyIdToScheduleIdMap.put((Long) row.get("SOD_POLICY_ID"), (Long) row.get("SCHEDULE_ID"));
            }

            return sodPolicyIdToScheduleIdMap;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching scheduleId for SOD Policies: " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Returns the APP_CONFIG_NAME of the policy's AD directory configuration. The joins are left
     * joins, but the criteria on APFApplications.APP_NAME discards rows without a matched
     * application, so only AD directory links remain. Both checks below raise the same
     * app-config-not-found error.
     */
    public static String getSODPolicyAppConfigPrimaryName(Long sodPolicyId) throws Exception {
        SelectQuery sodPolicyAppConfigQuery = new SelectQueryImpl(Table.getTable("SoDPolicyVsAppConfiguration"));

        sodPolicyAppConfigQuery.addSelectColumn(Column.getColumn("SoDPolicyVsAppConfiguration", "UNIQUE_ID"));
        sodPolicyAppConfigQuery.addSelectColumn(Column.getColumn("SoDPolicyVsAppConfiguration", "SOD_POLICY_ID"));
        sodPolicyAppConfigQuery.addSelectColumn(Column.getColumn("SoDPolicyVsAppConfiguration", "APP_CONFIG_ID"));

        sodPolicyAppConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
        sodPolicyAppConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
        sodPolicyAppConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));

        sodPolicyAppConfigQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
        sodPolicyAppConfigQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));

        Criteria criteria = new Criteria(Column.getColumn("SoDPolicyVsAppConfiguration", "SOD_POLICY_ID"), sodPolicyId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("APFApplications", "APP_NAME"), ApplicationConstants.APFAppType.AD_DIRECTORY.getAppTypeName(), QueryConstants.EQUAL));

        sodPolicyAppConfigQuery.addJoin(new Join("SoDPolicyVsAppConfiguration", "APFAppConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.LEFT_JOIN));
        sodPolicyAppConfigQuery.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.LEFT_JOIN));

        sodPolicyAppConfigQuery.setCriteria(criteria);

        DataObject appConfigObj = CommonUtil.getPersistence().get(sodPolicyAppConfigQuery);

        if (appConfigObj.isEmpty()) {
            throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.app_config_not_found_for_sod_policy");
        }

        // getRow returns a single APFAppConfig row, so when several AD configurations are linked
        // only one name comes back.
        Row appConfigRow = appConfigObj.getRow("APFAppConfig");

        if (appConfigRow == null) {
            throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.app_config_not_found_for_sod_policy");
        }

        return appConfigRow.getString("APP_CONFIG_NAME");
    }

    /**
     * Returns the ACC_ID linked to the policy, or -1L when there is none, whether the result is
     * empty or holds no SoDPolicyVsACC row. Callers must test for -1 before using the value as a
     * real id.
     */
    public static Long getAccIdForSODPolicy(Long sodPolicyId) throws Exception {
        SelectQuery accIdQuery = new SelectQueryImpl(Table.getTable("SoDPolicyVsACC"));
        accIdQuery.addSelectColumn(Column.getColumn("SoDPolicyVsACC", "UNIQUE_ID"));
        accIdQuery.addSelectColumn(Column.getColumn("SoDPolicyVsACC", "SOD_POLICY_ID"));
        accIdQuery.addSelectColumn(Column.getColumn("SoDPolicyVsACC", "ACC_ID"));
        accIdQuery.setCriteria(new Criteria(Column.getColumn("SoDPolicyVsACC", "SOD_POLICY_ID"), sodPolicyId, QueryConstants.EQUAL));
        DataObject accIdDataObject = CommonUtil.getPersistence().get(accIdQuery);
        if (accIdDataObject.isEmpty()) {
            return -1L;
        } else {
            Row sodVsAccRow = accIdDataObject.getRow("SoDPolicyVsACC");
            if (sodVsAccRow == null) {
                return -1L;
            }
            else {
                return sodVsAccRow.getLong("ACC_ID");
            }
        }
    }

    /**
     * Writes the adapter's schedule JSON under "schedule", replacing any value already there. It
     * relies on the schedule id and custom-scheduler flag that loadSODPolicy placed in
     * sodPolicyDetails.
     */
    public static void getScheduleJSON(SODPolicyDetails sodPolicyDetails, JSONObject sodPolicyJSON) throws Exception {
        SODPolicyAdapter sodPolicyAdapter = getSODPolicyAdapter();
        JSONObject scheduleJSON = sodPolicyAdapter.getScheduleJSON(sodPolicyDetails.getScheduleId(), sodPolicyDetails.getCustomScheduler());
        sodPolicyJSON.put("schedule", scheduleJSON);
    }

    /**
     * Puts the policy's notification template ids, as numbers, into "notification_template_ids"; a
     * policy with none gets an empty array. It queries through the passed persistence, not
     * CommonUtil's.
     */
    public static void getNotificationTemplateJSON(Long sodPolicyId, JSONObject sodPolicyJSON, Persistence persistence) throws Exception {
        SelectQuery notificationTemplateQuery = new SelectQueryImpl(Table.getTable("SoDPolicyVsNotificationTemplates"));
        notificationTemplateQuery.addSelectColumn(Column.getColumn("SoDPolicyVsNotificationTemplates", "UNIQUE_ID"));
        notificationTemplateQuery.addSelectColumn(Column.getColumn("SoDPolicyVsNotificationTemplates", "SOD_POLICY_ID"));
        notificationTemplateQuery.addSelectColumn(Column.getColumn("SoDPolicyVsNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));

        notificationTemplateQuery.setCriteria(new Criteria(Column.getColumn("SoDPolicyVsNotificationTemplates", "SOD_POLICY_ID"), sodPolicyId, QueryConstants.EQUAL));

        DataObject notificationTemplateDataObject = persistence.get(notificationTemplateQuery);
        Iterator<Row> notificationTemplateIterator = notificationTemplateDataObject.getRows("SoDPolicyVsNotificationTemplates");

        JSONArray notificationTemplateArray = new JSONArray();
        while (notificationTemplateIterator.hasNext()) {
            Row notificationTemplateRow = notificationTemplateIterator.next();
            notificationTemplateArray.put(notificationTemplateRow.getLong("NOTIFICATION_TEMPLATE_ID"));
        }

        sodPolicyJSON.put("notification_template_ids", notificationTemplateArray);
    }

    /**
     * Formats a short id/name/description entry for each associated row, looking up its
     * SoDPolicyDetails row inside the given DataObject. If any lookup misses, the whole call fails
     * with INVALID_PARAM and no partial array is returned. The output order follows the input
     * list.
     */
    public static JSONArray getFormattedSODPolicies(List<Row> associatedSodPolicies ,DataObject dataObject) throws Exception {
        JSONArray sodPolicies = new JSONArray();
        for (Row associatedSodRow : associatedSodPolicies) {
            JSONObject sodPolicyJSON = new JSONObject();
            Row sodPolicyRow = dataObject.getRow("SoDPolicyDetails", associatedSodRow);

            if (sodPolicyRow == null) {
                throw new ADSException(ADSError.INVALID_PARAM, "ads.grc.error.detail.sod_policy_not_found");
            }
            // The numeric id is sent as a string, matching the "id" format of the other formatters
            // here.
            sodPolicyJSON.put("id", String.valueOf(sodPolicyRow.getLong("UNIQUE_ID")));
            sodPolicyJSON.put("name", sodPolicyRow.getString("POLICY_NAME"));
            sodPolicyJSON.put("description", sodPolicyRow.getString("DESCRIPTION"));
            sodPolicies.put(sodPolicyJSON);
        }

        return sodPolicies;
    }

    /**
     * Resolves the adapter registered under "SOD_POLICY_IMPL" on every call. Any failure,
     * including an object of the wrong type failing the cast, is wrapped in ADSException.
     */
    public static SODPolicyAdapter getSODPolicyAdapter() {
        try {
            return (SODPolicyAdapter) ObjectFactory.getInstance().getImpl("SOD_POLICY_IMPL");
        } catch (Exception e) {
            throw new ADSException("Error while getting SODPolicyAdapter instance", e);
        }
    }

    /**
     * Resets the policy's RECENT_VIOLATIONS to the text "{}" instead of null, so
     * getFormattedSODPolicyJSON still parses it into an empty recent_violation object. An unknown
     * policy id makes this a no-op. The read and the write are two separate persistence calls.
     */
    public static void removeRecentViolation(final Long sodPolicyId) throws DataAccessException {
        Criteria crit = new Criteria(new Column("SoDPolicyDetails", "UNIQUE_ID"), (Object) sodPolicyId,
                QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("SoDPolicyDetails", crit);
        if (!dObj.isEmpty()) {
            Row r = dObj.getFirstRow("SoDPolicyDetails");
            // Covers a non-empty result that still holds no SoDPolicyDetails row, which is
            // reported as a data access error.
            if (r == null) {
                throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION,
                        "ads.grc.error.detail.sod_policy_not_found");
            }
            JSONObject recentViolation = new JSONObject();
            r.set("RECENT_VIOLATIONS", recentViolation.toString());
            // updateRow marks the changed row in the DataObject, and update then writes that
            // change to storage; the second step is what makes it persist.
            dObj.updateRow(r);
            CommonUtil.getPersistence().update(dObj);
        }
    }

    /**
     * Stores {"count":count,"request_id":"<id>"} as the policy's recent violation; for example
     * requestId 42 and count 3 store {"count":3,"request_id":"42"}. The request id is saved as
     * text through String.valueOf. Policies whose CONFLICT_RESOLVE_METHOD is ORCHESTRATION are
     * excluded by the criteria, so for them, as for unknown ids, nothing is written and no error
     * is raised.
     */
    public static void setRecentViolation(final Long requestId, final Long sodPolicyId, final int count) throws DataAccessException {
        JSONObject recentViolation = new JSONObject().put("count", count).put("request_id", String.valueOf(requestId));
        Criteria crit = new Criteria(new Column("SoDPolicyDetails", "UNIQUE_ID"), (Object) sodPolicyId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(new Column("SoDPolicyDetails", "CONFLICT_RESOLVE_METHOD"), (Object) SODConstants.ConflictResolutionConfig.ORCHESTRATION.getValue(),
                QueryConstants.NOT_EQUAL));
        DataObject dObj = CommonUtil.getPersistence().get("SoDPolicyDetails", crit);
        if (!dObj.isEmpty()) {
            // Same guard as in removeRecentViolation: a non-empty result without a policy row is
            // reported as a data access error.
            Row r = dObj.getFirstRow("SoDPolicyDetails");
            if (r == null) {
                throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION,
                        "ads.grc.error.detail.sod_policy_not_found");
            }
            r.set("RECENT_VIOLATIONS", recentViolation.toString());
            dObj.updateRow(r);
            CommonUtil.getPersistence().update(dObj);
        }
    }
}
