package com.calvodex.aiagent.common.configuration;

import com.calvodex.aiagent.common.configuration.data.AIFeatureData;
import com.calvodex.aiagent.common.configuration.data.AIIntegrationData;
import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationDeleteRequest;
import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationGetRequest;
import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationSaveRequest;
import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationUpdateRequest;
import com.calvodex.aiagent.common.configuration.data.response.AIConfigurationResponse;
import com.calvodex.aiagent.common.configuration.data.response.AIDeleteConfigurationResponse;
import com.calvodex.aiagent.common.configuration.data.response.AIEnableConfigurationResponse;
import com.calvodex.aiagent.common.configuration.data.response.AISaveConfigurationResponse;
import com.calvodex.aiagent.common.exception.AIAgentException;

/**
 * The AI settings of the product: the vendor integrations and their configurations (one of them
 * enabled), and the AI features that use them.
 */
public interface AIConfigurationManager {

    /**
     * Integrations come back as an array; getEnabledConfigurationDetails gives the single one that
     * is enabled.
     */
    AIIntegrationData[] getAvailableIntegrationList() throws AIAgentException;

    AIIntegrationData getIntegrationDetail(AIConfigurationGetRequest getRequest) throws AIAgentException;

    AIIntegrationData getEnabledConfigurationDetails() throws AIAgentException;

    AISaveConfigurationResponse saveAIConfiguration(AIConfigurationSaveRequest configurationDetails) throws AIAgentException;

    AIConfigurationResponse updateAIConfiguration(AIConfigurationUpdateRequest configurationRequest) throws AIAgentException;

    /**
     * Enable and disable take the configuration id, while save, update and delete take request
     * objects.
     */
    AIEnableConfigurationResponse enableAIConfiguration(long configurationID) throws AIAgentException;

    AIConfigurationResponse disableAIConfiguration(long configurationID) throws AIAgentException;

    AIDeleteConfigurationResponse deleteAIConfiguration(AIConfigurationDeleteRequest deleteRequest) throws AIAgentException;

    AIFeatureData[] getFeaturesList() throws AIAgentException;

    /**
     * The overload with names narrows the no-argument getFeaturesList to the features named.
     */
    AIFeatureData[] getFeaturesList(String[] featureNames) throws AIAgentException;

    /**
     * Turns a feature name into the id that getFeatureDetails(long), enableFeature and
     * disableFeature take.
     */
    long getFeatureId(String name) throws AIAgentException;

    AIFeatureData getFeatureDetails(String featureName) throws AIAgentException;

    AIFeatureData getFeatureDetails(long featureID) throws AIAgentException;

    AIConfigurationResponse enableFeature(long featureID) throws AIAgentException;

    AIConfigurationResponse disableFeature(long featureID) throws AIAgentException;

    /**
     * Goes by name, whereas enableFeature and disableFeature go by id.
     */
    boolean isFeatureEnabled(String featureName) throws AIAgentException;
}
