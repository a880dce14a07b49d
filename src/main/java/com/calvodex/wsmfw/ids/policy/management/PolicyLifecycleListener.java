/*
 * Callbacks that PolicyService runs after successful policy operations; the create, update and
 * delete hooks default to doing nothing, the two read hooks must be implemented, and
 * getListenerName labels failures in the service's logs.
 */
package com.calvodex.wsmfw.ids.policy.management;

import com.calvodex.wsmfw.ids.policy.model.Policy;

import java.util.List;

public interface PolicyLifecycleListener {

    default void onCreated(Policy policy) {
    }

    default void onUpdated(Policy policy) {
    }

    default void onDeleted(Long policyId) {
    }

    default void onBulkDeleted(List<Long> policyIds) {
    }

    void onGetPolicy(Policy policy);

    void onGetPolicies(List<Policy> policies);

    default String getListenerName() {
        return this.getClass().getSimpleName();
    }
}
