/*
 * Maps tag names to aliases, falling back to the tag name itself when no alias is registered.
 */
package com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder;

import java.util.HashMap;
import java.util.Map;

public class TagAliases {
    final Map<String, String> aliases = new HashMap<>();

    public void addAlias(String originalTagName, String alias) {
        // A pair containing null is ignored silently rather than stored.
        if (originalTagName != null && alias != null) {
            aliases.put(originalTagName, alias);
        }
    }

    public String getAlias(String originalTagName) {
        return aliases.getOrDefault(originalTagName, originalTagName);
    }

    public boolean hasAliases() {
        return !this.aliases.isEmpty();
    }
}
