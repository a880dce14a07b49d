/*
 * Builds a predicate that is true when a non-null cell's string form starts with the criterion
 * value, compared case-sensitively. A null criterion value is matched as the text "null".
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.criteriamatcher.core.data.Criterion;

import java.util.Objects;

public class StartsWith implements Operation{

    public StartsWith(){
    }

    @Override
    public SerializablePredicate<Object> formPredicate(final Criterion criterion) {
        final String value = Objects.toString(criterion.getValue());
        return cellValue -> {
            return cellValue != null && cellValue.toString().startsWith(value);
        };
    }
    
}
