package com.calvodex.ads.fw.logparser.regex;

import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;

/**
 * Extends MatchResult so captured groups can also be looked up by name instead of only by index.
 */
public interface NamedMatchResult extends MatchResult {
        /**
         * Returns the ordered list of group names (ordered by their positions
         * in the pattern).
         *
         * @return ordered list of group names
         */
       public  List<String> orderedGroups();

        /**
         * Returns the map of group names to their associated subgroup
         * strings (or null if the group did not match anything in this
         * iteration).
         *
         * @return map of group name to subgroup
         */
       public  Map<String, String> namedGroups();

        /**
         * Returns the subgroup for a given named capture group.
         * <p>
         * If the group did not match anything, or if there is no such
         * named capture group, {@code null} is returned.
         * </p>
         *
         * @param name the name of the requested group
         * @return the subgroup or {@code null}
         */
        public String group(String name);

        /**
         * Returns the start of the subgroup for a given named capture group
         * that matched within the original input,
         * or {@code -1} if the group did not match anything (or does not exist).
         *
         * @param name the name of the requested group
         * @return the start position or {@code -1}
         */
        public int start(String name);

        /**
         * Returns the position in the original input where the subgroup for a
         * given named capture group ends (or {@code -1} if there was no match
         * or no such group).
         *
         * @param name the name of the requested group
         * @return the end position or {@code -1}
         */
        public int end(String name);
        
}
