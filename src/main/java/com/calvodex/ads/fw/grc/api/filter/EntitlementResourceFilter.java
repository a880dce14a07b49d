/*
 * Builds database criteria for entitlement list filters. A filter on the type attribute becomes a
 * category-id match, and every other attribute goes to the inherited APIResourceFilter logic. A
 * type value such as "role" is resolved to a CategoryType, and the registry supplies the
 * categories of that type. Their ids then form an IN criteria on the Entitlements table's
 * CATEGORY_ID column.
 */
package com.calvodex.ads.fw.grc.api.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.api.rest.filter.objects.ADSRestFilter;
import com.calvodex.ads.fw.common.api.rest.filter.operators.DefaultADSRestFilterAttributeOperator;
import com.calvodex.ads.fw.common.api.rest.resource.APIResource;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceFilter;
import com.calvodex.ads.fw.grc.constants.EntitlementConstants.EntitlementAttributes;
import com.calvodex.ads.fw.grc.constants.EntitlementConstants.EntitlementCategoryConstants.CategoryType;
import com.calvodex.ads.fw.grc.registry.EntitlementCategoryRegistry;
import com.calvodex.ads.fw.grc.registry.EntitlementCategoryRegistry.EntitlementCategory;

import java.util.Collection;
import java.util.logging.Logger;

/**
 * Handles the creation of criteria for Entitlement Resource Fields
 */
public class EntitlementResourceFilter extends APIResourceFilter {

    private static final Logger LOGGER = Logger.getLogger(EntitlementResourceFilter.class.getName());

    public EntitlementResourceFilter(ADSRestFilter restFilter, APIResource apiResource, boolean isNegated) {
        super(restFilter, apiResource, isNegated);
    }

    /**
     * Only a string value for the type attribute takes the custom path, with the attribute name
     * compared case-insensitively. The passed operator is not consulted there, so the result is
     * always an IN match, negated when asked.
     */
    @Override
    protected Criteria getCriteria(String attributeName, DefaultADSRestFilterAttributeOperator attributeOperator, Object dbValue, boolean isNegated) {

        if (attributeName.equalsIgnoreCase(EntitlementAttributes.TYPE)) {

            // Non-string values for type get the same default handling as any other attribute.
            if (!(dbValue instanceof String)) {
                return super.getCriteria(attributeName, attributeOperator, dbValue, isNegated);
            }

            CategoryType categoryType = CategoryType.getCategoryType((String) dbValue);
            Collection<EntitlementCategory> entitlementCategories = EntitlementCategoryRegistry.getEntitlementCategoriesForType(categoryType);

            // For example, if the registry holds two role categories with ids 3 and 7, filtering
            // on type "role" gives CATEGORY_ID IN (3, 7).
            Object[] categoryIds = entitlementCategories.stream().map(EntitlementCategory::getCategoryId).toArray();
            // 8 is the IN comparator
            Criteria categoryTypeCriteria = new Criteria(Column.getColumn("Entitlements", "CATEGORY_ID"), categoryIds, 8);

            // Negating the whole IN criteria turns the match into an exclusion of every
            // entitlement whose category is of that type.
            if (isNegated) {
                categoryTypeCriteria = categoryTypeCriteria.negate();
            }

            return categoryTypeCriteria;

        } else {
            return super.getCriteria(attributeName, attributeOperator, dbValue, isNegated);
        }
    }
}
