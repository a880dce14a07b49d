package com.calvodex.wsmfw.ids.policy.management.repository;

import com.calvodex.wsmfw.ids.policy.model.Policy;

import java.util.List;
import java.util.Optional;

/**
 * Repository interface for policy CRUD and assignment operations.
 * Pure persistence layer abstraction.
 *
 */
public interface PolicyRepository {

    /**
     * Inserts a new policy.
     * The policy must carry associated type id and criteria id.
     */
    Policy save(Policy policy);

    /**
     * Updates an existing policy.
     */
    Policy update(Policy policy);

    /**
     * Retrieves a policy by its identifier.
     */
    Optional<Policy> findById(Long policyId);

    /**
     * Retrieves all policies belonging to the given policy type id.
     */
    List<Policy> findByTypeId(Long typeId);

    /**
     * Retrieves all policies belonging to the given policy type name.
     */
    List<Policy> findByTypeName(String typeName);

    /**
     * Retrieves policies that are applicable to the specified profile under the given policy type.
     * Returns all policies for the type if no specific profile is provided.
     */
    List<Policy> findApplicablePolicies(Long typeId, Long profileId);

    /**
     * Retrieves policies that are applicable to the specified profile under the given policy type.
     * Returns all policies for the type if no specific profile is provided.
     */
    List<Policy> findApplicablePolicies(String typeName, Long profileId);

    /**
     * Retrieves all user ids that are directly mapped to the given policy.
     */
    List<Long> findAssociatedUserIds(Long policyId);

    /**
     * Replaces user assignments for the policy.
     * Implementations must guarantee atomic replacement.
     */
    void replaceUserAssignments(Long policyId, List<Long> userIds);

    /**
     * Returns all the policies in the system.
     * @return the list of all policies.
     */
    List<Policy> findAll();

    /**
     * Deletes a policy by its identifier.
     * @param policyId the policy id to delete
     * @return true if the policy is deleted, false otherwise.
     */
    boolean deleteById(Long policyId);

    /**
     * Deletes multiple policies by their identifiers.
     * @param policyIds the policy ids to be deleted.
     * @return the list of deleted policy ids.
     */
    List<Long> deleteByIds(List<Long> policyIds);

    /**
     * Returns true if the policy is available for the specific id.
     * @param policyId the policy id to check
     * @return true if policy exists, false otherwise
     */
    boolean existsById(Long policyId);
}
