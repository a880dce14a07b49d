/*
 * Sends an APNs notification to each device through a shared Pushy client and sorts the
 * asynchronous replies into successful, failed and expired tokens. sendNotification chooses
 * common-message or per-device mode from DEVICE_TOKEN_LIMIT, creates one future per token and
 * registers a completion callback on each. The callbacks write into collections shared across
 * threads under one lock, while the calling thread spins on a counter. constructJSONPayload shapes
 * the 'aps' body, and truncatePayload shortens the message text to fit a 256-byte budget.
 */
package com.calvodex.ads.fw.mobile.mpns;

import com.eatthepath.pushy.apns.ApnsClient;
import com.eatthepath.pushy.apns.PushNotificationResponse;
import com.eatthepath.pushy.apns.util.SimpleApnsPushNotification;
import com.eatthepath.pushy.apns.util.TokenUtil;
import com.eatthepath.pushy.apns.util.concurrent.PushNotificationFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IOSPushNotification implements PNInterface, PNConstants
{

	private static Logger logger = Logger.getLogger("ADSLogger");
	
	@Override
	public JSONObject sendNotification(JSONArray deviceTokenArray, JSONObject message, JSONObject configData) throws ApnsClientProvider.CommunicationException, ApnsClientProvider.KeystoreException, JSONException {
		JSONObject notificationResponse = new JSONObject();
		JSONArray successfulDevices = new JSONArray();
		JSONObject failureDevices = new JSONObject();
		JSONObject expiredDevices = new JSONObject();
		int notificationsToSend = deviceTokenArray.length();
		try
		{
			// The certificate lives under the server.home system property joined with the
			// configured directory; the provider keeps whatever path and password it was first
			// created with.
			String certPath = (System.getProperty("server.home") + File.separator + configData.getString("MAPP_CERTIFICATE_DIR"));
			String certPassword = (configData.getString("MAPP_SECURITY_KEY"));
			String bundleId = configData.getString("MAPP_BUNDLE_ID");
			ApnsClientProvider apnsClientProvider = ApnsClientProvider.getInstance(certPath, certPassword);
			ApnsClient apnsClient = apnsClientProvider.getClient();
			int threadPoolSize = configData.getInt("THREAD_POOL_SIZE");
			int deviceTokensLimit = configData.getInt("DEVICE_TOKEN_LIMIT");
			ArrayList<PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>>> pushedNotificationFutures = new ArrayList<>();
			if(deviceTokensLimit != 1) // Common message pushed to all devices.
			{
				List<String> deviceTokenList = PNHandler.convertJSONArray2List(deviceTokenArray);
				pushedNotificationFutures = pushNotificationToDevices(apnsClient, message, bundleId, deviceTokenList);
			}
			else // Each device gets its own message.
			{
				pushedNotificationFutures = pushPerDeviceNotificationToDevices(apnsClient, bundleId, deviceTokenArray);
			}
			// These atomics and the lock are shared between the completion callbacks, which may
			// run on other threads, and the waiting thread below.
			AtomicInteger notificationsAttemptedToSend = new AtomicInteger();
			AtomicBoolean isCommunicationFailure = new AtomicBoolean(false);
			AtomicReference<ApnsClientProvider.CommunicationException> exceptionFromFuture = new AtomicReference<>();
			final Object resultLock = new Object();
			for(PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> pushedNotificationFuture : pushedNotificationFutures)
			{
				pushedNotificationFuture.whenComplete((response, cause) -> {
					// org.json collections are not synchronized, so every write to the three
					// result collections happens inside this lock.
					synchronized (resultLock) {
					try
					{
						// A null response means the send itself failed; the token is recorded as
						// "Server Error" and the rethrow reaches the catch below, which turns it
						// into a communication failure.
						if (response == null)
						{
							SimpleApnsPushNotification notification  = pushedNotificationFuture.getPushNotification();
							failureDevices.put(notification.getToken(), "Server Error");
							throw new Exception(cause);
						}
						SimpleApnsPushNotification notification  = response.getPushNotification();
						String deviceToken = notification.getToken();
						if (response.isAccepted())
						{
							successfulDevices.put(deviceToken);
						}
						else
						{
							String rejectedReason = response.getRejectionReason();
							new Exception(rejectedReason).printStackTrace();
							// Rejection reasons are mapped onto the codes the Android path also
							// reports, such as BadDeviceToken to InvalidRegistration; Unregistered
							// with an invalidation time moves the token to expired devices, and
							// any other reason is stored as given.
							if(rejectedReason.equalsIgnoreCase("BadDeviceToken"))
							{
								failureDevices.put(deviceToken, "InvalidRegistration");
							}
							else if(rejectedReason.equalsIgnoreCase("PayloadTooLarge"))
							{
								failureDevices.put(deviceToken, "MessageSizeExceeded");
							}
							else if(rejectedReason.equalsIgnoreCase("Unregistered") && response.getTokenInvalidationTimestamp().isPresent())
							{
								String expiredPeriod = String.valueOf(response.getTokenInvalidationTimestamp());
								expiredDevices.put(deviceToken, "NotRegistered");
							}
							else
							{
								failureDevices.put(deviceToken, rejectedReason);
							}
						}
						// Only a handled response reaches this increment; after a failure the
						// counter stops short, and the flag is what ends the wait.
						notificationsAttemptedToSend.getAndIncrement();
					}
					catch(Exception e)
					{
						// Only the first failure is kept, so the exception thrown later carries
						// the earliest cause.
						if(isCommunicationFailure != null && !isCommunicationFailure.get())
						{
							exceptionFromFuture.set(new ApnsClientProvider.CommunicationException(e));
							isCommunicationFailure.set(true);
						}
					}
					}
				});
			}
			while(notificationsAttemptedToSend.get() < notificationsToSend && !isCommunicationFailure.get());
			// The wait loop above ends once every token has an answer or a failure is flagged, and
			// ends at once for an empty array because the target is 0. The client is handed back
			// for delayed shutdown before the outcome is checked, so both paths schedule it.
			apnsClientProvider.initiateClientShutDown();
			if(isCommunicationFailure.get())
			{
				throw exceptionFromFuture.get();
			}
			notificationResponse.put("EXPIRED_DEVICES", expiredDevices);
			notificationResponse.put("SUCCESSFUL_DEVICES", successfulDevices);
			notificationResponse.put("FAILURE_DEVICES", failureDevices);
		}
		catch(JSONException err) {
			throw err;
		}
		return notificationResponse;
	}

	private ArrayList<PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>>> pushNotificationToDevices(ApnsClient apnsClient, JSONObject message, String bundleId, List<String> deviceTokenList) throws JSONException {
		ArrayList<PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>>> notificationFutures = new ArrayList<>();
		JSONObject payload = constructJSONPayload(message);
		for(String deviceToken : deviceTokenList)
		{
			// Tokens are cleaned with Pushy's TokenUtil before sending, and every device shares
			// the single payload built above.
			String token = TokenUtil.sanitizeTokenString(deviceToken);
			SimpleApnsPushNotification pushNotification = new SimpleApnsPushNotification(token, bundleId, payload.toString());
			PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> notificationFuture = apnsClient.sendNotification(pushNotification);
			notificationFutures.add(notificationFuture);
		}
		return notificationFutures;
	}

	private ArrayList<PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>>> pushPerDeviceNotificationToDevices(ApnsClient apnsClient, String bundleId, JSONArray deviceTokenArray) throws JSONException {
		ArrayList<PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>>> notificationFutures = new ArrayList<>();
		for(int i=0; i<deviceTokenArray.length();i++)
		{
			JSONObject deviceObj = deviceTokenArray.getJSONObject(i);
			String deviceToken = deviceObj.getString("MAPP_TOKEN");
			// Each entry supplies its own MAPP_TOKEN and MESSAGE_BODY, so a separate payload is
			// built per device.
			JSONObject payload = constructJSONPayload(deviceObj.getJSONObject("MESSAGE_BODY"));
			String token = TokenUtil.sanitizeTokenString(deviceToken);
			SimpleApnsPushNotification pushNotification = new SimpleApnsPushNotification(token, bundleId, payload.toString());
			PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> notificationFuture = apnsClient.sendNotification(pushNotification);
			notificationFutures.add(notificationFuture);
		}
		return notificationFutures;
	}

	private JSONObject constructJSONPayload(JSONObject message) throws JSONException {
		JSONObject alert = new JSONObject();
		// Keys under NOTIFICATION_DEFINED_KEYS are lifted to the 'aps' level beside 'alert' and
		// then removed from the caller's message object.
		if(message.has("NOTIFICATION_DEFINED_KEYS"))
		{
			JSONObject notificationDefined = message.getJSONObject("NOTIFICATION_DEFINED_KEYS");
			Iterator<String> notifDefKeys = notificationDefined.keys();
			while(notifDefKeys.hasNext())
			{
				String key = notifDefKeys.next();
				alert.put(key,notificationDefined.get(key));
			}
			message.remove("NOTIFICATION_DEFINED_KEYS");
		}

		// CUSTOM_ATTRIBUTES is required, because getJSONObject throws JSONException when it is
		// absent; TITLE, MESSAGE and NA fall back to empty strings.
		JSONObject customAttrib = message.getJSONObject("CUSTOM_ATTRIBUTES");

		alert.put("alert", new JSONObject()
				.put("title", message.optString("TITLE").trim())
				.put("body", message.optString("MESSAGE").trim())
				.put("NA", customAttrib.optString("NA").trim())
				.put("CUSTOM_ATTRIBUTES", customAttrib));

		JSONObject payload = new JSONObject();
		payload.put("aps", alert);

		payload = IOSPushNotification.truncatePayload(payload);

		return payload;
	}


	public static JSONObject truncatePayload(JSONObject payload) throws JSONException {
		JSONObject aps = payload.getJSONObject("aps");
		// The size is measured in the platform charset with the full body still present, before
		// the body is blanked; 256 bytes is the budget the whole payload is held to.
		int occupiedLen = payload.toString().getBytes().length;
		JSONObject alert = aps.getJSONObject("alert");
		String message = alert.optString("body", null);
		alert.remove("body");
		alert.put("body", "");
		aps.put("alert", alert);
		payload.put("aps", aps);
		byte orginalMsgArr[] = message.getBytes();
		int len = orginalMsgArr.length;
		// Worked example: a 300-byte payload whose body is 100 bytes gives trimLen 44, so the body
		// keeps its first 56 bytes, or fewer if byte 56 is a continuation byte; a payload of 256
		// bytes or less keeps its body unchanged.
		int trimLen = occupiedLen - 256;
		String truncatedMsg = null;
		if(trimLen > 0)
		{
			len = Math.max(0, len - trimLen);
			while (len > 0 && (orginalMsgArr[len] & 0xC0) == 0x80) {
				len--;
			}
			byte truncatedMsgArr[] = new byte[len];
			System.arraycopy(orginalMsgArr, 0, truncatedMsgArr, 0, len);
			// The cut steps back over UTF-8 continuation bytes, so a multi-byte character is
			// dropped whole; the result is decoded with the platform charset.
			truncatedMsg = new String(truncatedMsgArr);
		}
		else
		{
			truncatedMsg = message;
		}
		alert.put("body", truncatedMsg);
		aps.put("alert", alert);
		payload.put("aps", aps);
		return payload;
	}
	
}
