/*
 * Sends Android notifications through NotifyThread in rounds of THREAD_POOL_SIZE ×
 * DEVICE_TOKEN_LIMIT tokens. Each round gets its own fixed thread pool and is waited on before the
 * next round starts. All futures go into one list in submission order. responseDispatcher walks
 * that list in the same order and matches each per-token result to deviceTokenArray with a running
 * index. It sorts the tokens into successful ones, failed ones, and ones the service reports with
 * a replacement ID. A DEVICE_TOKEN_LIMIT of 1 means each array entry is an object carrying its own
 * token and message body; otherwise entries are plain tokens that share one message.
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

public class AndroidPushNotification implements PNConstants, PNInterface {

	private static Logger logger = Logger.getLogger(AndroidPushNotification.class.getName());

	@Override
	public JSONObject sendNotification(JSONArray deviceTokenArray, JSONObject message, JSONObject configData)
			throws Exception {

		/*
		 * deviceTokenArray will be a collection of Token with device details of
		 * respective application_id message will be the the MESSAGE_BODY of the
		 * respective application
		 */

		JSONObject response = null;
		int deviceTokensLimit = configData.getInt(DEVICE_TOKEN_LIMIT);
		int maxThreadCount = configData.getInt(THREAD_POOL_SIZE);
		String serverKey = configData.get(MAPP_SECURITY_KEY) + "";
		int deviceLimitForThreadBatch = maxThreadCount * deviceTokensLimit;
		int deviceTokenLen = deviceTokenArray.length();
		// Example: limit 500 and pool 4 give 2000 tokens per round, so 4500 tokens need ceil(2.25)
		// = 3 rounds.
		int totalThreadBatchCount = (int) Math.ceil(((double) deviceTokenLen / deviceLimitForThreadBatch));
		List<Future<JSONObject>> list = new ArrayList<Future<JSONObject>>();
        for (int threadBatchCount = 1; threadBatchCount <= totalThreadBatchCount; threadBatchCount++) {
			// Exclusive upper index of this round; round 3 gives 6000, which pushToThread clips to
			// the array length of 4500.
			int maxDeviceTokensSize = threadBatchCount * deviceLimitForThreadBatch;
			pushToThread(deviceTokenArray, message, maxDeviceTokensSize, serverKey, maxThreadCount, deviceTokensLimit,
					list);
		}
		response = responseDispatcher(list, deviceTokenArray, deviceTokensLimit);
        logger.log(Level.INFO, "Finished all threads");
		return response;
	}

	private void pushToThread(JSONArray deviceTokenArray, JSONObject message, int maxDeviceTokensSize, String serverKey,
			int maxThreadCount, int deviceTokensLimit, List<Future<JSONObject>> list) throws Exception {
		int start, end;
		// Inclusive offset from a chunk's first index to its last, so each chunk holds
		// deviceTokensLimit tokens.
		int maxSize = deviceTokensLimit - 1;
		int size = start = maxDeviceTokensSize;
		ExecutorService executor = Executors.newFixedThreadPool(maxThreadCount);
		if (maxDeviceTokensSize > deviceTokenArray.length()) {
			size = deviceTokenArray.length();
		}
		if (deviceTokensLimit == 1) {
			// Each round begins one full round width below its upper bound, e.g. 6000 - 2000 =
			// 4000.
			for (start = maxDeviceTokensSize - (maxThreadCount * deviceTokensLimit); start < size; start++) {
				JSONObject payLoad = deviceTokenArray.getJSONObject(start);
				String deviceToken = payLoad.getString(MAPP_TOKEN);
				// In per-device mode each entry's own MESSAGE_BODY replaces the shared message
				// parameter.
				message = payLoad.getJSONObject(MESSAGE_BODY);
				NotifyThread notifyObj = new NotifyThread(deviceToken, message, serverKey);
				Future<JSONObject> future = executor.submit(notifyObj);
				list.add(future);
			}
		} else {
			for (start = maxDeviceTokensSize - (maxThreadCount * deviceTokensLimit); start < size; start += maxSize
					+ 1) {
				// The last chunk is clipped to the array end: start 4000, maxSize 499 and size
				// 4200 give end 4199 instead of 4499.
				end = ((start + maxSize) < size) ? (start + maxSize) : size - 1;
				logger.log(Level.INFO, " thread created from " + start + "to" + end + "thread count="
						+ java.lang.Thread.activeCount());
				long beforeExecution = System.currentTimeMillis();
				NotifyThread notifyObj = new NotifyThread(deviceTokenArray, message, start, end, serverKey);
				Future<JSONObject> future = executor.submit(notifyObj);
				list.add(future);
			}
		}
		// shutdown lets the already submitted tasks finish while accepting no new ones.
		executor.shutdown();
		// Wait until every submitted notification task has finished
		while (!executor.isTerminated()) {
		}
	}

	/**
	 * 
	 * @param list
	 *            Future objects returned from different threads executed based
	 *            on the required count
	 */
	public JSONObject responseDispatcher(List<Future<JSONObject>> list, JSONArray deviceToken, int deviceTokensLimit)
			throws Exception {

		JSONObject notificationResponse = null;
		int index = 0, i;
		JSONArray successfulDevices = new JSONArray();
		JSONObject failureDevices = new JSONObject();
		JSONObject expiredDevices = new JSONObject();
		// The running index stays aligned only because futures are read in submission order and
		// each result lists exactly one entry per token it sent.
		for (Future<JSONObject> future : list) {
			JSONObject result = future.get();

			// An FCM reply, whose "results" array follows the order of the registration IDs in the
			// request.
			if (result != null && result.has("results")) {
				JSONArray results = result.getJSONArray("results");
				int size = results.length();
				for (i = 0; i < size; i++) {
					String mDeviceToken = "";
					if (deviceTokensLimit != 1) {
						mDeviceToken = deviceToken.get(index++).toString();
					} else {
						mDeviceToken = deviceToken.getJSONObject(index++).getString(MAPP_TOKEN);
					}
					JSONObject rObj = results.getJSONObject(i);
					// optString yields "message_id" when the result has no "error" key, which
					// marks the token as delivered.
					String status = rObj.optString("error", "message_id"); // "message_id" when no error is reported
					if (status.equals("message_id")) {
						successfulDevices.put(mDeviceToken);
						String msgid = rObj.getString("message_id");
						if (msgid != null && !msgid.equals("")) {
							// A non-empty canonical_id is stored in expiredDevices as old token →
							// new token, even though the token is also counted as successful.
							String newToken = rObj.optString("canonical_id");
							// The token needs to be replaced by this canonical id
							if (newToken != null && !newToken.equals("")) {
								expiredDevices.put(mDeviceToken, newToken);
							}
						}
					} else if (status.equals("NotRegistered") || status.equals("InvalidRegistration")) {
						// Other error codes are not recorded, so those tokens appear in none of
						// the three collections.
						failureDevices.put(mDeviceToken, status);
					}
				}
			} else if (result != null && result.has("eSTATUS")) {
				Object targets = result.get("targets");
				// Error results from NotifyThread may hold their targets as a JSONArray or a List,
				// and both forms are counted.
				int size = targets instanceof JSONArray ? ((JSONArray) targets).length() : ((List) targets).size();
				for (i = 0; i < size; i++) {
					String mDeviceToken = "";
					if (deviceTokensLimit != 1) {
						mDeviceToken = deviceToken.get(index++).toString();
					} else {
						mDeviceToken = deviceToken.getJSONObject(index++).getString(MAPP_TOKEN);
					}
					// Every token in a request that failed as a whole gets the same eSTATUS text.
					failureDevices.put(mDeviceToken, result.getString("eSTATUS"));
				}

			}
		}
		notificationResponse = new JSONObject();
		notificationResponse.put(EXPIRED_DEVICES, expiredDevices);
		notificationResponse.put(SUCCESSFUL_DEVICES, successfulDevices);
		notificationResponse.put(FAILURE_DEVICES, failureDevices);
		return notificationResponse;
	}

}
