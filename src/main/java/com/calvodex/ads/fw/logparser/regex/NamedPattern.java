package com.calvodex.ads.fw.logparser.regex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A regular expression with named groups, "(?<name>...)", that gives a NamedMatcher able to
 * hand out the groups by name.
 */
public class NamedPattern {

    /**
     * A name is a letter followed by letters or digits, the same rule Pattern applies, so every
     * name found here is one the compiled pattern knows.
     */
    private static final Pattern GROUP_NAME = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");

    private final Pattern pattern;
    private final List<String> groupNames;

    private NamedPattern(String regex) {
        // Compiling first makes an invalid regex fail before any names are scanned.
        this.pattern = Pattern.compile(regex);
        List<String> names = new ArrayList<>();
        Matcher matcher = GROUP_NAME.matcher(regex);
        while (matcher.find()) {
            // A "(" preceded by a backslash is literal text, not a group, so its name is not
            // collected.
            if (matcher.start() == 0 || regex.charAt(matcher.start() - 1) != '\\') {
                names.add(matcher.group(1));
            }
        }
        this.groupNames = Collections.unmodifiableList(names);
    }

    public static NamedPattern compile(String regex) {
        return new NamedPattern(regex);
    }

    public NamedMatcher matcher(CharSequence input) {
        return new NamedMatcher(pattern.matcher(input), groupNames);
    }
}
