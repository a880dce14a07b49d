/*
 * Renders the message as MIME, Base64-encodes it as a plain-text request body, obtains a token
 * with the client-credentials grant, and turns failures into resource-bundle keys that the caller
 * translates. The class keeps no per-instance state, so one cached instance can serve every send.
 */
package com.calvodex.ads.fw.mail.impl.dataprovider;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.mail.APIDataProviderInterface;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.oauth.OAuthGrant;
import com.calvodex.ads.fw.oauth.environment.Environment;
import com.calvodex.ads.fw.oauth.exception.OAuthException;
import com.calvodex.ads.fw.oauth.token.Token;
import com.calvodex.ads.fw.oauth.token.TokenRequest;
import com.calvodex.ads.fw.oauth.util.OAuthUtil;

import java.io.ByteArrayOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class ExchangeOnlineDataProvider implements APIDataProviderInterface
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	private static String graphDefaultScope = "/.default";
	
	@Override
	public JSONObject constructMailContent(JSONObject serverProps,JSONObject mailProps) throws OAuthException 
	{
		try
		{
			JSONObject mailContent = new JSONObject();
			
			Properties props = new Properties();
            // getDefaultInstance returns a process-wide shared session created from the properties
            // of its first call; an empty set is enough because the message is only written out
            // here, not sent.
            Session session = Session.getDefaultInstance(props, null);
            MimeMessage email = MailHandler.getMimeMessage(mailProps, serverProps, session);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            email.writeTo(buffer);
            byte[] bytes = buffer.toByteArray();
            // Standard Base64 with padding, sent as-is because CONTENT_TYPE is text/plain.
            String encodedEmail = Base64.encodeBase64String(bytes);
            
            mailContent.put("CONTENT",encodedEmail);
            mailContent.put("CONTENT_TYPE","text/plain");
            
			return mailContent;
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, "Exception occured while constructing message: " + ex);
			// Wraps any failure, keeping only its message.
			throw new OAuthException(ex.getMessage());
		}
	}

	@Override
	public Token getAccessToken(JSONObject serverProps, Environment env) throws OAuthException 
	{
		try
		{
			String[] params = null;

			// Extra token parameters are read only when the key is present; otherwise null is
			// passed.
			if (serverProps.has("ADDITIONAL_PARAMS")) 
			{
				params = OAuthUtil.getAdditionalParams(serverProps);
			}
			
			OAuthGrant oAuthGrant = new OAuthGrant("client_credentials");
			BaseCredential oauth2Cred = CredentialHandler.getCustomCredentialFromObject(serverProps.getJSONObject("CREDENTIAL"));
			TokenRequest tokenRequest = new TokenRequest(env, oauth2Cred, oAuthGrant, params);
			// Scope is the environment's API base URL followed by /.default.
			tokenRequest.setScope(env.apiUrl()+graphDefaultScope);
			tokenRequest.setProxySetting(serverProps.optJSONObject("PROXY_SETTING"));
			Token tokens = tokenRequest.getToken();
			return tokens;
		} 
		catch (OAuthException oExp) 
		{
			String errorMessage = oExp.getMessage();

			// Checks run in order, so a message naming both an OAuth error code and the sign-in
			// host maps to the client key. Only OAuthException is mapped; a missing CREDENTIAL
			// still throws its JSON exception unchanged.
			if (errorMessage.contains("invalid_client") || errorMessage.contains("unauthorized_client") || errorMessage.contains("invalid_request")) 
			{
				errorMessage = "ads.admin.server_setting.error.invalid_client_request";
			} 
			else if (errorMessage.contains("login.microsoftonline.com")) 
			{
				errorMessage = "ads.admin.server_setting.error.network_error";
			} 
			else 
			{
				errorMessage = "ads.admin.server_setting.error.unknown_error";
			}

			throw new OAuthException(errorMessage);
		} 
	}

	@Override
	public String handleError(JSONObject errorObject) 
	{
		// Expects a reply shaped as error.message; any other shape throws JSONException from
		// getJSONObject.
		String errorMsg = errorObject.getJSONObject("error").getString("message");
		logger.log(Level.INFO,"Exception occurred while sending mail: "+errorObject.getJSONObject("error").getString("message"));
		// Substring tests pick the key: e.g. a message ending in 'is invalid' maps to the
		// invalid-email key, and anything unmatched maps to the generic mail-failed key.
		if(errorMsg.contains("is invalid"))
		{
			return "ads.admin.server_setting.error.invalid_email";
		}
		else if(errorMsg.contains("The process failed to get the correct properties"))
		{
			return "ads.admin.server_settings.error.mail_full";
		}
		else
		{
			return "ads.admin.server_setting.error.microsoft_graph_api.mail_failed";
		}
	}

}
