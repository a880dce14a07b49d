/*
 * Sends mail over a provider HTTP API: the ENVIRONMENT setting picks a data-provider class that
 * builds the request body, fetches an OAuth token and maps error replies to resource keys.
 * sendMail is the one path, and the bulk and retry entry points delegate to it. One provider
 * instance per class and one access token are static and shared by all callers.
 */
package com.calvodex.ads.fw.mail.impl;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.mail.APIDataProviderInterface;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.oauth.environment.Environment;
import com.calvodex.ads.fw.oauth.exception.OAuthException;
import com.calvodex.ads.fw.oauth.token.Token;
import com.calvodex.ads.fw.oauth.util.OAuthUtil;

import java.text.MessageFormat;

import javax.mail.SendFailedException;

import org.json.JSONObject;

public class APIMailInterfaceImpl extends MailInterfaceImpl
{
	/**
	 * Hash of the CREDENTIAL_JSON string the cached token came from; 0 means no token is cached.
	 */
	private static int tokenID = 0;
	private static Token token = null;
	
	/**
	 * Provider instances keyed by class name, built reflectively once, which needs a public
	 * no-argument constructor.
	 */
	private static JSONObject objCache = new JSONObject();
	
	@Override
	public void sendMail(JSONObject mailProps,JSONObject serverProps,ADSResourceBundle rb,boolean ...throwRawException)
	throws Exception 
	{
		String fromAddress = mailProps.optString("FROM_MAIL_ID",serverProps.optString("FROM_MAIL_ID",null));
		
		String toAddress = mailProps.optString("TO_ADDRESSES",serverProps.optString("ADMIN_MAIL_ID",null));
		
    	// Fails with a resource key as the exception message when the domain check on recipient
    	// and sender matches.
    	if(MailAction.checkZohoDomain(toAddress,fromAddress))
    	{
    		throw new SendFailedException("ads.admin.mail_properties.mail_props_excep.contains_zohocorp");
    	}
    	
		Environment env = Environment.getEnvironment(serverProps.getString("ENVIRONMENT"));	
		
		String dataProviderClass = env.apiClassInstance();
		if(!objCache.has(dataProviderClass))
		{
			Class classToInvoke = Class.forName(dataProviderClass);
			objCache.put(dataProviderClass, classToInvoke.cast(classToInvoke.newInstance()));
		}
		
		APIDataProviderInterface mailDataProvider = (APIDataProviderInterface) objCache.get(dataProviderClass);
		
		JSONObject credJson = serverProps.getJSONObject("CREDENTIAL").getJSONObject("CREDENTIAL_JSON");
		
		Token sendToken;
		synchronized (APIMailInterfaceImpl.class)
		{
		// Refetches on first use, after a failed-send reset, on expiry, or when the credential
		// JSON changed; e.g. after a secret is edited, the string's hash no longer equals tokenID.
		if (tokenID == 0 || tokenID != credJson.toString().hashCode() || token == null || !token.isValid()) 
		{
			try 
			{
				token = mailDataProvider.getAccessToken(serverProps, env);
				tokenID = credJson.toString().hashCode();
			} 
			catch (OAuthException ex)
			{
				throw new Exception(rb.getString(ex.getMessage()));
			}
		}
		// Copied under the lock so a concurrent reset cannot null it mid-send.
		sendToken = token;
		}
		
		String accessToken = sendToken.getAccessToken();
		
		JSONObject mailContent = mailDataProvider.constructMailContent(serverProps, mailProps);
		
        JSONObject headers = new JSONObject();
        
        headers.put("Content-Type",mailContent.getString("CONTENT_TYPE"));
        headers.put("Authorization","Bearer "+accessToken);                       
 
         
        // CONTENT is either a JSON object, serialized here, or a ready string.
        String content = (mailContent.get("CONTENT") instanceof JSONObject) ? mailContent.getJSONObject("CONTENT").toString()  : mailContent.getString("CONTENT");
       		
 		// The URL pattern gets serverProps FROM_MAIL_ID as argument 0, not the fromAddress chosen
 		// above.
 		HttpUtil.HttpResult response = OAuthUtil.handleAPIRequest(MessageFormat.format(env.mailApiUrl(), serverProps.getString("FROM_MAIL_ID")), "POST", content, headers, serverProps.optJSONObject("PROXY_SETTING"));
		
		if(response.isSuccess()) 
		{
			return;
		}
		
		else
		{
			synchronized (APIMailInterfaceImpl.class)
			{
				// A failed reply drops the shared token so the next send re-authenticates.
				tokenID = 0;
				token = null;
			}
			throw new Exception(rb.getString(mailDataProvider.handleError(response.getContentAsJSONObject())));
		}
	}
	
	@Override
	public void sendBulkMailMsg(JSONObject mailProps,JSONObject serverProps,boolean retrySendFailedException) throws Exception 
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		
		sendMail(mailProps, serverProps, rb);
	} 
	
	@Override
	public Boolean sendMailWithRetry(JSONObject mailProps,JSONObject serverProps,ADSResourceBundle rb)
	{
		try 
		{
			sendMail(mailProps, serverProps, rb);
		} 
		catch (Exception ex) 
		{
			// Any exception from the single sendMail call becomes FALSE, and its message is
			// discarded.
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}
}
