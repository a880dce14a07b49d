/*
 * Runs a database synchronization pass, either as a scheduled task or as a direct call. It pulls
 * events from a subscriber, applies their rows through an executor and records fetch and execution
 * status per product. The subscriber, executor, republish flag and parent product ID are static
 * state, loaded lazily by setInstance from DBSyncModulesContainer and shared by all instances.
 * synchronize takes the static SYNCLOCK and hands it to a batch or non-batch helper, which
 * releases it in its finally block and then asks each distribution product to sync over RestAPI
 * when events were processed. Separate static methods trigger that sync on demand and turn its
 * error codes into localized messages.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.version.VersionManager;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBSynchronizer implements Task{
	protected static Logger out = Logger.getLogger("ADSDBSyncLogger");
	/**
	 * Static so the static helpers below can reach it; filled by setInstance, and a null
	 * subscriber makes synchronize call setInstance first.
	 */
	protected static Subscriber subscriber;
	protected static Executor executor;
	/**
	 * When true, executeEventData re-adds every processed event to DBSyncLogHandler with its
	 * PRODUCT_ID replaced by parentProductID.
	 */
	protected static boolean republish = false;
	protected static Long parentProductID = null;
	/**
	 * Cleared at the start of synchronize and set again only in postSynchronize, so it stays false
	 * after a pass that returns early or throws.
	 */
	public static boolean taskCompleted = true;
	
	/**
	 * Must stay a ReentrantLock because the catch in synchronize casts to it to call
	 * isHeldByCurrentThread.
	 */
	protected static final Lock SYNCLOCK = new ReentrantLock();
	protected static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Exceptions are logged and swallowed, so this method never throws TaskExecutionException.
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try {
			synchronize();
		}catch(Exception ex){
			out.log(Level.INFO, " ", ex);
		}
		
	}

	public void stopTask() {
	}
	/**
	 * Returns false if any lookup throws; fields assigned before the failure keep their new values
	 * and the rest keep their old ones.
	 */
	public boolean setInstance(){
		try{
		parentProductID = CommonUtil.getProductId();
		republish = DBSyncModulesContainer.canRepublish();
		subscriber = DBSyncModulesContainer.getSubscriber();
		executor = DBSyncModulesContainer.getExecutor();
		return true;
		}catch(Exception ex){
			out.log(Level.INFO, " ", ex);
		}
		return false;
	}
	/**
	 * Only the first element of forcePublish is read, and the batch path clears it after its first
	 * fetch. Returns the per-product status array from the subscriber's fetch, or null when no
	 * subscription is configured.
	 */
	public JSONArray synchronize(boolean ... forcePublish) throws Exception {
		taskCompleted = false;
		JSONArray syncStatus = null;
		// setInstance runs here only while no subscriber is loaded; later passes reuse the cached
		// static state, except on the batch path, which reloads it.
		if(subscriber == null && !setInstance()){
			out.log(Level.INFO, "Missing Subscription Configuration hence returning");
			return syncStatus;
		}
		int numberofEvents = 0;
		// released in the finally blocks of the synchronize helpers, or in the catch below when they are not reached
		SYNCLOCK.lock();
		try{
			if(forcePublish.length>0 && forcePublish[0]){
				out.log(Level.INFO, "Force publish started");
				DBSyncModulesContainer.forcePublishModules();
			}
			// Checked on every pass, so a change to the BATCH_UPDATE feature applies from the next
			// call.
			if(FeatureUtil.isFeatureEnabled(CommonUtil.getProductId(),"BATCH_UPDATE")){
				out.log(Level.INFO, "DBsync batch synchronize called");
				setInstance();
				syncStatus = dBSyncBatchSynchronize(forcePublish);
				// Runs after the batch helper has already released the lock.
				subscriber.storeSubscriptionDetails();
			}else{
				syncStatus = dBSyncSynchorinze(forcePublish);
			}
			out.log(Level.INFO, "DBsync completed");
		}catch(Exception e){
			logger.log(Level.INFO, "Exception during dbSync", e);
			// An exception thrown before a helper's finally ran leaves the lock held, so it is
			// released here; after a helper's finally has run, the check prevents a second unlock,
			// which would throw IllegalMonitorStateException.
			if(((ReentrantLock) SYNCLOCK).isHeldByCurrentThread()) {
				SYNCLOCK.unlock();
			}
			throw e;
		}
		// Reached only when no exception was thrown, so caches are reset and taskCompleted is set
		// only after a completed pass.
		return postSynchronize(syncStatus);
	}

	/**
	 * Clears the cached allowed domain values and product version so that later reads reload them,
	 * then marks the task complete; runs outside the lock.
	 */
	protected JSONArray postSynchronize(JSONArray syncStatus) {
		com.calvodex.ads.fw.security.SecurityManager.resetAllowedDomainValues();
		VersionManager.resetCachedProductVersion(null);
		taskCompleted = true;
		return syncStatus;
	}
	

	/**
	 * Each product gets a SYNC_NOW call and no response is read; a failure is logged and the loop
	 * moves on to the next product.
	 */
	public static void syncWithSubscribers(){
		out.log(Level.INFO, "syncWithSubscribers");
		JSONArray productIds = DBSyncModulesContainer.getDistributionProductIds();
		for(int i=0;i<productIds.length();i++) {
			out.log(Level.INFO,productIds.toString());
			try{
				out.log(Level.INFO,"Inside Sync With Subscribers:" + productIds.getLong(i));
				RestAPI restAPI = new RestAPI();
				Properties properties  = new Properties();
				restAPI.execute(Long.valueOf(productIds.getLong(i)), "SYNC_NOW", properties);
			}catch(Exception e){
				out.log(Level.INFO,"DBSynchronizer:syncWithSubscribers:"+e.getMessage());
			}
		}
	}
	
	/**
	 * Builds one result object per product: PRODUCT_NAME plus STATUS, or EXCEPTION when the call
	 * threw. A failure outside the per-product loop, such as loading the bundle, is printed, and
	 * the results collected so far are returned.
	 */
	public static JSONArray syncWithSubscribers(JSONObject settings) {
		JSONArray synchronizedProducts = new JSONArray();
		try{
		ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
		JSONArray productIds = DBSyncModulesContainer.getDistributionProductIds();
		JSONObject products;
		// settings maps product ID strings to booleans. Example: with IDs [101, 102, 103],
		// {"101":true,"102":false} syncs only 101, while {"102":false} selects nothing, so all
		// three are synced.
		if(settings.length() > 0) {
			JSONArray syncProductIds =  new JSONArray();
			for(int i=0; i < productIds.length();i++)
			{
				String pid = productIds.optString(i, null);
				if(settings.has(pid) && settings.getBoolean(pid))
				{
					syncProductIds.put(productIds.getLong(i));
				}
			}
			if(syncProductIds.length()>0) {
				productIds = syncProductIds;
			}
		}
		for(int i=0;i<productIds.length();i++) {
			products = new JSONObject();
			try{
				Long productId = productIds.getLong(i);
				products.put("PRODUCT_NAME", CommonUtil.getProductDisplayName(productId));
				RestAPI restAPI = new RestAPI();
				Properties properties  = new Properties();
				restAPI.execute(productId, "SYNC_NOW", properties);
				String responseText = restAPI.getResponseText();
				// STATUS is true only when a response came back and none of its entries has
				// FETCH_STATUS or EXEC_STATUS equal to failure, ignoring case; a null response
				// counts as false.
				boolean syncStatus = false;
				if(responseText != null) {
					syncStatus = true;
					JSONArray syncStatusArray = new JSONArray(responseText);
					for(int j=0;j<syncStatusArray.length();j++) {
						JSONObject productStatus = syncStatusArray.getJSONObject(j);
						if(productStatus.optString("FETCH_STATUS").equalsIgnoreCase("failure") || productStatus.optString("EXEC_STATUS").equalsIgnoreCase("failure")) {
							syncStatus = false;
						}
					}
				}
				products.put("STATUS", syncStatus);
			}catch(Exception e){
				out.log(Level.INFO,"Exception in DBSynchronizer:syncWithSubscribers:"+e.getMessage());
				// getStatusMessage reads the exception message as JSON with an ERROR_CODE field.
				products.put("EXCEPTION", getStatusMessage(e.getMessage(),resourceBundle));
			}
			synchronizedProducts.put(products);
		}
		}catch (Exception e) {e.printStackTrace();}
		return synchronizedProducts;
	}
	
	/**
	 * Maps the ERROR_CODE of a JSON status to a resource key. Codes 00000003, 00000006 and
	 * 00000011 are formatted with the parent app display name, and any unlisted code is formatted
	 * with the parent app support email.
	 */
	public static String getStatusMessage(String status,ADSResourceBundle resourceBundle) {
		String statusMessage = "";
		try {
			JSONObject sstatus = new JSONObject(status);
			// A missing ERROR_CODE gives null, and the equalsIgnoreCase call on it throws into the
			// catch; a status that is not valid JSON ends in the same catch.
			String statusCode = sstatus.optString("ERROR_CODE",null);
			if(statusCode.equalsIgnoreCase("00000001")) {
				statusMessage = "ads.admin.integration_settings.sync_now.no_product_configured";
			}else if(statusCode.equalsIgnoreCase("00000002")) {
				statusMessage = "ads.admin.integration_settings.sync_now.service_unavailable";
			}else if(statusCode.equalsIgnoreCase("00000003")) {
				statusMessage = MessageFormat.format(resourceBundle.getString("ads.admin.integration_settings.sync_now.hskey_auth_failed"),CommonUtil.getParentAppDisplayName());
			}else if(statusCode.equalsIgnoreCase("00000004")) {
				statusMessage = "ads.admin.integration_settings.sync_now.no_user_found";
			}else if(statusCode.equalsIgnoreCase("00000005")) {
				statusMessage = "ads.admin.integration_settings.sync_now.no_domain_access";
			}else if(statusCode.equalsIgnoreCase("00000006")) {
				statusMessage = MessageFormat.format(resourceBundle.getString("ads.admin.integration_settings.sync_now.api_not_found"),CommonUtil.getParentAppDisplayName());
			}else if(statusCode.equalsIgnoreCase("00000007")) {
				statusMessage = "ads.admin.integration_settings.sync_now.invalid_params";
			}else if(statusCode.equalsIgnoreCase("00000008")) {
				statusMessage = "ads.admin.integration_settings.sync_now.user_not_authorized";
			}else if(statusCode.equalsIgnoreCase("00000009")) {
				statusMessage = "ads.admin.integration_settings.sync_now.api_not_authorized";
			}else if(statusCode.equalsIgnoreCase("00000010")) {
				statusMessage = "ads.admin.integration_settings.sync_now.domain_not_found";
			}else if(statusCode.equalsIgnoreCase("00000011")) {
				statusMessage = MessageFormat.format(resourceBundle.getString("ads.admin.integration_settings.sync_now.connection_problem"),CommonUtil.getParentAppDisplayName());
			}else {
				statusMessage = MessageFormat.format(resourceBundle.getString("ads.admin.integration_settings.sync_now.unexpected_error"),CommonUtil.getParentAppSupportEmail(Locale.ENGLISH));
			}
		}catch(Exception e) {
			statusMessage = MessageFormat.format(resourceBundle.getString("ads.admin.integration_settings.sync_now.connection_problem"),CommonUtil.getParentAppDisplayName());
		}
		// Whatever a branch produced, a key or already formatted text, passes through getString
		// here.
		return resourceBundle.getString(statusMessage);
	}
	
	/**
	 * Entered only with SYNCLOCK held by synchronize; the finally block releases it whether or not
	 * the pass succeeds.
	 */
	private static JSONArray dBSyncBatchSynchronize(boolean... forcePublish) {
		JSONArray syncStatus = null;
		int batchEventsCount = 0;
		Long totalEventsCount = 0L;
		try{
			totalEventsCount = subscriber.getTotalEventsCount();
			// New events are fetched only when no stored events are pending; otherwise the pending
			// events are executed and syncStatus stays null.
			if(totalEventsCount <= 0) {
				// Keeps fetching while each batch returns at least batchSyncEventCount events, so
				// a short batch ends the loop.
				do{
					syncStatus = subscriber.fetchEvents(forcePublish);
					batchEventsCount = subscriber.getBatchEventsCount();
					// Clears the caller's array, the same one passed to synchronize, so only the
					// first fetch is force published.
					if(forcePublish!=null && forcePublish.length>0) {
						forcePublish[0] = false;
					}
				}while(batchEventsCount >= DBSyncModulesContainer.batchSyncEventCount);
			}
			totalEventsCount = subscriber.getTotalEventsCount();
			int batchSyncEventCount = DBSyncModulesContainer.batchSyncEventCount;
			out.log(Level.INFO,"Inside batch Sync With Subscribers: total event count "+ totalEventsCount);
			// Offsets are 1-based and step by the batch size: with 250 events and a size of 100,
			// batches start at 1, 101 and 201.
			for (int e = 1; e <= totalEventsCount; e = e + batchSyncEventCount) {
				JSONArray events = subscriber.getBatchEventsToExecute(e,batchSyncEventCount);
				// Conflict resolution runs only when more than one subscriber is active; this path
				// passes Boolean.TRUE to the resolver.
				if(DBSyncModulesContainer.getActiveSubscriberList().length() > 1) {
					events = new EventConflictResolver(events,Boolean.TRUE).getResolvedEvents();
				}
				executeEventData(events,syncStatus);
			}
			out.log(Level.INFO, "deleting temp events ");
			// Stored batch events are removed only after every batch has run; an exception skips
			// this step.
			subscriber.deleteBatchEvents();
		} catch(Exception e){
			logger.log(Level.INFO,"Exception during dbSync batch sync", e);
			throw e;
		}finally{
			SYNCLOCK.unlock();
		}
		// Runs after finally has released the lock, so the remote SYNC_NOW calls do not hold it;
		// the count is the one read again after fetching.
		if(totalEventsCount > 0) {
			syncWithSubscribers();
		}
		return syncStatus;
	}
	/**
	 * Follows the same lock contract as the batch helper, but fetches and executes all events in
	 * one pass.
	 */
	private static JSONArray dBSyncSynchorinze(boolean... forcePublish) {
		int numberofEvents = 0;
		JSONArray syncStatus = null;
		try{
			syncStatus = subscriber.fetchEvents(forcePublish);
			subscriber.sortEvents();
			JSONArray events = subscriber.getEventsToExecute();
			// numberofEvents is counted before conflict resolution, and that count decides whether
			// subscribers are asked to sync.
			if (events!=null) {
	            numberofEvents = events.length();
	        }
			if(DBSyncModulesContainer.getActiveSubscriberList().length() > 1) {
				events = new EventConflictResolver(events).getResolvedEvents();
			}
			out.log(Level.INFO, "Execute non batch update event data count value "+numberofEvents);
			executeEventData(events,syncStatus);
		} catch(Exception e){
			logger.log(Level.INFO,"Exception during dbSync", e);
			throw e;
		}finally{
			SYNCLOCK.unlock();
		}
		if(numberofEvents > 0) {
			syncWithSubscribers();
		}
		return syncStatus;
	}
	/**
	 * Applies each row the executor accepts and collects every non-success result under its
	 * product ID; an event that throws is logged and the remaining events still run. When events
	 * is null, nothing is executed, stored or merged into syncStatus.
	 */
	protected static void executeEventData(JSONArray events, JSONArray syncStatus) {
		JSONObject executionStatusObject = new JSONObject();
		if (events!=null) {
	        int numberofEvents = events.length();
	        out.log(Level.INFO,"Number of dbsync events to be executed - {0}",numberofEvents);
		for (int i = 0; i < numberofEvents; i++) {
			JSONObject event = events.getJSONObject(i);
			String productId = String.valueOf(event.getLong("PRODUCT_ID"));
			JSONArray rows = event.getJSONArray("ROWS");
			try{
				if(rows!=null) {
					out.log(Level.INFO,"going to execute Event-{0} with EventRows of - {1}",new Object[]{i+1,rows.length()});
					for (int j = 0; j < rows.length(); j++) {
						JSONObject row = rows.getJSONObject(j);
						// Rows the executor declines are skipped without being reported.
						if (executor.canExecute(row)) {
							String executionResult = executor.execute(row);
							// Any result other than success, ignoring case, is kept as the error
							// message together with its row.
							if(!executionResult.equalsIgnoreCase("success"))
							{
								JSONArray productExecErrorList = null;
								if(executionStatusObject.has(productId))
								{
									productExecErrorList = executionStatusObject.getJSONArray(productId);
								}
								else
								{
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
            }catch(Exception ex){
        		out.log(Level.INFO, " ", ex);
            }
			// The event is republished even when some of its rows failed or it threw, and its
			// PRODUCT_ID is overwritten in place.
			if(republish) {
				event.put("PRODUCT_ID", parentProductID);
				DBSyncLogHandler.addEvent(DBSyncModulesContainer.getRepublishableEvent(event));
			}
        }
		// Subscription details are stored once, after all events have run.
		subscriber.storeSubscriptionDetails();
		if(syncStatus!=null) {
			for(int i=0;i<syncStatus.length();i++) {
				JSONObject  productStatus = syncStatus.getJSONObject(i);
				String productId = productStatus.optString("PRODUCT_ID",null);
				// Product IDs are matched as strings, the same form used as keys when errors were
				// collected.
				if(executionStatusObject.has(productId)) {
					productStatus.put("EXEC_STATUS","failure");
					productStatus.put("EXEC_ERROR",executionStatusObject.getJSONArray(productId));
				}else if(!productStatus.optString("EXEC_STATUS").equalsIgnoreCase("failure")) {
					productStatus.put("EXEC_STATUS","success");
				}
			}
		}
		}
		out.log(Level.INFO,"Events execution complete");
	}
}
