// Stand-in for the maker's machine-learning library: the learning method behind a model.
package zml.lib.ueba.core;

public enum Algorithm {
    RPCA, EMA, MARKOV_CHAIN
}
