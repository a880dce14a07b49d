/*
 * Declares the criteria-builder operations: resolving profile and criteria ids, loading field and
 * saved-criteria details, saving and deleting criteria, and turning a stored criteria into an
 * adventnet query Criteria, a criteriamatcher Criteria, a Boolean match or a string. Many methods
 * come as overloads that differ only in which optional inputs they accept, chiefly a JSONObject of
 * properties and a query Criteria. A stored criteria is identified by a Long id, and a profile by
 * its name, its id or both.
 */
package com.calvodex.ads.fw.criteriabuilder.service;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.criteriabuilder.modal.ADSCriteria;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface CriteriaService {

    Long getProfileId(String profileName) throws Exception;

    Long getCriteriaId(String profileName) throws Exception;

    Long generateCriteriaId(String profileName) throws Exception;

    /**
     * Takes a criteria id, unlike the profile-name lookups above it.
     */
    boolean isValidCriteria(Long criteriaId) throws Exception;

    JSONObject getCriteriaDetails(Long criteriaId) throws Exception;

    JSONObject getCriteriaDetails(Long criteriaId, JSONObject properties) throws Exception;

    /**
     * These overloads differ only in how the profile is identified (by name, by id or both), each
     * with an optional query Criteria.
     */
    JSONObject getCriteriaDetails(Long criteriaId, String profileName, Criteria criteria) throws Exception;

    JSONObject getCriteriaDetails(Long criteriaId, Long profileId, Criteria criteria) throws Exception;

    JSONObject getCriteriaDetails(Long criteriaId, String profileName, Long profileId, Criteria criteria) throws Exception;

    JSONObject getFieldDetails(String profileName) throws Exception;

    JSONObject getFieldDetails(String profileName, Criteria criteria) throws Exception;

    JSONObject getFieldDetails(Long criteriaId, String profileName, Long profileId, Criteria criteria) throws Exception;

    /**
     * Deletion accepts either a list of ids or a single id.
     */
    Boolean deleteCriteria(List<Long> criteriaGroupId) throws Exception;

    Boolean deleteCriteria(Long criteriaGroupId) throws Exception;

    JSONObject getSavedCriteria(Long criteriaGroupId) throws Exception;

    JSONObject getSavedCriteria(Long criteriaId, JSONObject properties) throws Exception;

    JSONObject getSavedCriteria(Long criteriaId, Criteria criteria, JSONObject properties) throws Exception;

    /**
     * The list form returns a Map from Long to JSONObject instead of a single object.
     */
    Map<Long, JSONObject> getSavedCriteria(List<Long> criteriaGroupIds) throws Exception;

    /**
     * shouldProcessFields decides whether field details are loaded and handed to the save; the
     * Long returned is the id reported by the storage layer.
     */
    Long saveCriteria(String profileName, Long profileId, Long criteriaId, Criteria criteria, JSONObject savedCriteria, JSONObject properties, boolean shouldProcessFields) throws Exception;

    /**
     * An ADSCriteria can be built from a stored id or from a JSONObject holding savedCriteria and
     * fieldDetails; the DB, JSON, apply and string methods take it as input.
     */
    ADSCriteria getCriteria(Long criteriaId) throws Exception;

    ADSCriteria getCriteria(Long criteriaId, JSONObject inputElegantProperty, Criteria criteria) throws Exception;

    ADSCriteria getCriteria(JSONObject elegantJson, JSONObject inputElegantProperty, Criteria criteria) throws Exception;

    Criteria getDBCriteria(Long criteriaId) throws Exception;

    Criteria getDBCriteria(Long criteriaId, JSONObject properties) throws Exception;

    Criteria getDBCriteria(Long criteriaId, JSONObject jsonProperties, Criteria criteria) throws Exception;

    Criteria getDBCriteria(JSONObject jsonObject) throws Exception;

    Criteria getDBCriteria(JSONObject savedObject, JSONObject jsonProperties, Criteria criteria) throws Exception;

    Criteria getDBCriteria(ADSCriteria adsCriteria, JSONObject filterableObject) throws Exception;

    /**
     * Fully qualified because this criteriamatcher Criteria shares its simple name with the
     * imported query Criteria returned by getDBCriteria.
     */
    com.calvodex.criteriamatcher.core.data.Criteria getJSONCriteria(Long criteriaId) throws Exception;

    com.calvodex.criteriamatcher.core.data.Criteria getJSONCriteria(Long criteriaId, JSONObject properties, Criteria criteria) throws Exception;

    /**
     * The id-based forms build the ADSCriteria themselves before matching it against
     * filterableObject.
     */
    Boolean applyCriteria(ADSCriteria adsCriteria, JSONObject filterableObject) throws Exception;

    Boolean applyCriteria(ADSCriteria adsCriteria, JSONObject filterableObject, JSONObject properties) throws Exception;

    Boolean applyCriteria(Long criteriaId, JSONObject filterableObject) throws Exception;

    Boolean applyCriteria(Long criteriaId, JSONObject filterableObject, JSONObject properties, Criteria criteria) throws Exception;

    /**
     * Takes a previous and a current criteria JSON, plus the same optional properties and query
     * Criteria as the other methods.
     */
    JSONObject compareCriteria(JSONObject prev, JSONObject curr, JSONObject properties, Criteria criteria) throws Exception;

    String getCriteriaString(Long criteriaId, JSONObject properties, Criteria criteria) throws Exception;

    String getCriteriaString(ADSCriteria adsCriteria, JSONObject properties) throws Exception;
}
