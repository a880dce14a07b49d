/*
 * Turns a parsed REST filter tree into one database Criteria. Resource-specific questions are left
 * to subclasses: which attributes exist, which operators each allows, how values convert, which
 * column backs an attribute and how nested filters on referenced attributes are built.
 * buildCriteria walks the tree once and caches the result. A negation flag is carried down the
 * walk: NOT toggles it, AND and OR swap by De Morgan's law when it is set, and atomic comparisons
 * apply it by choosing the negated Criteria form. Validation failures are thrown as ADSExceptions
 * carrying the position of the offending node.
 */
package com.calvodex.ads.fw.common.api.rest.resource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.api.rest.filter.objects.ADSRestFilter;
import com.calvodex.ads.fw.common.api.rest.filter.objects.ADSRestFilterAtomic;
import com.calvodex.ads.fw.common.api.rest.filter.objects.ADSRestFilterComplex;
import com.calvodex.ads.fw.common.api.rest.filter.objects.ADSRestFilterGroup;
import com.calvodex.ads.fw.common.api.rest.filter.operators.ADSRestFilterAttributeOperator;
import com.calvodex.ads.fw.common.api.rest.filter.operators.ADSRestFilterOperator;
import com.calvodex.ads.fw.common.api.rest.filter.operators.DefaultADSRestFilterAttributeOperator;
import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSErrorInterface;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.util.Objects;

public abstract class AbstractResourceFilter {

    private final ADSRestFilter adsRestFilter;

    /**
     * Holds the cached result of buildCriteria; it stays null until the first call.
     */
    private Criteria criteria;

    protected abstract boolean isValidAttribute(ADSRestFilter.Node<String> attributeNode);

    protected abstract Object convertValue(String attributeName, ADSRestFilter.Node<Object> attributeValueNode);

    protected abstract Column getAttributeColumn(String attributeName);

    protected abstract boolean isValidOperatorForAttribute(ADSRestFilter.Node<String> attributeNode, ADSRestFilter.Node<ADSRestFilterAttributeOperator> attributeOperatorNode);

    /**
     * Supplies the comparison value for unary operators, which have no value node.
     */
    protected abstract Object getAttributeEmptyState(String attributeName);

    /**
     * Returns a filter over the resource that an attribute refers to; its criteria stand in for
     * the nested expression.
     */
    protected abstract AbstractResourceFilter getSubRestFilter(ADSRestFilter.Node<String> parentAttributeNode, ADSRestFilter restFilter);

    public AbstractResourceFilter(ADSRestFilter adsRestFilter) {
        if(Objects.isNull(adsRestFilter)) {
            throw new ADSException("ADSRestFilter is null");
        }

        this.adsRestFilter = adsRestFilter;
    }

    public Criteria buildCriteria() {
        // Later calls return the cached Criteria without validating the tree again.
        if(Objects.nonNull(criteria)) {
            return criteria;
        }

        // The root starts un-negated, and negation enters only through NOT groups.
        this.criteria = getCriteria(this.adsRestFilter, false);

        return this.criteria;
    }


    private Criteria getCriteria(ADSRestFilter restFilter, boolean isNegated) {
        switch (restFilter.getType()) {
            case ATOMIC -> {
                return getCriteria((ADSRestFilterAtomic) restFilter, isNegated);
            }
            case GROUP -> {
                return getCriteria((ADSRestFilterGroup) restFilter, isNegated);
            }
            case COMPLEX -> {
                return getCriteria((ADSRestFilterComplex) restFilter, isNegated);
            }
        }
        throw new ADSException("Invalid filter expression type");
    }

    protected Criteria getCriteria(ADSRestFilterAtomic restFilterAtomic, boolean isNegated) {
        ADSRestFilter.Node<String> attributeNode = restFilterAtomic.getAttributeNode();
        ADSRestFilter.Node<ADSRestFilterAttributeOperator> attributeOperatorNode = restFilterAtomic.getAttributeOperatorNode();
        ADSRestFilter.Node<Object> valueNode = restFilterAtomic.getValueNode();

        String attributeName = attributeNode.getData();

        // Attribute validity is checked before the operator is read, so an unknown attribute is
        // reported first.
        if(!isValidAttribute(attributeNode)) {
            throwError(ADSError.INVALID_FILTER,
                    I18NUtil.getMessage("ads.error_msg.rest_filter.invalid_attribute_name_error_msg", attributeName),
                    attributeNode.getPosition());
        }

        // The operator is cast to the default operator enum, which every later step (bit mask,
        // query code, Criteria builder) expects.
        DefaultADSRestFilterAttributeOperator attributeOperator = (DefaultADSRestFilterAttributeOperator) attributeOperatorNode.getData();

        if(!isValidOperatorForAttribute(attributeNode, attributeOperatorNode)) {
            throwError(ADSError.INVALID_FILTER,
                    I18NUtil.getMessage("ads.error_msg.rest_filter.attribute_does_not_support_operator_error_msg", attributeName, attributeOperator.getOperatorCode()),
                    attributeOperatorNode.getPosition());
        }

        Object dbValue;

        // Unary operators ignore the value node and compare against the attribute's empty state
        // instead.
        if (attributeOperator.getOperatorArity().equals(ADSRestFilterAttributeOperator.Arity.UNARY_OPERATOR)) {
            dbValue = getAttributeEmptyState(attributeName);

        } else {

            try {
                dbValue = convertValue(attributeName, valueNode);

            } catch (ADSException e) {
                // Conversion errors with a 4xx status are re-raised as invalid attribute values at
                // the value's position; other errors propagate unchanged.
                if(e.getErrorObj().getStatus() >= 400 && e.getErrorObj().getStatus() < 500) {
                    throwError(ADSError.INVALID_FILTER_ATTRIBUTE_VALUE, e.getDetailMessage(), valueNode.getPosition());
                }
                throw e;
            }
        }

        // Only non-blank strings are formatted, using the operator's query code, so a value such
        // as "  " or a non-string reaches the Criteria unchanged.
        if(dbValue instanceof String && !((String) dbValue).trim().isEmpty()) {
            try {
                dbValue = StringUtil.formatCriteriaValue((String) dbValue,
                        APIResourceUtil.getOperatorQueryValue(attributeOperator));
            }catch(Exception e) {
                throw new ADSException("Error while formatting criteria value", e);
            }
        }

        return getCriteria(attributeName, attributeOperator, dbValue, isNegated);
    }

    protected Criteria getCriteria(String attributeName, DefaultADSRestFilterAttributeOperator attributeOperator, Object dbValue, boolean isNegated) {
        Column column;

        column = getAttributeColumn(attributeName);

        // A null column is reported without a node position, unlike the validation errors above.
        if(Objects.isNull(column)) {
            throw new ADSException("Column not found for attribute: " + attributeName);
        }

        if(isNegated) {
            return APIResourceUtil.getDBNegateCriteria(attributeOperator, column, dbValue);
        } else {
            return APIResourceUtil.getDBCriteria(attributeOperator, column, dbValue);
        }
    }

    protected Criteria getCriteria(ADSRestFilterGroup restFilterGroup, boolean isNegated) {
        ADSRestFilterOperator operator = restFilterGroup.getOperator();

        ADSRestFilter leftRestFilter = restFilterGroup.getLeftRestFilter();
        ADSRestFilter rightRestFilter = restFilterGroup.getRightRestFilter();

        switch (operator) {
            // NOT uses only the right operand and toggles the flag, so a double NOT cancels out.
            case NOT -> {
                // DeMorgan's law: !(A && B) = !A || !B  &&  !(A || B) = !A && !B

                return getCriteria(rightRestFilter, !isNegated);
            }

            case AND -> {
                // A negated AND becomes the OR of the negated operands: NOT (a AND b) gives (NOT
                // a) OR (NOT b).
                if(isNegated) {
                    return getCriteria(leftRestFilter, true).or(getCriteria(rightRestFilter, true));
                } else {
                    return getCriteria(leftRestFilter, false).and(getCriteria(rightRestFilter, false));
                }
            }

            case OR -> {
                // A negated OR becomes the AND of the negated operands.
                if(isNegated) {
                    return getCriteria(leftRestFilter, true).and(getCriteria(rightRestFilter, true));
                } else {
                    return getCriteria(leftRestFilter, false).or(getCriteria(rightRestFilter, false));
                }
            }
        }

        throw new ADSException("Invalid logical operator");
    }

    protected Criteria getCriteria(ADSRestFilterComplex restFilterComplex, boolean isNegated) {
        ADSRestFilter.Node<String> parentAttributeNode = restFilterComplex.getParentAttriuteNode();
        ADSRestFilter subFilter = restFilterComplex.getSubFilter();

        String parentAttributeName = parentAttributeNode.getData();

        if(!isValidAttribute(parentAttributeNode)) {
            throwError(ADSError.INVALID_FILTER,
                    I18NUtil.getMessage("ads.error_msg.rest_filter.invalid_attribute_name_error_msg", parentAttributeName),
                    parentAttributeNode.getPosition());
        }

        // Negation is pushed into the nested filter itself, because the sub filter builds its own
        // criteria starting un-negated.
        if(isNegated) {
            subFilter = subFilter.not();
        }

        AbstractResourceFilter subRestFilter = getSubRestFilter(parentAttributeNode, subFilter);

        // The nested filter's own Criteria, cached on that sub filter, is returned as this node's
        // result.
        Criteria subCriteria = subRestFilter.buildCriteria();

        if (Objects.isNull(subCriteria)) {
            throw new ADSException("Sub-criteria is null for attribute: " + parentAttributeName);
        }

        return subCriteria;
    }

    protected void throwError(ADSErrorInterface error, String errorMessage, int position) {
        // The message always starts with the localized position text, and errorMessage is itself
        // looked up through I18NUtil.getMessage before being appended. The method always throws,
        // which callers rely on after their validity checks.
        String message = I18NUtil.getMessage("ads.error_msg.rest_filter.rest_filter_text_parsing_error_at_position", String.valueOf(position));

        if(Objects.nonNull(errorMessage)) {
            message = String.format("%s %s", message, I18NUtil.getMessage(errorMessage));
        }

        throw new ADSException(error, message);
    }

}
