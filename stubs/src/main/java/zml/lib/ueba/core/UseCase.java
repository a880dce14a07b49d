// Stand-in for the maker's machine-learning library: what a behaviour model looks for.
package zml.lib.ueba.core;

public enum UseCase {
    TIME_BASED_ANOMALY_DETECTION, COUNT_BASED_ANOMALY_DETECTION, PATTERN_BASED_ANOMALY_DETECTION
}
