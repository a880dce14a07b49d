/*
 * Declares the lookup of a consumer's details for a credential and the builders for outgoing
 * requests: OAuth token fetch, renewal, validation and revocation, API-key and basic-credential
 * validation, and two TFA steps. Most builders take a consumerDetails JSONObject, the type
 * getConsumerDetailsForCredential returns. Each builder returns its request as a plain Object, so
 * callers cast to whatever the implementation builds.
 */
package com.calvodex.ads.fw.common.credentials.interfaces;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.types.BasicCredentials;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;

import org.json.JSONObject;

public interface CredentialConsumerInterface {

    public JSONObject getConsumerDetailsForCredential(BaseCredential credential) throws Exception;

    public Object getOAuthRenewRequest(JSONObject consumerDetails, Oauth2Credentials credentials) throws Exception;

    public Object getOAuthTokenRequest(JSONObject consumerDetails, Oauth2Credentials credentials) throws Exception;

    public Object getOAuthValidateRequest(JSONObject consumerDetails, Oauth2Credentials credentials) throws Exception;

    public Object getAPIKeyValidateRequest(JSONObject consumerDetails, KeyBasedCredentials credentials) throws Exception;

    public Object getBasicTokenValidateRequest(JSONObject consumerDetails, BasicCredentials credential) throws Exception;

    public Object getOAuthTokenRevokeRequest(JSONObject consumerDetails, Oauth2Credentials oauth2Credential) throws Exception;

    /**
     * Unlike the other builders, the TFA pair takes a single credential JSONObject and no separate
     * consumer details.
     */
    Object getTFARequestDetails(JSONObject credentialObject) throws Exception;

    Object getTFAExchangeRequestDetails(JSONObject credentialObject) throws Exception;
}
