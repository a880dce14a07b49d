/*
 * Sends one Firebase Cloud Messaging request per device token and merges the per-task replies into
 * expired, successful and failed device collections. sendNotification splits the token array into
 * batches of THREAD_POOL_SIZE × DEVICE_TOKEN_LIMIT tokens. pushToThread runs each batch on a fresh
 * fixed pool of NotifyThread tasks and returns only after that pool has terminated, so batches run
 * one after another. Every Future is appended to one shared list in token order.
 * responseDispatcher then walks that list with a single running index to pair each result entry
 * with its token.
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
    public JSONObject sendNotification(JSONArray deviceTokenArray, final JSONObject message, JSONObject configData) throws Exception {
        JSONObject response = null;
        String projectID = configData.getString("MAPP_PROJECT_ID");
        int deviceTokensLimit = configData.getInt("DEVICE_TOKEN_LIMIT");
        int maxThreadCount = configData.getInt("THREAD_POOL_SIZE");
        String serverKey = configData.get("MAPP_SECURITY_KEY")+"";
        // Tokens handled per batch. For example, a pool of 4 and a limit of 100 gives 400, so 950
        // tokens need ceil(950 / 400) = 3 batches.
        int deviceLimitForThreadBatch = maxThreadCount * deviceTokensLimit;
        int deviceTokenLen = deviceTokenArray.length();
        int totalThreadBatchCount = (int) Math.ceil((double) deviceTokenLen / deviceLimitForThreadBatch);
        List<Future<JSONObject>> list = new ArrayList<Future<JSONObject>>();
        int threadBatchCount = 1; //taking threadbatchCount value to calculate a thread creation batch in each iteration as 1.
        while (threadBatchCount <= totalThreadBatchCount) {
            // Exclusive upper index of this batch. pushToThread derives the batch start by
            // subtracting one batch size and clamps this value to the array length.
            int maxDeviceTokensSize = threadBatchCount * deviceLimitForThreadBatch;
            // Blocks until every task of this batch has finished, so the next batch starts only
            // afterwards.
            pushToThread(deviceTokenArray, projectID, message, maxDeviceTokensSize, serverKey, maxThreadCount, deviceTokensLimit, list);
            threadBatchCount += 1;
        }
        // All futures are complete by now, so get() in responseDispatcher does not wait on running
        // work.
        response = responseDispatcher(list, deviceTokenArray, deviceTokensLimit);
        logger.log(Level.INFO, "Finished all threads");
        return response;
    }

    /**
     * With DEVICE_TOKEN_LIMIT 1, every array entry is an object carrying its own MAPP_TOKEN and
     * MESSAGE_BODY and gets its own task. Otherwise the entries are plain tokens, split into
     * chunks of DEVICE_TOKEN_LIMIT that all share the caller's message.
     */
    private void pushToThread( JSONArray deviceTokenArray,  String projectID,  JSONObject message, int maxDeviceTokensSize,  String serverKey,  int maxThreadCount,  int  deviceTokensLimit, List<Future<JSONObject>> list) throws Exception {
        // One less than the chunk length, because NotifyThread treats end as an inclusive index.
        int maxSize = deviceTokensLimit - 1;
        int size = maxDeviceTokensSize;
        ExecutorService executor = Executors.newFixedThreadPool(maxThreadCount);
        // Clamps the last batch. With 950 tokens, batch 3 asks for 1200 and is cut to 950.
        if (maxDeviceTokensSize > deviceTokenArray.length()) {
            size = deviceTokenArray.length();
        }
        if (deviceTokensLimit == 1) {
            // Per-device mode: one task per entry, and the batch spans maxThreadCount entries
            // starting at (batch - 1) × maxThreadCount.
            for (int start = maxDeviceTokensSize - maxThreadCount * deviceTokensLimit; start < size; start++) {
                JSONObject payLoad = deviceTokenArray.getJSONObject(start);
                String deviceToken = payLoad.optString("MAPP_TOKEN",null);
                // Replaces the message with this entry's own body, so the caller's message is not
                // used in this mode.
                message = payLoad.getJSONObject("MESSAGE_BODY");

                NotifyThread notifyObj = new NotifyThread(deviceToken, message, serverKey, projectID);
                Future<JSONObject> future = executor.submit(notifyObj);
                list.add(future);
            }
        } else {
            for (int start = maxDeviceTokensSize - maxThreadCount * deviceTokensLimit; start < size; start += maxSize + 1) {
                // Inclusive end of the chunk. With start 900, limit 100 and size 950, start + 99 =
                // 999 is not below 950, so end becomes 949 and the last chunk holds 50 tokens.
                int end = (start + maxSize) < size ? (start + maxSize) : size - 1;
                logger.log(Level.INFO, " thread created from " + start + "to" + end + "thread count=" + Thread.activeCount());
                long start1 = System.currentTimeMillis();
                NotifyThread notifyObj = new NotifyThread(deviceTokenArray, message, start, end, serverKey, projectID);
                Future<JSONObject> future = executor.submit(notifyObj);
                list.add(future);
            }
        }
        // After shutdown no further tasks are accepted. The empty loop below then spins until
        // every submitted task has run, which is what makes this method return only with a
        // finished batch.
        executor.shutdown();
        while (!executor.isTerminated()) {
        }
    }

    /**
     * Pairs each result entry with a device token by position. The index runs across all futures,
     * so the list must be in array order and each task must report one entry per token it covered.
     * Returns EXPIRED_DEVICES (old token to canonical_id), SUCCESSFUL_DEVICES (array of tokens)
     * and FAILURE_DEVICES (token to reason).
     */
    public JSONObject responseDispatcher(List<Future<JSONObject>> list,  JSONArray deviceToken, int deviceTokensLimit) throws Exception {
        JSONObject notificationResponse = null;
        int index = 0; // unique index to identify the device token value.
        JSONArray successfulDevices = new JSONArray();
        JSONObject failureDevices = new JSONObject();
        JSONObject expiredDevices = new JSONObject();

        for (Future<JSONObject> future : list) {
            // A task that threw makes get() throw an ExecutionException, which aborts the whole
            // dispatch.
            JSONObject result = future.get();
            if(result != null && result.has("results")) {
                JSONArray results = result.getJSONArray("results");
                int size = results.length();

                for(int i=0;i<size;i++) {
                    String mDeviceToken = "";
                    // In per-device mode the array entries are objects, so the token is read from
                    // MAPP_TOKEN instead of converting the entry to a string.
                    if(deviceTokensLimit != 1){
                        mDeviceToken = deviceToken.get(index++).toString();
                    }
                    else{
                        mDeviceToken = deviceToken.getJSONObject(index++).optString("MAPP_TOKEN",null);

                    }
                    JSONObject rObj = results.getJSONObject(i);
                    // An entry without an error key yields the default "message_id" and counts as
                    // a success.
                    String status = rObj.optString("error","message_id");
                    if(status.equals("message_id")) {
                        successfulDevices.put(mDeviceToken);

                        String msgid = rObj.optString("message_id",null);
                        if(msgid != null && !msgid.equals("")){

                            // A non-empty canonical_id on a successful send maps the old token to
                            // its replacement in EXPIRED_DEVICES.
                            String newToken = rObj.optString("canonical_id");
                            if(newToken!=null && !newToken.equals("")) {
                                expiredDevices.put(mDeviceToken,newToken);
                            }
                        }
                    }
                    else if(status.equals("NotRegistered") || status.equals("InvalidRegistration")){
                        // Only these two errors are recorded. An entry carrying any other error
                        // lands in none of the three collections.
                        failureDevices.put(mDeviceToken,status);
                    }
                }
            }
            else if(result != null && result.has("eSTATUS")){
                List<String> targets = (List<String>) result.get("target");
                int size = targets.size();

                for(int i=0;i<size;i++) {
                    String mDeviceToken = "";
                    if(deviceTokensLimit != 1){
                        mDeviceToken = deviceToken.get(index++).toString();
                    }
                    else{
                        mDeviceToken = deviceToken.getJSONObject(index++).optString("MAPP_TOKEN",null);

                    }
                    failureDevices.put(mDeviceToken,result.optString("eSTATUS",null));

                }
            }
        }

        notificationResponse = new JSONObject();
        notificationResponse.put("EXPIRED_DEVICES",expiredDevices);
        notificationResponse.put("SUCCESSFUL_DEVICES",successfulDevices);
        notificationResponse.put("FAILURE_DEVICES",failureDevices);
        return notificationResponse;
    }

}
