/*
 * Declares the per-entity assignment operations that APFIntegrationInterface.getInstanceForEntity
 * returns by name. They cover counts and detail queries by app config id and criteria JSON,
 * assigning and unassigning JSON arrays of entities, app-config mapping lookups, provisioning,
 * access-management task starts and entity creation.
 */
package com.calvodex.wsmfw.apf.integration.interfaces;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public interface APFEntityAssignmentInterface {

    public int getAssignedEntityCount(Long appConfigId);

    public JSONObject getAssignedEntityDetails(Long appConfigId, JSONObject criteriaJSON);

    public JSONObject getUnassignedEntityDetails(Long appConfigId, JSONObject criteriaJSON);

    public JSONObject getAllEntityDetails(JSONObject criteriaJSON);

    public boolean assignEntityDetails(Long appConfigId, JSONArray usersData);

    public boolean unassignEntityDetails(Long appConfigId, JSONArray entityIds);

    public boolean deleteEntityDetail(Long entityId);

    /**
     * ArrayList is raw here and in the next method, so element types are not checked at compile
     * time and callers must cast what they read.
     */
    ArrayList getEntityMappedAppConfigIds(Long entityId, ArrayList entityIds);

    ArrayList getMappedAppConfigIds(Long entityId);

    void handleUserProvisioning(Long entityId, JSONArray associatedApps, Long loggedInUserId, JSONArray status);

    /**
     * Returns a boxed Boolean, unlike the primitive boolean of the same-named method on
     * APFIntegrationInterface, so unboxing a null result throws NullPointerException.
     */
    Boolean isAppAssignedForEntity(Long appConfigId, Long entityId);

    /**
     * Declares throws Exception, so every caller must catch or rethrow a checked exception; the
     * CSV arrives as a JSONArray alongside separate mapping and options arrays.
     */
    public JSONObject initiateAccessMgmtTaskFromCSV(Long customerId, Long integId, String shortKey, String categoryName, JSONArray mapping, JSONArray csv, JSONArray options) throws Exception;

    JSONObject initiateAccessMgmtTask(Long customerId, Long integId, JSONArray userList, JSONObject taskDetailsJson, String taskName);

    void getAllSelectedEntities(Long appConfigId, JSONObject inputJSON, JSONArray usersArray, JSONArray attributeNames, JSONArray additionalAttributes, JSONArray groupIds);

    JSONObject getEntityResponseStats(Long loginID, Long appConfigId) throws Exception;

    JSONObject createEntities(JSONObject request);

    Long getUserEntityId(Long appConfigId, Long userId);
}
