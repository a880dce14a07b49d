package com.calvodex.wsmfw.ids.policy.evaluation.algorithm;

import com.calvodex.wsmfw.ids.policy.evaluation.util.PolicyEvaluatorUtil;
import com.calvodex.wsmfw.ids.policy.model.Policy;
import com.calvodex.wsmfw.ids.policy.model.PolicyEvaluationResult;

import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Evaluation algorithm that returns the first successfully matched and optionally executed policy.
 * Can either execute policies or just return match results based on the execution flag.
 */
public class FirstMatch implements EvaluationAlgorithm {
	
	private static final Logger LOGGER = Logger.getLogger(FirstMatch.class.getName());
	
	private final boolean matchOnly;
	
	/**
	 * Creates a FirstMatch algorithm with execution enabled (default behavior).
	 */
	public FirstMatch() {
		// Default executes the handler of the first matching policy.
		this(false);
	}
	
	/**
	 * Creates a FirstMatch algorithm with specified execution behavior.
	 * 
	 * @param matchOnly if true, only matches without execution; if false, executes actions
	 */
	public FirstMatch(boolean matchOnly) {
		this.matchOnly = matchOnly;
	}
	
	@Override
	public PolicyEvaluationResult evaluate(List<Policy> policies, JSONObject input) {
		for (Policy policy : policies) {
			try {
				// Policies are tried in list order; the first match wins and later policies are
				// neither matched nor executed.
				if (PolicyEvaluatorUtil.matchesPolicy(policy, input)) {
					JSONObject result = matchOnly ? 
						PolicyEvaluatorUtil.createMatchResult() : 
						PolicyEvaluatorUtil.executePolicy(policy, input);
					
					// In execution mode the result may be null when the policy has no handler
					// configured, yet matched is still true.
					return PolicyEvaluationResult.builder()
						.matched(true)
						.addExecutionResult(policy, result)
						.build();
				}
			} catch (Exception e) {
				// Return on first exception encountered
				return PolicyEvaluatorUtil.createErrorResult(policy, e);
			}
		}
		
		return PolicyEvaluationResult.builder().matched(false).build();
	}
	
	
	@Override
	public String getAlgorithmName() {
		return matchOnly ? "FIRST_MATCH_WITHOUT_EXECUTION" : "FIRST_MATCH_WITH_EXECUTION";
	}
}
