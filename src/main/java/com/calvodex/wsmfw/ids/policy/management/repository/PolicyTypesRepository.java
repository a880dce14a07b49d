package com.calvodex.wsmfw.ids.policy.management.repository;

import com.calvodex.wsmfw.ids.policy.model.PolicyAction;
import com.calvodex.wsmfw.ids.policy.model.PolicyTypes;

import java.util.Optional;

/**
 * Repository interface for policy type operations.
 * Handles persistence of policy type mappings (static configuration).
 *
 */
public interface PolicyTypesRepository {

    /**
     * Finds a policy type by its name.
     * 
     * @param typeName the policy type name
     * @return the policy type if found
     */
    Optional<PolicyTypes> findByTypeName(String typeName);

    /**
     * Finds a policy type by its ID.
     * @param typeId the policy type ID
     * @return the policy type if found
     */
    Optional<PolicyTypes> findByTypeId(Long typeId);

    /**
     * Deletes a policy type by its ID.
     * 
     * @param typeId the policy type ID
     * @return true if deleted, false otherwise
     */
    boolean deletePolicyType(Long typeId);

    /**
     * Updates an action for the given policy type.
     *
     * @param typeId    The policy type ID.
     * @param newPolicyAction The action carrying the values to update.
     * @return  the updated PolicyAction
     */
    PolicyAction updateAction(Long typeId, PolicyAction newPolicyAction);

    /**
     * Deletes an action from a policy type.
     * 
     * @param typeId the policy type ID
     * @param actionName the action Name to delete
     * @return true if deleted, false otherwise
     */
    boolean deleteActionFromPolicyType(Long typeId, String actionName);

    /**
     * Looks up the TYPE_ID for a type name; throws a RuntimeException when no type has that name,
     * instead of returning an empty result.
     */
    Long getTypeIdByName(String policyType);
}
