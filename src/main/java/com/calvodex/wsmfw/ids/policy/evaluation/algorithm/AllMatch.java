package com.calvodex.wsmfw.ids.policy.evaluation.algorithm;

import com.calvodex.wsmfw.ids.policy.evaluation.util.PolicyEvaluatorUtil;
import com.calvodex.wsmfw.ids.policy.model.Policy;
import com.calvodex.wsmfw.ids.policy.model.PolicyEvaluationResult;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Evaluation algorithm that processes all matching policies and returns results for all of them.
 * Can either execute policies or just return match results based on the execution flag.
 */
public class AllMatch implements EvaluationAlgorithm {
	
	private static final Logger LOGGER = Logger.getLogger(AllMatch.class.getName());
	
	private final boolean matchOnly;
	
	/**
	 * Creates an AllMatch algorithm with execution enabled (default behavior).
	 */
	public AllMatch() {
		// Default executes the action handler of every matching policy.
		this(false);
	}
	
	/**
	 * Creates an AllMatch algorithm with specified execution behavior.
	 * 
	 * @param matchOnly if true, only matches without execution; if false, executes actions
	 */
	public AllMatch(boolean matchOnly) {
		this.matchOnly = matchOnly;
	}
	
	@Override
	public PolicyEvaluationResult evaluate(List<Policy> policies, JSONObject input) {
		PolicyEvaluationResult.Builder resultBuilder = PolicyEvaluationResult.builder();
		boolean anyMatched = false;
		
		for (Policy policy : policies) {
			try {
				// A policy that throws does not stop the loop; its error JSON is recorded and the
				// remaining policies are still evaluated.
				if (PolicyEvaluatorUtil.matchesPolicy(policy, input)) {
					JSONObject result = matchOnly ? 
						PolicyEvaluatorUtil.createMatchResult() : 
						PolicyEvaluatorUtil.executePolicy(policy, input);
					
					resultBuilder.addExecutionResult(policy, result);
					// Only successful matches set the flag, so a run where every policy failed
					// returns matched=false even though error results are present.
					anyMatched = true;
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error evaluating policy: " + policy.getDisplayName(), e);
				// Error entries sit in the same execution results as successes; callers must tell
				// them apart by the "error" key.
				resultBuilder.addExecutionResult(policy, PolicyEvaluatorUtil.createErrorJson(policy, e));
			}
		}
		
		return resultBuilder.matched(anyMatched).build();
	}
	
	
	@Override
	public String getAlgorithmName() {
		return matchOnly ? "ALL_MATCH_WITHOUT_EXECUTION" : "ALL_MATCH_WITH_EXECUTION";
	}
}
