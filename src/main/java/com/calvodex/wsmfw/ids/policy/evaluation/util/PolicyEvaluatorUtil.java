package com.calvodex.wsmfw.ids.policy.evaluation.util;

import com.calvodex.criteriamatcher.core.data.Criteria;
import com.calvodex.criteriamatcher.core.methodmatcher.MethodBasedMatcher;
import com.calvodex.wsmfw.ids.policy.management.util.PolicyActionHandlerUtil;
import com.calvodex.wsmfw.ids.policy.model.Policy;
import com.calvodex.wsmfw.ids.policy.model.PolicyActionHandler;
import com.calvodex.wsmfw.ids.policy.model.PolicyEvaluationResult;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Utility class containing common operations used by policy evaluation algorithms.
 */
public final class PolicyEvaluatorUtil {
	
	private static final Logger LOGGER = Logger.getLogger(PolicyEvaluatorUtil.class.getName());
	
	private static final String KEY_MATCHED = "matched";
	private static final String KEY_ERROR = "error";
	private static final String KEY_ERROR_MESSAGE = "errorMessage";
	
	private PolicyEvaluatorUtil() {
		throw new AssertionError("Utility class should not be instantiated");
	}
	
	/**
	 * Checks if the given policy's criteria matches the input data.
	 * 
	 * @param policy the policy to check (cannot be null)
	 * @param input the input data to match against (cannot be null)
	 * @return true if the policy matches the input, false otherwise
	 */
	public static boolean matchesPolicy(Policy policy, JSONObject input) {
		Criteria criteria = policy.getEvaluationCriteria();
		// A policy without criteria never matches, so its action can never run.
		if (criteria == null) {
			return false;
		}
		
		MethodBasedMatcher methodBasedMatcher = new MethodBasedMatcher(criteria);
		return methodBasedMatcher.match(new JSONData(input));
	}
	
	public static JSONObject executePolicy(Policy policy, JSONObject input) throws Exception {
		// No action meta or no handler class means the policy matched but has nothing to run; null
		// is returned instead of throwing.
		if (policy.getPolicyActionMeta() == null || policy.getPolicyActionMeta().getHandlerClass() == null) {
			// Policy has no execution configuration
			return null;
		}
		
		// Get the action handler through the utility
		PolicyActionHandler handler = PolicyActionHandlerUtil.getInstance()
			.createHandler(policy.getPolicyActionMeta().getHandlerClass());
		
		// Handler exceptions propagate to the calling algorithm, which turns them into error
		// results.
		return handler.execute(policy, input);
	}
	
	public static JSONObject createMatchResult() {
		return new JSONObject().put(KEY_MATCHED, true);
	}
	
	
	/**
	 * Logs the failure as well; AllMatch logs by itself and uses createErrorJson instead, so each
	 * failure is logged once.
	 */
	public static PolicyEvaluationResult createErrorResult(Policy policy, Exception e) {
		LOGGER.log(Level.SEVERE, "Error evaluating policy: " + policy.getDisplayName(), e);
		JSONObject errorResult = new JSONObject();
		errorResult.put(KEY_ERROR, "Error evaluating policy: " + policy.getDisplayName());
		// e.getMessage() may be null; org.json's put with a null value removes the key, so
		// errorMessage can be absent.
		errorResult.put(KEY_ERROR_MESSAGE, e.getMessage());
		
		return PolicyEvaluationResult.builder()
			.matched(false)
			.addExecutionResult(policy, errorResult)
			.build();
	}
	
	
	public static JSONObject createErrorJson(Policy policy, Exception e) {
		JSONObject errorResult = new JSONObject();
		errorResult.put(KEY_ERROR, "Error evaluating policy: " + policy.getDisplayName());
		errorResult.put(KEY_ERROR_MESSAGE, e.getMessage());
		return errorResult;
	}
}
