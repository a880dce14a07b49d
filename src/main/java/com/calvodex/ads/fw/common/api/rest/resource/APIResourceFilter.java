/*
 * Binds the generic filter-to-Criteria walk in AbstractResourceFilter to one APIResource. Each
 * attribute name in a filter is looked up in the resource's field map, and that field supplies the
 * column, the allowed operators, the stored value and the empty value through the resource's
 * transformer. Attributes that reference another resource cannot be compared directly. Instead,
 * getSubRestFilter builds a filter over the referenced resource in sub-resource mode, where only
 * partial fields are accepted.
 */
package com.calvodex.ads.fw.common.api.rest.resource;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.api.rest.filter.objects.ADSRestFilter;
import com.calvodex.ads.fw.common.api.rest.filter.operators.ADSRestFilterAttributeOperator;
import com.calvodex.ads.fw.common.api.rest.filter.operators.DefaultADSRestFilterAttributeOperator;
import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.i18n.I18NUtil;

import java.util.Objects;

public class APIResourceFilter extends AbstractResourceFilter {

    private final APIResource apiResource;

    /**
     * When true, this filter was created for a referenced resource, and isValidAttribute admits
     * only fields marked partial.
     */
    private final boolean isSubResourceFilter;

    public APIResourceFilter(ADSRestFilter adsRestFilter, APIResource apiResource, boolean isSubResourceFilter) {
        super(adsRestFilter);
        // Rejecting a missing or empty field map here means the overrides below can look fields up
        // without checking the map again.
        if(Objects.isNull(apiResource) || apiResource.getFields() == null || apiResource.getFields().isEmpty()) {
            throw new ADSException("APIResource or its fields are null or empty");
        }
        this.apiResource = apiResource;
        this.isSubResourceFilter = isSubResourceFilter;
    }

    @Override
    protected boolean isValidAttribute(ADSRestFilter.Node<String> attributeNode) {
        String attributeName = attributeNode.getData();

        APIResourceField apiResourceField = this.apiResource.getFields().get(attributeName);

        // Top-level filters accept any known field; sub-resource filters also require
        // isPartialField. A missing or non-partial field therefore fails, and the caller raises an
        // invalid-attribute error.
        return !this.isSubResourceFilter ? apiResourceField != null
                                        : (apiResourceField != null && apiResourceField.isPartialField());
    }

    @Override
    protected Object convertValue(String attributeName, ADSRestFilter.Node<Object> attributeValueNode) {
        Object attributeValue = attributeValueNode.getData();
        APIResourceField apiResourceField = this.apiResource.getFields().get(attributeName);

        try {
            // The transformer turns the raw filter value into its stored form. An
            // INVALID_FIELD_VALUE failure is reissued as INVALID_FILTER_ATTRIBUTE_VALUE naming the
            // field, and the exception's detail message, looked up as a message key, is added as
            // the reason when present. Any other ADSException passes through unchanged.
            return this.apiResource.getTransformer().getValueToStore(apiResourceField, attributeValue);
        } catch (ADSException e) {
            if(e.getErrorObj().equals(ADSError.INVALID_FIELD_VALUE)) {
                String message = I18NUtil.getMessage("ads.error_msg.invalid_field_value", apiResourceField.getName());

                String errorMessage = e.getDetailMessage();
                if (errorMessage != null) {
                    message = I18NUtil.getMessage("ads.error_msg.invalid_field_value_error_msg_with_reason", apiResourceField.getName(), I18NUtil.getMessage(errorMessage));
                }

                throw new ADSException(ADSError.INVALID_FILTER_ATTRIBUTE_VALUE, message);
            }
            throw e;
        }
    }

    @Override
    protected Column getAttributeColumn(String attributeName) {
        APIResourceField apiResourceField = this.apiResource.getFields().get(attributeName);

        String columnName = apiResourceField.getColumnName();
        String tableName = apiResourceField.getTableName();

        return Column.getColumn(tableName, columnName);
    }

    @Override
    protected boolean isValidOperatorForAttribute(ADSRestFilter.Node<String> attributeNode, ADSRestFilter.Node<ADSRestFilterAttributeOperator> attributeOperatorNode) {
        String attributeName = attributeNode.getData();
        DefaultADSRestFilterAttributeOperator attributeOperator = (DefaultADSRestFilterAttributeOperator) attributeOperatorNode.getData();

        APIResourceField apiResourceField = this.apiResource.getFields().get(attributeName);
        // Reference fields can be filtered only through the nested form handled by
        // getSubRestFilter, so a direct comparison on one is reported at the attribute's position.
        // throwError always throws, so the mask check below is not reached in that case.
        if(apiResourceField.getReferenceResource() != null) {
            throwError(ADSError.INVALID_FILTER,
                    I18NUtil.getMessage("ads.error_msg.direct_filtering_on_reference_field_not_allowed", attributeName),
                    attributeNode.getPosition());
        }

        int operatorsBitMask = this.apiResource.getTransformer().supportedFilterOperatorsBitmask(apiResourceField);

        // Each operator has its own bit, so a field supports an operator only if that bit is set.
        // For example, a mask of 0x41 allows EQ (0x01) and GT (0x40), while CO gives 0x41 & 0x04 =
        // 0 and is rejected.
        return (operatorsBitMask & APIResourceUtil.getOperatorBitValue(attributeOperator)) != 0;
    }

    @Override
    protected Object getAttributeEmptyState(String attributeName) {
        APIResourceField apiResourceField = this.apiResource.getFields().get(attributeName);

        // The base class uses this as the comparison value for unary operators, which carry no
        // value of their own.
        return this.apiResource.getTransformer().defaultDbValue(apiResourceField);
    }

    @Override
    protected AbstractResourceFilter getSubRestFilter(ADSRestFilter.Node<String> parentAttributeNode, ADSRestFilter subFilter) {
        String parentAttributeName = parentAttributeNode.getData();

        APIResourceField parentAPIResourceField = getAPIResourceField(parentAttributeNode);

        // The parent must reference a resource that has fields, since the nested filter is built
        // over those fields; otherwise the attribute name is reported as invalid at its position.
        if (parentAPIResourceField.getReferenceResource() == null || parentAPIResourceField.getReferenceResource().getFields() == null || parentAPIResourceField.getReferenceResource().getFields().isEmpty()) {
            throwError(ADSError.INVALID_FILTER,
                    I18NUtil.getMessage("ads.error_msg.rest_filter.invalid_attribute_name_error_msg", parentAttributeName),
                    parentAttributeNode.getPosition());
        }

        // Passing true makes the nested filter accept only the partial fields of the referenced
        // resource.
        return APIResourceUtil.getAPIResourceFilter(subFilter, parentAPIResourceField.getReferenceResource(), true);
    }

    private APIResourceField getAPIResourceField(ADSRestFilter.Node<String> attributeNode) {
        String attributeName = attributeNode.getData();

        APIResourceField apiResourceField = this.apiResource.getFields().get(attributeName);
        if(Objects.isNull(apiResourceField)) {
            throwError(ADSError.INVALID_FILTER,
                    I18NUtil.getMessage("ads.error_msg.rest_filter.invalid_attribute_name_error_msg", attributeName),
                    attributeNode.getPosition());
        }

        return apiResourceField;
    }
}
