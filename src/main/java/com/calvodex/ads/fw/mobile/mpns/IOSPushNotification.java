package com.calvodex.ads.fw.mobile.mpns;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javapns.Push;
import javapns.devices.Device;
import javapns.notification.PayloadPerDevice;
import javapns.notification.PushNotificationPayload;
import javapns.notification.PushedNotification;
import javapns.notification.PushedNotifications;
import javapns.notification.ResponsePacket;
import javapns.notification.exceptions.PayloadMaxSizeExceededException;
import javapns.notification.exceptions.PayloadMaxSizeProbablyExceededException;

import org.json.JSONArray;
import org.json.JSONObject;

public class IOSPushNotification implements PNInterface, PNConstants {

	private static Logger logger = Logger.getLogger("ADSLogger");

	@Override
	public JSONObject sendNotification(JSONArray deviceTokenArray, JSONObject message, JSONObject configData)
			throws Exception {
		/*
		 * deviceTokenArray will be a collection of Token with device details of
		 * respective application_id message will be the the MESSAGE_BODY of the
		 * respective application
		 */
		JSONObject notificationResponse = new JSONObject();
		JSONArray successfulDevices = new JSONArray();
		JSONObject failureDevices = new JSONObject();
		JSONObject expiredDevices = new JSONObject();
		String dir = "";
		String security_key = "";
		dir = configData.getString(MAPP_CERTIFICATE_DIR);
		// The certificate path is resolved relative to the server.home system property.
		dir = System.getProperty("server.home") + File.separator + dir;
		security_key = configData.getString(MAPP_SECURITY_KEY);
		int maxThreadCount = configData.getInt(THREAD_POOL_SIZE);
		int deviceTokensLimit = configData.getInt(DEVICE_TOKEN_LIMIT);
		List<PushedNotification> notifications = null;
		/*
		 * The below 'payload' object construction is only in the case of mass
		 * broadcasting
		 */
		PushedNotifications notifications1;
		// A limit other than 1 means one shared payload broadcast to all tokens; a limit of 1
		// means each device gets its own payload.
		if (deviceTokensLimit != 1) {
			PushNotificationPayload payload = constructJSONPayload(message);
			notifications1 = Push.payload(payload, dir, security_key, true, maxThreadCount,
					PNHandler.convertJSONArray2List(deviceTokenArray));

		} else {
			/*
			 * There is a single JSON object that is associated with each device
			 * token So we parse the entire JSONArray using for loop and each
			 * object should be in the MESSAGE_BODY key of actual data and the
			 * token should be in MAPP_TOKEN key
			 */
			notifications1 = Push.payloads(dir, security_key, true, buildPayloadPerDevice(deviceTokenArray));
		}
		for (Iterator iterator = notifications1.iterator(); iterator.hasNext();) {
			PushedNotification notification = (PushedNotification) iterator.next();
			if (notification.isSuccessful()) {
				/* APPLE ACCEPTED THE NOTIFICATION */
				successfulDevices.put(notification.getDevice().getToken());
			} else {
				/* APPLE DID NOT ACCEPT THE NOTIFICATION */
				String invalidToken = notification.getDevice().getToken();
				Exception theProblem = notification.getException();
				// getException is assumed to be non-null for every failed notification.
				theProblem.printStackTrace();
				if (theProblem instanceof PayloadMaxSizeExceededException
						|| theProblem instanceof PayloadMaxSizeProbablyExceededException) {
					failureDevices.put(notification.getDevice().getToken(), "MessageSizeExceeded");
				} else {
					failureDevices.put(notification.getDevice().getToken(), "InvalidRegistration");
				}
				ResponsePacket theErrorResponse = notification.getResponse();
				// Any error response from the server overrides the size-exceeded status with
				// InvalidRegistration.
				if (theErrorResponse != null) {
					failureDevices.put(notification.getDevice().getToken(), "InvalidRegistration");
				}
			}
		}
		// Tokens reported by the feedback service are added as NotRegistered, overwriting any
		// status set above for the same token.
		getUninstalledDevices(failureDevices, dir, security_key);
		notificationResponse.put(EXPIRED_DEVICES, expiredDevices);
		notificationResponse.put(SUCCESSFUL_DEVICES, successfulDevices);
		notificationResponse.put(FAILURE_DEVICES, failureDevices);
		return notificationResponse;
	}

	private PushNotificationPayload constructJSONPayload(JSONObject message) throws Exception {
		JSONObject alert = new JSONObject();
		if (message.has("NOTIFICATION_DEFINED_KEYS")) {
			JSONObject notificationDefined = message.getJSONObject("NOTIFICATION_DEFINED_KEYS");
			for (Iterator notifDefKeys = notificationDefined.keys(); notifDefKeys.hasNext();) {
				String key = (String) notifDefKeys.next();
				alert.put(key, notificationDefined.get(key));
			}
			// This removes the key from the caller's message object, so a second call on the same
			// object no longer copies these keys.
			message.remove("NOTIFICATION_DEFINED_KEYS");
		}
		JSONObject customAttrib = message.getJSONObject("CUSTOM_ATTRIBUTES");
		alert.put("alert", new JSONObject().put("title", message.getString("TITLE").trim())
				.put("body", message.getString("MESSAGE").trim()).put("NA", customAttrib.getString("NA").trim())
				.put("CUSTOM_ATTRIBUTES", customAttrib));
		JSONObject payload = new JSONObject();
		payload.put("aps", alert);
		payload = truncatePayload(payload);
		return PushNotificationPayload.fromJSON(payload.toString());
	}

	/*
	 * This method is used to truncate the message body if the JSON payload
	 * exceeds 256 bytes
	 */
	public static JSONObject truncatePayload(JSONObject payload) throws Exception {
		JSONObject aps = payload.getJSONObject("aps");
		String message;
		// The size is measured with the body still in place, so the excess over 256 bytes is cut
		// from the body alone. For example, a 300-byte payload trims 44 bytes from the body.
		int occupiedLen = payload.toString().getBytes().length;
		JSONObject alert = aps.getJSONObject("alert");
		message = alert.getString("body");
		alert.remove("body");
		// The body is blanked and then restored; the final payload holds either the original body
		// or the shortened one.
		alert.put("body", "");
		aps.put("alert", alert);
		payload.put("aps", aps);
		byte[] originalMsgArr = message.getBytes();
		byte truncatedMsgArr[];
		int len = originalMsgArr.length;
		int trimLen = (occupiedLen - 256);
		if (trimLen > 0) {
			// Truncation is by bytes of the (UTF-8) platform charset; a cut inside a multi-byte
			// character drops that whole character. If the excess exceeds the body length, the
			// body becomes empty.
			len = Math.max(0, len - trimLen);
			while (len > 0 && (originalMsgArr[len] & 0xC0) == 0x80) {
				len--;
			}
			truncatedMsgArr = new byte[len];
			System.arraycopy(originalMsgArr, 0, truncatedMsgArr, 0, len);
			message = new String(truncatedMsgArr);
		}
		alert.put("body", message);
		aps.put("alert", alert);
		payload.put("aps", aps);
		return payload;
	}

	private void getUninstalledDevices(JSONObject failureDevices, String dir, String security_key) throws Exception {
		List<Device> inactiveDevices = Push.feedback(dir, security_key, true);
		int i = inactiveDevices.size();
		for (int devicePos = 0; devicePos < inactiveDevices.size(); devicePos++) {
			failureDevices.put(inactiveDevices.get(devicePos).getToken(), "NotRegistered");
		}
	}

	private List<PayloadPerDevice> buildPayloadPerDevice(JSONArray deviceToken) {
		List<PayloadPerDevice> payloadDevicePairs = new Vector<PayloadPerDevice>();
		// A bad entry is logged and skipped, and the other devices are still built.
		for (int i = 0; i < deviceToken.length(); i++) {
			try {
				JSONObject payload = deviceToken.getJSONObject(i);
				payloadDevicePairs.add(new PayloadPerDevice(constructJSONPayload(payload.getJSONObject("MESSAGE_BODY")),
						payload.getString("MAPP_TOKEN")));
			} catch (Exception e) {
				logger.log(Level.INFO, " ", e);
			}
		}
		return payloadDevicePairs;
	}

}
