package com.calvodex.ads.fw.common.credentials;

import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCredential{

	protected Long authCredentialId=null;

	protected CredentialType credentialType=null;

	public Long getAuthCredentialId()
	{
		return authCredentialId;
	}

	public CredentialType getCredentialType() {
		return credentialType;
	}

	public void setCredentialType(CredentialType type) {
		this.credentialType = type;
	}

	public void setAuthCredentialId(Long authCredentialId)
	{
		this.authCredentialId = authCredentialId;
	}

	public abstract JSONObject credentialObject(boolean moreDetails) throws JSONException;

	public BaseCredentialHandler getCredentialHandlerInstance() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {

		if(credentialType != null) {
			return (BaseCredentialHandler) Class.forName(credentialType.getHandlerClass()).getMethod("getInstance",CredentialType.class).invoke(null, credentialType);
		}

		return CredentialHandler.getInstanceFromId(this.authCredentialId);
	}
}
