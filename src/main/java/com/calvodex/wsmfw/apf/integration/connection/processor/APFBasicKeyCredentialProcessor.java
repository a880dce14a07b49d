/*
 * Builds a Base64 Basic-style authorization value from a key credential by joining the
 * credential's AUTH_TOKEN with a fixed "*" after a colon and encoding the result. preProcess
 * stores that value under AUTH_TOKEN in the object the parent prepared. Both getAuthorizationToken
 * forms return the same value and ignore the connection properties and API beans.
 */
package com.calvodex.wsmfw.apf.integration.connection.processor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;

import java.util.Base64;

import org.json.JSONObject;

public class APFBasicKeyCredentialProcessor extends APFBaseCredentialProcessor
{
	public APFBasicKeyCredentialProcessor(Row appAuthCredentialTypeRow)
	{
		super(appAuthCredentialTypeRow);
	}

	@Override
	public JSONObject preProcess(BaseCredential baseCredential, JSONObject credentialObject)
	{
		credentialObject = super.preProcess(baseCredential, credentialObject);
		KeyBasedCredentials keyBasedCredentials = (KeyBasedCredentials)baseCredential;
		// A credential without AUTH_TOKEN still yields a value, built from "*:*", and getBytes
		// uses the platform default charset.
		String authToken = keyBasedCredentials.credentialObject(false).optString("AUTH_TOKEN", "*") + ":" + "*";
		credentialObject.put("AUTH_TOKEN", Base64.getEncoder().encodeToString(authToken.getBytes()));
		return credentialObject;
	}

	@Override
	public String getAuthorizationToken(BaseCredential credential)
	{
		KeyBasedCredentials keyBasedCredentials = (KeyBasedCredentials)credential;
		String authToken = keyBasedCredentials.credentialObject(false).optString("AUTH_TOKEN", "*") + ":" + "*";

		return Base64.getEncoder().encodeToString(authToken.getBytes());
	}

	@Override
	public String getAuthorizationToken(BaseCredential credential, JSONObject connectionProps, APFAPIBean apiBean, APFAPIURLBean apiUrlBean)
	{
		return getAuthorizationToken(credential);
	}
}
