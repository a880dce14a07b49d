/*
 * Sends one FCM legacy HTTP request for a group of registration tokens and returns the service's
 * parsed JSON reply. Any exception produces instead an object with "eSTATUS" and "targets". The
 * range constructor takes the inclusive slice deviceToken[start..end] with one shared message. The
 * single constructor takes one token with its own message. call dispatches on singleCall, so each
 * instance sends exactly one request.
 */
package com.calvodex.ads.fw.mobile.mpns;

import com.calvodex.ads.fw.ssl.ADSURLConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

class NotifyThread implements Callable<JSONObject>, PNConstants {

	JSONArray deviceToken;
	String title;
	String notificationAction;
	String providerKey;
	JSONObject message;
	static int ThreadCount;
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Per-instance list of the tokens included in this request, filled by the constructor or
	 * sendNotification.
	 */
	private List<String> androidTargets = new ArrayList<String>();
	int start, end;
	Boolean singleCall;

	public NotifyThread(JSONArray deviceToken, JSONObject message, int start, int end, String providerKey) {
		this.deviceToken = deviceToken;
		this.message = message;
		this.singleCall = false;
		this.start = start;
		this.end = end;
		ThreadCount++;
		this.providerKey = providerKey;
	}

	public NotifyThread(String deviceToken, JSONObject message, String providerKey) {
		this.androidTargets.add(deviceToken);
		this.message = message;
		this.singleCall = true;
		this.providerKey = providerKey;
	}

	@Override
	public JSONObject call() throws Exception {
		JSONObject result = null;
		if (!singleCall) {
			result = sendNotification();
		} else {
			result = notifying(androidTargets);
		}
		ThreadCount--;
		return result;
	}

	public JSONObject sendNotification() throws Exception {
		JSONObject res = new JSONObject();
		int index = 0;
		// The range is inclusive: start 0 and end 499 send 500 tokens.
		for (int i = start; i <= end;) {
			this.androidTargets.add(deviceToken.get(i).toString());
			logger.log(Level.INFO, "i=" + index + "androidTargets.length=" + this.androidTargets.size() + " token="
					+ this.androidTargets.get(index));
			i++;
		}
		res = notifying(this.androidTargets);
		return res;
	}

	public JSONObject notifying(List<String> androidTargets) throws Exception {
		JSONObject response = new JSONObject();
		final String fcmURL = "https://fcm.googleapis.com/fcm/send";
		JSONArray regId = null;
		JSONObject requestBody = null;
		HttpsURLConnection urlconnect = null;
		DataOutputStream wData = null;
		BufferedReader responseReader = null;
		JSONArray target;
		target = new JSONArray(androidTargets);

		try {
			regId = new JSONArray(androidTargets);
			requestBody = new JSONObject();
			requestBody.put("registration_ids", regId);
			// The message is nested under data.MESSAGE instead of using FCM's notification block.
			requestBody.put("data", new JSONObject().put("MESSAGE", this.message));
			urlconnect = (HttpsURLConnection) ADSURLConnection.openADSURLConnection(fcmURL);
			urlconnect.setRequestProperty("Content-Type", "application/json");
			// The legacy FCM API authenticates with the server key in "key=…" form.
			urlconnect.setRequestProperty("Authorization", "key=" + providerKey);
			wData = new DataOutputStream(urlconnect.getOutputStream());
			wData.writeBytes(requestBody.toString());
			wData.flush();

			responseReader = new BufferedReader(new InputStreamReader(urlconnect.getInputStream()));
			// Only the first line of the reply body is read and parsed as JSON.
			String rString = responseReader.readLine();
			responseReader.close();
			response = new JSONObject(rString);

		} catch (SSLHandshakeException ssle) {
			// Every failure branch returns the same eSTATUS and targets shape, which
			// responseDispatcher uses to mark each token in the request as failed.
			response.put("eSTATUS", "eSTATUS:" + ssle.getMessage());
			response.put("targets", androidTargets);
			return response;
		} catch (SocketTimeoutException ste) {
			response.put("eSTATUS", "eSTATUS:" + ste.getMessage());
			response.put("targets", androidTargets);
			return response;
		} catch (ConnectException ce) {
			response.put("eSTATUS", "eSTATUS:" + ce.getMessage());
			response.put("targets", androidTargets);
			return response;
		} catch (Exception e) {
			response.put("eSTATUS", "eSTATUS:" + e.getMessage());
			response.put("targets", androidTargets);
			e.printStackTrace();

			return response;
		} finally {
			if (wData != null) {
				wData.close();
			}
		}
		return response;
	}

}
