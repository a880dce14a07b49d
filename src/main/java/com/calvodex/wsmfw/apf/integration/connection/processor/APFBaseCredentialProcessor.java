package com.calvodex.wsmfw.apf.integration.connection.processor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.connection.APFAuthException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Default handling of a connection's credential: the credential's own fields fill the connection
 * properties, its ACCESS_TOKEN (or AUTH_TOKEN) is sent as a Bearer token, and a failed response
 * becomes an {@link APFAuthException}. Processors of particular credential types extend it; the
 * row of their credential type (APFAppVsAuthCredentialType) is kept for them.
 */
public class APFBaseCredentialProcessor
{
	private static final Logger LOGGER = Logger.getLogger(APFBaseCredentialProcessor.class.getName());

	/** Messages of failed connections, each with its resource bundle key. */
	public enum GenericCredentialErrorMessage
	{
		GENERAL("apf.application.credential.general.error_description");

		private final String i18nKey;

		GenericCredentialErrorMessage(String i18nKey)
		{
			this.i18nKey = i18nKey;
		}

		public String getI18nKey()
		{
			return i18nKey;
		}

		/** The key of the message whose name matches (case and punctuation aside), else the general key. */
		public static String getI18nErrorMessageForKey(String message)
		{
			if (message != null)
			{
				// Normalises the message to an enum name: " Invalid-Token! " becomes
				// "INVALID_TOKEN_", because each run of other characters turns into one
				// underscore.
				String name = message.trim().toUpperCase().replaceAll("[^A-Z0-9]+", "_");
				for (GenericCredentialErrorMessage errorMessage : values())
				{
					if (errorMessage.name().equals(name))
					{
						return errorMessage.i18nKey;
					}
				}
			}
			// A null message, or one matching no constant, gives the GENERAL key, so a caller
			// always gets a key.
			return GENERAL.i18nKey;
		}
	}

	protected final Row appAuthCredentialTypeRow;

	public APFBaseCredentialProcessor(Row appAuthCredentialTypeRow)
	{
		this.appAuthCredentialTypeRow = appAuthCredentialTypeRow;
	}

	public JSONObject preProcess(JSONObject credentialObject)
	{
		// A null object becomes a new empty one, so callers can always put into the result. A
		// non-null object is returned as is and changed in place by the callers.
		return credentialObject == null ? new JSONObject() : credentialObject;
	}

	/** The connection properties with the credential's fields added (fields already given are kept). */
	public JSONObject preProcess(BaseCredential credential, JSONObject credentialObject)
	{
		credentialObject = preProcess(credentialObject);
		if (credential != null)
		{
			JSONObject credentialFields = credential.credentialObject(false);
			for (String key : credentialFields.keySet())
			{
				// Keys the caller already put win over the credential's own field of the same
				// name.
				if (!credentialObject.has(key))
				{
					credentialObject.put(key, credentialFields.get(key));
				}
			}
		}
		return credentialObject;
	}

	public String getAuthorizationToken(BaseCredential credential)
	{
		if (credential == null)
		{
			return null;
		}
		JSONObject credentialFields = credential.credentialObject(false);
		// ACCESS_TOKEN comes first and AUTH_TOKEN is read only when it is absent. With neither
		// present the answer is null.
		return credentialFields.optString("ACCESS_TOKEN", credentialFields.optString("AUTH_TOKEN", null));
	}

	/**
	 * apiBean and apiUrlBean are not read by this implementation.
	 */
	public String getAuthorizationToken(BaseCredential credential, JSONObject connectionProps, APFAPIBean apiBean, APFAPIURLBean apiUrlBean)
	{
		String token = getAuthorizationToken(credential);
		// The connection properties are consulted only when the credential itself gives no token.
		if (token == null && connectionProps != null)
		{
			token = connectionProps.optString("ACCESS_TOKEN", connectionProps.optString("AUTH_TOKEN", null));
		}
		return token;
	}

	/** The Authorization header for the credential: "&lt;TOKEN_TYPE or Bearer&gt; &lt;token&gt;"; empty when there is no token. */
	public Object getAuthorizationHeader(BaseCredential credential, JSONObject credentialProps)
	{
		JSONObject header = new JSONObject();
		String token = getAuthorizationToken(credential, credentialProps, null, null);
		// With no token, or an empty one, the header object stays empty rather than holding a bare
		// "Bearer ".
		if (token != null && !token.isEmpty())
		{
			// TOKEN_TYPE from the properties replaces the scheme: "MAC" with token "abc" gives
			// "MAC abc". Without it the header is "Bearer abc".
			String tokenType = credentialProps != null ? credentialProps.optString("TOKEN_TYPE", "Bearer") : "Bearer";
			header.put("Authorization", tokenType + " " + token);
		}
		return header;
	}

	/** A failed connection response is thrown as an {@link APFAuthException} with a localized message. */
	public void postProcess(BaseCredential credential, JSONObject jsonObject, APFActionResult actionResult) throws Exception
	{
		// A null result or a successful status returns quietly. Only a failed status reaches the
		// exception.
		if (actionResult == null || actionResult.getResultStatus())
		{
			return;
		}
		Object result = actionResult.getResult();
		LOGGER.log(Level.INFO, "Connection request failed :: {0}", result);
		APFAuthException authException = new APFAuthException();
		String message = result instanceof String ? (String) result : null;
		// A string that is already a resource key (starts with "apf.") is passed on unchanged. Any
		// other string, or a non-string result, is mapped through the enum.
		String errorMessage = message != null && message.startsWith("apf.") ? message : GenericCredentialErrorMessage.getI18nErrorMessageForKey(message);
		authException.setErrorMessage(APFCommonUtil.getConstructedExceptionMessage(errorMessage, null));
		authException.throwAuthException();
	}
}
