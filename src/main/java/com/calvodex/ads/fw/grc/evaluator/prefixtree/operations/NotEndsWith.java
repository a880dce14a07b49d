/*
 * Negates the EndsWith predicate. A null cell passes, as does any cell whose text does not end
 * with the criterion value, compared case-sensitively.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;
import com.calvodex.criteriamatcher.core.data.Criterion;

public class NotEndsWith extends EndsWith implements Operation {
    public NotEndsWith() {
    }

    @Override
    public SerializablePredicate<Object> formPredicate(final Criterion criterion) {
        return super.formPredicate(criterion).negate();
    }

}
