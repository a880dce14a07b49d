/*
 * Response formats a request can ask for, each flagged with whether it can carry tool calls.
 */
package com.calvodex.aiagent.common.executor.constants;

import java.util.ArrayList;
import java.util.List;

public enum AIResponseType {

	XML(true),
	JSON(true),
	JSON_ARRAY(false),
	TEXT(false);

	private final boolean supportTools;

	AIResponseType(boolean supportTools) {
		this.supportTools = supportTools;
	}

	/**
	 * Keeps the flagged constants in declaration order, giving [XML, JSON].
	 */
	public static List<AIResponseType> getToolSupportFormat(){
		List<AIResponseType> responseTypeList = new ArrayList<>();
		for (AIResponseType responseType: AIResponseType.values()){
			if (responseType.isSupportTools()){
				responseTypeList.add(responseType);
			}
		}
		return responseTypeList;
	}

	/**
	 * Built from the constant name, so JSON_ARRAY appears as it is written.
	 */
	public String toPrompt() {
		return "\nYour response should be in " + this.name() + " Format\n";
	}

	public boolean isSupportTools() {
		return supportTools;
	}
}
