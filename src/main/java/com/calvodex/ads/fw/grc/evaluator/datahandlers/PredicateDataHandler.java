/*
 * Declares the contract for storing predicates and looking them up by hash. Callers get the
 * implementation through a static lookup in a shared object factory rather than building one
 * themselves.
 */
package com.calvodex.ads.fw.grc.evaluator.datahandlers;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.grc.evaluator.models.Predicate;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface PredicateDataHandler {
    /**
     * Resolves the implementation registered under the "PREDICATE_DATA_HANDLER_IMPL" key. The cast
     * sits inside the try, so a wrong registered type is also rethrown as an unchecked
     * RuntimeException.
     */
    static PredicateDataHandler getInstance() {
        try {
            return
                    (PredicateDataHandler) ObjectFactory.getInstance().getImpl("PREDICATE_DATA_HANDLER_IMPL");
        } catch (Exception exp) {
            throw new RuntimeException("Exception while getting PredicateDataHandler instance", exp);
        }
    }

    List<Predicate> addPredicate(List<Map<String, Object>> predicateJsons);

    List<Predicate> getPredicatesByHash(Collection<String> searchKey, Collection<Long> appEntityIds, Long predicateVersion);

}
