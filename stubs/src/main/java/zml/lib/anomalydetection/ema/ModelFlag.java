// Stand-in for the maker's machine-learning library: whether a model learns a point as soon as it
// is scored or only when its interval is over.
package zml.lib.anomalydetection.ema;

public enum ModelFlag {
    UPDATE_NOW, UPDATE_LATER
}
