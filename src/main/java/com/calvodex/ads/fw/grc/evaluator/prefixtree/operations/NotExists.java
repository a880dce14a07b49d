/*
 * Negates the Exists predicate, so only a null cell passes. The criterion is ignored, just as in
 * Exists.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.criteriamatcher.core.data.Criterion;

public class NotExists extends Exists implements Operation {
    public NotExists() {
    }

    @Override
    public SerializablePredicate<Object> formPredicate(final Criterion criterion) {
        return super.formPredicate(criterion).negate();
    }

}
