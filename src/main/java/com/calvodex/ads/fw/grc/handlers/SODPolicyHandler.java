/*
 * Serves the SoD policy API: list, detail, create, update, delete, enable or disable, run-now,
 * execution history, associated access templates and counts. Policy rows live in SoDPolicyDetails,
 * each linked to a scheduler entry through SODPolicyVsScheduleMapping, and the sections of a
 * policy are stored as separate associations written by SODPolicyAssociationUtils.
 * Product-specific work such as scheduling, pre/post hooks and progress is handed to the
 * SODPolicyAdapter from SODPolicyUtils, and every change is followed by an admin audit entry.
 * Create and update write inside a REQUIRES_NEW transaction, then re-read the full policy for the
 * response. Execution history comes from a search engine and is joined in memory with violation
 * details by hash.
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
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObject;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.common.transactionManager.ADSDBTransactionManager;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.grc.adapters.SODPolicyAdapter;
import com.calvodex.ads.fw.grc.constants.GRCCommonConstants;
import com.calvodex.ads.fw.grc.constants.SODConstants;
import com.calvodex.ads.fw.grc.exception.GRCError;
import com.calvodex.ads.fw.grc.models.SODPolicyDetails;
import com.calvodex.ads.fw.grc.util.GRCUtils;
import com.calvodex.ads.fw.grc.util.SODPolicyAssociationUtils;
import com.calvodex.ads.fw.grc.util.SODPolicyConflictUtils;
import com.calvodex.ads.fw.grc.util.SODPolicyUtils;
import com.calvodex.wsmfw.apf.integration.handler.APFAppConfigurationHandler;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and constant fields, so it keeps no per-request state; each call gets
 * its own Persistence from CommonUtil and its own adapter from SODPolicyUtils.
 */
public class SODPolicyHandler {

    private static final Logger LOGGER = Logger.getLogger(SODPolicyHandler.class.getName());

    /**
     * Page size for the single search-engine query in fetchViolationDetails; detail records beyond
     * this many are not fetched, so the execution rows that point to them get an empty details
     * object.
     */
    private static final int VIOLATION_FETCH_LIMIT = 1000;

    /**
     * Response keys the list endpoint may return; used as the default selection when the caller
     * names none and as the whitelist that requested columns are checked against.
     */
    private static final HashSet<String> SOD_POLICY_LIST_COLUMNS = new HashSet<>(Arrays.asList(
            "id", "name", "description", "status", "recent_violation", "created_by",
            "created_time", "last_modified_by", "last_modified_time", "is_running", "schedule"));

    /**
     * Response keys of the single-policy view, a wider set than the list one (priority,
     * directories, conflict sections, schedule, notification templates); also the default
     * selection for getSODPolicyDetailsById, which create and update use to build their responses.
     */
    private static final HashSet<String> SOD_POLICY_DETAIL_COLUMNS = new HashSet<>(Arrays.asList(
            "id", "name", "description", "status", "priority", "resolution_note",
            "recent_violation", "created_by", "last_modified_time", "is_running",
            "directory", "additional_directories", "conflict_definition", "conflict_check",
            "conflict_resolution", "schedule", "notification_template_ids"));

    /**
     * Runs one paged, sorted query over policies joined with their schedule mapping, formats each
     * policy row with SODPolicyUtils, then trims it to the selected columns; pagination also
     * receives the total match count. Column validation and sort-field lookup run before the try
     * block, so exceptions they raise reach the caller unwrapped.
     */
    public static JSONArray getSODPolicyList(String[] selectColumns, Criteria filterCriteria, ADSPagination pagination, ADSSortObjectList adsSortObjectList) {
        if (selectColumns == null || selectColumns.length == 0) {
            selectColumns = SOD_POLICY_LIST_COLUMNS.toArray(new String[0]);
        } else {
            // Requested columns must all be in SOD_POLICY_LIST_COLUMNS; an empty or null array
            // falls back to the full list above instead.
            GRCUtils.validateRequestColumns(selectColumns, SOD_POLICY_LIST_COLUMNS);
        }

        // These are the policy columns that getFormattedSODPolicyJSON reads when it turns a row
        // into response JSON.
        SelectQuery sodPolicyQuery = new SelectQueryImpl(Table.getTable("SoDPolicyDetails"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "UNIQUE_ID"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "POLICY_NAME"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "DESCRIPTION"));

        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "RECENT_VIOLATIONS"));

        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "CREATED_TIME"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "CREATED_BY"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "MODIFIED_BY"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "MODIFIED_TIME"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SoDPolicyDetails", "RUN_FREQUENCY"));


        // The schedule mapping columns are fetched in the same query so the formatter can read a
        // policy's schedule from the one DataObject; SOD_POLICY_ID is selected under an alias.
        sodPolicyQuery.addSelectColumn(Column.getColumn("SODPolicyVsScheduleMapping", "UNIQUE_ID"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SODPolicyVsScheduleMapping", "SCHEDULE_ID"));
        sodPolicyQuery.addSelectColumn(Column.getColumn("SODPolicyVsScheduleMapping", "SOD_POLICY_ID", "SOD_POLICY_ID_JOIN_COLUMN"));

        // Matches SoDPolicyDetails.UNIQUE_ID to SODPolicyVsScheduleMapping.SOD_POLICY_ID, so each
        // policy row arrives with its mapping row.
        sodPolicyQuery.addJoin(new Join("SoDPolicyDetails", "SODPolicyVsScheduleMapping", new String[]{"UNIQUE_ID"}, new String[]{"SOD_POLICY_ID"}, 2));

        // Each API sort field is turned into its real table and column through the "sodpolicy"
        // resource metadata, and sort keys are applied in the order the caller listed them.
        for (ADSSortObject adsSortObject : adsSortObjectList) {
            APIResourceField apiResourceField = GRCUtils.getAPIResourceField("sodpolicy", adsSortObject.getField());
            sodPolicyQuery.addSortColumn(new SortColumn(new Column(apiResourceField.getTableName(), apiResourceField.getColumnName()), adsSortObject.getIsAscending()));
        }

        if (filterCriteria != null) {
            sodPolicyQuery.setCriteria(filterCriteria);
        }
        // The count is taken before the range is set, so totalObjects holds every matching policy,
        // not only the current page; with 45 matches, start 20 and limit 20, total is 45 and the
        // page holds rows 20 to 39.
        int totalObjectCount = DBUtil.getUnmodifiedQueryCount(sodPolicyQuery);
        pagination.setTotalObjects((long) totalObjectCount);
        sodPolicyQuery.setRange(new Range(pagination.getStartIndex(), pagination.getLimit()));

        // Without a caller sort, rows are ordered by UNIQUE_ID ascending so successive pages do
        // not overlap or skip rows; this is added after the count query has run.
        if (adsSortObjectList.isEmpty()) {
            sodPolicyQuery.addSortColumn(new SortColumn(Column.getColumn("SoDPolicyDetails", "UNIQUE_ID"), true));
        }

        JSONArray sodPolicyList = new JSONArray();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(sodPolicyQuery);
            Iterator<Row> sodPolicyIterator = dataObject.getRows("SoDPolicyDetails");
            while (sodPolicyIterator.hasNext()) {
                Row sodPolicyRow = sodPolicyIterator.next();
                // The whole DataObject is passed along with the row so the formatter can find that
                // policy's joined schedule mapping row.
                JSONObject sodPolicyJSON = SODPolicyUtils.getFormattedSODPolicyJSON(dataObject, sodPolicyRow);
                sodPolicyList.put(filterJSONByColumns(sodPolicyJSON, selectColumns));
            }

            return sodPolicyList;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching SODPolicy List: " + e.getMessage(), e);
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching SODPolicy List: " + e.getMessage(), e);
            throw new ADSException(ADSInternalError.INTERNAL_ERROR, e);
        }
    }

    /**
     * Fills one JSONObject step by step, each helper adding its own section, and only then keeps
     * the selected columns, so every section is loaded even when few columns are asked for.
     */
    public static JSONObject getSODPolicyDetailsById(Long sodPolicyId, String[] selectColumns) {
        if (selectColumns == null || selectColumns.length == 0) {
            selectColumns = SOD_POLICY_DETAIL_COLUMNS.toArray(new String[0]);
        } else {
            GRCUtils.validateRequestColumns(selectColumns, SOD_POLICY_DETAIL_COLUMNS);
        }

        JSONObject sodPolicyDetailsJSON = new JSONObject();
        try {
            Persistence persistence = CommonUtil.getPersistence();
            // Must run first: it loads the policy row and returns the SODPolicyDetails that the
            // conflict, schedule and notification steps below read from.
            SODPolicyDetails sodPolicyDetails = SODPolicyUtils.getSODPolicyBasicDetails(sodPolicyId, sodPolicyDetailsJSON, persistence);
            SODPolicyUtils.getSODPolicyAppConfigDetails(sodPolicyId, sodPolicyDetailsJSON, persistence);
            SODPolicyConflictUtils.getSODConflictDefinitionDetails(sodPolicyDetails, sodPolicyDetailsJSON, persistence);
            SODPolicyConflictUtils.getSODConflictCheckConfigDetails(sodPolicyDetails, sodPolicyDetailsJSON, persistence);
            SODPolicyConflictUtils.getSODPolicyResolutionDetails(sodPolicyDetails, sodPolicyDetailsJSON, persistence);
            SODPolicyUtils.getScheduleJSON(sodPolicyDetails, sodPolicyDetailsJSON);
            SODPolicyUtils.getNotificationTemplateJSON(sodPolicyDetails.getSodPolicyId(), sodPolicyDetailsJSON, persistence);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching SODPolicy Details by Id: " + e.getMessage(), e);
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching SODPolicy Details by Id: " + e.getMessage(), e);
            throw new ADSException(ADSInternalError.INTERNAL_ERROR, e);
        }

        // Filtering happens outside the try, after all sections have been written into the shared
        // JSON.
        return filterJSONByColumns(sodPolicyDetailsJSON, selectColumns);
    }

    /**
     * Deletes one policy with the adapter's pre-delete hook before and post-delete hook after,
     * then writes an audit record; the order matters because the schedule id and the policy name
     * are both read while the policy row still exists and are used once it is gone.
     */
    public static void deleteSODPolicyById(Long sodPolicyId) {
        try {
            SODPolicyAdapter sodPolicyAdapter = SODPolicyUtils.getSODPolicyAdapter();
            sodPolicyAdapter.preDeleteSODPolicy(sodPolicyId);

            // The schedule id is captured here because postDeleteSODPolicy needs it after the
            // delete has run.
            Long scheduleId = SODPolicyUtils.getScheduleIdForSODPolicy(sodPolicyId);

            Persistence persistence = CommonUtil.getPersistence();
            // Loaded only to keep the policy name for the audit entry written after the row is
            // removed.
            SODPolicyDetails sodPolicy = SODPolicyUtils.loadSODPolicy(sodPolicyId, persistence);
            Criteria sodPolicyCriteria = new Criteria(Column.getColumn("SoDPolicyDetails", "UNIQUE_ID"), sodPolicyId, 0);
            // Deletes by UNIQUE_ID; which associated rows go with it is decided by the persistence
            // layer, not by this method.
            persistence.delete(sodPolicyCriteria);

            sodPolicyAdapter.postDeleteSODPolicy(scheduleId);
            GRCUtils.getGRCAdminAuditImpl().fillDeleteSoDPolicyAuditDetails(sodPolicyId, sodPolicy.getSodPolicyName());
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting SODPolicy by Id: " + e.getMessage(), e);
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting SODPolicy by Id: " + e.getMessage(), e);
            throw new ADSException(ADSInternalError.INTERNAL_ERROR, e);
        }
    }

    /**
     * One step of a bulk request, given a policy id and the schedule id found for it in the
     * prefetched map; it may throw anything, and executeBulkOperation turns that into a per-policy
     * failure entry.
     */
    @FunctionalInterface
    private interface BulkAction {
        void execute(Long sodPolicyId, Long scheduleId) throws Exception;
    }

    /**
     * Fetches every schedule id in one call, then runs the action for each policy id on its own,
     * so one failure does not stop the rest. Returns an empty array when every policy succeeds; if
     * any fails, returns one entry per id in input order, successes included.
     */
    private static JSONArray executeBulkOperation(Long[] sodPolicyIds, BulkAction action) {
        try {
            Map<Long, Long> sodPolicyIdToScheduleIdMap = SODPolicyUtils.getSODPolicyIdToScheduleIdMap(sodPolicyIds);
            JSONArray results = new JSONArray();
            boolean hasFailures = false;
            for (Long sodPolicyId : sodPolicyIds) {
                JSONObject policyResponseJSON;
                try {
                    // Map.get yields null for an id missing from the map, so the action then
                    // receives a null schedule id.
                    action.execute(sodPolicyId, sodPolicyIdToScheduleIdMap.get(sodPolicyId));
                    policyResponseJSON = GRCUtils.handleAPIArrayResponse(false, sodPolicyId, null);
                } catch (ADSException adsException) {
                    adsException.logException(LOGGER);
                    policyResponseJSON = GRCUtils.handleAPIArrayResponse(true, sodPolicyId, adsException);
                    hasFailures = true;
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in bulk SOD policy operation for policyId: " + sodPolicyId, e);
                    policyResponseJSON = GRCUtils.handleAPIArrayResponse(true, sodPolicyId, e);
                    hasFailures = true;
                }
                results.put(policyResponseJSON);
            }
            // For ids [5, 6, 7] where only 6 fails, the result holds three entries, with 5 and 7
            // marked as successes; if all three succeed the result is [].
            return hasFailures ? results : new JSONArray();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in bulk SOD policy operation: " + e.getMessage(), e);
            throw new ADSException(ADSInternalError.INTERNAL_ERROR, e);
        }
    }

    /**
     * Per-policy delete with the same steps and order as deleteSODPolicyById, except that the
     * schedule id comes from the bulk map; the adapter is fetched once and shared by every
     * iteration.
     */
    public static JSONArray bulkDeleteSODPolicies(Long[] sodPolicyIds) throws Exception {
        SODPolicyAdapter sodPolicyAdapter = SODPolicyUtils.getSODPolicyAdapter();
        return executeBulkOperation(sodPolicyIds, (sodPolicyId, scheduleId) -> {
            sodPolicyAdapter.preDeleteSODPolicy(sodPolicyId);

            SODPolicyDetails sodPolicyDetails = SODPolicyUtils.loadSODPolicy(sodPolicyId, CommonUtil.getPersistence());
            Criteria sodPolicyCriteria = new Criteria(Column.getColumn("SoDPolicyDetails", "UNIQUE_ID"), sodPolicyId, 0);
            CommonUtil.getPersistence().delete(sodPolicyCriteria);

            sodPolicyAdapter.postDeleteSODPolicy(scheduleId);
            GRCUtils.getGRCAdminAuditImpl().fillDeleteSoDPolicyAuditDetails(sodPolicyId, sodPolicyDetails.getSodPolicyName());
        });
    }

    /**
     * Per-policy enable or disable: the pre hook takes the policy id, while the enable or disable
     * call acts on the schedule id from the bulk map; the audit entry is written only if both
     * calls return normally.
     */
    public static JSONArray bulkEnableOrDisableSODPolicies(Long[] sodPolicyIds, boolean isEnabled) throws Exception {
        SODPolicyAdapter sodPolicyAdapter = SODPolicyUtils.getSODPolicyAdapter();
        return executeBulkOperation(sodPolicyIds, (sodPolicyId, scheduleId) -> {
            if (isEnabled) {
                sodPolicyAdapter.preEnableSODPolicy(sodPolicyId);
                sodPolicyAdapter.enableSODPolicy(scheduleId);
            } else {
                sodPolicyAdapter.preDisableSODPolicy(sodPolicyId);
                sodPolicyAdapter.disableSODPolicy(scheduleId);
            }
            GRCUtils.getGRCAdminAuditImpl().fillEnableDisableSoDPolicyAuditDetails(sodPolicyId, isEnabled);
        });
    }

    /**
     * Runs the create checks in order: the base request check, name uniqueness, then the adapter's
     * pre-create hook. createSODPolicy performs none of these checks itself.
     */
    public static void preCreateChecks(JSONObject requestParams) throws Exception {
        // getString throws if "name" is absent; the name is trimmed so the uniqueness check
        // compares the same value that insertSODPolicyRow stores.
        String sodPolicyName = requestParams.getString("name").trim();
        SODPolicyUtils.baseSODPolicyCheck(requestParams);

        if (SODPolicyUtils.isSODPolicyNameExists(sodPolicyName)) {
            LOGGER.log(Level.SEVERE, "SOD Policy with name {0} already exists", sodPolicyName);
            throw new ADSException(GRCError.SOD_POLICY_EXISTS, GRCError.SOD_POLICY_EXISTS.getDetailMessage());
        }
        SODPolicyAdapter sodPolicyAdapter = SODPolicyUtils.getSODPolicyAdapter();
        sodPolicyAdapter.preCreateSODPolicy(requestParams);
    }

    /**
     * Writes the policy row and all its associations in one REQUIRES_NEW transaction, then
     * re-reads the full policy for the response and the audit entry. The AtomicReference carries
     * the generated id out of the lambda, which can only capture effectively final locals.
     */
    public static JSONObject createSODPolicy(JSONObject requestParams) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        AtomicReference<Long> sodPolicyId = new AtomicReference<>();

        ADSDBTransactionManager.executeTransaction(ADSDBTransactionManager.Propagation.REQUIRES_NEW, () -> {
            SODPolicyDetails sodPolicyDetails = insertSODPolicyRow(requestParams, persistence);
            sodPolicyId.set(sodPolicyDetails.getSodPolicyId());

            // The app config list is the additional directory ids followed by the primary
            // directory_id; for additional [11, 12] and directory 10 it becomes [11, 12, 10].
            JSONArray additionalAppConfigIds = requestParams.has("additional_directory_ids") ? requestParams.getJSONArray("additional_directory_ids") : new JSONArray();
            List<Long> appConfigIds = JSONUtil.convertJSONArrayToListOfLong(additionalAppConfigIds);
            appConfigIds.add(requestParams.getLong("directory_id"));

            SODPolicyAssociationUtils.associateSODPolicyToAppConfig(sodPolicyId.get(), appConfigIds, persistence);

            // ACCESS_TEMPLATE links access templates; every other definition method is stored as
            // criteria, with null for existing criteria ids because a new policy has none yet.
            if (sodPolicyDetails.getConflictDefnMethod().equals(SODConstants.ConflictConfig.ACCESS_TEMPLATE)) {
                SODPolicyAssociationUtils.associateSODPolicyToAccessTemplate(sodPolicyId.get(), requestParams.getJSONObject("conflict_definition"), persistence);
            } else {
                SODPolicyAssociationUtils.associateSODPolicyToCriteria(sodPolicyId.get(), requestParams.getJSONObject("conflict_definition"), persistence, appConfigIds, null);
            }

            // USER_REPORT ties the policy's schedule to a user report in the primary directory,
            // found by its APP_CONFIG_NAME; SPECIFIC_USERS stores the listed user ids; any other
            // check method adds nothing here.
            if (sodPolicyDetails.getConflictCheckMethod().equals(SODConstants.ConflictCheckMethod.USER_REPORT)) {
                SODPolicyAssociationUtils.associateSODPolicyToUserReport(sodPolicyDetails.getScheduleId(), APFAppConfigurationHandler.getAppConfigDetails(requestParams.getLong("directory_id")).getString("APP_CONFIG_NAME"), requestParams.getJSONObject("conflict_check"), persistence);
            } else if (sodPolicyDetails.getConflictCheckMethod().equals(SODConstants.ConflictCheckMethod.SPECIFIC_USERS)) {
                JSONObject conflictCheckConfig = requestParams.getJSONObject("conflict_check");
                SODPolicyAssociationUtils.associateSODPolicyToUsers(sodPolicyId.get(), JSONUtil.convertJSONArrayToList(conflictCheckConfig.optJSONArray("user_ids")), persistence);
            }

            // Only ORCHESTRATION and ACCESS_CERTIFICATE resolution methods store an association;
            // the access certification one needs a nested "access_certification" object, and
            // getJSONObject throws without it.
            if (sodPolicyDetails.getConflictResolveMethod().equals(SODConstants.ConflictResolutionConfig.ORCHESTRATION)) {
                SODPolicyAssociationUtils.associateSODPolicyToOrchTemplate(sodPolicyId.get(), requestParams.getJSONObject("conflict_resolution"), persistence);
            } else if (sodPolicyDetails.getConflictResolveMethod().equals(SODConstants.ConflictResolutionConfig.ACCESS_CERTIFICATE)) {
                SODPolicyAssociationUtils.associateSODPolicyToACC(sodPolicyDetails, requestParams.getJSONObject("conflict_resolution").getJSONObject("access_certification"), persistence);
            }

            // Notification templates are optional on create; with no key present, no rows are
            // written.
            if (requestParams.has("notification_template_ids")) {
                SODPolicyAssociationUtils.associateSODPolicyToNotificationTemplate(sodPolicyId.get(), JSONUtil.convertJSONArrayToListOfLong(requestParams.getJSONArray("notification_template_ids")), persistence);
            }
        });

        // A null selection returns every detail column, and an empty JSONObject stands for the old
        // state in the "created" audit entry.
        JSONObject response = getSODPolicyDetailsById(sodPolicyId.get(), null);
        GRCUtils.getGRCAdminAuditImpl().fillSoDPolicyAuditDetails(GRCCommonConstants.ACTION_CREATED, new JSONObject(), response);
        return response;
    }

    /**
     * Single-policy form of the bulk enable/disable, with the schedule id looked up by policy id;
     * it has no try/catch, so adapter exceptions reach the caller as thrown.
     */
    public static void enableOrDisableSODPolicy(Long sodPolicyId, boolean isEnabled) throws Exception {
        SODPolicyAdapter sodPolicyAdapter = SODPolicyUtils.getSODPolicyAdapter();
        Long scheduleId = SODPolicyUtils.getScheduleIdForSODPolicy(sodPolicyId);
        if (isEnabled) {
            sodPolicyAdapter.preEnableSODPolicy(sodPolicyId);
            sodPolicyAdapter.enableSODPolicy(scheduleId);
        } else {
            sodPolicyAdapter.preDisableSODPolicy(sodPolicyId);
            sodPolicyAdapter.disableSODPolicy(scheduleId);
        }
        GRCUtils.getGRCAdminAuditImpl().fillEnableDisableSoDPolicyAuditDetails(sodPolicyId, isEnabled);
    }

    /**
     * Turns epoch milliseconds into an ISO-8601 timestamp with offset in the user's time zone from
     * PersonalizeUtil; null, 0 or a negative value gives "" rather than the epoch date.
     */
    private static String getFormattedTime(Long time) {
        if (time != null && time > 0) {
            Instant instant = Instant.ofEpochMilli(time);
            DateTimeFormatter formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withLocale(Locale.US);
            return instant.atZone(ZoneId.of(PersonalizeUtil.getTimeZone())).format(formatter);
        }
        return "";
    }

    /**
     * The adapter writes the progress value into the given JSON object itself.
     */
    private static void setSoDPolicyProgress(JSONObject recordJSON) throws Exception {
        SODPolicyUtils.getSODPolicyAdapter().setSoDPolicyProgress(recordJSON);
    }

    /**
     * Reads the policy's runs from the search engine's "request_history" index, fetches all their
     * violation details in one batch, then builds one row per run in SELECT_COLUMNS order.
     * Pagination goes straight to the search query.
     */
    public static JSONArray getExecutionHistory(Long sodPolicyId, Criteria filterCriteria,
                                                ADSPagination pagination) throws Exception {
        if (filterCriteria == null) {
            // The policy-id condition is always applied, and ANDed onto any caller filter, so a
            // filter cannot pull in other policies' runs.
            filterCriteria = new Criteria(Column.getColumn("SoDPolicyDetails", "UNIQUE_ID"), sodPolicyId, 0);
        } else {
            filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("SoDPolicyDetails", "UNIQUE_ID"), sodPolicyId, 0));
        }

        List<Map<String, Object>> queryResult = GRCUtils.getGRCProductImpl().queryFromSearchEngine("sod_policy", "request_history", filterCriteria, pagination);
        if(queryResult == null || queryResult.isEmpty()) {
            return new JSONArray();
        }

        // Hashes are collected first so details for the whole page come from one query instead of
        // one per run.
        Set<String> violationHashes = collectViolationHashes(queryResult);
        Map<String, JSONObject> violationDetailsMap = fetchViolationDetails(violationHashes);

        JSONArray executionList = new JSONArray();

        for (Map<String, Object> record : queryResult) {
            JSONObject rowData = new JSONObject();
            JSONObject recordJSON = new JSONObject(record);
            for (String column : SODConstants.ExecutionHistory.SELECT_COLUMNS) {
                populateExecutionColumns(column, recordJSON, rowData, violationDetailsMap);
            }
            // Keeps "id" in every row even when SELECT_COLUMNS does not list it.
            if(!rowData.has("id")) {
                rowData.put("id", recordJSON.opt("SOD_POLICY_ID"));
            }
            executionList.put(rowData);
        }

        return executionList;
    }

    /**
     * Maps one selected column of a search record into the response row; columns with no case are
     * logged at FINEST and left out.
     */
    private static void populateExecutionColumns(String column, JSONObject recordJSON, JSONObject rowData, Map<String, JSONObject> violationDetailsMap) throws Exception {
        switch (column) {
            case "id":
                rowData.put("id", recordJSON.opt("SOD_POLICY_ID"));
                break;

            case "request_id":
                rowData.put("request_id", recordJSON.opt("REQUEST_ID"));
                break;

            case "start_time":
            case "end_time":
                // Start and end times are read under their lower-case keys; optLong gives 0 when
                // the key is missing or not numeric, which getFormattedTime renders as "".
                rowData.put(column, getFormattedTime(recordJSON.optLong(column)));
                break;

            case "status":
                rowData.put("status", GRCUtils.translateI18N(recordJSON.optString("status")));
                break;

            case "details":
                // Details are taken from the prefetched map, never queried per row.
                rowData.put("details", resolveDetails(recordJSON, violationDetailsMap));
                break;

            case "progress":
                    // The adapter receives the row built so far, not the search record, so the
                    // keys it can read depend on where "progress" sits in SELECT_COLUMNS.
                    setSoDPolicyProgress(rowData);
                break;

            default:
                LOGGER.log(Level.FINEST,"Unhandled select column {0} for SoD executions",column);
        }
    }

    /**
     * Uses a set so a hash repeated across runs is queried only once; null and empty values are
     * skipped, and other value types are turned into strings with String.valueOf.
     */
    private static Set<String> collectViolationHashes(List<Map<String, Object>> queryResult) {
        Set<String> hashes = new HashSet<>();
        for (Map<String, Object> record : queryResult) {
            Object hashValue = record.get("VIOLATION_HASH");
            if (hashValue != null) {
                String hash = String.valueOf(hashValue);
                if (!hash.isEmpty()) {
                    hashes.add(hash);
                }
            }
        }
        return hashes;
    }

    /**
     * Returns hash to parsed VIOLATION_DETAILS for the given hashes. An empty hash set skips the
     * query; an empty result or any exception gives an empty map, so history still loads, with
     * empty details.
     */
    private static Map<String, JSONObject> fetchViolationDetails(Set<String> violationHashes) {
        if (violationHashes.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            // The column has no table name because the target is a search-engine index, not a
            // database table.
            Criteria hashCriteria = new Criteria(new Column(null, "VIOLATION_HASH"), violationHashes.toArray(), 8);
            List<Map<String, Object>> detailsResult = GRCUtils.getGRCProductImpl().queryFromSearchEngine("sod_policy", "violation_details_history", hashCriteria, new ADSPagination(0, VIOLATION_FETCH_LIMIT));
            if (detailsResult == null || detailsResult.isEmpty()) {
                return Collections.emptyMap();
            }
            Map<String, JSONObject> hashVsDetails = new HashMap<>();
            for (Map<String, Object> detailRecord : detailsResult) {
                JSONObject detailJSON = new JSONObject(detailRecord);
                // If two records share a hash, the later one overwrites the earlier in the map.
                String hash = detailJSON.optString("VIOLATION_HASH", null);
                if (hash != null && !hash.isEmpty()) {
                    // optJSONObject returns null when the value is missing or not a JSON object,
                    // and that case is stored as an empty object so lookups still find the hash.
                    JSONObject parsedDetails = detailJSON.optJSONObject("VIOLATION_DETAILS");
                    hashVsDetails.put(hash, parsedDetails != null ? parsedDetails : new JSONObject());
                }
            }
            return hashVsDetails;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to fetch SoD policy execution details from search engine", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Returns the map's own JSONObject for a known hash, otherwise a fresh empty one; callers
     * should not modify the result.
     */
    private static JSONObject getViolationDetails(JSONObject recordJSON, Map<String, JSONObject> violationDetailsMap) {
        String violationHash = recordJSON.optString("VIOLATION_HASH", null);
        if (violationHash != null && violationDetailsMap.containsKey(violationHash)) {
            return violationDetailsMap.get(violationHash);
        }
        return new JSONObject();
    }

    /**
     * Copies every key into a new object with three rewrites: the numeric
     * conflict_resolution_method becomes its lower-cased constant name, and name/displayName
     * inside executor and certifier are run through translateI18N; other keys and nested user keys
     * are copied as is.
     */
    private static JSONObject getFormattedViolationDetails(JSONObject violationDetails) {
        JSONObject formattedViolationDetails = new JSONObject();
        for(String key : violationDetails.keySet()){
            switch(key){
                case "conflict_resolution_method":
                    // getInt throws if the value is not numeric; if forValue returns
                    // ORCHESTRATION, the output is "orchestration".
                    int value = violationDetails.getInt(key);
                    formattedViolationDetails.put(key, SODConstants.ConflictResolutionConfig.forValue(value).name().toLowerCase());
                    break;
                case "executor":
                case "certifier":
                    // getJSONObject throws when executor or certifier is not an object, which
                    // fails the whole history request.
                    JSONObject userDetails = violationDetails.getJSONObject(key);
                    JSONObject formattedUserDetails = new JSONObject();

                    for(String userKey : userDetails.keySet()){
                        switch(userKey){
                            case "name":
                            case "displayName":
                                String name = userDetails.getString(userKey);
                                formattedUserDetails.put(userKey, GRCUtils.translateI18N(name));
                                break;
                            default:
                                formattedUserDetails.put(userKey, userDetails.get(userKey));
                                break;
                        }
                    }
                    formattedViolationDetails.put(key, formattedUserDetails);
                    break;
                default:
                    formattedViolationDetails.put(key, violationDetails.get(key));
                    break;
            }
        }
        return formattedViolationDetails;
    }

    private static JSONObject resolveDetails(JSONObject recordJSON, Map<String, JSONObject> violationDetailsMap) {
        // The lookup below repeats the one in getViolationDetails, so both give the same object,
        // which is then formatted.
        JSONObject violationDetails = getViolationDetails(recordJSON, violationDetailsMap);
        String violationHash = recordJSON.optString("VIOLATION_HASH", null);
        if (violationHash != null && violationDetailsMap.containsKey(violationHash)) {
            violationDetails = violationDetailsMap.get(violationHash);
        }
        return getFormattedViolationDetails(violationDetails);
    }


    /**
     * Validates, saves a full snapshot before any change, applies the changes in one transaction,
     * then re-reads the policy so the audit entry can compare the old and new state.
     */
    public static JSONObject updateSODPolicy(JSONObject requestParams, Long sodPolicyId) throws Exception {
        validateSODPolicyUpdate(requestParams, sodPolicyId);

        // Taken before the write, outside the transaction, so it reflects the stored state before
        // this update.
        JSONObject oldSoDPolicyData = getSODPolicyDetailsById(sodPolicyId, null);

        Persistence persistence = CommonUtil.getPersistence();
        persistSODPolicyUpdate(requestParams, sodPolicyId, persistence);
        JSONObject response = getSODPolicyDetailsById(sodPolicyId, null);
        GRCUtils.getGRCAdminAuditImpl().fillSoDPolicyAuditDetails(GRCCommonConstants.ACTION_MODIFIED, oldSoDPolicyData, response);
        return response;
    }

    private static void validateSODPolicyUpdate(JSONObject requestParams, Long sodPolicyId) throws Exception {
        // Update form of the same base check preCreateChecks uses, with the policy id passed in.
        SODPolicyUtils.baseSODPolicyCheck(requestParams, true, sodPolicyId);
    }

    private static void persistSODPolicyUpdate(JSONObject requestParams, Long sodPolicyId, Persistence persistence) throws Exception {
        // Row changes and association changes run in one REQUIRES_NEW transaction.
        ADSDBTransactionManager.executeTransaction(ADSDBTransactionManager.Propagation.REQUIRES_NEW, () -> applySODPolicyFields(requestParams, sodPolicyId, persistence));
    }

    private static void applySODPolicyFields(JSONObject requestParams, Long sodPolicyId, Persistence persistence) throws Exception {
        // The row update comes first because the association update branches on the methods in the
        // returned SODPolicyDetails, which already merge request values with stored ones.
        SODPolicyDetails sodPolicyDetails = updateSODPolicyDetails(requestParams, sodPolicyId, persistence);
        updateSODPolicyAssociations(requestParams, sodPolicyId, sodPolicyDetails, persistence);
    }

    /**
     * Partial update: loads the policy with its schedule mapping, overwrites only the fields
     * present in the request, then writes every column back from the merged object. A missing
     * policy raises RESOURCE_NOT_FOUND.
     */
    private static SODPolicyDetails updateSODPolicyDetails(JSONObject requestParams, Long sodPolicyId, Persistence persistence) throws Exception {
        DataObject dataObject = persistence.get(SODPolicyUtils.buildSODPolicyQuery(sodPolicyId));
        if (dataObject.isEmpty()) {
            throw new ADSException(ADSInternalError.RESOURCE_NOT_FOUND, "SOD Policy not found for the given ID: " + sodPolicyId);
        }
        SODPolicyDetails sodPolicyDetails = SODPolicyDetails.from(dataObject);

        if (requestParams.has("name")) {
            sodPolicyDetails.setSodPolicyName(requestParams.getString("name"));
        }
        if (requestParams.has("description")) {
            sodPolicyDetails.setDescription(requestParams.getString("description"));
        }
        if (requestParams.has("resolution_note")) {
            sodPolicyDetails.setResolutionNote(requestParams.getString("resolution_note"));
        }
        if (requestParams.has("priority")) {
            // Enum values are upper-cased before valueOf, so "high" becomes HIGH; an unknown name
            // makes valueOf throw IllegalArgumentException.
            sodPolicyDetails.setPriority(SODConstants.Priority.valueOf(requestParams.getString("priority").toUpperCase()));
        }
        if (requestParams.has("conflict_definition")) {
            // Each conflict section carries its method inside a "method" field, for example
            // {"method":"access_template"} becomes ACCESS_TEMPLATE.
            sodPolicyDetails.setConflictDefnMethod(SODConstants.ConflictConfig.valueOf(requestParams.getJSONObject("conflict_definition").getString("method").toUpperCase()));
        }
        if (requestParams.has("conflict_check")) {
            sodPolicyDetails.setConflictCheckMethod(SODConstants.ConflictCheckMethod.valueOf(requestParams.getJSONObject("conflict_check").getString("method").toUpperCase()));
        }
        if (requestParams.has("conflict_resolution")) {
            sodPolicyDetails.setConflictResolveMethod(SODConstants.ConflictResolutionConfig.valueOf(requestParams.getJSONObject("conflict_resolution").getString("method").toUpperCase()));
        }
        if (requestParams.has("schedule")) {
            JSONObject scheduleJSON = requestParams.getJSONObject("schedule");
            // Any type other than "custom" (any case) sets customScheduler to false, and
            // RUN_FREQUENCY is rebuilt to hold only that flag.
            sodPolicyDetails.setCustomScheduler(scheduleJSON.getString("type").equalsIgnoreCase("custom"));
            sodPolicyDetails.setRunFrequency(new JSONObject()
                    .put("customScheduler", sodPolicyDetails.getCustomScheduler())
                    .toString());

            try {
                SODPolicyUtils.getSODPolicyAdapter().updateSODPolicySchedule(sodPolicyDetails, scheduleJSON);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while updating SOD Policy schedule for policyId: " + sodPolicyId, e);
                throw new ADSException(ADSInternalError.INTERNAL_ERROR, e);
            }
        }

        // When no user id is available, the stored MODIFIED_BY stays as it was; the modified time
        // is refreshed either way.
        Long modifiedBy = UserHandler.getUserId();
        if (modifiedBy != null) {
            sodPolicyDetails.setModifiedBy(modifiedBy);
        }
        sodPolicyDetails.setModifiedAt(System.currentTimeMillis());

        Row sodPolicyRow = dataObject.getFirstRow("SoDPolicyDetails");
        Row scheduleMappingRow = dataObject.getFirstRow("SODPolicyVsScheduleMapping");

        // Every column is rewritten, not only the changed ones, so the merged object must be
        // complete, which SODPolicyDetails.from provides.
        sodPolicyRow.set("POLICY_NAME", sodPolicyDetails.getSodPolicyName());
        sodPolicyRow.set("DESCRIPTION", sodPolicyDetails.getDescription());
        sodPolicyRow.set("RESOLUTION_NOTE", sodPolicyDetails.getResolutionNote());
        sodPolicyRow.set("PRIORITY", sodPolicyDetails.getPriority().getValue());
        sodPolicyRow.set("CONFLICT_DEFN_METHOD", sodPolicyDetails.getConflictDefnMethod().getValue());
        sodPolicyRow.set("CONFLICT_CHECK_METHOD", sodPolicyDetails.getConflictCheckMethod().getValue());
        sodPolicyRow.set("CONFLICT_RESOLVE_METHOD", sodPolicyDetails.getConflictResolveMethod().getValue());
        sodPolicyRow.set("MODIFIED_TIME", sodPolicyDetails.getModifiedAt());
        sodPolicyRow.set("MODIFIED_BY", sodPolicyDetails.getModifiedBy());
        sodPolicyRow.set("RUN_FREQUENCY", sodPolicyDetails.getRunFrequency());

        scheduleMappingRow.set("SCHEDULE_ID", sodPolicyDetails.getScheduleId());

        // Both rows are marked updated on the DataObject and saved by the single
        // persistence.update call.
        dataObject.updateRow(scheduleMappingRow);
        dataObject.updateRow(sodPolicyRow);
        persistence.update(dataObject);

        return sodPolicyDetails;
    }

    /**
     * Builds the new policy row and its schedule mapping row in one DataObject and adds them
     * together. Required keys are name, priority, schedule.type and a method inside each conflict
     * section, and getString/getJSONObject throw if one is missing; description and
     * resolution_note default to "".
     */
    private static SODPolicyDetails insertSODPolicyRow(JSONObject requestParams, Persistence persistence) throws Exception {
        JSONObject scheduleJSON = requestParams.getJSONObject("schedule");
        // equalsIgnoreCase lets "Custom" and "CUSTOM" both count as a custom schedule.
        boolean customScheduler = scheduleJSON.getString("type").equalsIgnoreCase("custom");

        DataObject dataObject = new WritableDataObject();
        Row sodPolicyRow = new Row("SoDPolicyDetails");
        sodPolicyRow.set("POLICY_NAME", requestParams.getString("name").trim());
        sodPolicyRow.set("DESCRIPTION", requestParams.optString("description"));
        sodPolicyRow.set("RESOLUTION_NOTE", requestParams.optString("resolution_note"));
        sodPolicyRow.set("PRIORITY", SODConstants.Priority.valueOf(requestParams.getString("priority").toUpperCase()).getValue());

        JSONObject conflictDefn = requestParams.getJSONObject("conflict_definition");
        sodPolicyRow.set("CONFLICT_DEFN_METHOD", SODConstants.ConflictConfig.valueOf(conflictDefn.getString("method").toUpperCase()).getValue());

        JSONObject conflictCheck = requestParams.getJSONObject("conflict_check");
        sodPolicyRow.set("CONFLICT_CHECK_METHOD", SODConstants.ConflictCheckMethod.valueOf(conflictCheck.getString("method").toUpperCase()).getValue());

        JSONObject conflictResolve = requestParams.getJSONObject("conflict_resolution");
        sodPolicyRow.set("CONFLICT_RESOLVE_METHOD", SODConstants.ConflictResolutionConfig.valueOf(conflictResolve.getString("method").toUpperCase()).getValue());

        // Both the creator and the first modifier are set to the current login id.
        Long currentUserLoginId = UserHandler.getLoginId();
        sodPolicyRow.set("CREATED_BY", currentUserLoginId);
        sodPolicyRow.set("CREATED_TIME", System.currentTimeMillis());
        sodPolicyRow.set("MODIFIED_BY", currentUserLoginId);
        sodPolicyRow.set("MODIFIED_TIME", System.currentTimeMillis());
        sodPolicyRow.set("RUN_FREQUENCY", new JSONObject().put("customScheduler", customScheduler).toString());
        // Recent violations start as an empty JSON object string rather than null.
        sodPolicyRow.set("RECENT_VIOLATIONS", new JSONObject().toString());

        dataObject.addRow(sodPolicyRow);

        // The scheduler entry is made before the rows are saved, because the mapping row needs its
        // id.
        Long scheduleId = SODPolicyUtils.getSODPolicyAdapter().scheduleSODPolicy(requestParams);

        Row scheduleRow = new Row("SODPolicyVsScheduleMapping");
        // The mapping row is linked through the policy row's UNIQUE_ID while both sit in the same
        // DataObject and go into the store in one add.
        scheduleRow.set("SOD_POLICY_ID", sodPolicyRow.get("UNIQUE_ID"));
        scheduleRow.set("SCHEDULE_ID", scheduleId);
        dataObject.addRow(scheduleRow);

        persistence.add(dataObject);
        // The returned details, including the new policy and schedule ids, are read from the
        // DataObject after the add.
        return SODPolicyDetails.from(dataObject);
    }

    /**
     * Replaces each association section whose key appears in the request, usually by deleting the
     * old rows and inserting new ones; sections not in the request are left alone. Branches use
     * the merged methods from sodPolicyDetails, so a new method in the request picks the new
     * branch.
     */
    private static void updateSODPolicyAssociations(
            JSONObject requestParams,
            Long sodPolicyId,
            SODPolicyDetails sodPolicyDetails,
            Persistence persistence) throws Exception {

        // Filled only when directory_id is sent; otherwise it stays empty and the criteria branch
        // loads the stored ids.
        List<Long> appConfigIds = new ArrayList<>();

        if (requestParams.has("directory_id")) {
            SODPolicyAssociationUtils.deleteSODPolicyToAppConfig(sodPolicyId, persistence);

            JSONArray additionalAppConfigIds = requestParams.has("additional_directory_ids") ? requestParams.getJSONArray("additional_directory_ids") : new JSONArray();
            appConfigIds = JSONUtil.convertJSONArrayToListOfLong(additionalAppConfigIds);
            // Same order as on create: additional ids first, then the primary directory id.
            appConfigIds.add(requestParams.getLong("directory_id"));
            SODPolicyAssociationUtils.associateSODPolicyToAppConfig(sodPolicyId, appConfigIds, persistence);
        }

        if (requestParams.has("conflict_definition")) {
            JSONObject conflictDefn = requestParams.getJSONObject("conflict_definition");

            if (sodPolicyDetails.getConflictDefnMethod().equals(SODConstants.ConflictConfig.ACCESS_TEMPLATE)) {
                SODPolicyAssociationUtils.deleteSODPolicyToAccessTemplate(sodPolicyId, persistence);
                SODPolicyAssociationUtils.associateSODPolicyToAccessTemplate(sodPolicyId, conflictDefn, persistence);
            } else if (sodPolicyDetails.getConflictDefnMethod().equals(SODConstants.ConflictConfig.CRITERIA)) {
                if (appConfigIds.isEmpty()) {
                    appConfigIds = SODPolicyUtils.getAppConfigIdsForSODPolicy(sodPolicyDetails.getSodPolicyId());
                }

                // Criteria are not deleted first; the policy's existing criteria ids are passed in
                // for the helper to reconcile.
                SODPolicyAssociationUtils.associateSODPolicyToCriteria(sodPolicyId, conflictDefn, persistence, appConfigIds, SODPolicyUtils.getCriteriaIdsForSODPolicy(sodPolicyId));
            }
        }

        if (requestParams.has("conflict_check")) {
            if (sodPolicyDetails.getConflictCheckMethod().equals(SODConstants.ConflictCheckMethod.USER_REPORT)) {
                SODPolicyAssociationUtils.deleteSODPolicyToUserReport(sodPolicyId);
                // Needs directory_id in the same request, because getLong throws when the key is
                // absent.
                SODPolicyAssociationUtils.associateSODPolicyToUserReport(sodPolicyDetails.getScheduleId(),
                        APFAppConfigurationHandler.getAppConfigDetails(requestParams.getLong("directory_id")).getString("APP_CONFIG_NAME"),
                        requestParams.getJSONObject("conflict_check"), persistence);
            } else if (sodPolicyDetails.getConflictCheckMethod().equals(SODConstants.ConflictCheckMethod.SPECIFIC_USERS)) {
                SODPolicyAssociationUtils.deleteSODPolicyToCustomUserSelection(sodPolicyId, persistence);
                SODPolicyAssociationUtils.associateSODPolicyToUsers(sodPolicyId, JSONUtil.convertJSONArrayToList(requestParams.getJSONObject("conflict_check").optJSONArray("user_ids")), persistence);
            }
        }

        if (requestParams.has("conflict_resolution")) {
            if (sodPolicyDetails.getConflictResolveMethod().equals(SODConstants.ConflictResolutionConfig.ORCHESTRATION)) {
                SODPolicyAssociationUtils.deleteSODPolicyToOrchestrationTemplate(sodPolicyId, persistence);
                SODPolicyAssociationUtils.associateSODPolicyToOrchTemplate(sodPolicyId, requestParams.getJSONObject("conflict_resolution"), persistence);
            } else if (sodPolicyDetails.getConflictResolveMethod().equals(SODConstants.ConflictResolutionConfig.ACCESS_CERTIFICATE)) {
                JSONObject conflictResolutionConfig = requestParams.getJSONObject("conflict_resolution");
                // Access certification is re-associated only when its nested object is present,
                // and nothing is deleted first.
                if (conflictResolutionConfig.has("access_certification")) {
                    SODPolicyAssociationUtils.associateSODPolicyToACC(sodPolicyDetails, conflictResolutionConfig.getJSONObject("access_certification"), persistence);
                }
            }
        }

        if (requestParams.has("notification_template_ids")) {
            // The old template links are removed before the new list is stored, so an empty array
            // clears them.
            SODPolicyAssociationUtils.deleteSODPolicyToNotificationTemplate(sodPolicyId, persistence);
            SODPolicyAssociationUtils.associateSODPolicyToNotificationTemplate(sodPolicyId, JSONUtil.convertJSONArrayToListOfLong(requestParams.getJSONArray("notification_template_ids")), persistence);
        }
    }

    public static void runSODPolicyById(Long sodPolicyId) throws Exception {
        SODPolicyAdapter sodPolicyAdapter = SODPolicyUtils.getSODPolicyAdapter();
        // Starts a run of the policy through the adapter, separate from its schedule.
        sodPolicyAdapter.runSodPolicyNow(sodPolicyId);
    }

    /**
     * Returns true when no SoDPolicyDetails row has this UNIQUE_ID.
     */
    public static boolean sodPolicyNotExists(Long sodPolicyId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SoDPolicyDetails", "UNIQUE_ID"), sodPolicyId, 0);
        DataObject dataObject = CommonUtil.getPersistence().get("SoDPolicyDetails", criteria);
        return dataObject.isEmpty();
    }

    /**
     * Access templates linked to one policy for a given condition type, paged like the policy
     * list. The adapter builds the sorted, filtered query; the count is taken before the range is
     * set, so the total covers every match.
     */
    public static JSONArray getSODPolicyAccessTemplates(Long sodPolicyId, SODConstants.ConflictConditionType conflictConditionType, String[] selectColumns,
                                                               Criteria filterCriteria, ADSPagination pagination, ADSSortObjectList adsSortObjectList) throws Exception {
        SODPolicyAdapter sodPolicyAdapter = SODPolicyUtils.getSODPolicyAdapter();
        // Column selection is checked by the JIT association validator using the "access_template"
        // type, and the checked array is what is passed on.
        selectColumns = JITPolicyValidationHandler.validateJITAssociationColumns(selectColumns, "access_template");
        SelectQuery selectQuery = sodPolicyAdapter.getAssociatedAccessTemplatesQuery(sodPolicyId, conflictConditionType, adsSortObjectList, filterCriteria);
        int totalObjectCount = DBUtil.getUnmodifiedQueryCount(selectQuery);
        pagination.setTotalObjects((long) totalObjectCount);
        selectQuery.setRange(new Range(pagination.getStartIndex(), pagination.getLimit()));

        return GRCUtils.getGRCProductImpl().getAccessTemplates(selectQuery, selectColumns);
    }

    /**
     * Returns {"data":{"total_count":n}} for the policies matching the filter, or for all policies
     * when the filter is null.
     */
    public static JSONObject getTotalSODPoliciesCount(Criteria filterCriteria) {
        JSONObject totalSODPoliciesCountJSON = new JSONObject();

        SelectQuery sodPolicyTotalQuery = new SelectQueryImpl(Table.getTable("SoDPolicyDetails"));
        if (filterCriteria != null) {
            sodPolicyTotalQuery.setCriteria(filterCriteria);
        }

        sodPolicyTotalQuery.addSelectColumn(new Column("SoDPolicyDetails", "UNIQUE_ID").count());
        totalSODPoliciesCountJSON.put("data", new JSONObject().put("total_count", DBUtil.getUnmodifiedQueryCount(sodPolicyTotalQuery)));

        return totalSODPoliciesCountJSON;
    }

    /**
     * Builds a new object from the source keys that are in columns, always keeping id, status and
     * is_running; requested columns missing from the source are left out. For columns ["name"] and
     * source {id, name, description, status}, the result is {id, name, status}.
     */
    private static JSONObject filterJSONByColumns(JSONObject source, String[] columns) {
        JSONObject filtered = new JSONObject();
        for (String column : source.keySet()) {
            if (Arrays.asList(columns).contains(column) || column.equals("id") || column.equals("status") || column.equals("is_running")) {
                filtered.put(column, source.get(column));
            }
        }
        return filtered;
    }
}
