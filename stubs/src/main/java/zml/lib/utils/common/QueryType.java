// Stand-in for the maker's machine-learning library: whether new events are scored before they are
// learnt, after, or only scored.
package zml.lib.utils.common;

public enum QueryType {
    QUERY_THEN_UPDATE, UPDATE_THEN_QUERY, QUERY_ONLY
}
