/*
 * Supplies Gmail API sending: the message is rendered as MIME, URL-safe Base64 encoded and wrapped
 * in a JSON body under raw, and tokens come from a JWT-bearer grant that also passes the sender
 * address. Token failures are mapped to resource-bundle keys, while send failures always map to
 * one generic key.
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

public class GoogleMailDataProvider implements APIDataProviderInterface
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	@Override
	public JSONObject constructMailContent(JSONObject serverProps,JSONObject mailProps) throws OAuthException
	{
		try
		{
			JSONObject mailContent = new JSONObject();
			
			Properties props = new Properties();
            Session session = Session.getDefaultInstance(props, null);
            MimeMessage email = MailHandler.getMimeMessage(mailProps, serverProps, session);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            email.writeTo(buffer);
            byte[] bytes = buffer.toByteArray();
            // URL-safe alphabet without padding, placed in the raw field below;
            // APIMailInterfaceImpl serializes the wrapping object and sends it as
            // application/json.
            String encodedEmail = Base64.encodeBase64URLSafeString(bytes);
            
            mailContent.put("CONTENT",new JSONObject().put("raw",encodedEmail));
            mailContent.put("CONTENT_TYPE","application/json");
            
			return mailContent;
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, "Exception occured while constructing message: " + ex);
			throw new OAuthException(ex.getMessage());
		}
	}

	
	@Override
	public Token getAccessToken(JSONObject serverProps,Environment env) throws OAuthException 
	{
					
			// Unlike the client-credentials provider, only token retrieval is wrapped here:
			// failures while building the credential or request propagate unmapped.
			String [] params=null;
			
			if(serverProps.has("ADDITIONAL_PARAMS"))
			{
				params = OAuthUtil.getAdditionalParams(serverProps);
			}
			
			// Grant type URN for the JWT bearer assertion flow.
			OAuthGrant oAuthGrant = new OAuthGrant("urn:ietf:params:oauth:grant-type:jwt-bearer");
			BaseCredential oauth2Cred=CredentialHandler.getCustomCredentialFromObject(serverProps.getJSONObject("CREDENTIAL"));
			TokenRequest tokenRequest = new TokenRequest(env, oauth2Cred, oAuthGrant, params);
			// FROM_MAIL_ID travels to the token request as an extra URL parameter held in a JSON
			// object.
			tokenRequest.setAdditionalURLParams(new JSONObject().put("FROM_MAIL_ID",serverProps.getString("FROM_MAIL_ID")));
			tokenRequest.setProxySetting(serverProps.optJSONObject("PROXY_SETTING"));
			
			try
			{
				Token tokens = tokenRequest.getToken();
				return tokens;
			}
			catch (OAuthException oExp)
			{
					String errorMessage = oExp.getMessage();

					// Checked in order: signature, signing or invalid_grant errors map to the
					// token-error key before unauthorized_client is tested, and the API host name
					// then signals a network failure; e.g. a message holding both invalid_grant
					// and the host yields the token key.
					if (errorMessage.contains("Invalid signature for token") || errorMessage.contains("Error occurred while signing JWT token") || errorMessage.contains("invalid_grant")) 
					{
						errorMessage = "ads.admin.server_setting.error.google_api.token_error";
					} 
					else if (errorMessage.contains("unauthorized_client")) 
					{
						errorMessage = "ads.admin.server_setting.error.no_delegation";
					} 
					else if (errorMessage.contains("gmail.googleapis.com")) 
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
		// The error message is logged but not used: every send failure returns the same key, and
		// an error reply without error.message throws JSONException.
		logger.log(Level.INFO,"Exception occurred while sending mail: "+errorObject.getJSONObject("error").getString("message"));
		return "ads.admin.server_setting.error.google_api.mail_failed";
	}
	
}
