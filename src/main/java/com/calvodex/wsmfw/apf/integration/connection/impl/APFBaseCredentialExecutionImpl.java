/*
 * Runs credential operations as APF actions: OAuth token fetch, renew, introspect and revoke, plus
 * key, basic and two-factor checks. The OAuth operations build a JSON of auth properties and store
 * it under AUTH_PROPS in the action input's URL values; introspect hands it to
 * APFCredentialModuleHandler instead. getHttpResult then runs the action through
 * APFExecutionService, lets the credential processor post-process the result, and turns the stored
 * result into an HttpResult or a thrown exception. The two TFA methods skip the action pipeline
 * and call HttpUtil directly with a body built here.
 */
package com.calvodex.wsmfw.apf.integration.connection.impl;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialExecutionInterface;
import com.calvodex.ads.fw.common.credentials.types.BasicCredentials;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.APFExecutionService;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.connection.handler.APFCredentialModuleHandler;
import com.calvodex.wsmfw.apf.integration.connection.processor.APFBaseCredentialProcessor;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFBaseCredentialExecutionImpl implements CredentialExecutionInterface {

	private static final Logger LOGGER = Logger.getLogger(APFBaseCredentialExecutionImpl.class.toString());
	private static final String INTROSPECT_ACTION = "INTROSPECT";
	private static final String INTROSPECT_TOKEN_URL = "INTROSPECT_TOKEN_URL";

	public APFBaseCredentialExecutionImpl() {}

	/**
	 * Writes the credential fields straight into the caller's additionalProps, which is then
	 * stored as AUTH_PROPS, so the caller sees the added keys.
	 */
	public JSONObject renewOAuthToken(Object actionInputObject, Oauth2Credentials oauth2Credentials, JSONObject additionalProps) throws Exception {
		APFActionInput actionInput = (APFActionInput) actionInputObject;
		additionalProps.put("REFRESH_TOKEN", oauth2Credentials.getRefreshToken());
		additionalProps.put("CLIENT_ID", oauth2Credentials.getClientKey());
		additionalProps.put("CLIENT_SECRET", oauth2Credentials.getSecretKey());
		additionalProps.put("USERNAME", oauth2Credentials.getUsername());
		additionalProps.put("PASSWORD", oauth2Credentials.getPassword());
		HashMap<Object, Object> urlValues = actionInput.getURLValues();
		urlValues.put("AUTH_PROPS", additionalProps);
		HttpUtil.HttpResult result = getHttpResult(actionInput);
		return result.getContentAsJSONObject();
	}

    public JSONObject introspectOAuthToken(Oauth2Credentials oauth2Credentials, JSONObject credentialProps) throws Exception {
        // Works on a copy made by reserializing credentialProps, so the token and client fields
        // are not added to the caller's object. The action input is built for the INTROSPECT
        // action and its token URL.
        JSONObject authProps = new JSONObject(credentialProps.toString());
		authProps.put("ACCESS_TOKEN", oauth2Credentials.getAccessToken());
		authProps.put("CLIENT_ID", oauth2Credentials.getClientKey());
		authProps.put("CLIENT_SECRET", oauth2Credentials.getSecretKey());
        APFActionInput actionInput = APFCredentialModuleHandler.getActionInput(INTROSPECT_ACTION, INTROSPECT_TOKEN_URL, null, authProps, Boolean.TRUE, Boolean.TRUE);
        HttpUtil.HttpResult result = getHttpResult(actionInput);
        return result.getContentAsJSONObject();
    }

	public HttpUtil.HttpResult validateOAuth2Credentials(Object actionInputObject, Oauth2Credentials oauth2Credentials, JSONObject additionalProps) throws Exception {
		APFActionInput actionInput = (APFActionInput) actionInputObject;
		// Starts from the credential's own JSON and adds the client pair. It then combines
		// additionalProps with it through JSONUtil.mergeJSON.
		JSONObject authProps =  oauth2Credentials.credentialJson(Boolean.FALSE);
		authProps.put("CLIENT_ID", oauth2Credentials.getClientKey());
		authProps.put("CLIENT_SECRET", oauth2Credentials.getSecretKey());
		JSONUtil.mergeJSON(additionalProps, authProps, Boolean.FALSE);
		HashMap<Object, Object> urlValues = actionInput.getURLValues();
		urlValues.put("AUTH_PROPS", authProps);
		return getHttpResult(actionInput);
	}

	@Override
	public JSONObject getOAuthToken(Object actionInputObject, Oauth2Credentials oauth2Credential, JSONObject credentialProps) throws Exception {
		APFActionInput actionInput = (APFActionInput) actionInputObject;
		// With an AUTH_DETAILS object, the properties start as a copy of it. Without one,
		// authProps is credentialProps itself, so the removal and puts below change the caller's
		// object.
		JSONObject authProps = credentialProps.has("AUTH_DETAILS") ? new JSONObject(credentialProps.getJSONObject("AUTH_DETAILS").toString()) : credentialProps;
		JSONUtil.mergeJSON(credentialProps, authProps, Boolean.FALSE);
		authProps.remove("AUTH_DETAILS");
		// Client id and secret come from CLIENT_KEY and SECRET_KEY when present, else from the
		// credential, else null. org.json drops a key that is put with null, so in that case the
		// key is absent.
		authProps.put("CLIENT_ID", credentialProps.has("CLIENT_KEY") ? credentialProps.get("CLIENT_KEY") : oauth2Credential!=null ? oauth2Credential.getClientKey() : null);
		authProps.put("CLIENT_SECRET", credentialProps.has("SECRET_KEY") ? credentialProps.get("SECRET_KEY") : oauth2Credential!=null ? oauth2Credential.getSecretKey() : null);
		HashMap<Object, Object> urlValues = actionInput.getURLValues();
		urlValues.put("AUTH_PROPS", authProps);
		HttpUtil.HttpResult result = getHttpResult(actionInput);
		return result.getContentAsJSONObject();
	}

	/**
	 * Key and basic checks ignore the credential and the extra props and run the action input
	 * unchanged.
	 */
	public HttpUtil.HttpResult validateKeyCredential(Object actionInput, KeyBasedCredentials keyBasedCredentials, JSONObject additionalProps) throws Exception {
		return getHttpResult((APFActionInput) actionInput);
	}

	public HttpUtil.HttpResult validateBasicCredential(Object actionInput, BasicCredentials basicCredentials, JSONObject additionalProps) throws Exception {
		return getHttpResult((APFActionInput) actionInput);
	}

	public HttpUtil.HttpResult revokeOAuthToken(Object actionInputObject, Oauth2Credentials oauth2Credentials, JSONObject additionalProps) throws Exception {
		APFActionInput actionInput = (APFActionInput) actionInputObject;
		JSONObject authProps =  oauth2Credentials.credentialJson(Boolean.FALSE);
		// The refresh token is sent under TOKEN, so the revocation targets the refresh token.
		authProps.put("TOKEN", oauth2Credentials.getRefreshToken());
		JSONUtil.mergeJSON(additionalProps, authProps, Boolean.FALSE);
		HashMap<Object, Object> urlValues = actionInput.getURLValues();
		urlValues.put("AUTH_PROPS", authProps);
		return getHttpResult(actionInput);
	}

	public  HttpUtil.HttpResult executeCredentialTFARequest(Object urlBuilder, JSONObject additionalProps) throws Exception {
		// The credential type row names a processor class, which is loaded by reflection through
		// its Row constructor. Its preProcess runs on additionalProps before USERNAME and PASSWORD
		// are read, so it can set or change them.
		Row authCredentialTypeRow = APFCredentialUtil.getAppAuthCredentialsRow(additionalProps.getLong("APP_AUTH_CREDENTIAL_TYPE_ID"));
		Class credentialProcessor = Class.forName(authCredentialTypeRow.get("CREDENTIAL_PROCESSOR_IMPL").toString());
		APFBaseCredentialProcessor apfCredentialAuthProcessor = (APFBaseCredentialProcessor) credentialProcessor.
				getConstructor(Row.class).newInstance(authCredentialTypeRow);
		apfCredentialAuthProcessor.preProcess(additionalProps);
		APFAPIURLBean authUrlBuilder = (APFAPIURLBean) urlBuilder;
		APFAPIBean apiBuilder = new APFAPIBean(authUrlBuilder, APFCommonUtil.convertJSONToHashMap(additionalProps));
		apiBuilder.setBodyContent(APFCommonUtil.convertJSONToHashMap(new JSONObject().
				put("username", additionalProps.getString("USERNAME")).
				put("password", additionalProps.getString("PASSWORD")).
				put("auth_type", "local_authentication")));
		// The request goes straight through HttpUtil, so no parser and no credential
		// post-processing apply to it.
		return HttpUtil.processHttpRequest(authUrlBuilder.getAbsoluteURL(), authUrlBuilder.getMethod(),
				new JSONObject(apiBuilder.getHeaders()), new JSONObject(apiBuilder.getBodyContent()), ((APFAPIURLBean)urlBuilder).getTimeout());
	}

	public HttpUtil.HttpResult validateTFAResponseForCredential(Object urlBuilder, JSONObject additionalProps) throws Exception {
		APFAPIURLBean authUrlBuilder = (APFAPIURLBean) urlBuilder;
		APFAPIBean apiBuilder = new APFAPIBean(authUrlBuilder, APFCommonUtil.convertJSONToHashMap(additionalProps));
		// Sends the uid and OTP from the props with remember-me turned on. getString throws if
		// either key is missing.
		apiBuilder.setBodyContent(APFCommonUtil.convertJSONToHashMap(new JSONObject().
				put("uid", additionalProps.getString("uid")).
				put("otp", additionalProps.getString("OTP")).
				put("rememberme_enabled", Boolean.TRUE)));
		return HttpUtil.processHttpRequest(authUrlBuilder.getAbsoluteURL(), authUrlBuilder.getMethod(),
				new JSONObject(apiBuilder.getHeaders()), new JSONObject(apiBuilder.getBodyContent()), authUrlBuilder.getTimeout());
	}

	public void initProductCredentialSchedule(Long jobId) {

	}

	/**
	 * Delegates to the implementation registered under APF_APPLICATIONS. Any failure is logged and
	 * not passed to the caller.
	 */
	public void addCredentialRotationJob() {
		try {
			APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
			applicationsImpl.addCredentialRotationJob();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while adding rotational job for credential :: ", e);
		}
	}

	/**
	 * Assumes the parser stored an HttpResult as the result. An exception stored as the result
	 * instead is rethrown, and any other stored value is thrown as an exception with its text.
	 */
	private HttpUtil.HttpResult getHttpResult(APFActionInput actionInput) throws Exception {
		// A fresh result object per call keeps one operation's outcome from leaking into another.
		APFActionResult actionResult = new APFActionResult();
		executeAction(actionInput, actionResult);
		Object result = actionResult.getResult();
		if (result instanceof Exception) {
			throw (Exception) result;
		}
		// A non-null value of any other type, such as a failure message text, becomes the
		// exception message. A null result is returned as null.
		if (result != null && !(result instanceof HttpUtil.HttpResult)) {
			throw new Exception(String.valueOf(result));
		}
		return (HttpUtil.HttpResult) result;
	}

	private void executeAction(APFActionInput actionInput, APFActionResult actionResult) throws Exception {
		APFActionBean action = new APFActionBean();
		action.setActionResult(actionResult);
		action.setActionInput(actionInput);
		HashMap<Object, Object> connectionDetailsMap = actionInput.getURLValues();
		// fetchObject runs the action and fills actionResult through the bean.
		APFExecutionService.fetchObject(action);
		APFBaseCredentialProcessor credentialProcessor = (APFBaseCredentialProcessor) connectionDetailsMap.get("CREDENTIAL_PROCESSOR");
		// If the URL values hold no processor, a base processor with no row handles
		// post-processing.
		if (credentialProcessor == null) {
			credentialProcessor = new APFBaseCredentialProcessor(null);
		}
		// Post-processing runs after the action and before getHttpResult inspects the result. It
		// receives the same AUTH_PROPS object the caller stored.
		credentialProcessor.postProcess(actionInput.getBaseCredential(), (JSONObject) connectionDetailsMap.get("AUTH_PROPS"), actionResult);
	}
}
