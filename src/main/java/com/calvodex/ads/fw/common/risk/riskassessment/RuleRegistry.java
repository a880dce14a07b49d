package com.calvodex.ads.fw.common.risk.riskassessment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * Loads all RA XML rule files from {@code conf/riskassessment/rules/} (including sub-directories)
 * and builds multiple indexes for fast lookup.
 * <p>
 * <b>Multi-file support:</b> iterates over every {@code *_rules.xml} file found.
 * Each file is expected to have a {@code RAConfigurations} root element; files without it are skipped.
 * Rules, categories, and policies from all files are merged into a single registry.
 * <p>
 * <b>Three key relationships:</b>
 * <ol>
 *   <li>Rule ID → RuleDefinition  (byRuleId)</li>
 *   <li>Policy name → List of RuleDefinitions  (byPolicy)</li>
 *   <li>Category key → Category name  (categoryKeyToName)</li>
 * </ol>
 * <p>
 * Thread-safe: loaded once via double-checked locking and never modified.
 */
public class RuleRegistry {

    private static final Logger LOGGER = Logger.getLogger(RuleRegistry.class.getName());

    private static final String RA_CONF_DIR = "conf"
            + File.separator + "riskassessment"
            + File.separator + "rules";

    /**
     * Core (non-custom) attribute names that are mapped to RuleDefinition fields.
     * All other attributes go into customAttributes map.
     */
    private static final Set<String> CORE_RULE_ATTRS = new HashSet<>(Arrays.asList(
            "UNIQUE_RULE_ID", "RULE_NAME", "RULE_DESCRIPTION", "RULE_SEVERITY",
            "RULE_TYPE", "RULE_CLASS_NAME", "RESOURCE_TYPE", "ASSESSMENT_TYPE",
            "IS_ACTIVE", "INCLUDE_FOR_ASSET", "IS_HOST_BASED", "REMEDIATION_KEY",
            "RULE_WEIGHTAGE"));

    /** Default weightage when XML attribute is absent or invalid. */
    private static final int DEFAULT_WEIGHTAGE = 5;

    private static volatile RuleRegistry instance;

    private final Map<String, RuleDefinition> byRuleId;
    private final Map<String, List<RuleDefinition>> byPolicy;
    private final Map<String, String> categoryKeyToName;
    private final Set<String> allCategories;

    private RuleRegistry(Map<String, RuleDefinition> byRuleId,
                         Map<String, List<RuleDefinition>> byPolicy,
                         Map<String, String> categoryKeyToName,
                         Set<String> allCategories) {
        this.byRuleId = byRuleId;
        this.byPolicy = byPolicy;
        this.categoryKeyToName = categoryKeyToName;
        this.allCategories = allCategories;
    }

    // -----------------------------------------------------------------------
    // Singleton access — thread-safe via double-checked locking
    // -----------------------------------------------------------------------

    public static RuleRegistry getInstance() {
        // Needs instance to be volatile so other threads see a fully built registry; load runs at
        // most once per class loader.
        if (instance == null) {
            synchronized (RuleRegistry.class) {
                if (instance == null) {
                    instance = load();
                }
            }
        }
        return instance;
    }

    // -----------------------------------------------------------------------
    // Lookup methods (all read-only — safe to call from any thread)
    // -----------------------------------------------------------------------

    public RuleDefinition getRule(String uniqueRuleId) {
        return byRuleId.get(uniqueRuleId);
    }

    public List<RuleDefinition> getRulesForPolicy(String policyName) {
        return byPolicy.getOrDefault(policyName, Collections.emptyList());
    }

    public Set<String> getAllCategories() {
        return allCategories;
    }

    /**
     * Returns rule IDs (lower-cased) that are evaluated per-resource at asset level.
     * Driven by {@code INCLUDE_FOR_ASSET} flag from the XML.
     *
     * @param policyName the policy name
     * @return list of rule IDs with includeForAsset = true
     */
    public List<String> getAssetRuleIds(String policyName) {
        List<RuleDefinition> policyRules = getRulesForPolicy(policyName);
        List<String> ids = new ArrayList<>();
        for (RuleDefinition rule : policyRules) {
            if (rule.isIncludeForAsset()) {
                // Lower-cases the ids, so callers must compare against lower-cased ids.
                ids.add(rule.getRuleId().toLowerCase());
            }
        }
        return ids;
    }

    /**
     * Resolve rule category key to human-readable name from RARuleCategory.
     * The key is upper-cased before lookup.
     *
     * @param categoryKey the CATEGORY_KEY from XML
     * @return human-readable category name, the key itself if not found, or "" if the key is null
     */
    public String resolveCategoryName(String categoryKey) {
        if (categoryKey == null) return "";
        // The key is upper-cased before lookup, so keys stored in lower case never match and the
        // original key is returned.
        return categoryKeyToName.getOrDefault(categoryKey.toUpperCase(), categoryKey);
    }

    /**
     * Returns all rules that have the given custom attribute set to a non-empty value.
     *
     * @param attributeName custom attribute name (case-sensitive, as defined in XML)
     * @return map of ruleId → attributeValue for all rules that have this attribute; never null
     */
    public Map<String, String> getCustomAttribute(String attributeName) {
        if (attributeName == null || attributeName.isEmpty()) return Collections.emptyMap();
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, RuleDefinition> e : byRuleId.entrySet()) {
            String v = e.getValue().getCustomAttribute(attributeName);
            // Entries come out in rule load order because byRuleId is a LinkedHashMap.
            if (v != null && !v.isEmpty()) result.put(e.getKey(), v);
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Returns the custom attribute value for a specific rule, or null if absent.
     *
     * @param ruleId        unique rule ID
     * @param attributeName custom attribute name (case-sensitive, as defined in XML)
     * @return attribute value, or null if rule not found or attribute not present
     */
    public String getCustomAttribute(String ruleId, String attributeName) {
        RuleDefinition rule = byRuleId.get(ruleId);
        return rule == null ? null : rule.getCustomAttribute(attributeName);
    }

    // -----------------------------------------------------------------------
    // Loader
    // -----------------------------------------------------------------------

    private static RuleRegistry load() {
        // Without the server.home property the rule directory is resolved against the working
        // directory.
        String serverHome = System.getProperty("server.home", ".");
        File raDir = new File(serverHome, RA_CONF_DIR);

        LOGGER.log(Level.INFO, "Loading rule definitions from: {0}", raDir.getAbsolutePath());

        Map<String, RuleDefinition> byRuleId = new LinkedHashMap<>();
        Map<String, List<RuleDefinition>> byPolicy = new LinkedHashMap<>();
        Map<String, String> categoryKeyToName = new LinkedHashMap<>();

        int ruleCount = 0;
        Set<String> allCategories = new LinkedHashSet<>();

        // ── Iterate over all *_rules.xml files in the directory tree ────────────
        List<File> xmlFiles = new ArrayList<>();
        collectXmlFiles(raDir, xmlFiles);

            // Files are processed one by one in collection order, and duplicates are resolved in
            // that order.
            for (File xmlFile : xmlFiles) {
                try {
                    String xmlContent = new String(Files.readAllBytes(Paths.get(xmlFile.getAbsolutePath())));
                    // The second argument keeps every attribute value as a string, so "007" or
                    // "true" are not turned into numbers or booleans before the optString reads.
                    JSONObject doc = XML.toJSONObject(xmlContent, true);

                    JSONObject root = doc.optJSONObject("RAConfigurations");
                    if (root == null) {
                        LOGGER.log(Level.WARNING, "No {0} root in {1} — skipping",
                                new Object[]{"RAConfigurations", xmlFile.getName()});
                        continue;
                    }

                    ruleCount += loadFromJson(root, byRuleId, byPolicy, categoryKeyToName, allCategories);
                    LOGGER.log(Level.INFO, "Loaded from {0}", xmlFile.getName());

                } catch (Exception e) {
                    // A bad file is logged and skipped; rules, categories and policies it added
                    // before failing stay in the shared maps.
                    LOGGER.log(Level.SEVERE, "Failed to load rule definitions from: " + xmlFile.getAbsolutePath(), e);
                }
            }

        LOGGER.log(Level.INFO,
                "Total loaded: {0} rules, {1} categories, {2} policies from {3} XML files",
                new Object[]{ruleCount, allCategories.size(), byPolicy.size(), xmlFiles.size()});
        // If no files are found or all fail, the registry is empty rather than null, and load is
        // never retried.
        return new RuleRegistry(
                Collections.unmodifiableMap(byRuleId),
                Collections.unmodifiableMap(byPolicy),
                Collections.unmodifiableMap(categoryKeyToName),
                Collections.unmodifiableSet(allCategories));
    }

    /**
     * JSONObject.optJSONArray returns null when a key has a single value (not an array).
     * This helper always returns a JSONArray — wrapping a single value if needed.
     */
    private static JSONArray asArray(JSONObject parent, String key) {
        Object v = parent.opt(key);
        if (v == null) return new JSONArray();
        if (v instanceof JSONArray) return (JSONArray) v;
        // Wraps a single element, so one RARule and many RARule elements are handled by the same
        // loop.
        return new JSONArray().put(v);
    }

    /**
     * Parses a rule weightage string from the XML attribute.
     * Valid range: 1-10. Returns {@link #DEFAULT_WEIGHTAGE} (5) if absent, blank, unparsable or out-of-range.
     */
    private static int parseWeightage(String raw) {
        if (raw == null || raw.isEmpty()) return DEFAULT_WEIGHTAGE;
        try {
            // Trims the value, so " 7 " gives 7; 0, 11 or "abc" give 5.
            int v = Integer.parseInt(raw.trim());
            return (v >= 1 && v <= 10) ? v : DEFAULT_WEIGHTAGE;
        } catch (NumberFormatException e) {
            return DEFAULT_WEIGHTAGE;
        }
    }

    /**
     * Recursively collects all {@code *_rules.xml} files from the given directory and all sub-dirs.
     */
    private static void collectXmlFiles(File dir, List<File> result) {
        if (dir == null || !dir.isDirectory()) return;

        File[] files = dir.listFiles();
        if (files == null) return;

        for (File f : files) {
            if (f.isDirectory()) {
                collectXmlFiles(f, result);
            } else if (f.getName().toLowerCase().endsWith("_rules.xml")) {
                result.add(f);
            }
        }
    }
        private static int loadFromJson(JSONObject root, Map<String, RuleDefinition> byRuleId,
                                        Map<String, List<RuleDefinition>> byPolicy,
                                        Map<String, String> categoryKeyToName,
                                        Set<String> allCategories) {
        int ruleCount = 0;

        // -- RARuleCategory ------------------------------------------------
        JSONArray categories = asArray(root, "RARuleCategory");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject cat = categories.getJSONObject(i);
            String catKey = cat.optString("CATEGORY_KEY", "");
            String catName = cat.optString("RACategory", "");
            // A later file with the same CATEGORY_KEY overwrites the name, and the old name stays
            // in allCategories; a missing key is stored under "".
            categoryKeyToName.put(catKey, catName);
            allCategories.add(catName);
        }

        // -- RARule (rules without an id, or already loaded from an earlier file, are skipped) --
        JSONArray rules = asArray(root, "RARule");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject el = rules.getJSONObject(i);
            String uniqueRuleId = el.optString("UNIQUE_RULE_ID", "");
            // First definition of an id wins; a later file (order from File.listFiles, which has
            // no fixed order) cannot replace it, and an empty id drops the rule.
            if (!uniqueRuleId.isEmpty() && !byRuleId.containsKey(uniqueRuleId)) {
                String ruleName = el.optString("RULE_NAME", "");
                String ruleDesc = el.optString("RULE_DESCRIPTION", "");
                String severity = el.optString("RULE_SEVERITY", "");
                String catKey = el.optString("RULE_TYPE", "");
                String className = el.optString("RULE_CLASS_NAME", "");
                String resourceType = el.optString("RESOURCE_TYPE", "");
                String assessmentType = el.optString("ASSESSMENT_TYPE", "");
                boolean active = "true".equalsIgnoreCase(el.optString("IS_ACTIVE", ""));
                boolean includeForAsset = "true".equalsIgnoreCase(el.optString("INCLUDE_FOR_ASSET", ""));
                boolean hostBased = "true".equalsIgnoreCase(el.optString("IS_HOST_BASED", ""));
                String remediationKey = el.optString("REMEDIATION_KEY", "");
                int weightage = parseWeightage(el.optString("RULE_WEIGHTAGE", ""));

                // Category lookup uses the exact key, so only categories loaded before this rule
                // (this file or earlier ones) resolve; otherwise the name is "".
                String categoryName = categoryKeyToName.getOrDefault(catKey, "");

                // Collect custom (non-core) attributes dynamically
                Map<String, String> customAttrs = new LinkedHashMap<>();
                // Every key not in CORE_RULE_ATTRS is kept, so a new core attribute must be added
                // to that set or it also shows up as a custom attribute.
                for (String attrName : el.keySet()) {
                    if (CORE_RULE_ATTRS.contains(attrName)) continue;
                    // Nested elements or arrays come back from optString as their JSON text, so
                    // they are stored as text.
                    String attrValue = el.optString(attrName, "");
                    if (!attrValue.isEmpty()) {
                        customAttrs.put(attrName, attrValue);
                    }
                }

                RuleDefinition rule = new RuleDefinition(
                        uniqueRuleId, ruleName, ruleDesc, severity,
                        categoryName, catKey, className, resourceType, assessmentType,
                        active, includeForAsset, hostBased, remediationKey, weightage, customAttrs);

                byRuleId.put(uniqueRuleId, rule);
                ruleCount++;
            }
        }

        // -- RAPolicy + RAPolicyVsRules ------------------------------------
        JSONArray policies = asArray(root, "RAPolicy");
        for (int i = 0; i < policies.length(); i++) {
            JSONObject policyEl = policies.getJSONObject(i);
            String policyName = policyEl.optString("POLICY_NAME", "");

            List<RuleDefinition> policyRules = new ArrayList<>();
            JSONArray mappings = asArray(policyEl, "RAPolicyVsRules");
            for (int j = 0; j < mappings.length(); j++) {
                String ruleId = mappings.getJSONObject(j).optString("RULE_ID", "");
                // A mapping can resolve only rules already loaded, from this file or an earlier
                // one; unknown ids are silently dropped.
                RuleDefinition rule = byRuleId.get(ruleId);
                if (rule != null) policyRules.add(rule);
            }
            // Policies with the same name in several files are concatenated; a rule listed in both
            // appears twice. A missing POLICY_NAME lands under "".
            if (byPolicy.containsKey(policyName)) {
                // Merge: append new rules to the existing policy's rules from a previous file.
                List<RuleDefinition> existing = new ArrayList<>(byPolicy.get(policyName));
                existing.addAll(policyRules);
                byPolicy.put(policyName, Collections.unmodifiableList(existing));
            } else {
                byPolicy.put(policyName, Collections.unmodifiableList(policyRules));
            }
        }

        return ruleCount;
    }
}
