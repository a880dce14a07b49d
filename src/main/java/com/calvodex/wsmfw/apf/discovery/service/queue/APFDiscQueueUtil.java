/*
 * Turns a discovery request into per-run process rows and decides which of them may start. Profile
 * ids are resolved for the requested app entities, enabled state and current endpoint, and their
 * mandatory profiles are read. registerDiscoveryProcess then inserts one
 * WAITING_FOR_INITIALIZATION row per profile, and persistDiscProcessDirectDependencies must come
 * after it because it reads the DISC_PROCESS_ID values of those inserted rows. It rewrites the
 * profile dependencies as a process-id map, stores it Base64-serialized in the database and in the
 * global Redis cache under the history id. updateAndGetDiscProcessIdsToSchedule reads that map
 * back and promotes waiting rows, while the remaining helpers answer status, stop and
 * child-process queries over the same tables.
 */
package com.calvodex.wsmfw.apf.discovery.service.queue;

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
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.cache.CacheMetaData;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.cache.APFCache;
import com.calvodex.wsmfw.apf.cache.APFCacheComponent;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscEntityStatus;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileJobExecutionType;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileStatus;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileWaitingMethod;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.input.APFDiscInput;
import com.calvodex.wsmfw.apf.discovery.task.APFDiscoveryTask;
import com.calvodex.wsmfw.apf.discovery.task.APFDiscoveryTaskInputModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.SerializationUtils;

/**
 * Holds no fields, so every method works only on its arguments, the persistence layer and the
 * shared cache; state passes between calls through the database rows and the cache entry keyed by
 * the discovery history id.
 */
public class APFDiscQueueUtil {

    /**
     * Two input shapes are accepted and the entity list wins: if getAppEntityIds() is non-empty
     * the attribute map is ignored. getAppEntityIds() must not be null, since isEmpty() is called
     * on it directly. In the attribute path the per-entity results are appended in map iteration
     * order, e.g. {7:[1,2], 9:[3]} gives the profiles of entity 7 followed by those of entity 9. A
     * non-null but empty map yields an empty list rather than an exception.
     */
    static List<Long> getDiscProfileIds(APFDiscInput discInputData) throws Exception {
        if (!discInputData.getAppEntityIds().isEmpty()) {
            return getDiscProfileIds(discInputData.getAppConfigId(), discInputData.getAppEntityIds().toArray(new Long[0]));
        }
        if (discInputData.getAppEntityIdVsAttributeIds() != null) {
            List<Long> discProfileIds = new ArrayList<>();
            for (Map.Entry<Long, List<Long>> entry : discInputData.getAppEntityIdVsAttributeIds().entrySet()) {
                discProfileIds.addAll(getDiscProfileIds(discInputData.getAppConfigId(), entry.getKey(), entry.getValue()));
            }
            return discProfileIds;
        }
        // Reached only when the entity list is empty and the attribute map is null.
        throw new APFDiscException("mandatory inputs not provided to get discProfileIds");
    }

    /**
     * Returns the matching profile ids in the order of the query, which is sorted on PRIORITY. A
     * query with no match throws, so this path never hands back an empty list.
     */
    private static List<Long> getDiscProfileIds(Long appConfigId, Long[] appEntityIds) throws Exception {
        DataObject discProfileDO = getDiscProfileDO(appConfigId, appEntityIds);
        if (discProfileDO.isEmpty()) {
            throw new APFDiscException("No discProfileIds configured for the given appEntityIds "+ Arrays.toString(appEntityIds));
        }
        Iterator<Row> discProfileItr = discProfileDO.getRows("APFDiscProfiles");
        List<Long> discProfileIds = new ArrayList<>();
        while (discProfileItr.hasNext()) {
            Row discProfileRow = discProfileItr.next();
            // DISC_PROFILE_ID is read as a Long, so the cast depends on the column being stored as
            // a big integer.
            discProfileIds.add((Long) discProfileRow.get("DISC_PROFILE_ID"));
        }
        return discProfileIds;
    }

    /**
     * Same as the array variant but filtered to one entity and a set of attribute ids; an empty
     * result throws with the entity id and attribute list in the message.
     */
    private static List<Long> getDiscProfileIds(Long appConfigId, Long appEntityId, List<Long> attributeIds) throws Exception {
        DataObject discProfileDO = getDiscProfileDO(appConfigId, appEntityId, attributeIds);
        if (discProfileDO.isEmpty()) {
            throw new APFDiscException("No discProfileIds available for the given appEntityId - attributeIds "+ appEntityId +attributeIds);
        }
        Iterator<Row> discProfileItr = discProfileDO.getRows("APFDiscProfiles");
        List<Long> discProfileIds = new ArrayList<>();
        while (discProfileItr.hasNext()) {
            Row discProfileRow = discProfileItr.next();
            discProfileIds.add((Long) discProfileRow.get("DISC_PROFILE_ID"));
        }
        return discProfileIds;
    }

    /**
     * Every join is INNER, so a profile is returned only if it has at least one attribute mapping,
     * at least one endpoint mapping and a full chain APFAppVsEntity → APFApplications →
     * APFAppConfig. A profile mapped to several endpoints or attributes can match through each of
     * them, but only mappings satisfying the criteria below survive.
     */
    private static DataObject getDiscProfileDO(Long appConfigId, Long appEntityId, List<Long> attributeIds) throws Exception {
        SelectQuery discProfileSQ = new SelectQueryImpl(Table.getTable("APFDiscProfiles"));

        discProfileSQ.addJoin(new Join("APFDiscProfiles", "APFDiscProfileVsAttributes", new String[]{"DISC_PROFILE_ID"}, new String[]{"DISC_PROFILE_ID"}, Join.INNER_JOIN));
        discProfileSQ.addJoin(new Join("APFDiscProfiles", "APFAppVsEntity", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
        discProfileSQ.addJoin(new Join("APFDiscProfiles", "APFDiscProfilesVsEndpoints", new String[]{"DISC_PROFILE_ID"}, new String[]{"DISC_PROFILE_ID"}, Join.INNER_JOIN));
        discProfileSQ.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
        discProfileSQ.addJoin(new Join("APFAppVsEntity", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        discProfileSQ.addJoin(new Join("APFApplications", "APFAppConfig", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));

        discProfileSQ.addSelectColumn(Column.getColumn("APFDiscProfiles", "DISC_PROFILE_ID"));
        discProfileSQ.addSelectColumn(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"));
        discProfileSQ.addSelectColumn(Column.getColumn("APFEntity", "ENTITY_ID"));
        discProfileSQ.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
        discProfileSQ.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));

        // Restricts the result to profiles mapped to the endpoint this process runs as, so the
        // same configuration can resolve to different profiles on different endpoints.
        long endpointId = ObjectFactory.getAPFEndpoint().getEndpointId();

        // All five conditions are ANDed: exact entity, current endpoint, any of the given
        // attributes, IS_ENABLED true and the given app config.
        Criteria criteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"), appEntityId, QueryConstants.EQUAL)
                .and(Column.getColumn("APFDiscProfilesVsEndpoints", "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL)
                .and(Column.getColumn("APFDiscProfileVsAttributes", "ATTRIBUTE_ID"), attributeIds.toArray(), QueryConstants.IN)
                .and(Column.getColumn("APFDiscProfiles", "IS_ENABLED"), true, QueryConstants.EQUAL)
                .and(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        discProfileSQ.setCriteria(criteria);

        // Sorting on PRIORITY gives callers the profile ids in priority order, which is the order
        // registerDiscoveryProcess later inserts rows in.
        SortColumn profilePrioritySort = new SortColumn(Column.getColumn("APFDiscProfiles", "PRIORITY"), true);
        discProfileSQ.addSortColumn(profilePrioritySort);

        return CommonUtil.getPersistence().get(discProfileSQ);
    }

    /**
     * Differs from the attribute variant only in dropping the APFDiscProfileVsAttributes join and
     * filter and matching several entities with IN, so profiles with no attribute mapping are
     * included here.
     */
    private static DataObject getDiscProfileDO(Long appConfigId, Long[] appEntityIds) throws Exception {
        SelectQuery discProfileSQ = new SelectQueryImpl(Table.getTable("APFDiscProfiles"));

        discProfileSQ.addJoin(new Join("APFDiscProfiles", "APFAppVsEntity", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
        discProfileSQ.addJoin(new Join("APFDiscProfiles", "APFDiscProfilesVsEndpoints", new String[]{"DISC_PROFILE_ID"}, new String[]{"DISC_PROFILE_ID"}, Join.INNER_JOIN));
        discProfileSQ.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
        discProfileSQ.addJoin(new Join("APFAppVsEntity", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        discProfileSQ.addJoin(new Join("APFApplications", "APFAppConfig", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));

        discProfileSQ.addSelectColumn(Column.getColumn("APFDiscProfiles", "DISC_PROFILE_ID"));
        discProfileSQ.addSelectColumn(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"));
        discProfileSQ.addSelectColumn(Column.getColumn("APFEntity", "ENTITY_ID"));
        discProfileSQ.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
        discProfileSQ.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));

        long endpointId = ObjectFactory.getAPFEndpoint().getEndpointId();

        Criteria criteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"), appEntityIds, QueryConstants.IN)
                .and(Column.getColumn("APFDiscProfilesVsEndpoints", "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL)
                .and(Column.getColumn("APFDiscProfiles", "IS_ENABLED"), true, QueryConstants.EQUAL)
                .and(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        discProfileSQ.setCriteria(criteria);

        SortColumn profilePrioritySort = new SortColumn(Column.getColumn("APFDiscProfiles", "PRIORITY"), true);
        discProfileSQ.addSortColumn(profilePrioritySort);

        return CommonUtil.getPersistence().get(discProfileSQ);
    }

    /**
     * Builds a map from each given profile to its direct mandatory profiles in one query. Profiles
     * with no mandatory rows are absent from the map rather than mapped to an empty list, and
     * mandatory profiles are not expanded further. Example: rows (5,2), (5,3), (6,2) give
     * {5:[2,3], 6:[2]}.
     */
    static Map<Long, List<Long>> getDiscProfileVsMandatoryDiscProfiles(List<Long> discProfileIds) throws DataAccessException {
        Map<Long, List<Long>> discProfileVsMandatoryDiscProfiles = new HashMap<>();
        DataObject discProfileVsMandatoryDiscProfileDO = getDiscProfileVsMandatoryDiscProfilesDO(discProfileIds.toArray(new Long[0]));
        Iterator<Row> discProfileVsMandatoryDiscProfileItr = discProfileVsMandatoryDiscProfileDO.getRows("APFDiscProfileVsMandatoryDiscProfile");
        while (discProfileVsMandatoryDiscProfileItr.hasNext()) {
            Row discProfileVsMandatoryDiscProfileRow = discProfileVsMandatoryDiscProfileItr.next();
            Long discProfileId = (Long) discProfileVsMandatoryDiscProfileRow.get("DISC_PROFILE_ID");
            Long mandatoryDiscProfileId = (Long) discProfileVsMandatoryDiscProfileRow.get("MANDATORY_DISC_PROFILE_ID");
            // putIfAbsent creates the list only on the first row of a profile, so later rows for
            // the same profile append to it.
            discProfileVsMandatoryDiscProfiles.putIfAbsent(discProfileId, new ArrayList<>());
            discProfileVsMandatoryDiscProfiles.get(discProfileId).add(mandatoryDiscProfileId);
        }
        return discProfileVsMandatoryDiscProfiles;
    }

    /**
     * Reads the whole mapping table filtered by DISC_PROFILE_ID IN the given ids; only the
     * dependent side is filtered, so the mandatory ids may be any profiles.
     */
    private static DataObject getDiscProfileVsMandatoryDiscProfilesDO(Long[] discProfileIds) throws DataAccessException {
        SelectQuery discProfileVsMandatoryDiscProfileSQ = new SelectQueryImpl(Table.getTable("APFDiscProfileVsMandatoryDiscProfile"));
        discProfileVsMandatoryDiscProfileSQ.addSelectColumn(Column.getColumn("APFDiscProfileVsMandatoryDiscProfile", "DISC_PROFILE_ID"));
        discProfileVsMandatoryDiscProfileSQ.addSelectColumn(Column.getColumn("APFDiscProfileVsMandatoryDiscProfile", "MANDATORY_DISC_PROFILE_ID"));

        Criteria criteria = new Criteria(Column.getColumn("APFDiscProfileVsMandatoryDiscProfile", "DISC_PROFILE_ID"), discProfileIds, QueryConstants.IN);

        discProfileVsMandatoryDiscProfileSQ.setCriteria(criteria);
        return CommonUtil.getPersistence().get(discProfileVsMandatoryDiscProfileSQ);
    }

    /**
     * Inserts one process row per profile id, all under the same history id, and returns the
     * DataObject from add. That returned object is what persistDiscProcessDirectDependencies
     * searches for DISC_PROCESS_ID, so it must be passed on rather than the object built here. A
     * profile id listed twice gets two rows.
     */
    static DataObject registerDiscoveryProcess(Long discHistoryId, List<Long> discProfileIds) throws DataAccessException {
        WritableDataObject discProcessDO = new WritableDataObject();

        for (Long discProfileId : discProfileIds) {
            Row discProcessRow = new Row("APFDiscHistoryVsDiscProfiles");
            discProcessRow.set("DISC_HISTORY_ID", discHistoryId);
            discProcessRow.set("DISC_PROFILE_ID", discProfileId);
            discProcessRow.set("PROFILE_STATUS", APFDiscProfileStatus.WAITING_FOR_INITIALIZATION.getStatusCode());
            // Taken per row, so rows inserted in one call can carry slightly different start
            // times.
            discProcessRow.set("START_TIME", System.currentTimeMillis());
            discProcessDO.addRow(discProcessRow);
        }
        return CommonUtil.getPersistence().add(discProcessDO);
    }

    /**
     * Converts profile dependencies into process dependencies for one history, then writes them
     * twice: as one Base64 string row in APFDiscHistoryVsDiscProcessDirectDependencies and as a
     * map in the global Redis cache under the history id as a string.
     * getDiscProcessDirectDependencies reads the cache first, so both copies must describe the
     * same map.
     */
    public static void persistDiscProcessDirectDependencies(DataObject registeredDiscProcessDO, Long discHistoryId, Map<Long, List<Long>> discProfileVsMandatoryDiscProfiles) throws DataAccessException {
        HashMap<Long, List<Long>> discProcessDirectDependencies = constructGetDiscProcessDirectDependencies(registeredDiscProcessDO, discProfileVsMandatoryDiscProfiles);
        // The declared HashMap type and its ArrayList values are Serializable, which
        // SerializationUtils.serialize needs.
        byte[] serializedDiscProcessDirectDependencyBytes = SerializationUtils.serialize(discProcessDirectDependencies);
        // The bytes are Base64-encoded so they fit in a string column;
        // getDiscProcessDirectDependencies reverses the two steps in the opposite order.
        String serializedDiscProcessDirectDependency = Base64.encodeBase64String(serializedDiscProcessDirectDependencyBytes);

        DataObject discProcessDirectDependencyDO = new WritableDataObject();
        Row row = new Row("APFDiscHistoryVsDiscProcessDirectDependencies");
        row.set("DISC_HISTORY_ID", discHistoryId);
        row.set("DIRECT_DEPENDENCY_DETAILS", serializedDiscProcessDirectDependency);

        discProcessDirectDependencyDO.addRow(row);
        CommonUtil.getPersistence().add(discProcessDirectDependencyDO);

        // Runs only after the insert returns; if the insert throws, nothing is cached.
        APFCache.put(CacheMetaData.CacheScope.GLOBAL, APFCacheComponent.REDIS, String.valueOf(discHistoryId), discProcessDirectDependencies, null);
    }

    /**
     * Maps each dependent profile to its process row and each mandatory profile list to the
     * process ids of rows registered in the same call. Example: registered rows profile 5 →
     * process 101, 2 → 102, 3 → 103 with {5:[2,3]} give {101:[102,103]}. Every key of the profile
     * map must have been registered, since its row is read without a null check; mandatory
     * profiles that were not registered match no row and are left out of the list.
     */
    private static HashMap<Long, List<Long>> constructGetDiscProcessDirectDependencies(DataObject registeredDiscProcessDO, Map<Long, List<Long>> discProfileVsMandatoryDiscProfiles) throws DataAccessException {
        HashMap<Long, List<Long>> discProcessDirectDependencies = new HashMap<>();

        for (Map.Entry<Long, List<Long>> discProfileVsMandatoryDiscProfile: discProfileVsMandatoryDiscProfiles.entrySet()) {
            Criteria childDiscProfileCriteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROFILE_ID"), discProfileVsMandatoryDiscProfile.getKey(), QueryConstants.EQUAL);
            Row discHistoryVsDiscProfileRow = registeredDiscProcessDO.getRow("APFDiscHistoryVsDiscProfiles", childDiscProfileCriteria);
            long childDiscProcessId = (long) discHistoryVsDiscProfileRow.get("DISC_PROCESS_ID");

            // The entry is created before the mandatory lookup, so a dependent process still gets
            // a key even when none of its mandatory profiles were registered.
            discProcessDirectDependencies.put(childDiscProcessId, new ArrayList<>());

            Criteria parentDiscProfileCriteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROFILE_ID"), discProfileVsMandatoryDiscProfile.getValue().toArray(new Long[0]), QueryConstants.IN);
            Iterator<Row> childDiscProcessItr = registeredDiscProcessDO.getRows("APFDiscHistoryVsDiscProfiles", parentDiscProfileCriteria);
            // The rows visited here are those of the mandatory processes; each of their
            // DISC_PROCESS_IDs is appended to the dependent process's list.
            childDiscProcessItr.forEachRemaining((Row childDiscProcessRow) -> {
                Long parentDiscProcessId = (Long) childDiscProcessRow.get("DISC_PROCESS_ID");
                discProcessDirectDependencies.get(childDiscProcessId).add(parentDiscProcessId);
            });

        }
        return discProcessDirectDependencies;
    }

    /**
     * One lock name per app config, e.g. 42 gives DISCOVERY_QUEUE_ADDITION_LOCK_42, so runs for
     * different configurations do not share a name; a null id yields the suffix "null".
     */
    public static String getDiscoveryQueueLockName(Long appConfigId) {
        return "DISCOVERY_QUEUE_ADDITION_LOCK_" + appConfigId;
    }

    /**
     * Promotes rows of one history whose status is waiting and whose mandatory processes have all
     * succeeded. A promoted row becomes STARTED and is returned with its profile's execution type,
     * unless its profile is already running for the app config and parallel runs are not allowed.
     * In that case the waiting method decides between ADDED_TO_QUEUE and
     * WAITING_FOR_DEPENDANT_PROFILE_COMPLETION. The running list is read once before the loop, so
     * rows started during this call are not added to it.
     */
    static Map<Long, APFDiscProfileJobExecutionType> updateAndGetDiscProcessIdsToSchedule(Long appConfigId, Long discHistoryId, APFDiscProfileWaitingMethod discProfileWaitingMethod) throws DataAccessException, APFDiscException {
        Map<Long, APFDiscProfileJobExecutionType> discProcessIdsToSchedule = new HashMap<>();
        List<Long> runningDiscProfileIds = getRunningDiscProfileIds(appConfigId);
        Map<Long, List<Long>> discProcessDirectDependencies = getDiscProcessDirectDependencies(discHistoryId);
        DataObject discProcessDO = getDiscProcessDO(discHistoryId);
        Iterator<Row> discProcessItr = discProcessDO.getRows("APFDiscHistoryVsDiscProfiles");

        while (discProcessItr.hasNext()) {
            Row discProcessRow = discProcessItr.next();
            // Passing the process row fetches the APFDiscProfiles row joined to it in
            // getDiscProcessDO, which carries PROFILE_EXECUTION_TYPE.
            Row discProfileRow = discProcessDO.getRow("APFDiscProfiles", discProcessRow);
            long discProfileId = (long) discProcessRow.get("DISC_PROFILE_ID");
            long discProcessId = (long) discProcessRow.get("DISC_PROCESS_ID");
            int profileStatus = (int) discProcessRow.get("PROFILE_STATUS");
            int profileExecutionType = (int) discProfileRow.get("PROFILE_EXECUTION_TYPE");
            APFDiscProfileStatus discProfileStatus = APFDiscProfileStatus.getStatus(profileStatus);
            APFDiscProfileJobExecutionType discProfileJobExecutionType = APFDiscProfileJobExecutionType.getScheduleType(profileExecutionType);

            if (discProfileStatus.isWaiting() && isDiscProcessEligibleToSchedule(discProcessDO, discProcessDirectDependencies, discProcessId)) {
                boolean isProfileRunningAlready = runningDiscProfileIds.contains(discProfileId);
                // ALLOW_PARALLEL_EXECUTION skips the already-running check entirely, so such a row
                // is started even if another history runs the same profile.
                boolean allowParallelExecution =  discProfileWaitingMethod == APFDiscProfileWaitingMethod.ALLOW_PARALLEL_EXECUTION;

                if (isProfileRunningAlready && !allowParallelExecution) {
                    // Only the two waiting methods below are handled here; any other value throws
                    // before the final update, so none of the row changes of this call are
                    // written.
                    switch (discProfileWaitingMethod) {
                        case QUEUE_AND_START_PROFILE_AGAIN:
                            discProcessRow.set("PROFILE_STATUS", APFDiscProfileStatus.ADDED_TO_QUEUE.getStatusCode());
                            discProcessRow.set("REMARKS", "apf.discovery.status.queued");
                            break;
                        case DO_NOT_RESTART:
                            // Rows left in this status are the ones getWaitingDiscProcessDO and
                            // getQueuedOrWaitingDiscProcessDO later look up by profile.
                            discProcessRow.set("PROFILE_STATUS", APFDiscProfileStatus.WAITING_FOR_DEPENDANT_PROFILE_COMPLETION.getStatusCode());
                            discProcessRow.set("REMARKS", "apf.discovery.status.queued");
                            break;
                        default:
                            throw new APFDiscException("Invalid discProfileWaitingMethod provided to update discProcessId");
                    }
                } else {
                    discProcessRow.set("PROFILE_STATUS", APFDiscProfileStatus.STARTED.getStatusCode());
                    discProcessRow.set("REMARKS", "apf.discovery.status.running");
                    // Only rows marked STARTED are returned for scheduling; rows marked queued or
                    // waiting are written but not returned.
                    discProcessIdsToSchedule.put(discProcessId, discProfileJobExecutionType);
                }
                // updateRow marks the changed row so the single update after the loop writes it;
                // rows that were skipped stay untouched.
                discProcessDO.updateRow(discProcessRow);
            }
        }
        // All status changes of this history are written in one persistence call after the loop.
        CommonUtil.getPersistence().update(discProcessDO);
        return discProcessIdsToSchedule;
    }

    /**
     * A process with no entry in the dependency map is eligible only while its own row is still
     * WAITING_FOR_INITIALIZATION. A process with an entry is eligible when no row among its
     * mandatory processes has a status other than SUCCESS; its own status is left to the caller.
     * Example: mandatory [102,103] with 102 SUCCESS and 103 STARTED matches row 103, so the result
     * is false.
     */
    private static boolean isDiscProcessEligibleToSchedule(DataObject discProcessDO, Map<Long, List<Long>> discProcessVsMandatoryDiscProcess, Long discProcessId) throws DataAccessException {
        if (!discProcessVsMandatoryDiscProcess.containsKey(discProcessId)) {
            Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "PROFILE_STATUS"), APFDiscProfileStatus.WAITING_FOR_INITIALIZATION.getStatusCode(), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROCESS_ID"), discProcessId, QueryConstants.EQUAL));
            return (discProcessDO.getRow("APFDiscHistoryVsDiscProfiles", criteria) != null);
        }

        Long[] mandatoryDiscProcessIds = discProcessVsMandatoryDiscProcess.get(discProcessId).toArray(new Long[0]);
        int discProfileSuccessStatus = APFDiscProfileStatus.SUCCESS.getStatusCode();
        Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROCESS_ID"), mandatoryDiscProcessIds, QueryConstants.IN)
                .and(new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "PROFILE_STATUS"), discProfileSuccessStatus, QueryConstants.NOT_EQUAL));

        Iterator<Row> mandatoryDiscProcessRow = discProcessDO.getRows("APFDiscHistoryVsDiscProfiles", criteria);
        // Any matching row means some mandatory process has not succeeded.
        return !mandatoryDiscProcessRow.hasNext();
    }

    /**
     * Collects the profile ids of every process in a running status across all histories of the
     * app config; a profile running in two histories appears twice, which contains() in the caller
     * tolerates.
     */
    static List<Long> getRunningDiscProfileIds(Long appConfigId) throws DataAccessException {
        List<Long> runningDiscProfileIds = new ArrayList<>();
        DataObject discProfileRunningDO = getDiscProcessRunningDO(appConfigId);
        Iterator<Row> discProfileRunningItr = discProfileRunningDO.getRows("APFDiscHistoryVsDiscProfiles");
        while (discProfileRunningItr.hasNext()) {
            Row discHistoryVsDiscProfileRow = discProfileRunningItr.next();
            runningDiscProfileIds.add((Long) discHistoryVsDiscProfileRow.get("DISC_PROFILE_ID"));
        }
        return runningDiscProfileIds;
    }

    private static DataObject getDiscProcessRunningDO(Long appConfigId) throws DataAccessException {
        SelectQuery discProfileRunningSQ = new SelectQueryImpl(Table.getTable("APFDiscHistoryVsDiscProfiles"));
        discProfileRunningSQ.addJoin(new Join("APFDiscHistoryVsDiscProfiles", "APFDiscHistory", new String[]{"DISC_HISTORY_ID"}, new String[]{"DISC_HISTORY_ID"}, Join.INNER_JOIN));

        discProfileRunningSQ.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROCESS_ID"));
        discProfileRunningSQ.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROFILE_ID"));
        discProfileRunningSQ.addSelectColumn(Column.getColumn("APFDiscHistory", "DISC_HISTORY_ID"));

        // Turns the enum set from getRunningStatus into status codes so it can be used in an IN
        // filter.
        Integer[] discProfileRunningStatus = APFDiscProfileStatus.getRunningStatus().stream().map(APFDiscProfileStatus::getStatusCode).toArray(Integer[]::new);

        // The join to APFDiscHistory is what lets the filter use APP_CONFIG_ID, since the process
        // rows carry only the history id.
        Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "PROFILE_STATUS"), discProfileRunningStatus, QueryConstants.IN)
                .and(new Criteria(Column.getColumn("APFDiscHistory", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
        discProfileRunningSQ.setCriteria(criteria);

        return CommonUtil.getPersistence().get(discProfileRunningSQ);
    }

    /**
     * Read-through cache of the map from process id to mandatory process ids for a history. On a
     * miss the database row is decoded and cached. When there is no row, an empty map is cached so
     * later calls skip the database. The cast assumes the cache holds the HashMap shape written by
     * persistDiscProcessDirectDependencies.
     */
    public static HashMap<Long, List<Long>> getDiscProcessDirectDependencies(Long discHistoryId) throws DataAccessException {
        HashMap<Long, List<Long>> discProcessVsDirectDependency = (HashMap<Long, List<Long>>) APFCache.get(CacheMetaData.CacheScope.GLOBAL, APFCacheComponent.REDIS, String.valueOf(discHistoryId));
        if (discProcessVsDirectDependency != null) {
            return discProcessVsDirectDependency;
        }

        DataObject discProcessDirectDependenciesDO = getDiscProcessDirectDependenciesDO(discHistoryId);
        if (discProcessDirectDependenciesDO.isEmpty()) {
            discProcessVsDirectDependency = new HashMap<>();
            APFCache.put(CacheMetaData.CacheScope.GLOBAL, APFCacheComponent.REDIS, String.valueOf(discHistoryId), discProcessVsDirectDependency, null);
            return discProcessVsDirectDependency;
        }

        // One row per history is written by persistDiscProcessDirectDependencies, so the first row
        // is the one used.
        Row discProcessDirectDependencyRow = discProcessDirectDependenciesDO.getFirstRow("APFDiscHistoryVsDiscProcessDirectDependencies");
        String encodedDiscProcessDirectDependency = (String) discProcessDirectDependencyRow.get("DIRECT_DEPENDENCY_DETAILS");
        byte[] serializedDiscProcessDirectDependencyBytes = Base64.decodeBase64(encodedDiscProcessDirectDependency);
        discProcessVsDirectDependency = SerializationUtils.deserialize(serializedDiscProcessDirectDependencyBytes);
        APFCache.put(CacheMetaData.CacheScope.GLOBAL, APFCacheComponent.REDIS, String.valueOf(discHistoryId), discProcessVsDirectDependency, null);
        return discProcessVsDirectDependency;
    }

    /**
     * Fetches the serialized dependency row for a single history id.
     */
    private static DataObject getDiscProcessDirectDependenciesDO(Long discHistoryId) throws DataAccessException {
        SelectQuery discProcessDirectDependencySQ = new SelectQueryImpl(Table.getTable("APFDiscHistoryVsDiscProcessDirectDependencies"));

        discProcessDirectDependencySQ.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProcessDirectDependencies", "DISC_HISTORY_ID"));
        discProcessDirectDependencySQ.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProcessDirectDependencies", "DIRECT_DEPENDENCY_DETAILS"));

        Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProcessDirectDependencies", "DISC_HISTORY_ID"), discHistoryId, QueryConstants.EQUAL);
        discProcessDirectDependencySQ.setCriteria(criteria);

        return CommonUtil.getPersistence().get(discProcessDirectDependencySQ);
    }

    /**
     * Returns every process row of a history with its profile and app-entity rows, all columns, so
     * callers can walk process → profile → app entity with getRow using a row as the relation. The
     * inner joins drop any process whose profile has no APFAppVsEntity match.
     */
    static DataObject getDiscProcessDO(Long discHistoryId) throws DataAccessException {
        SelectQuery discProcessSQ = new SelectQueryImpl(Table.getTable("APFDiscHistoryVsDiscProfiles"));
        discProcessSQ.addJoin(new Join("APFDiscHistoryVsDiscProfiles", "APFDiscProfiles", new String[]{"DISC_PROFILE_ID"}, new String[]{"DISC_PROFILE_ID"}, Join.INNER_JOIN));
        discProcessSQ.addJoin(new Join("APFDiscProfiles", "APFAppVsEntity", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
        discProcessSQ.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "*"));
        discProcessSQ.addSelectColumn(Column.getColumn("APFDiscProfiles", "*"));
        discProcessSQ.addSelectColumn(Column.getColumn("APFAppVsEntity", "*"));

        Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_HISTORY_ID"), discHistoryId, QueryConstants.EQUAL);
        discProcessSQ.setCriteria(criteria);

        return CommonUtil.getPersistence().get(discProcessSQ);
    }

    /**
     * Flattens the task model into string entries for a job. DISC_PROCESS_IDS holds the toString
     * form of getDiscProcessIds(), e.g. "[101, 102]" for a java.util List of 101 and 102, so
     * whatever reads it must parse that form. getAppConfigId() and getDiscHistoryId() must be
     * non-null because toString is called on them.
     */
    static HashMap<String, String> convertTaskInputModelToJobInputMap(APFDiscoveryTaskInputModel taskInputModel) {
        HashMap<String, String> jobInputMap = new HashMap<>();
        jobInputMap.put("JOB_SOURCE_CLASS", APFDiscoveryTask.class.getName());
        jobInputMap.put("APP_CONFIG_ID", taskInputModel.getAppConfigId().toString());
        jobInputMap.put("DISC_REF_ID", taskInputModel.getRefId());
        jobInputMap.put("DISCOVERY_HISTORY_ID", taskInputModel.getDiscHistoryId().toString());
        jobInputMap.put("DISC_PROCESS_IDS", taskInputModel.getDiscProcessIds().toString());
        jobInputMap.put("ZUID", taskInputModel.getCurrentUserId());

        return jobInputMap;
    }

    /**
     * Looks up the profile of one process by its id; the id is expected to exist, because the row
     * is read without a null check.
     */
    static Long getDiscProfileId(Long discProcessId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFDiscHistoryVsDiscProfiles"));
        selectQuery.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROCESS_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROFILE_ID"));

        Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROCESS_ID"), discProcessId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);

        DataObject discProcessDO = CommonUtil.getPersistence().get(selectQuery);
        // The same criteria is applied again to the fetched DataObject to pick the single row.
        return (Long) discProcessDO.getRow("APFDiscHistoryVsDiscProfiles", criteria).get("DISC_PROFILE_ID");
    }

    /**
     * Finds processes of one profile, across all histories of the app config, that were parked as
     * WAITING_FOR_DEPENDANT_PROFILE_COMPLETION by the DO_NOT_RESTART branch of
     * updateAndGetDiscProcessIdsToSchedule.
     */
    static DataObject getWaitingDiscProcessDO(Long appConfigId, Long discProfileId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFDiscHistoryVsDiscProfiles"));
        selectQuery.addJoin(new Join("APFDiscHistoryVsDiscProfiles", "APFDiscHistory", new String[]{"DISC_HISTORY_ID"}, new String[]{"DISC_HISTORY_ID"}, Join.INNER_JOIN));

        selectQuery.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROCESS_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_HISTORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFDiscHistory", "DISC_HISTORY_ID"));

        int waitingForDependantProfileCompletionStatusCode = APFDiscProfileStatus.WAITING_FOR_DEPENDANT_PROFILE_COMPLETION.getStatusCode();
        Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROFILE_ID"), discProfileId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("APFDiscHistory", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "PROFILE_STATUS"), waitingForDependantProfileCompletionStatusCode, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);

        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * Inverts child → mandatory parents into parent → children, giving every id in the input a
     * key, even with an empty list. Example: {101:[102,103], 104:[102]} gives {101:[],
     * 102:[101,104], 103:[101], 104:[]}. A parent listed twice for the same child yields that
     * child twice.
     */
    static Map<Long, List<Long>> getDiscProcessVsChildDiscProcess(Map<Long, List<Long>> discProcessVsMandatoryDiscProcess) {
        Map<Long, List<Long>> discProcessVsChildDiscProcess = new HashMap<>();

        for (Map.Entry<Long, List<Long>> discProcessVsMandatoryDiscProcessEntry: discProcessVsMandatoryDiscProcess.entrySet()){
            Long childDiscProcess = discProcessVsMandatoryDiscProcessEntry.getKey();

            if (!discProcessVsChildDiscProcess.containsKey(childDiscProcess)) {
                discProcessVsChildDiscProcess.put(childDiscProcess, new ArrayList<>());
            }

            for (Long parentProfile : discProcessVsMandatoryDiscProcessEntry.getValue()) {

                if (!discProcessVsChildDiscProcess.containsKey(parentProfile)) {
                    discProcessVsChildDiscProcess.put(parentProfile, new ArrayList<>());
                }
                discProcessVsChildDiscProcess.get(parentProfile).add(childDiscProcess);
            }
        }

        return discProcessVsChildDiscProcess;
    }

    /**
     * Same lookup as getWaitingDiscProcessDO but also matching ADDED_TO_QUEUE, so it returns the
     * rows set by either held-back branch of updateAndGetDiscProcessIdsToSchedule.
     */
    static DataObject getQueuedOrWaitingDiscProcessDO(Long appConfigId, Long discProfileId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFDiscHistoryVsDiscProfiles"));
        selectQuery.addJoin(new Join("APFDiscHistoryVsDiscProfiles", "APFDiscHistory", new String[]{"DISC_HISTORY_ID"}, new String[]{"DISC_HISTORY_ID"}, Join.INNER_JOIN));

        selectQuery.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROCESS_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_HISTORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFDiscHistory", "DISC_HISTORY_ID"));

        Integer[] queuedOrWaitingDiscProfileStatus = new Integer[]{APFDiscProfileStatus.ADDED_TO_QUEUE.getStatusCode(), APFDiscProfileStatus.WAITING_FOR_DEPENDANT_PROFILE_COMPLETION.getStatusCode()};

        Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROFILE_ID"), discProfileId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("APFDiscHistory", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "PROFILE_STATUS"), queuedOrWaitingDiscProfileStatus, QueryConstants.IN));
        selectQuery.setCriteria(criteria);

        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * Rolls process statuses up to one status per app entity and keeps only entities whose
     * rolled-up status isCompleted; entities still in progress are left out of the result.
     */
    static Map<Long, APFDiscEntityStatus> getEntityDiscoveryStatus(Long discHistoryId) throws DataAccessException, APFDiscException {
        DataObject discProcessDO = getDiscProcessDO(discHistoryId);
        Map<Long, APFDiscEntityStatus> discEntityStatusMap = getDiscEntityStatus(discProcessDO);
        return discEntityStatusMap.entrySet().stream()
                .filter(entityStatus -> entityStatus.getValue().isCompleted())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Same roll-up, narrowed to the app entity of the given process; the result is empty unless
     * that entity's rolled-up status is completed.
     */
    static Map<Long, APFDiscEntityStatus> getEntityDiscoveryStatus(Long discHistoryId, Long discProcessId) throws DataAccessException, APFDiscException {
        DataObject discProcessDO = getDiscProcessDO(discHistoryId);
        Map<Long, APFDiscEntityStatus> discEntityStatusMap = getDiscEntityStatus(discProcessDO);
        Long appEntityId = getAppEntityId(discProcessId, discProcessDO);
        return discEntityStatusMap.entrySet().stream()
                .filter(entityStatus -> entityStatus.getValue().isCompleted())
                .filter(entityStatus -> entityStatus.getKey().equals(appEntityId))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Walks process row → joined profile row → joined app-entity row inside a DataObject shaped
     * like getDiscProcessDO's result.
     */
    private static Long getAppEntityId(Long discProcessId, DataObject discProcessVsAppEntityDO) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROCESS_ID"), discProcessId, QueryConstants.EQUAL);
        Row discHistoryVsDiscProfileRow = discProcessVsAppEntityDO.getRow("APFDiscHistoryVsDiscProfiles", criteria);
        Row discProfileRow = discProcessVsAppEntityDO.getRow("APFDiscProfiles", discHistoryVsDiscProfileRow);
        Row appVsEntityRow = discProcessVsAppEntityDO.getRow("APFAppVsEntity", discProfileRow);
        return (Long) appVsEntityRow.get("APP_ENTITY_ID");
    }

    /**
     * For each app entity, the first status seen is stored and is replaced only by a later status
     * with a strictly higher getPriority(), so on equal priority the earliest row wins. An
     * unmapped profile status throws from the helper and aborts the whole roll-up.
     */
    private static Map<Long, APFDiscEntityStatus> getDiscEntityStatus(DataObject discProcessVsAppEntityDO) throws DataAccessException, APFDiscException {
        Map<Long, APFDiscEntityStatus> discEntityStatusMap = new HashMap<>();

        Iterator<Row> discProcessVsAppEntityItr = discProcessVsAppEntityDO.getRows("APFDiscHistoryVsDiscProfiles");
        while (discProcessVsAppEntityItr.hasNext()) {
            Row discHistoryVsDiscProfileRow = discProcessVsAppEntityItr.next();
            Row discProfileRow = discProcessVsAppEntityDO.getRow("APFDiscProfiles", discHistoryVsDiscProfileRow);
            Row appVsEntityRow = discProcessVsAppEntityDO.getRow("APFAppVsEntity", discProfileRow);
            Long appEntityId = (Long) appVsEntityRow.get("APP_ENTITY_ID");

            int profileStatus = (int) discHistoryVsDiscProfileRow.get("PROFILE_STATUS");
            APFDiscProfileStatus discProfileStatus = APFDiscProfileStatus.getStatus(profileStatus);

            APFDiscEntityStatus discEntityStatus = getDiscEntityStatus(discProfileStatus);
            discEntityStatusMap.putIfAbsent(appEntityId, discEntityStatus);
            if (discEntityStatus.getPriority() > discEntityStatusMap.get(appEntityId).getPriority()) {
                discEntityStatusMap.put(appEntityId, discEntityStatus);
            }
        }
        return discEntityStatusMap;
    }

    /**
     * Checks run in a fixed order, so a status answering true to several predicates takes the
     * first match: stopped, then failed, then success.
     */
    private static APFDiscEntityStatus getDiscEntityStatus(APFDiscProfileStatus discProfileStatus) throws APFDiscException {
        if (discProfileStatus.isStopped()) {
            return APFDiscEntityStatus.STOPPED;
        }
        if (discProfileStatus.isFailed()) {
            return APFDiscEntityStatus.FAILED;
        }
        if (discProfileStatus.isSuccess()) {
            return APFDiscEntityStatus.SUCCESS;
        }
        // Every queued, waiting or running state counts as RUNNING at entity level.
        if (discProfileStatus.isQueued() || discProfileStatus.isWaiting() ||
                discProfileStatus.isWaitingForDependantProfileCompletion() || discProfileStatus.isRunning()) {
            return APFDiscEntityStatus.RUNNING;
        }
        throw new APFDiscException("Invalid discProfileStatus provided to get discEntityStatus");
    }

    /**
     * Returns, in DataObject iteration order, the process ids of rows in the given DataObject
     * whose status is not in getCompletedStatus, i.e. the ones a stop request still has to act on.
     */
    static Queue<Long> getDiscProcessIdsToStopDiscProcess (DataObject discProcessDO) throws DataAccessException {
        Queue<Long> stoppableDiscProcessIds = new LinkedList<>();
        Integer[] discProfileCompletedStatus = APFDiscProfileStatus.getCompletedStatus().stream().map(APFDiscProfileStatus::getStatusCode).toArray(Integer[]::new);
        Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "PROFILE_STATUS"), discProfileCompletedStatus, QueryConstants.NOT_IN);
        Iterator<Row> runningDiscProfileItr = discProcessDO.getRows("APFDiscHistoryVsDiscProfiles", criteria);

        while (runningDiscProfileItr.hasNext()){
            stoppableDiscProcessIds.add((Long) runningDiscProfileItr.next().get("DISC_PROCESS_ID"));
        }
        return stoppableDiscProcessIds;
    }

    static Iterator<Row> getChildDiscProcessItr(DataObject discProcessDO, Long parentDiscProcessId, Map<Long, List<Long>> discProcessVsChildDiscProcess) throws DataAccessException {
        // A parent with no entry in the inverted map falls back to an empty id array, so the IN
        // filter is built from no ids.
        Long[] childDiscProcessIds = discProcessVsChildDiscProcess.getOrDefault(parentDiscProcessId, new ArrayList<>()).toArray(new Long[0]);
        Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROCESS_ID"), childDiscProcessIds, QueryConstants.IN);
        Iterator<Row> discProcessItr = discProcessDO.getRows("APFDiscHistoryVsDiscProfiles", criteria);
        return discProcessItr;
    }

    /**
     * Unlike getDiscProfileDO, ignores IS_ENABLED and the endpoint mapping, returning every
     * profile of the app config. The join here goes from APFAppVsEntity straight to APFAppConfig
     * on APP_ID. A persistence failure is rethrown as APFDiscException with the app config id in
     * the message.
     */
    public static List<Long> getAllDiscProfileIds(Long appConfigId) throws APFDiscException {
        SelectQuery discProfileSQ = new SelectQueryImpl(Table.getTable("APFDiscProfiles"));

        discProfileSQ.addJoin(new Join("APFDiscProfiles", "APFAppVsEntity", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
        discProfileSQ.addJoin(new Join("APFAppVsEntity", "APFAppConfig", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));

        discProfileSQ.addSelectColumn(Column.getColumn("APFDiscProfiles", "DISC_PROFILE_ID"));
        discProfileSQ.addSelectColumn(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"));
        discProfileSQ.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));

        Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);

        discProfileSQ.setCriteria(criteria);

        List<Long> discProfileIds = new ArrayList<>();
        try {
            DataObject discProfileDO = CommonUtil.getPersistence().get(discProfileSQ);
            Iterator<Row> discProfileItr = discProfileDO.getRows("APFDiscProfiles");
            while (discProfileItr.hasNext()) {
                Row discProfileRow = discProfileItr.next();
                discProfileIds.add((Long) discProfileRow.get("DISC_PROFILE_ID"));
            }
        } catch (DataAccessException e) {
            throw new APFDiscException("Exception occurred while fetching all discProfileIds for appConfigId: "+appConfigId,e);
        }

        return discProfileIds;
    }

    /**
     * Expands the given profiles through all reachable mandatory profiles, recording for each one
     * its direct mandatory list rather than a flattened one. The visited list is shared across
     * roots, so each profile is expanded once. Example: all = {5:[2], 2:[1], 6:[2]} with input
     * [5,6] gives {2:[1], 5:[2], 6:[2]}; profile 2 appears although it was not requested, and 1
     * has no key.
     */
    public static Map<Long, List<Long>> getMandatoryDiscProfilesForGivenProfiles(List<Long> discProfileIds,Map<Long, List<Long>> allDiscProfileVsMandatoryDiscProfiles) {
        Map<Long, List<Long>> discProfileVsMandatoryDiscProfiles = new HashMap<>();
        List<Long> visitedDiscProfileIds = new ArrayList<>();

        for(Long discProfileId :discProfileIds){
            getRecursiveMandatoryDiscProfiles(discProfileId,allDiscProfileVsMandatoryDiscProfiles,discProfileVsMandatoryDiscProfiles,visitedDiscProfileIds);
        }

        return discProfileVsMandatoryDiscProfiles;
    }

    /**
     * Marking a profile visited before descending stops cycles: with 3 → 4 → 3 the second visit of
     * 3 returns at once. Recursion depth grows with the longest mandatory chain.
     */
    private static void getRecursiveMandatoryDiscProfiles(Long discProfileId,Map<Long, List<Long>> allDiscProfileVsMandatoryDiscProfiles,
                                                          Map<Long, List<Long>> discProfileVsMandatoryDiscProfiles, List<Long> visitedDiscProfileIds) {
        if(visitedDiscProfileIds.contains(discProfileId)){
            return;
        }
        visitedDiscProfileIds.add(discProfileId);

        List<Long> mandatoryDiscProfiles = allDiscProfileVsMandatoryDiscProfiles.get(discProfileId);

        if(mandatoryDiscProfiles != null && !mandatoryDiscProfiles.isEmpty()) {
            for(Long mandatoryDiscProfileId : mandatoryDiscProfiles){

                // Recursing before recording means deeper profiles get their entries first; the
                // contains check keeps a mandatory id that appears twice in the source list from
                // being recorded twice.
                getRecursiveMandatoryDiscProfiles(mandatoryDiscProfileId,allDiscProfileVsMandatoryDiscProfiles,discProfileVsMandatoryDiscProfiles,visitedDiscProfileIds);
                discProfileVsMandatoryDiscProfiles.putIfAbsent(discProfileId,new ArrayList<Long>());
                if(!discProfileVsMandatoryDiscProfiles.get(discProfileId).contains(mandatoryDiscProfileId)){

                    discProfileVsMandatoryDiscProfiles.get(discProfileId).add(mandatoryDiscProfileId);
                }
            }
        } else {
            // Profiles with no mandatory profiles get no key in the result map.
            return;
        }
    }
}
