package com.calvodex.ads.fw.common.risk.riskassessment;

import java.util.Collections;
import java.util.Map;

/**
 * Immutable description of one rule as read from a rule XML file. The string fields hold whatever
 * the registry passed, so absent XML attributes arrive as "" rather than null.
 */
public class RuleDefinition {

    private final String ruleId;

    private final String name;

    private final String description;

    private final String severity;

    private final String category;

    /**
     * RULE_TYPE value from the XML, while category holds the name resolved from RARuleCategory, or
     * "" when the key had no category in the same or an earlier file.
     */
    private final String categoryKey;

    private final String className;

    private final String resourceType;

    private final boolean active;

    private final boolean includeForAsset;

    private final boolean hostBased;

    private final String remediationKey;

    /**
     * Rule weightage for risk score calculation.
     * Valid range: 1-10.
     * Default: 5 (set in RuleRegistry when XML value is absent or invalid).
     */
    private final int weightage;

    /**
     * Map of all other non-empty XML attributes not mapped to the fields above.
     */
    private final Map<String, String> customAttributes;

    /**
     * The assessmentType argument is accepted but not stored in any field, so it cannot be read
     * back from the instance.
     */
    public RuleDefinition(String ruleId, String name, String description, String severity, String category,
                          String categoryKey, String className, String resourceType, String assessmentType, boolean active,
                          boolean includeForAsset, boolean hostBased, String remediationKey, int weightage,
                          Map<String, String> customAttributes) {
        this.ruleId = ruleId;
        this.name = name;
        this.description = description;
        this.severity = severity;
        this.category = category;
        this.categoryKey = categoryKey;
        this.className = className;
        this.resourceType = resourceType;
        this.active = active;
        this.includeForAsset = includeForAsset;
        this.hostBased = hostBased;
        this.remediationKey = remediationKey;
        this.weightage = weightage;
        // Stores an unmodifiable view, so getCustomAttribute never meets a null map; a null or
        // empty argument both become the shared empty map.
        this.customAttributes = (customAttributes != null && !customAttributes.isEmpty())
                ? Collections.unmodifiableMap(customAttributes)
                : Collections.emptyMap();
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getSeverity() {
        return severity;
    }

    public String getCategory() {
        return category;
    }

    public String getCategoryKey() {
        return categoryKey;
    }

    public String getClassName() {
        return className;
    }

    /** Resource type from RESOURCE_TYPE, may be empty. */
    public String getResourceType() {
        return resourceType;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isIncludeForAsset() {
        return includeForAsset;
    }

    public boolean isHostBased() {
        return hostBased;
    }

    public String getRemediationKey() {
        return remediationKey;
    }

    /**
     * Returns the rule weightage (1-10) used for risk score calculation.
     * Defaults to 5 when the XML attribute is absent or invalid.
     */
    public int getWeightage() {
        return weightage;
    }

    /**
     * Get a custom attribute value by name.
     *
     * @param name attribute name (case-sensitive, as defined in XML)
     * @return attribute value, or null if not found
     */
    public String getCustomAttribute(String name) {
        return customAttributes.get(name);
    }

    @Override
    public String toString() {
        // Shows only ruleId, name and class, so two rules differing in other fields print the
        // same.
        return "RuleDefinition{ruleId='" + ruleId + "', name='" + name + "', class='" + className + "'}";
    }
}
