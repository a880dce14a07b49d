/*
 * Reads the available AI integrations once, at class initialization, from a JSON file under the
 * server.home system property, and caches them by vendor. The lookup methods return deep copies of
 * the cached entries rather than the entries themselves; a request for all of them is sorted by
 * each entry's order.
 */
package com.calvodex.aiagent.common.configuration.data;

import com.calvodex.aiagent.common.configuration.constants.AIVendor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AIIntegrationDataLoader
{
	private static final Logger LOGGER = Logger.getLogger(AIIntegrationDataLoader.class.getName());

	/**
	 * server.home must be set before this class initializes; the path is fixed at that point and
	 * never re-read.
	 */
	private static final String FILE_PATH = System.getProperty("server.home") + File.separator + "conf" + File.separator + "adsf" + File.separator + "ai_agent" + File.separator + "configuration" + File.separator + "available-ai-integrations.json";

	private static final Map<AIVendor, AIIntegrationData> AI_INTEGRATION_DATA = loadAiIntegrationData(FILE_PATH);

	private static Map<AIVendor, AIIntegrationData> loadAiIntegrationData(String filePath) {
		Map<AIVendor, AIIntegrationData> integrationDataMap = new HashMap<>();

		try {
			Path integrationFilePath = Paths.get(filePath);

			String content = new String(Files.readAllBytes(integrationFilePath));
			JSONObject json = new JSONObject(content);
			JSONArray integrationList = json.getJSONArray("ai_available_integration");
			// Entries are keyed by vendor, so a later entry with the same vendor replaces an
			// earlier one.
			for (int i = 0; i < integrationList.length(); i++) {
				AIIntegrationData data = new AIIntegrationData();
				JSONObject integrationJson = integrationList.getJSONObject(i);

				// getString() and getBoolean() throw if the key is missing, whereas optInt() falls back to the given default.

				data.setName(integrationJson.getString("name"));
				data.setVendor(AIVendor.getVendor(integrationJson.getString("vendor_name")));
				data.setDescription(integrationJson.getString("description"));
				data.setLegalTerms(integrationJson.getString("legal_terms"));
				data.setIcon(integrationJson.getString("icon"));
				data.setIconClass(integrationJson.getString("icon_class"));
				data.setOrder(integrationJson.optInt("order", Integer.MAX_VALUE));
				data.setEndpointUrlNeeded(integrationJson.getBoolean("is_endpointurl_needed"));
				Boolean isDeploymentNameNeeded = integrationJson.getBoolean("is_deploymentname_needed");
				data.setDeploymentNameNeeded(isDeploymentNameNeeded);
				// allowed_models is read, and required, only when no deployment name is needed;
				// otherwise allowedModels stays null.
				if(!isDeploymentNameNeeded){
					data.setAllowedModels(integrationJson.getJSONArray("allowed_models"));
				}

				integrationDataMap.put(data.getVendor(), data);
			}

		} catch (Exception e) {
			// Any failure, such as a missing file, bad JSON or a missing required key, stops
			// loading. Entries added before it stay in the map and the rest are lost, so the cache
			// may be partial or empty.
			LOGGER.log(Level.SEVERE, "Exception while loading agent tool data from XML", e);
		}

		return integrationDataMap;
	}

	/**
	 * A null vendor means every integration. An unknown vendor gives an empty array, never null.
	 */
	public static AIIntegrationData[] getAIIntegrationData(AIVendor vendor) {

		if(vendor == null) {
			return getAllIntegrationData();
		}

		AIIntegrationData data = AI_INTEGRATION_DATA.get(vendor);

		if (data != null) {
			return new AIIntegrationData[]{data.deepCopy()};
		}
		return new AIIntegrationData[0];
	}

	public static AIIntegrationData[] getAllIntegrationData() {
		AIIntegrationData[] integData = new AIIntegrationData[AI_INTEGRATION_DATA.size()];

		int index = 0;
		for (AIIntegrationData data : AI_INTEGRATION_DATA.values()) {
			integData[index++] = data.deepCopy();
		}

		// Sorts ascending by order, and entries with no order key fall last at Integer.MAX_VALUE.
		// For example, orders 2, none and 1 come out as 1, 2, none. Ties follow HashMap iteration
		// order, which is not fixed.
		Arrays.sort(integData, Comparator.comparingInt(AIIntegrationData::getOrder));

		return integData;
	}

	private AIIntegrationDataLoader() {}
}
