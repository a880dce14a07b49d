/*
 * Carries one template's client data with its template ID, an object ID and optional validation
 * info, and turns it into JSON or into Java-serialized form. The object ID may be null until
 * getOrGenerateUniqueId fills it in, which changes the object in place. JSON output uses the
 * TEMPLATE_ID, UUID, CLIENT_DATA and VALIDATION_INFO keys and drops null fields, and
 * isUserValueMap is never written to JSON. The default JSON form keeps only the CLIENT_DATA entry
 * of the client-data map, while the detailed form writes the whole map.
 */
package com.calvodex.wsmfw.apf.templates.datamanager.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.wsmfw.apf.templates.datamanager.utils.UUIDGeneratorHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class TemplateClientData implements Serializable {

    private static final long serialVersionUID = 5952527338144213917L;
    @JsonProperty("TEMPLATE_ID")
    private Long templateId;
    @JsonProperty("UUID")
    private Long uniqueId;
    @JsonProperty("CLIENT_DATA")
    private Map<String, Map<Long, Object>> templateClientData;
    @JsonIgnore
    private Map<Long, Boolean> isUserValueMap;
    @JsonProperty("VALIDATION_INFO")
    private Map<String, Object> validationObj;

    public TemplateClientData(Long templateId, Long uniqueId, Map<String, Map<Long, Object>> templateClientData, Map<Long, Boolean> isUserValueMap) {
        this.templateId = templateId;
        this.uniqueId = uniqueId;
        this.templateClientData = templateClientData;
        this.isUserValueMap = isUserValueMap;
    }

    public TemplateClientData(Long templateId, Long uniqueId, Map<String, Map<Long, Object>> templateClientData, Map<Long, Boolean> isUserValueMap, Map<String, Object> validationObj){
        this.templateId = templateId;
        this.uniqueId = uniqueId;
        this.templateClientData = templateClientData;
        this.isUserValueMap = isUserValueMap;
        this.validationObj = validationObj;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getUniqueId() {
        return uniqueId;
    }

    /**
     * Ignored by Jackson so that serializing does not call this getter and assign a new ID as a
     * side effect.
     */
    @JsonIgnore
    public Long getOrGenerateUniqueId() {
        if (Objects.isNull(uniqueId)) {
            uniqueId = UUIDGeneratorHelper.generateUniqueID();
        }
        return uniqueId;
    }

    /**
     * Same lazy assignment as above but with a generator instance; the persister calls this so the
     * ID is set before the object is written.
     */
    public Long getOrGenerateUniqueId(UUIDGeneratorHelper uuidGeneratorHelper) {
        if(Objects.isNull(uniqueId)) {
            uniqueId = uuidGeneratorHelper.generateUUID();
        }
        return uniqueId;
    }

    public Map<String, Map<Long, Object>> getTemplateClientData() {
        return templateClientData;
    }

    public Map<Long, Boolean> getIsUserValueMap() {
        return isUserValueMap;
    }

    public Map<String, Object> getValidationObj(){
        return validationObj;
    }

    private String serializeObject(TemplateClientData templateClientData, boolean isDetailed) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        try {
            if(isDetailed) {
                return objectMapper.writeValueAsString(templateClientData);
            } else {
                // Only the map's CLIENT_DATA entry is kept: a map with keys CLIENT_DATA and EXTRA
                // is written with CLIENT_DATA alone, and a missing entry becomes a null value in
                // the reduced map.
                final Map<String, Map<Long, Object>> reducedData = new HashMap<>() {{
                    put("CLIENT_DATA", templateClientData.getTemplateClientData().get("CLIENT_DATA"));
                }};
                // A copy is serialized, so this object's own map is left unchanged.
                final TemplateClientData reducedClientData = new TemplateClientData(templateClientData.getTemplateId(), templateClientData.getUniqueId(), reducedData, templateClientData.getIsUserValueMap(), templateClientData.getValidationObj());
                return objectMapper.writeValueAsString(reducedClientData);
            }
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public String toJSONString() {
        return this.toJSONString(Boolean.FALSE);
    }

    public String toJSONString(boolean getDetailed) {
        return this.serializeObject(this, getDetailed);
    }

    public JSONObject toJSON() {
        return this.toJSON(Boolean.FALSE);
    }

    public JSONObject toJSON(boolean getDetailed) {
        final String jsonString = this.serializeObject(this, getDetailed);
        // The Jackson output is parsed again into an org.json object, so both forms share the same
        // keys and the same reduction.
        return new JSONObject(jsonString);
    }

}
