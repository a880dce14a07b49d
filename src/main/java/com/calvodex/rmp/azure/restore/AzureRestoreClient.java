/*
 * Handles HTTP requests for Azure restore, recycle-bin and rollback screens. Each handler reads
 * the JSON in the "req" request parameter, passes it to AzureRestoreServer, AzureRestoreUtil,
 * AzureBackupUtil, AzureDataRetriever or RollbackServer, and writes the result back as UTF-8 JSON.
 * Most handlers URL-decode "req" before parsing it, but four of them parse it raw. Every handler
 * catches its exceptions and only logs them, so a failed request gets an empty or partly written
 * body rather than an error payload. startRestore is the only handler that starts background work:
 * it runs a RestoreWorker on a new thread.
 */
package com.calvodex.rmp.azure.restore;

import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.AzureDataRetriever;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.tables.AZURE_OBJ_CURRENT_DATA;
import com.calvodex.rmp.util.ADMPAuditHandler;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AzureRestoreClient {

    /**
     * Single shared instance, created lazily. It is volatile so that a thread reading it without
     * the lock sees a fully constructed object rather than a partly published reference.
     */
    private static volatile AzureRestoreClient AzureRestoreClientInstance = null;

    /**
     * Private so that getInstance is the only way to obtain the client.
     */
    private AzureRestoreClient() {

    }

    public static AzureRestoreClient getInstance() {
        // Double-checked locking. This outer check skips the lock once the instance exists, so
        // most calls never synchronize.
        if (AzureRestoreClientInstance == null) {
            synchronized (AzureRestoreClient.class) {
                // Re-checked under the lock because two threads can both pass the outer check.
                // Without this check each of them would construct its own instance.
                if (AzureRestoreClientInstance == null) {
                    AzureRestoreClientInstance = new AzureRestoreClient();
                }
            }
        }
        return AzureRestoreClientInstance;
    }

    /**
     * Parses "req" without URL-decoding it. Unlike most handlers, it wraps the server result under
     * a "restoreData" key instead of printing it directly.
     */
    public void getSnapshotViewObjects(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(request.getParameter("req"));
            JSONObject result= new JSONObject();
            result.put("restoreData",AzureRestoreServer.getSnapshotViewData(params));
            resp.getWriter().print(result);
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getSnapshotViewObjects() : " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Builds the counts for the restore summary tiles from the tenant's total object details. The
     * content type is set only after all the lookups succeed, so on failure nothing at all is
     * written.
     */
    public void getRestoreTilesData(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONObject restoreTileData = new JSONObject();
            // The details result is wrapped in a JSONObject so its fields can be read by key.
            // "TENANT" must be present, because getLong throws when the key is missing or not
            // numeric.
            JSONObject azureADObjInfo = new JSONObject(AzureRestoreUtil.getTotalObjectDetails(params.getLong("TENANT")));
            restoreTileData.put("totalObjectsCount", azureADObjInfo.getLong("TOTAL_OBJECTS_COUNT"));
            restoreTileData.put("User", azureADObjInfo.getJSONObject("USER_OBJECT_DETAILS").get("TOTAL_USERS"));
            JSONArray objectDetails = azureADObjInfo.getJSONArray("OTHER_OBJECT_DETAILS");
            // Reads by position: entry 0 of OTHER_OBJECT_DETAILS is taken as groups and entry 1 as
            // devices. If the array's order changes, these tiles swap values; if it has fewer than
            // two entries, getJSONObject throws and the whole response is lost.
            restoreTileData.put("Group", objectDetails.getJSONObject(0).get("TOTAL_OBJECTS"));
            restoreTileData.put("Device", objectDetails.getJSONObject(1).get("TOTAL_OBJECTS"));

            resp.setContentType("application/json;charset=utf-8");
            resp.getWriter().print(restoreTileData);
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getRestoreTilesData(): " + LogWriter.getStackTrace(e));
        }
    }


    public void getVersionsData(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            // The decoded "req" JSON is handed to AzureDataRetriever unchanged, and its result is
            // printed as returned.
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.getWriter().print(AzureDataRetriever.getVersionsData(params));
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getSnapshotViewObjects() : " + LogWriter.getStackTrace(ex));
        }

    }

    public void getChangesViewObjects(HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            // Parsed raw, without URLDecoder, so the caller must send "req" as plain JSON.
            JSONObject params = new JSONObject(request.getParameter("req"));
            resp.getWriter().print(AzureRestoreServer.getChangesViewData(params));
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getChangesViewObjects() : " + LogWriter.getStackTrace(ex));
        }
    }


    public void getObjectDataByBackupId(HttpServletRequest request, HttpServletResponse resp) {
        try {
            // All four keys (TENANT, OBJECT_ID, OPERATION_ID, TYPE) are required. getLong and
            // getInt throw when a key is absent, and the request then ends with only a log entry.
            JSONObject reqParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Long tenantId = reqParams.getLong("TENANT");
            Long objectId = reqParams.getLong("OBJECT_ID");
            Long operationId = reqParams.getLong("OPERATION_ID");
            Integer type = reqParams.getInt("TYPE");
            resp.setContentType("application/json;charset=utf-8");
            resp.getWriter().write(AzureRestoreServer.getObjectDataByBackupId(tenantId, objectId, operationId, type).toString());
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getObjectDataByBackupId() : " + LogWriter.getStackTrace(ex));
        }
    }

    public void getOperations(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject reqParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // Required flag: getBoolean throws if it is missing, and the value is auto-unboxed
            // into the check further down.
            Boolean isCountNeeded = reqParams.getBoolean("IS_COUNT_NEEDED");
            resp.setContentType("application/json;charset=utf-8");
            JSONObject backupOperations = AzureBackupUtil.getOperations(reqParams);
            // The total is a separate query, added only when the caller asks for it. Paged
            // follow-up requests can skip the extra count.
            if (isCountNeeded) {
                backupOperations.put("TOTAL_OPERATIONS_COUNT", AzureBackupUtil.getOperationsCount(reqParams));
            }
            resp.getWriter().write(backupOperations.toString());
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getOperations() : " + LogWriter.getStackTrace(ex));
        }
    }

    public void getBackupList(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject reqParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
            JSONObject backupOperations = AzureRestoreUtil.getBackupList(reqParams);
            resp.getWriter().write(backupOperations.toString());
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getBackupList() : " + LogWriter.getStackTrace(ex));
        }
    }

    public void getOperationsCount(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject reqParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
            // Count-only variant. It returns just {"TOTAL_OPERATIONS_COUNT": n} without the
            // operation rows.
            resp.getWriter().write(new JSONObject().put("TOTAL_OPERATIONS_COUNT", AzureBackupUtil.getOperationsCount(reqParams)).toString());
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getOperationsCount() : " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Looks up a backup point and, on an initial request, also its neighbours. The same params
     * object is mutated between calls, so the order of the steps matters. The "next" lookup must
     * run before "operation" and "backupOperationId" are overwritten for the "prev" lookup.
     */
    public void getLatestBackupOperation(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
            JSONObject backupPoints = AzureRestoreUtil.getLatestBackupOperation(params);
            // "initial" is required. When it is false, only the single lookup result is returned,
            // with no NEXT_ or PREV_ keys.
            if (params.getBoolean("initial")) {
                // Both follow-up lookups run with "initial" set to false.
                params.put("initial", false);
                // With backupOperationId -1 the next lookup is skipped. Example: {initial:true,
                // backupOperationId:-1} makes one extra call at most, for the previous point.
                if (params.getLong("backupOperationId") != -1) {
                    // Operation 1 is the lookup whose result is stored under the NEXT_ keys.
                    params.put("operation", 1);
                    JSONObject nextBackupPoint = AzureRestoreUtil.getLatestBackupOperation(params);
                    // NO_VALUE set to true means no backup point was found, so no NEXT_ keys are
                    // added.
                    if (!nextBackupPoint.getBoolean("NO_VALUE")) {
                        backupPoints.put("NEXT_BACKUP_OPERATION_ID", nextBackupPoint.getLong("BACKUP_OPERATION_ID"));
                        backupPoints.put("NEXT_BACKUP_TIME", nextBackupPoint.getString("BACKUP_TIME"));
                        backupPoints.put("NEXT_BACKUP_OBJECT_COUNT", nextBackupPoint.getLong("BACKUP_OBJECT_COUNT"));
                    }
                }
                // The previous point is searched relative to the point just found, not the one the
                // caller sent. Example: if the first call returns BACKUP_OPERATION_ID 17, the next
                // call runs with backupOperationId 17 and operation 0.
                if (!backupPoints.getBoolean("NO_VALUE")) {
                    params.put("operation", 0);
                    params.put("backupOperationId", backupPoints.getLong("BACKUP_OPERATION_ID"));
                    JSONObject prevBackupPoint = AzureRestoreUtil.getLatestBackupOperation(params);
                    if (!prevBackupPoint.getBoolean("NO_VALUE")) {
                        backupPoints.put("PREV_BACKUP_OPERATION_ID", prevBackupPoint.getLong("BACKUP_OPERATION_ID"));
                        backupPoints.put("PREV_BACKUP_TIME", prevBackupPoint.getString("BACKUP_TIME"));
                        backupPoints.put("PREV_BACKUP_OBJECT_COUNT", prevBackupPoint.getLong("BACKUP_OBJECT_COUNT"));
                    }
                }
            }
            resp.getWriter().print(backupPoints.toString());
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getLatestBackupOperation(): " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Starts a restore asynchronously. Problems finding who started it, or building the worker,
     * are reported to the client as ERROR_MSG. Any other failure is only logged.
     */
    public void startRestore(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // Compared as a string: equals succeeds only when RESTORE_TYPE holds the JSON string
            // "0", not the number 0. For that type, BACKUP_ID is filled with the tenant's latest
            // backup operation.
            if (params.get("RESTORE_TYPE").equals("0")) {
                params.put("BACKUP_ID", AzureRestoreUtil.getLatestBackupOperation(params.getLong("TENANT_ID")));
            }
            resp.setContentType("application/json;charset=utf-8");
            RestoreWorker restoreWorker = null;
            try {
                String initiator = "admin";
                // The initiator comes from the session's LOGIN_NAME attribute in standalone mode,
                // and from ADMPAuditHandler when the product is integrated. Either branch
                // overwrites the "admin" default.
                if (!GeneralUtil.isRMPIntegratedToADMP()) {
                    // A session without LOGIN_NAME makes toString throw here. The inner catch then
                    // answers the client with an error message instead of starting a restore.
                    initiator = request.getSession().getAttribute("LOGIN_NAME").toString();
                } else {
                    initiator = ADMPAuditHandler.getLoginName(request);
                }
                restoreWorker = new RestoreWorker(params, initiator);
            } catch (Exception e) {
                // Returns right after writing the error, so no thread is started when the worker
                // could not be created.
                resp.getWriter().print(new JSONObject().put("ERROR_MSG", e.getMessage()).toString());
                return;
            }
            // The worker runs on its own new thread, so the SUCCESS reply below only means the
            // restore was started, not that it finished.
            new Thread(restoreWorker).start();
            resp.getWriter().print(new JSONObject().put("SUCCESS", true).toString());
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.startRestore(): " + LogWriter.getStackTrace(e));
        }
    }

    public void getCurrentRelationalAttrData(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
            // Current relational attribute data for the object given in "req", printed as
            // AzureRestoreServer returns it.
            resp.getWriter().print(AzureRestoreServer.getCurrentRelationalAttrData(params));
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getCurrentRelationalAttrData(): " + LogWriter.getStackTrace(e));
        }
    }

    public void getBackupRelationalAttrData(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
            // Same shape as the current-data handler, but reads the backed-up relational
            // attributes.
            resp.getWriter().print(AzureRestoreServer.getBackupRelationalAttrData(params));
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getBackupRelationalAttrData(): " + LogWriter.getStackTrace(e));
        }
    }

    public void getDeletedObjectsData(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
            // Lists deleted objects for the recycle view from the decoded "req" JSON.
            resp.getWriter().print(AzureRestoreUtil.getDeletedObjectsData(params).toString());
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getDeletedObjectsData(): " + LogWriter.getStackTrace(e));
        }
    }

    public void getRecycleTilesData(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONObject recycleTileData = new JSONObject();
            // Deleted-object counts are read from the tenant's own current-data table, whose name
            // is derived from the TENANT id.
            String tableName = AZURE_OBJ_CURRENT_DATA.getTableName(params.getLong("TENANT"));
            long totalObjCount = AzureRestoreUtil.getTotalDeletedObjectsCount(tableName,-1L);
            // A negative total is clamped so the tile never shows a negative number. Example: a
            // result of -1 is written as 0.
            recycleTileData.put("totalObjectsCount",  totalObjCount< 0L ?0L :totalObjCount);
            // Each type is identified by its enum ordinal, so reordering the AzureObjectType
            // constants changes which objects these tiles count.
            recycleTileData.put("User", AzureRestoreUtil.getDeletedObjectCount(tableName, AzureConstants.AzureObjectType.USER.ordinal()));
            recycleTileData.put("Group", AzureRestoreUtil.getDeletedObjectCount(tableName, AzureConstants.AzureObjectType.GROUP.ordinal()));
            recycleTileData.put("Device", AzureRestoreUtil.getDeletedObjectCount(tableName, AzureConstants.AzureObjectType.DEVICE.ordinal()));

            resp.setContentType("application/json;charset=utf-8");
            resp.getWriter().print(recycleTileData);
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getRecycleTilesData(): " + LogWriter.getStackTrace(e));
        }
    }

    public void getRestoredObjects(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
            // Restored-object list for the given "req" filters, printed as AzureRestoreServer
            // returns it.
            resp.getWriter().print(AzureRestoreServer.getRestoredObjects(params));
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getRestoredObjects(): " + LogWriter.getStackTrace(e));
        }
    }

    public void getRestoredObjectsAttr(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
            // Attribute data for restored objects comes from AzureDataRetriever rather than the
            // restore server.
            resp.getWriter().print(AzureDataRetriever.getRestoredAttrData(params));
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getRestoredObjectsAttr(): " + LogWriter.getStackTrace(e));
        }
    }

    public void getTotalObjectDetails(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
            // Returns the same details that feed the restore tiles, without reshaping them.
            resp.getWriter().print(AzureRestoreUtil.getTotalObjectDetails(params.getLong("TENANT")));
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getTotalObjectDetails(): " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * API call that identifies the rollback changes for the JSON passed in the "req" parameter.
     *
     * @param request  - request carrying the "req" JSON parameter
     * @param resp - response the result is written to
     */
    public void identifyChanges(HttpServletRequest request, HttpServletResponse resp) {
        try {
            // Parsed raw, without URL-decoding, like the other rollback-change handler below.
            JSONObject params = new JSONObject(request.getParameter("req"));
            resp.setContentType("application/json;charset=utf-8");
            resp.getWriter().print(RollbackServer.identifyRollbackChanges(params));
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.identifyChanges() : " + LogWriter.getStackTrace(ex));
        }
    }


    /**
     * Returns one page of rollback changes for an operation. Paging is driven by an "after key"
     * cursor taken from the request.
     */
    public void getRollbackChanges(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject params = new JSONObject(request.getParameter("req"));
            resp.setContentType("application/json;charset=utf-8");
            // REVERSE_SEARCH is required. It chooses which cursor to continue from: AFTER_KEY1
            // when searching in reverse, AFTER_KEY2 otherwise. optJSONObject yields null when the
            // chosen key is absent.
            JSONObject afterKeyJson = params.optJSONObject(params.getBoolean("REVERSE_SEARCH") ? "AFTER_KEY1" : "AFTER_KEY2");
            Map<String, Object> afterKey = null;
            // Only BY_OBJECT_ID is carried into the cursor map. Example: AFTER_KEY1
            // {"BY_OBJECT_ID": 905} with REVERSE_SEARCH true gives afterKey {BY_OBJECT_ID=905}.
            // With no cursor, afterKey stays null.
            if (afterKeyJson != null && afterKeyJson.has("BY_OBJECT_ID")) {
                afterKey = new HashMap<>();
                afterKey.put("BY_OBJECT_ID", afterKeyJson.get("BY_OBJECT_ID"));
            }
            JSONObject jsonObject = RollbackServer.getRollbackChanges(params.getLong("OPERATION_ID"), afterKey, params.getBoolean("REVERSE_SEARCH"));
            // As in getOperations, the total is counted only when requested, so later page
            // requests avoid the extra query.
            if (params.getBoolean("IS_COUNT_NEEDED")) {
                jsonObject.put("TOTAL_ITEMS_COUNT", RollbackServer.getRollbackChangesCount(params.getLong("OPERATION_ID")));
            }
            resp.getWriter().print(jsonObject.toString());
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getRollbackChanges() : " + LogWriter.getStackTrace(ex));
        }
    }

    public void getRollbackOperations(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
            // FILTER_TYPE must be an integer and TENANT_ID a long; a missing key throws before any
            // lookup runs.
            resp.getWriter().print(AzureRestoreUtil.getRollbackOperations(params.getLong("TENANT_ID"), params.getInt("FILTER_TYPE")).toString());
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getRollbackOperations() : " + LogWriter.getStackTrace(ex));
        }
    }

    public void getActiveRollbacksCount(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
            // Active rollback count for the tenant and operation; toString is called on the util's
            // result before it is written.
            resp.getWriter().print(AzureRestoreUtil.getActiveRollbacksCount(params.getLong("TENANT_ID"), params.getLong("OPERATION_ID")).toString());
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getActiveRollbacksCount() : " + LogWriter.getStackTrace(ex));
        }
    }

    public void getRollbackChartData(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
            // Chart data for a single rollback operation, keyed only by OPERATION_ID.
            JSONObject jsonObject = RollbackServer.getRollbackChartData(params.getLong("OPERATION_ID"));
            resp.getWriter().print(jsonObject.toString());
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getRollbackChanges() : " + LogWriter.getStackTrace(ex));
        }
    }

    public void getRollbackResultData(HttpServletRequest request, HttpServletResponse resp) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
            // The result screen shows the stored operation row itself, read through
            // AzureBackupUtil.
            JSONObject jsonObject = AzureBackupUtil.getOperationRow(params.getLong("OPERATION_ID"));
            resp.getWriter().print(jsonObject.toString());
        } catch (Exception ex) {
            LogWriter.azure.severe("Exception in AzureRestoreClient.getRollbackChanges() : " + LogWriter.getStackTrace(ex));
        }
    }
}
