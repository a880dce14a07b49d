/*
 * Drives the Azure AD sign-in for a user. It builds an authorization URL and stores a fresh nonce
 * and state in the HTTP session, recognizes a request that carries a sign-in result, and exchanges
 * an authorization code for a Graph token so it can fetch the signed-in user's profile. For
 * versions below 3 the state is AES-encrypted with a per-call key kept in the session under
 * STATEKEY, and decryptState reverses that with the same key. Credential objects come from the
 * shared CredentialManager caches, so getLoginUserData clears the authorization code it put on the
 * shared app credential once it is done.
 */
package com.calvodex.o365.server.msrestapi;

import com.calvodex.o365.client.admin.AADConfigurationHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.msrestapi.token.UserCredential;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;

import java.net.URLEncoder;
import java.security.Key;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MSRestAPIAuthentication
{
	private static Logger logger=Logger.getLogger("O365Logger");

	/**
	 * Returns true when getToken yields a non-null token for the Graph resource of the configured
	 * Azure environment. Any failure, such as details without USER_NAME, is logged and rethrown as
	 * MSRestAPIException with code 0, so false comes back only when getToken returns null.
	 */
	public static boolean authenticateUser(JSONObject credential) throws MSRestAPIException
	{
		boolean isAuthenticated = false;
		try
		{
			UserCredential userCredential = CredentialManager.getUserCredentialFor(credential);
			String token  = userCredential.getToken(Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(credential)).msGraph());
			isAuthenticated = (token != null);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			throw new MSRestAPIException(0,e.getMessage(),e);
		}
		return isAuthenticated;
	}

	public static boolean containsAuthenticationData(HttpServletRequest httpRequest)
	{
		httpRequest.getParameterMap();
		// Any one of the error, id_token or code parameters counts, so a failed sign-in that
		// returns only error also passes here, and callers still have to check for success.
		return httpRequest.getParameterMap().containsKey("error") || httpRequest.getParameterMap().containsKey("id_token") || httpRequest.getParameterMap().containsKey("code");
	}
	
	public static boolean isAuthenticationSuccessful(AuthenticationResponse authResponse)
	{
		return (authResponse instanceof AuthenticationSuccessResponse);
	}

	/**
	 * Returns null when anything fails, because the exception is logged and not rethrown. Each
	 * call overwrites NONCE and STATE in the session, so only the state of the most recently
	 * issued URL can match the response.
	 */
	public static String getAADLoginURL(HttpServletRequest httpServletRequest,String userName,JSONObject restDetails, String currentURL)
	{
		String loginURL = null;
		try
		{
			String nonce = UUID.randomUUID().toString();
			httpServletRequest.getSession().setAttribute("NONCE",nonce);
			String state = UUID.randomUUID().toString();
			httpServletRequest.getSession().setAttribute("STATE",state);
			String azureEnvironment = Office365Handler.getOptAzureEnvironment(restDetails);
			// getInt throws when VERSION is absent, and that ends in the catch block with a null
			// URL.
			int version = restDetails.getInt("VERSION");
			Environment environment=Environment.getEnvironmentName(azureEnvironment);
			
			// Versions 1 and 2 wrap the state with a new 128-bit AES key on every call. Later
			// versions remove any key left from an earlier call, so decryptState sees a null key
			// and hands the received state back unchanged.
			if(version < 3){
				KeyGenerator keyGen = KeyGenerator.getInstance("AES");
				keyGen.init(128);
				Key key = keyGen.generateKey();
				httpServletRequest.getSession().setAttribute("STATEKEY",key);
				state = MSRestAPIAuthentication.encryptState(state,key);
			}else{
				httpServletRequest.getSession().removeAttribute("STATEKEY");
			}
			// Version 1 uses the v1 endpoint with code plus id_token posted back as a form, and
			// sends a nonce and a Graph resource. Every other version uses the v2.0 endpoint with
			// a plain code returned in the query, the offline_access and user.read scopes, and no
			// nonce.
			if(version == 1){
				loginURL = environment.loginUrl()+restDetails.optString("O365_ACCOUNT",null)+"/oauth2/authorize?response_type=code%20id_token&scope=openid&response_mode=form_post"+"&redirect_uri="+URLEncoder.encode(currentURL,"UTF-8")+"&client_id="+restDetails.optString("APPLICATION_ID", null)+"&nonce="+nonce+"&state="+state+"&site_id="+"omp"+"&login_hint="+URLEncoder.encode(userName,"UTF-8");
				loginURL= loginURL+"&resource="+URLEncoder.encode(environment.msGraph());
			}else{
					StringBuilder sb = new StringBuilder();
					sb.append(environment.loginUrl());
					sb.append(restDetails.optString("O365_ACCOUNT",null));
					sb.append("/oauth2/v2.0/authorize?client_id=");
					sb.append(restDetails.optString("APPLICATION_ID", null));
					sb.append("&response_type=code&response_mode=query&scope=offline_access%20user.read");
					sb.append("&state=");
					org.json.JSONObject requestObj = AADConfigurationHandler.checkAndGetReverseProxyRequestDetails(httpServletRequest);
					requestObj.optString("SCHEME");
					String server = requestObj.optString("HOST");
					// Over plain HTTP on a host other than localhost, the real return URL travels
					// in the state, joined by a space. The redirect goes to a preferred reply URL
					// instead. Version 3 and later encrypt the combined value again, and version 2
					// keeps only the AES layer from above and URL-encodes the combined value.
					if(!"localhost".equalsIgnoreCase(server) && httpServletRequest.getScheme().equalsIgnoreCase("http")){
						
						state = currentURL +" "+state;
						if(version != 2){
							state = AADConfigurationHandler.getEncryptedState(state);
						}else{
							state = URLEncoder.encode(state,"UTF-8");
						}
						currentURL = AADConfigurationHandler.getPreferredReplyURL(httpServletRequest,version);	
					}
					sb.append(state);
						
					sb.append("&redirect_uri=");
					sb.append(URLEncoder.encode(currentURL,"UTF-8"));
					sb.append("&login_hint=");
					sb.append(URLEncoder.encode(userName,"UTF-8"));
					loginURL = sb.toString();
			}
				
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return loginURL;
	}

	/**
	 * Cipher "AES" takes the provider's default mode and padding. The ciphertext is written as
	 * URL-safe Base64 without padding, so it can sit in a query string without further escaping.
	 */
	public static String encryptState(String strClearText,Key key) throws Exception
	{
		String strData="";
		try
		{
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] cipherText = cipher.doFinal(strClearText.getBytes("UTF8"));
			strData = Base64.encodeBase64URLSafeString(cipherText);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
			throw new Exception(e);
		}
		return strData;
	}

	/**
	 * A null key returns the input as it is, which is the path taken when no STATEKEY is in the
	 * session. Commons Codec decodeBase64 reads both the URL-safe and the standard alphabet, so it
	 * accepts what encryptState produces.
	 */
	public static String decryptState(String strEncrypted,Key key) throws Exception
	{
		try
		{
			if(key != null){
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, key);
				byte[] newPlainText = cipher.doFinal(Base64.decodeBase64(strEncrypted));
				strEncrypted = new String(newPlainText, "UTF8");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
			throw new Exception(e);
		}
		return strEncrypted;
	}

	/**
	 * Sets the authorization code and redirect URI on the cached app credential, asks it for a
	 * token with the "openid" argument, calls Graph /v1.0/me with that token and parses the
	 * response body as JSON. A RestAPIException is wrapped as MSRestAPIException, and any other
	 * exception is rethrown carrying only its message.
	 */
	public static JSONObject getLoginUserData(String authCode, String currentUri, JSONObject restDetails) throws Exception {
        JSONObject user = null;
        AppCredential credential  = null;
        try {
            Environment environment = Environment.getEnvironmentName(restDetails.optString("AZURE_ENVIRONMENT", null));
            credential = CredentialManager.getAppCredentialFor(restDetails);
            credential.SetAuthorizationCode(authCode, currentUri, "null");

            String accessToken = credential.getToken("openid");
            HttpResponse get = RequestHandler.makeRequest(environment.msGraph() + "/v1.0/me", accessToken,"GET");
            String response= EntityUtils.toString(get.getEntity());
            user = new JSONObject(response);
        }
        catch (RestAPIException restAPIException)
        {
            throw new MSRestAPIException(restAPIException);
        }
        catch (Exception e)
        {
            throw new Exception(e.getMessage());
        }
        finally
        {
            // The credential object is shared by every caller with the same client ID, so the
            // one-time code is reset here whether the exchange succeeded or failed.
            if (credential != null)
                credential.SetAuthorizationCode(null, null, null);
        }
        return user;
	}
}
