/*
 * Runs one database-sync pass as a scheduled task. It pulls pending events through the configured
 * subscriber, merges conflicting rows when several subscribers are active, and applies each row
 * through the executor. It then writes per-product execution results into the fetch status and can
 * republish the applied events under this product's id. Subscriber, executor, republish flag and
 * product id are static and filled lazily on the first pass, and one static lock serializes the
 * fetch-apply-store part across all instances. Once the lock is released, distribution products
 * are told to sync if anything was fetched.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.filter.SecurityFilter;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.URLEncoder;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBSynchronizer implements Task {

    private static Logger out = Logger.getLogger("ADSDBSyncLogger");

    /**
     * These static fields are shared by every instance and stay unset until setInstance succeeds;
     * a null subscriber is what triggers that lazy set-up at the start of synchronize.
     */
    private static Subscriber subscriber;
    private static Executor executor;
    private static boolean republish = false;
    private static Long parentProductID = null;
    /**
     * Cleared when synchronize starts and set back to true only at the end of a pass that runs to
     * completion.
     */
    public static boolean taskCompleted = true;

    /**
     * Being static, it serializes passes across all instances; it covers fetching, applying and
     * storing subscription details, but not the remote notification that follows.
     */
    private static final Lock SYNCLOCK = new ReentrantLock();

    private static Logger logger = Logger.getLogger("ADSLogger");


    /**
     * Any failure of the pass is logged and swallowed here, so the task engine never receives an
     * execution exception from this task.
     */
    @Override
    public void executeTask(TaskContext taskcontext) throws TaskExecutionException {
        try {
            this.synchronize();
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
        }
    }

    @Override
    public void stopTask() {
    }

    /**
     * Returns false on any failure so synchronize can skip the pass; fields assigned before the
     * failing call keep their new values.
     */
    private boolean setInstance() {
        try {
            parentProductID = CommonUtil.getProductId();
            republish = DBSyncModulesContainer.canRepublish();
            subscriber = DBSyncModulesContainer.getSubscriber();
            executor = DBSyncModulesContainer.getExecutor();
            return true;
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
            return false;
        }
    }

    /**
     * Only forcePublish[0] is consulted here, but the whole array is passed on to fetchEvents.
     * Returns the fetch status annotated with EXEC_STATUS, or null when configuration cannot be
     * loaded.
     */
    public JSONArray synchronize(boolean... forcePublish) throws Exception {
        taskCompleted = false;
        JSONArray syncStatus = null;

        if (subscriber == null) {
            if (!setInstance()) {
                out.log(Level.INFO, "Missing Subscription Configuration hence returning");
                return syncStatus;
            }
        }
        int numberofEvents = 0;
        SYNCLOCK.lock();
        try {
            if (forcePublish.length > 0 && forcePublish[0]) {
                DBSyncModulesContainer.forcePublishModules();
            }
        	// The array returned here is the per-product fetch status that the code below
        	// annotates and this method returns.
        	syncStatus = subscriber.fetchEvents(forcePublish);
            subscriber.sortEvents();
            JSONArray events = subscriber.getEventsToExecute();

            // With a single active subscriber, events are applied exactly as fetched, without
            // conflict resolution.
            if (DBSyncModulesContainer.getActiveSubscriberList().length() > 1) {
                EventConflictResolver conflictResolver = new EventConflictResolver(events);
                events = conflictResolver.getResolvedEvents();
            }
            // Maps a product id string to the error entries for that product's events; a product
            // absent from it is reported as successful.
            JSONObject executionStatusObject = new JSONObject();
            if (events != null) {
                numberofEvents = events.length();
                for (int i = 0; i < numberofEvents; i++) {
                    JSONObject event = events.getJSONObject(i);
                    String productId = String.valueOf(event.getLong("PRODUCT_ID"));
                    JSONArray rows = event.getJSONArray("ROWS");
                    // A failure in one event's rows is logged, recorded as an error under this
                    // event's product, and the loop moves on. Rows after
                    // the failing one in that event are skipped, but the event is still
                    // republished.
                    try {
                        if (rows != null) {
                            for (int j = 0; j < rows.length(); j++) {
                                JSONObject row = rows.getJSONObject(j);
                                // Rows the executor declines are skipped without being recorded;
                                // any result other than success, ignoring case, is stored together
                                // with the row.
                                if (executor.canExecute(row)) {
                                	String executionResult = executor.execute(row);
                                	if(!executionResult.equalsIgnoreCase("success")){
                                		JSONObject rowDetails = new JSONObject();
                                		rowDetails.put("ROW", row);
                                		rowDetails.put("ERROR_MSG", executionResult);
                                		addExecutionError(executionStatusObject, productId, rowDetails);
                                	}
                                }
                            }
                        }
                    } catch (Exception ex) {
                        out.log(Level.INFO, " ", ex);
                        JSONObject rowDetails = new JSONObject();
                        // A thrown failure keeps only the message and no ROW entry; a null message
                        // becomes the text null.
                        rowDetails.put("ERROR_MSG", String.valueOf(ex.getMessage()));
                        addExecutionError(executionStatusObject, productId, rowDetails);
                    }
                    // This changes the fetched event object itself: its PRODUCT_ID is replaced by
                    // this product's id before it goes to the log, which is why productId was read
                    // earlier.
                    if (republish) {
                        event.put("PRODUCT_ID", parentProductID);
                        DBSyncLogHandler.addEvent(DBSyncModulesContainer.getRepublishableEvent(event));
                    }
                }
                subscriber.storeSubscriptionDetails();
                
                // Example: fetch status [{PRODUCT_ID:7}, {PRODUCT_ID:9}] with errors recorded only
                // under 7 gives 7 EXEC_STATUS failure plus its EXEC_ERROR list, and 9 success.
                if(syncStatus != null){
                	for(int i=0; i<syncStatus.length(); i++){
                		JSONObject productStatus = syncStatus.getJSONObject(i);
                		String productId = productStatus.optString("PRODUCT_ID", null);
                		if(executionStatusObject.has(productId)){
                			productStatus.put("EXEC_STATUS", "failure");
                			productStatus.put("EXEC_ERROR", executionStatusObject.getJSONArray(productId));
                		}else{
                			productStatus.put("EXEC_STATUS", "success");
                		}
                	}
                }
            }
         }catch(Exception e){
        	 // Rethrown after logging; the finally block still releases the lock.
        	 logger.log(Level.INFO, "Exception during dbSync",e);
        	 throw e;
         }
        finally {
            SYNCLOCK.unlock();
        }
        // Runs outside the lock, and whenever at least one event was fetched, even if every row of
        // it failed.
        if (numberofEvents > 0) {
            this.syncWithSubscribers();
        }
        SecurityFilter.resetAllowedDomainValues();
        taskCompleted = true;
        return syncStatus;
    }

    /** Appends an error entry to the list kept under productId, creating that list on first use. */
    private static void addExecutionError(JSONObject executionStatusObject, String productId, JSONObject rowDetails) throws org.json.JSONException {
        JSONArray productExecErrorList = executionStatusObject.optJSONArray(productId);
        if (productExecErrorList == null) {
            productExecErrorList = new JSONArray();
            executionStatusObject.put(productId, productExecErrorList);
        }
        productExecErrorList.put(rowDetails);
    }

    /**
     * Sends SYNC_NOW with this product's URL-encoded name to each distribution product in turn; a
     * failure for one product is logged and the loop goes on, and no response is read.
     */
    public static void syncWithSubscribers() {
        out.log(Level.INFO, "syncWithSubscribers");
        JSONArray productIds = DBSyncModulesContainer.getDistributionProductIds();
        RestAPI restAPI = null;
        Properties properties = new Properties();
        properties.put("PRODUCT_NAME", URLEncoder.encode(CommonUtil.getProductName()));
        for (int i = 0; i < productIds.length(); i++) {
            out.log(Level.INFO, productIds.toString());
            try {
                out.log(Level.INFO, "Inside Sync With Subscribers:" + productIds.getLong(i));
                restAPI = new RestAPI();
                restAPI.execute(productIds.getLong(i), "SYNC_NOW", properties);
            } catch (Exception e) {
                out.log(Level.INFO, "DBSynchronizer:syncWithSubscribers:" + e.getMessage());
            }
        }
    }

    /**
     * Like the no-argument form, but it reports each product's outcome as an entry with
     * PRODUCT_NAME plus STATUS, or EXCEPTION holding a message key when the call throws. An error
     * outside the per-product block ends the method with the entries collected so far.
     */
    public static JSONArray syncWithSubscribers(JSONObject settings) {
        JSONArray syncProductsList = new JSONArray();
        try {
            JSONArray productIds = DBSyncModulesContainer.getDistributionProductIds();
            RestAPI restAPI = null;
            Properties properties = new Properties();
            properties.put("PRODUCT_NAME", URLEncoder.encode(CommonUtil.getProductName()));
            
            // settings maps product id strings to booleans. Example: ids [101, 102] with {"101":
            // true, "102": false} syncs only 101, while {"102": false} selects none and so falls
            // back to both. An empty settings object also means all.
            if(settings.length() > 0){
                JSONArray syncProductIds = new JSONArray();
                for(int i=0;i<productIds.length();i++){
                    String pid = productIds.optString(i, null);
                    if(settings.has(pid)){
                        if(settings.getBoolean(pid)){
                            syncProductIds.put(productIds.getLong(i));
                        }
                    }
                }
                if(syncProductIds.length() > 0){
                    productIds = syncProductIds;
                }
            }
            
            for (int i = 0; i < productIds.length(); i++) {
                JSONObject products = new JSONObject();
                try {
                    Long productId = productIds.getLong(i);
                    products.put("PRODUCT_NAME", CommonUtil.getProductDisplayName(productId));
                    restAPI = new RestAPI();
                    restAPI.execute(productId, "SYNC_NOW", properties);
                    String responseText = restAPI.getResponseText();
                    boolean syncStatus = false;
                    // A null response counts as failure. Otherwise every entry must have neither
                    // FETCH_STATUS nor EXEC_STATUS equal to failure, ignoring case, so an empty
                    // array counts as success.
                    if (responseText != null) {
                        syncStatus = true;
                        JSONArray syncStatusArray = new JSONArray(responseText);
                        for (int j = 0; j < syncStatusArray.length(); j++) {
                            JSONObject productStatus = syncStatusArray.getJSONObject(j);
                            if (productStatus.optString("FETCH_STATUS").equalsIgnoreCase("failure")
                                    || productStatus.optString("EXEC_STATUS").equalsIgnoreCase("failure")) {
                                syncStatus = false;
                            }
                        }
                    }
                    products.put("STATUS", syncStatus);
                } catch (Exception e) {
                    out.log(Level.INFO, "Exception in DBSynchronizer:syncWithSubscribers:" + e.getMessage());
                    products.put("EXCEPTION", getStatusMessage(e.getMessage()));
                }
                syncProductsList.put(products);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return syncProductsList;
    }
    
    /**
     * Maps the ERROR_CODE of a JSON status string to a message key, and any unlisted code gives
     * the unexpected-error key. Input that is not a JSON object, or lacks ERROR_CODE, fails inside
     * the try and gives the connection-problem key.
     */
    public static String getStatusMessage(String status) {
		String statusMessage = "";
		try {
			JSONObject sstatus = new JSONObject(status);
			String statusCode = sstatus.optString("ERROR_CODE", null);
			if (statusCode.equalsIgnoreCase("00000001")) {
				statusMessage = "ads.admin.integration_settings.sync_now.no_product_configured";
			} else if (statusCode.equalsIgnoreCase("00000002")) {
				statusMessage = "ads.admin.integration_settings.sync_now.service_unavailable";
			} else if (statusCode.equalsIgnoreCase("00000003")) {
				statusMessage = "ads.admin.integration_settings.sync_now.hskey_auth_failed";
			} else if (statusCode.equalsIgnoreCase("00000004")) {
				statusMessage = "ads.admin.integration_settings.sync_now.no_user_found";
			} else if (statusCode.equalsIgnoreCase("00000005")) {
				statusMessage = "ads.admin.integration_settings.sync_now.no_domain_access";
			} else if (statusCode.equalsIgnoreCase("00000006")) {
				statusMessage = "ads.admin.integration_settings.sync_now.api_not_found";
			} else if (statusCode.equalsIgnoreCase("00000007")) {
				statusMessage = "ads.admin.integration_settings.sync_now.invalid_params";
			} else if (statusCode.equalsIgnoreCase("00000008")) {
				statusMessage = "ads.admin.integration_settings.sync_now.user_not_authorized";
			} else if (statusCode.equalsIgnoreCase("00000009")) {
				statusMessage = "ads.admin.integration_settings.sync_now.api_not_authorized";
			} else if (statusCode.equalsIgnoreCase("00000010")) {
				statusMessage = "ads.admin.integration_settings.sync_now.domain_not_found";
			} else if (statusCode.equalsIgnoreCase("00000011")) {
				statusMessage = "ads.admin.integration_settings.sync_now.connection_problem";
			} else {
				statusMessage = "ads.admin.integration_settings.sync_now.unexpected_error";
			}
		} catch (Exception e) {
			statusMessage = "ads.admin.integration_settings.sync_now.connection_problem";
		}
		return statusMessage;
	}
}
