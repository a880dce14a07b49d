package com.calvodex.ads.fw.logparser.regex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * A matcher of a NamedPattern: after a match, namedGroups gives each named group's text by name.
 */
public class NamedMatcher {

    private final Matcher matcher;
    private final List<String> groupNames;

    /**
     * Package-private: only NamedPattern.matcher builds one, passing the group names in pattern
     * order.
     */
    NamedMatcher(Matcher matcher, List<String> groupNames) {
        this.matcher = matcher;
        this.groupNames = groupNames;
    }

    /** Starts over on new input; returns this matcher. */
    public NamedMatcher reset(CharSequence input) {
        matcher.reset(input);
        return this;
    }

    public boolean find(int start) {
        return matcher.find(start);
    }

    public int groupCount() {
        return matcher.groupCount();
    }

    /** The text of each named group of the last match, in the order the groups appear. */
    public Map<String, String> namedGroups() {
        Map<String, String> groups = new LinkedHashMap<>();
        for (String name : groupNames) {
            // matcher.group throws IllegalStateException when there has been no successful match.
            // A named group that took no part in the match maps to null.
            groups.put(name, matcher.group(name));
        }
        return groups;
    }
}
