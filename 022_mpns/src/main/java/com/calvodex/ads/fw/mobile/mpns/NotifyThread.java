package com.calvodex.ads.fw.mobile.mpns;

import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.MulticastResult;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to invoke the thread to send the notification
 */
class NotifyThread implements Callable<MulticastResult>, PNConstants {

    JSONArray deviceToken;
    String title;
    String notificationAction;
    String providerKey;
    JSONObject message;
    /**
     * Shared counter changed from pool threads without synchronization. The single-token
     * constructor does not increment it, but call() always decrements it.
     */
    static int ThreadCount;
    private static Logger logger = Logger.getLogger("ADSLogger");
    private List<String> androidTargets = new ArrayList();
    int start;
    int end;
    /**
     * True means one token passed directly; false means an inclusive range of the shared token
     * array.
     */
    Boolean singleCall;

    /**
     * Parameter initialising device token string which is false for sending notification using JSONArray.
     *
     * @param deviceToken the device token
     * @param message the message
     * @param start starting position of device token
     * @param end last position of deviceToken
     * @param providerKey the server provider key
     */
    public NotifyThread(JSONArray deviceToken, JSONObject message, int start, int end, String providerKey) {
        this.deviceToken = deviceToken;
        this.message = message;
        this.singleCall = false;
        this.start = start;
        this.end = end;
        ThreadCount++;
        this.providerKey = providerKey;
    }

    /**
     * Parameter initialising device token string which is true for sending notification using a String
     *
     * @param deviceToken the device token
     * @param message the message
     * @param providerKey the server provider key
     */
    public NotifyThread(String deviceToken, JSONObject message, String providerKey) {
        this.androidTargets.add(deviceToken);
        this.message = message;
        this.singleCall = true;
        this.providerKey = providerKey;
    }

    /**
     * Overriding method call(). This determined that sender has passed array or
     * string value
     *
     * @return MulticastResult the multicast result
     */
    public MulticastResult call() throws Exception {
        MulticastResult result = null;
        if (!this.singleCall) {
            result = sendNotification();
        } else {
            result = notifying(this.androidTargets);
        }
        ThreadCount--;
        return result;
    }

    /**
     * Collects the device tokens from start to end into the target list and sends the notification
     *
     * @return MulticastResult the multicast result
     */
    public MulticastResult sendNotification() throws Exception {
        int index = 0;
        // The end index is inclusive.
        for (int i = start; i <= end; i++) {
            this.androidTargets.add(this.deviceToken.get(i).toString());
            // The logged index stays 0, so it always shows the first token of the chunk.
            logger.log(Level.INFO, "i=" + index + "androidTargets.length=" + this.androidTargets.size() + " token=" + this.androidTargets.get(index));
        }
        MulticastResult res = this.notifying(this.androidTargets);
        return res;
    }

    /**
     * Call gcm sender to send notification
     *
     * @return MulticastResult the multicast result
     */
    public MulticastResult notifying(List<String> androidTargets) throws Exception {
        MulticastResult result = null;
        Sender sen = new Sender(providerKey);
        // Messages live for 290 seconds. The whole message JSON is sent as a single MESSAGE data
        // field.
        Message msg = new Message.Builder()
                .timeToLive(290)
                .delayWhileIdle(false)
                .addData("MESSAGE", message.toString())
                .build();
        // Retries once. The results come back in the same order as androidTargets, which
        // responseDispatcher relies on.
        result = sen.send(msg, androidTargets, 1);
        logger.log(Level.INFO, "message=" + message);
        List<Result> results = result.getResults();
        logger.log(Level.INFO, results + "");
        return result;
    }
}
