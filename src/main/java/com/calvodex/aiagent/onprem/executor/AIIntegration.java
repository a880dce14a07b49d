/*
 * Sends one chat request to an AI vendor through the platform connector and turns the reply into
 * an AIExecutionResponse. initializeChatAPI drives the path: it extends the system prompt, sets up
 * the connector with proxy settings, builds a token object and a chat body, calls generate, and
 * then checks the reply for an error before reading its data object. The class holds no fields,
 * and its helpers are private and static.
 */
package com.calvodex.aiagent.onprem.executor;

import com.calvodex.ads.fw.common.proxy.ProxyHandler;
import com.calvodex.aiagent.common.configuration.constants.AIVendor;
import com.calvodex.aiagent.common.configuration.data.AIConfigurationData;
import com.calvodex.aiagent.common.configuration.data.AIIntegrationData;
import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.exception.AIErrorCode;
import com.calvodex.aiagent.common.exception.codes.PlatformAIErrorCode;
import com.calvodex.aiagent.common.executor.data.AIExecutionData;
import com.calvodex.aiagent.common.executor.data.AIExecutionResponse;
import com.zoho.platformai.ai.connector.AIClientConnector;
import com.zoho.platformai.ai.exception.AIException;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AIIntegration {

    public static AIExecutionResponse initializeChatAPI(String apikey, String model, AIVendor vendor, AIExecutionData executionData) throws AIAgentException, AIException {

        // The response type's prompt text is appended directly after the system prompt with no
        // separator, so the expected output format travels in the same system message.
        String alteredPrompt = executionData.getSystemPrompt() + executionData.getResponseType().toPrompt();

        // The connector is initialized again on every call, so the proxy settings are read for
        // each request.
        AIClientConnector clientConnector = initializeClientConnector(vendor.getVendorName(), executionData.isIgnoreMasking());
        JSONObject tokenObjJson = buildTokenObject(apikey);
        JSONObject chatObjJson = buildChatObject(model, executionData, alteredPrompt);
        JSONObject responseObj = clientConnector.generate(tokenObjJson, chatObjJson);
        // Validation must run before the data key is read, so that an error reply becomes an
        // AIAgentException rather than a failed lookup.
        validateAPI(responseObj, vendor, model);
        return AIExecutionResponse.fromJson(responseObj.getJSONObject("data"));
    }

    private static JSONObject buildTokenObject (String accessToken) {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("access_token", accessToken);

        return jsonObject;
    }

    /**
     * The systemPrompt argument is the already extended prompt. The chat array holds exactly two
     * messages, system first and user second, after the sampling parameters.
     */
    private static JSONObject buildChatObject(String model, AIExecutionData executionData, String systemPrompt) {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("model",model);
        jsonObject.put("category","chat");
        jsonObject.put("temperature",executionData.getTemperature());
        jsonObject.put("max_tokens",executionData.getMaxTokens());
        jsonObject.put("top_p",executionData.getTopP());

        JSONArray dataArray = new JSONArray();
        JSONObject systemRole = new JSONObject();
        systemRole.put("role","system");
        systemRole.put("content", systemPrompt);
        dataArray.put(systemRole);

        JSONObject userRole = new JSONObject();
        userRole.put("role","user");
        userRole.put("content", executionData.getUserPrompt());
        dataArray.put(userRole);

        return jsonObject.put("chat", dataArray);
    }

    /**
     * The proxy map is null, meaning no proxy, unless both host and port are present; credentials
     * are added only when both are set. For example, SERVER_NAME set with PORT absent gives null.
     */
    private static AIClientConnector initializeClientConnector(String vendor, boolean ignoreMasking) throws AIException {

        HashMap<String,String> proxyConfig = new HashMap<>();

        JSONObject proxySettings = ProxyHandler.getProxySettings();
        String proxyHost = proxySettings.optString("SERVER_NAME",null);
        String proxyPortString = proxySettings.optString("PORT",null);

        if (proxyHost == null || proxyPortString == null) {
            proxyConfig = null;
        }
        else {

            proxyConfig.put("http.proxy.domain", proxyHost);
            proxyConfig.put("http.proxy.port", proxyPortString);
            String proxyUserName = proxySettings.optString("USER_NAME", null);
            String proxyPassword = proxySettings.optString("PASSWORD", null);

            if (proxyUserName != null && proxyPassword != null) {

                proxyConfig.put("http.proxy.username", proxyUserName);
                proxyConfig.put("http.proxy.password", proxyPassword);
            }
        }

        AIClientConnector.initialize(System.getProperty("server.home"), proxyConfig, ignoreMasking);
        return new AIClientConnector(vendor);
    }

    /**
     * Does nothing unless the reply has an error key, and otherwise always throws. A fresh
     * AIIntegrationData carries only the vendor and model into the exception.
     */
    private static void validateAPI(JSONObject resultJson, AIVendor vendor, String model) throws AIAgentException {

        if (resultJson.has("error")) {

            AIIntegrationData aiIntegrationData = new AIIntegrationData();
            aiIntegrationData.setVendor(vendor);

            AIConfigurationData configurationData = new AIConfigurationData();
            configurationData.setModelName(model);

            aiIntegrationData.setAiConfigurationData(configurationData);

            JSONObject errorObj = resultJson.getJSONObject("error");

            if (errorObj.has("api_error")) {

                // api_error can be an object with its own code or a plain string. optJSONObject
                // returns null for the string form, which falls through to the string lookup
                // below.
                JSONObject apiErrorObj = errorObj.optJSONObject("api_error");

                if (apiErrorObj != null) {

                    throw AIErrorCode.getAIExecutionException(PlatformAIErrorCode.getStatusCode(apiErrorObj.getString("code")), aiIntegrationData);
                }

                throw AIErrorCode.getAIExecutionException(PlatformAIErrorCode.getStatusCode(errorObj.getString("api_error")), aiIntegrationData);
            }

            // Without api_error, the numeric code of the error object is mapped instead.
            throw AIErrorCode.getAIExecutionException(PlatformAIErrorCode.getStatusCode(errorObj.getLong("code")), aiIntegrationData);
        }
    }

    private AIIntegration() {}
}
