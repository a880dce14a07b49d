package com.calvodex.ads.fw.common.credentials.tfa.validator;

import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialConsumerInterface;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialExecutionInterface;
import com.calvodex.ads.fw.common.credentials.tfa.ADSCredentialTFAConstants;
import com.calvodex.ads.fw.common.credentials.tfa.ADSCredentialTFAHandler;
import com.calvodex.ads.fw.common.credentials.tfa.ADSCredentialTFAType;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import org.json.JSONObject;

/**
 * <pre>
 * 2-Factor Authentication flow
 * 
 * 	Request TFA Code:
 * 	Execute the TFA request and process the server response with the request phase
 * 
 * 	Register TFA Buffer:
 * 	Registers an unique buffer for the TFA request
 * 
 * 	Verify TFA Code:
 * 	Merge the user's input into the buffered TFA properties and validate it with the server
 * 	The result is processed with the response phase
 * </pre>
 */

public class ADSTFACodeValidatorImpl extends ADSTFABaseValidatorImpl {

    @Override
    public Long processTFARequestForCredential(ADSCredentialTFAType tfaType, JSONObject request, String consumerName) throws Exception {
        CredentialConsumerInterface moduleCredentialImpl = CredentialHandler.getConsumerImpl(consumerName);
        Object tfaExecutionObject = moduleCredentialImpl.getTFARequestDetails(request);

        CredentialExecutionInterface credentialExecutionInterface = (CredentialExecutionInterface) ObjectFactory.getInstance().getImpl("CREDENTIAL_EXECUTION_IMPL");
        HttpUtil.HttpResult response = credentialExecutionInterface.executeCredentialTFARequest(tfaExecutionObject, request);
        if (response.isSuccess()) {
            // The phase object is looked up before error checking, so a missing request phase
            // throws even on an error response.
            JSONObject phaseObject = tfaType.getParsedPhaseExpression().getJSONObject(ADSCredentialTFAConstants.ADSTFAPhase.TFA_REQUEST.getPhaseTypeName());
            // Any error in the body stops the flow here, before the request is altered or
            // buffered.
            ADSCredentialTFAHandler.checkForError(response.getContentAsJSONObject());
            ADSCredentialTFAHandler.processServerResponse(response.getContentAsJSONObject(), phaseObject, request);
            // already processed, so we dont need keys now
            ADSCredentialTFAHandler.clearSecureKeys(request);
            // create a buffer for this tfa request
            return ADSCredentialTFAHandler.createTFABuffer(request);
        }
        // -1 means the server call failed; no buffer was created.
        return -1L;
    }

    @Override
    public JSONObject validateTFAResponse(ADSCredentialTFAType tfaType, JSONObject request, Long bufferId, String clientIdentifierExpression, String consumerName) throws Exception {
        JSONObject tfaBufferObject = ADSCredentialTFAHandler.getTFABuffer(bufferId);
        if (!tfaBufferObject.has("TFA_PROPS")) {
            return null;
        }
        // construct credential object
        JSONObject tfaObject = new JSONObject(tfaBufferObject.getString("TFA_PROPS"));
        // The user's input is merged over the stored properties, so the exchange request sees
        // both.
        JSONUtil.mergeJSON(tfaObject, request, Boolean.FALSE);

        CredentialConsumerInterface moduleCredentialImpl = CredentialHandler.getConsumerImpl(consumerName);
        Object tfaExecutionObject = moduleCredentialImpl.getTFAExchangeRequestDetails(tfaObject);

        CredentialExecutionInterface credentialExecutionInterface = (CredentialExecutionInterface) ObjectFactory.getInstance().getImpl("CREDENTIAL_EXECUTION_IMPL");
        HttpUtil.HttpResult response = credentialExecutionInterface.validateTFAResponseForCredential(tfaExecutionObject, request);
        if (response.isSuccess()) {
            tfaObject.put("IS_SUCCESS", Boolean.TRUE);
            // Unlike the request phase, the buffer id is passed so the error check can act on the
            // buffer.
            ADSCredentialTFAHandler.checkForError(response.getContentAsJSONObject(), bufferId);

            JSONObject phaseObject = tfaType.getParsedPhaseExpression().getJSONObject(ADSCredentialTFAConstants.ADSTFAPhase.TFA_RESPONSE.getPhaseTypeName());

            // clear the keys from initial response
            ADSCredentialTFAHandler.clearPhaseKeys(tfaObject, tfaType.getParsedPhaseExpression().getJSONObject(ADSCredentialTFAConstants.ADSTFAPhase.TFA_REQUEST.getPhaseTypeName()));

            // process response with the final response phaseObject
            ADSCredentialTFAHandler.processServerResponse(response.getContentAsJSONObject(), phaseObject, tfaObject);
        }
        else {
            tfaObject.put("IS_SUCCESS", Boolean.FALSE);
        }
        return tfaObject;
    }
}
