/*
 * Holds one policy record: its action, type, associated users, criteria details, evaluation
 * criteria, audit fields and free-form custom attributes. It converts that record to and from
 * org.json objects. Instances are assembled through the nested Builder, whose build passes the
 * builder to the private constructor. The constructor copies the user ID list, dropping
 * duplicates, and also copies the criteria list and both JSON objects, so later edits to the
 * builder's lists and JSON do not reach the policy. toJson writes fields under the key constants,
 * optionally limited to a requested subset, and fromJson reads the same keys back into a Builder.
 * Apart from the custom attributes, every field is final once built.
 */
package com.calvodex.wsmfw.ids.policy.model;

import com.calvodex.criteriamatcher.core.data.Criteria;
import com.calvodex.wsmfw.ids.policy.util.CriteriaJsonConverter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Policy {

    /**
     * Key names shared by toJson and fromJson, so renaming one changes the JSON form in both
     * directions at once. The id, name and display_name keys are also reused inside the nested
     * policy_action object.
     */
    private static final String JSON_ID = "id";
    private static final String JSON_DISPLAY_NAME = "display_name";
    private static final String JSON_DESCRIPTION = "description";
    private static final String JSON_IS_ENABLED = "is_enabled";
    private static final String JSON_PRIORITY = "priority";
    private static final String JSON_POLICY_ACTION_ID = "policy_action_id";
    private static final String JSON_POLICY_ACTION_CONFIG = "policy_action_config";
    private static final String JSON_POLICY_ACTION = "policy_action";
    private static final String JSON_POLICY_TYPE_ID = "policy_type_id";
    private static final String JSON_POLICY_TYPE_NAME = "policy_type_name";
    private static final String JSON_POLICY_TYPE_DISPLAY_NAME = "policy_type_display_name";
    private static final String JSON_ACCESS_TYPE_FLAG = "access_type_flag";
    private static final String JSON_ASSOCIATED_USER_IDS = "associated_user_ids";
    private static final String JSON_ADS_CRITERIA_DETAILS = "ads_criteria_details";
    private static final String JSON_EVALUATION_CRITERIA = "evaluation_criteria";
    private static final String JSON_CREATED_TIME = "created_time";
    private static final String JSON_CREATED_USER_ID = "created_user_id";
    private static final String JSON_CREATED_USER_NAME = "created_user_name";
    private static final String JSON_LAST_MODIFIED_TIME = "last_modified_time";
    private static final String JSON_LAST_MODIFIED_USER_ID = "last_modified_user_id";
    private static final String JSON_LAST_MODIFIED_USER_NAME = "last_modified_user_name";
    private static final String JSON_CUSTOM_ATTRIBUTES = "custom_attributes";
    private static final String JSON_NAME = "name";
    private static final String JSON_HANDLER_CLASS = "handler_class";
    private static final String JSON_TYPE_ID = "type_id";
    private static final String JSON_CRITERIA_ID = "criteria_id";
    private static final String JSON_CRITERIA_CONFIG_DATA = "criteria_config_data";
    private static final String JSON_FLAT_CRITERIA_CONFIG_DATA = "flat_criteria_config_data";
    private static final String JSON_PROCESSING_ORDER = "processing_order";

    private final Long id;
    private final String displayName;
    private final String description;
    private final Boolean isEnabled;
    /**
     * Set only through the builder. Neither toJson nor fromJson carries it, so it is null on any
     * policy read from JSON.
     */
    private final Boolean isDefaultPolicy;
    private final Integer priority;

    private final Long policyActionId;
    /**
     * Never null after construction: the constructor stores a deep copy, or an empty object when
     * the builder had none.
     */
    private final JSONObject policyActionConfig;
    private final PolicyAction policyAction;

    private final Long policyTypeId;
    private final String policyTypeName;
    private final String policyTypeDisplayName;
    private final Integer accessTypeFlag;

    /**
     * Never null after construction and free of duplicates. The order follows the first occurrence
     * of each ID in the builder's list.
     */
    private final List<Long> associatedUserIds;
    /**
     * Never null after construction. The list is the policy's own, but its ADSCriteriaDetails
     * elements are the same instances the builder held.
     */
    private final List<ADSCriteriaDetails> adsCriteriaDetails;

    private final Criteria evaluationCriteria;

    private final Long createdTime;
    private final Long createdUserId;
    private final String createdUserName;
    private final Long lastModifiedTime;
    private final Long lastModifiedUserId;
    private final String lastModifiedUserName;

    /**
     * The one non-final field. setCustomAttributes can replace it, and getCustomAttributes hands
     * it out without copying.
     */
    private JSONObject customAttributes;

    private Policy(Builder builder) {
        this.id = builder.id;
        this.displayName = builder.displayName;
        this.description = builder.description;
        this.isEnabled = builder.isEnabled;
        this.isDefaultPolicy = builder.isDefaultPolicy;
        this.priority = builder.priority;
        this.policyActionId = builder.policyActionId;
        this.policyActionConfig = copyJson(builder.policyActionConfig);
        this.policyAction = builder.policyAction;
        this.policyTypeId = builder.policyTypeId;
        this.policyTypeName = builder.policyTypeName;
        this.policyTypeDisplayName = builder.policyTypeDisplayName;
        this.accessTypeFlag = builder.accessTypeFlag;
        // LinkedHashSet drops repeated IDs while keeping the first position of each. For example,
        // a builder list [5, 3, 5, 7] becomes [5, 3, 7], and a null list becomes an empty one.
        this.associatedUserIds = builder.associatedUserIds != null
                ? new ArrayList<>(new LinkedHashSet<>(builder.associatedUserIds))
                : new ArrayList<>();
        // Shallow copy: adding to the builder's list after build does not change this policy, but
        // the detail objects inside are shared.
        this.adsCriteriaDetails = builder.adsCriteriaDetails != null
                ? new ArrayList<>(builder.adsCriteriaDetails)
                : new ArrayList<>();
        this.evaluationCriteria = builder.evaluationCriteria;
        this.createdTime = builder.createdTime;
        this.createdUserId = builder.createdUserId;
        this.createdUserName = builder.createdUserName;
        this.lastModifiedTime = builder.lastModifiedTime;
        this.lastModifiedUserId = builder.lastModifiedUserId;
        this.lastModifiedUserName = builder.lastModifiedUserName;
        // Copied through a toString and parse round trip, so later puts on the builder's object
        // are not seen here. A null object gives an empty one.
        this.customAttributes = builder.customAttributes != null
                ? new JSONObject(builder.customAttributes.toString())
                : new JSONObject();
    }

    public Long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the boxed value, which is null when the builder never set it or the JSON lacked
     * is_enabled. Unboxing a null result throws NullPointerException.
     */
    public Boolean isEnabled() {
        return isEnabled;
    }

    public Boolean isDefaultPolicy() { return isDefaultPolicy; }

    public Integer getPriority() {
        return priority;
    }

    public Long getPolicyActionId() {
        return policyActionId;
    }

    /**
     * Returns a fresh deep copy on each call, so changes to the result never alter the policy.
     */
    public JSONObject getPolicyActionConfig() {
        return copyJson(policyActionConfig);
    }

    /**
     * Returns only the PolicyAction object. The action ID and config live in separate fields and
     * are not read from it.
     */
    public PolicyAction getPolicyActionMeta() {
        return policyAction;
    }

    public Long getPolicyTypeId() {
        return policyTypeId;
    }

    public String getPolicyTypeName() {
        return policyTypeName;
    }

    public String getPolicyTypeDisplayName() {
        return policyTypeDisplayName;
    }

    public Integer getAccessTypeFlag() {
        return accessTypeFlag;
    }

    /**
     * Returns a new list each time, so adding or removing IDs on the result leaves the policy
     * unchanged.
     */
    public List<Long> getAssociatedUserIds() {
        return new ArrayList<>(associatedUserIds);
    }

    /**
     * Returns a new list holding the same ADSCriteriaDetails instances the policy stores.
     */
    public List<ADSCriteriaDetails> getAdsCriteriaDetails() {
        return new ArrayList<>(adsCriteriaDetails);
    }

    /**
     * Returns the same Criteria instance given to the builder; it is not copied at construction or
     * here.
     */
    public Criteria getEvaluationCriteria(){
        return evaluationCriteria;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public Long getCreatedUserId() {
        return createdUserId;
    }

    public String getCreatedUserName() {
        return createdUserName;
    }

    public Long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public Long getLastModifiedUserId() {
        return lastModifiedUserId;
    }

    public String getLastModifiedUserName() {
        return lastModifiedUserName;
    }

    /**
     * Unlike getPolicyActionConfig, this returns the stored object itself. Puts on it change the
     * policy and what toJson later writes.
     */
    public JSONObject getCustomAttributes() {
        return customAttributes;
    }

    /**
     * Stores the given object by reference without copying. Null is accepted: toJson then skips
     * custom_attributes until addCustomAttribute creates a new object.
     */
    public void setCustomAttributes(JSONObject customAttributes) {
        this.customAttributes = customAttributes;
    }

    /**
     * Creates a fresh object first when setCustomAttributes has left the field null.
     */
    public void addCustomAttribute(String key, Object value) {
        if (customAttributes == null) {
            customAttributes = new JSONObject();
        }
        customAttributes.put(key, value);
    }

    public JSONObject toJson() {
        // Same as passing no field list: every field that has a value is written.
        return toJson(null);
    }

    /**
     * Builds a JSON object holding the keys named in fields, or every key when fields is null or
     * empty. Names that match no key are ignored, so ["id", "priority"] yields only those two
     * keys. Boxed values such as id go to put as Object, and org.json removes a key whose value is
     * null. Unset scalar fields are therefore absent rather than written as JSON null.
     */
    public JSONObject toJson(List<String> fields) {
        // Null here doubles as the "all fields" marker that every check below tests first.
        Set<String> requestedFields =
                (fields == null || fields.isEmpty()) ? null : new HashSet<>(fields);

        JSONObject json = new JSONObject();

        if (requestedFields == null || requestedFields.contains(JSON_ID)) {
            json.put(JSON_ID, id);
        }
        if (requestedFields == null || requestedFields.contains(JSON_DISPLAY_NAME)) {
            json.put(JSON_DISPLAY_NAME, displayName);
        }
        if (requestedFields == null || requestedFields.contains(JSON_DESCRIPTION)) {
            json.put(JSON_DESCRIPTION, description);
        }
        if (requestedFields == null || requestedFields.contains(JSON_IS_ENABLED)) {
            json.put(JSON_IS_ENABLED, isEnabled);
        }
        if (requestedFields == null || requestedFields.contains(JSON_PRIORITY)) {
            json.put(JSON_PRIORITY, priority);
        }
        if (requestedFields == null || requestedFields.contains(JSON_POLICY_ACTION_ID)) {
            json.put(JSON_POLICY_ACTION_ID, policyActionId);
        }
        // Present whenever it is selected, written as {} if no config was set, because copyJson
        // never returns null.
        if (requestedFields == null || requestedFields.contains(JSON_POLICY_ACTION_CONFIG)) {
            json.put(JSON_POLICY_ACTION_CONFIG, copyJson(policyActionConfig));
        }
        // Nested object filled from the PolicyAction getters, reusing the top-level id and
        // display_name keys. It is left out entirely when no action is set.
        if ((requestedFields == null || requestedFields.contains(JSON_POLICY_ACTION)) && policyAction != null) {
            JSONObject policyActionJSON = new JSONObject();
            policyActionJSON.put(JSON_ID, policyAction.getId());
            policyActionJSON.put(JSON_NAME, policyAction.getName());
            policyActionJSON.put(JSON_DISPLAY_NAME, policyAction.getDisplayName());
            policyActionJSON.put(JSON_HANDLER_CLASS, policyAction.getHandlerClass());
            policyActionJSON.put(JSON_TYPE_ID, policyAction.getTypeId());
            json.put(JSON_POLICY_ACTION, policyActionJSON);
        }
        if (requestedFields == null || requestedFields.contains(JSON_POLICY_TYPE_ID)) {
            json.put(JSON_POLICY_TYPE_ID, policyTypeId);
        }
        if (requestedFields == null || requestedFields.contains(JSON_POLICY_TYPE_NAME)) {
            json.put(JSON_POLICY_TYPE_NAME, policyTypeName);
        }
        if (requestedFields == null || requestedFields.contains(JSON_POLICY_TYPE_DISPLAY_NAME)) {
            json.put(JSON_POLICY_TYPE_DISPLAY_NAME, policyTypeDisplayName);
        }
        if (requestedFields == null || requestedFields.contains(JSON_ACCESS_TYPE_FLAG)) {
            json.put(JSON_ACCESS_TYPE_FLAG, accessTypeFlag);
        }
        if (requestedFields == null || requestedFields.contains(JSON_ASSOCIATED_USER_IDS)) {
            // Written even when no user is associated, as an empty array.
            json.put(JSON_ASSOCIATED_USER_IDS, new JSONArray(associatedUserIds));
        }
        // Left out when the list is empty. Each entry carries only criteria ID, both config
        // objects when non-null, and processing order; the Criteria and profile details are not
        // written. The config objects are put without copying, so the result shares them with the
        // detail.
        if ((requestedFields == null || requestedFields.contains(JSON_ADS_CRITERIA_DETAILS)) && adsCriteriaDetails != null && !adsCriteriaDetails.isEmpty()) {
            JSONArray criteriaArray = new JSONArray();
            for (ADSCriteriaDetails detail : adsCriteriaDetails) {
                JSONObject detailJSON = new JSONObject();
                detailJSON.put(JSON_CRITERIA_ID, detail.getCriteriaId());
                if (detail.getCriteriaConfigData() != null) {
                    detailJSON.put(JSON_CRITERIA_CONFIG_DATA, detail.getCriteriaConfigData());
                }
                if (detail.getFlatCriteriaConfigData() != null) {
                    detailJSON.put(JSON_FLAT_CRITERIA_CONFIG_DATA, detail.getFlatCriteriaConfigData());
                }
                detailJSON.put(JSON_PROCESSING_ORDER, detail.getProcessingOrder());
                criteriaArray.put(detailJSON);
            }
            json.put(JSON_ADS_CRITERIA_DETAILS, criteriaArray);
        }
        if ((requestedFields == null || requestedFields.contains(JSON_EVALUATION_CRITERIA)) && evaluationCriteria != null) {
            // Conversion is delegated to CriteriaJsonConverter; fromJson uses its counterpart for
            // the same key.
            json.put(JSON_EVALUATION_CRITERIA, CriteriaJsonConverter.toJson(evaluationCriteria));
        }
        if (requestedFields == null || requestedFields.contains(JSON_CREATED_TIME)) {
            json.put(JSON_CREATED_TIME, createdTime);
        }
        if (requestedFields == null || requestedFields.contains(JSON_CREATED_USER_ID)) {
            json.put(JSON_CREATED_USER_ID, createdUserId);
        }
        if (requestedFields == null || requestedFields.contains(JSON_CREATED_USER_NAME)) {
            json.put(JSON_CREATED_USER_NAME, createdUserName);
        }
        if (requestedFields == null || requestedFields.contains(JSON_LAST_MODIFIED_TIME)) {
            json.put(JSON_LAST_MODIFIED_TIME, lastModifiedTime);
        }
        if (requestedFields == null || requestedFields.contains(JSON_LAST_MODIFIED_USER_ID)) {
            json.put(JSON_LAST_MODIFIED_USER_ID, lastModifiedUserId);
        }
        if (requestedFields == null || requestedFields.contains(JSON_LAST_MODIFIED_USER_NAME)) {
            json.put(JSON_LAST_MODIFIED_USER_NAME, lastModifiedUserName);
        }
        // Written as a copy, and only when the object has at least one key, so {} custom
        // attributes produce no entry.
        if ((requestedFields == null || requestedFields.contains(JSON_CUSTOM_ATTRIBUTES)) && customAttributes != null && customAttributes.length() > 0) {
            json.put(JSON_CUSTOM_ATTRIBUTES, new JSONObject(customAttributes.toString()));
        }

        return json;
    }

    /**
     * Reads each known key into a Builder and returns the built policy; a null argument returns
     * null. A missing key leaves its field null, or empty for the user list, criteria details and
     * both JSON objects. The typed getters such as getLong and getString throw JSONException when
     * a value has another type, including JSON null under keys other than policy_action_config.
     */
    public static Policy fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        Builder builder = Policy.builder();

        if (json.has(JSON_ID)) {
            builder.id(json.getLong(JSON_ID));
        }
        if (json.has(JSON_DISPLAY_NAME)) {
            builder.displayName(json.getString(JSON_DISPLAY_NAME));
        }
        if (json.has(JSON_DESCRIPTION)) {
            builder.description(json.getString(JSON_DESCRIPTION));
        }
        if (json.has(JSON_IS_ENABLED)) {
            builder.isEnabled(json.getBoolean(JSON_IS_ENABLED));
        }
        if (json.has(JSON_PRIORITY)) {
            builder.priority(json.getInt(JSON_PRIORITY));
        }
        if (json.has(JSON_POLICY_ACTION_ID)) {
            builder.policyActionId(json.getLong(JSON_POLICY_ACTION_ID));
        }
        // A JSON null config is skipped, so the built policy falls back to an empty object through
        // copyJson.
        if (json.has(JSON_POLICY_ACTION_CONFIG) && !json.isNull(JSON_POLICY_ACTION_CONFIG)) {
            builder.policyActionConfig(json.getJSONObject(JSON_POLICY_ACTION_CONFIG));
        }
        // Each nested PolicyAction value is optional and passed as null when its key is absent.
        if (json.has(JSON_POLICY_ACTION)) {
            JSONObject policyActionJSON = json.getJSONObject(JSON_POLICY_ACTION);
            PolicyAction action = PolicyAction.builder()
                    .policyActionId(policyActionJSON.has(JSON_ID) ? policyActionJSON.getLong(JSON_ID) : null)
                    .name(policyActionJSON.has(JSON_NAME) ? policyActionJSON.getString(JSON_NAME) : null)
                    .displayName(policyActionJSON.has(JSON_DISPLAY_NAME) ? policyActionJSON.getString(JSON_DISPLAY_NAME) : null)
                    .actionHandlerClass(policyActionJSON.has(JSON_HANDLER_CLASS) ? policyActionJSON.getString(JSON_HANDLER_CLASS) : null)
                    .typeId(policyActionJSON.has(JSON_TYPE_ID) ? policyActionJSON.getLong(JSON_TYPE_ID) : null)
                    .build();
            builder.policyAction(action);
        }
        if (json.has(JSON_POLICY_TYPE_ID)) {
            builder.policyTypeId(json.getLong(JSON_POLICY_TYPE_ID));
        }
        if (json.has(JSON_POLICY_TYPE_NAME)) {
            builder.policyTypeName(json.getString(JSON_POLICY_TYPE_NAME));
        }
        if (json.has(JSON_POLICY_TYPE_DISPLAY_NAME)) {
            builder.policyTypeDisplayName(json.getString(JSON_POLICY_TYPE_DISPLAY_NAME));
        }
        if (json.has(JSON_ACCESS_TYPE_FLAG)) {
            builder.accessTypeFlag(json.getInt(JSON_ACCESS_TYPE_FLAG));
        }
        // IDs are added one by one; duplicates survive here and are removed by the constructor at
        // build time.
        if (json.has(JSON_ASSOCIATED_USER_IDS)) {
            JSONArray userIds = json.getJSONArray(JSON_ASSOCIATED_USER_IDS);
            for (int i = 0; i < userIds.length(); i++) {
                builder.addAssociatedUserId(userIds.getLong(i));
            }
        }
        // Restores only what toJson writes per entry: criteria ID, both config objects (shared
        // with json, not copied) and processing order. Criteria and profile details stay null.
        if (json.has(JSON_ADS_CRITERIA_DETAILS)) {
            JSONArray criteriaArray = json.getJSONArray(JSON_ADS_CRITERIA_DETAILS);
            List<ADSCriteriaDetails> detailsList = new ArrayList<>();
            for (int i = 0; i < criteriaArray.length(); i++) {
                JSONObject detailJSON = criteriaArray.getJSONObject(i);
                ADSCriteriaDetails.Builder detailBuilder = ADSCriteriaDetails.builder();
                if (detailJSON.has(JSON_CRITERIA_ID)) {
                    detailBuilder.criteriaId(detailJSON.getLong(JSON_CRITERIA_ID));
                }
                if (detailJSON.has(JSON_CRITERIA_CONFIG_DATA)) {
                    detailBuilder.criteriaConfigData(detailJSON.getJSONObject(JSON_CRITERIA_CONFIG_DATA));
                }
                if (detailJSON.has(JSON_FLAT_CRITERIA_CONFIG_DATA)) {
                    detailBuilder.flatCriteriaConfigData(detailJSON.getJSONObject(JSON_FLAT_CRITERIA_CONFIG_DATA));
                }
                if (detailJSON.has(JSON_PROCESSING_ORDER)) {
                    detailBuilder.processingOrder(detailJSON.getInt(JSON_PROCESSING_ORDER));
                }
                detailsList.add(detailBuilder.build());
            }
            builder.adsCriteriaDetails(detailsList);
        }
        if (json.has(JSON_EVALUATION_CRITERIA)) {
            builder.evaluationCriteria(CriteriaJsonConverter.fromJson(json.getJSONObject(JSON_EVALUATION_CRITERIA)));
        }
        if (json.has(JSON_CREATED_TIME)) {
            builder.createdTime(json.getLong(JSON_CREATED_TIME));
        }
        if (json.has(JSON_CREATED_USER_ID)) {
            builder.createdUserId(json.getLong(JSON_CREATED_USER_ID));
        }
        if (json.has(JSON_CREATED_USER_NAME)) {
            builder.createdUserName(json.getString(JSON_CREATED_USER_NAME));
        }
        if (json.has(JSON_LAST_MODIFIED_TIME)) {
            builder.lastModifiedTime(json.getLong(JSON_LAST_MODIFIED_TIME));
        }
        if (json.has(JSON_LAST_MODIFIED_USER_ID)) {
            builder.lastModifiedUserId(json.getLong(JSON_LAST_MODIFIED_USER_ID));
        }
        if (json.has(JSON_LAST_MODIFIED_USER_NAME)) {
            builder.lastModifiedUserName(json.getString(JSON_LAST_MODIFIED_USER_NAME));
        }
        if (json.has(JSON_CUSTOM_ATTRIBUTES)) {
            // The constructor copies this object, so the returned policy does not share it with
            // json.
            builder.customAttributes(json.getJSONObject(JSON_CUSTOM_ATTRIBUTES));
        }

        return builder.build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Deep-copies by serializing to a string and parsing it back. Null yields a new empty object,
     * so callers never receive null.
     */
    private static JSONObject copyJson(JSONObject json) {
        return json == null ? new JSONObject() : new JSONObject(json.toString());
    }

    /**
     * Mutable collector for Policy fields; every setter stores its argument by reference and
     * returns the builder for chaining. Nothing is validated, so unset fields stay null, or become
     * empty collections and objects in the policy. build can be called more than once, each time
     * copying the user list, criteria list and both JSON objects afresh.
     */
    public static class Builder {
        private Long id;
        private String displayName;
        private String description;
        private Boolean isEnabled;
        private Boolean isDefaultPolicy;
        private Integer priority;
        private Long policyActionId;
        private JSONObject policyActionConfig;
        private PolicyAction policyAction;
        private Long policyTypeId;
        private String policyTypeName;
        private String policyTypeDisplayName;
        private Integer accessTypeFlag;
        private List<Long> associatedUserIds;
        private List<Long> associatedCriteriaIds;
        private List<ADSCriteriaDetails> adsCriteriaDetails;
        private Criteria evaluationCriteria;
        private Long createdTime;
        private Long createdUserId;
        private String createdUserName;
        private Long lastModifiedTime;
        private Long lastModifiedUserId;
        private String lastModifiedUserName;
        private JSONObject customAttributes;

        public Builder id(Long id) {
            this.id = id;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder isEnabled(Boolean isEnabled) {
            this.isEnabled = isEnabled;
            return this;
        }

        public Builder isDefaultPolicy(Boolean isDefaultPolicy) {
            this.isDefaultPolicy = isDefaultPolicy;
            return this;
        }

        public Builder priority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder policyActionId(Long policyActionId) {
            this.policyActionId = policyActionId;
            return this;
        }

        public Builder policyActionConfig(JSONObject policyActionConfig) {
            this.policyActionConfig = policyActionConfig;
            return this;
        }

        public Builder policyAction(PolicyAction policyAction) {
            this.policyAction = policyAction;
            return this;
        }

        public Builder policyTypeId(Long policyTypeId) {
            this.policyTypeId = policyTypeId;
            return this;
        }

        public Builder policyTypeName(String policyTypeName) {
            this.policyTypeName = policyTypeName;
            return this;
        }

        public Builder policyTypeDisplayName(String policyTypeDisplayName) {
            this.policyTypeDisplayName = policyTypeDisplayName;
            return this;
        }

        public Builder accessTypeFlag(Integer accessTypeFlag) {
            this.accessTypeFlag = accessTypeFlag;
            return this;
        }

        public Builder associatedUserIds(List<Long> userIds) {
            this.associatedUserIds = userIds;
            return this;
        }

        /**
         * Creates a list on first use. If associatedUserIds was given a list earlier, entries go
         * into that same list object. Repeated IDs are kept here and dropped at build.
         */
        public Builder addAssociatedUserId(Long userId) {
            if (this.associatedUserIds == null) {
                this.associatedUserIds = new ArrayList<>();
            }
            this.associatedUserIds.add(userId);
            return this;
        }

        public Builder associatedCriteriaIds(List<Long> associatedCriteriaIds) {
            this.associatedCriteriaIds = associatedCriteriaIds;
            return this;
        }

        public Builder addCriteriaId(Long criteriaId) {
            if (this.associatedCriteriaIds == null) {
                this.associatedCriteriaIds = new ArrayList<>();
            }
            this.associatedCriteriaIds.add(criteriaId);
            return this;
        }

        public Builder adsCriteriaDetails(List<ADSCriteriaDetails> associatedCriteria) {
            this.adsCriteriaDetails = associatedCriteria;
            return this;
        }

        /**
         * Same lazy pattern as addAssociatedUserId. The order of adds is the order toJson writes
         * the entries.
         */
        public Builder addAdsCriteriaDetails(ADSCriteriaDetails criteriaDetail) {
            if (this.adsCriteriaDetails == null) {
                this.adsCriteriaDetails = new ArrayList<>();
            }
            this.adsCriteriaDetails.add(criteriaDetail);
            return this;
        }

        public Builder evaluationCriteria(Criteria evaluationCriteria) {
            this.evaluationCriteria = evaluationCriteria;
            return this;
        }

        public Builder createdTime(Long createdTime) {
            this.createdTime = createdTime;
            return this;
        }

        public Builder createdUserId(Long createdUserId) {
            this.createdUserId = createdUserId;
            return this;
        }

        public Builder createdUserName(String createdUserName) {
            this.createdUserName = createdUserName;
            return this;
        }

        public Builder lastModifiedTime(Long lastModifiedTime) {
            this.lastModifiedTime = lastModifiedTime;
            return this;
        }

        public Builder lastModifiedUserId(Long lastModifiedUserId) {
            this.lastModifiedUserId = lastModifiedUserId;
            return this;
        }

        public Builder lastModifiedUserName(String lastModifiedUserName) {
            this.lastModifiedUserName = lastModifiedUserName;
            return this;
        }

        public Builder customAttributes(JSONObject customAttributes) {
            this.customAttributes = customAttributes;
            return this;
        }

        /**
         * Puts into the object given to customAttributes when one was set. build copies it, so
         * later puts do not reach policies already built.
         */
        public Builder addCustomAttribute(String key, Object value) {
            if (this.customAttributes == null) {
                this.customAttributes = new JSONObject();
            }
            this.customAttributes.put(key, value);
            return this;
        }

        public Policy build() {
            return new Policy(this);
        }
    }
}
