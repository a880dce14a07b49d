package com.calvodex.ads.fw.grc.evaluator.prefixtree;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * A test on a cell value that can be serialized with the prefix tree that holds it; lambdas
 * written for it are serializable as well.
 */
@FunctionalInterface
public interface SerializablePredicate<T> extends Predicate<T>, Serializable {

    @Override
    default SerializablePredicate<T> negate() {
        return value -> !test(value);
    }
}
