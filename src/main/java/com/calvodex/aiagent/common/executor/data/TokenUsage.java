/*
 * Token counts for one AI call, parsed from a usage object that may use either of two key namings.
 */
package com.calvodex.aiagent.common.executor.data;

import org.json.JSONObject;

public class TokenUsage {
	
	private Long completionTokens;
	private Long promptTokens;
	private Long totalTokens;


	public static TokenUsage fromJson(JSONObject usageObj) {
		TokenUsage tokenUsage = new TokenUsage();
		// A nested ai_stats object, when present, replaces the outer object as the source.
		usageObj = usageObj.optJSONObject("ai_stats", usageObj);
		// completion_tokens wins over output_tokens; e.g. {output_tokens: 12} gives 12, and
		// neither key gives 0.
		tokenUsage.setCompletionTokens(usageObj.optLong("completion_tokens", usageObj.optLong("output_tokens",0)));
		tokenUsage.setPromptTokens(usageObj.optLong("prompt_tokens", usageObj.optLong("input_tokens",0)));
		// Read as given, not summed from the other two counts.
		tokenUsage.setTotalTokens(usageObj.optLong("total_tokens", 0));
		return tokenUsage;
	}
	
	

	public Long getCompletionTokens() {
		return completionTokens;
	}


	public Long getPromptTokens() {
		return promptTokens;
	}


	public Long getTotalTokens() {
		return totalTokens;
	}


	public void setCompletionTokens(Long completionTokens) {
		this.completionTokens = completionTokens;
	}


	public void setPromptTokens(Long promptTokens) {
		this.promptTokens = promptTokens;
	}


	public void setTotalTokens(Long totalTokens) {
		this.totalTokens = totalTokens;
	}
	
	
}
