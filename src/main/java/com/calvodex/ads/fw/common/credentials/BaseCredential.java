package com.calvodex.ads.fw.common.credentials;

import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common state of a stored or temporary authentication credential. Each credential type supplies
 * its own JSON form and handler.
 */
public abstract class BaseCredential{

	protected Long authCredentialId=null;

	protected CredentialType credentialType=null;

	/** AUTH_CREDENTIAL_NAME and DESCRIPTION of the ADSAuthCredentials row. */
	protected String authCredName=null;

	protected String description=null;

	/** A temporary credential (built only to test a connection) is never stored. */
	protected Boolean isTempCred=Boolean.FALSE;

	/** AUTH_CREDENTIAL_STATUS of the stored credential. */
	protected Long credentialStatus=null;

	/** Variant of the credential type, e.g. the OAuth grant type name; null when it has none. */
	protected String subType=null;

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public String getAuthCredName() {
		return authCredName;
	}

	public void setAuthCredName(String authCredName) {
		this.authCredName = authCredName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * An unset (null) flag counts as not temporary.
	 */
	public boolean isTempCred() {
		return Boolean.TRUE.equals(isTempCred);
	}

	public void setIsTempCred(Boolean isTempCred) {
		this.isTempCred = isTempCred;
	}

	public Long getCredentialStatus() {
		return credentialStatus;
	}

	public void setCredentialStatus(Long credentialStatus) {
		this.credentialStatus = credentialStatus;
	}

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

	/**
	 * The credential's fields as JSON, secrets left out when hidePassword is set. Each type
	 * overrides this or credentialJson; the two give the same object.
	 */
	public JSONObject credentialObject(boolean hidePassword) throws JSONException {
		// credentialObject and credentialJson call each other. A type that overrides neither
		// recurses until StackOverflowError.
		return credentialJson(hidePassword);
	}

	/** Same as credentialObject; each type overrides one of the two. */
	public JSONObject credentialJson(boolean hidePassword) throws JSONException {
		return credentialObject(hidePassword);
	}

	/** What may be shown of the credential without its secrets: its fields plus name and description. */
	public JSONObject getMinimalCredentialObject() {
		JSONObject credentialJson = credentialJson(true);
		// These overwrite any keys of the same name in the type's JSON.
		credentialJson.put("AUTH_CREDENTIAL_NAME", authCredName);
		credentialJson.put("DESCRIPTION", description);
		return credentialJson;
	}

	/** The value of the Authorization header for this credential; types that can authorize a request override this. */
	public String getAuthorizationToken() {
		// The message names the credential type, or the class when no type is set.
		throw new UnsupportedOperationException((credentialType != null ? credentialType.getType() : getClass().getSimpleName()) + " credentials give no authorization token");
	}

	/** Whether the credential expires (a token with an expiry time); false unless the type says so. */
	public boolean hasExpiry() {
		return false;
	}

	/** Expiry time of the credential in milliseconds; null for credentials that do not expire. */
	public Long getExpiry() {
		return null;
	}

	/**
	 * With a type set, the handler comes from that type's handler class. That class needs a public
	 * static getInstance(CredentialType). Without a type, the handler is looked up by the stored
	 * credential id.
	 */
	public BaseCredentialHandler getCredentialHandlerInstance() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {

		if(credentialType != null) {
			return (BaseCredentialHandler) Class.forName(credentialType.getHandlerClass()).getMethod("getInstance",CredentialType.class).invoke(null, credentialType);
		}

		return CredentialHandler.getInstanceFromId(this.authCredentialId);
	}
}
