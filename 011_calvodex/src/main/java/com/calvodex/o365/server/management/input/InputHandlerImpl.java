package com.calvodex.o365.server.management.input;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class InputHandlerImpl {

	/**
	 * Copies each parameter's value to its other names (cmdlet and REST API names, see
	 * TaskInputProvider.getParamVsAliases) that the row does not have yet, so every operation of
	 * the task finds it under the name it uses.
	 */
	public static void fillInputObjectWithParamAliases(JSONObject inputRow, Map<String, List<String>> paramVsAliases) {
		if (inputRow == null || paramVsAliases == null) {
			return;
		}
		for (Map.Entry<String, List<String>> entry : paramVsAliases.entrySet()) {
			if (!inputRow.has(entry.getKey())) {
				continue;
			}
			Object value = inputRow.get(entry.getKey());
			for (String alias : entry.getValue()) {
				if (!inputRow.has(alias)) {
					inputRow.put(alias, value);
				}
			}
		}
	}
}
