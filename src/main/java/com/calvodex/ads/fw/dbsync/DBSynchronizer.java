/*
 * Runs one database sync pass as a scheduled task: fetch events through the subscriber, apply each
 * accepted row through the executor, record per-product execution errors, optionally republish
 * events into the local log, then tell distribution products to sync. The subscriber, executor,
 * republish flag and parent product id are static and filled on the first pass. A second entry
 * point triggers SYNC_NOW on selected products and turns their replies or errors into status flags
 * and message keys.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBSynchronizer implements Task
{
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	private static Subscriber subscriber;
	private static Executor executor;
	/**
	 * When true, each processed event is appended to this product's own log under parentProductID.
	 */
	private static boolean republish = false;
	private static Long parentProductID = null;
	/**
	 * Cleared when synchronize starts and set again at the end of its normal path.
	 */
	public static boolean taskCompleted = true;

	public DBSynchronizer()
	{

	}

	/**
	 * Entry point for the task engine; exceptions from synchronize are logged, not rethrown.
	 */
	@Override
	public void executeTask(TaskContext paramTaskContext) throws TaskExecutionException
	{
		try
		{
			synchronize();
		}
		catch(Exception ex)
		{
			out.log(Level.INFO," ", ex);
		}
	}

	@Override
	public void stopTask()
	{

	}

	/**
	 * Loads the shared collaborators from DBSyncModulesContainer; if any lookup throws it logs and
	 * returns false, and synchronize gives up.
	 */
	private boolean setInstance()
	{
		try
		{
			parentProductID = CommonUtil.getProductId();
			republish = DBSyncModulesContainer.canRepublish();
			subscriber = DBSyncModulesContainer.getSubscriber();
			executor = DBSyncModulesContainer.getExecutor();
			return true;
		}
		catch(Exception ex)
		{
			out.log(Level.INFO," ", ex);
			return false;
		}
	}

	/**
	 * A true first argument force-publishes modules and is passed on to fetchEvents. Returns the
	 * subscriber's per-product status array, null when setup fails.
	 */
	public JSONArray synchronize(boolean... forcePublish) throws Exception
	{
		taskCompleted = false;
		JSONArray syncStatus = null;
		// Setup runs lazily until both subscriber and executor are set; later configuration
		// changes are not picked up.
		if(subscriber == null || executor == null)
		{
			if(!setInstance())
			{
				out.log(Level.INFO,"Missing Subscription Configuration hence returning");
				return syncStatus;
			}
		}
		if((forcePublish.length>0)&&(forcePublish[0]))
		{
			DBSyncModulesContainer.forcePublishModules();
		}
		// Events are fetched, then sorted, and only then read back for execution.
		syncStatus = subscriber.fetchEvents(forcePublish);
		subscriber.sortEvents();
		JSONArray events = subscriber.getEventsToExecute();
		// Conflict resolution runs only when more than one subscriber is active.
		if(DBSyncModulesContainer.getActiveSubscriberList().length() > 1) {
			events = new EventConflictResolver(events).getResolvedEvents();
		}
		JSONObject executionStatusObject = new JSONObject();
		if(events != null)
		{
			for(int i=0; i<events.length(); i++)
			{
				JSONObject event = events.getJSONObject(i);
				// Product id as text keys executionStatusObject and must match the PRODUCT_ID
				// strings in syncStatus.
				String productId = String.valueOf(event.getLong("PRODUCT_ID"));
				JSONArray rows = event.getJSONArray("ROWS");
				try
				{
					if(rows != null)
					{
						for(int j = 0; j < rows.length(); j++)
						{
							JSONObject row = rows.getJSONObject(j);
							// Rows the executor declines are skipped without being recorded as
							// errors.
							if(executor.canExecute(row))
							{
								String executionResult = executor.execute(row);
								if( !executionResult.equalsIgnoreCase("success"))
								{
									JSONArray productExecErrorList = null;
									if(executionStatusObject.has(productId))
									{
										productExecErrorList = executionStatusObject.getJSONArray(productId);
									}
									else
									{
										productExecErrorList = new JSONArray();
										executionStatusObject.put(productId,productExecErrorList);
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
					// An exception ends this event's remaining rows and adds an ERROR_MSG-only
					// entry under its product; later events still run.
					out.log(Level.INFO," ", ex);
					JSONArray productExecErrorList = executionStatusObject.optJSONArray(productId);
					if(productExecErrorList == null)
					{
						productExecErrorList = new JSONArray();
						executionStatusObject.put(productId,productExecErrorList);
					}
					JSONObject errorDetails = new JSONObject();
					errorDetails.put("ERROR_MSG",String.valueOf(ex.getMessage()));
					productExecErrorList.put(errorDetails);
				}

				// Republishing happens even when rows failed, with the product id overwritten by
				// this product's.
				if(republish)
				{
					event.put("PRODUCT_ID", parentProductID);
					DBSyncLogHandler.addEvent(DBSyncModulesContainer.getRepublishableEvent(event));
				}
			}
			subscriber.storeSubscriptionDetails();

			if(syncStatus!=null)
			{
				// Errors keyed "5" mark the entry with PRODUCT_ID "5" as failure with those
				// errors; entries without errors become success.
				for(int i = 0; i < syncStatus.length(); i++)
				{
					JSONObject productStatus = syncStatus.getJSONObject(i);
					String productId = productStatus.getString("PRODUCT_ID");
					if(executionStatusObject.has(productId))
					{
						productStatus.put("EXEC_STATUS","failure");
						productStatus.put("EXEC_ERROR",executionStatusObject.getJSONArray(productId));
					}
					else
					{
						productStatus.put("EXEC_STATUS","success");
					}
				}
			}

			// Subscribers are asked to sync only when at least one event was processed.
			if(events.length() > 0)
			{
				syncWithSubscribers();
			}
		}
		taskCompleted = true;
		return syncStatus;
	}

	/**
	 * Sends SYNC_NOW with this product's name to each distribution product, ignoring replies; a
	 * failure for one is logged and the loop moves on.
	 */
	public static void syncWithSubscribers()
	{
		out.log(Level.INFO,"syncWithSubscribers");
		JSONArray productIds = DBSyncModulesContainer.getDistributionProductIds();

		Properties properties = new Properties();
		properties.put("PRODUCT_NAME", URLEncoder.encode(CommonUtil.getProductName()));
		for(int i=0;i<productIds.length();i++)
		{
			out.log(Level.INFO,productIds.toString());
			try
			{
				out.log(Level.INFO,"Inside Sync With Subscribers:"+productIds.getLong(i));
				RestAPI restAPI = new RestAPI();
				restAPI.execute(Long.valueOf(productIds.getLong(i)), "SYNC_NOW", properties);
			}
			catch(Exception e)
			{
				out.log(Level.INFO,"DBSynchronizer:syncWithSubscribers:"+e.getMessage());
			}
		}
	}

	/**
	 * Reports per product PRODUCT_NAME plus STATUS, or EXCEPTION with a message key when the call
	 * throws. STATUS is true only when a reply came back and none of its entries has FETCH_STATUS
	 * or EXEC_STATUS "failure".
	 */
	public static JSONArray syncWithSubscribers(JSONObject settings)
	{
		JSONArray synchronizedProducts = new JSONArray();
		try
		{
			JSONArray productIds = DBSyncModulesContainer.getDistributionProductIds();
			Properties properties = new Properties();

			properties.put("PRODUCT_NAME", URLEncoder.encode(CommonUtil.getProductName()));

			// settings maps product id strings to booleans; ids 11 and 12 with {"12":true} sync
			// only 12, and if none is selected all are synced.
			if(settings.length() > 0)
			{
				JSONArray syncProductIds = new JSONArray();
				for(int i=0;i<productIds.length();i++)
				{
					String pid = productIds.getString(i);
					if(settings.has(pid) && settings.getBoolean(pid))
					{
						syncProductIds.put(productIds.getLong(i));
					}
				}
				if(syncProductIds.length() > 0)
				{
					productIds = syncProductIds;
				}
			}

			for(int i=0;i<productIds.length();i++)
			{
				JSONObject products = new JSONObject();
				try
				{
					Long productId =  productIds.getLong(i);
					products.put("PRODUCT_NAME",CommonUtil.getProductDisplayName(productId));
					RestAPI restAPI = new RestAPI();
					restAPI.execute(productId, "SYNC_NOW", properties);
					String responseText = restAPI.getResponseText();
					boolean syncStatus = false;
					if(responseText != null)
					{
						syncStatus = true;
						JSONArray syncStatusArray = new JSONArray(responseText);
						for(int j=0; j<syncStatusArray.length(); j++)
						{
							JSONObject productStatus = syncStatusArray.getJSONObject(j);
							if(productStatus.getString("FETCH_STATUS").equalsIgnoreCase("failure") ||
									productStatus.getString("EXEC_STATUS").equalsIgnoreCase("failure"))
							{
								syncStatus = false;
							}
						}
					}
					products.put("STATUS",syncStatus);

				}
				catch(Exception e)
				{
					out.log(Level.INFO,"Exception in DBSynchronizer:syncWithSubscribers:"+e.getMessage());
					products.put("EXCEPTION", getStatusMessage(e.getMessage()));
				}

				synchronizedProducts.put(products);
			}
		}
		catch(Exception e)
		{
			// A failure outside the per-product loop returns whatever was collected so far.
			e.printStackTrace();
		}
		return synchronizedProducts;
	}

	/**
	 * Maps the ERROR_CODE in a JSON error text to a UI message key; unknown codes give
	 * unexpected_error, and text that is not JSON or lacks ERROR_CODE gives connection_problem.
	 */
	public static String getStatusMessage(String status)
	{

		String statusMessage = "";
		try
		{
			JSONObject sstatus = new JSONObject(status);
			String statusCode = sstatus.getString("ERROR_CODE");
			if (statusCode.equalsIgnoreCase("00000001"))
			{
				statusMessage = "ads.admin.integration_settings.sync_now.no_product_configured";
			}
			else if (statusCode.equalsIgnoreCase("00000002"))
			{
				statusMessage ="ads.admin.integration_settings.sync_now.service_unavailable";
			}
			else if (statusCode.equalsIgnoreCase("00000003"))
			{
				statusMessage ="ads.admin.integration_settings.sync_now.hskey_auth_failed";
			}
			else if (statusCode.equalsIgnoreCase("00000004"))
			{
				statusMessage = "ads.admin.integration_settings.sync_now.no_user_found";
			}
			else if (statusCode.equalsIgnoreCase("00000005"))
			{
				statusMessage = "ads.admin.integration_settings.sync_now.no_domain_access";
			}
			else if (statusCode.equalsIgnoreCase("00000006"))
			{
				statusMessage = "ads.admin.integration_settings.sync_now.api_not_found";
			}
			else if (statusCode.equalsIgnoreCase("00000007"))
			{
				statusMessage = "ads.admin.integration_settings.sync_now.invalid_params";
			}
			else if (statusCode.equalsIgnoreCase("00000008"))
			{
				statusMessage = "ads.admin.integration_settings.sync_now.user_not_authorized";
			}
			else if (statusCode.equalsIgnoreCase("00000009"))
			{
				statusMessage = "ads.admin.integration_settings.sync_now.api_not_authorized";
			}
			else if (statusCode.equalsIgnoreCase("00000010"))
			{
				statusMessage = "ads.admin.integration_settings.sync_now.domain_not_found";
			}
			else if (statusCode.equalsIgnoreCase("00000011"))
			{
				statusMessage="ads.admin.integration_settings.sync_now.connection_problem";
			}
			else
			{
				statusMessage="ads.admin.integration_settings.sync_now.unexpected_error";
			}
		}
		catch(Exception e)
		{
			statusMessage="ads.admin.integration_settings.sync_now.connection_problem";
		}
		return statusMessage;
	}
}
