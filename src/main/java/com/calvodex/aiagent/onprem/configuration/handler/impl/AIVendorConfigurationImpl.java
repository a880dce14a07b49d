package com.calvodex.aiagent.onprem.configuration.handler.impl;

import com.calvodex.aiagent.common.configuration.constants.AIVendor;
import com.calvodex.aiagent.common.configuration.dao.AIConfigurationDAO;
import com.calvodex.aiagent.common.configuration.data.AIIntegrationData;
import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationRequest;
import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationSaveRequest;
import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationUpdateRequest;
import com.calvodex.aiagent.common.configuration.data.response.AIConfigurationResponse;
import com.calvodex.aiagent.common.configuration.data.response.AISaveConfigurationResponse;
import com.calvodex.aiagent.common.configuration.handler.AIVendorConfigurationHandler;
import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.exception.codes.AIConfigurationStatusCodes;
import com.calvodex.aiagent.common.exception.codes.PlatformAIErrorCode;
import com.calvodex.aiagent.common.executor.data.AIExecutionData;
import com.calvodex.aiagent.common.executor.util.AIExecutionUtil;
import com.calvodex.aiagent.onprem.configuration.data.AIVendorConfigurationUtil;
import com.calvodex.aiagent.onprem.executor.AIIntegration;

import java.util.Objects;

/**
 * A handler class for on-premise
 * AI Configuration.
 *  
 *
 */
public class AIVendorConfigurationImpl implements AIVendorConfigurationHandler {

    /**
     * This method is use to save the AI configuration details for the different vendors other than zia.
     * 
     * @param configurationDetails - AI vendor configuration details.
     * @return response holding the config id.
     * @throws Exception Throws if any exception occurs.
     */

    @Override
    public AISaveConfigurationResponse saveConfiguration(AIConfigurationSaveRequest configurationDetails) throws Exception {
        // Vendor, key and model must all be set before any endpoint is written or sample call
        // made.
        Objects.requireNonNull(configurationDetails.getVendor(), AIConfigurationStatusCodes.INVALID_VENDOR.getMessage());
        Objects.requireNonNull(configurationDetails.getApiKey(), PlatformAIErrorCode.INVALID_API_KEY.getMessage());
        Objects.requireNonNull(configurationDetails.getModelName(), PlatformAIErrorCode.INVALID_DEPLOYMENT_MODEL.getMessage());
        AISaveConfigurationResponse saveConfigurationResponse = new AISaveConfigurationResponse();
        // isValidData only returns true or throws, so a configuration id is set whenever this
        // method returns normally.
        if (isValidData(configurationDetails.getVendor(), configurationDetails)) {
            // The DAO decides whether to add a row; the id it returns is passed back unchanged.
            Long configurationId = AIConfigurationDAO.checkAndAddAIConfiguration(configurationDetails);
            saveConfigurationResponse.setConfigurationId(configurationId);
        }
        return saveConfigurationResponse;
    }

    /**
     * This method is use to update the AI configuration details for the different vendors other than zia.
     * 
     * @param request - AI vendor configuration details.
     */

    @Override
    public AIConfigurationResponse updateConfiguration(AIConfigurationUpdateRequest request) throws Exception {
        // The stored details supply fallbacks for fields the update leaves null.
        AIIntegrationData aiIntegrationData = AIConfigurationDAO.getIntegrationDetails(request.getConfigurationId());
        return updateConfiguration(aiIntegrationData, request);
    }

    protected AIConfigurationResponse updateConfiguration(AIIntegrationData aiintegrationDetails, AIConfigurationUpdateRequest request) throws Exception {
        // Checked after the lookup in the public overload, so a null id may already have failed in
        // the DAO.
        Objects.requireNonNull(request.getConfigurationId(), AIConfigurationStatusCodes.INVALID_CONFIGURATION_ID.getMessage());
        AIConfigurationResponse configurationResponse = new AIConfigurationResponse();
        // Missing key and model are filled from the stored configuration so the sample call and
        // the update get full values.
        if (request.getApiKey()==null){
            request.setApiKey(aiintegrationDetails.getAiConfigurationData().getCredentialData().getAuthToken());
        }
        if(request.getModelName()==null){
            request.setModelName(aiintegrationDetails.getAiConfigurationData().getModelName());
        }
        if(isValidData(aiintegrationDetails.getVendor(),request)){
            AIConfigurationDAO.updateAIConfiguration(request);
        }
        // Success is reported only when validation and the update did not throw.
        configurationResponse.setSuccess(true);
        return configurationResponse;
    }

    // Writes the new endpoint, tries a sample chat call and restores the previous endpoint if it fails
    private boolean isValidData(AIVendor vendor, AIConfigurationRequest request) throws Exception {
        // The new endpoint is written to the properties file before the sample call, since the
        // call reads it from there.
        String currentEndPoint = AIVendorConfigurationUtil.getEndpointUrlAndUpdate(vendor, request.getEndpointUrl());
        try{
            AIExecutionData aiExecutionData = AIExecutionUtil.getSampleExecutionData();
            AIIntegration.initializeChatAPI(request.getApiKey(), request.getModelName(), vendor, aiExecutionData);
        }
        catch(Exception e){
            // Any failure of the sample call restores the old endpoint in the file. When there was
            // no earlier endpoint, null is passed and nothing is
            // restored.
            AIVendorConfigurationUtil.getEndpointUrlAndUpdate(vendor, currentEndPoint);
            throw e;
        }
        return true;
    }

}
