/*
 * Contract for two-factor validators. In the code-based implementation, the request call returns a
 * buffer id (or -1 on failure), and that id is later passed to validateTFAResponse.
 */
package com.calvodex.ads.fw.common.credentials.tfa.validator;

import com.calvodex.ads.fw.common.credentials.tfa.ADSCredentialTFAType;

import org.json.JSONObject;

public interface ADSCredentialTFAValidatorInterface {

    public Long processTFARequestForCredential(ADSCredentialTFAType tfaType, JSONObject request, String consumerName) throws Exception;

    public JSONObject validateTFAResponse(ADSCredentialTFAType tfaType, JSONObject request, Long bufferId, String clientIdentifierExpression, String consumerName) throws Exception;

}
