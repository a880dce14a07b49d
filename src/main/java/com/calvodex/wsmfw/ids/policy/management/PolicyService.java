/*
 * Validates policies and user assignments, hands storage to a PolicyRepository, and notifies
 * PolicyLifecycleListener implementations found through ServiceLoader after successful creates,
 * updates, deletes and reads. The repository is fixed at construction, either through the Builder
 * or by the lazily created shared instance from getInstance, which falls back to
 * PolicyRepositoryImpl. Each notifying method makes a new ServiceLoader per call and runs the
 * listeners in discovery order. Each listener's exception is logged and swallowed, so one failing
 * listener neither stops the others nor fails the operation. Repository RuntimeExceptions are
 * logged at SEVERE and rethrown unchanged.
 */
package com.calvodex.wsmfw.ids.policy.management;

import com.calvodex.wsmfw.ids.policy.management.repository.PolicyRepository;
import com.calvodex.wsmfw.ids.policy.management.repository.PolicyRepositoryImpl;
import com.calvodex.wsmfw.ids.policy.model.Policy;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PolicyService {

    private static final Logger LOGGER = Logger.getLogger(PolicyService.class.getName());

    /**
     * Volatile so that the double-checked locking in getInstance hands a fully constructed service
     * to threads that skip the lock.
     */
    private static volatile PolicyService instance;

    private final PolicyRepository policyRepository;

    private PolicyService(Builder builder) {
        this.policyRepository = builder.policyRepository;
    }

    public static PolicyService getInstance() {
        // The first check, outside the lock, avoids locking once the instance exists; the second
        // check, inside the lock, stops two racing threads from each building one.
        if (instance == null) {
            synchronized (PolicyService.class) {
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

    /**
     * Package-private; it clears the shared instance under the same lock, so the next getInstance
     * call builds a new service with the default repository. Services made through builder() are
     * not affected.
     */
    static void resetInstance() {
        synchronized (PolicyService.class) {
            instance = null;
        }
    }

    public static class Builder {
        private PolicyRepository policyRepository;

        private Builder() {
        }

        public Builder repository(PolicyRepository policyRepository) {
            this.policyRepository = policyRepository;
            return this;
        }

        public PolicyService build() {
            // A missing repository is replaced with PolicyRepositoryImpl, so build() never yields
            // a service without one. The default is stored back in this builder, so building again
            // from the same builder reuses that repository.
            if (this.policyRepository == null) {
                this.policyRepository = new PolicyRepositoryImpl();
            }
            return new PolicyService(this);
        }
    }

    public Policy create(Policy policy) {
        // Validation runs outside the try, so an IllegalArgumentException for bad input is thrown
        // without the SEVERE log entry.
        validatePolicyForCreation(policy);

        try {
            Policy created = policyRepository.save(policy);

            // Listeners receive the object returned by save, not the argument, so any values the
            // repository sets on the saved policy are visible to them.
            for (PolicyLifecycleListener listener : ServiceLoader.load(PolicyLifecycleListener.class)) {
                try {
                    listener.onCreated(created);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,
                            "Listener " + listener.getListenerName() + " failed in onCreated", e);
                }
            }

            return created;
        } catch (RuntimeException e) {
            // Only repository failures reach this catch, because listener exceptions are caught
            // per listener above; policy is known to be non-null here since validation passed.
            LOGGER.log(Level.SEVERE, "Failed to create policy: " + policy.getDisplayName(), e);
            throw e;
        }
    }

    public Policy update(Policy policy) {
        validatePolicyForUpdate(policy);

        // The existence check sits outside the try, so a missing policy raises a plain
        // RuntimeException that is not logged here. Update validation, unlike creation, does not
        // require a policy type ID.
        if (!policyRepository.existsById(policy.getId())) {
            throw new RuntimeException("Policy not found with ID: " + policy.getId());
        }

        try {
            Policy updated = policyRepository.update(policy);

            for (PolicyLifecycleListener listener : ServiceLoader.load(PolicyLifecycleListener.class)) {
                try {
                    listener.onUpdated(updated);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,
                            "Listener " + listener.getListenerName() + " failed in onUpdated", e);
                }
            }

            return updated;
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Failed to update policy: " + policy.getDisplayName(), e);
            throw e;
        }
    }

    public Optional<Policy> getById(Long policyId) {
        if (policyId == null) {
            throw new IllegalArgumentException("Policy ID cannot be null");
        }

        try {
            Optional<Policy> policyOptional = policyRepository.findById(policyId);

            // Listeners run only when a policy is found; an empty result is returned without
            // notifying anyone.
            policyOptional.ifPresent(policy -> {
                for (PolicyLifecycleListener listener : ServiceLoader.load(PolicyLifecycleListener.class)) {
                    try {
                        listener.onGetPolicy(policy);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE,
                                "Listener " + listener.getListenerName() + " failed in onGetPolicy", e);
                    }
                }
            });

            return policyOptional;
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Failed to retrieve policy with ID: " + policyId, e);
            throw e;
        }
    }

    public List<Policy> getByType(String policyTypeName) {
        if (policyTypeName == null || policyTypeName.trim().isEmpty()) {
            throw new IllegalArgumentException("Policy type name cannot be null or empty");
        }

        try {
            List<Policy> policies = policyRepository.findByTypeName(policyTypeName);

            // onGetPolicies fires even for an empty list, and listeners get the same list object
            // that is returned, so any change a listener makes to it reaches the caller.
            for (PolicyLifecycleListener listener : ServiceLoader.load(PolicyLifecycleListener.class)) {
                try {
                    listener.onGetPolicies(policies);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,
                            "Listener " + listener.getListenerName() + " failed in onGetPolicies", e);
                }
            }

            return policies;
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Failed to retrieve policies by type: " + policyTypeName, e);
            throw e;
        }
    }

    public List<Policy> getAll() {
        try {
            List<Policy> policies = policyRepository.findAll();

            for (PolicyLifecycleListener listener : ServiceLoader.load(PolicyLifecycleListener.class)) {
                try {
                    listener.onGetPolicies(policies);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,
                            "Listener " + listener.getListenerName() + " failed in onGetPolicies", e);
                }
            }

            return policies;
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Failed to retrieve all policies", e);
            throw e;
        }
    }

    /**
     * Unlike the other reads, this method and getAssociatedUserIds return the repository result
     * directly, with no listener notification and no logging.
     */
    public List<Policy> getApplicablePolicies(Long policyTypeId, Long userId) {
        if (policyTypeId == null || userId == null) {
            throw new IllegalArgumentException("Policy type ID and user ID cannot be null");
        }
        return policyRepository.findApplicablePolicies(policyTypeId, userId);
    }

    public List<Long> getAssociatedUserIds(Long policyId) {
        if (policyId == null) {
            throw new IllegalArgumentException("Policy ID cannot be null");
        }
        return policyRepository.findAssociatedUserIds(policyId);
    }

    public List<Long> replaceUserAssignments(Long policyId, List<Long> userIds) {
        // The existence check comes before user ID validation, so an unknown policy is reported
        // even when userIds is also invalid.
        if (!policyRepository.existsById(policyId)) {
            throw new RuntimeException("Policy not found with ID: " + policyId);
        }

        validateAssociatedUserIds(userIds);
        policyRepository.replaceUserAssignments(policyId, userIds);
        // Returns the assignments as read back from the repository after the replace, not the
        // input list, so the result shows what was actually stored.
        return policyRepository.findAssociatedUserIds(policyId);
    }

    public boolean delete(Long policyId) {
        if (policyId == null) {
            throw new IllegalArgumentException("Policy ID cannot be null");
        }

        try {
            boolean deleted = policyRepository.deleteById(policyId);

            // When the repository reports false, nothing is deleted and no listener is notified.
            if (deleted) {
                for (PolicyLifecycleListener listener : ServiceLoader.load(PolicyLifecycleListener.class)) {
                    try {
                        listener.onDeleted(policyId);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE,
                                "Listener " + listener.getListenerName() + " failed in onDeleted", e);
                    }
                }
            }

            return deleted;
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Failed to delete policy with ID: " + policyId, e);
            throw e;
        }
    }

    public List<Long> delete(Long[] policyIds) {
        if (policyIds == null || policyIds.length == 0) {
            throw new IllegalArgumentException("Policy IDs array cannot be null or empty");
        }

        try {
            // Arrays.asList gives a fixed-size list view backed by policyIds, so the repository
            // gets the caller's IDs without a copy.
            List<Long> policyIdList = Arrays.asList(policyIds);
            List<Long> deletedPolicyIds = policyRepository.deleteByIds(policyIdList);

            // Listeners receive the list the repository returned, not the requested IDs, in a
            // single onBulkDeleted call, and they are skipped entirely when that list is empty.
            if (!deletedPolicyIds.isEmpty()) {
                for (PolicyLifecycleListener listener : ServiceLoader.load(PolicyLifecycleListener.class)) {
                    try {
                        listener.onBulkDeleted(deletedPolicyIds);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE,
                                "Listener " + listener.getListenerName() + " failed in onBulkDeleted", e);
                    }
                }
            }

            return deletedPolicyIds;
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Failed to delete policies with IDs: " + Arrays.toString(policyIds), e);
            throw e;
        }
    }

    /**
     * A null ID yields false here, where the other methods throw IllegalArgumentException.
     */
    public boolean exists(Long policyId) {
        if (policyId == null) {
            return false;
        }
        return policyRepository.existsById(policyId);
    }

    private void validatePolicyForCreation(Policy policy) {
        if (policy == null) {
            throw new IllegalArgumentException("Policy cannot be null");
        }

        // Because of trim(), a name made only of spaces fails; the name needs at least one
        // non-whitespace character.
        if (policy.getDisplayName() == null || policy.getDisplayName().trim().isEmpty()) {
            throw new IllegalArgumentException("Policy display name cannot be null or empty");
        }

        if (policy.getPolicyTypeId() == null) {
            throw new IllegalArgumentException("Policy type ID cannot be null");
        }

        validateAssociatedUserIds(policy.getAssociatedUserIds());
    }

    private void validatePolicyForUpdate(Policy policy) {
        if (policy == null) {
            throw new IllegalArgumentException("Policy cannot be null");
        }

        if (policy.getId() == null) {
            throw new IllegalArgumentException("Policy ID cannot be null for update operation");
        }

        if (policy.getDisplayName() == null || policy.getDisplayName().trim().isEmpty()) {
            throw new IllegalArgumentException("Policy display name cannot be null or empty");
        }

        validateAssociatedUserIds(policy.getAssociatedUserIds());
    }

    /**
     * An empty list passes, so a policy with no assigned users is valid; only a null list or a
     * null element fails, so [4, null] is rejected.
     */
    private void validateAssociatedUserIds(List<Long> userIds) {
        if (userIds == null) {
            throw new IllegalArgumentException("Associated user IDs cannot be null");
        }

        if (userIds.contains(null)) {
            throw new IllegalArgumentException("Associated user IDs cannot contain null values");
        }
    }
}
