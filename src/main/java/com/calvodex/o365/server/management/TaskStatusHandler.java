/*
 * Tracks task executions in two places: rows in the O365TaskExecutionDetails table and an
 * in-memory map of live task JSON keyed by user, task and account. addTaskToList inserts a WAITING
 * row and caches its JSON, and addInputProcessedList caches a PROCESSED_INPUT entry that has no
 * row. updateTaskGenerationDetails writes later status changes to the row and mirrors them into
 * the cached entry, dropping the entry once the status is FINISHED or STOPPED. Map writes and
 * status updates share one lock, while isTaskRunning and getClientIP read the map without it.
 */
package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.db.DBUtil;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TaskStatusHandler {
    /**
     * Status codes stored in STATUS_CODE both in the table and in the cached JSON; FINISHED and
     * STOPPED are the two that end a cache entry.
     */
    public static final Long WAITING = 0L;
    public static final Long RUNNING = 1L;
    public static final Long PROCESSED_INPUT = 2L;
    public static final Long FINISHED = 3L;
    public static final Long STOPPED = 4L;

    /**
     * Serializes map writes and status updates across all callers, so a status change cannot
     * interleave with a locked add or remove.
     */
    private static final Object LOCK_OBJ = new Object();
    /**
     * Values are mutated in place by status updates, so a caller holding an entry sees later
     * changes to it.
     */
    private static ConcurrentHashMap<String, JSONObject> runningTaskDetails = new ConcurrentHashMap<>();

  	private static Logger logger = Logger.getLogger("O365Logger");


    /**
     * Leaves CSV_OPTIONS as it is in the row.
     */
    public static void updateTaskGenerationDetails(Long executionId, Long status, String msg) {
        updateTaskGenerationDetails(executionId, status, msg, null);
    }

    /**
     * Exceptions, including persistence failures and a null executionId or status, are logged here
     * and not thrown.
     */
    public static void updateTaskGenerationDetails(Long executionId,Long status,String msg, JSONObject csvOptions){
        synchronized (LOCK_OBJ){
            try{
                Criteria criteria = new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), executionId, 0);
                DataObject genDetails = CommonUtil.getPersistenceLite().get("O365TaskExecutionDetails", criteria);
                // With no row to update, only the first cached entry carrying this
                // TASK_EXECUTION_ID is removed and nothing is persisted.
                if (genDetails.isEmpty()) {
                    for (Map.Entry<String, JSONObject> entry : runningTaskDetails.entrySet()) {
                        JSONObject taskStatus = entry.getValue();
                        if (taskStatus.optLong("TASK_EXECUTION_ID", -1L) == executionId) {
                            // Removing while iterating is allowed on a ConcurrentHashMap, and the
                            // break ends the loop right after.
                            runningTaskDetails.remove(entry.getKey());
                            break;
                        }
                    }
                } else {
                    // Only the first matching row is updated.
                    Row row = genDetails.getFirstRow("O365TaskExecutionDetails");

                    row.set("STATUS_CODE", status);
                    row.set("STATUS_MSG", msg);
                    // A null csvOptions keeps whatever CSV_OPTIONS the row already has.
                    if (csvOptions != null) {
                        row.set("CSV_OPTIONS", csvOptions);
                    }
                    logger.log(Level.FINE, "Status row" + row.getAsJSON());
                    genDetails.updateRow(row);

                    // The database is written before the cache, so an exception here leaves the
                    // cached status untouched.
                    CommonUtil.getPersistenceLite().update(genDetails);

                    // Terminal statuses end the cache entry; e.g. stopTask(42) writes STOPPED and
                    // removes the first entry whose TASK_EXECUTION_ID is 42, after which
                    // isTaskRunning(42) returns false unless another entry has that id.
                    if (status.equals(STOPPED) || status.equals(FINISHED)) {
                        for (Map.Entry<String, JSONObject> entry : runningTaskDetails.entrySet()) {
                            JSONObject taskStatus = entry.getValue();
                            if (taskStatus.optLong("TASK_EXECUTION_ID", -1L) == executionId) {
                                runningTaskDetails.remove(entry.getKey());
                                break;
                            }
                        }
                    } else {
                        // Any other status is copied into every cached entry with this execution
                        // id, unlike removal, which stops at the first.
                        for (JSONObject taskDetail : runningTaskDetails.values()) {
                            if (taskDetail.optLong("TASK_EXECUTION_ID", -1L) == executionId) {
                                taskDetail.put("STATUS_CODE", status);
                                taskDetail.put("STATUS_MSG", msg);
                                logger.log(Level.FINE, "updated status in local object");
                            }
                        }
                        logger.log(Level.INFO, "Task status updated to ::" + status + "gen id ::" + executionId);
                    }
                }

            } catch (Exception e) {
                logger.log(Level.SEVERE, "TASK_EXECUTION_ID=" + executionId + " Exception Message=" + e.getMessage(), e);
            }
        }
    }

    /**
     * Only records the STOPPED state with a fixed message and evicts the cache entry.
     */
    public static void stopTask(Long genId) {
        updateTaskGenerationDetails(genId, STOPPED, "Task Stopped");
    }

    /**
     * Persists a new WAITING row and caches its JSON plus CLIENT_IP under the user/task/account
     * key, replacing any earlier entry for that key. Returns the cached object itself, or null if
     * any step fails; TASK_ID, USER_ID and O365_ACCOUNT_ID are required, the other ids may be
     * absent.
     */
    public static JSONObject addTaskToList(JSONObject taskProps) {
        try {
            DataObject object = new WritableDataObject();
            Row row = new Row("O365TaskExecutionDetails");
            row.set("TASK_ID", taskProps.getLong("TASK_ID"));
            row.set("USER_ID", taskProps.getLong("USER_ID"));
            row.set("VALUE_MAP_ID", taskProps.opt("VALUE_MAP_ID"));
            row.set("TASK_INPUT_ID", taskProps.opt("TASK_INPUT_ID"));
            row.set("TEMPLATE_ID", taskProps.opt("TEMPLATE_ID"));
            row.set("TECHNICIAN_NAME", UserHandler.getUserCache(taskProps.getLong("USER_ID")));
            row.set("O365_ACCOUNT_ID", taskProps.getLong("O365_ACCOUNT_ID"));
            row.set("GENERATION_TIME", new Timestamp(System.currentTimeMillis()));
            row.set("STATUS_CODE", WAITING);
            object.addRow(row);
            // The insert runs outside the lock; only the cache write below is serialized.
            CommonUtil.getPersistenceLite().add(object);

            JSONObject taskDetail;
            synchronized (LOCK_OBJ) {
                taskDetail = DBUtil.rowToJson(row);
                taskDetail.put("CLIENT_IP", taskProps.optString("CLIENT_IP"));
                String key = getKey(taskProps.getLong("USER_ID"), taskProps.getLong("TASK_ID"), taskProps.getLong("O365_ACCOUNT_ID"));
                runningTaskDetails.put(key, taskDetail);
            }

            return taskDetail;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Same as the two-argument form with isCreationStage false.
     */
    public static JSONObject addInputProcessedList(JSONObject taskProps){
    	return addInputProcessedList(taskProps,false);
    }
    
    /**
     * Caches a PROCESSED_INPUT entry without any table row, so it has no TASK_EXECUTION_ID and is
     * never matched by isTaskRunning, getClientIP or the status updates, which all match on that
     * id. Overwrites any entry for the same key and returns null on failure.
     */
    public static JSONObject addInputProcessedList(JSONObject taskProps, boolean isCreationStage) {
        try {
        	JSONObject taskDetail = new JSONObject();
            taskDetail.put("TASK_ID", taskProps.getLong("TASK_ID"));
            taskDetail.put("USER_ID", taskProps.getLong("USER_ID"));
            taskDetail.put("VALUE_MAP_ID", taskProps.opt("VALUE_MAP_ID"));
            taskDetail.put("TASK_INPUT_ID", taskProps.opt("TASK_INPUT_ID"));
            taskDetail.put("TEMPLATE_ID", taskProps.opt("TEMPLATE_ID"));
            taskDetail.put("O365_ACCOUNT_ID", taskProps.getLong("O365_ACCOUNT_ID"));
            taskDetail.put("GENERATION_TIME", new Date(System.currentTimeMillis()));
            taskDetail.put("STATUS_CODE", PROCESSED_INPUT);
            taskDetail.put("IS_CREATION_STAGE", isCreationStage);
            synchronized (LOCK_OBJ) {
                runningTaskDetails.put(getKey(taskProps.getLong("USER_ID"), taskProps.getLong("TASK_ID"), taskProps.getLong("O365_ACCOUNT_ID")), taskDetail);
            }
            return taskDetail;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Removes the entry for the key whatever its status; a missing key changes nothing.
     */
    public static void removeInputProcessed(JSONObject taskProps) {
        try {
            synchronized (LOCK_OBJ) {
                runningTaskDetails.remove(getKey(taskProps.getLong("USER_ID"), taskProps.getLong("TASK_ID"), taskProps.getLong("O365_ACCOUNT_ID")));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Only cached entries in PROCESSED_INPUT status are dropped; entries for these users in any
     * other status stay.
     */
    public static void removeRunningTaskDetailsForUser(List<Long> userIds) {
        try {
            synchronized (LOCK_OBJ) {
                Enumeration<String> keys = runningTaskDetails.keys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    Iterator<Long> userIdItr = userIds.iterator();
                    while (userIdItr.hasNext()) {
                        Long userId = userIdItr.next();
                        // Keys begin with the user id and '__', so the prefix userId_ matches only
                        // that user: user 5, task 7, account 9 gives 5__7_9, which starts with 5_,
                        // while keys of user 51 do not.
                        if (key.startsWith(userId + "_") && PROCESSED_INPUT.equals(runningTaskDetails.get(key).getLong("STATUS_CODE"))) {
                            runningTaskDetails.remove(key);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    /**
     * Returns the live cached entry, not a copy, or null when none is cached for the key.
     */
    public static JSONObject getTaskStatusForUser(Long userId, Long taskId ,Long accountId ) throws Exception {
        synchronized (LOCK_OBJ){
            return runningTaskDetails.get(getKey(userId, taskId ,accountId));
        }
    }
    
    /**
     * Reads without the lock, relying on the map's weakly consistent iteration; true whenever any
     * entry carries this TASK_EXECUTION_ID, whatever its status.
     */
    public static boolean isTaskRunning(Long taskExecutionId) {
    	for (JSONObject jsonObject : runningTaskDetails.values()) {
    		if(jsonObject.optLong("TASK_EXECUTION_ID", -1L) == taskExecutionId) {
    			return true;
    		}
		}
		return false;
    }
    
    /**
     * Empty string both when no entry matches and when the matching entry has no CLIENT_IP.
     */
    public static String getClientIP(Long taskExecutionId) {
        for (JSONObject jsonObject : runningTaskDetails.values()) {
            if (jsonObject.optLong("TASK_EXECUTION_ID", -1L) == taskExecutionId) {
                return jsonObject.optString("CLIENT_IP");
            }
        }
        return "";
    }

    /**
     * Double underscore after the user id and single before the account id;
     * removeRunningTaskDetailsForUser depends on this layout.
     */
    private static String getKey(Long userId, Long taskId ,Long accountId) {
        return userId + "__" + taskId + "_" + accountId;
    }
}
