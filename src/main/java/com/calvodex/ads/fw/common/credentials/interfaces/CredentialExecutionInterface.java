/*
 * Declares the operations that run credential requests: fetching, renewing, introspecting and
 * revoking OAuth tokens, validating key and basic credentials, and sending the TFA request and
 * checking its response. Consumers are passed as plain Object. Validation, revocation and the TFA
 * calls return HttpUtil.HttpResult, while token fetch, renewal and introspection return
 * JSONObject. The last two methods take no credential and set up scheduling for a product's
 * credentials and a rotation job.
 */
package com.calvodex.ads.fw.common.credentials.interfaces;

import com.calvodex.ads.fw.common.credentials.types.BasicCredentials;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.util.HttpUtil;

import org.json.JSONObject;

public interface CredentialExecutionInterface {

    public JSONObject renewOAuthToken(Object consumer, Oauth2Credentials newCredentials, JSONObject transformedTokens) throws Exception;

    public JSONObject introspectOAuthToken(Oauth2Credentials credential, JSONObject consumerDetails) throws Exception;

    public HttpUtil.HttpResult validateOAuth2Credentials(Object consumer, Oauth2Credentials credentials, JSONObject consumerDetails) throws Exception;

    public JSONObject getOAuthToken(Object consumer, Oauth2Credentials credentials, JSONObject consumerDetails) throws Exception;

    public HttpUtil.HttpResult validateKeyCredential(Object consumer, KeyBasedCredentials credentials, JSONObject consumerDetails) throws Exception;

    public HttpUtil.HttpResult validateBasicCredential(Object consumer, BasicCredentials credentials, JSONObject consumerDetails) throws Exception;

    public HttpUtil.HttpResult revokeOAuthToken(Object consumer, Oauth2Credentials credential, JSONObject consumerDetails) throws Exception;

    public HttpUtil.HttpResult executeCredentialTFARequest(Object credential, JSONObject consumerDetails) throws Exception;

    public HttpUtil.HttpResult validateTFAResponseForCredential(Object credential, JSONObject consumerDetails) throws Exception;

    /**
     * Keyed by product id; unlike the other methods it declares no checked exception.
     */
    public void initProductCredentialSchedule(Long productId);

    public void addCredentialRotationJob();
}
