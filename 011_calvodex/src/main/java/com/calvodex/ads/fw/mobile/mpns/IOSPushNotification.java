/*
 * Sends push notifications to Apple devices through the Pushy client and sorts each device into
 * successful, failed or expired. sendNotification gets a client from ApnsClientProvider and queues
 * one notification per token. The payload is either built once from the shared message or built
 * per entry from its MESSAGE_BODY. It then attaches a completion callback to every future. The
 * callbacks and a 90-second timer update the three result collections under the failureDevices
 * lock. The method blocks until every future completes, cancels the timer, calls
 * initiateClientShutDown, and rethrows the first callback failure as a CommunicationException.
 * constructJSONPayload builds the aps body, and truncatePayload with safeTruncateUTF8 shortens the
 * body text so the serialized payload fits in 4096 bytes.
 */
package com.calvodex.ads.fw.mobile.mpns;

import com.eatthepath.pushy.apns.ApnsClient;
import com.eatthepath.pushy.apns.PushNotificationResponse;
import com.eatthepath.pushy.apns.util.SimpleApnsPushNotification;
import com.eatthepath.pushy.apns.util.TokenUtil;
import com.eatthepath.pushy.apns.util.concurrent.PushNotificationFuture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IOSPushNotification implements PNInterface, PNConstants {
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Shared by every call of sendNotification. It runs only the timeout sweeps and uses at most
     * two threads.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(Math.min(2, Runtime.getRuntime().availableProcessors()));

    @Override
    public JSONObject sendNotification(JSONArray deviceTokenArray, JSONObject message, JSONObject configData) throws ApnsClientProvider.CommunicationException, ApnsClientProvider.KeystoreException, JSONException {
        JSONObject notificationResponse = new JSONObject();
        JSONArray successfulDevices = new JSONArray();
        HashMap<String, String> failureDevices = new HashMap<>();
        JSONObject expiredDevices = new JSONObject();

        try {
            // The certificate location is resolved against the server.home system property.
            // MAPP_SECURITY_KEY is used as the certificate password.
            String certPath = System.getProperty("server.home") + File.separator + configData.getString("MAPP_CERTIFICATE_DIR");
            String certPassword = configData.getString("MAPP_SECURITY_KEY");
            String bundleId = configData.getString("MAPP_BUNDLE_ID");

            ApnsClientProvider apnsClientProvider = ApnsClientProvider.getInstance(certPath, certPassword);
            ApnsClient apnsClient = apnsClientProvider.getClient();
            int threadPoolSize = configData.getInt("THREAD_POOL_SIZE");
            int deviceTokensLimit = configData.getInt("DEVICE_TOKEN_LIMIT");

            ArrayList<PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>>> pushedNotificationFutures;

            // DEVICE_TOKEN_LIMIT only picks the mode here. Any value other than 1 sends the same
            // message to every token in one pass; 1 expects each entry to be an object carrying
            // MAPP_TOKEN and MESSAGE_BODY.
            if (deviceTokensLimit != 1) {
                List<String> deviceTokenList = PNHandler.convertJSONArray2List(deviceTokenArray);
                pushedNotificationFutures = pushNotificationToDevices(apnsClient, message, bundleId, deviceTokenList);
            }
            else {
                pushedNotificationFutures = pushPerDeviceNotificationToDevices(apnsClient, bundleId, deviceTokenArray);
            }

            // Callbacks may run on other threads, so the first failure is handed back through
            // these atomics and thrown on this thread once all futures are done.
            AtomicBoolean isCommunicationFailure = new AtomicBoolean(false);
            AtomicReference<ApnsClientProvider.CommunicationException> exceptionFromFuture = new AtomicReference<>();

            for (PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> pushedNotificationFuture : pushedNotificationFutures) {
                // whenComplete runs the callback at once on this thread if the future has already
                // finished, otherwise on the completing thread. The lock on failureDevices also
                // guards successfulDevices and expiredDevices, which have no synchronization of
                // their own.
                pushedNotificationFuture.whenComplete((response, cause) -> {
                    synchronized (failureDevices) {
                    try {
                        SimpleApnsPushNotification notification = pushedNotificationFuture.getPushNotification();
                        String deviceToken = notification.getToken();
                        // Clear any earlier failure entry for this token
                        failureDevices.remove(deviceToken);

                        // The remove above drops a Timeout entry left by the 90-second sweep, so a
                        // late response still records its real outcome through putIfAbsent.
                        if (response != null) {
                            if (response.isAccepted()) {
                                successfulDevices.put(deviceToken);
                            } else {
                                String rejectedReason = response.getRejectionReason();
                                new Exception(rejectedReason).printStackTrace();

                                // Apple rejection reasons are mapped to the same names the Android
                                // path reports: BadDeviceToken becomes InvalidRegistration and
                                // PayloadTooLarge becomes MessageSizeExceeded.
                                if (rejectedReason.equalsIgnoreCase("BadDeviceToken")) {
                                    failureDevices.putIfAbsent(deviceToken, "InvalidRegistration");
                                } else if (rejectedReason.equalsIgnoreCase("PayloadTooLarge")) {
                                    failureDevices.putIfAbsent(deviceToken, "MessageSizeExceeded");
                                } else if (rejectedReason.equalsIgnoreCase("Unregistered") && response.getTokenInvalidationTimestamp().isPresent()) {
                                    String tokenIdentifiedAt = String.valueOf(response.getTokenInvalidationTimestamp());
                                    // Unregistered tokens that carry an invalidation timestamp go
                                    // to EXPIRED_DEVICES rather than FAILURE_DEVICES. Without a
                                    // timestamp they fall through to the raw reason below.
                                    expiredDevices.put(deviceToken, "NotRegistered");
                                } else {
                                    failureDevices.putIfAbsent(deviceToken, rejectedReason);
                                }
                                logger.log(Level.INFO, "Push notification failed for device: " + deviceToken + ", Reason: " + rejectedReason);
                            }
                        } else {
                            // A null response means the send did not complete. The token is marked
                            // Server Error, and the cause is rethrown so the catch below records
                            // it as a communication failure.
                            failureDevices.putIfAbsent(notification.getToken(), "Server Error");
                            throw new Exception(cause);
                        }
                    } catch (Exception e) {
                        // Only the first exception is kept; later ones are dropped.
                        if (!isCommunicationFailure.get()) {
                            exceptionFromFuture.set(new ApnsClientProvider.CommunicationException(e));
                            isCommunicationFailure.set(true);
                        }
                    }
                    }
                });
            }

            // After 90 seconds, every still-pending notification is marked Timeout without being
            // cancelled, so allOf below keeps waiting for those futures.
            ScheduledFuture<?> timeoutTask = SCHEDULER.schedule(() -> {
                for (PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> pushedNotificationFuture : pushedNotificationFutures) {
                    synchronized (failureDevices) {
                    if (!pushedNotificationFuture.isDone()) {
                        try {
                            SimpleApnsPushNotification notification = pushedNotificationFuture.getPushNotification();
                            String deviceToken = notification.getToken();
                            failureDevices.putIfAbsent(deviceToken, "Timeout");
                            logger.log(Level.INFO, "Push notification failed for device: " + deviceToken + ", Reason: Timeout");
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                    }
                }
            }, 90, TimeUnit.SECONDS);

            CompletableFuture<?>[] futureArray = pushedNotificationFutures.toArray(new CompletableFuture[0]);
            CompletableFuture<Void> allDone = CompletableFuture.allOf(futureArray);
            // Blocks until every notification future completes; with no tokens, allOf is complete
            // at once. If any future failed, join throws an unchecked CompletionException and the
            // steps below are skipped.
            allDone.join();

            // cancel(false) stops the sweep if it has not started yet. A sweep already running is
            // allowed to finish.
            timeoutTask.cancel(false);
            apnsClientProvider.initiateClientShutDown();

            // The client shutdown has already been started at this point. A stored failure
            // replaces the result, so the collected outcomes are not returned.
            if (isCommunicationFailure.get()) {
                throw exceptionFromFuture.get();
            }

            notificationResponse.put("EXPIRED_DEVICES", expiredDevices);
            notificationResponse.put("SUCCESSFUL_DEVICES", successfulDevices);
            // The HashMap becomes a JSONObject only here, after every callback has finished.
            notificationResponse.put("FAILURE_DEVICES", new JSONObject(failureDevices));
            return notificationResponse;

        } catch (JSONException err) {
            throw  err;
        }
    }

    /**
     * Builds the payload once and sends the same JSON text to every token. Each send returns a
     * future immediately, so all notifications are in flight before any callback is attached.
     */
    private ArrayList<PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>>> pushNotificationToDevices(ApnsClient apnsClient,
                                JSONObject message, String bundleId, List<String> deviceTokenList) throws JSONException {
        SimpleApnsPushNotification pushNotification;
        ArrayList<PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>>> notificationFutures = new ArrayList<>();
        JSONObject payload = constructJSONPayload(message);

        for (String deviceToken : deviceTokenList) {
            // Each token string is passed through Pushy's TokenUtil before it is used as the
            // notification's device token.
            String token = TokenUtil.sanitizeTokenString(deviceToken);
            pushNotification = new SimpleApnsPushNotification(token, bundleId, payload.toString());
            PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> notificationFuture = apnsClient.sendNotification(pushNotification);
            notificationFutures.add(notificationFuture);
        }

        return notificationFutures;
    }

    /**
     * Builds a separate payload from each entry's MESSAGE_BODY. A missing MAPP_TOKEN or
     * MESSAGE_BODY throws JSONException and stops the queuing.
     */
    private ArrayList<PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>>> pushPerDeviceNotificationToDevices(ApnsClient apnsClient,
                                                                                                                                                                     String bundleId,
                                                                                                                                                                     JSONArray deviceTokenArray) throws JSONException {
        SimpleApnsPushNotification pushNotification;
        ArrayList<PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>>> notificationFutures = new ArrayList<>();

        for (int i = 0; i < deviceTokenArray.length(); i++) {
            JSONObject deviceObj = deviceTokenArray.getJSONObject(i);
            String deviceToken = deviceObj.getString("MAPP_TOKEN");
            JSONObject payload = constructJSONPayload(deviceObj.getJSONObject("MESSAGE_BODY"));
            String token = TokenUtil.sanitizeTokenString(deviceToken);
            pushNotification = new SimpleApnsPushNotification(token, bundleId, payload.toString());
            PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> notificationFuture = apnsClient.sendNotification(pushNotification);
            notificationFutures.add(notificationFuture);
        }

        return notificationFutures;
    }

    /**
     * Produces an object whose single key aps holds the keys of NOTIFICATION_DEFINED_KEYS side by
     * side with an alert object. The alert holds TITLE as title, MESSAGE as body, the NA custom
     * attribute and the full CUSTOM_ATTRIBUTES object. The message passed in is changed, because
     * NOTIFICATION_DEFINED_KEYS is removed from it. CUSTOM_ATTRIBUTES must be present or
     * getJSONObject throws.
     */
    private JSONObject constructJSONPayload(JSONObject message) throws JSONException {
        JSONObject alert = new JSONObject();

        if (message.has("NOTIFICATION_DEFINED_KEYS")) {
            JSONObject notificationDefined = message.getJSONObject("NOTIFICATION_DEFINED_KEYS");
            Iterator notifDefKeys = notificationDefined.keys();

            while (notifDefKeys.hasNext()) {
                String key = (String) notifDefKeys.next();
                alert.put(key, notificationDefined.get(key));
            }

            // Delete NOTIFICATION_DEFINED_KEYS from the message JSONObject because its value inside NOTIFICATION_DEFINED_KEYS is already added to the final payload
            message.remove("NOTIFICATION_DEFINED_KEYS");
        }

        JSONObject customAttrib = message.getJSONObject("CUSTOM_ATTRIBUTES");
        // Put after the defined keys, so a defined key named alert is overwritten by this object.
        // Missing TITLE or MESSAGE become empty strings through optString.
        alert.put("alert", new JSONObject()
                .put("title", message.optString("TITLE").trim())
                .put("body", message.optString("MESSAGE").trim())
                .put("NA", customAttrib.optString("NA").trim())
                .put("CUSTOM_ATTRIBUTES", customAttrib));

        JSONObject payload = new JSONObject();
        payload.put("aps", alert);

        payload = truncatePayload(payload);
        return payload;
    }

    /**
     * Only the body text is shortened; the limit applies to the whole serialized payload in UTF-8
     * bytes. Example: a 4200-byte payload with a 500-byte body gives trimLen 104, so the body is
     * cut to at most 396 bytes. A body shorter than the excess becomes empty. The payload is
     * modified in place and also returned.
     */
    public static JSONObject truncatePayload(JSONObject payload) throws JSONException {
        JSONObject aps = payload.getJSONObject("aps");
        JSONObject alert = aps.getJSONObject("alert");
        String message = alert.optString("body", null);
        // Without a body there is nothing to cut, so the payload is returned even if it is over
        // the limit.
        if (message == null) {
            return payload;
        }

        byte[] payloadBytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        int occupiedLen = payloadBytes.length;

        if (occupiedLen <= 4096) {
            // No truncation needed.
            return payload;
        }

        // Calculate how many bytes we need to trim from the message.
        int trimLen = occupiedLen - 4096;
        byte[] originalMsgArr = message.getBytes(StandardCharsets.UTF_8);
        int newLen = Math.max(0, originalMsgArr.length - trimLen);

        // Safely truncate to newLen without splitting a UTF-8 character.
        String truncatedMsg = safeTruncateUTF8(originalMsgArr, newLen);

        alert.put("body", truncatedMsg);
        // These puts store the same objects again, since alert was already modified in place.
        aps.put("alert", alert);
        payload.put("aps", aps);

        return payload;
    }

    /**
     * Returns the longest prefix of at most maxLen bytes that ends on a character boundary. UTF-8
     * continuation bytes have the form 10xxxxxx, so the loop steps back while the byte at the cut
     * point is one. For a two-byte character, a cut between its lead and continuation byte moves
     * back before the lead byte. A maxLen at or past the end returns the whole string.
     */
    public static String safeTruncateUTF8(byte[] bytes, int maxLen) {
        int len = Math.min(bytes.length, maxLen);
        while (len > 0 && len < bytes.length && (bytes[len] & 0b11000000) == 0b10000000) {
            len--;
        }
        return new String(bytes, 0, len, StandardCharsets.UTF_8);
    }
}
