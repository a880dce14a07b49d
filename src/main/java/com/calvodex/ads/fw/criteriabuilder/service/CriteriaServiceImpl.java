/*
 * Implements the criteria service by delegating to three collaborators. The profile service
 * resolves profile ids and builds field details, the storage service handles ids, saved criteria,
 * saves, deletes and the ADSCriteria used for applying, and the processor turns an ADSCriteria
 * into a query Criteria, a criteriamatcher Criteria, a Boolean match or a string. Most public
 * overloads fill in defaults, an empty JSONObject for properties and null for Criteria, and funnel
 * into one fuller overload. The usual path is criteria id, then storage builds an ADSCriteria,
 * then the processor consumes it. compareCriteria additionally requires the storage service to be
 * an ElegantStorageService.
 */
package com.calvodex.ads.fw.criteriabuilder.service;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.criteriabuilder.modal.ADSCriteria;
import com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.CriteriaProcessorService;
import com.calvodex.ads.fw.criteriabuilder.service.profileservice.CriteriaProfileService;
import com.calvodex.ads.fw.criteriabuilder.service.storageservice.CriteriaStorageService;
import com.calvodex.ads.fw.criteriabuilder.service.storageservice.ElegantStorageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CriteriaServiceImpl implements CriteriaService {
    private final CriteriaProfileService criteriaProfileService;
    private final CriteriaStorageService criteriaStorageService;
    private final CriteriaProcessorService criteriaProcessor;

    /**
     * The three collaborators are stored as given and shared by every call on this instance.
     */
    public CriteriaServiceImpl(CriteriaProfileService criteriaProfileService, CriteriaStorageService criteriaStorageService, CriteriaProcessorService criteriaProcessor) {
        this.criteriaProfileService = criteriaProfileService;
        this.criteriaStorageService = criteriaStorageService;
        this.criteriaProcessor = criteriaProcessor;
    }

    @Override
    public Long getProfileId(String profileName) throws Exception {
        return criteriaProfileService.getProfileId(profileName);
    }

    @Override
    public Long getCriteriaId(String profileName) throws Exception {
        return criteriaStorageService.getCriteriaId(profileName);
    }

    @Override
    public Long generateCriteriaId(String profileName) throws Exception {
        // The profile name is resolved to an id through the profile service first, because storage
        // generates ids per profile id.
        Long profileId = this.getProfileId(profileName);
        return criteriaStorageService.generateCriteriaId(profileId);
    }

    @Override
    public boolean isValidCriteria(Long criteriaGroupId) throws Exception {
        return criteriaStorageService.isValidCriteria(criteriaGroupId);
    }

    @Override
    public JSONObject getCriteriaDetails(Long criteriaId, String profileName, Long profileId, Criteria criteria) throws Exception {
        // Public entry with profile inputs; it supplies a fresh empty properties object to the
        // private form.
        return getCriteriaDetails(criteriaId, profileName, profileId, criteria, new JSONObject());
    }

    @Override
    public JSONObject getCriteriaDetails(Long criteriaId, JSONObject properties) throws Exception {
        // Passes null profile name, id and Criteria, so the profile id must come from the saved
        // record; otherwise getProfileId is called with a null name.
        return getCriteriaDetails(criteriaId, null, null, null, properties);
    }

    /**
     * Returns a JSONObject with two keys, "savedCriteria" and "fieldDetails", the same shape that
     * getCriteria(JSONObject, ...) reads back. It loads the saved criteria, makes sure it carries
     * a profileId, loads field details for that profile, and prunes invalid entries when the saved
     * record is flagged invalid.
     */
    private JSONObject getCriteriaDetails(Long criteriaId, String profileName, Long profileId, Criteria criteria, JSONObject properties) throws Exception {
        JSONObject result = new JSONObject();
        JSONObject savedCriteria = getSavedCriteria(criteriaId, criteria, properties);
        result.put("savedCriteria", savedCriteria);
        // Precedence for the profile id is the saved record first, then the profileId argument,
        // then a lookup by name. For example, if the record holds 7 and the argument is 3, 7 is
        // used and the argument is overwritten.
        if(!savedCriteria.has("profileId")) {
            if (profileId == null) {
                profileId = getProfileId(profileName);
            }
            savedCriteria.put("profileId", profileId);
        } else {
            profileId = savedCriteria.getLong("profileId");
        }
        // Get Field Details
        JSONObject fieldDetails = getFieldDetails(criteriaId, profileName, profileId, criteria, false, properties);
        result.put("fieldDetails", fieldDetails);
        // getBoolean throws when "isValid" is missing, so the storage layer's saved record must
        // always carry that key.
        if (!savedCriteria.getBoolean("isValid")) {
            // Field details are turned into a map keyed by Long, which the storage service checks
            // the saved criteria against before removing entries.
            Map<Long, JSONObject> fieldInfoMap = criteriaProfileService.getFieldInfoList(fieldDetails);
            criteriaStorageService.removeInvalidCriteria(savedCriteria, fieldInfoMap);
        }
        return result;
    }

    @Override
    public JSONObject getCriteriaDetails(Long criteriaId) throws Exception {
        // Chains through the four-argument form, which adds the empty properties object.
        return getCriteriaDetails(criteriaId, null, null, null);
    }

    @Override
    public JSONObject getCriteriaDetails(Long criteriaId, String profileName, Criteria criteria) throws Exception {
        return getCriteriaDetails(criteriaId, profileName, null, criteria);
    }

    @Override
    public JSONObject getCriteriaDetails(Long criteriaId, Long profileId, Criteria criteria) throws Exception {
        return getCriteriaDetails(criteriaId, null, profileId, criteria);
    }

    @Override
    public JSONObject getFieldDetails(String profileName) throws Exception {
        // No criteria id or profile id is known here, so field details are resolved from the
        // profile name alone.
        return getFieldDetails(null, profileName, null, null);
    }

    @Override
    public JSONObject getFieldDetails(String profileName, Criteria criteria) throws Exception {
        return getFieldDetails(null, profileName, null, criteria);
    }

    @Override
    public JSONObject getFieldDetails(Long criteriaId, String profileName, Long profileId, Criteria criteria) throws Exception {
        // Public callers never request apply values; only saveCriteria passes true for
        // shouldRetrieveApplyValues.
        return getFieldDetails(criteriaId, profileName, profileId, criteria, false, new JSONObject());
    }

    private JSONObject getFieldDetails(Long criteriaId, String profileName, Long profileId, Criteria criteria, boolean shouldRetrieveApplyValues, JSONObject properties) throws Exception {
        return criteriaProfileService.getFieldDetails(criteriaId, profileName, profileId, criteria, shouldRetrieveApplyValues, properties);
    }

    @Override
    public Boolean deleteCriteria(List<Long> criteriaIds) throws Exception {
        return criteriaStorageService.deleteCriteria(criteriaIds);
    }

    @Override
    public Boolean deleteCriteria(Long criteriaId) throws Exception {
        // A single id is wrapped in a one-element list so that deletion follows one storage path.
        List<Long> criteriaIds = new ArrayList<>();
        criteriaIds.add(criteriaId);
        return deleteCriteria(criteriaIds);
    }

    @Override
    public JSONObject getSavedCriteria(Long criteriaGroupId, Criteria criteria, JSONObject properties) throws Exception {
        return criteriaStorageService.getSavedCriteria(criteriaGroupId, criteria, properties);
    }

    @Override
    public Map<Long, JSONObject> getSavedCriteria(List<Long> criteriaGroupIds) throws Exception {
        // The batch read uses no query Criteria and an empty properties object for every id.
        return criteriaStorageService.getSavedCriteria(criteriaGroupIds, null, new JSONObject());
    }

    @Override
    public JSONObject getSavedCriteria(Long criteriaGroupId) throws Exception {
        return this.getSavedCriteria(criteriaGroupId, null, new JSONObject());
    }

    @Override
    public JSONObject getSavedCriteria(Long criteriaId, JSONObject properties) throws Exception {
        return this.getSavedCriteria(criteriaId, null, properties);
    }

    @Override
    public Long saveCriteria(String profileName, Long profileId, Long criteriaId, Criteria criteria, JSONObject jsonSavedCriteria, JSONObject properties, boolean shouldProcessFields) throws Exception {
        // Replaced here so that both getFieldDetails and the storage save receive a non-null
        // properties object.
        if (properties == null) {
            properties = new JSONObject();
        }

        JSONObject availableFieldsMap = null;
        JSONObject fieldDataMap = null;
        // When false, both maps stay null and reach the storage save as null. When true, field
        // details must contain availableFields.fieldsMap and custom.operators, or getJSONObject
        // throws.
        if (shouldProcessFields) {
            JSONObject fieldDetails = getFieldDetails(criteriaId, profileName, profileId, criteria, true, properties);
            availableFieldsMap = fieldDetails.getJSONObject("availableFields").getJSONObject("fieldsMap");
            fieldDataMap = fieldDetails.getJSONObject("custom").getJSONObject("operators");
        }
        return criteriaStorageService.saveCriteria(jsonSavedCriteria, availableFieldsMap, fieldDataMap, properties, shouldProcessFields, criteria);
    }

    @Override
    public ADSCriteria getCriteria(Long criteriaGroupId) throws Exception {
        // Defaults to empty properties and no query Criteria.
        return getCriteria(criteriaGroupId, new JSONObject(), null);
    }

    @Override
    public ADSCriteria getCriteria(Long criteriaId, JSONObject customProperties, Criteria criteria) throws Exception {
        return criteriaStorageService.getCriteriaDetailsForApply(criteriaId, customProperties, criteria);
    }

    @Override
    public ADSCriteria getCriteria(JSONObject criteriaJSONObject, JSONObject customProperties, Criteria criteria) throws Exception {
        // Expects the two-key shape produced by getCriteriaDetails, and throws if "savedCriteria"
        // or "fieldDetails" is absent.
        return criteriaStorageService.getCriteriaDetailsForApply(criteriaJSONObject.getJSONObject("savedCriteria"), criteriaJSONObject.getJSONObject("fieldDetails"), customProperties, criteria);
    }

    @Override
    public Criteria getDBCriteria(Long criteriaId) throws Exception {
        return getDBCriteria(criteriaId, new JSONObject(), null);
    }

    @Override
    public Criteria getDBCriteria(Long criteriaId, JSONObject customProperties) throws Exception {
        return getDBCriteria(criteriaId, customProperties, null);
    }

    @Override
    public Criteria getDBCriteria(Long criteriaId, JSONObject customProperties, Criteria criteria) throws Exception {
        // customProperties serves twice: once to build the ADSCriteria and again as the
        // filterableObject passed to the processor.
        return getDBCriteria(getCriteria(criteriaId, customProperties, criteria), customProperties);
    }

    @Override
    public Criteria getDBCriteria(JSONObject criteriaJSONObject) throws Exception {
        return getDBCriteria(criteriaJSONObject, new JSONObject(), null);
    }

    @Override
    public Criteria getDBCriteria(JSONObject criteriaJSONObject, JSONObject customProperties, Criteria criteria) throws Exception {
        // Same pattern as the id-based form, except that the ADSCriteria is built from an already
        // loaded criteria JSON.
        return getDBCriteria(getCriteria(criteriaJSONObject, customProperties, criteria), customProperties);
    }

    @Override
    public Criteria getDBCriteria(ADSCriteria adsCriteria, JSONObject filterableObject) throws Exception {
        return criteriaProcessor.getDBCriteria(adsCriteria, filterableObject);
    }

    @Override
    public com.calvodex.criteriamatcher.core.data.Criteria getJSONCriteria(Long criteriaGroupId) throws Exception {
        return getJSONCriteria(criteriaGroupId, new JSONObject(), null);
    }

    @Override
    public com.calvodex.criteriamatcher.core.data.Criteria getJSONCriteria(Long criteriaId, JSONObject customProperties, Criteria criteria) throws Exception {
        // Builds the ADSCriteria from storage, then passes the same properties to the processor,
        // as getDBCriteria does.
        return criteriaProcessor.getJSONCriteria(getCriteria(criteriaId, customProperties, criteria), customProperties);
    }

    @Override
    public Boolean applyCriteria(ADSCriteria adsCriteria, JSONObject filterableObject) throws Exception {
        return applyCriteria(adsCriteria, filterableObject, new JSONObject());
    }

    @Override
    public Boolean applyCriteria(ADSCriteria adsCriteria, JSONObject filterableObject, JSONObject customProperties) throws Exception {
        // A null properties object is replaced with an empty one just before the processor call.
        return criteriaProcessor.applyCriteria(adsCriteria, filterableObject, customProperties == null ? new JSONObject() : customProperties);
    }

    @Override
    public Boolean applyCriteria(Long criteriaId, JSONObject filterableObject, JSONObject customProperties, Criteria criteria) throws Exception {
        // A null customProperties reaches getCriteria unchanged; only the apply step below
        // receives an empty object in its place.
        return applyCriteria(getCriteria(criteriaId, customProperties, criteria), filterableObject, customProperties);
    }

    @Override
    public Boolean applyCriteria(Long criteriaId, JSONObject filterableObject) throws Exception {
        return applyCriteria(criteriaId, filterableObject, new JSONObject(), null);
    }

    @Override
    public JSONObject compareCriteria(JSONObject prev, JSONObject curr, JSONObject customProperties, Criteria criteria) throws Exception {
        // The cast throws ClassCastException when the injected storage service is not an
        // ElegantStorageService.
        ElegantStorageService elegant = (ElegantStorageService) this.criteriaStorageService;
        return elegant.compareCriteria(prev, curr, customProperties, criteria);
    }

    @Override
    public String getCriteriaString(Long criteriaId, JSONObject customProperties, Criteria criteria) throws Exception {
        // Builds the ADSCriteria from the stored id, then renders it through the processor with
        // the same properties.
        return getCriteriaString(getCriteria(criteriaId, customProperties, criteria), customProperties);
    }

    @Override
    public String getCriteriaString(ADSCriteria adsCriteria, JSONObject customProperties) throws Exception {
        return criteriaProcessor.getCriteriaString(adsCriteria, customProperties);
    }
}
