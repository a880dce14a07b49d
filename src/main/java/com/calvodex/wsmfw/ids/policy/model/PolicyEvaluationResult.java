/*
 * Carries the outcome of a policy evaluation: a matched flag, plus one context per policy pairing
 * it with the JSON response its executed action returned. Callers fill a Builder with matched()
 * and either addExecutionResult() or executionResults(), then build() freezes an unmodifiable copy
 * of the list. The flag and the list are set independently, so a result can be flagged matched
 * with no contexts, or the reverse.
 */
package com.calvodex.wsmfw.ids.policy.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class PolicyEvaluationResult {

    private final boolean isMatched;

    private final List<PolicyExecutionContext> policyExecutionContexts;

    private PolicyEvaluationResult(final Builder builder) {

        isMatched = builder.isMatched;

        // The list is copied before it is wrapped, so later additions to the builder's list do not
        // show through, and callers of the getter cannot modify it.
        policyExecutionContexts = builder.policyExecutionContexts != null ? Collections.unmodifiableList(new ArrayList<>(builder.policyExecutionContexts)) : Collections.emptyList();
    }

    public boolean isMatched() {

        return isMatched;
    }

    public List<PolicyExecutionContext> getPolicyExecutionContexts() {

        return policyExecutionContexts;
    }

    public Policy getMatchedPolicy() {

        // The first context in insertion order counts as the matched policy. This returns null
        // when no context was added.
        return policyExecutionContexts.isEmpty() ? null : policyExecutionContexts.get(0).getPolicy();
    }

    public List<Policy> getMatchedPolicies() {

        // Builds a new list on every call, in the same order as the contexts.
        return policyExecutionContexts.stream().map(PolicyExecutionContext::getPolicy).collect(Collectors.toList());
    }

    public static Builder builder() {

        return new Builder();
    }

    public static class Builder {

        private boolean isMatched;

        private List<PolicyExecutionContext> policyExecutionContexts = new ArrayList<>();

        public Builder matched(boolean matched) {

            isMatched = matched;
            return this;
        }

        public Builder addExecutionResult(final Policy policy, final JSONObject executedActionResponse) {

            policyExecutionContexts.add(PolicyExecutionContext.of(policy, executedActionResponse));
            return this;
        }

        public Builder executionResults(final List<PolicyExecutionContext> executionResults) {
            // Replaces anything added earlier through addExecutionResult. A null argument throws
            // NullPointerException from the ArrayList copy constructor.
            this.policyExecutionContexts = new ArrayList<>(executionResults);
            return this;
        }

        public PolicyEvaluationResult build() {

            return new PolicyEvaluationResult(this);
        }
    }

    /**
     * Represents the execution context of an individual policy.
     */
    public static class PolicyExecutionContext {

        private final Policy policy;

        private final JSONObject executedActionResponse;

        private PolicyExecutionContext(final Policy policy, final JSONObject executedActionResponse) {

            this.policy = policy;

            this.executedActionResponse = executedActionResponse;
        }

        public static PolicyExecutionContext of(final Policy policy, final JSONObject executedActionResponse) {

            return new PolicyExecutionContext(policy, executedActionResponse);
        }

        public Policy getPolicy() {

            return policy;
        }

        public JSONObject getExecutedActionResponse() {

            return executedActionResponse;
        }

    }

}
