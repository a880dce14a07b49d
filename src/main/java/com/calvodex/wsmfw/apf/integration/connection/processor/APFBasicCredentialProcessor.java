package com.calvodex.wsmfw.apf.integration.connection.processor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/**
 * HTTP Basic authentication: the credential's USERNAME and PASSWORD are sent Base64-encoded.
 */
public class APFBasicCredentialProcessor extends APFBaseCredentialProcessor
{
	public APFBasicCredentialProcessor(Row appAuthCredentialTypeRow)
	{
		super(appAuthCredentialTypeRow);
	}

	@Override
	public String getAuthorizationToken(BaseCredential credential)
	{
		if (credential == null)
		{
			return null;
		}
		return encode(credential.credentialObject(false));
	}

	private static String encode(JSONObject fields)
	{
		// Without USERNAME there is no token. A missing PASSWORD becomes an empty string: USERNAME
		// "a", PASSWORD "b" gives "a:b", which encodes to "YTpi".
		if (!fields.has("USERNAME"))
		{
			return null;
		}
		String userPass = fields.optString("USERNAME") + ":" + fields.optString("PASSWORD");
		return Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public Object getAuthorizationHeader(BaseCredential credential, JSONObject credentialProps)
	{
		JSONObject header = new JSONObject();
		String token = getAuthorizationToken(credential);
		// Connection properties are encoded only when the credential gives no token. Unlike the
		// parent, the scheme is always "Basic" and TOKEN_TYPE is not read.
		if (token == null && credentialProps != null)
		{
			token = encode(credentialProps);
		}
		if (token != null)
		{
			header.put("Authorization", "Basic " + token);
		}
		return header;
	}
}
