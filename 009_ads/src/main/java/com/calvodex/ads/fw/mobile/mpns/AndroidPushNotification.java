/*
 * Sends one FCM request per chunk of device tokens and merges the per-device answers into
 * successful, failed and expired-token collections. sendNotification cuts the token array into
 * batches of THREAD_POOL_SIZE × DEVICE_TOKEN_LIMIT tokens. pushToThread runs each batch as
 * NotifyThread tasks on a new fixed pool and waits for that pool to end, adding every future to
 * one shared list in token order. responseDispatcher reads those futures in that order and pairs
 * each answer with the next token in the array.
 */
package com.calvodex.ads.fw.mobile.mpns;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidPushNotification implements PNConstants, PNInterface
{
	private static Logger logger = Logger.getLogger(AndroidPushNotification.class.getName());

	@Override
	public  JSONObject sendNotification(JSONArray deviceTokenArray, JSONObject message, JSONObject configData) throws Exception {
		JSONObject response = null;
		int deviceTokensLimit = configData.getInt("DEVICE_TOKEN_LIMIT");
		int maxThreadCount = configData.getInt("THREAD_POOL_SIZE");
		String serverKey = (configData.get("MAPP_SECURITY_KEY"))+"";
		int deviceLimitForThreadBatch = maxThreadCount * deviceTokensLimit;
		int deviceTokenLen = deviceTokenArray.length();
		// Worked example: DEVICE_TOKEN_LIMIT 3 and THREAD_POOL_SIZE 2 give 6 tokens per batch, so
		// 14 tokens need ceil(14/6) = 3 batches; an empty array gives 0 batches and empty result
		// collections.
		int totalThreadBatchCount = (int) Math.ceil((double) deviceTokenLen/deviceLimitForThreadBatch);
		List<Future<JSONObject>> list = new ArrayList<Future<JSONObject>>();
		for(int threadBatchCount=1;threadBatchCount <= totalThreadBatchCount;threadBatchCount++)
		{
			// maxDeviceTokensSize is the exclusive end of this batch (6, 12, 18 in that example);
			// pushToThread steps back one batch width to get the start and caps the end at the
			// array length.
			int maxDeviceTokensSize = threadBatchCount * deviceLimitForThreadBatch ;
			pushToThread(deviceTokenArray, message, maxDeviceTokensSize, serverKey, maxThreadCount, deviceTokensLimit, list);
		}

		response = responseDispatcher(list,deviceTokenArray,deviceTokensLimit);
		logger.log(Level.INFO,"Finished all threads");
		return response;
	}

	/**
	 * Sends Notification to the ports of the devices registered.
	 * @throws Exception
	 */
	private void pushToThread(JSONArray deviceTokenArray, JSONObject message, int maxDeviceTokensSize, String serverKey, int maxThreadCount, int deviceTokensLimit, List<Future<JSONObject>> list) throws Exception
	{
		/*Store future in array list.
		send notification from each thread.*/
		int maxSize = deviceTokensLimit - 1;
		int size = maxDeviceTokensSize;
		ExecutorService executor = Executors.newFixedThreadPool(maxThreadCount);
		if(maxDeviceTokensSize > deviceTokenArray.length())
		{
			size = deviceTokenArray.length();
		}
		// With a limit of 1 each entry is an object holding its own MAPP_TOKEN and MESSAGE_BODY,
		// so every device gets its own task and message; otherwise entries are read as token
		// strings that share the caller's message.
		if(deviceTokensLimit == 1)
		{
			for(int start = maxDeviceTokensSize - (maxThreadCount * deviceTokensLimit); start < size ; start++)
			{
				JSONObject payLoad = deviceTokenArray.getJSONObject(start);
				String deviceToken = payLoad.optString("MAPP_TOKEN", null);
				message = payLoad.getJSONObject("MESSAGE_BODY");
				NotifyThread notifyObj = new NotifyThread(deviceToken, message, serverKey);
				Future<JSONObject> future = executor.submit(notifyObj);
				list.add(future);
			}
		}
		else
		{
			for(int start = maxDeviceTokensSize - (maxThreadCount * deviceTokensLimit); start < size ; start = start + (maxSize +1))
			{
				// end is inclusive: with limit 3 and size 14, start 12 gives end 13 because 12 + 2
				// is not below 14, so the last chunk holds the two remaining tokens.
				int end = (start + maxSize) < size ? (start + maxSize) : size-1;
				/*All devices in the start,end range are pushed to one thread*/
				logger.log(Level.INFO," thread created from "+start+"to"+end+"thread count="+Thread.activeCount());
				Long t1 = System.currentTimeMillis();
				NotifyThread notifyObj = new NotifyThread(deviceTokenArray, message, start, end, serverKey);
				Future<JSONObject> future = executor.submit(notifyObj);
				list.add(future);
			}
		}
		// shutdown lets the queued tasks finish, and the spin that follows holds this call until
		// all of this batch's tasks are done.
		executor.shutdown(); 
		while (!executor.isTerminated());
	}
	
	/**
	 * Dispatches response
	 */
	public JSONObject responseDispatcher(List<Future<JSONObject>> list, JSONArray deviceToken, int deviceTokensLimit)
			throws Exception
	{
		/*Iterate through the futures and see if individual responses are notified for the devices.
		For each device prepare a JSONObject using the device token with proper response.*/

		JSONObject notificationResponse = null;
		int index = 0;
		JSONArray successfulDevices = new JSONArray();
		JSONObject failureDevices = new JSONObject();
		JSONObject expiredDevices = new JSONObject();
		for (Future<JSONObject> future : list)
		{
			JSONObject result = future.get();
			// A 'results' array is the FCM reply, with one entry per registration id in sending
			// order; index advances once per entry so it stays in step with the token array across
			// all futures.
			if(result != null && result.has("results"))
			{
				JSONArray results = result.getJSONArray("results");
				int size = results.length();
				for(int i=0;i<size;i++)
				{
					String mDeviceToken = "";
					if(deviceTokensLimit != 1)
					{
						mDeviceToken = deviceToken.get(index++).toString();
					}
					else
					{
						mDeviceToken = deviceToken.getJSONObject(index++).optString("MAPP_TOKEN", null);
					}
					JSONObject rObj = results.getJSONObject(i);
					// An entry without 'error' takes the default "message_id" and counts as
					// delivered; a non-empty canonical_id then maps the old token to its
					// replacement in EXPIRED_DEVICES.
					String status = rObj.optString("error", "message_id");
					if(status.equals("message_id"))
					{
						successfulDevices.put(mDeviceToken);
						String msgid = rObj.optString("message_id",null);
						if(msgid !=null && !msgid.equals(""))
						{
							String newToken = rObj.optString("canonical_id");
							if(newToken != null && ! newToken.equals(""))
							{
								expiredDevices.put(mDeviceToken, newToken);
							}
						}
					}
					else if(status.equals("NotRegistered") || status.equals("InvalidRegistration"))
					{
						failureDevices.put(mDeviceToken, status);
					}
				}
			}
			else if(result != null && result.has("eSTATUS"))
			{
				// An 'eSTATUS' object comes from a request that threw inside NotifyThread; every
				// token that request carried is recorded as failed with that status text.
				List<String> targets = (List<String>) result.get("targets");
				int size = targets.size();
				for(int i=0;i<size;i++)
				{
					String mDeviceToken = "";
					if(deviceTokensLimit != 1)
					{
						mDeviceToken = deviceToken.get(index++).toString();
					}
					else
					{
						mDeviceToken = deviceToken.getJSONObject(index++).optString("MAPP_TOKEN", null);
					}
					failureDevices.put(mDeviceToken, result.optString("eSTATUS", null));
				}
			}
		}
		notificationResponse = new JSONObject();
		notificationResponse.put("EXPIRED_DEVICES", expiredDevices);
		notificationResponse.put("SUCCESSFUL_DEVICES", successfulDevices);
		notificationResponse.put("FAILURE_DEVICES", failureDevices);
		return notificationResponse;
	}
}
