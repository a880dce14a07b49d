package com.calvodex.wsmfw.ids.policy.evaluation.algorithm;

import com.calvodex.wsmfw.ids.policy.model.Policy;
import com.calvodex.wsmfw.ids.policy.model.PolicyEvaluationResult;

import java.util.List;

import org.json.JSONObject;

/**
 * Strategy interface for different policy evaluation algorithms.
 * If needed a new algorithm can be created by implementing this interface.
 */
public interface EvaluationAlgorithm {

	/**
	 * Evaluates a list of policies against the given input and returns the best matching policy.
	 * The algorithm determines which policy should be considered the "best" match.
	 * 
	 * @param policies the list of policies to evaluate (cannot be null or empty)
	 * @param input the input JSON to evaluate against (cannot be null)
	 * @return PolicyEvaluationResult containing the best matching policy and execution details, never null
	 */
	PolicyEvaluationResult evaluate(List<Policy> policies, JSONObject input);
	
	/**
	 * Returns the name of this evaluation algorithm.
	 * 
	 * @return the algorithm name
	 */
	String getAlgorithmName();
}
