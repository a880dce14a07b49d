/*
 * Builds a predicate that compares a non-null cell's string form with the criterion value,
 * ignoring case, so "ABC" matches "abc". Null cells never match.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.criteriamatcher.core.data.Criterion;

import java.util.Objects;

public class DNEquals implements Operation {
    public DNEquals(){

    }

    @Override
    public SerializablePredicate<Object> formPredicate(final Criterion criterion) {
        final String value = Objects.toString(criterion.getValue());
        return cellValue -> {
            return cellValue != null && value.equalsIgnoreCase(cellValue.toString());
        };
    }
}
