/*
 * Resolves a value-conversion function by tag and attribute alias, trying tag-specific entries
 * first, then global ones, and returns null when neither exists. It also supplies two shared
 * converters: a boolean one that yields true for "1" or for "true" in any letter case and false
 * otherwise, and an integer one.
 */
package com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class Transformer {

    //All predefined functions
    public static Function<String, Object> booleanTransformer = value -> value.equals("1") || Boolean.parseBoolean(value);
    /**
     * Throws NumberFormatException for any text that is not a plain int.
     */
    public static Function<String, Object> integerTransformer = Integer::parseInt;

    private Map<String, Map<String, Function<String, Object>>> tagTransformations;
    private Map<String, Function<String, Object>> globalTransformations;

    public Transformer() {
        this.tagTransformations = new HashMap<>();
        this.globalTransformations = new HashMap<>();
    }

    public void addTransformation(String tagName, String attributeAlias, Function<String, Object> transform) {
        if (tagName == null) {
            globalTransformations.put(attributeAlias, transform);
        } else {
            tagTransformations.computeIfAbsent(tagName, k -> new HashMap<>()).put(attributeAlias, transform);
        }
    }

    public void addTransformation(String attributeAlias, Function<String, Object> transform) {
        addTransformation(null, attributeAlias, transform);
    }

    public Function<String, Object> getTransformer(String tagName, String attributeAlias) {
        // Unlike the alias lookups, there is no fallback to the input here; callers receive null
        // when nothing is registered.
        if (tagName != null && tagTransformations.containsKey(tagName) && tagTransformations.get(tagName).containsKey(attributeAlias)) {
            return tagTransformations.get(tagName).get(attributeAlias);
        }
        return globalTransformations.get(attributeAlias);
    }

}
