package com.calvodex.wsmfw.ids.policy.management.repository;

import com.calvodex.criteriamatcher.core.data.Criteria;
import com.calvodex.wsmfw.ids.policy.model.ADSCriteriaDetails;

import java.util.List;

import org.json.JSONObject;

/**
 * Repository interface for managing criteria operations.
 * Handles criteria persistence, retrieval, and deletion that are associated with policy types.
 *
 */
public interface CriteriaRepository {

    /**
     * Saves criteria for a specific policy type and profile.
     * 
     * @param profileName the profile name
     * @param profileId the profile id
     * @param criteriaConfig The criteria configuration
     * @return the ID of the saved criteria
     */
    Long saveCriteria(String profileName, Long profileId, JSONObject criteriaConfig);

    /**
     * Updates existing criteria for a specific policy type and profile.
     * 
     * @param profileName the profile name
     * @param profileId the profile id
     * @param criteriaId The criteria ID
     * @param criteriaConfig The criteria configuration
     * @return the ID of the updated criteria
     */
    Long updateCriteria(String profileName, Long profileId, Long criteriaId, JSONObject criteriaConfig);

    /**
     * Retrieves criteria by ID.
     * 
     * @param criteriaId The criteria ID
     * @return the criteria object
     */
    Criteria getCriteria(Long criteriaId);

    /**
     * Retrieves the saved JSONObject criteria by ID.
     * 
     * @param criteriaId The criteria ID
     * @return the JSONObject criteria corresponding to the id
     */
    JSONObject getSavedCriteria(Long criteriaId);

    /**
     * Deletes criteria by IDs.
     * 
     * @param criteriaIds the list of criteria IDs to delete
     */
    void deleteCriteria(List<Long> criteriaIds);

    /**
     * Saves multiple criteria for supported profiles.
     * 
     * @param criteriaDetailsList the list of criteria details to save
     * @return the list of saved criteria IDs
     */
    List<Long> saveAllCriteria(List<ADSCriteriaDetails> criteriaDetailsList);

    /**
     * Updates multiple criteria for supported profiles.
     * 
     * @param criteriaDetailsList the list of criteria details to update
     * @return the list of updated criteria IDs
     */
    List<Long> updateAllCriteria(List<ADSCriteriaDetails> criteriaDetailsList);

    /**
     * Retrieves field details based on Load Handler .
     * @param profileName the AD Profile name to get the field details.
     * @return JSONObject the field details.
     */
    JSONObject getFieldDetails(String profileName);
}
