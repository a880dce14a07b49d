/*
 * Sends one APNs push per device through a pushy client and waits for every reply, then returns a
 * JSON object that sorts tokens into successful, failed and expired groups. The config object
 * supplies the certificate path, its password and the bundle id. Its DEVICE_TOKEN_LIMIT value
 * chooses between one shared payload for all tokens and a separate payload per device. Each send
 * future is paired with a CompletableFuture that is completed either by the response handler or by
 * a 90-second timeout task; both run under one lock, so whichever runs first records the token.
 * Payloads are built by constructJSONPayload and trimmed to 4 KB by truncatePayload and
 * safeTruncateUTF8.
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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IOSPushNotification
  implements PNInterface, PNConstants
{
  private static Logger logger = Logger.getLogger("ADSLogger");
  @Override
  public JSONObject sendNotification(JSONArray deviceTokenArray, JSONObject message, JSONObject configData)
    throws ApnsClientProvider.CommunicationException, ApnsClientProvider.KeystoreException, JSONException
  {
    JSONObject notificationResponse = new JSONObject();
    // These result collections are written from APNs callback threads and from the timeout
    // scheduler, and every write happens inside the resultLock block.
    JSONArray successfulDevices = new JSONArray();
    JSONObject failureDevices = new JSONObject();
    JSONObject expiredDevices = new JSONObject();
    try
    {
      // The path is the server.home system property joined to the configured directory, so /srv
      // and conf/apns.p12 give /srv/conf/apns.p12 on Unix.
      String certPath = System.getProperty("server.home") + File.separator + configData.getString("MAPP_CERTIFICATE_DIR");
      String certPassword = configData.getString("MAPP_SECURITY_KEY");
      String bundleId = configData.getString("MAPP_BUNDLE_ID");

      // The provider built from this path and password supplies the client, and it is asked to
      // shut the client down once every response has been collected.
      ApnsClientProvider apnsClientProvider = ApnsClientProvider.getInstance(certPath, certPassword);
      ApnsClient apnsClient = apnsClientProvider.getClient();

      int POOL_SIZE = configData.getInt("THREAD_POOL_SIZE");

      int deviceTokensLimit = configData.getInt("DEVICE_TOKEN_LIMIT");
      ArrayList<PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>>> pushedNotificationFutures = new ArrayList<>();
      // A limit of exactly 1 means each array element is an object carrying its own MAPP_TOKEN and
      // MESSAGE_BODY; any other value treats the array as plain token strings that all get the
      // same message.
      if (deviceTokensLimit != 1) {
        List<String> deviceTokenList = PNHandler.convertJSONArray2List(deviceTokenArray);
        pushedNotificationFutures = pushNotificationToDevices(apnsClient, message, bundleId, deviceTokenList);
      }
      else {
        pushedNotificationFutures = pushPerDeviceNotificationToDevices(apnsClient, bundleId, deviceTokenArray);
      }

      AtomicInteger notificationsAttemptedToSend = new AtomicInteger();
      AtomicBoolean isCommunicationFailure = new AtomicBoolean(false);
      AtomicReference<ApnsClientProvider.CommunicationException> exceptionFromFuture = new AtomicReference<>();

      // The pool has at least four threads: a 2-core machine gets 4 and a 16-core machine gets 16.
      ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(Math.max(4, Runtime.getRuntime().availableProcessors()));
      List<CompletableFuture<Void>> futures = new ArrayList<>();
      final Object resultLock = new Object();
      for (final PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> pushedNotificationFuture : pushedNotificationFutures) {
        // This future is what the final wait watches, so it must be completed once per device, by
        // either the reply or the timeout.
        CompletableFuture<Void> cf = new CompletableFuture<>();
                // Mark the device as timed out if no response arrives within 90 seconds
                scheduler.schedule(() -> {
                    synchronized (resultLock) {
                    // The timeout acts only when neither the reply handler nor an earlier step has
                    // finished, and records the token as "Timeout".
                    if (!cf.isDone() && !pushedNotificationFuture.isDone()) {
                        try {
                            final SimpleApnsPushNotification notification = pushedNotificationFuture.getPushNotification();
                            failureDevices.put(notification.getToken(), "Timeout");
                        } catch (Exception e1) {
                        }
                        // Completing here keeps a send that never answers from blocking the wait
                        // for all devices.
                        cf.complete(null);
                    }
                    }
                }, 90, TimeUnit.SECONDS);

        pushedNotificationFuture.whenComplete((response, cause) -> {
          synchronized (resultLock) {
          try {
            // If the timeout already recorded this token the late reply is ignored, so a token
            // lands in only one group; the finally block still runs.
            if (cf.isDone()) {
              return;
            }
            // A null response means the send itself failed; the token is marked "Server Error" and
            // the cause is rethrown so the catch below turns it into a communication failure.
            if (response == null) {
              final SimpleApnsPushNotification notification = pushedNotificationFuture.getPushNotification();
              failureDevices.put(notification.getToken(), "Server Error");
              throw new Exception(cause);
            }
            final SimpleApnsPushNotification notification = response.getPushNotification();
            String deviceToken = notification.getToken();

            if (response.isAccepted()) {
              successfulDevices.put(deviceToken);
            } else {
              String rejectedReason = response.getRejectionReason();
              new Exception(rejectedReason).printStackTrace();
              // Rejections are mapped: BadDeviceToken becomes InvalidRegistration, PayloadTooLarge
              // becomes MessageSizeExceeded, Unregistered with an invalidation timestamp goes to
              // the expired group, and any other reason, including Unregistered without a
              // timestamp, is stored as given.
              if (rejectedReason.equalsIgnoreCase("BadDeviceToken")) {
                failureDevices.put(deviceToken, "InvalidRegistration");
              } else if (rejectedReason.equalsIgnoreCase("PayloadTooLarge")) {
                failureDevices.put(deviceToken, "MessageSizeExceeded");
              } else if (rejectedReason.equalsIgnoreCase("Unregistered") && response.getTokenInvalidationTimestamp().isPresent()) {
                String expiredTime = String.valueOf(response.getTokenInvalidationTimestamp());
                expiredDevices.put(deviceToken, "NotRegistered");
              }
              else
              {
                failureDevices.put(deviceToken, rejectedReason);
              }
            }
          }
          catch (Exception e) {
            // Only the first failure is kept; later ones still count as attempts but do not
            // replace it.
            if (!isCommunicationFailure.get()) {
              exceptionFromFuture.set(new ApnsClientProvider.CommunicationException(e));
              isCommunicationFailure.set(true);
            }
          } finally
          {
            // Runs on every path, including the early return, so the paired future is always
            // completed.
            notificationsAttemptedToSend.incrementAndGet();
            cf.complete(null);
          }
          }
        });
        futures.add(cf);
      }

      CompletableFuture<Void> allOf = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
      // Blocks until every paired future is done; since each is completed by a reply or its
      // timeout, the wait ends about 90 seconds after the last timeout was scheduled at most.
      allOf.get();
      scheduler.shutdown();
      apnsClientProvider.initiateClientShutDown();
      // Any communication failure makes the whole call throw, and the partial results collected so
      // far are not returned.
      if (isCommunicationFailure.get())
      {
        throw exceptionFromFuture.get();
      }
      notificationResponse.put("EXPIRED_DEVICES", expiredDevices);
      notificationResponse.put("SUCCESSFUL_DEVICES", successfulDevices);
      notificationResponse.put("FAILURE_DEVICES", failureDevices);
      return notificationResponse;
    }
    catch (JSONException err) {
      throw err;
    } catch (InterruptedException | ExecutionException e) {
      throw new RuntimeException(e);
    }
  }
  /**
   * Builds the payload once and serializes it for every token, sending each notification without
   * waiting for the previous one.
   */
  private ArrayList<PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>>> pushNotificationToDevices(ApnsClient apnsClient, JSONObject message, String bundleId, List<String> deviceTokenList) throws JSONException
  {
    ArrayList<PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>>> notificationFutures = new ArrayList<>();

    JSONObject payload = constructJSONPayload(message);
    for (String deviceToken : deviceTokenList)
    {
      String token = TokenUtil.sanitizeTokenString(deviceToken);
      SimpleApnsPushNotification pushNotification = new SimpleApnsPushNotification(token, bundleId, payload.toString());
      PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> notificationFuture = apnsClient.sendNotification(pushNotification);

      notificationFutures.add(notificationFuture);
    }

    return notificationFutures;
  }

  /**
   * A missing MAPP_TOKEN or MESSAGE_BODY throws partway through the loop, after earlier elements
   * have already been sent.
   */
  private ArrayList<PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>>> pushPerDeviceNotificationToDevices(ApnsClient apnsClient, String bundleId, JSONArray deviceTokenArray) throws JSONException
  {
    ArrayList<PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>>> notificationFutures = new ArrayList<>();
    for (int i = 0; i < deviceTokenArray.length(); i++) {
      JSONObject deviceObj = deviceTokenArray.getJSONObject(i);
      String deviceToken = deviceObj.getString("MAPP_TOKEN");
      JSONObject payload = constructJSONPayload(deviceObj.getJSONObject("MESSAGE_BODY"));
      String token = TokenUtil.sanitizeTokenString(deviceToken);
      SimpleApnsPushNotification pushNotification = new SimpleApnsPushNotification(token, bundleId, payload.toString());
      PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> notificationFuture = apnsClient.sendNotification(pushNotification);
      notificationFutures.add(notificationFuture);
    }
    return notificationFutures;
  }

  /**
   * The result has the form {"aps":{...defined keys,
   * "alert":{"title","body","NA","CUSTOM_ATTRIBUTES"}}}; a defined key named "alert" is
   * overwritten, and a message without CUSTOM_ATTRIBUTES throws JSONException.
   */
  private JSONObject constructJSONPayload(JSONObject message) throws JSONException
  {
    JSONObject alert = new JSONObject();

    if (message.has("NOTIFICATION_DEFINED_KEYS")) {
      JSONObject notificationDefined = message.getJSONObject("NOTIFICATION_DEFINED_KEYS");
      Iterator notifDefKeys = notificationDefined.keys();
      while (notifDefKeys.hasNext()) {
        String key = (String)notifDefKeys.next();
        alert.put(key, notificationDefined.get(key));
      }
      // Removing the key changes the caller's message object, not a copy.
      message.remove("NOTIFICATION_DEFINED_KEYS");
    }

    JSONObject customAttrib = message.getJSONObject("CUSTOM_ATTRIBUTES");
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

    // Shortens the alert body so the whole payload fits within the APNs size limit
    public static JSONObject truncatePayload(JSONObject payload)
            throws JSONException {

        // The limit is 4096 bytes of UTF-8 for the serialized payload.
        final int APNS_MAX_LIMIT = 1024*4;
        JSONObject aps = payload.getJSONObject("aps");
        JSONObject alert = aps.getJSONObject("alert");

        // A payload with no body is returned as is even if it is oversized, since the body is the
        // only part that gets shortened.
        String message = alert.optString("body", null);

        if (message == null) {
            return payload;
        }

        byte[] payloadBytes = payload.toString()
                .getBytes(StandardCharsets.UTF_8);

        int occupiedLen = payloadBytes.length;

        if (occupiedLen <= APNS_MAX_LIMIT) {
            return payload;
        }

        // For example, a 4300-byte payload whose body is 500 bytes gives an excess of 204, so the
        // body is cut to 296 bytes.
        int trimLen = occupiedLen - APNS_MAX_LIMIT;

        byte[] originalMsgArr = message.getBytes(StandardCharsets.UTF_8);
        
        // If the excess exceeds the whole body, the body becomes an empty string.
        int newLen = Math.max(0, originalMsgArr.length - trimLen);
        String truncatedMsg = safeTruncateUTF8(originalMsgArr, newLen);

        alert.put("body", truncatedMsg);
        aps.put("alert", alert);
        payload.put("aps", aps);
        return payload;
    }

    public static String safeTruncateUTF8(byte[] bytes, int maxLen) {

        int len = Math.min(bytes.length, maxLen);

        // Step back over UTF-8 continuation bytes so no character is cut in half
        int start = len;
        // Bytes of the form 10xxxxxx continue a character, so stepping back over them finds the
        // lead byte of the last character that was cut.
        while (start > 0 && ((bytes[start-1] & 0xC0) == 0x80)) {
            start--;
        }
        // With "aé" as 61 C3 A9 and maxLen 2, the lead byte C3 needs 2 bytes but only 1 is kept,
        // so len drops to 1 and the result is "a"; with maxLen 3 both bytes fit and "aé" is kept.
        if (start > 0 && (bytes[start-1] & 0xC0) == 0xC0) {
            int lead = bytes[start-1] & 0xFF;
            int need = lead >= 0xF0 ? 4 : (lead >= 0xE0 ? 3 : 2);
            if (len - (start - 1) < need) {
                len = start - 1;
            }
        }

        // A maxLen of 0 or less gives an empty string.
        return new String(bytes, 0, len, StandardCharsets.UTF_8);
    }
    
}
