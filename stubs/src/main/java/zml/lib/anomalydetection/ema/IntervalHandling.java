// Stand-in for the maker's machine-learning library: whether intervals with no events count as
// zero-valued points of the series or are left out.
package zml.lib.anomalydetection.ema;

public enum IntervalHandling {
    COUNT_EMPTY_INTERVALS, DO_NOT_COUNT_EMPTY_INTERVALS
}
