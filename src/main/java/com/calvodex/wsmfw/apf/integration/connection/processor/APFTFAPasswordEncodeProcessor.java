/*
 * Replaces PASSWORD in a credential object with its Base64 encoding after the parent's
 * preprocessing. An object without PASSWORD makes getString throw, and the bytes use the platform
 * default charset.
 */
package com.calvodex.wsmfw.apf.integration.connection.processor;

import com.adventnet.persistence.Row;

import java.util.Base64;

import org.json.JSONObject;

public class APFTFAPasswordEncodeProcessor extends APFBaseCredentialProcessor
{
	private static final String PASSWORD = "PASSWORD";

	public APFTFAPasswordEncodeProcessor(Row appAuthCredentialTypeRow)
	{
		super(appAuthCredentialTypeRow);
	}

	@Override
	public JSONObject preProcess(JSONObject credentialObject)
	{
		credentialObject = super.preProcess(credentialObject);
		String password = credentialObject.getString(PASSWORD);
		String encodedPassword = Base64.getEncoder().encodeToString(password.getBytes());
		credentialObject.put(PASSWORD, encodedPassword);
		return credentialObject;
	}
}
