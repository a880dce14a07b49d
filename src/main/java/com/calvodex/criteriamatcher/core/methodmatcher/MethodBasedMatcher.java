/*
 * Evaluates a Criteria tree against a DataContainer, starting from the root given to the
 * constructor. Connector nodes recurse into their left and right subtrees. A leaf criterion is
 * decided by fetching the data value under its key. That value and the rule value are handed to
 * the operation that the OperationHandler singleton returns for the criterion's operator code.
 */
package com.calvodex.criteriamatcher.core.methodmatcher;

import com.calvodex.criteriamatcher.api.CriteriaMatcher;
import com.calvodex.criteriamatcher.common.datacontainer.DataContainer;
import com.calvodex.criteriamatcher.common.handler.OperationHandler;
import com.calvodex.criteriamatcher.core.data.Criteria;
import com.calvodex.criteriamatcher.core.data.Criterion;

public class MethodBasedMatcher implements CriteriaMatcher
{
    private Criteria    root;

    public MethodBasedMatcher(Criteria criteria)
    {
        root = criteria;
    }

    public Criteria getCriteria()
    {
        return root;
    }

    @Override
    public Boolean match(DataContainer eventData)
    {
        return match(root, eventData);
    }

    public<T> Boolean match(Criteria criteria, DataContainer eventData)
    {
        if(!criteria.isConnector())
        {
            return match(eventData, criteria.getCriterion());
        }
        else
        {
            // Java's && and || short-circuit, so the right subtree is evaluated only when the left
            // one does not already settle the result.
            if (criteria.getConnector() == Criteria.Connector.AND)
                return match(criteria.getLeftCriteria(), eventData) && match(criteria.getRightCriteria(), eventData);
            else if (criteria.getConnector() == Criteria.Connector.OR)
                return match(criteria.getLeftCriteria(), eventData) || match(criteria.getRightCriteria(), eventData);
        }
        // Reached only when a connector node has neither AND nor OR set; the node then counts as
        // no match.
        return false;
    }

    private<T> Boolean match(DataContainer eventData, Criterion criterion)
    {

        String key = criterion.getKey();
        Object rule = criterion.getValue();
        // The rule value is passed to the operation first and the data value second.
        Object value = eventData.getValue(key);
        //criterion operator
        return OperationHandler.getInstance().getOperation(criterion.getComparison()).match(rule, value);
    }


}
