/*
 * Static helpers for the entitlement catalog: they build and run persistence queries over the
 * Entitlements table and its joined app-config, application, owner and JIT assignment tables, and
 * return DataObjects, JSON or maps. getEntitlementsDOBaseQuery and
 * getEntitlementsBasicDetailsSelectQuery both use addEntitlementBaseJoins, and
 * extractBasicDetailsFromRow turns rows fetched through those joins into JSON summaries. The owner
 * helpers keep EntitlementVsOwner rows keyed as "<entitlementId>_<owner>" strings so existing
 * mappings can be matched. Database failures from the persistence layer are mostly rethrown as
 * ADSException with DATA_ACCESS_EXCEPTION; some methods instead declare DataAccessException for
 * the caller to handle.
 */
package com.calvodex.ads.fw.grc.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceField;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObject;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.grc.adapters.GRCDelegationAdapter;
import com.calvodex.ads.fw.grc.constants.JITConstants;
import com.calvodex.ads.fw.grc.constants.SODConstants;
import com.calvodex.ads.fw.grc.manager.EntitlementManager;
import com.calvodex.ads.fw.grc.registry.EntitlementCategoryRegistry;
import com.calvodex.ads.fw.grc.registry.EntitlementCategoryRegistry.EntitlementCategory;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.directory.client.APFDirectoryAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntitlementUtils {
    /**
     * Page size used by generateEntitlementOwnerIdMap when it reads owner mappings in ranges.
     */
    private static final int OWNER_BATCH_SIZE = 5000;

    /**
     * Delegates the permission check for one entitlement to the adapter that
     * GRCUtils.getGRCDelegationImpl returns; this method adds no logic, so its outcome on denial
     * is whatever the adapter does.
     */
    public static void handleEntitlementAuthorizationCheck(Long entitlementId, String actionName) {
        GRCDelegationAdapter delegationAdapter = GRCUtils.getGRCDelegationImpl();
        delegationAdapter.checkUserAuthorizationForEntitlement(entitlementId, actionName);
    }

    /**
     * List form of the check above, handing all ids to the adapter in one call rather than looping
     * over the single-id form.
     */
    public static void handleEntitlementAuthorizationCheck(List<Long> entitlementIds, String actionName) {
        GRCDelegationAdapter delegationAdapter = GRCUtils.getGRCDelegationImpl();
        delegationAdapter.checkUserAuthorizationForEntitlements(entitlementIds, actionName);
    }


    /**
     * Looks up the entitlement by OBJECT_ID and returns the name of its joined APFAppConfig row,
     * or null when no app-config row comes back. If several entitlements share the OBJECT_ID, the
     * first APFAppConfig row in the DataObject decides the result.
     */
    public static String getAppConfigName(String entitlementObjectId){
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Entitlements"));

        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "APP_CONFIG_ID"));

        // The join on APP_CONFIG_ID is what puts APFAppConfig rows into the result; the name is
        // read from that table, not from Entitlements.
        Join appConfigJoin = new Join("Entitlements","APFAppConfig",new String[]{"APP_CONFIG_ID"},new String[]{"APP_CONFIG_ID"},2);
        selectQuery.addJoin(appConfigJoin);

        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));

        Criteria entitlementCriteria = new Criteria(Column.getColumn("Entitlements","OBJECT_ID"),entitlementObjectId,QueryConstants.EQUAL);
        selectQuery.setCriteria(entitlementCriteria);

        try {
            // requireNonNull turns a missing persistence handle into a NullPointerException here,
            // before get is called.
            DataObject dataObject = Objects.requireNonNull(CommonUtil.getPersistence()).get(selectQuery);
            Row appConfigRow = dataObject.getFirstRow("APFAppConfig");

            if(appConfigRow == null){
                return null;
            }

            return (String) appConfigRow.get("APP_CONFIG_NAME");
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

    /**
     * Base query shared by both getEntitlementsDO overloads: entitlement columns plus the
     * app-config and application joins, with no criteria set, so callers must add their own
     * filter.
     */
    public static SelectQuery getEntitlementsDOBaseQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Entitlements"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "DESCRIPTION"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "APP_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "LAST_MODIFIED_AT"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "DELETE_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "IS_PRODUCT_DEFINED_OWNER"));

        addEntitlementBaseJoins(selectQuery);

        return selectQuery;
    }

    /**
     * Fetches every entitlement whose OBJECT_ID is in the collection, together with its app-config
     * and application rows, in one IN query.
     */
    public static DataObject getEntitlementsDO(Collection<String> entitlementObjectIds) {

        SelectQuery selectQuery = getEntitlementsDOBaseQuery();

        Criteria criteria = new Criteria(Column.getColumn("Entitlements", "OBJECT_ID"), entitlementObjectIds.toArray(), QueryConstants.IN);
        selectQuery.setCriteria(criteria);

        try {
            return Objects.requireNonNull(CommonUtil.getPersistence()).get(selectQuery);
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

    /**
     * Single-entitlement variant keyed by UNIQUE_ID; unlike the collection form it lets
     * DataAccessException propagate to the caller.
     */
    public static DataObject getEntitlementsDO(Long entitlementId) throws DataAccessException {
        SelectQuery selectQuery = getEntitlementsDOBaseQuery();

        Criteria criteria = new Criteria(Column.getColumn("Entitlements", "UNIQUE_ID"), entitlementId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        return Objects.requireNonNull(CommonUtil.getPersistence()).get(selectQuery);
    }

    /**
     * Returns a JSON object whose keys are table names, each holding that table's first row as
     * JSON. When the entitlement is not found the object is empty rather than null, and the
     * app-config and application keys are each left out when that row is absent.
     */
    public static JSONObject getEntitlementDetails(Long entitlementId) {
        try {
            DataObject dataObject = getEntitlementsDO(entitlementId);
            Row entitlementRow = dataObject.getFirstRow("Entitlements");
            JSONObject entitlementDetails = new JSONObject();

            if (entitlementRow != null) {
                Row appConfigRow = dataObject.getFirstRow("APFAppConfig");
                Row applicationRow = dataObject.getFirstRow("APFApplications");

                entitlementDetails.put("Entitlements", JSONUtil.rowToJSON(entitlementRow));
                if (appConfigRow != null) {
                    entitlementDetails.put("APFAppConfig", JSONUtil.rowToJSON(appConfigRow));
                }
                if (applicationRow != null) {
                    entitlementDetails.put("APFApplications", JSONUtil.rowToJSON(applicationRow));
                }
            }

            return entitlementDetails;
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

    /**
     * Reads only UNIQUE_ID and NAME; returns null when no entitlement has the given id.
     */
    public static String getEntitlementName(Long entitlementId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Entitlements"));
            selectQuery.addSelectColumn(Column.getColumn("Entitlements", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Entitlements", "NAME"));

            selectQuery.setCriteria(new Criteria(Column.getColumn("Entitlements", "UNIQUE_ID"), entitlementId, QueryConstants.EQUAL));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Row row = dataObject.getFirstRow("Entitlements");
            if (row == null) {
                return null;
            }
            return (String) row.get("NAME");
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

    /**
     * Builds a fresh map from category id to a new manager instance on every call, by loading each
     * registered category's handler class reflectively. A duplicate category id keeps the instance
     * created last.
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, EntitlementManager> getEntitlementManagerMap() {
        Collection<EntitlementCategory> entitlementCategories = EntitlementCategoryRegistry.getAllEntitlementCategories();
        Map<Long, EntitlementManager> entitlementManagerMap = new HashMap<>();
        try {
            for (EntitlementCategory category : entitlementCategories) {
                String handlerClass = category.getHandlerClass();
                // A category without a handler class stops the whole build; no partial map is
                // returned.
                if (handlerClass == null) {
                    throw new ADSException(ADSInternalError.INTERNAL_ERROR, "Handler class is null");
                }
                // The cast is unchecked and verifies nothing at run time, so the isAssignableFrom
                // test below is the real type check.
                Class<EntitlementManager> clazz = (Class<EntitlementManager>) Class.forName(handlerClass);
                if (!EntitlementManager.class.isAssignableFrom(clazz)) {
                    throw new ADSException(ADSInternalError.INTERNAL_ERROR, "Handler class is not a valid EntitlementManager: " + handlerClass);
                }
                // Needs a no-argument constructor the caller can access; a missing class, missing
                // constructor or failing constructor raises a ReflectiveOperationException, caught
                // below.
                EntitlementManager managerInstance = clazz.getDeclaredConstructor().newInstance();
                entitlementManagerMap.put(category.getCategoryId(), managerInstance);
            }
            return entitlementManagerMap;
        } catch (ReflectiveOperationException e) {
            // All reflection failures surface as one INTERNAL_ERROR, with the cause kept.
            throw new ADSException(ADSInternalError.INTERNAL_ERROR, e);
        }
    }

    /**
     * Works from already fetched JSON instead of the database. Each element must carry UNIQUE_ID
     * and the user-identifier column named by GRCUtils, or the JSON getters throw; a repeated
     * UNIQUE_ID keeps the last element's value.
     */
    public static Map<Long, Object> getAssignmentVsUserObjectIdentifier(JSONArray assignmentArray) {
        Map<Long, Object> assignmentIdVsObjectId = new HashMap<>();
        for (int i = 0; i < assignmentArray.length(); i++) {
            JSONObject assignmentObject = assignmentArray.getJSONObject(i);
            Long assignmentId = assignmentObject.getLong("UNIQUE_ID");
            // The key to read is resolved per element through GRCUtils.getUserIdentifier, so it
            // follows whatever column that helper picks for JITAssignmentsVsUsers.
            Object userObjectId = assignmentObject.get(GRCUtils.getUserIdentifier("JITAssignmentsVsUsers"));
            assignmentIdVsObjectId.put(assignmentId, userObjectId);
        }
        return assignmentIdVsObjectId;
    }

    /**
     * Database form of the method above: one IN query over the mapping table for the given
     * assignment ids.
     */
    public static Map<Long, Object> getAssignmentVsUserObjectIdentifier(List<Long> assignmentIds) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("JITAssignmentsVsUsers"));
        selectQuery.addSelectColumn(Column.getColumn("JITAssignmentsVsUsers", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITAssignmentsVsUsers", "JIT_ASSIGNMENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITAssignmentsVsUsers", GRCUtils.getUserIdentifier("JITAssignmentsVsUsers")));

        Criteria assignmentCriteria = new Criteria(Column.getColumn("JITAssignmentsVsUsers", "JIT_ASSIGNMENT_ID"), assignmentIds.toArray(), QueryConstants.IN);
        selectQuery.setCriteria(assignmentCriteria);

        Map<Long, Object> assignmentVsUserId = new HashMap<>();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("JITAssignmentsVsUsers");
            while (iterator.hasNext()) {
                Row assignmentRow = iterator.next();
                // The key is the mapping row's JIT_ASSIGNMENT_ID, so the result is keyed by
                // assignment id.
                Long assignmentId = (Long) assignmentRow.get("JIT_ASSIGNMENT_ID");
                // When an assignment has several user rows, each put replaces the previous one, so
                // only the last row iterated is kept for that assignment.
                assignmentVsUserId.put(assignmentId, assignmentRow.get(GRCUtils.getUserIdentifier("JITAssignmentsVsUsers")));
            }
            return assignmentVsUserId;
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

    /**
     * Returns assignments with their user-mapping rows joined on UNIQUE_ID = JIT_ASSIGNMENT_ID;
     * the DataAccessException is left for the caller.
     */
    public static DataObject getJitAssignmentsDO(Collection<Long> assignmentIds) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("JITAssignments"));
        selectQuery.addSelectColumn(Column.getColumn("JITAssignments", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITAssignments", "ASSIGNMENT_STATE"));
        selectQuery.addSelectColumn(Column.getColumn("JITAssignments", "ASSIGNMENT_TIME"));

        Join jitAssignmentsVsUsersJoin = new Join("JITAssignments","JITAssignmentsVsUsers",new String[]{"UNIQUE_ID"},new String[]{"JIT_ASSIGNMENT_ID"},2);
        selectQuery.addJoin(jitAssignmentsVsUsersJoin);
        selectQuery.addSelectColumn(Column.getColumn("JITAssignmentsVsUsers", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITAssignmentsVsUsers", "JIT_ASSIGNMENT_ID"));

        Criteria jitAssignmentCriteria = new Criteria(Column.getColumn("JITAssignments", "UNIQUE_ID"), assignmentIds.toArray(), QueryConstants.IN);
        selectQuery.setCriteria(jitAssignmentCriteria);

        return Objects.requireNonNull(CommonUtil.getPersistence()).get(selectQuery);
    }

    /**
     * Builds the categories XML path from the server.home system property. With server.home set to
     * <home> on a "/" separator system the result is
     * <home>/conf/adsf/common/grc/entitlements/ADSEntitlementCategories.xml. If the property is
     * unset, getProperty returns null and concat throws NullPointerException.
     */
    public static String getEntitlementCategoryFilePath() {
        String confPath = System.getProperty("server.home").concat(File.separator + "conf");
        String entitlementConfPath = confPath.concat(File.separator + "adsf" + File.separator + "common" + File.separator + "grc" + File.separator + "entitlements");
        return entitlementConfPath + File.separator + "ADSEntitlementCategories.xml";
    }

    /**
     * Runs the basic-details query with no filter and default name sort, then keys each JSON
     * summary by entitlement UNIQUE_ID. The HashMap does not keep the query's sort order, and an
     * empty result gives an empty map.
     */
    public static HashMap<Long, JSONObject> getEntitlementIdVsBasicDetailsFromDB(ArrayList<String> entitlementObjectIds, Long[] directoryIds) throws Exception {
        HashMap<Long, JSONObject> entitlementIdVsDetails = new HashMap<>();

        SelectQuery selectQuery = getEntitlementsBasicDetailsSelectQuery(entitlementObjectIds, directoryIds,null,null);

        DataObject dataObject = Objects.requireNonNull(CommonUtil.getPersistence()).get(selectQuery);

        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator<Row> rows = dataObject.getRows("Entitlements");
            while (rows.hasNext()) {
                Row entitlementRow = rows.next();
                JSONObject entitlementDetails = extractBasicDetailsFromRow(dataObject, entitlementRow);
                entitlementIdVsDetails.put(entitlementRow.getLong("UNIQUE_ID"), entitlementDetails);
            }
        }

        return entitlementIdVsDetails;
    }


    /**
     * Builds the query behind both basic-details methods: OBJECT_ID IN the given ids, optionally
     * ANDed with the caller's filter and an APP_CONFIG_ID IN directoryIds test. Criteria.and
     * returns the combined criteria, which is why each result is reassigned.
     */
    public static SelectQuery getEntitlementsBasicDetailsSelectQuery(Collection<String> entitlementObjectIds,Long[] directoryIds,Criteria filter,ADSSortObjectList adsSortObjectList){
        String[] objIdsArray = entitlementObjectIds.toArray(new String[0]);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Entitlements"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "DESCRIPTION"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "APP_CONFIG_ID"));

        addEntitlementBaseJoins(selectQuery);

        Criteria criteria = new Criteria(Column.getColumn("Entitlements", "OBJECT_ID"), objIdsArray, QueryConstants.IN);
        if(filter!=null)
            criteria = criteria.and(filter);

        if(directoryIds!=null){
            // The directory filter is applied to the joined APFAppConfig table, so directoryIds
            // are app-config ids.
            criteria = criteria.and(new Criteria(Column.getColumn("APFAppConfig","APP_CONFIG_ID"),directoryIds,QueryConstants.IN));
        }

        if (adsSortObjectList != null && !adsSortObjectList.isEmpty()) {
            // Each sort field is an API field name mapped through the "entitlement" resource
            // definition to a real table and column; sort columns are added in list order, so the
            // first one is the primary sort.
            for (ADSSortObject adsSortObject : adsSortObjectList) {
                APIResourceField apiResourceField = GRCUtils.getAPIResourceField("entitlement", adsSortObject.getField());
                selectQuery.addSortColumn(new SortColumn(Column.getColumn(apiResourceField.getTableName(), apiResourceField.getColumnName()), adsSortObject.getIsAscending()));
            }
        }else{
            // Without sort objects the results are ordered by the column behind the "name" API
            // field, ascending.
            APIResourceField apiResourceField = GRCUtils.getAPIResourceField("entitlement", "name");
            selectQuery.addSortColumn(new SortColumn(new Column(apiResourceField.getTableName(), apiResourceField.getColumnName()), true));
        }

        // Criteria is set last, after all optional parts have been combined.
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }


    /**
     * Paged form of the basic-details lookup. It writes the total match count into the pagination
     * object and returns only one page of JSON summaries, in the query's sort order.
     */
    public static JSONArray getEntitlementsBasicDetailsFromObjectIds(ArrayList<String> entitlementObjectIds, Long[] directoryIds,Criteria filter, ADSPagination pagination,ADSSortObjectList adsSortObjectList) throws Exception {
        SelectQuery entitlementsDetailsSelectQuery = getEntitlementsBasicDetailsSelectQuery(entitlementObjectIds,directoryIds,filter,adsSortObjectList);


        // The count is taken on the query before setRange is called below, and it is stored in
        // pagination so callers can report the full total alongside the page.
        int totalCount = DBUtil.getUnmodifiedQueryCount(entitlementsDetailsSelectQuery);
        pagination.setTotalObjects((long) totalCount);
        // Range starts at pagination.getStartIndex() and returns at most getLimit() rows; a null
        // pagination fails at the setTotalObjects call above.
        entitlementsDetailsSelectQuery.setRange(new Range(pagination.getStartIndex(), pagination.getLimit()));
        JSONArray entitlementsDetails = new JSONArray();
        DataObject dataObject = Objects.requireNonNull(CommonUtil.getPersistence()).get(entitlementsDetailsSelectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator<Row> rows = dataObject.getRows("Entitlements");
            while (rows.hasNext()) {
                Row entitlementRow = rows.next();
                entitlementsDetails.put(extractBasicDetailsFromRow(dataObject, entitlementRow));
            }
        }
        return entitlementsDetails;
    }

    /**
     * Same result as getAppConfigName but keyed by entitlement UNIQUE_ID; the query starts from
     * APFAppConfig and joins to Entitlements, so the criteria can filter on the joined table.
     */
    public static String getEntitlementDomainName(Long entitlementId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
            selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Entitlements", "UNIQUE_ID"));
            Criteria criteria = new Criteria(Column.getColumn("Entitlements", "UNIQUE_ID"), entitlementId, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            selectQuery.addJoin(new Join("APFAppConfig", "Entitlements", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Row row = dataObject.getFirstRow("APFAppConfig");
            if (row == null) {
                return null;
            }
            return (String) row.get("APP_CONFIG_NAME");
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

    /**
     * Maps each directory name to its APP_CONFIG_ID as a string. A null or empty set returns an
     * empty map without touching the database.
     */
    public static Map<String, String> getDirectoryNameVsAppConfigIdMap(Set<String> directoryNames) throws DataAccessException {

        Map<String, String> appConfigDetailsMap = new HashMap<>();
        if ((directoryNames == null) || directoryNames.isEmpty()) {
            return appConfigDetailsMap;
        }
        DataObject appConfigDO = APFApplicationUtil.getApplicationConfigurationsDO(directoryNames);
        Iterator<?> appConfigRows = appConfigDO.getRows("APFAppConfig");
        while (appConfigRows.hasNext()) {
            Row appConfigRow = (Row) appConfigRows.next();
            String appConfigName = appConfigRow.getString("APP_CONFIG_NAME");
            // String.valueOf turns a Long id such as 12 into "12"; if two configs shared a name,
            // the later row would replace the earlier one.
            appConfigDetailsMap.put(appConfigName, String.valueOf(appConfigRow.get("APP_CONFIG_ID")));
        }
        return appConfigDetailsMap;
    }

    /**
     * Maps a sync remark to "success" or "failure". Null or empty counts as success; otherwise
     * only the exact completion message passes, after trimming and ignoring case, so "  sync
     * completed SUCCESSFULLY. " is success while "   " trims to "" and is failure.
     */
    public static String getSyncStatusFromRemark(String remark) {
        if (remark == null || remark.isEmpty()) {
            return "success";
        }
        String normalizedRemark = remark.trim();
        if (normalizedRemark.equalsIgnoreCase("Sync Completed successfully.")) {
            return "success";
        }
        return "failure";
    }

    // To get the owner details for the given set of entitlements
    public static DataObject getEntitlementOwnerDO(Set<Long> entitlementIds) {
        // One IN query over all requested entitlement ids, returning only the mapping id,
        // entitlement id and the owner column chosen by GRCUtils.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EntitlementVsOwner"));
        selectQuery.addSelectColumn(Column.getColumn("EntitlementVsOwner", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("EntitlementVsOwner", "ENTITLEMENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("EntitlementVsOwner", GRCUtils.getUserIdentifier("EntitlementVsOwner")));

        Criteria criteria = new Criteria(Column.getColumn("EntitlementVsOwner", "ENTITLEMENT_ID"), entitlementIds.toArray(), QueryConstants.IN);
        selectQuery.setCriteria(criteria);

        try {
            return Objects.requireNonNull(CommonUtil.getPersistence()).get(selectQuery);
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

    // To generate the existing entitlement owner mapping for a given category
    public static Map<String, String> generateEntitlementOwnerIdMap(Long categoryId) {
        // The owner column name is resolved once and reused for both the select and the row reads
        // below.
        String ownerColumn = GRCUtils.getUserIdentifier("EntitlementVsOwner");
        Map<String, String> entitlementOwnerIdMap = new HashMap<>();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Entitlements"));
        selectQuery.addSelectColumn(Column.getColumn("Entitlements", "UNIQUE_ID"));

        Join entitlementOwnerJoin = new Join("Entitlements", "EntitlementVsOwner", new String[]{"UNIQUE_ID"}, new String[]{"ENTITLEMENT_ID"}, 2);
        selectQuery.addJoin(entitlementOwnerJoin);
        selectQuery.addSelectColumn(Column.getColumn("EntitlementVsOwner", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("EntitlementVsOwner",ownerColumn));
        // ENTITLEMENT_ID is selected from the mapping table with an alias; the loop below reads it
        // back as ENTITLEMENT_ID from the EntitlementVsOwner rows.
        selectQuery.addSelectColumn(Column.getColumn("EntitlementVsOwner","ENTITLEMENT_ID","OWNER_ENTITLEMENT_ID"));

        Criteria criteria = new Criteria(Column.getColumn("Entitlements", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);

        // Paging state: ranges start at 1 and advance by the batch size until a short page comes
        // back.
        int startIndex = 1;
        int batchSize = OWNER_BATCH_SIZE;
        boolean hasNext = true;

        // Sorting by entitlement id gives each ranged page a defined order, so successive ranges
        // walk the result in sequence.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("Entitlements", "UNIQUE_ID"), true));

        try {
            while (hasNext) {
                selectQuery.setRange(new Range(startIndex, batchSize));
                DataObject dataObject = Objects.requireNonNull(CommonUtil.getPersistence()).get(selectQuery);
                Iterator<Row> iterator = dataObject.getRows("EntitlementVsOwner");
                while (iterator.hasNext()) {
                    Row entitlementOwnerRow = iterator.next();
                    Long mappingId = (Long) entitlementOwnerRow.get("UNIQUE_ID");
                    Long entitlementId = (Long) entitlementOwnerRow.get("ENTITLEMENT_ID");
                    String ownerObjectId = String.valueOf(entitlementOwnerRow.get(ownerColumn));
                    // The key joins entitlement id and owner with "_", e.g. entitlement 7 with
                    // owner 42 gives "7_42", and the value is the mapping row's UNIQUE_ID as a
                    // string; a null owner is written as "null".
                    entitlementOwnerIdMap.put(entitlementId + "_" + ownerObjectId, String.valueOf(mappingId));
                }
                // A page smaller than the batch size ends the loop. With 12000 mappings the ranges
                // start at 1, 5001 and 10001, and the third page of 2000 rows stops it; with
                // exactly 10000 a third, empty page is fetched before stopping.
                if (dataObject.size("EntitlementVsOwner") < batchSize) {
                    hasNext = false;
                } else {
                    startIndex += batchSize;
                }
            }
            return entitlementOwnerIdMap;
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

    // To add owners for the given entitlement
    public static void populateOwnersForEntitlement(DataObject entitlementDO, JSONArray ownerIds) {
        // Works only on the given DataObject, which must already hold the Entitlements row and
        // that entitlement's EntitlementVsOwner rows; this method makes no persistence call, so
        // writing the changes is up to the caller.
        String ownerColumn = GRCUtils.getUserIdentifier("EntitlementVsOwner");

        try {
            // The entitlement id comes from the DataObject itself and is used both for the delete
            // filter and for new mapping rows.
            Long entitlementId = (Long) entitlementDO.getFirstValue("Entitlements", "UNIQUE_ID");

            // Delete the existing owners that are not in the given list
            entitlementDO.deleteRows("EntitlementVsOwner", new Criteria(Column.getColumn("EntitlementVsOwner", "ENTITLEMENT_ID"), entitlementId, QueryConstants.EQUAL).and(Column.getColumn("EntitlementVsOwner", ownerColumn), ownerIds.toList().toArray(), QueryConstants.NOT_IN));

            // Getting the Entitlements row ahead of the branch lets both the empty-list path and
            // the normal path update the same flag.
            Row entitlementRow = entitlementDO.getFirstRow("Entitlements");
            // An empty owner list means the entitlement no longer has product-defined owners, so
            // the flag is cleared and nothing is added.
            if (ownerIds.isEmpty()) {
                entitlementRow.set("IS_PRODUCT_DEFINED_OWNER", false);
                entitlementDO.updateRow(entitlementRow);
                return;
            }

            // Add only the missing owners
            for (int i = 0; i < ownerIds.length(); i++) {
                Object ownerValue = ownerIds.get(i);

                // The lookup is by owner value only, which is enough because the DataObject is
                // expected to hold rows for this one entitlement. An owner repeated in ownerIds
                // finds the row added on its first pass, so it is not added twice.
                Row mappingRow = entitlementDO.getRow("EntitlementVsOwner", new Criteria(Column.getColumn("EntitlementVsOwner", ownerColumn), ownerValue, QueryConstants.EQUAL));

                if (mappingRow == null) {
                    Row entitlementOwnerRow = new Row("EntitlementVsOwner");
                    entitlementOwnerRow.set("ENTITLEMENT_ID", entitlementId);
                    entitlementOwnerRow.set(ownerColumn, ownerValue);
                    entitlementDO.addRow(entitlementOwnerRow);
                }
            }

            // The flag is set to true whenever at least one owner was given, even if every owner
            // was already mapped.
            entitlementRow.set("IS_PRODUCT_DEFINED_OWNER", true);
            entitlementDO.updateRow(entitlementRow);
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

    /**
     * Adds each owner to each entitlement in one batch insert, skipping pairs that already exist,
     * then marks all given entitlements as having product-defined owners.
     */
    public static void addOwnersForEntitlements(Long[] entitlementIds, JSONArray ownerIds) {
        String ownerColumn = GRCUtils.getUserIdentifier("EntitlementVsOwner");

        try {
            DataObject ownerMappingDO = new WritableDataObject();

            // Loads every existing mapping for the given entitlements in one query, so the nested
            // loop below needs no further database calls.
            DataObject existingMappingsDO = DBUtil.getDataObject("EntitlementVsOwner", "ENTITLEMENT_ID", entitlementIds, QueryConstants.IN);

            Set<String> existingMappings = new HashSet<>();
            Iterator<Row> existingRows = existingMappingsDO.getRows("EntitlementVsOwner");
            while (existingRows.hasNext()) {
                Row row = existingRows.next();
                // Keys use the same "<entitlementId>_<owner>" form as
                // generateEntitlementOwnerIdMap. Comparison is by string text, so a stored Long 42
                // and a JSON Integer 42 both give "42" and match.
                existingMappings.add(row.get("ENTITLEMENT_ID") + "_" + row.get(ownerColumn));
            }

            // Checks every entitlement against every owner: 3 entitlements and 2 owners mean 6 key
            // checks.
            for (Long entitlementId : entitlementIds) {
                for (int i = 0; i < ownerIds.length(); i++) {
                    Object ownerValue = ownerIds.get(i);

                    if (!existingMappings.contains(entitlementId + "_" + ownerValue)) {
                        Row entitlementOwnerRow = new Row("EntitlementVsOwner");
                        entitlementOwnerRow.set("ENTITLEMENT_ID", entitlementId);
                        entitlementOwnerRow.set(ownerColumn, ownerValue);
                        ownerMappingDO.addRow(entitlementOwnerRow);
                    }
                }
            }

            // All new rows are written with one add call on the collected DataObject.
            Objects.requireNonNull(CommonUtil.getPersistence()).add(ownerMappingDO);
            // The flag and timestamp update runs for every given id, including entitlements that
            // received no new row.
            markOwnerUpdateInEntitlementsCatalog(entitlementIds);
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

    /**
     * Sets IS_PRODUCT_DEFINED_OWNER to true and LAST_MODIFIED_AT to the current epoch milliseconds
     * for all listed entitlements in one UPDATE.
     */
    private static void markOwnerUpdateInEntitlementsCatalog(Long[] entitlementIds) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl("Entitlements");

        Criteria updateCriteria = new Criteria(Column.getColumn("Entitlements", "UNIQUE_ID"), entitlementIds, QueryConstants.IN);
        updateQuery.setCriteria(updateCriteria);

        updateQuery.setUpdateColumn("IS_PRODUCT_DEFINED_OWNER", true);
        updateQuery.setUpdateColumn("LAST_MODIFIED_AT", System.currentTimeMillis());

        Objects.requireNonNull(CommonUtil.getPersistence()).update(updateQuery);
    }

    // Adds the base left join query between the Entitlements and EntitlementVsOwner tables on UNIQUE_ID and ENTITLEMENT_ID
    public static void addEntitlementOwnerBaseJoin(SelectQuery selectQuery) {
        // Using LEFT_JOIN keeps entitlements that have no owner rows in the result.
        Join ownerJoin = new Join("Entitlements", "EntitlementVsOwner", new String[]{"UNIQUE_ID"}, new String[]{"ENTITLEMENT_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(ownerJoin);
        selectQuery.addSelectColumn(Column.getColumn("EntitlementVsOwner", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("EntitlementVsOwner", "ENTITLEMENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("EntitlementVsOwner", GRCUtils.getUserIdentifier("EntitlementVsOwner")));
    }

    /**
     * Turns a request parameter into the JIT enum by upper-casing it before valueOf, so letter
     * case in the input does not matter. Null or empty means no filter and returns null; any other
     * unknown text becomes a BAD_REQUEST.
     */
    public static JITConstants.JITPolicyAssociationStatus parseJITPolicyAssociationStatus(String jitPolicyAssociation) {
        if (jitPolicyAssociation == null || jitPolicyAssociation.isEmpty()) {
            return null;
        }
        try {
            return JITConstants.JITPolicyAssociationStatus.valueOf(jitPolicyAssociation.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new ADSException(ADSError.BAD_REQUEST, "Invalid JIT policy association request parameter");
        }
    }

    /**
     * SoD counterpart of the JIT parser, with the same rules: null or empty gives null, case is
     * ignored, and an unknown name is a BAD_REQUEST.
     */
    public static SODConstants.SODPolicyAssociationStatus parseSODPolicyAssociationStatus(String sodPolicyAssociation) {
        if (sodPolicyAssociation == null || sodPolicyAssociation.isEmpty()) {
            return null;
        }
        try {
            return SODConstants.SODPolicyAssociationStatus.valueOf(sodPolicyAssociation.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new ADSException(ADSError.BAD_REQUEST, "Invalid SoD policy association request parameter");
        }
    }


    /**
     * Chains Entitlements to APFAppConfig on APP_CONFIG_ID, then APFAppConfig to APFApplications
     * on APP_ID. extractBasicDetailsFromRow later follows this same chain with DataObject.getRow.
     */
    private static void addEntitlementBaseJoins(SelectQuery selectQuery) {
        Join appConfigJoin = new Join("Entitlements", "APFAppConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2);
        selectQuery.addJoin(appConfigJoin);
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
        // APP_ID on APFAppConfig is selected because the second join and the later application-row
        // lookup link through it.
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));

        Join applicationJoin = new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2);
        selectQuery.addJoin(applicationJoin);
        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "LOGO_CLASS"));
    }

    /**
     * Builds one summary with the keys id, name, description, type and directory. The type key is
     * present only when the category id is registered, and it holds the translated display name of
     * the category type.
     */
    private static JSONObject extractBasicDetailsFromRow(DataObject dataObject, Row entitlementRow) throws DataAccessException {
        JSONObject entitlementDetails = new JSONObject();
        entitlementDetails.put("id", entitlementRow.get("UNIQUE_ID"));
        entitlementDetails.put("name", entitlementRow.get("NAME"));
        entitlementDetails.put("description", entitlementRow.get("DESCRIPTION"));
        Long categoryId = entitlementRow.getLong("CATEGORY_ID");
        EntitlementCategory entitlementCategory = EntitlementCategoryRegistry.getEntitlementCategory(categoryId);
        if (entitlementCategory != null) {
            entitlementDetails.put("type", GRCUtils.translateI18N(entitlementCategory.getCategoryType().getDisplayName()));
        }
        // The app-config row is found through its link to this entitlement row, and the
        // application row through the app-config row, so each summary gets its own directory
        // details even when many entitlements are in the DataObject.
        Row appConfigRow = dataObject.getRow("APFAppConfig", entitlementRow);
        Row applicationRow = dataObject.getRow("APFApplications", appConfigRow);
        entitlementDetails.put("directory", APFDirectoryAPI.getFormattedAppConfigDetails(appConfigRow, applicationRow));
        return entitlementDetails;
    }

}
