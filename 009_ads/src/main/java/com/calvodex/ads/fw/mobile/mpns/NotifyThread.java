/*
 * Posts one FCM HTTP request for a list of registration ids and returns either the parsed reply or
 * an error object. The range constructor takes a shared token array and an inclusive start..end
 * slice to send with a common message. The single-token constructor sends one token with its own
 * message. call chooses the path by singleCall, and both paths end in notifying, whose 'results'
 * or 'eSTATUS' output is what AndroidPushNotification.responseDispatcher reads.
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

class NotifyThread implements Callable<JSONObject> ,PNConstants
{
	JSONArray deviceToken;
	String title;
	String notificationAction;
	String providerKey;
	JSONObject message;
	/**
	 * The range constructor adds one to this shared count, and each completed call subtracts one.
	 */
	static int ThreadCount;
	private static Logger logger = Logger.getLogger("ADSLogger");
	private List<String> androidTargets = new ArrayList<String>();
	int start,end;
	Boolean singleCall;
	public NotifyThread(JSONArray deviceToken,JSONObject message,int start,int end, String provider_key)
	{
		this.deviceToken = deviceToken;
		this.message = message;
		singleCall=false;
		this.start=start;
		this.end=end;
		ThreadCount++;
		providerKey = provider_key;
	}

	public NotifyThread(String deviceToken,JSONObject message, String provider_key)
	{
		this.androidTargets.add(deviceToken);
		this.message = message;
		singleCall=true;
		providerKey = provider_key;
	}

	@Override
	public JSONObject call() throws Exception
	{
		JSONObject result = null;
		if(!singleCall)
		{
			result = sendNotification();
		}
		else
		{
			result = notifying(androidTargets);

		}
		ThreadCount--;
		return result;
	}

	public JSONObject  sendNotification() throws Exception
	{
		JSONObject res = new JSONObject();
		int index = 0;
		// Both bounds are inclusive, so start 3 and end 5 add three tokens.
		for (int i = start; i <= end; i++)
		{
			androidTargets.add(deviceToken.get(i).toString());
			logger.log(Level.INFO,"i="+index+"androidTargets.length="+androidTargets.size()+" token="+androidTargets.get(index));
		}
		res=notifying(androidTargets);
		return res;
	}

	public JSONObject  notifying(List<String> androidTargets) throws Exception
	{


		JSONObject response = new JSONObject();

		DataOutputStream wData =  null ;//writing to the stream
		JSONArray regId = new JSONArray(androidTargets);
		try
		{
			JSONArray regLi = new JSONArray(androidTargets);
			JSONObject obj = new JSONObject();
			// The request body is {"registration_ids": [...], "data": {"MESSAGE": message}},
			// authorised by a "key=" header carrying the server key.
			obj.put("registration_ids", regLi);
			obj.put("data", new JSONObject().put("MESSAGE", message));
			HttpsURLConnection urlconnect = (HttpsURLConnection) ADSURLConnection.openADSURLConnection("https://fcm.googleapis.com/fcm/send"); //opening connection
			urlconnect.setRequestProperty("Content-Type", "application/json");   //setting header values
			urlconnect.setRequestProperty("Authorization", "key=" + providerKey );
			wData = new DataOutputStream(urlconnect.getOutputStream());
			wData.writeBytes(obj.toString()); // sending the contents of  payload
			wData.flush();
			BufferedReader br = new BufferedReader(new InputStreamReader(urlconnect.getInputStream()));
			// Only the first line of the reply is read and parsed as the JSON result.
			String rString = br.readLine();
			br.close();
			response = new JSONObject (rString);

		}
		catch (SSLHandshakeException ssle)
		{
			// Each failure returns an object holding an eSTATUS string and the targets list
			// instead of throwing, so one failed request marks only its own tokens as failed.
			response.put("eSTATUS", "eSTATUS:"+ssle.getMessage());
			response.putOpt("targets",androidTargets);
			return response;
		}
		catch (SocketTimeoutException ste)
		{
			response.put("eSTATUS","eSTATUS:"+ste.getMessage());
			response.putOpt("targets", androidTargets);
			return response;
		}
		catch (ConnectException ce)
		{
			response.put("eSTATUS","eSTATUS:"+ce.getMessage());
			response.putOpt("targets", androidTargets);
			return response;
		}
		catch (Exception e)
		{
			response.put("eSTATUS","eSTATUS:"+e.getMessage());
			response.putOpt("targets", androidTargets);
			e.printStackTrace();
			return response;
		}
		finally
		{
			// The output stream is closed on every path, including the early returns from the
			// catch blocks.
			if( wData != null )
			{
				wData.close();
			}
		}
		return response;
	}

}
