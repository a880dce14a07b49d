package com.calvodex.wsmfw.ids.policy.evaluation;

import com.calvodex.wsmfw.ids.policy.evaluation.algorithm.AllMatch;
import com.calvodex.wsmfw.ids.policy.evaluation.algorithm.EvaluationAlgorithm;
import com.calvodex.wsmfw.ids.policy.evaluation.algorithm.EvaluationAlgorithmType;
import com.calvodex.wsmfw.ids.policy.evaluation.algorithm.FirstMatch;
import com.calvodex.wsmfw.ids.policy.management.repository.PolicyRepository;
import com.calvodex.wsmfw.ids.policy.management.repository.PolicyRepositoryImpl;
import com.calvodex.wsmfw.ids.policy.model.Policy;
import com.calvodex.wsmfw.ids.policy.model.PolicyEvaluationResult;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Main policy evaluator class that provides flexible policy evaluation capabilities.
 * Supports different evaluation algorithms for matching policies against input data.
 */
public final class PolicyEvaluator {
	
	/**
	 * Logging goes through suppliers at INFO, so the message string is only built when INFO is
	 * enabled for this logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(PolicyEvaluator.class.getName());
	
	// Pre-initialized reusable algorithm instances
	private static final EvaluationAlgorithm FIRST_MATCH_ALGORITHM = new FirstMatch();
	/**
	 * These two instances are shared across all callers and threads; their only state is the final
	 * matchOnly flag, so reuse is fine as long as no mutable fields are added to FirstMatch or
	 * AllMatch.
	 */
	private static final EvaluationAlgorithm ALL_MATCH_ALGORITHM = new AllMatch();
	
	private PolicyEvaluator() {
		throw new AssertionError("Utility class should not be instantiated");
	}
	
	/**
	 * Simple method to evaluate policies by fetching them from the repository.
	 * This method handles all the repository interaction internally.
	 * 
	 * @param policyTypeName The type of policies to evaluate (cannot be null)
	 * @param userId The user ID for policy filtering (cannot be null)
	 * @param input The input data to evaluate policies against (cannot be null)
	 * @return PolicyEvaluationResult containing the best matching policy and execution details
	 * @throws NullPointerException if any parameter is null
	 */
	public static PolicyEvaluationResult evaluate(String policyTypeName, Long userId, JSONObject input) {
		// Use default repository implementation
		PolicyRepository policyRepository = new PolicyRepositoryImpl();
		// A new repository is constructed on every call; nothing is cached between evaluations.
		return evaluate(policyTypeName, userId, input, policyRepository);
	}
	
	/**
	 * Overloaded method to evaluate policies with custom repository.
	 * Useful for testing or when using different repository implementations.
	 * 
	 * @param policyTypeName The type of policies to evaluate (cannot be null)
	 * @param userId The user ID for policy filtering (cannot be null)
	 * @param input The input data to evaluate policies against (cannot be null)
	 * @param policyRepository The repository to fetch policies from (cannot be null)
	 * @return PolicyEvaluationResult containing the best matching policy and execution details
	 * @throws NullPointerException if any parameter is null
	 */
	public static PolicyEvaluationResult evaluate(String policyTypeName, Long userId, JSONObject input, PolicyRepository policyRepository) {
		// Null checks run before the repository is touched, so a bad argument fails fast without a
		// lookup.
		Objects.requireNonNull(policyTypeName, "Policy type name cannot be null");
		Objects.requireNonNull(userId, "User ID cannot be null");
		Objects.requireNonNull(input, "Input cannot be null");
		Objects.requireNonNull(policyRepository, "Policy repository cannot be null");
		
		// Fetch policies from repository
		List<Policy> policies = policyRepository.findApplicablePolicies(policyTypeName, userId);
		
		// Handle empty policies case
		if (policies.isEmpty()) {
			// An empty repository result yields an unmatched result here, whereas passing an empty
			// list directly to the list overloads throws IllegalArgumentException; this check
			// keeps the repository path from throwing.
			return PolicyEvaluationResult.builder().matched(false).build();
		}
		
		// Delegate to the main evaluation method
		return evaluate(policies, input);
	}
	
	/**
	 * Evaluates a list of policies against the given input and returns the best matching policy.
	 * Uses FIRST_MATCH algorithm with execution for both JSON and Evaluation results.
	 * 
	 * @param policies the list of policies to evaluate (cannot be null or empty)
	 * @param input the input JSON to evaluate against (cannot be null)
	 * @return PolicyEvaluationResult containing the best matching policy and execution details
	 * @throws NullPointerException if policies or input is null
	 * @throws IllegalArgumentException if policies list is empty
	 */
	public static PolicyEvaluationResult evaluate(List<Policy> policies, JSONObject input) {
		// Defaults to the shared first-match instance with execution, so at most one policy's
		// handler runs.
		return evaluate(policies, input, FIRST_MATCH_ALGORITHM);
	}
	
	/**
	 * Evaluates a single policy against the given input.
	 * Uses FIRST_MATCH algorithm with execution for both JSON and Evaluation results.
	 * 
	 * @param policy the policy to evaluate (cannot be null)
	 * @param input the input JSON to evaluate against (cannot be null)
	 * @return PolicyEvaluationResult containing the policy and execution details if matched
	 * @throws NullPointerException if policy or input is null
	 */
	public static PolicyEvaluationResult evaluate(Policy policy, JSONObject input) {
		// Checked here because singletonList accepts null and the later list validation would not
		// catch a null element.
		Objects.requireNonNull(policy, "Policy cannot be null");
		
		// Convert single policy to list and delegate to the main evaluation method
		return evaluate(Collections.singletonList(policy), input, FIRST_MATCH_ALGORITHM);
	}
	
	/**
	 * Evaluates a list of policies against the given input with boolean control over execution.
	 * When false: Uses FIRST_MATCH_WITH_EXECUTION algorithm (execute first matching policy)
	 * When true: Uses ALL_MATCH_WITH_EXECUTION algorithm (execute all matching policies)
	 * 
	 * @param policies the list of policies to evaluate (cannot be null or empty)
	 * @param input the input JSON to evaluate against (cannot be null)
	 * @param evaluateAllMatchingPolicies boolean control over execution behavior
	 * @return PolicyEvaluationResult containing the matching policies and execution details
	 * @throws NullPointerException if policies or input is null
	 * @throws IllegalArgumentException if policies list is empty
	 */
	public static PolicyEvaluationResult evaluate(List<Policy> policies, JSONObject input, boolean evaluateAllMatchingPolicies) {
		// true selects all-match (every matching policy is executed), false selects first-match;
		// both execute actions, and no match-only variant is reachable through this flag.
		EvaluationAlgorithm algorithm = evaluateAllMatchingPolicies ? 
			ALL_MATCH_ALGORITHM : FIRST_MATCH_ALGORITHM;
		return evaluate(policies, input, algorithm);
	}
	
	/**
	 * Evaluates a list of policies against the given input using the specified algorithm type.
	 * 
	 * @param policies the list of policies to evaluate (cannot be null or empty)
	 * @param input the input JSON to evaluate against (cannot be null)
	 * @param algorithmType the type of evaluation algorithm to use (cannot be null)
	 * @return PolicyEvaluationResult containing the best matching policy and execution details
	 * @throws NullPointerException if any parameter is null
	 * @throws IllegalArgumentException if policies list is empty
	 */
	public static PolicyEvaluationResult evaluate(List<Policy> policies, JSONObject input, EvaluationAlgorithmType algorithmType) {
		Objects.requireNonNull(algorithmType, "Algorithm type cannot be null");
		
		// Each call builds a fresh algorithm instance instead of reusing the shared ones.
		EvaluationAlgorithm algorithm = algorithmType.createAlgorithm();
		return evaluate(policies, input, algorithm);
	}
	
	/**
	 * Evaluates a list of policies against the given input using the specified algorithm.
	 * This is the core evaluation method.
	 * 
	 * @param policies the list of policies to evaluate (cannot be null or empty)
	 * @param input the input JSON to evaluate against (cannot be null)
	 * @param algorithm the evaluation algorithm to use (cannot be null)
	 * @return PolicyEvaluationResult containing the best matching policy and execution details
	 * @throws NullPointerException if any parameter is null
	 * @throws IllegalArgumentException if policies list is empty
	 */
	public static PolicyEvaluationResult evaluate(List<Policy> policies, JSONObject input, EvaluationAlgorithm algorithm) {
		// All overloads end up here, so this is the one place where null and empty-list checks are
		// guaranteed.
		validateInput(policies, input, algorithm);
		
		LOGGER.info(() -> String.format("Evaluating %d policies with algorithm: %s", 
			policies.size(), algorithm.getAlgorithmName()));
		
		// Ordering and error behaviour are entirely up to the algorithm; the list order passed in
		// is the evaluation order.
		return algorithm.evaluate(policies, input);
	}
	
	/**
	 * Validates the input parameters for policy evaluation.
	 * 
	 * @param policies the policies list to validate
	 * @param input the input data to validate
	 * @param algorithm the evaluation algorithm to validate
	 * @throws NullPointerException if any parameter is null
	 * @throws IllegalArgumentException if policies list is empty
	 */
	private static void validateInput(List<Policy> policies, JSONObject input, EvaluationAlgorithm algorithm) {
		Objects.requireNonNull(policies, "Policies list cannot be null");
		Objects.requireNonNull(input, "Input cannot be null");
		Objects.requireNonNull(algorithm, "Evaluation algorithm cannot be null");
		
		if (policies.isEmpty()) {
			throw new IllegalArgumentException("Policies list cannot be empty");
		}
	}
}
