/*
 * The two kinds of AI request an AIExecutionData can name, with CHAT as the default.
 */
package com.calvodex.aiagent.common.executor.constants;

public enum AIExecutionAction {
	
	CHAT,
	EMBED;

}
