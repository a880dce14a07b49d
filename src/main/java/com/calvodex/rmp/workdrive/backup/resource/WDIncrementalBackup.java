/*
 * Buffers change records for a team folder or a user's own folder and groups them by resource id.
 * Once 500 distinct ids are pending, or finish is called, it replays each resource's changes in
 * arrival order. A change whose category matches one of four actions goes to a delete, create,
 * update or move handler. That handler looks up the resource's entries at the current backup
 * identifier through WDResourceExplorerServer and writes new documents through the backup
 * collector's resource content dumper. Created resources and content updates are downloaded to a
 * temp path with timed reads and retries, and finish must follow the last addFilesToBeBackedUp
 * call.
 */
package com.calvodex.rmp.workdrive.backup.resource;

import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.IterableWithSize;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.util.collection.CollectionUtil;
import com.calvodex.rmp.workdrive.backup.WDFolderBackupThread;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIHandler;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIUtil;
import com.calvodex.rmp.workdrive.search.WDResourceExplorerServer;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDESDumper;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps state for the whole run: the pending change buffer, the per-id action counts and the set
 * of ids already counted in the success totals. Every handler branches on isTeamFolder to pick the
 * thread that supplies backup identifiers and the dumper, and that receives counts, failed files
 * and termination.
 */
public class WDIncrementalBackup {

    /**
     * Set only by the team-folder constructor and null otherwise; it is dereferenced only in
     * branches where isTeamFolder is true.
     */
    private final WDTeamFolderBackupThread teamFolderBackupThread;
    /**
     * Set only by the own-folder constructor and null otherwise; it is dereferenced only in
     * branches where isTeamFolder is false.
     */
    private final WDMyFolderBackupThread myFolderBackupThread;
    /**
     * Taken from whichever backup thread was passed in. It supplies the account, data center,
     * backup path, backup collector and the indexed document counter for both modes, so the shared
     * calls need no branch.
     */
    private final WDFolderBackupThread folderBackupThread;
    /**
     * Set by the constructor and not reassigned in this class. True guarantees
     * teamFolderBackupThread is non-null, false guarantees myFolderBackupThread is non-null.
     */
    private boolean isTeamFolder;
    /**
     * Bound to the same backup thread. handleResourceCreated opens a fresh batch on it for each
     * created resource and reads its success flag afterwards.
     */
    private final WDResourceParser parser;
    /**
     * Pending change records keyed by resource id, each value holding that id's records in arrival
     * order. The expected size of 500 matches the batch threshold, and the map is emptied after
     * every processed or dropped batch.
     */
    private final HashMap<String, JSONArray> resourceModified = CollectionUtil.newHashMapWithExpectedSize(500);
    /**
     * Total changes seen per resource id over the whole run, never cleared. A value above 1 makes
     * the batch loop refresh the dumper before each of that resource's changes.
     */
    private final HashMap<String, Integer> resourceWithActionCount = new HashMap<>();
    /**
     * Ids already reported to the success totals in this run. It is checked before every count, so
     * a resource with five changes adds 1, not 5.
     */
    private final HashSet<String> transferredIds = new HashSet<>();

    /**
     * Team-folder mode: every index document gets user_unique_id -1, and failed files are recorded
     * with user id -1.
     */
    WDIncrementalBackup(WDTeamFolderBackupThread teamFolderBackupThread) {
        this.teamFolderBackupThread = teamFolderBackupThread;
        this.myFolderBackupThread = null;
        this.isTeamFolder = true;
        this.folderBackupThread = teamFolderBackupThread.folderBackupThread;
        this.parser = new WDResourceParser(this.teamFolderBackupThread);
    }

    /**
     * Own-folder mode: the thread's user id is stamped into every index document and into every
     * failed file record.
     */
    WDIncrementalBackup(WDMyFolderBackupThread myFolderBackupThread) {
        this.myFolderBackupThread = myFolderBackupThread;
        this.teamFolderBackupThread = null;
        this.isTeamFolder = false;
        this.folderBackupThread = myFolderBackupThread.folderBackupThread;
        this.parser = new WDResourceParser(this.myFolderBackupThread);
    }

    /**
     * Each record needs an "id" string; a missing id throws JSONException out of this method
     * before the record is buffered. The threshold is checked after each record, so a batch can
     * start mid-page. For example, with 499 ids pending, a new id at index 3 of a 10-record page
     * triggers the batch, and records 4 to 9 start the next buffer.
     */
    void addFilesToBeBackedUp(JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            JSONObject resourceDetails = data.getJSONObject(i);
            String resourceId = resourceDetails.getString("id");
            // All change records for one id are kept in arrival order in a single array, so later
            // handlers can look ahead at the changes that follow the current one.
            resourceModified.put(resourceId, resourceModified.getOrDefault(resourceId, new JSONArray()).put(resourceDetails));

            // The action count survives across batches because only resourceModified is cleared,
            // so a resource seen again in a later batch still counts as changed more than once.
            resourceWithActionCount.put(resourceId, resourceWithActionCount.getOrDefault(resourceId, 0) + 1);
            handleResourceModified(false);
        }
    }

    /**
     * forceBackup is true only from finish. Otherwise nothing happens until 500 distinct ids are
     * buffered, however many records each id holds.
     */
    private void handleResourceModified(boolean forceBackup) {
        // Changes are buffered per resource and processed in batches of 500 distinct resource ids;
        // finish() forces the last, smaller batch through, and an empty map does nothing even when
        // forced.
        if ((forceBackup && resourceModified.size() > 0) || (resourceModified.size() >= 500)) {
            // Fetched once per batch, after the termination check, and passed to the update and
            // move handlers; the delete handler fetches its own from the collector.
            WDESDumper resourceContentDumper;

            if(isTeamFolder) {
                if(this.teamFolderBackupThread.isForceTerminated()) {
                    // On forced termination the pending batch is dropped unprocessed, so those
                    // changes are never indexed.
                    resourceModified.clear();
                    return;
                }
                resourceContentDumper = this.teamFolderBackupThread.backupCollector.getResourceContentDumper();
            }else{
                if (this.myFolderBackupThread.isForceTerminated()) {
                    resourceModified.clear();
                    return;
                }
                resourceContentDumper = this.myFolderBackupThread.backupCollector.getResourceContentDumper();
            }
            try {
                // Resources are visited in HashMap order, not arrival order. Only the changes of
                // one id keep their relative order.
                for (Map.Entry<String, JSONArray> entry : resourceModified.entrySet()) {
                    String resourceId = entry.getKey();
                    JSONArray changeDataArray = entry.getValue();
                    for (int i = 0; i < changeDataArray.length(); i++) {
                        JSONObject changeData = changeDataArray.getJSONObject(i);
                        // Each record must carry an "attributes" object with an "action_category"
                        // string. A missing key throws JSONException, which the catch below turns
                        // into termination of the backup thread.
                        JSONObject changeAttributes = changeData.getJSONObject("attributes");
                        // When a resource has more than one pending change, the dumper is
                        // refreshed before each one so the lookups in the handlers see the
                        // documents indexed by the previous change of the same resource.
                        if (resourceWithActionCount.getOrDefault(resourceId, 0) > 1) {
                            resourceContentDumper.refresh();
                        }
                        // Categories are compared case-insensitively against four values from
                        // WDConstants.Action. A record matching none of them is skipped and writes
                        // nothing.
                        if (changeAttributes.getString("action_category").equalsIgnoreCase(WDConstants.Action.getAction(10))) {
                            // Only the change time is passed; it becomes last_modified_time on the
                            // deleted documents.
                            handleResourceDeleted(resourceId, changeAttributes.getLong("change_time_in_mills"));
                        } else if (changeAttributes.getString("action_category").equalsIgnoreCase(WDConstants.Action.getAction(2))) {
                            // resource_group is passed as the type that handleResourceCreated uses
                            // to choose between terminating the thread and recording a failed
                            // file.
                            handleResourceCreated(resourceId, changeAttributes.getString("resource_group"));
                        } else if (changeAttributes.getString("action_category").equalsIgnoreCase(WDConstants.Action.getAction(7))) {
                            handleResourceUpdated(changeData, resourceContentDumper);
                        } else if (changeAttributes.getString("action_category").equalsIgnoreCase(WDConstants.Action.getAction(5))) {
                            handleResourceMoved(resourceId, changeData,resourceContentDumper);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception that reaches here aborts the rest of the batch and terminates the
                // thread. The buffer is still cleared below, so the unprocessed changes of that
                // batch are not kept.
                WDUtil.getLogger().logExceptionStackTrace(e);
                if(isTeamFolder) teamFolderBackupThread.terminate(e);
                else myFolderBackupThread.terminate(e);
            }
            // Runs after both success and failure; resourceWithActionCount and transferredIds are
            // left as they are for later batches.
            resourceModified.clear();
        }
    }

    /**
     * Re-indexes every entry found for the resource at the current backup identifier as deleted,
     * with the change time as last_modified_time. Only resource_id, type and parent_folder_id are
     * requested from getFiles, and the five fields stamped below are added to each returned map
     * before it is indexed. An empty lookup writes and counts nothing.
     */
    private void handleResourceDeleted(String resourceId, Long lastModifiedTime) {
        // Each handler checks again besides the batch check, so once isForceTerminated turns true
        // partway through a batch, the later changes write nothing.
        if(isTeamFolder) {
            if(teamFolderBackupThread.isForceTerminated()) return;
        }
        else if(myFolderBackupThread.isForceTerminated()) return;
        try {
            // Identifiers are read from the collector on every change rather than cached in this
            // class.
            long backupIdentifier,userUniqueId;
            WDESDumper resourceContentDumper;
            ArrayList<Map<String,Object>> itemsAtPrevBackupPoint;
            if(isTeamFolder) {
                backupIdentifier = teamFolderBackupThread.backupCollector.getBackupIdentifier();
                userUniqueId = -1L;
                resourceContentDumper = teamFolderBackupThread.backupCollector.getResourceContentDumper();
                // The lookup takes the user id, the backup id, the current backup identifier, a
                // one-element id list and the list of fields to return.
                itemsAtPrevBackupPoint = WDResourceExplorerServer.getFiles(userUniqueId,teamFolderBackupThread.backupCollector.getBackupId(),
                        backupIdentifier, new IterableWithSize<>(new ArrayList<>(Arrays.asList(resourceId))),
                        new ArrayList<>(Arrays.asList("resource_id","type","parent_folder_id")));
            }else{
                backupIdentifier = myFolderBackupThread.backupCollector.getBackupIdentifier();
                userUniqueId = myFolderBackupThread.getUserId();
                resourceContentDumper = myFolderBackupThread.backupCollector.getResourceContentDumper();
                itemsAtPrevBackupPoint = WDResourceExplorerServer.getFiles(userUniqueId,myFolderBackupThread.backupCollector.getBackupId(),
                        backupIdentifier, new IterableWithSize<>(new ArrayList<>(Arrays.asList(resourceId))),
                        new ArrayList<>(Arrays.asList("resource_id","type","parent_folder_id")));
            }
            // The flag packs the backup identifier with a low bit: 0 marks a deleted entry and 1 a
            // live one, e.g. identifier 5 gives 10 for deleted and 11 for live.
            long deletionIndicatorFlag = (backupIdentifier << 1) | 0L;

            // Each returned map is changed in place and then indexed as the new document, so no
            // separate copy is built.
            for (Map<String, Object> source : itemsAtPrevBackupPoint) {
                source.put("user_unique_id",userUniqueId);
                source.put("backup_identifier", backupIdentifier);
                source.put("is_deleted", true);
                source.put("deletion_indicator_flag", deletionIndicatorFlag);
                source.put("last_modified_time", lastModifiedTime);
                resourceContentDumper.indexDocument(new ESIndexer.Document(resourceContentDumper.getIndexName(), "_doc",true).setSource(source), folderBackupThread.indexedDocsCountResource);
                // transferredIds makes each resource count once toward the file or folder totals,
                // however many changes it has across the run; anything not typed "file" counts as
                // a folder.
                if(source.get("type").equals("file") && !transferredIds.contains(source.get("resource_id"))) {
                    if(isTeamFolder) this.teamFolderBackupThread.setSuccessfulFilesCount(1L);
                    else this.myFolderBackupThread.setSuccessfulFilesCount(1L);
                    transferredIds.add((String)source.get("resource_id"));
                }else if(!transferredIds.contains(source.get("resource_id"))){
                    if(isTeamFolder) this.teamFolderBackupThread.setSuccessfulFoldersCount(1L);
                    else this.myFolderBackupThread.setSuccessfulFoldersCount(1L);
                    transferredIds.add((String)source.get("resource_id"));
                }

            }
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
            if(isTeamFolder) teamFolderBackupThread.terminate(e);
            else myFolderBackupThread.terminate(e);
        }
    }

    /**
     * Writes two documents for every existing entry: a trimmed tombstone carrying the old parent
     * folder id, then the full entry rewritten with the new parent id, name, change time and
     * changer. Here getFiles gets null as its field list, while the delete handler passes three
     * names. With no existing entry, the move writes nothing and counts nothing.
     */
    private void handleResourceMoved(String resourceId,JSONObject changeData,WDESDumper resourceContentDumper){
        if(isTeamFolder){
            if(this.teamFolderBackupThread.isForceTerminated()) return;
        }else if(myFolderBackupThread.isForceTerminated()) return;

        try {
            long backupIdentifier,userUniqueId;
            // attributes must contain is_deleted, parent_id, resource_name, change_time_in_mills
            // and change_by. A missing key throws, and the catch below terminates the thread.
            JSONObject changeAttributes = changeData.getJSONObject("attributes");
            // Changes already marked as deleted are ignored here; deletion is handled through its
            // own action category.
            if(changeAttributes.getBoolean("is_deleted")) return;
            ArrayList<Map<String,Object>> itemsAtPrevBackupPoint;
            if(isTeamFolder) {
                backupIdentifier = teamFolderBackupThread.backupCollector.getBackupIdentifier();
                userUniqueId = -1L;
                itemsAtPrevBackupPoint = WDResourceExplorerServer.getFiles(userUniqueId,teamFolderBackupThread.backupCollector.getBackupId(),
                        backupIdentifier, new IterableWithSize<>(new ArrayList<>(Arrays.asList(resourceId))),
                        null);

            }else{
                backupIdentifier = myFolderBackupThread.backupCollector.getBackupIdentifier();
                userUniqueId = myFolderBackupThread.getUserId();
                itemsAtPrevBackupPoint = WDResourceExplorerServer.getFiles(userUniqueId,myFolderBackupThread.backupCollector.getBackupId()
                        , backupIdentifier, new IterableWithSize<>(new ArrayList<>(Arrays.asList(resourceId))),
                        null);
            }
            // A move is written as two documents: a deleted copy at the old location with flag bit
            // 0, then the updated entry at the new parent with flag bit 1.
            long deletionIndicatorFlag = (backupIdentifier << 1) | 0L;
            long newdeletionIndicatorFlag = (backupIdentifier << 1) | 1L;
            for (Map<String, Object> source : itemsAtPrevBackupPoint) {
                // Only a few fields are copied into the tombstone so the old parent folder id and
                // modification data are kept, while the full source is then rewritten with the new
                // location.
                HashMap<String,Object> delSource = new HashMap<>();
                // The tombstone's values are copied out before the next lines overwrite
                // parent_folder_id, last_modified_time and modified_by on the same source map.
                delSource.put("resource_id",source.get("resource_id"));
                delSource.put("last_modified_time",source.get("last_modified_time"));
                delSource.put("type",source.get("type"));
                delSource.put("modified_by",source.get("modified_by"));
                delSource.put("parent_folder_id",source.get("parent_folder_id"));
                delSource.put("user_unique_id",userUniqueId);
                delSource.put("backup_identifier", backupIdentifier);
                delSource.put("is_deleted", true);
                delSource.put("deletion_indicator_flag", deletionIndicatorFlag);
                resourceContentDumper.indexDocument(new ESIndexer.Document(resourceContentDumper.getIndexName(), "_doc",true).setSource(delSource), folderBackupThread.indexedDocsCountResource);
                source.put("user_unique_id",userUniqueId);
                source.put("backup_identifier", backupIdentifier);
                source.put("parent_folder_id",changeAttributes.getString("parent_id"));
                source.put("resource_name",changeAttributes.getString("resource_name"));
                source.put("last_modified_time", changeAttributes.getLong("change_time_in_mills"));
                source.put("modified_by", changeAttributes.getString("change_by"));
                source.put("is_deleted", false);
                source.put("deletion_indicator_flag", newdeletionIndicatorFlag);
                // The tombstone and this entry share resource_id and backup_identifier and differ
                // in flag and location. For example, identifier 5 gives flag 10 on the old-parent
                // copy and 11 on the new one.
                resourceContentDumper.indexDocument(new ESIndexer.Document(resourceContentDumper.getIndexName(), "_doc",true).setSource(source), folderBackupThread.indexedDocsCountResource);
                if(source.get("type").equals("file") && !transferredIds.contains(source.get("resource_id"))){
                    if(isTeamFolder) teamFolderBackupThread.setSuccessfulFilesCount(1L);
                    else myFolderBackupThread.setSuccessfulFilesCount(1L);
                    transferredIds.add((String)source.get("resource_id"));
                }else if(!transferredIds.contains(source.get("resource_id"))){
                    if (isTeamFolder) teamFolderBackupThread.setSuccessfulFoldersCount(1L);
                    else myFolderBackupThread.setSuccessfulFoldersCount(1L);
                    transferredIds.add((String)source.get("resource_id"));
                }
            }
        }
        catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
            if(isTeamFolder) teamFolderBackupThread.terminate(e);
            else myFolderBackupThread.terminate(e);
        }
    }

    /**
     * When the record's action equals getAction(7), the file is downloaded again, encrypted into
     * the repository and its entry rewritten with the new path, version and size. Any other action
     * rewrites only the name or description. In both branches, a resource with no entry at the
     * current backup identifier goes to handleResourceCreated instead.
     */
    private void handleResourceUpdated(JSONObject changeData,WDESDumper resourceContentDumper) {
        if(isTeamFolder){
            if(this.teamFolderBackupThread.isForceTerminated()) return;
        }else if(myFolderBackupThread.isForceTerminated()) return;

        // The id is read from the record itself, not from the buffer key; both hold the same value
        // because addFilesToBeBackedUp keys the buffer by this field.
        String resourceId = changeData.getString("id");
        JSONObject changeAttributes = changeData.getJSONObject("attributes");
        if(changeAttributes.getBoolean("is_deleted")) return;
        // If a move follows this update for the same resource later in the buffer, the update is
        // still processed here, since the move handling only rewrites location metadata.

        long backupIdentifier;
        long userUniqueId;

        if(isTeamFolder) {
            backupIdentifier = teamFolderBackupThread.backupCollector.getBackupIdentifier();
            userUniqueId = -1L;
        }else{
            backupIdentifier = myFolderBackupThread.backupCollector.getBackupIdentifier();
            userUniqueId = myFolderBackupThread.getUserId();
        }

        // This test reads "action", while dispatch read "action_category"; both are compared with
        // the same getAction(7) value.
        if(changeAttributes.getString("action").equalsIgnoreCase(WDConstants.Action.getAction(7))) {
            ArrayList<Map<String, Object>> itemsAtPrevBackupPoint;
            if(isTeamFolder){
                itemsAtPrevBackupPoint = WDResourceExplorerServer.getFiles(userUniqueId, teamFolderBackupThread.backupCollector.getBackupId(), backupIdentifier
                        , new IterableWithSize<>(new ArrayList<>(Arrays.asList(resourceId))), null);
            }else{
                itemsAtPrevBackupPoint = WDResourceExplorerServer.getFiles(userUniqueId, myFolderBackupThread.backupCollector.getBackupId(), backupIdentifier
                        , new IterableWithSize<>(new ArrayList<>(Arrays.asList(resourceId))), null);
            }
            // A resource with no entry at the previous backup point is treated as newly created
            // and backed up in full.
            if(itemsAtPrevBackupPoint.size() == 0) {
                handleResourceCreated(resourceId, changeAttributes.getString("resource_group"));
            }
            else {
                // Version defaults to 1.0 when the versions call returns no data; otherwise the
                // first entry in the returned list is used.
                double versionNumber = 1.0;
                // Versions endpoint under the data center's base URL. If this request throws,
                // control goes to the catch at the end of the method, which records the file as
                // failed.
                String versionUrl = folderBackupThread.getDataCenter().getBaseUrl() + "api/v1/files/" + resourceId + "/versions";
                try {
                    JSONObject response = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(),folderBackupThread.getDataCenter(), versionUrl, "GET", null, null, null);
                    if (response.has("data")) {
                        JSONArray data = response.getJSONArray("data");
                        if (!data.isEmpty()) {
                            versionNumber = data.getJSONObject(0).getJSONObject("attributes").getDouble("version_number");
                        }
                    }
                    // The temp name is generated once per update from the thread's name generator
                    // under filesDataBackupPathTemp. Each retry reopens the same path and
                    // truncates the bytes of the earlier attempt.
                    File file;
                    if(isTeamFolder)  file = new File(teamFolderBackupThread.filesDataBackupPathTemp, teamFolderBackupThread.getFileNameGenerator().generateFileName());
                    else file = new File(myFolderBackupThread.filesDataBackupPathTemp, myFolderBackupThread.getFileNameGenerator().generateFileName());
                    String filePath = file.getAbsolutePath();
                    // Content comes from the data center's download URL, which is separate from
                    // the base URL used for the versions call.
                    String fileUrl = folderBackupThread.getDataCenter().getDownloadUrl() + "v1/workdrive/download/"+resourceId;
                    long startTime = System.currentTimeMillis();
                    String resName = changeAttributes.getString("resource_name");
                    WDUtil.getLogger().logInfo("Incremental backup incoming request for resourceId - "+resourceId+", fileName - "+resName);
                    // The loop has no upper bound of its own; it ends only on break after a
                    // successful write, on a 422 return, on a write-error return, or when an
                    // exception escapes (any non-timeout error, or a timeout after more than five
                    // attempts).
                    for(int attempt =1 ; ; attempt++){
                        if (attempt > 1) {
                            try {
                                Thread.sleep(10000L);
                                WDUtil.getLogger().logInfo("Retrying request for resourceId - " + resourceId + ", fileName - " + resName);
                            } catch (InterruptedException e) {
                                WDUtil.getLogger().logExceptionStackTrace(e);
                            }
                        }
                        // A new request is sent on each attempt. Try-with-resources closes the
                        // response at the end of every pass, including a pass whose read timed
                        // out.
                        try (CloseableHttpResponse httpResponse = WDRestAPIHandler.invokeRequest(folderBackupThread.getAccount().getAccountId(),folderBackupThread.getDataCenter(), fileUrl, "GET", null, null, null)) {
                            int statusCode = httpResponse.getStatusLine().getStatusCode();
                            // A 422 response skips this resource without retrying
                            if(statusCode == 422){
                                WDUtil.getLogger().logInfo("Process skipped for resourceId - "+resourceId+", fileName - "+resName+" returned with status code : "+statusCode);
                                WDRestAPIHandler.consumeResponse(httpResponse);
                                return;
                            }
                            boolean success = false;
                            // Stays null until the temp file is opened, so the finally block
                            // closes only a stream that was actually created.
                            FileOutputStream outputStream = null;
                            // A new single-thread executor is created for every attempt and shut
                            // down in the finally block of that same attempt.
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            long size = 0L;

                            try (InputStream inputStream = httpResponse.getEntity().getContent()) {
                                outputStream = new FileOutputStream(filePath);
                                // The 16 KB buffer is reused for every read. bytesRead starts at 1
                                // only so the loop is entered, and a read returning -1 ends it.
                                byte[] buffer = new byte[16384];
                                int bytesRead = 1;
                                // Each read runs on the executor so a stalled stream times out
                                while(bytesRead >= 0) {
                                    // The read is submitted to a single-thread executor so that
                                    // future.get can give up after 60 seconds; a plain blocking
                                    // read on a stalled stream would have no timeout of its own.
                                    Future<Integer> future = executor.submit(() -> inputStream.read(buffer));
                                    // A read that blocks past 60 seconds raises TimeoutException.
                                    // An IOException thrown inside read arrives wrapped in
                                    // ExecutionException. The catch below retries both.
                                    bytesRead = future.get(60000L, TimeUnit.MILLISECONDS);
                                    if (bytesRead >= 0) {
                                        size += bytesRead;
                                        outputStream.write(buffer, 0, bytesRead);
                                    }
                                }

                                success = true;
                                WDUtil.getLogger().logInfo("Incremental backup process completed for resourceId - "+resourceId+", fileName - "+resName+", Size - "+GeneralUtil.formatSize(size)+", Time taken - "+DateUtil.millisecondsToTime(System.currentTimeMillis() - startTime));
                            } catch (TimeoutException | ExecutionException e) {
                                WDUtil.getLogger().logExceptionStackTrace(e);
                                // Timeouts and execution failures are retried: attempts 1 through
                                // 5 fall through to another pass of the loop after a 10 second
                                // sleep, and only the sixth failure is rethrown to the outer
                                // handler.
                                if (attempt > 5) {
                                    throw e;
                                }
                            } catch (Exception e) {
                                // Any other failure, such as FileNotFoundException when opening
                                // the temp path, is rethrown at once without a retry.
                                WDUtil.getLogger().logSevere("Error :" + e);
                                throw e;
                            } finally {
                                // The output stream is closed here, before encryptAndMoveFile
                                // reads the temp file.
                                executor.shutdown();
                                if (outputStream != null) {
                                    outputStream.close();
                                }
                            }
                            if (success) {
                                // The downloaded temp file is encrypted into the repository, and
                                // the returned path and path id are stored in the index entry.
                                JSONObject writeResult = StorageManagedNative.encryptAndMoveFile(folderBackupThread.getBackupCollector().getRepositoryId(),
                                        folderBackupThread.getBackupPath(), filePath,
                                        folderBackupThread.getBackupCollector().getSecretKey());
                                // When no errorMessage key is present, writeResult must carry
                                // FILE_PATH and PATH_ID, which are read when indexing below.
                                if (writeResult.has("errorMessage")) {
                                    if (isTeamFolder){
                                        WDUtil.getLogger().logMessage("severe", this.teamFolderBackupThread+" Error while writing backup data - " + writeResult.get("errorMessage"));
                                        teamFolderBackupThread.terminate("rmp.gsuite.backup.failure_message.failed_to_write");
                                    }else{
                                        WDUtil.getLogger().logMessage("severe", this.myFolderBackupThread+" Error while writing backup data - " + writeResult.get("errorMessage"));
                                        myFolderBackupThread.terminate("rmp.gsuite.backup.failure_message.failed_to_write");
                                    }
                                    // A write failure terminates the thread and skips indexing for
                                    // this file.
                                    return;
                                }
                                // Always true here, because this branch runs only after a
                                // non-empty lookup. Only the first returned entry is rewritten,
                                // even if the lookup returned more.
                                if(itemsAtPrevBackupPoint.size() > 0) {
                                    Map<String,Object> source = itemsAtPrevBackupPoint.get(0);
                                    source.put("user_unique_id",userUniqueId);
                                    source.put("backup_identifier" , backupIdentifier);
                                    // Low bit 1 marks the entry live; for example, identifier 5
                                    // gives 11.
                                    source.put("deletion_indicator_flag", (backupIdentifier << 1) | 1L);
                                    source.put("file_path", writeResult.getString("FILE_PATH"));
                                    source.put("path_id", writeResult.getLong("PATH_ID"));
                                    source.put("version",versionNumber);
                                    source.put("size",size);
                                    source.put("last_modified_time", changeAttributes.getLong("change_time_in_mills"));
                                    source.put("modified_by", changeAttributes.getString("change_by"));
                                    resourceContentDumper.indexDocument(new ESIndexer.Document(resourceContentDumper.getIndexName(), "_doc",true).setSource(source), folderBackupThread.indexedDocsCountResource);
                                    // This branch tests resourceId, so an updated file counts once
                                    // toward files and adds its downloaded size to the total.
                                    if(!transferredIds.contains(resourceId)) {
                                        if(isTeamFolder) {
                                            teamFolderBackupThread.setSuccessfulFilesCount(1L);
                                            teamFolderBackupThread.setSuccessfulFilesSize(size);
                                        }
                                        else{
                                            myFolderBackupThread.setSuccessfulFilesCount(1L);
                                            myFolderBackupThread.setSuccessfulFilesSize(size);
                                        }
                                        transferredIds.add(resourceId);
                                    }
                                    else if(!transferredIds.contains(source.get("resource_id"))) {
                                        if(isTeamFolder) teamFolderBackupThread.setSuccessfulFoldersCount(1L);
                                        else myFolderBackupThread.setSuccessfulFoldersCount(1L);
                                        transferredIds.add((String)source.get("resource_id"));
                                    }
                                }
                                // The loop is left only after the file was written and indexed. A
                                // pass that timed out leaves success false and starts the next
                                // attempt.
                                break;
                            }
                        }
                    }
                }
                catch (Exception e){
                    // Version, download, encrypt and indexing failures all land here. The file is
                    // recorded as failed with the raw exception message, and only a failure while
                    // recording it terminates the thread.
                    WDUtil.getLogger().logExceptionStackTrace(e);
                    try {
                        if(isTeamFolder) {
                            WDUtil.getLogger().logMessage("severe", this.teamFolderBackupThread+" Failed to download file " + resourceId + ", fileName - " + changeAttributes.getString("resource_name"));
                            this.teamFolderBackupThread.failedFilesHandler.addToFailedFiles(-1L, resourceId, changeAttributes.getString("resource_name"), e.getMessage());
                        }else{
                            WDUtil.getLogger().logMessage("severe", this.myFolderBackupThread+" Failed to download file " + resourceId + ", fileName - " + changeAttributes.getString("resource_name"));
                            this.myFolderBackupThread.failedFilesHandler.addToFailedFiles(myFolderBackupThread.getUserId(), resourceId, changeAttributes.getString("resource_name"), e.getMessage());
                        }
                    } catch (Exception exception) {
                        if(isTeamFolder) this.teamFolderBackupThread.terminate(e);
                        else this.myFolderBackupThread.terminate(e);
                    }
                }
            }
        } else{
            // Metadata-only branch with no download: each entry found gets the change time, the
            // changer and a live flag, then is re-indexed.
            ArrayList<Map<String, Object>> itemsAtPrevBackupPoint;
            if(isTeamFolder) {
                itemsAtPrevBackupPoint = WDResourceExplorerServer.getFiles(userUniqueId, teamFolderBackupThread.backupCollector.getBackupId(), backupIdentifier
                        , new IterableWithSize<>(new ArrayList<>(Arrays.asList(resourceId))), null);
            }
            else {
                itemsAtPrevBackupPoint = WDResourceExplorerServer.getFiles(userUniqueId, myFolderBackupThread.backupCollector.getBackupId(), backupIdentifier
                        , new IterableWithSize<>(new ArrayList<>(Arrays.asList(resourceId))), null);
            }
            if(itemsAtPrevBackupPoint.size() > 0) {
                for (Map<String,Object> source : itemsAtPrevBackupPoint) {
                    source.put("user_unique_id",userUniqueId);
                    source.put("backup_identifier", backupIdentifier);
                    source.put("last_modified_time", changeAttributes.getLong("change_time_in_mills"));
                    source.put("modified_by", changeAttributes.getString("change_by"));
                    source.put("deletion_indicator_flag", (backupIdentifier << 1) | 1L);
                    // getAction(6) writes resource_name; every other action writes description
                    // instead. A missing key throws out of this method, where the batch loop's
                    // catch terminates the thread.
                    if(changeAttributes.getString("action").equalsIgnoreCase(WDConstants.Action.getAction(6)))
                        source.put("resource_name", changeAttributes.getString("resource_name"));
                    else source.put("description", changeAttributes.getString("description"));
                    resourceContentDumper.indexDocument(new ESIndexer.Document(resourceContentDumper.getIndexName(), "_doc",true).setSource(source), folderBackupThread.indexedDocsCountResource);
                    // Counted by the entry's own type: "file" adds to files, and every other type
                    // adds to folders. Either count happens once per id.
                    if(source.get("type").equals("file") && !transferredIds.contains(source.get("resource_id"))) {
                        if(isTeamFolder) teamFolderBackupThread.setSuccessfulFilesCount(1L);
                        else myFolderBackupThread.setSuccessfulFilesCount(1L);
                        transferredIds.add((String)source.get("resource_id"));
                    } else if(!transferredIds.contains(source.get("resource_id"))) {
                        if(isTeamFolder) teamFolderBackupThread.setSuccessfulFoldersCount(1L);
                        else myFolderBackupThread.setSuccessfulFoldersCount(1L);
                        transferredIds.add((String)source.get("resource_id"));
                    }
                }
            }
            else {
                // No prior entry exists, so the resource is backed up as new, using the record's
                // resource_group as its type.
                handleResourceCreated(resourceId, changeAttributes.getString("resource_group"));
            }
        }
    }

    /**
     * Reads the resource's current data and downloads the content of anything that is not a folder
     * or workspace. It then passes the filled WDResourceProperties to the parser as a one-resource
     * batch. type is the change record's resource_group, used only to choose between terminating
     * and recording a failed file. Returns early on force termination, status 51 or a 422
     * download, and the parser's batch check is skipped in those cases.
     */
    private void handleResourceCreated(String resourceId,String type) {
        if(isTeamFolder){
            if(teamFolderBackupThread.isForceTerminated())  return;
        }else if(myFolderBackupThread.isForceTerminated()) return;

        // Each created resource is parsed as its own batch, and a failed batch terminates the
        // thread at the end of this method.
        parser.initializeBatch();
        // Starts empty so the catch can tell whether the failure came before the resource data was
        // read.
        JSONObject attributes = new JSONObject();
        try {
            // A response without "data" skips parsing, but the batch success check at the end
            // still runs.
            JSONObject resourceData = WDRestAPIUtil.getResourceData(resourceId, folderBackupThread.getAccount().getAccountId(),folderBackupThread.getDataCenter());

            if (resourceData.has("data")) {
                JSONObject data = resourceData.getJSONObject("data");
                attributes = data.getJSONObject("attributes");
                // A status of 51 returns without parsing; a missing status defaults to 1 and is
                // processed.
                if(attributes.optInt("status", 1) == 51) return;
                // Built from the whole data object before the type is checked. Download results
                // are added to it below for non-folder types.
                WDResourceProperties properties = new WDResourceProperties(data);
                // Folders and workspaces are indexed without content; every other type is
                // downloaded to a temp file first.
                if (attributes.getString("type").equalsIgnoreCase(WDConstants.FolderTypes.folder.name()) || attributes.getString("type").equalsIgnoreCase(WDConstants.FolderTypes.workspace.name())) {
                    properties.setResourceType(true);
                } else {
                    File file;
                    if(isTeamFolder)  file = new File(teamFolderBackupThread.filesDataBackupPathTemp, teamFolderBackupThread.getFileNameGenerator().generateFileName());
                    else file = new File(myFolderBackupThread.filesDataBackupPathTemp, myFolderBackupThread.getFileNameGenerator().generateFileName());
                    String filePath = file.getAbsolutePath();
                    String fileUrl = folderBackupThread.getDataCenter().getDownloadUrl() + "v1/workdrive/download/" + resourceId;
                    long startTime = System.currentTimeMillis();
                    // storage_info.size_in_bytes is required for every non-folder type. If it is
                    // missing, the method throws before any download starts.
                    JSONObject storageInfo = attributes.getJSONObject("storage_info");
                    long fileSize = storageInfo.getLong("size_in_bytes");
                    String resName = attributes.getString("name");
                    WDUtil.getLogger().logInfo("Incremental backup incoming request for resourceId - " + resourceId + ", fileName - " + resName + ", Size - " + GeneralUtil.formatSize(fileSize));
                    for (int attempt = 1; ; attempt++) {
                        if (attempt > 1) {
                            try {
                                Thread.sleep(10000L);
                                WDUtil.getLogger().logInfo("Retrying request for resourceId - " + resourceId + ", fileName - " + resName);
                            } catch (InterruptedException e) {
                                WDUtil.getLogger().logExceptionStackTrace(e);
                            }
                        }
                        // Same retry scheme as the update download: at most six attempts, 10
                        // seconds apart, with each read limited to 60 seconds.
                        try (CloseableHttpResponse httpResponse = WDRestAPIHandler.invokeRequest(folderBackupThread.getAccount().getAccountId(),folderBackupThread.getDataCenter(), fileUrl, "GET", null, null, null)) {
                            int statusCode = httpResponse.getStatusLine().getStatusCode();
                            // A 422 response skips this resource without retrying
                            if(statusCode == 422){
                                WDUtil.getLogger().logInfo("Process skipped for resourceId - "+resourceId+", fileName - "+resName+" returned with status code : "+statusCode);
                                WDRestAPIHandler.consumeResponse(httpResponse);
                                return;
                            }
                            boolean success = false;
                            FileOutputStream outputStream = null;
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            long size = 0L;

                            try (InputStream inputStream = httpResponse.getEntity().getContent()) {
                                outputStream = new FileOutputStream(filePath);
                                byte[] buffer = new byte[16384];
                                int bytesRead = 1;
                                // Each read runs on the executor so a stalled stream times out
                                while(bytesRead >= 0) {
                                    Future<Integer> future = executor.submit(() -> inputStream.read(buffer));
                                    bytesRead = future.get(60000L, TimeUnit.MILLISECONDS);
                                    if (bytesRead >= 0) {
                                        size += bytesRead;
                                        outputStream.write(buffer, 0, bytesRead);
                                    }
                                }
                                // The recorded size is the number of bytes actually read, not the
                                // size_in_bytes reported by the API, which is used only for
                                // logging.
                                properties.setFileSize(size);
                                success = true;
                                WDUtil.getLogger().logInfo("Incremental backup process completed for resourceId - " + resourceId + ", fileName - " + resName + ", Size - " + GeneralUtil.formatSize(size) + ", Time taken - " + DateUtil.millisecondsToTime(System.currentTimeMillis() - startTime));
                            } catch (TimeoutException | ExecutionException e) {
                                WDUtil.getLogger().logExceptionStackTrace(e);
                                // Attempts 1 to 5 that time out continue the loop. The sixth is
                                // rethrown to this method's catch, which terminates the thread for
                                // a folder type and records a failed file otherwise.
                                if (attempt > 5) {
                                    throw e;
                                }
                            } catch (Exception e) {
                                WDUtil.getLogger().logSevere("Error :" + e);
                                throw e;
                            } finally {
                                executor.shutdown();
                                if (outputStream != null) {
                                    outputStream.close();
                                }
                            }
                            if (success) {
                                // Set only after a completed download. The parser receives the
                                // temp file path, not a repository path.
                                properties.setFilePath(filePath);
                                properties.setResourceType(false);
                                break;
                            }
                        }
                    }
                }
                // Runs for folders and files alike once their properties are filled; its outcome
                // is read after the catch through isBatchSuccessful.
                parser.parseResource(properties);
            }
        }  catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
            try {
                // A failure on a folder terminates the thread, since its contents depend on it; a
                // failed file is only added to the failed files list.
                if(type.equalsIgnoreCase(WDConstants.FolderTypes.folder.name())) {
                    if(isTeamFolder) this.teamFolderBackupThread.terminate(e);
                    else this.myFolderBackupThread.terminate(e);
                }
                else{
                    // attributes is still empty when the failure happened before the resource data
                    // was read, so the name falls back to an empty string.
                    String resourceName = attributes.isEmpty() ? "" : attributes.getString("name");
                    String exceptionMessage = "";
                    // The stored message stays empty unless the exception has no message, in which
                    // case a localized generic error text is used instead.
                    if(e.getMessage() == null || e.getMessage().isEmpty()) {
                        exceptionMessage = ResourceBundleUtil.parseI18NKey("rmp.workdrive.backup.error_backing_up_file");
                    }
                    if(isTeamFolder) {
                        WDUtil.getLogger().logMessage("severe", this.teamFolderBackupThread+" Failed to download file " + resourceId + ", fileName - " + resourceName);
                        this.teamFolderBackupThread.failedFilesHandler.addToFailedFiles(-1L, resourceId, resourceName, exceptionMessage);
                    }else{
                        WDUtil.getLogger().logMessage("severe", this.myFolderBackupThread+" Failed to download file " + resourceId + ", fileName - " + resourceName);
                        this.myFolderBackupThread.failedFilesHandler.addToFailedFiles(myFolderBackupThread.getUserId(), resourceId, resourceName, exceptionMessage);
                    }
                }
            } catch (Exception exception) {
                // If recording the failure throws, the original exception e terminates the thread,
                // not the recording error.
                if(isTeamFolder) this.teamFolderBackupThread.terminate(e);
                else this.myFolderBackupThread.terminate(e);
            }
        }
        // Runs after the catch as well. A batch the parser marks unsuccessful therefore terminates
        // the thread with the parser's message, even when a failed file was already recorded
        // above.
        if (!parser.isBatchSuccessful()){
            if(isTeamFolder) teamFolderBackupThread.terminate(parser.getFailureMessage());
            else myFolderBackupThread.terminate(parser.getFailureMessage());
        }
    }

    /**
     * Must be called after the last addFilesToBeBackedUp so that the final batch of fewer than 500
     * resources is processed.
     */
    public void finish() throws JSONException {
        // Forces the buffered changes through regardless of the 500 threshold; with an empty
        // buffer it does nothing.
        handleResourceModified(true);
    }
}
