/*
 * Looks up and deletes policy types in a PolicyTypesRepository and changes or removes an action
 * within a type. Methods that take a type name first turn it into a numeric ID with
 * getTypeIdByName and then call the ID-based repository method. Instances come from the same
 * lazily built, double-checked shared instance and Builder as PolicyService, with
 * PolicyTypesRepositoryImpl as the default repository. Nothing here notifies listeners or logs, so
 * repository exceptions reach the caller unchanged.
 */
package com.calvodex.wsmfw.ids.policy.management;

import com.calvodex.wsmfw.ids.policy.management.repository.PolicyTypesRepository;
import com.calvodex.wsmfw.ids.policy.management.repository.PolicyTypesRepositoryImpl;
import com.calvodex.wsmfw.ids.policy.model.PolicyAction;
import com.calvodex.wsmfw.ids.policy.model.PolicyTypes;

public class PolicyTypesService {

    private static volatile PolicyTypesService instance;
    private final PolicyTypesRepository policyTypesRepository;

    private PolicyTypesService(Builder builder) {
        this.policyTypesRepository = builder.policyTypesRepository;
    }

    public static PolicyTypesService getInstance() {
        if (instance == null) {
            synchronized (PolicyTypesService.class) {
                if (instance == null) {
                    instance = builder().build();
                }
            }
        }
        return instance;
    }

    public static Builder builder() {
        return new Builder();
    }

    static void resetInstance() {
        synchronized (PolicyTypesService.class) {
            instance = null;
        }
    }

    public static class Builder {
        private PolicyTypesRepository policyTypesRepository;

        private Builder() {
        }

        public Builder repository(PolicyTypesRepository policyTypesRepository) {
            this.policyTypesRepository = policyTypesRepository;
            return this;
        }

        public PolicyTypesService build() {
            if (this.policyTypesRepository == null) {
                this.policyTypesRepository = new PolicyTypesRepositoryImpl();
            }
            return new PolicyTypesService(this);
        }
    }

    public PolicyTypes getPolicyTypesByName(String typeName) {
        // A type that is not found becomes null rather than an empty Optional, so callers must
        // check the result for null.
        return policyTypesRepository.findByTypeName(typeName).orElse(null);
    }

    public PolicyTypes getPolicyTypesById(long typeId) {
        return policyTypesRepository.findByTypeId(typeId).orElse(null);
    }

    public boolean deletePolicyTypesByName(String typeName) {
        // The name is turned into an ID first, and deletePolicyType receives that ID exactly as
        // getTypeIdByName returned it.
        long typeId = policyTypesRepository.getTypeIdByName(typeName);
        return policyTypesRepository.deletePolicyType(typeId);
    }

    public boolean deletePolicyTypesById(long typeId) {
        return policyTypesRepository.deletePolicyType(typeId);
    }

    public long getPolicyTypeId(String typeName) {
        return policyTypesRepository.getTypeIdByName(typeName);
    }

    public PolicyAction updateAction(String typeName, PolicyAction policyAction) {
        // Only the action and its name are checked. An empty name passes here, while
        // deleteActionFromPolicyType rejects blank action names.
        if (policyAction == null || policyAction.getName() == null) {
            throw new IllegalArgumentException("PolicyAction and its Name cannot be null");
        }
        long typeId = policyTypesRepository.getTypeIdByName(typeName);
        return policyTypesRepository.updateAction(typeId, policyAction);
    }

    public boolean deleteActionFromPolicyType(String typeName, String actionName) {
        // This check runs before the type lookup, so a blank action name fails without the
        // repository being called.
        if (actionName == null || actionName.trim().isEmpty()) {
            throw new IllegalArgumentException("Action name cannot be null or empty");
        }
        long typeId = policyTypesRepository.getTypeIdByName(typeName);
        return policyTypesRepository.deleteActionFromPolicyType(typeId, actionName);
    }
}
