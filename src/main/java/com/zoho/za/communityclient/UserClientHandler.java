/*
 * Talks to a remote community server about the current user: whether the browser's community
 * cookies still map to a signed-in user, signing out, and a login transaction that is started,
 * sent an OTP, verified or discarded. Each call builds a JSON params object with a "requestURL"
 * API path and its fields, passes it to CSURLConnection, and parses the JSON reply. Failures
 * collapse to a reply whose "no" is 1. A verified OTP sets the community cookies and the
 * "communityID" session attribute that checkUser later reads. checkUser and signOutFromCommunity
 * clear those cookies through CommunityUtil.removeCookies.
 */
package com.zoho.za.communityclient;

import com.adventnet.authentication.util.AuthUtil;
import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.community.server.util.StringUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class UserClientHandler
{
	private static Logger logger = Logger.getLogger(UserClientHandler.class.getName());
	
	/**
	 * Wraps the outcome under "user". That value has "no" 0 plus the login name when any of the
	 * three community cookies is absent, holds the server's reply when all three are present, and
	 * becomes {"no":1,"error":"server offline"} on any exception.
	 */
	public static JSONObject checkUser(Cookie[] cookies, String currentSessionID, HttpServletResponse response) 
	{
		JSONObject responseSent = new JSONObject();
		try
		{
			Cookie emailCookie = CommunityUtil.getCookie(cookies, "adcommunityEmail");
			Cookie adCommunityIDCookie = CommunityUtil.getCookie(cookies, "adcommunityID");
			Cookie communityIDCookie = CommunityUtil.getCookie(cookies, "communityID");
			if(emailCookie!=null && adCommunityIDCookie!=null && communityIDCookie!=null)
			{
                // Cookies issued under a different servlet session are stale. The old community
                // session is signed out, and the check runs again without a cookie array.
                if(!adCommunityIDCookie.getValue().equals(currentSessionID)){
                    UserClientHandler.signOutFromCommunity(emailCookie.getValue(),communityIDCookie.getValue(),response);
                    return checkUser(null,currentSessionID, response);
                }
				JSONObject params = new JSONObject();
				params.put("requestURL", CommunityUtil.getApiPath("server.check_user"));
				params.put("email", emailCookie.getValue());
				params.put("communityID", communityIDCookie.getValue());
				// check_user is a GET with the encrypted params in the query string. The other
				// calls here use the overload that also writes params as the body.
				String url = CommunityUtil.getCommunityAPIUrl()+"?params="+ EncryptionUtil.getEncryptedString(params.toString());
                String result = CSURLConnection.getConnectionResult(url);
				JSONObject fromCheckInCommunityServer = new JSONObject(result);
				// "no" equal to 1 marks a failed check. Only the "Invalid Session" error clears
				// the cookies. The login name is added so the caller can still show a name.
				if(fromCheckInCommunityServer.getInt("no")==1)
                {
					if(fromCheckInCommunityServer.has("error") && fromCheckInCommunityServer.getString("error").equals("Invalid Session")){
						CommunityUtil.removeCookies(response);
					}
					logger.log(Level.FINE,"CheckUser error in checking for user:"+fromCheckInCommunityServer.getString("error"));
					fromCheckInCommunityServer.put("name",AuthUtil.getUserCredential().getLoginName());
				}
				else
				{
					logger.log(Level.FINE,"CheckUser details:"+fromCheckInCommunityServer.getString("EMAIL"));
					CommunityClientHandler.updateSystemDetails(communityIDCookie.getValue());
				}		
				logger.log(Level.FINE,"CheckUser response: "+result+System.getProperty("line.separator"));
				responseSent.put("user",fromCheckInCommunityServer);
			}
			else
			{
				responseSent.put("user",new JSONObject().put("no", 0).put("name",AuthUtil.getUserCredential().getLoginName()));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "CheckUser Exception checking for user:"+e.toString());
			JSONObject errorJson = new JSONObject();
			errorJson.put("no", 1);
			errorJson.put("error", "server offline");
			responseSent.put("user", errorJson);
		}
		logger.log(Level.FINE, "CheckUser After sending obj:" + responseSent);
		return responseSent;
	}
	
	/**
	 * Cookies are removed only when the server answers "no" 0. The raw reply text is kept as a
	 * string under "data", not as parsed JSON. On any other answer or exception the result is just
	 * {"no":1}.
	 */
	public static JSONObject signOutFromCommunity(String userEmail,String communityID,HttpServletResponse response) 
	{
		JSONObject responseJson = new JSONObject();
		try
		{
			logger.log(Level.FINE," Commmunity Server Signout  " + System.getProperty("line.separator"));
			JSONObject params = new JSONObject();
			params.put("requestURL", CommunityUtil.getApiPath("server.signout"));
			params.put("communityID", communityID);
			params.put("email", userEmail);
			String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(),"POST",params);
			JSONObject resultJson = new JSONObject(result);
			if(resultJson.getInt("no")==0)
			{
				responseJson.put("data", result);
				responseJson.put("no", 0);
				CommunityUtil.removeCookies(response);
			}
			else
			{
				responseJson.put("no", 1);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Exception in serverSignout:" + e.toString());
			responseJson.put("no", 1);
		}
		return responseJson;
	}

	/**
	 * Adds "requestURL" to the caller's params object, which is mutated, then returns the server's
	 * reply unchanged.
	 */
	public static JSONObject initializeLoginTxn(JSONObject params) {
		JSONObject responseJson = new JSONObject();
		try {
			String url = CommunityUtil.getApiPath("server.login");
			params.put("requestURL", url);
			String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(),"POST",params);
			responseJson = new JSONObject(result);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while initializing login transaction : ",e);
			responseJson.put("no", 1);
		}
		return responseJson;
	}

	/**
	 * Sends a DELETE to the login path with "/" and data.id appended. An empty reply leaves an
	 * empty JSON object instead of failing to parse.
	 */
	public static JSONObject invalidateLoginTxn(JSONObject params) {
		JSONObject responseJson = new JSONObject();
		try {
			String url = CommunityUtil.getApiPath("server.login")+"/"+params.getJSONObject("data").getString("id");
			params.put("requestURL", url);
			String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(),"DELETE",params);
			responseJson = !StringUtil.isNullorEmpty(result) ? new JSONObject(result) : responseJson;
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while invalidating login transaction : ",e);
			responseJson.put("no", 1);
		}
		return responseJson;
	}

	/**
	 * Sent as POST with the IS_PATCH_CALL flag inside params. That flag travels both in the
	 * encrypted query and in the body.
	 */
	public static JSONObject sendLoginOTP(JSONObject params) {
		JSONObject responseJson = new JSONObject();
		try {
			String url = CommunityUtil.getApiPath("server.login")+"/"+params.getJSONObject("data").getString("id");
			params.put("requestURL", url);
			params.put("IS_PATCH_CALL",true);
			String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(),"POST",params);
			responseJson = new JSONObject(result);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while sending login OTP : ",e);
			responseJson.put("no", 1);
		}
		return responseJson;
	}

	public static JSONObject verifyLoginOTP(HttpServletRequest request, HttpServletResponse response, JSONObject params) {
		JSONObject responseJson = new JSONObject();
		try {
			String url = CommunityUtil.getApiPath("server.login")+"/"+params.getJSONObject("data").getString("id");
			params.put("requestURL", url);
			params.put("IS_PATCH_CALL",true);
			String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(),"POST",params);
			responseJson = new JSONObject(result);
			// Cookies are set only when the reply has no "errors" key and post_params carries
			// "sid". The sid becomes the communityID value, and the current servlet session id is
			// passed along so that checkUser's session comparison later matches.
			if((!responseJson.has("errors")) && responseJson.optJSONObject("data").optJSONObject("attributes").optJSONObject("post_params").has("sid")){
				String communityIDValue = responseJson.optJSONObject("data").optJSONObject("attributes").optJSONObject("post_params").getString("sid");
				String email = responseJson.optJSONObject("data").optJSONObject("attributes").optJSONObject("post_params").optJSONObject("communityUser").getString("EMAIL");
				CommunityUtil.setCommunityCookies(response, email, request.getSession().getId(), communityIDValue);
				request.getSession().setAttribute("communityID", communityIDValue);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while verifying login OTP : ",e);
			responseJson.put("no", 1);
		}
		return responseJson;
	}
}
