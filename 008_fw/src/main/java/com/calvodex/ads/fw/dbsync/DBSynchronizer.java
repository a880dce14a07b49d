/*
 * Pulls database-sync events from the configured subscriber, applies each row through the
 * executor, records per-product execution results into the fetch status, and then asks every
 * distribution product to sync in turn. The task engine enters through executeTask, which calls
 * synchronize. synchronize loads the shared static subscriber, executor and republish settings,
 * takes SYNCLOCK, and hands off to the batched or the single-pass helper depending on the
 * BATCH_UPDATE feature. Each helper releases SYNCLOCK in its finally block before notifying
 * subscribers, and executeEventData is the shared step that runs rows and can re-log events for
 * republishing.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.version.VersionManager;

import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBSynchronizer implements Task {

    /**
     * Logger for sync progress; the separate ADSLogger below receives the exceptions caught in
     * synchronize and in the two helpers.
     */
    protected static Logger out = Logger.getLogger("ADSDBSyncLogger");

    /**
     * Subscriber and executor are cached in static fields, so every DBSynchronizer instance,
     * including ones created per request, shares them; synchronize fills them through setInstance
     * only while either is null.
     */
    protected static Subscriber subscriber = null;
    protected static Executor executor = null;

    /**
     * When republish is set, executeEventData rewrites each executed event's PRODUCT_ID to
     * parentProductID and logs the event again for distribution.
     */
    protected static boolean republish = false;
    protected static Long parentProductID = null;

   /**
    * Cleared at the start of synchronize and set back only by postSynchronize, so it stays false
    * after a run that returns early or throws.
    */
   public static boolean taskCompleted = true;

    /**
     * Locked in synchronize and unlocked in the finally blocks of the two sync helpers, or in the
     * catch of synchronize when neither helper was reached.
     */
    protected static final Lock SYNCLOCK = new ReentrantLock();
    protected static Logger logger = Logger.getLogger("ADSLogger");

     @Override
    public void executeTask(TaskContext taskContext) throws com.adventnet.taskengine.TaskExecutionException {
		try{
           synchronize();
        }catch(Exception ex){
            out.log(Level.INFO, " ", ex);
        }
	}

    @Override
    public void stopTask() {
    }

    /**
     * Refreshes all four static settings from the product and DBSyncModulesContainer; if any
     * lookup throws, it logs and returns false, and fields assigned before the failure keep their
     * new values.
     */
    public boolean setInstance() {
        try {
            parentProductID = CommonUtil.getProductId();
            republish = DBSyncModulesContainer.canRepublish();
            subscriber = DBSyncModulesContainer.getSubscriber();
            executor = DBSyncModulesContainer.getExecutor();
            return true;
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
        }
        return false;
    }

    /**
     * forcePublish is an optional flag and only its first element is read; the batch helper may
     * set that element to false after its first fetch. Returns the per-product status array built
     * by the subscriber's fetch, or null when configuration is missing.
     */
    public JSONArray synchronize(boolean... forcePublish) throws Exception{
        taskCompleted = false;
        JSONArray syncStatus = null;
        // setInstance runs only while no subscriber or executor is cached; once both exist, this
        // check never reloads them.
        if ((subscriber == null || executor == null) && !setInstance()) {
            out.log(Level.INFO, "Missing Subscription Configuration hence returning");
            return syncStatus;
        }
        int numberofEvents = 0;

        // Taken before the try so the catch below can release it; from here, ownership of the lock
        // passes to whichever helper runs.
        SYNCLOCK.lock();
        boolean lockPassed = false;
        try {
            if (forcePublish.length > 0 && forcePublish[0]) {
                out.log(Level.INFO, "Force publish started");
                DBSyncModulesContainer.forcePublishModules();
            }
            // The feature flag is checked on every run, so toggling BATCH_UPDATE switches the path
            // for the next sync.
            if(FeatureUtil.isFeatureEnabled(CommonUtil.getProductId(), "BATCH_UPDATE")) {
                out.log(Level.INFO, "DBsync batch synchronize called");
                // The batch path reloads the cached subscriber, executor and republish settings
                // even when they are already set.
                setInstance();
                // lockPassed is set just before a helper is called because each helper unlocks in
                // its finally block; unlocking again in the catch would make ReentrantLock throw
                // IllegalMonitorStateException.
                lockPassed = true;
                syncStatus = dBSyncBatchSynchronize(forcePublish);
                // Runs after the helper has already released SYNCLOCK.
                subscriber.storeSubscriptionDetails();
            }else {
                lockPassed = true;
                syncStatus = dBSyncSynchorinze(forcePublish);
            }
            out.log(Level.INFO, "DBsync completed");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception during dbSync", e);
            // Only failures that happen before a helper is entered, such as in forcePublishModules
            // or the feature check, still hold the lock here.
            if (!lockPassed) {
                SYNCLOCK.unlock();
            }
            throw e;
        }
        // postSynchronize is reached only when no exception escapes, so its cache resets and the
        // taskCompleted flag are skipped when one propagates.
        return postSynchronize(syncStatus);
    }

    protected JSONArray postSynchronize(JSONArray syncStatus){
        // Resets the security manager's allowed-domain values and the cached product version once
        // a sync finishes, then marks the task complete.
        com.calvodex.ads.fw.security.SecurityManager.resetAllowedDomainValues();
        VersionManager.resetCachedProductVersion(null);
        taskCompleted = true;
        return syncStatus;
    }

    /**
     * Asks each distribution product in order to run SYNC_NOW through a fresh RestAPI call with
     * empty properties; a failure for one product is logged and the loop continues with the next.
     */
    public static void syncWithSubscribers(){
        out.log(Level.INFO, "syncWithSubscribers");
        JSONArray productIds = DBSyncModulesContainer.getDistributionProductIds();
        for (int i = 0; i < productIds.length(); i++) {
 out.log(Level.INFO,productIds.toString());
            try {
                out.log(Level.INFO, "Inside Sync With Subscribers:"+productIds.getLong(i));
                RestAPI restAPI = new RestAPI();
                Properties properties = new Properties();
                restAPI.execute(productIds.getLong(i), "SYNC_NOW", properties);
            } catch (Exception e) {
                out.log(Level.INFO,"DBSynchronizer:syncWithSubscribers:"+e.getMessage());
            }
        }
    }

    /**
     * settings maps product id strings to booleans that select which distribution products to
     * sync; an empty map, or one that selects none, falls back to all of them. Returns one object
     * per attempted product holding PRODUCT_NAME and either STATUS or EXCEPTION.
     */
    public static JSONArray syncWithSubscribers(JSONObject settings){
        JSONArray synchronizedProducts = new JSONArray();
        try {
            JSONArray productIds = DBSyncModulesContainer.getDistributionProductIds();
            if( settings.length() > 0 ){
                JSONArray syncProductIds = new JSONArray();
                for (int i = 0; i < productIds.length(); i++) {
                    // Ids are matched as strings, so a settings key must equal the id's text; e.g.
                    // ids [11, 12] with {"12": true, "11": false} select only 12, while {"11":
                    // false} alone selects none, so both are synced.
                    String pid = productIds.optString(i,null);
                    if( settings.has(pid) && settings.getBoolean(pid) ){
                        syncProductIds.put(productIds.getLong(i));
                    }
                }
                if( syncProductIds.length() > 0 ){
                    productIds = syncProductIds;
                }
            }
            for (int i = 0; i < productIds.length(); i++) {
                JSONObject products = new JSONObject();
                try {
                    Long productId = productIds.getLong(i);
                    products.put("PRODUCT_NAME",CommonUtil.getProductDisplayName(productId));
                    RestAPI restAPI = new RestAPI();
                    Properties properties = new Properties();
                    restAPI.execute(productId, "SYNC_NOW", properties);
                    String responseText = restAPI.getResponseText();
                    boolean syncStatus = false;
                    // A product counts as synced only when a response came back and no entry in it
                    // reports FETCH_STATUS or EXEC_STATUS failure, case-insensitively; a null
                    // response leaves STATUS false.
                    if( responseText != null ){
                    syncStatus = true;
                    JSONArray syncStatusArray = new JSONArray(responseText);
                    for(int j=0;j<syncStatusArray.length();j++){
                        JSONObject productStatus = syncStatusArray.getJSONObject(j);
                        if(
                            productStatus.optString("FETCH_STATUS").equalsIgnoreCase("failure")
                         ||  productStatus.optString("EXEC_STATUS").equalsIgnoreCase("failure")
                         ){
                            syncStatus = false;
                        }
                    }
                    }
                    products.put("STATUS",syncStatus);
                }catch(Exception e)
                {
                     out.log(Level.INFO,"Exception in DBSynchronizer:syncWithSubscribers:"+e.getMessage());
                     // The exception message is parsed as a JSON error body and mapped to a
                     // message key; PRODUCT_NAME stays in the object if it was set before the
                     // failure.
                     products.put("EXCEPTION",getStatusMessage(e.getMessage()));
                }
                synchronizedProducts.put(products);
            }
        }catch(Exception e)
        {
            // An error outside the per-product loop, such as while reading the distribution ids,
            // still returns whatever products were collected so far.
            e.printStackTrace();
        }
        return synchronizedProducts;
    }

    /**
     * Maps the ERROR_CODE of a JSON error body to a message key, and unknown codes give the
     * unexpected_error key. Text that isn't JSON and a body without ERROR_CODE both reach the
     * catch, the latter because the null code throws inside the try, and give the
     * connection_problem key.
     */
    public static String getStatusMessage(String status){
        String statusMessage = "";
        try
        {
            JSONObject sstatus = new JSONObject(status);
            String statusCode=sstatus.optString("ERROR_CODE",null);
            if(statusCode.equalsIgnoreCase("00000001")){
                statusMessage = "ads.admin.integration_settings.sync_now.no_product_configured";
            }else if(statusCode.equalsIgnoreCase("00000002")){
                statusMessage = "ads.admin.integration_settings.sync_now.service_unavailable";
            }else if(statusCode.equalsIgnoreCase("00000003")){
                statusMessage = "ads.admin.integration_settings.sync_now.hskey_auth_failed";
            }else if(statusCode.equalsIgnoreCase("00000004")){
                statusMessage = "ads.admin.integration_settings.sync_now.no_user_found";
            }else if(statusCode.equalsIgnoreCase("00000005")){
                statusMessage = "ads.admin.integration_settings.sync_now.no_domain_access";
            }else if(statusCode.equalsIgnoreCase("00000006")){
                statusMessage = "ads.admin.integration_settings.sync_now.api_not_found";
            }else if(statusCode.equalsIgnoreCase("00000007")){
                statusMessage = "ads.admin.integration_settings.sync_now.invalid_params";
            }else if(statusCode.equalsIgnoreCase("00000008")){
                statusMessage = "ads.admin.integration_settings.sync_now.user_not_authorized";
            }else if(statusCode.equalsIgnoreCase("00000009")){
                statusMessage = "ads.admin.integration_settings.sync_now.api_not_authorized";
            }else if(statusCode.equalsIgnoreCase("00000010")){
                statusMessage = "ads.admin.integration_settings.sync_now.domain_not_found";
            }else if(statusCode.equalsIgnoreCase("00000011")){
                statusMessage = "ads.admin.integration_settings.sync_now.connection_problem";
            }else{
                statusMessage = "ads.admin.integration_settings.sync_now.unexpected_error";
            }
        }
        catch(Exception e){
            statusMessage = "ads.admin.integration_settings.sync_now.connection_problem";
        }
        return statusMessage;
    }

    /**
     * Batch path: events are first fetched in pages into the subscriber's batch store, then
     * executed in windows of batchSyncEventCount, and then the stored batch events are deleted.
     */
    private static JSONArray dBSyncBatchSynchronize(boolean... forcePublish) {
        JSONArray syncStatus = null;
        int batchEventsCount = 0;
        Long totalEventsCount = 0L;
        try {

            totalEventsCount = subscriber.getTotalEventsCount();
            // A fetch happens only when no batch events are pending; a positive count means events
            // from an earlier run are still stored, and they are executed without a new fetch.
            if(totalEventsCount <= 0) {
                // Fetching continues while a fetch returns a full page; e.g. with a page size of
                // 100, fetches returning 100, 100 and 40 events make three calls and stop at the
                // short one.
                do {
                    syncStatus = subscriber.fetchEvents(forcePublish);
                    batchEventsCount = subscriber.getBatchEventsCount();
                    if(forcePublish != null && forcePublish.length > 0) {
                        // Only the first fetch of the run is forced; the write goes through to the
                        // caller's array.
                        forcePublish[0] = false;
                    }
                }
                while(batchEventsCount >= DBSyncModulesContainer.batchSyncEventCount) ;
            }
            totalEventsCount = subscriber.getTotalEventsCount();
            int batchSyncEventCount =  DBSyncModulesContainer.batchSyncEventCount;
            int e = 0;
            out.log(Level.INFO, "Inside batch Sync With Subscribers: total event count " + totalEventsCount);
            // Offsets step by the page size; e.g. 250 events with a page of 100 are read at
            // offsets 0, 100 and 200.
            while(e < totalEventsCount) {
                JSONArray events = subscriber.getBatchEventsToExecute(e, batchSyncEventCount);
                // Conflict resolution runs only with more than one active subscriber, and on this
                // path only within each window.
                if(DBSyncModulesContainer.getActiveSubscriberList().length() > 1){
                    events = new EventConflictResolver(events, true).getResolvedEvents();
                }
                executeEventData(events, syncStatus);
                e+=batchSyncEventCount;
            }
            out.log(Level.INFO, "deleting temp events ");
            subscriber.deleteBatchEvents();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception during dbSync batch sync", e);
            throw e;
        }
        finally{
            // Released before the subscriber notification below, so other products are asked to
            // sync outside the lock.
            SYNCLOCK.unlock();
        }
        // Uses the count read after fetching, so subscribers are notified only when this run had
        // events to execute.
        if (totalEventsCount > 0) {
            syncWithSubscribers();
        }
        return syncStatus;
    }

    private static JSONArray dBSyncSynchorinze(boolean... forcePublish) {
        int numberofEvents = 0;
        JSONArray syncStatus = null;
        try {
            // Fetches all events in one pass; the subscriber then sorts them and supplies the list
            // to execute.
            syncStatus = subscriber.fetchEvents(forcePublish);

            subscriber.sortEvents();
            JSONArray events = subscriber.getEventsToExecute();

            if(events != null){
               numberofEvents = events.length();
            }
            // With more than one active subscriber, the whole list goes through
            // EventConflictResolver; numberofEvents was read beforehand, so it counts events
            // before resolution.
            if(DBSyncModulesContainer.getActiveSubscriberList().length() > 1){
                events = new EventConflictResolver(events).getResolvedEvents();
            }
            out.log(Level.INFO, "Execute non batch update event data count value " +numberofEvents );
            executeEventData(events, syncStatus);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception during dbSync", e);
            throw e;
        }
        finally{
            SYNCLOCK.unlock();
        }
        // Subscribers are asked to sync only when the fetch produced events.
        if (numberofEvents > 0) {
            syncWithSubscribers();
        }
        return syncStatus;
    }

    /**
     * Runs every executable row of each event through the executor, collects failures per product
     * id string, then marks each product entry in syncStatus with EXEC_STATUS and, for failures,
     * EXEC_ERROR. A null events array does nothing beyond the final log, and subscription details
     * are then not stored.
     */
    protected static void executeEventData(JSONArray events, JSONArray syncStatus){
        JSONObject executionStatusObject = new JSONObject();
        if(events != null){
            int numberofEvents = events.length();
            out.log(Level.INFO, "Number of dbsync events to be executed - {0}", numberofEvents);
            for (int i = 0; i < numberofEvents; i++) {
                JSONObject event = events.getJSONObject(i);
                String productId = String.valueOf(event.getLong("PRODUCT_ID"));
                JSONArray rows = event.getJSONArray("ROWS");
                try
                {
                    if(rows != null){
                        for (int j = 0; j < rows.length(); j++) {
                            JSONObject row = rows.getJSONObject(j);
                            // Rows the executor declines are skipped and are recorded neither as
                            // success nor as failure.
                            if (executor.canExecute(row)) {
                                String executionResult = executor.execute(row);//Execute Event Data
                                // Any result other than "success" (case-insensitive) is stored as
                                // the error message together with the row, under that event's
                                // product id.
                                if (!executionResult.equalsIgnoreCase("success")) {
                                    JSONArray productExecErrorList = null;
                                    if (executionStatusObject.has(productId)) {
                                        productExecErrorList = executionStatusObject.getJSONArray(productId);
                                    }else {
                                        productExecErrorList = new JSONArray();
                                        executionStatusObject.put(productId, productExecErrorList);
                                    }
                                    JSONObject rowDetails = new JSONObject();
                                    rowDetails.put("ROW",row);
                                    rowDetails.put("ERROR_MSG",executionResult);
                                    productExecErrorList.put(rowDetails);
                                }
                            }
                        }
                    }
                }
                catch(Exception ex)
                {
                    out.log(Level.INFO, " ", ex);
                    // append adds to the array under the product id, so an exception after earlier
                    // row failures joins the same list; rows after the failing one in that event
                    // are not run.
                    executionStatusObject.append(productId, new JSONObject().put("ERROR_MSG", String.valueOf(ex.getMessage())));
                }
                    // Republishing happens for every event whether or not its rows succeeded, and
                    // it changes PRODUCT_ID on the event object inside the events array.
                    if (republish) {
                        event.put("PRODUCT_ID", parentProductID);
                        DBSyncLogHandler.addEvent(DBSyncModulesContainer.getRepublishableEvent(event));
                    }
                }
            // Persisted once, after all events have run.
            subscriber.storeSubscriptionDetails();
            if( syncStatus != null ){
                for(int i=0;i<syncStatus.length();i++){
                    JSONObject productStatus = syncStatus.getJSONObject(i);
                    String productId = productStatus.optString("PRODUCT_ID",null);
                    // Product ids are matched as strings, so a PRODUCT_ID in syncStatus must have
                    // the same text as String.valueOf of the event's long id.
                    if( executionStatusObject.has(productId) ){
                        productStatus.put("EXEC_STATUS","failure");
                        productStatus.put("EXEC_ERROR",executionStatusObject.getJSONArray(productId));
                    }
                    else if(!productStatus.optString("EXEC_STATUS").equalsIgnoreCase("failure")){
                        productStatus.put("EXEC_STATUS","success");
                    }
                }
            }
        }
        out.log(Level.INFO, "Events execution complete");
    }
}
