/*
 * Builds a predicate that passes any non-null cell. The criterion is never read, so every
 * criterion gives the same test.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.criteriamatcher.core.data.Criterion;

import java.util.Objects;

public class Exists implements Operation{

    public Exists(){
    }

    @Override
    public SerializablePredicate<Object> formPredicate(final Criterion criterion) {
        return Objects::nonNull;
    }
    
}
