// Stand-in for the maker's machine-learning library: how strict the automatic threshold of a
// sequence model is; the factor is how many standard deviations below the mean a transition's
// probability must fall to be unusual.
package zml.lib.sequencemining.markovchain;

public enum ThresholdType {
    AUTO_LOW(3.0), AUTO_MEDIUM(2.0), AUTO_HIGH(1.0);

    private final double factor;

    ThresholdType(double factor) {
        this.factor = factor;
    }

}
