/*
 * Helpers shared by the action framework. Five methods look up the APF_AMF_IMPL implementation and
 * delegate to it. Three methods build job parameters, create one-time or repetitive schedules and
 * cache per-job inputs under JOB_INPUTS_<schedule name>. Further helpers build cache keys for
 * limited-data-sync and stop-signal flags. The scheduling methods catch and log failures instead
 * of throwing them. When a one-time job is not created, its cached inputs are removed again.
 */
package com.calvodex.wsmfw.apf.acf.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.interfaces.APFACFInterface;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAMCommonUtil {

    private static final Logger LOGGER = Logger.getLogger(APFAMCommonUtil.class.getName());
    public static final Long HEADERS = (long) 1000;
    public static final Long AUTH_HEADERS = (long) 1500;
    public static final Long QUERY_PARAMS = (long) 2000;
    public static final Long BODY_CONTENT = (long) 3000;

    public static final String APF_DS_PREFIX = "apf-ds-";

    /**
     * 24*3600L = 86400.
     */
    public static final Long DEFAULT_TIMEOUT = 24*3600L;

    /**
     * Like the four methods after it, this looks up APF_AMF_IMPL again on every call, falls back
     * to getImpl with true when the first lookup gives null, and forwards to the interface method
     * of the same name.
     */
    public static String getCommonSpaceName() throws Exception {
        ObjectFactory objectFactory = ObjectFactory.getInstance();
        APFACFInterface amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL");
        if (amfInterface == null) {
            amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL", true);
        }

        return amfInterface.getCommonSpaceName();
    }

    public static Persistence getCommonDBPersistence() throws Exception {
        ObjectFactory objectFactory = ObjectFactory.getInstance();
        APFACFInterface amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL");
        if (amfInterface == null) {
            amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL", true);
        }

        return amfInterface.getCommonDBPersistence();
    }

    public static String getThreadPoolName(String moduleName) throws Exception {
        ObjectFactory objectFactory = ObjectFactory.getInstance();
        APFACFInterface amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL");
        if (amfInterface == null) {
            amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL", true);
        }

        return amfInterface.getThreadPoolName(moduleName);
    }

    public static boolean stopQueue(boolean isRetry) throws Exception {
        ObjectFactory objectFactory = ObjectFactory.getInstance();
        APFACFInterface amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL");
        if (amfInterface == null) {
            amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL", true);
        }

        return amfInterface.stopQueue(isRetry);
    }

    public static boolean processCleaning(long referenceActionId, boolean isEvent) throws Exception {
        ObjectFactory objectFactory = ObjectFactory.getInstance();
        APFACFInterface amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL");
        if (amfInterface == null) {
            amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL", true);
        }

        return amfInterface.processCleaning(referenceActionId, isEvent);
    }

    public enum ExecutableActionGroupType {
        SINGLE, BULK, UNKNOWN;

        /**
         * Maps 0 to SINGLE and 1 to BULK; any other value, for example 2 or -1, gives UNKNOWN.
         */
        public static ExecutableActionGroupType of(int c) {
            switch (c) {
                case 0:
                    return SINGLE;
                case 1:
                    return BULK;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * Prefix of the cache key for a job's inputs. For the schedule "syncA" the key is
     * JOB_INPUTS_syncA.
     */
    public static final String JOB_INPUTS = "JOB_INPUTS";

    /**
     * Never throws. On failure it returns an empty JSONObject, so optBoolean("JobCreated") reads
     * false.
     */
    public static JSONObject createOneTimeScheduler(JSONObject oneTimeTaskParams) {
        JSONObject jobResult = new JSONObject();
        JSONObject jobParams = new JSONObject();

        try {
            // If the thread pool lookup throws, setJobValues never runs, so nothing is cached and
            // SCHEDULE_NAME stays absent.
            jobParams.put("THREAD_POOL", APFAMCommonUtil.getThreadPoolName(oneTimeTaskParams.optString("MODULE_NAME", null)));
            // This may write the job inputs to the cache before the job exists, which is why a
            // failed schedule must remove them again.
            setJobValues(oneTimeTaskParams,jobParams);
            jobResult = ObjectFactory.getInstance().getScheduler().addOneTimeSchedule(jobParams, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while creating a one time scheduler", e);
        }

        // removing the jobInputs cache
        if(!jobResult.optBoolean("JobCreated") && jobParams.has("SCHEDULE_NAME")) {
            // Skipped if scheduling failed before setJobValues set SCHEDULE_NAME.
            APFCacheStorageUtil.remove( APFAMCommonUtil.JOB_INPUTS + "_" + jobParams.getString("SCHEDULE_NAME"));
        }
        return jobResult;
    }



    /**
     * Builds and caches the parameters for every entry of VALUE, then makes one bulkAddOneTimeJobs
     * call using the thread pool of the outer MODULE_NAME. A missing VALUE array throws out of the
     * method, because that lookup is outside the try.
     */
    public static JSONArray createBulkOneTimeSchedulers(JSONObject oneTimeTaskParamsObj) {
        JSONArray jobResultArray = new JSONArray();
        LinkedList<JSONObject> jobParamsList = new LinkedList<>();
        JSONArray oneTimeTaskParamsArray = oneTimeTaskParamsObj.getJSONArray("VALUE");
        try {
            for (int itr = 0; itr < oneTimeTaskParamsArray.length(); itr++) {
                JSONObject jobParams = new JSONObject();
                setJobValues(oneTimeTaskParamsArray.getJSONObject(itr), jobParams);
                // push adds at the head of the list. Inputs A, B, C therefore give the list C, B,
                // A.
                jobParamsList.push(jobParams);
            }
            // MODULE_NAME is read with getString here, so it must be present, unlike the optString
            // in the single-job path.
            jobResultArray = ObjectFactory.getInstance().getScheduler().bulkAddOneTimeJobs(jobParamsList, null, APFAMCommonUtil.getThreadPoolName(oneTimeTaskParamsObj.getString("MODULE_NAME")));
        } catch (Exception e) {
            // After a failure jobResultArray stays empty, so the loop below runs zero times and no
            // cached inputs are removed.
            LOGGER.log(Level.SEVERE, "Error occurred while creating one time schedulers in bulk", e);
        }
        // removing the jobInputs cache if job is not created
        for (int i = 0; i < jobResultArray.length(); i++) {
            JSONObject jobResult = jobResultArray.getJSONObject(i);
            if (!jobResult.optBoolean("JobCreated")) {
                // Pairs result i with element i of jobParamsList to find the schedule name whose
                // cached inputs to drop.
                APFCacheStorageUtil.remove( APFAMCommonUtil.JOB_INPUTS + "_" + jobParamsList.get(i).getString("SCHEDULE_NAME"));
            }
        }
        return jobResultArray;
    }

    /**
     * Copies the schedule fields into jobParams and, only when QUEUE_REF_NAME is present, caches
     * the job inputs. SCHEDULE_NAME and SCHEDULE_CLASS are read with get, so a missing one throws
     * JSONException.
     */
    private static void setJobValues(JSONObject oneTimeTaskParams, JSONObject jobParams) {
        jobParams.put("SCHEDULE_NAME", oneTimeTaskParams.get("SCHEDULE_NAME"));
        jobParams.put("SCHEDULE_CLASS", oneTimeTaskParams.get("SCHEDULE_CLASS"));
        // Defaults to the current time, so a job with no SCHEDULE_TIME is due at once.
        jobParams.put("SCHEDULE_TIME", oneTimeTaskParams.optLong("SCHEDULE_TIME", System.currentTimeMillis()));
        // With org.json, putting a null value leaves the key out, so an absent
        // RETRY_REPETITION_NAME stays absent in jobParams.
        jobParams.put("RETRY_REPETITION_NAME", oneTimeTaskParams.optString("RETRY_REPETITION_NAME",null));

        HashMap<String, String> jobInputs = null;
        if (oneTimeTaskParams.has("QUEUE_REF_NAME")) {
            jobInputs = new HashMap<>();
            // A HashMap holds null values, so QUEUE_ID, MODULE_NAME and ACTION_TYPE may be stored
            // as null. USER_ID is left out entirely when it is missing.
            jobInputs.put("QUEUE_ID", oneTimeTaskParams.optString("QUEUE_ID", null));
            jobInputs.put("QUEUE_REF_NAME", oneTimeTaskParams.getString("QUEUE_REF_NAME"));
            if(oneTimeTaskParams.has("USER_ID")) {
                jobInputs.put("USER_ID", oneTimeTaskParams.getString("USER_ID"));
            }
            jobInputs.put("MODULE_NAME", oneTimeTaskParams.optString("MODULE_NAME", null));
            jobInputs.put("ACTION_TYPE", oneTimeTaskParams.optString("ACTION_TYPE", null));
            // The map is serialized and stored under JOB_INPUTS_ plus the schedule name, the same
            // key the two create methods remove on failure.
            APFCacheStorageUtil.put( APFAMCommonUtil.JOB_INPUTS + "_" + oneTimeTaskParams.getString("SCHEDULE_NAME"), CacheUtil.serializeObject(jobInputs));
        }
    }

    /**
     * Always uses the DEFAULT thread pool and sets IS_COMMON_REPETITION to false. It returns an
     * empty JSONObject if anything throws.
     */
    public static JSONObject createRepetitiveJob(JSONObject repetitiveJobProps) {
        JSONObject jobDetails = new JSONObject();
        try {
            JSONObject scheduleDetails = new JSONObject();
            scheduleDetails.put("SCHEDULE_NAME", repetitiveJobProps.getString("SCHEDULE_NAME"));
            scheduleDetails.put("SCHEDULE_CLASS", repetitiveJobProps.getString("SCHEDULE_CLASS"));
            scheduleDetails.put("TIME", repetitiveJobProps.opt("TIME"));
            // optString with no default gives an empty string when REPETITION_TYPE is absent. TIME
            // and FREQUENCY use opt, so they are left out when absent.
            scheduleDetails.put("REPETITION_TYPE", repetitiveJobProps.optString("REPETITION_TYPE"));
            scheduleDetails.put("THREAD_POOL", APFAMCommonUtil.getThreadPoolName("DEFAULT"));
            scheduleDetails.put("FREQUENCY", repetitiveJobProps.opt("FREQUENCY"));
            scheduleDetails.put("IS_COMMON_REPETITION", false);
            jobDetails = ObjectFactory.getInstance().getScheduler().addCalenderRepetitiveSchedule(scheduleDetails, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while creating repetitive scheduler", e);
        }
        return jobDetails;
    }

    /**
     * For refId "42" the key is LIMITED_DATA_SYNC-42. These flag helpers use the CacheHandler
     * overloads without scope or component.
     */
    public static String getLimitedDataSyncKey(String refId) {
        return "LIMITED_DATA_SYNC" + "-" + refId;
    }

    public static void addLimitedDataSyncKey(String refId) {
        CacheHandler.put(getLimitedDataSyncKey(refId), true);
    }

    public static void removeLimitedDataSyncKey(String refId) {
        CacheHandler.removeCache(getLimitedDataSyncKey(refId));
    }

    public static boolean hasLimitedDataSyncKey(String refId) {
        return CacheHandler.containsKey(getLimitedDataSyncKey(refId));
    }

    /**
     * For refId "42" the key is STOP_SIGNAL_42. Only the key's presence is checked; the stored
     * true is never read back.
     */
    private static String getStopSignalKey(String refId) {
        return "STOP_SIGNAL_" + refId;
    }

    public static void addStopSignal(String refId) {
        String stopSignalKey = getStopSignalKey(refId);
        CacheHandler.put(stopSignalKey, true);
    }

    public static boolean hasStopSignal(String refId) {
        String stopSignalKey = getStopSignalKey(refId);
        return CacheHandler.containsKey(stopSignalKey);
    }

    public static void removeStopSignal(String refId) {
        String stopSignalKey = getStopSignalKey(refId);
        CacheHandler.removeCache(stopSignalKey);
    }

    /**
     * For id 7 the key is REF_ID_7.
     */
    public static String getRefIdKey(long eventOrActionGroupId) {
        return "REF_ID_" + eventOrActionGroupId;
    }

    /**
     * Returns UNKNOWN when no row is found, when ACTION_TYPE is null or not 0 or 1, or when any
     * exception is thrown, including a ClassCastException if the value is not an Integer. For
     * example, an ACTION_TYPE of 1 gives BULK.
     */
    public static ExecutableActionGroupType getExecutableActionGroupIdType(long executableActionGroupId) {
        try {
            Row row = DBUtil.getRowFromTable("APFExecutableActionManager", new Criteria(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_GROUP_ID"), executableActionGroupId, QueryConstants.EQUAL));
            return row != null && row.get("ACTION_TYPE") != null ? ExecutableActionGroupType.of((Integer) row.get("ACTION_TYPE")) : ExecutableActionGroupType.UNKNOWN;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to fetch ACTION_TYPE for groupId: " + executableActionGroupId, e);
        }
        return ExecutableActionGroupType.UNKNOWN;
    }

}
