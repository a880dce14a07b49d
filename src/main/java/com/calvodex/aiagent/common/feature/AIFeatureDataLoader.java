/*
 * Reads the AI feature definitions from a JSON file once, when the class is initialised, and keeps
 * them in a map keyed by feature name. Lookups go through getAIFeatureData, which throws for
 * unknown names. It returns deepCopy() results instead of the cached objects.
 */
package com.calvodex.aiagent.common.feature;

import com.calvodex.aiagent.common.configuration.data.AIFeatureData;
import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.exception.AIErrorCode;
import com.calvodex.aiagent.common.exception.codes.AIConfigurationStatusCodes;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AIFeatureDataLoader {

    private static final Logger LOGGER = Logger.getLogger(AIFeatureDataLoader.class.getName());
    /**
     * Built from the server.home system property; if that property is unset, the path begins with
     * the text "null" and the load below fails. This field must stay declared above
     * AI_FEATURE_DATA, because static initialisers run in textual order and the path would
     * otherwise still be null during loading.
     */
    private static final String FILE_PATH = System.getProperty("server.home") + File.separator + "conf" + File.separator +
            "adsf" + File.separator + "ai_agent" + File.separator + "feature" + File.separator + "ai-feature-data.json";
    private static final Map<String, AIFeatureData> AI_FEATURE_DATA = loadAiFeatureData();

    private AIFeatureDataLoader() {}

    private static Map<String, AIFeatureData> loadAiFeatureData() {
        Map<String, AIFeatureData> featureDataMap = new HashMap<>();
        try {
            Path featureFilePath = Paths.get(FILE_PATH);
            String content = new String(Files.readAllBytes(featureFilePath));
            JSONObject json = new JSONObject(content);
            JSONArray integrationList = json.getJSONArray("ai_features");
            for (int i = 0; i < integrationList.length(); i++) {
                AIFeatureData data = new AIFeatureData();
                JSONObject integrationJson = integrationList.getJSONObject(i);
                data.setFeatureName(integrationJson.getString("name"));
                data.setDisplayName(integrationJson.getString("display_name"));
                data.setFeatureNotes(integrationJson.getString("feature_notes"));
                data.setTerms(integrationJson.getString("terms"));
                // A repeated name overwrites the earlier entry, so the last definition in the
                // array wins.
                featureDataMap.put(data.getFeatureName(), data);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while loading AI feature data from JSON", e);
            // A missing key in any entry, an unreadable file or bad JSON empties the whole map, so
            // every later lookup throws INVALID_FEATURE_NAME instead of seeing a partial set.
            featureDataMap.clear();
        }
        return featureDataMap;
    }

    public static AIFeatureData getAIFeatureData(String featureName) throws AIAgentException {
        AIFeatureData featureData = AI_FEATURE_DATA.get(featureName);
        if (featureData == null) {
            throw AIErrorCode.get(AIConfigurationStatusCodes.INVALID_FEATURE_NAME);
        }
        return featureData.deepCopy();
    }
}
