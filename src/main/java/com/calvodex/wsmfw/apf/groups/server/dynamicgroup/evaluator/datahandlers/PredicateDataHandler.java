/*
 * Declares the contract for storing and querying predicates, and obtains the implementation at run
 * time from ObjectFactory. Callers use getInstance and then add predicates built from attribute
 * maps, remove them from a version onward, and look them up by hash, by entity type under
 * evaluation, or by a query Criteria. The evaluation status and maximum version methods let
 * callers track which predicate version has been evaluated for each app entity.
 */
package com.calvodex.wsmfw.apf.groups.server.dynamicgroup.evaluator.datahandlers;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.groups.server.dynamicgroup.evaluator.models.Predicate;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface PredicateDataHandler
{
    /**
     * Each call asks ObjectFactory for the implementation registered under this key. Any lookup
     * failure or failed cast is wrapped in an unchecked RuntimeException, so callers do not have
     * to handle checked exceptions.
     */
    public static PredicateDataHandler getInstance()
    {
        try
        {
            return (PredicateDataHandler) ObjectFactory.getInstance().getImpl("PREDICATE_DATA_HANDLER_IMPL");
        }
        catch (Exception exp)
        {
            throw new RuntimeException("Exception while getting PredicateDataHandler instance", exp);
        }
    }
    
    public List<Predicate> addPredicate(List<Map<String, Object>> predicates);

    public void removePredicate(List<Long> predicateIds, Long versionToBeDeletedFrom);

    public List<Predicate> getPredicatesByHash(Collection<String> predicateHashes, Collection<Long> appEntityIds, Long predicateVersion);

    public List<Predicate> getPredicatesUnderEvaluation(String entityType);

    public List<Predicate> getPredicatesByCriteria(Criteria criteria);

    public void updatePredicateEvaluationStatusByVersion(Long maxPredicateVersionUnderEvaluation, Long appEntityId, boolean b);
    
    public Long getMaxPredicateVersion(String entityType);
}
