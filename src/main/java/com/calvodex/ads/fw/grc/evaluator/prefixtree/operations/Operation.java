/*
 * Defines the single job each operator class performs: turning a criterion into a reusable
 * predicate over cell values. The default getCombinedPredicate builds one predicate per value
 * through the caller's function and joins them with OR or AND.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.criteriamatcher.core.data.Criterion;

import java.util.function.Function;

public interface Operation {
    SerializablePredicate<Object> formPredicate(final Criterion criterion);

    default SerializablePredicate<Object> getCombinedPredicate(final Object[] valueArr,
            Function<Object, SerializablePredicate<Object>> predicateFunction, boolean isOr) {
        // All predicates are built once, before either combined predicate exists, so each test
        // only runs them. An empty valueArr gives an OR that fails every cell and an AND that
        // passes every cell.
        SerializablePredicate<Object>[] predicates = new SerializablePredicate[valueArr.length];
        for (int i = 0; i < valueArr.length; i++) {
            predicates[i] = predicateFunction.apply(valueArr[i]);
        }
        // a null value fails the OR combination and passes the AND combination
        if (isOr) {
            return cellValue -> {
                if (cellValue == null) {
                    return false;
                }
                // Both loops stop at the first predicate that decides the result, so later
                // predicates may never run.
                for (SerializablePredicate<Object> current : predicates) {
                    if (current.test(cellValue))
                        return true;
                }
                return false;
            };
        } else {
            return cellValue -> {
                if (cellValue == null) {
                    return true;
                }
                for (SerializablePredicate<Object> current : predicates) {
                    if (!current.test(cellValue))
                        return false;
                }
                return true;
            };
        }
    }
}
