package com.calvodex.ads.fw.mobile.mpns;

import com.google.android.gcm.server.MulticastResult;
import com.google.android.gcm.server.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to push the notification using gcmserver jar to android devices.
 */
public class AndroidPushNotification implements PNConstants, PNInterface {

    private static Logger logger = Logger.getLogger(AndroidPushNotification.class.getName());

    /**
     * Splits the tokens into batches of THREAD_POOL_SIZE times DEVICE_TOKEN_LIMIT and pushes each
     * batch in turn. With a limit of 1, each array entry is an object holding MAPP_TOKEN and
     * MESSAGE_BODY; otherwise entries are plain token strings sharing one message.
     */
    public JSONObject sendNotification(JSONArray deviceTokenArray, JSONObject message, JSONObject configData) throws Exception {
        JSONObject response = null;
        int deviceTokensLimit = configData.getInt("DEVICE_TOKEN_LIMIT");
        int maxThreadCount = configData.getInt("THREAD_POOL_SIZE");
        String serverKey = configData.get("MAPP_SECURITY_KEY") + "";
        int deviceLimitForThreadBatch = maxThreadCount * deviceTokensLimit;
        int deviceTokenLen = deviceTokenArray.length();
        // Example: 2500 tokens, a pool of 4 and a limit of 500 give 2000 per batch, so ceil(2500 /
        // 2000) = 2 batches. An empty array gives 0 batches and an empty response. A zero limit or
        // pool size makes the divisor zero.
        int totalThreadBatchCount = (int) Math.ceil((double) deviceTokenLen / deviceLimitForThreadBatch);
        int maxDeviceTokensSize;
        int threadBatchCount;
        List<Future<MulticastResult>> list = new ArrayList<Future<MulticastResult>>();
        for (threadBatchCount = 1; threadBatchCount <= totalThreadBatchCount; threadBatchCount++) {
            // Exclusive upper bound of this batch: 2000 for the first batch and 4000 for the
            // second. pushToThread clamps it to the array length.
            maxDeviceTokensSize = threadBatchCount * deviceLimitForThreadBatch;
            pushToThread(deviceTokenArray, message, maxDeviceTokensSize, serverKey, maxThreadCount, deviceTokensLimit, list);

        }
        // The futures are in submission order, which matches token order, so the dispatcher can
        // walk the token array with one running index.
        response = this.responseDispatcher(list, deviceTokenArray, deviceTokensLimit);
        logger.log(Level.INFO, "Finished all threads");
        return response;
    }

    /**
     * Submits one notification task per device token chunk of this batch and waits for them to finish.
     *
     * @param deviceTokenArray the deviceToken JSONArray object
     * @param message the message JSONObject object
     * @param maxDeviceTokensSize upper bound (exclusive) of the token positions handled in this batch
     * @param serverKey the the server provider key
     * @param maxThreadCount maximum number of the thread to be created in this batch
     * @param deviceTokensLimit maximum number of device tokens sent in one request
     * @param list List collecting the responses
     * @throws java.lang.Exception
     */
    private void pushToThread(JSONArray deviceTokenArray, JSONObject message, int maxDeviceTokensSize, String serverKey, int maxThreadCount, int deviceTokensLimit, List<Future<MulticastResult>> list) throws Exception {

        // Chunks are inclusive ranges [start, start + maxSize], so each chunk holds at most
        // deviceTokensLimit tokens.
        int maxSize = deviceTokensLimit - 1;
        int size = maxDeviceTokensSize;
        // A new pool is created for each batch and shut down before the next batch starts, so at
        // most maxThreadCount sends run at once.
        ExecutorService executor = Executors.newFixedThreadPool(maxThreadCount);
        if (maxDeviceTokensSize > deviceTokenArray.length()) {
            size = deviceTokenArray.length();
        }
        if (deviceTokensLimit == 1) {
            // The batch starts one full batch below its upper bound: for the second batch above,
            // 4000 - 2000 = 2000.
            for (int start = maxDeviceTokensSize - maxThreadCount * deviceTokensLimit; start < size; start++) {
                JSONObject payLoad = deviceTokenArray.getJSONObject(start);
                String deviceToken = payLoad.getString("MAPP_TOKEN");
                // Each token carries its own message body, so the shared message parameter is
                // replaced for every entry.
                message = payLoad.getJSONObject("MESSAGE_BODY");
                NotifyThread notifyObj = new NotifyThread(deviceToken, message, serverKey);
                Future<MulticastResult> future = executor.submit(notifyObj);
                list.add(future);
            }
        } else {
            for (int start = maxDeviceTokensSize - maxThreadCount * deviceTokensLimit; start < size; start = start + maxSize + 1) {
                // The last chunk ends at size - 1. Example: size 2500 and start 2000 give end
                // 2499, not 2499 + 500.
                int end = (start + maxSize < size) ? start + maxSize : size - 1;
                logger.log(Level.INFO, " thread created from " + start + "to" + end + "thread count=" + Thread.activeCount());
                Long.valueOf(System.currentTimeMillis());
                NotifyThread notifyObj = new NotifyThread(deviceTokenArray, message, start, end, serverKey);
                Future<MulticastResult> future = executor.submit(notifyObj);
                list.add(future);
            }
        }
        // Blocks in a busy loop until every task of this batch finishes. This keeps batches
        // sequential.
        executor.shutdown();
        while (!executor.isTerminated()) {
        }
    }

    /**
     * construct the notification json based on the response
     *
     * @param list list containing the responses
     * @param deviceToken the deviceToken JSONArray object
     * @param deviceTokensLimit maximum number of device tokens sent in one request
     */
    public JSONObject responseDispatcher(List<Future<MulticastResult>> list, JSONArray deviceToken, int deviceTokensLimit) throws Exception {

        // Maps each per-token result back to its token by position, in the same order as the
        // submitted futures.
        JSONObject notificationResponse = null;
        int index = 0;
        JSONArray successfulDevices = new JSONArray();
        JSONObject failureDevices = new JSONObject();
        JSONObject expiredDevices = new JSONObject();

        for (Future<MulticastResult> future : list) {
            // Blocks on each send. An exception thrown inside a task surfaces here and aborts the
            // whole response.
            MulticastResult result = future.get();
            String mDeviceToken;
            List<Result> results = result.getResults();
            int size = results.size();
            for (int i = 0; i < size; i++) {
                mDeviceToken = "";
                if (deviceTokensLimit != 1) {
                    // This index spans all futures and all batches. It relies on each result list
                    // being the same size and order as its token chunk.
                    mDeviceToken = deviceToken.get(index++).toString();
                } else {
                    mDeviceToken = deviceToken.getJSONObject(index++).getString("MAPP_TOKEN");
                }
                Result rObj = results.get(i);
                String status = rObj.getErrorCodeName();
                // An empty error name means the send succeeded. A canonical registration id in the
                // result is reported under EXPIRED_DEVICES as the replacement token.
                if (status == null || status.equals("")) {
                    successfulDevices.put(mDeviceToken);
                    String msgid = rObj.getMessageId();
                    if (msgid != null && !(msgid.equals(""))) {
                        String newToken = rObj.getCanonicalRegistrationId();
                        if (newToken != null && !(newToken.equals(""))) {
                            expiredDevices.put(mDeviceToken, newToken);
                        }
                    }
                } else if (status.equals("NotRegistered") || status.equals("InvalidRegistration")) {
                    failureDevices.put(mDeviceToken, status);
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
