/*
 * Negates the DNEquals predicate. A null cell, which DNEquals rejects, passes here, as does any
 * cell whose text differs from the value ignoring case.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.criteriamatcher.core.data.Criterion;

public class DNNotEquals extends DNEquals implements Operation {
    public DNNotEquals() {

    }

    @Override
    public SerializablePredicate<Object> formPredicate(final Criterion criterion) {
        return super.formPredicate(criterion).negate();
    }
}
