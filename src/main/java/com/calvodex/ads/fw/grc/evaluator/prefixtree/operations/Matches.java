/*
 * Builds a predicate that treats the criterion value as a regular expression that must match a
 * non-null cell's whole string form. So the cell "ab" fails the pattern "a".
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.criteriamatcher.core.data.Criterion;

import java.util.Objects;

public class Matches implements Operation{

    public Matches(){
    }

    @Override
    public SerializablePredicate<Object> formPredicate(final Criterion criterion) {
        final String value = Objects.toString(criterion.getValue());
        return cellValue -> {
            return cellValue != null && cellValue.toString().matches(value);
        };
    }
    
}
