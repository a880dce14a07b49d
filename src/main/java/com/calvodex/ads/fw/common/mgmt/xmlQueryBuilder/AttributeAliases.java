/*
 * Resolves the alias of an attribute name, trying an alias registered for the given tag first,
 * then a global alias, and finally the name itself. Example: after addAlias("user","cn","name"),
 * getAlias("user","cn") gives "name", while getAlias("group","cn") gives the global alias for "cn"
 * or "cn" itself.
 */
package com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder;

import java.util.HashMap;
import java.util.Map;

public class AttributeAliases {
    private Map<String, Map<String, String>> tagAliases;
    private Map<String, String> globalAliases;

    public AttributeAliases() {
        this.tagAliases = new HashMap<>();
        this.globalAliases = new HashMap<>();
    }

    public void addAlias(String tagName, String attributeName, String alias) {
        if (tagName == null) {
            // A null tag stores a global alias; registering the same attribute again replaces the
            // earlier alias.
            globalAliases.put(attributeName, alias);
        } else {
            tagAliases.computeIfAbsent(tagName, k -> new HashMap<>()).put(attributeName, alias);
        }
    }

    public void addAlias(String attributeName, String alias) {
        // Calls the other method with null for tagName
        addAlias(null, attributeName, alias);
    }

    public String getAlias(String tagName, String attributeName) {
        if (tagName != null && tagAliases.containsKey(tagName) && tagAliases.get(tagName).containsKey(attributeName)) {
            return tagAliases.get(tagName).get(attributeName);
        }
        return this.globalAliases.getOrDefault(attributeName, attributeName); // Return the same name if no alias is found
    }


}
