/*
 * Runs AI actions for on-premise setups by choosing an integration and passing the request to
 * AIIntegration. Only CHAT is handled, and any other action throws IllegalArgumentException. For a
 * structured response type the first result is parsed. If that fails, the faulty text and the
 * parser's message go back to the same model once for repair.
 */
package com.calvodex.aiagent.onprem.executor;

import com.calvodex.aiagent.common.configuration.dao.AIConfigurationDAO;
import com.calvodex.aiagent.common.configuration.data.AIConfigurationData;
import com.calvodex.aiagent.common.configuration.data.AIIntegrationData;
import com.calvodex.aiagent.common.executor.AIExecutor;
import com.calvodex.aiagent.common.executor.constants.AIResponseType;
import com.calvodex.aiagent.common.executor.data.AIExecutionData;
import com.calvodex.aiagent.common.executor.data.AIExecutionResponse;
import com.calvodex.aiagent.common.executor.util.AIExecutionUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OnPremAIExecutorImpl implements AIExecutor {

    private static final Logger LOGGER = Logger.getLogger(OnPremAIExecutorImpl.class.getName());

    //This method will pull the enabled integration from DB
    @Override
    public AIExecutionResponse execute(AIExecutionData executionData) throws Exception {

        return execute(executionData, null);
    }

    //This method will perform the operation on the integration data provided, or on the enabled integration if none is given
    @Override
    public AIExecutionResponse execute(AIExecutionData executionData, AIIntegrationData integData) throws Exception {

        // A null integration loads the enabled one from the DAO, which is how the single-argument
        // execute works.
        if (integData == null) {

            integData = AIConfigurationDAO.getEnabledIntegrationDetails();
        }

        AIExecutionResponse response = new AIExecutionResponse();

        switch (executionData.getAction()) {

            case CHAT -> {

                AIConfigurationData configurationData = integData.getAiConfigurationData();
                response = AIIntegration.initializeChatAPI(configurationData.getCredentialData().getAuthToken(), configurationData.getModelName(), integData.getVendor(), executionData);

                // TEXT responses are returned raw, and every other type gets a parsed response.
                if (executionData.getResponseType() != AIResponseType.TEXT) {

                    // Only the first result is parsed, and the cast expects it to be a String.
                    String resultStr = (String) response.getResults()[0];

                    try {

                        response.setParsedResponse(AIExecutionUtil.processRawData(resultStr, executionData.getResponseType()));
                    } catch (Exception e) {

                        LOGGER.log(Level.FINE, "Initial response contained a syntax error. Attempting to resolve.", e);

                        // The repair response replaces the original entirely, including its
                        // results.
                        response = handleSyntaxError(resultStr, e.getMessage(), executionData, integData);
                    }
                }
            }

            default -> throw new IllegalArgumentException("Unknown AI Action: " + executionData.getAction());
        }

        return response;
    }

    /**
     * Makes exactly one repair attempt with the same credentials, model and vendor. The repaired
     * text is parsed with the original response type. If it still fails, the repaired response is
     * returned without a parsed response instead of throwing.
     */
    private AIExecutionResponse handleSyntaxError (String faultyResult, String errorMessage, AIExecutionData executionData, AIIntegrationData integrationData) throws Exception {

        AIConfigurationData configurationData = integrationData.getAiConfigurationData();

        // The repair request is built from the bad text, the parse error message and the agent
        // name.
        AIExecutionData repairData = AIExecutionUtil.getDataForSyntaxResolver(faultyResult, errorMessage, executionData.getAgentName());

        AIExecutionResponse repaired = AIIntegration.initializeChatAPI(configurationData.getCredentialData().getAuthToken(), configurationData.getModelName(), integrationData.getVendor(), repairData);

        String repairedResult = (String) repaired.getResults()[0];

        try {

            Object parsed = AIExecutionUtil.processRawData(repairedResult, executionData.getResponseType());
            repaired.setParsedResponse(parsed);
        } catch (Exception e) {

            LOGGER.log(Level.FINE, "Repaired response still contains syntax error.", e);
        }

        return repaired;
    }
}
